/*
 * Exercises the app's file screens under Robolectric against an in-process server. Each test seeds
 * files through host.server.model(), signs in, opens the home folder and drives the explorer into
 * the detail, viewer, open-in, settings, export, transfer and downloaded-files screens. The
 * helpers build on each other: openHome stores the explorer that tap, check and detail read, tap
 * waits for a row before clicking it, and detail and started turn the next started intent into a
 * created activity. Background downloads only advance inside host.await or explicit main-looper
 * idles, so every assertion on fetched content comes after such a wait.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledex.app.activity.FileExplorerFragmentActivity;
import com.jalledex.app.activity.HTMLViewrActivity;
import com.jalledex.app.activity.ImageViewerActivity;
import com.jalledex.app.activity.MyFilesDonwloadedActivity;
import com.jalledex.app.activity.SettingsActivity;
import com.jalledex.app.activity.TabletGeneralViewer;
import com.jalledex.app.activity.TextViewerActivity;
import com.jalledex.app.activity.TransferActivity;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.rest.resource.FileInfo;
import com.thruincandroid.application.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import net.simonvt.numberpicker.NumberPicker;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import server.Model;

/** Viewing, downloading and exporting files (J14-J19), from the explorer a signed-in user sees. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FileJobsTest {

	/**
	 * Compared with what the text viewers show and with the bytes written on export, so several
	 * tests depend on its exact content.
	 */
	static final String TEXT = "hello from the server";
	/**
	 * Asserted equal to the data the WebView was loaded with, so the viewers must pass this markup
	 * on unchanged, quotes and percent sign included.
	 */
	static final String PAGE = "<html><body><h1 style=\"color:#5bbf21\">Report, 100% done</h1></body></html>";

	Host host;
	Model m;
	Model.User alice;
	/**
	 * Set only by openHome; tap, check and detail read it, so openHome must run before them.
	 */
	FileExplorerFragmentActivity explorer;

	@Before
	public void setUp() throws Exception {
		// A new Host per test mounts storage, resets the app's singletons and starts a new server,
		// so files and settings from one test do not carry into the next.
		host = new Host();
		m = host.server.model();
		// The server record of the account Host signs in with; its home.id is the folder every
		// test adds files to.
		alice = m.user(Host.USER);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes; the view test reads the width 40
	 * back from the decoded bitmap.
	 */
	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Signs in and opens the home folder in the explorer. */
	void openHome() throws Exception {
		// setup() takes the activity through create, start and resume; the first list holds a row
		// named after the account, and tapping it opens the home folder.
		explorer = Robolectric.buildActivity(FileExplorerFragmentActivity.class, host.signIn()).setup().get();
		tap(Host.USER);
	}

	/** Taps the row with this name in the explorer's list, once it is listed. */
	void tap(String name) throws Exception {
		ListView list = explorer.findViewById(android.R.id.list);
		// The listing arrives asynchronously, so position is evaluated again on every pass until
		// the name appears.
		host.await(() -> position(list, name) >= 0);
		shadowOf(list).performItemClick(position(list, name));
	}

	/**
	 * Linear scan that returns the first matching index or -1; every item is cast to FileInfo, so
	 * a list holding anything else throws.
	 */
	static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((FileInfo) list.getItemAtPosition(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps a file in the explorer: its detail screen. */
	TabletGeneralViewer detail(String name) throws Exception {
		tap(name);
		// getNextStartedActivity consumes the intent, so each call only sees activities started
		// after the previous one was taken.
		Intent next = shadowOf(explorer).getNextStartedActivity();
		assertEquals(TabletGeneralViewer.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(TabletGeneralViewer.class, next).setup().get();
	}

	/** The screen an activity started last, created and shown. */
	static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** On the detail screen presses "view" and waits for the inline viewer (or the not-supported panel). */
	TabletGeneralViewer view(String name) throws Exception {
		TabletGeneralViewer viewer = detail(name);
		viewer.findViewById(R.id.btnViewFileContent).performClick();
		// The wait ends on whichever outcome appears first, so callers assert which panel they
		// got.
		host.await(() -> viewer.findViewById(R.id.showingText) != null || viewer.findViewById(R.id.showingImage) != null
				|| viewer.findViewById(R.id.notSupportedContent).getVisibility() == View.VISIBLE);
		return viewer;
	}

	static String notice(Activity a) {
		return ((TextView) a.findViewById(R.id.notice_text)).getText().toString();
	}

	/** J14: "view" downloads the file and shows it inline; "full screen" opens the same content in its own screen. */
	@Test
	public void viewShowsFilesInlineAndFullScreen() throws Exception {
		m.addFile(alice.home.id, "notes.txt", TEXT.getBytes("UTF-8"));
		m.addFile(alice.home.id, "page.html", PAGE.getBytes("UTF-8"));
		m.addFile(alice.home.id, "photo.png", png(40, 30));
		m.addFile(alice.home.id, "data.bin", new byte[] { 1, 2, 3 });
		openHome();

		TabletGeneralViewer text = detail("notes.txt");
		text.findViewById(R.id.btnViewFileContent).performClick();
		// Read right after the click and before any wait, so the container's first child is still
		// the pending download's progress row.
		View progress = ((ViewGroup) text.findViewById(R.id.containerOfUploadAttachments)).getChildAt(0);
		assertEquals(text.getString(R.string.pleaseWaitingDownload), ((TextView) progress.findViewById(R.id.dataTransferDescription)).getText().toString());
		host.await(() -> text.findViewById(R.id.showingText) != null);
		assertEquals(TEXT, ((TextView) text.findViewById(R.id.showingText)).getText().toString());
		text.findViewById(R.id.btnFullScreen).performClick();
		assertEquals(TEXT, ((TextView) started(text, TextViewerActivity.class).findViewById(R.id.showingText)).getText().toString());

		TabletGeneralViewer page = view("page.html");
		// The WebView shadow records the last loadDataWithBaseURL call, so this checks the data
		// that was loaded, not what was rendered.
		assertEquals(PAGE, shadowOf((WebView) page.findViewById(R.id.showingText)).getLastLoadDataWithBaseURL().data);
		page.findViewById(R.id.btnFullScreen).performClick();
		assertEquals(PAGE, shadowOf((WebView) started(page, HTMLViewrActivity.class).findViewById(R.id.showingText)).getLastLoadDataWithBaseURL().data);

		TabletGeneralViewer photo = view("photo.png");
		// 40 is the width passed to png(40, 30), so the viewer decoded the downloaded image
		// itself.
		assertEquals(40, ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.showingImage)).getDrawable()).getBitmap().getWidth());
		photo.findViewById(R.id.btnFullScreen).performClick();
		ImageView full = started(photo, ImageViewerActivity.class).findViewById(R.id.showingImage);
		// The full-screen viewer holds a drawable from the zoom library, so its bitmap is read
		// through IBitmapDrawable.
		assertEquals(40, ((IBitmapDrawable) full.getDrawable()).getBitmap().getWidth());

		TabletGeneralViewer other = view("data.bin");
		// Three raw bytes match no viewer, so view returned with only the not-supported panel
		// visible.
		assertEquals(View.VISIBLE, other.findViewById(R.id.notSupportedContent).getVisibility());
	}

	/** J14 fault: the download's connection cannot be opened (its handshake fails): the notice says so and the file is left paused. */
	@Test
	public void viewWhenTheDownloadCannotConnect() throws Exception {
		String id = m.addFile(alice.home.id, "notes.txt", TEXT.getBytes("UTF-8")).id;
		openHome();
		TabletGeneralViewer viewer = detail("notes.txt");
		// Saves the factory currently in force so it can be put back afterwards.
		SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory()); // trusts no test server
		try {
			viewer.findViewById(R.id.btnViewFileContent).performClick();
			host.await(() -> viewer.getString(R.string.server_unavailable).equals(notice(viewer)));
		} finally {
			// Restored in finally, so later tests still reach the server even if the wait above
			// times out.
			HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
		}
		// The local cache keeps the interrupted download as PAUSED instead of dropping it.
		assertEquals(FileInfo.FileStatus.PAUSED, cache().getFileStatus(id));
	}

	/** J14 refused: a file the permission mask keeps from reading, and a quarantined one. */
	@Test
	public void viewRefusesUnreadableAndQuarantinedFiles() throws Exception {
		// The mask is SHOW alone, so the file is listed but cannot be read.
		m.addFile(alice.home.id, "secret.txt", TEXT.getBytes("UTF-8")).permission = Model.SHOW;
		m.addFile(alice.home.id, "held.txt", TEXT.getBytes("UTF-8")).quarantined = true;
		openHome();

		TabletGeneralViewer secret = detail("secret.txt");
		secret.findViewById(R.id.btnViewFileContent).performClick();
		// Asserted with no wait, so the click must set the refusal notice synchronously.
		assertEquals("Is not authorized to read a file", notice(secret));

		TabletGeneralViewer held = detail("held.txt");
		held.findViewById(R.id.btnViewFileContent).performClick();
		// The notice continues past this prefix; it is also passed as the assertion's failure
		// message.
		assertTrue(notice(held), notice(held).startsWith("The file was quarantined"));
	}

	/** On the detail screen presses "open in" and waits for the intent that hands the file on. */
	Intent openIn(TabletGeneralViewer viewer) throws Exception {
		viewer.findViewById(R.id.btnOpenIn).performClick();
		// peek leaves the intent in place, so the get below can still consume it once download and
		// export are done.
		host.await(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		return shadowOf(viewer).getNextStartedActivity();
	}

	/** J15: "open in" downloads the file, writes it to external storage and sends ACTION_VIEW with its MIME type. */
	@Test
	public void openInHandsTheFileToAnotherApp() throws Exception {
		m.addFile(alice.home.id, "notes.txt", TEXT.getBytes("UTF-8"));
		openHome();

		Intent out = openIn(detail("notes.txt"));
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("text/plain", out.getType());
		File exported = new File(out.getData().getPath());
		// Canonical forms are compared because the URI path and the storage directory can spell
		// the same location differently.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "notes.txt").getCanonicalFile(), exported.getCanonicalFile());
		assertEquals(TEXT, new String(Files.readAllBytes(exported.toPath()), "UTF-8"));
	}

	/** J15 refused: the server's mobile policy forbids opening files in other applications. */
	@Test
	public void openInRefusedByThePolicy() throws Exception {
		// Set before openHome, so the policy is already in place when the app signs in.
		m.mobileSettings.put("EnableOpenInAnotherApplication", false);
		m.addFile(alice.home.id, "notes.txt", TEXT.getBytes("UTF-8"));
		openHome();

		TabletGeneralViewer viewer = detail("notes.txt");
		viewer.findViewById(R.id.btnOpenIn).performClick();
		host.await(() -> notice(viewer).equals("You are not part of the distribution group"));
		assertEquals(null, shadowOf(viewer).getNextStartedActivity());
	}

	/** J16: the file is changed in the other app; back in the app, "yes" uploads it into its folder. */
	@Test
	public void editedExportIsUploadedOnReturn() throws Exception {
		m.addFile(alice.home.id, "notes.txt", TEXT.getBytes("UTF-8"));
		openHome();
		tap("notes.txt");
		Intent next = shadowOf(explorer).getNextStartedActivity();
		// The controller is kept so the screen's lifecycle can be driven out and back in around
		// the edit.
		ActivityController<TabletGeneralViewer> controller = Robolectric.buildActivity(TabletGeneralViewer.class, next).setup();
		Intent out = openIn(controller.get());
		// Pausing and stopping stands for the user switching to the other app.
		controller.pause().stop();

		File exported = new File(out.getData().getPath());
		Files.write(exported.toPath(), "edited elsewhere".getBytes("UTF-8"));
		// Moves the modification time 5000 ms forward, so the file reads as newer than at export
		// even if the write falls within the same timestamp tick.
		exported.setLastModified(exported.lastModified() + 5000);
		controller.restart().resume();

		AlertDialog ask = Host.latestDialog();
		assertEquals(controller.get().getString(R.string.AreYouDoneEditing), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The upload is matched on the server by content, not by name, so a replaced child and an
		// added one both satisfy the wait.
		host.await(() -> m.children(alice.home.id).stream().anyMatch(n -> "edited elsewhere".equals(new String(m.content(n.id)))));
	}

	/**
	 * The signed-in user's local store, used to read download status and cached bytes.
	 */
	static FileSystemInterface cache() {
		return ((ThruApplication) Host.app()).getCurrentUserDataBase();
	}

	/** Ticks the checkbox of a listed row. */
	void check(String name) throws Exception {
		ListView list = explorer.findViewById(android.R.id.list);
		host.await(() -> position(list, name) >= 0);
		// Lets the list lay out its rows so that getChildAt finds the row's view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Child views exist only for visible rows, so the adapter position is offset by the first
		// visible position.
		View row = list.getChildAt(position(list, name) - list.getFirstVisiblePosition());
		row.findViewById(R.id.fileCheck).performClick();
	}

	/** J17: with the warning on and a limit of 1 MB, viewing a larger file warns first; OK downloads it. */
	@Test
	public void largeDownloadWarnsFirst() throws Exception {
		// 1100 * 1024 = 1,126,400 one-byte characters, which is more than the 1 MB (1,048,576
		// bytes) limit set below.
		String big = "a".repeat(1100 * 1024);
		m.addFile(alice.home.id, "big.txt", big.getBytes("UTF-8"));
		openHome();
		explorer.findViewById(R.id.settingsView).performClick();
		SettingsActivity settings = started(explorer, SettingsActivity.class);
		// Turns the warning on; the picker value 1 becomes the limit in MB, which is the "1" in
		// the warning text.
		settings.findViewById(R.id.switchEnableWarnOnDownload).performClick();
		((NumberPicker) settings.findViewById(R.id.npWarn)).setValue(1);
		settings.onBackPressed();

		TabletGeneralViewer viewer = detail("big.txt");
		viewer.findViewById(R.id.btnViewFileContent).performClick();
		AlertDialog warning = Host.latestDialog();
		assertEquals(viewer.getString(R.string.theFileIsBiggerThanTheLimit, "big.txt", "1"), shadowOf(warning).getMessage().toString());
		// The view button stays shown while the warning is open, since nothing downloads before
		// OK.
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.btnViewFileContent).getVisibility());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.await(() -> viewer.findViewById(R.id.showingText) != null);
		assertEquals(big.length(), ((TextView) viewer.findViewById(R.id.showingText)).getText().length());
	}

	/** J18: files ticked in the explorer, menu Export, confirm: one transfer each, all finished, content in the cache. */
	@Test
	public void exportDownloadsTheSelectedFiles() throws Exception {
		String a = m.addFile(alice.home.id, "a.txt", "first".getBytes("UTF-8")).id;
		String b = m.addFile(alice.home.id, "b.txt", "second".getBytes("UTF-8")).id;
		String c = m.addFile(alice.home.id, "c.txt", "third".getBytes("UTF-8")).id;
		openHome();
		check("a.txt");
		check("b.txt");

		// Rebuilds the options menu and idles, so it reflects the two ticked rows before
		// menuExport is looked up.
		explorer.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem export = shadowOf(explorer).getOptionsMenu().findItem(R.id.menuExport);
		explorer.onOptionsItemSelected(export);
		AlertDialog confirm = Host.latestDialog();
		assertEquals(explorer.getString(R.string.confirmExport), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the confirmation posted, which starts the transfer screen.
		shadowOf(Looper.getMainLooper()).idle();
		TransferActivity transfers = started(explorer, TransferActivity.class);

		LinearLayout rows = transfers.findViewById(R.id.downloadContainer);
		// One transfer row per ticked file, and both marked FINISHED in the cache before their
		// contents are read.
		host.await(() -> rows.getChildCount() == 2 && cache().getFileStatus(a) == FileInfo.FileStatus.FINISHED
				&& cache().getFileStatus(b) == FileInfo.FileStatus.FINISHED);
		assertEquals("first", new String(cache().getFileData(a), "UTF-8"));
		assertEquals("second", new String(cache().getFileData(b), "UTF-8"));
		// c.txt was not ticked, so the cache holds no bytes for it.
		assertEquals(0, cache().getFileData(c).length);
	}

	/** J18 refused: a ticked folder alone holds no file to export. */
	@Test
	public void exportOfAFolderAloneSaysNoFiles() throws Exception {
		m.addFolder(alice.home.id, "Docs");
		openHome();
		check("Docs");
		explorer.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		explorer.onOptionsItemSelected(shadowOf(explorer).getOptionsMenu().findItem(R.id.menuExport));
		Host.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(explorer.getString(R.string.noFilesSelected), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * J19: with no free space on external storage, tapping a file lists the files already downloaded
	 * with the selected total against the space needed; deleting their content brings the download
	 * dialog back.
	 */
	@Test
	public void noSpaceOffersToFreeDownloadedFiles() throws Exception {
		// 3072 bytes shows as 3.00 KB in the title below, and the wanted file's 2048 bytes as 2.00
		// KB.
		String old = m.addFile(alice.home.id, "old.txt", "x".repeat(3072).getBytes("UTF-8")).id;
		m.addFile(alice.home.id, "wanted.txt", "y".repeat(2048).getBytes("UTF-8"));
		openHome();
		// Viewing old.txt downloads it, so it is cached and offered for deletion later.
		view("old.txt");
		// Points external storage at a new directory under the cache dir; the assertions below
		// expect the app to find no free space there.
		ShadowEnvironment.setExternalStorageDirectory(new File(Host.app().getCacheDir(), "full-card").toPath());

		tap("wanted.txt");
		Intent next = shadowOf(explorer).getNextStartedActivity();
		// With no room, tapping the file starts the downloaded-files screen instead of the detail
		// screen.
		ActivityController<MyFilesDonwloadedActivity> controller = Robolectric.buildActivity(MyFilesDonwloadedActivity.class, next).setup();
		MyFilesDonwloadedActivity downloaded = controller.get();
		ListView list = downloaded.findViewById(android.R.id.list);
		TextView title = downloaded.findViewById(R.id.folderTitle);
		assertEquals(1, list.getCount());
		// Selected total 0 against the 2048 bytes needed; the trailing space is part of the title.
		assertEquals("0 / 2.00 KB ", title.getText().toString());

		shadowOf(downloaded).clickMenuItem(R.id.menu_save);
		// Saving with nothing selected reports the space still to free, with "?" filled in as 0MB.
		assertEquals(downloaded.getString(R.string.needfree).replace("?", "0MB"), shadowOf(Host.latestDialog()).getMessage().toString());

		list.getChildAt(0).findViewById(R.id.fileCheck).performClick();
		// Ticking old.txt raises the selected total to its 3072 bytes, shown as 3.00 KB.
		assertEquals("3.00 KB / 2.00 KB ", title.getText().toString());
		shadowOf(downloaded).clickMenuItem(R.id.menu_save);
		// Confirms deleting the selected content; the idle runs that work, after which the screen
		// is finishing and the cache holds no bytes for old.txt.
		Host.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(downloaded.isFinishing());
		assertEquals(0, cache().getFileData(old).length);

		// Hands the closed screen's result back to the explorer, as the framework would, which
		// brings the download dialog back.
		shadowOf(explorer).receiveResult(next, shadowOf(downloaded).getResultCode(), shadowOf(downloaded).getResultIntent());
		AlertDialog download = Host.latestDialog();
		assertEquals("wanted.txt", ((TextView) download.findViewById(R.id.name)).getText().toString());
	}
}
