/*
 * Drives the app's upload, share and transfer screens under Robolectric against a local server
 * model, checking what the server holds and what the screens show. A Host gives sign-in, the
 * server and its Model, waits and running the services; setUp writes two device files that most
 * tests upload. Helpers chain the screens each test walks: explorer() signs in and opens the home
 * folder, chooseFiles or throughConfirmImage feed a chooser's or camera's answer back, and
 * addFiles or pausedUpload open the transfers screen. Every test starts a fresh Host and stops it
 * in tearDown, so tests share no server state.
 */
package com.jalledex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledex.app.activity.ConfirmImageActivity;
import com.jalledex.app.activity.ExternalApplicationActivity;
import com.jalledex.app.activity.MyFolderSelectActivity;
import com.jalledex.app.activity.NewEmailActivity;
import com.jalledex.app.activity.SettingsActivity;
import com.jalledex.app.activity.TabletGeneralViewer;
import com.jalledex.app.activity.UploadHelpActivity;
import com.jalledex.app.dialogs.WidgetDialogActivity;
import com.jalledex.app.encrypt.HashMethods;
import com.jalledex.app.activity.FileExplorerFragmentActivity;
import com.jalledex.app.activity.TransferActivity;
import com.jalledex.app.fragments.FileNavigationFragment;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.UploadSystemInterface;
import com.jalledex.app.models.UploadModel;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.service.UploadProcessor;
import com.thruincandroid.application.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import server.Model;

/**
 * Conscrypt is turned off for the test runner; the app's requests go only to the Host's server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadJobsTest {

	/**
	 * Made new in setUp and stopped in tearDown; its server's model is kept in m for the
	 * assertions.
	 */
	Host host;
	Model m;
	/**
	 * Set by explorer() so a test can pause and resume the explorer itself, as
	 * transferBadgeCountsFinishedAndClears does.
	 */
	ActivityController<FileExplorerFragmentActivity> explorerController;
	byte[] small = "a small file for the server\n".getBytes();
	/**
	 * 1,500,000 bytes, filled in setUp with a pattern rather than zeros so a shifted or repeated
	 * chunk on the server fails assertArrayEquals.
	 */
	byte[] big = new byte[1_500_000];

	@Before
	public void setUp() throws Exception {
		host = new Host();
		m = host.server.model();
		for (int i = 0; i < big.length; i++) {
			// Each byte is the low eight bits of i*31 + i/1000; for i = 2000 that is 62002, and
			// 62002 - 242*256 gives 50.
			big[i] = (byte) (i * 31 + i / 1000);
		}
		File dir = Environment.getExternalStorageDirectory();
		// The storage directory may not exist yet in a fresh Robolectric sandbox, and Files.write
		// does not create parents.
		dir.mkdirs();
		Files.write(new File(dir, "small.txt").toPath(), small);
		Files.write(new File(dir, "big.bin").toPath(), big);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Signs in, and in the explorer opens the home folder from the root's list. */
	FileExplorerFragmentActivity explorer() throws Exception {
		Intent next = host.signIn();
		explorerController = Robolectric.buildActivity(FileExplorerFragmentActivity.class, next).setup();
		FileExplorerFragmentActivity explorer = explorerController.get();
		// shown is null until the fragment has an adapter, so the null check comes first.
		host.await(() -> shown(explorer) != null && shown(explorer).contains(Host.USER));
		ListView list = fragment(explorer).getListView();
		int row = shown(explorer).indexOf(Host.USER);
		// getView builds the row so performItemClick gets a real view; the row index is passed as
		// both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		String home = m.user(Host.USER).home.id;
		host.await(() -> home.equals(explorer.getParentFolder()) && shown(explorer) != null);
		return explorer;
	}

	static FileNavigationFragment fragment(FileExplorerFragmentActivity explorer) {
		return (FileNavigationFragment) explorer.getSupportFragmentManager().findFragmentById(R.id.fileNavigationFragment);
	}

	/** The names the explorer's list shows. */
	static List<String> shown(FileExplorerFragmentActivity explorer) {
		return names(fragment(explorer));
	}

	/**
	 * Returns null, not an empty list, while the fragment has no adapter; callers' wait conditions
	 * use null to mean "not loaded yet".
	 */
	static List<String> names(FileNavigationFragment f) {
		if (f.getListAdapter() == null) {
			return null;
		}
		List<String> names = new ArrayList<>();
		for (int i = 0; i < f.getListAdapter().getCount(); i++) {
			names.add(((FileInfo) f.getListAdapter().getItem(i)).getName());
		}
		return names;
	}

	static String notice(Activity a) {
		return ((TextView) a.findViewById(R.id.notice_text)).getText().toString();
	}

	/** "add files" in the explorer; the chooser it starts answers with the named device files. */
	static void chooseFiles(FileExplorerFragmentActivity explorer, String... names) {
		shadowOf(explorer).clickMenuItem(R.id.addFiles);
		Intent chooser = shadowOf(explorer).getNextStartedActivity();
		assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
		ArrayList<LocalFile> files = new ArrayList<>();
		for (String name : names) {
			files.add(new LocalFile(new File(Environment.getExternalStorageDirectory(), name)));
		}
		shadowOf(explorer).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity._Results, files));
	}

	/** J20: "add files", three files chosen: loading notice, transfers, files on the server, list shows them. */
	@Test
	public void addFilesUploadsThemIntoTheCurrentFolder() throws Exception {
		// A non-ASCII name, so the upload must carry the name through unchanged to be found by
		// m.child.
		byte[] accented = deviceFile("Café.txt", 10);
		FileExplorerFragmentActivity explorer = explorer();
		String home = explorer.getParentFolder();
		chooseFiles(explorer, "small.txt", "big.bin", "Café.txt");
		// The loading notice must show at once, before any wait lets the upload start.
		assertEquals(explorer.getString(R.string.loadingData), notice(explorer));

		host.await(() -> shadowOf(explorer).peekNextStartedActivity() != null);
		Intent transfers = shadowOf(explorer).getNextStartedActivity();
		assertEquals(TransferActivity.class.getName(), transfers.getComponent().getClassName());
		TransferActivity t = Robolectric.buildActivity(TransferActivity.class, transfers).setup().get();
		// The transfers screen finishes by itself once its uploads are done.
		host.await(() -> t.isFinishing());
		host.await(() -> m.child(home, "small.txt") != null && m.child(home, "small.txt").complete
				&& m.child(home, "big.bin") != null && m.child(home, "big.bin").complete);
		assertArrayEquals(small, m.content(m.child(home, "small.txt").id));
		assertArrayEquals(big, m.content(m.child(home, "big.bin").id));
		host.await(() -> m.child(home, "Café.txt") != null && m.child(home, "Café.txt").complete);
		assertArrayEquals(accented, m.content(m.child(home, "Café.txt").id));

		// The transfers screen's own result is relayed to the explorer, which must then refresh
		// its list to show the new files.
		shadowOf(explorer).receiveResult(transfers, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		host.await(() -> shown(explorer).contains("small.txt") && shown(explorer).contains("big.bin"));
	}

	/** J20: uploads whose requests fail while the device is online are paused, to be resumed. */
	@Test
	public void addFilesFailingOnlinePausesThem() throws Exception {
		FileExplorerFragmentActivity explorer = explorer();
		// The server goes down after sign-in, so the explorer still has a session but every upload
		// request fails.
		host.server.stop();
		chooseFiles(explorer, "small.txt", "big.bin");
		UploadSystemInterface uploads = ((ThruApplication) Host.app()).getCurrentUserUploadSystemInterface();
		// Both chosen files must stay as pending uploads, each with PAUSED status, rather than
		// being dropped.
		host.await(() -> uploads.getAllPendentUploads().size() == 2 && uploads.getAllPendentUploads().stream()
				.allMatch(u -> uploads.getUploadStatus(u.getId()) == UploadModel.FileUploadStatus.PAUSED));
	}

	/** J20 refused: in a folder that takes no new files, "add files" says so and opens no chooser. */
	@Test
	public void addFilesRefusedWhereTheFolderTakesNoFiles() throws Exception {
		// Permission is every bit in Model.ALL except Model.CREATE, so the folder can be opened
		// and listed but takes no new files.
		m.addFolder(m.user(Host.USER).home.id, "Read only").permission = Model.ALL & ~Model.CREATE;
		FileExplorerFragmentActivity explorer = explorer();
		host.await(() -> shown(explorer).contains("Read only"));
		ListView list = explorer.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(shown(explorer).indexOf("Read only"));
		// The new folder has no children, so an empty list shows the explorer has moved into it.
		host.await(() -> shown(explorer).isEmpty());
		shadowOf(explorer).clickMenuItem(R.id.addFiles);
		assertEquals("Is not authorized to create a file or folder", notice(explorer));
		// No chooser was started.
		assertEquals(null, shadowOf(explorer).getNextStartedActivity());
	}

	/** J20 cancelled: the loading notice's close button, pressed while a file is stored, leaves no part of it behind. */
	@Test
	public void addFilesCancelledWhileStoringLeavesNothing() throws Exception {
		// Six million bytes, four times big, so the loader is still storing blocks when the close
		// button is pressed.
		deviceFile("large.bin", 6_000_000);
		FileExplorerFragmentActivity explorer = explorer();
		ThruApplication app = (ThruApplication) Host.app();
		Object uploads = app.getCurrentUserUploadSystemInterface();
		Thread loader;
		// While this thread holds the upload system's monitor, the loader blocks on it; wait(1)
		// releases the monitor for a moment so the loader can go on until it blocks again with
		// insertInTransaction on its stack, that is inside the database transaction.
		synchronized (uploads) { // the loader opens the database, then waits to store a block
			chooseFiles(explorer, "large.bin");
			while (!Arrays.stream((loader = blockedIn("insertArrayFileInUploadDB")).getStackTrace()).anyMatch(f -> f.getMethodName().equals("insertInTransaction"))) {
				uploads.wait(1);
			}
			// Pressed while the monitor is still held, so the cancel arrives while the loader is
			// mid-transaction.
			explorer.findViewById(R.id.close_button).performClick();
		}
		// Once the block releases the monitor, the loader can finish its cancelled transaction;
		// join makes the database check below see its final state.
		loader.join();
		// The upload database's name is getSha1FromString of the server, the user name and
		// "upload" joined together, read back here with the same expression.
		File db = app.getDatabasePath(HashMethods.getSha1FromString(app.getServer() + app.getUserName() + "upload"));
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			// No row may be left in upload_content: the cancel must roll back the blocks stored so
			// far.
			assertEquals(0, DatabaseUtils.queryNumEntries(d, "upload_content"));
		}
	}

	/** The thread that waits on a lock inside the named method, once there is one. */
	static Thread blockedIn(String method) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				if (e.getKey().getState() == Thread.State.BLOCKED && Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals(method))) {
					return e.getKey();
				}
			}
			Thread.sleep(5);
		}
	}

	/**
	 * The device's media store, as far as the camera and gallery use it: files scanned into it (a
	 * camera's file:// output is, for an app targeting SDK 22) get a content URI whose row holds the
	 * file in the DATA column.
	 */
	public static class MediaStoreOnDevice extends ContentProvider {
		/**
		 * Static, so the URIs stay valid across provider instances; each URI's last segment is the
		 * path's index in this list.
		 */
		static final List<String> files = new ArrayList<>();

		static Uri add(String path) {
			files.add(path);
			return Uri.parse("content://media/external/file/" + (files.size() - 1));
		}

		static String path(Uri uri) {
			// An index past the list's end gives null, as does a slot that was added as null.
			int i = Integer.parseInt(uri.getLastPathSegment());
			return i < files.size() ? files.get(i) : null;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(arg)); // MediaStore.scanFile
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path(uri) });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Picks a menu item of the explorer that opens ConfirmImageActivity, lets the camera or gallery it
	 * starts answer, and hands ConfirmImageActivity's answer back to the explorer.
	 */
	void throughConfirmImage(FileExplorerFragmentActivity explorer, int menuItem, Function<Intent, Intent> device) {
		shadowOf(explorer).clickMenuItem(menuItem);
		Intent start = shadowOf(explorer).getNextStartedActivity();
		Activity confirm = Robolectric.buildActivity(ConfirmImageActivity.class, start).setup().get();
		Intent asked = shadowOf(confirm).getNextStartedActivity();
		shadowOf(confirm).receiveResult(asked, Activity.RESULT_OK, device.apply(asked));
		assertTrue(confirm.isFinishing());
		shadowOf(explorer).receiveResult(start, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
	}

	/** J21: "take photo" and "take video": the camera writes its file, which is uploaded into the folder. */
	@Test
	public void takePhotoAndVideoUploadsThem() throws Exception {
		// Without the camera feature the photo and video items would have no camera to start.
		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		// Registered at the media store's authority, so the app's media queries and scans reach
		// MediaStoreOnDevice.
		Robolectric.setupContentProvider(MediaStoreOnDevice.class, MediaStore.AUTHORITY);
		FileExplorerFragmentActivity explorer = explorer();
		String home = explorer.getParentFolder();
		for (int item : new int[] { R.id.takePhoto, R.id.takeVideo }) {
			throughConfirmImage(explorer, item, camera -> {
				// path() parses a numeric last segment, so the camera is expected to be given a
				// URI that MediaStoreOnDevice handed out.
				Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				try {
					// The camera writes small into the file behind the URI; the app then has to
					// upload that file.
					Files.write(new File(MediaStoreOnDevice.path(out)).toPath(), small);
				} catch (IOException e) {
					throw new AssertionError(e);
				}
				return null; // a camera given EXTRA_OUTPUT returns no data
			});
			assertEquals(explorer.getString(R.string.loadingData), notice(explorer));
			host.await(() -> shadowOf(explorer).peekNextStartedActivity() != null);
			assertEquals(TransferActivity.class.getName(), shadowOf(explorer).getNextStartedActivity().getComponent().getClassName());
		}
		// Names are not fixed, so the two uploads are matched by content and by the IMG_*.jpg and
		// VID_*.mp4 patterns.
		host.await(() -> m.children(home).stream().filter(n -> n.complete && Arrays.equals(small, m.content(n.id))
				&& (n.name.matches("IMG_.*\\.jpg") || n.name.matches("VID_.*\\.mp4"))).count() == 2);
	}

	/** J21: "choose photo": the gallery's picture is uploaded; a picture with no file gives the red notice. */
	@Test
	public void choosePhotoUploadsTheGalleryPicture() throws Exception {
		Robolectric.setupContentProvider(MediaStoreOnDevice.class, MediaStore.AUTHORITY);
		FileExplorerFragmentActivity explorer = explorer();
		String home = explorer.getParentFolder();
		// The gallery's picture is the device file small.txt, so the uploaded node keeps that
		// name.
		Uri picture = MediaStoreOnDevice.add(new File(Environment.getExternalStorageDirectory(), "small.txt").getPath());
		throughConfirmImage(explorer, R.id.choosePhoto, chooser -> new Intent().setData(picture));
		host.await(() -> m.child(home, "small.txt") != null && m.child(home, "small.txt").complete);
		assertArrayEquals(small, m.content(m.child(home, "small.txt").id));

		host.await(() -> shadowOf(explorer).peekNextStartedActivity() != null);
		// The transfers screen started for this upload is taken off the queue so it does not
		// answer a later check.
		shadowOf(explorer).getNextStartedActivity();
		// Contacts rows are given by MessageJobsTest.Contacts at the contacts authority.
		Robolectric.setupContentProvider(MessageJobsTest.Contacts.class, ContactsContract.AUTHORITY);
		throughConfirmImage(explorer, R.id.choosePhoto, chooser -> new Intent().setData(ContactsContract.Contacts.CONTENT_URI)); // rows with no file column
		assertEquals("failed to take photo or video", notice(explorer));
		// A media row whose DATA is null, the second way to get the red notice.
		Uri noFile = MediaStoreOnDevice.add(null);
		throughConfirmImage(explorer, R.id.choosePhoto, chooser -> new Intent().setData(noFile));
		assertEquals("failed to take photo or video", notice(explorer));
	}

	/** Shares the files from another app: WidgetDialogActivity, then its button; returns the login screen's intent. */
	static Intent share(String action, int button, String... names) {
		ArrayList<Uri> uris = new ArrayList<>();
		for (String name : names) {
			uris.add(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), name)));
		}
		Intent send = new Intent(action).setType("*/*");
		if (Intent.ACTION_SEND.equals(action)) {
			send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		Activity dialog = Robolectric.buildActivity(WidgetDialogActivity.class, send).setup().get();
		dialog.findViewById(button).performClick();
		return shadowOf(dialog).getNextStartedActivity();
	}

	/** Ticks the named row of the folder picker's list, once it is listed. */
	void tick(MyFolderSelectActivity picker, String name) throws Exception {
		// The picker hosts the same navigation fragment as the explorer, so names() reads its
		// list.
		FileNavigationFragment f = (FileNavigationFragment) picker.getSupportFragmentManager().findFragmentById(R.id.fileNavigationFragment);
		host.await(() -> names(f) != null && names(f).contains(name));
		ListView list = f.getListView();
		// The check box is clicked on a row view built by the adapter, not on a row laid out in
		// the list.
		list.getAdapter().getView(names(f).indexOf(name), null, list).findViewById(R.id.fileCheck).performClick();
	}

	/** J22: share two files, Upload: help screen, folder picker, a progress row per file, success dialog; files on the server. */
	@Test
	public void shareThenUploadIntoTheChosenFolder() throws Exception {
		// host.signIn is given the login intent from the share and returns the intent for the
		// screen after sign-in.
		Intent help = host.signIn(share(Intent.ACTION_SEND_MULTIPLE, R.id.w_upload_btn, "small.txt", "big.bin"));
		assertEquals(UploadHelpActivity.class.getName(), help.getComponent().getClassName());
		Activity helpScreen = Robolectric.buildActivity(UploadHelpActivity.class, help).setup().get();
		helpScreen.findViewById(R.id.btnConfirmAndSend).performClick();
		Intent upload = shadowOf(helpScreen).getNextStartedActivity();
		ExternalApplicationActivity uploading = Robolectric.buildActivity(ExternalApplicationActivity.class, upload).setup().get();
		host.await(() -> shadowOf(uploading).peekNextStartedActivity() != null);
		Intent pick = shadowOf(uploading).getNextStartedActivity();
		MyFolderSelectActivity picker = Robolectric.buildActivity(MyFolderSelectActivity.class, pick).setup().get();
		// Saving with no folder ticked must show the folderfailed dialog and not finish the
		// picker.
		shadowOf(picker).clickMenuItem(R.id.menu_save); // no folder ticked yet
		assertEquals(picker.getString(R.string.folderfailed), shadowOf(Host.latestDialog()).getMessage().toString());
		Host.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The user's root row stands for the home folder, where the files are then looked up.
		tick(picker, Host.USER);
		shadowOf(picker).clickMenuItem(R.id.menu_save);
		assertTrue(picker.isFinishing());
		shadowOf(uploading).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		LinearLayout rows = uploading.findViewById(R.id.containerOfUploadAttachments);
		// One progress row per shared file.
		host.await(() -> rows.getChildCount() == 2);
		host.await(() -> Host.latestDialog() != null && Host.latestDialog().isShowing());
		assertEquals(uploading.getString(R.string.uploadsucces), shadowOf(Host.latestDialog()).getMessage().toString());
		String home = m.user(Host.USER).home.id;
		assertArrayEquals(small, m.content(m.child(home, "small.txt").id));
		assertArrayEquals(big, m.content(m.child(home, "big.bin").id));
		assertTrue(m.child(home, "big.bin").complete);
	}

	/** J23: "do not show again" on the upload help screen: the next share goes straight to the upload. */
	@Test
	public void uploadHelpNotShownAgainWhenTicked() throws Exception {
		Intent help = host.signIn(share(Intent.ACTION_SEND_MULTIPLE, R.id.w_upload_btn, "small.txt"));
		Activity helpScreen = Robolectric.buildActivity(UploadHelpActivity.class, help).setup().get();
		// Ticking "do not show again" must be stored before the confirm button, since the second
		// share below reads it.
		helpScreen.findViewById(R.id.checkBoxShowWarning).performClick();
		helpScreen.findViewById(R.id.btnConfirmAndSend).performClick();
		assertEquals(ExternalApplicationActivity.class.getName(), shadowOf(helpScreen).getNextStartedActivity().getComponent().getClassName());

		Intent next = host.signIn(share(Intent.ACTION_SEND_MULTIPLE, R.id.w_upload_btn, "small.txt"));
		// After sign-in the second share goes straight to the upload screen.
		assertEquals(ExternalApplicationActivity.class.getName(), next.getComponent().getClassName());
	}

	/** J24: share a file, Send: it is uploaded into a message storage folder and the compose screen lists it. */
	@Test
	public void shareThenSendOpensComposeWithTheFile() throws Exception {
		Intent upload = host.signIn(share(Intent.ACTION_SEND, R.id.w_send_btn, "big.bin"));
		ExternalApplicationActivity uploading = Robolectric.buildActivity(ExternalApplicationActivity.class, upload).setup().get();
		host.await(() -> shadowOf(uploading).peekNextStartedActivity() != null);
		Intent compose = shadowOf(uploading).getNextStartedActivity();
		assertEquals(NewEmailActivity.class.getName(), compose.getComponent().getClassName());
		// With Send the file goes into the user's storage folder, not home.
		Model.Node storage = m.user(Host.USER).storage;
		assertArrayEquals(big, m.content(m.child(storage.id, "big.bin").id));
		// The compose intent's "files" list holds exactly the storage node's id.
		assertEquals(List.of(m.child(storage.id, "big.bin").id), compose.getStringArrayListExtra("files"));

		Activity newEmail = Robolectric.buildActivity(NewEmailActivity.class, compose).setup().get();
		LinearLayout attached = newEmail.findViewById(R.id.attachmentsViewContet);
		host.await(() -> attached.getChildCount() == 1);
		assertEquals("big.bin", ((TextView) attached.getChildAt(0).findViewById(R.id.attachmentName)).getText().toString());
		// Built again from the same upload intent.
		ExternalApplicationActivity again = Robolectric.buildActivity(ExternalApplicationActivity.class, upload).setup().get();
		// The Send path must not show the upload success dialog.
		assertTrue(Host.latestDialog() == null || !again.getString(R.string.uploadsucces).equals(shadowOf(Host.latestDialog()).getMessage().toString()));
		host.await(() -> shadowOf(again).peekNextStartedActivity() != null); // its upload done too
	}

	/** Makes a file of the given size on the device's storage. */
	static byte[] deviceFile(String name, int size) throws IOException {
		// Bytes repeat every 251: byte 250 is 250, byte 251 is 0 again.
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (i % 251);
		}
		Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), bytes);
		return bytes;
	}

	/** Lets the main looper run, but not the services, until the condition holds. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * "add files" with the named device files chosen; returns the transfers screen it opens, its
	 * rows shown. The uploads are queued: they start when the host runs the services.
	 */
	TransferActivity addFiles(FileExplorerFragmentActivity explorer, String... names) throws Exception {
		chooseFiles(explorer, names);
		idleUntil(() -> shadowOf(explorer).peekNextStartedActivity() != null);
		TransferActivity t = Robolectric.buildActivity(TransferActivity.class, shadowOf(explorer).getNextStartedActivity()).setup().get();
		idleUntil(() -> uploadRows(t).getChildCount() == names.length);
		return t;
	}

	/** The transfers screen's upload rows. */
	static LinearLayout uploadRows(TransferActivity t) {
		return t.findViewById(R.id.uploadsContainer);
	}

	/**
	 * Adds the device file and, once the server's copy is as asked, taps the row's pause icon
	 * (without waiting on the main looper, which the upload's progress floods); returns the
	 * transfers screen when the upload has stopped.
	 */
	TransferActivity pausedUpload(FileExplorerFragmentActivity explorer, String name, Predicate<Model.Node> when) throws Exception {
		String folder = explorer.getParentFolder();
		TransferActivity t = addFiles(explorer, name);
		ImageView status = uploadRows(t).getChildAt(0).findViewById(R.id.statusImage);
		// The row must first show this tag before it is clicked.
		idleUntil(() -> "2130837779".equals(status.getTag())); // the pause icon
		host.runServices();
		// Busy-waits on the server model until the node exists and the predicate holds; with n ->
		// true the pause comes as soon as the node is created.
		while (m.child(folder, name) == null || !when.test(m.child(folder, name))) {
			Thread.sleep(2);
		}
		status.performClick();
		// The pause counts as done once no upload is current.
		host.await(() -> UploadProcessor.CURRENT_UPLOAD == null);
		return t;
	}

	/** J25: an upload row is paused while it goes, and resumed from the bytes the server holds. */
	@Test
	public void transfersPauseAndResumeAnUpload() throws Exception {
		byte[] large = deviceFile("large.bin", 6_000_000);
		FileExplorerFragmentActivity explorer = explorer();
		// The predicate needs at least one byte on the server, so the pause falls in the middle of
		// the upload.
		TransferActivity t = pausedUpload(explorer, "large.bin", n -> n.size() > 0);
		View row = uploadRows(t).getChildAt(0);
		assertEquals("large.bin", ((TextView) row.findViewById(R.id.documentTitle)).getText().toString());
		Model.Node partial = m.child(explorer.getParentFolder(), "large.bin");
		assertTrue(partial.size() < large.length);
		// A paused row offers the delete icon.
		assertEquals(View.VISIBLE, row.findViewById(R.id.deleteImage).getVisibility());

		row.findViewById(R.id.statusImage).performClick(); // resume
		// The node held from before the pause must become complete, so the resume appended to the
		// same server file instead of making a new one.
		host.await(() -> partial.complete);
		assertArrayEquals(large, m.content(partial.id));
		host.await(() -> t.isFinishing());
	}

	/** J25: an upload whose part the server no longer holds starts again when resumed, and finishes once. */
	@Test
	public void transfersResumeRestartsAnUploadTheServerLost() throws Exception {
		byte[] large = deviceFile("large.bin", 6_000_000);
		FileExplorerFragmentActivity explorer = explorer();
		String home = explorer.getParentFolder();
		TransferActivity t = pausedUpload(explorer, "large.bin", n -> n.size() > 0);
		// The server's partial node is deleted while the upload is paused.
		m.delete(m.child(home, "large.bin").id);
		int[] finished = { 0 };
		Host.app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				// Counts broadcasts that carry the finish flag; a flag that is absent counts as
				// false.
				finished[0] += i.getBooleanExtra("com.jalledex.app.service.DOWNLOAD_DELETING_FINISH", false) ? 1 : 0;
			}
		}, new IntentFilter(ThruServiceHelper.ACTION_REQUEST_RESULT_TRANSFER));
		uploadRows(t).getChildAt(0).findViewById(R.id.statusImage).performClick(); // resume
		host.await(() -> m.child(home, "large.bin") != null && m.child(home, "large.bin").complete && UploadProcessor.CURRENT_UPLOAD == null);
		assertArrayEquals(large, m.content(m.child(home, "large.bin").id));
		// Exactly one finish broadcast: the restart must not finish the upload twice.
		assertEquals(1, finished[0]);
	}

	/** Sets a switch of the settings screen, opened from the drawer, and leaves it with Back. */
	static void setSwitch(FileExplorerFragmentActivity explorer, int id, boolean on) {
		// Back from the settings screen is what applies the switch.
		explorer.findViewById(R.id.settingsView).performClick();
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(explorer).getNextStartedActivity()).setup().get();
		((CompoundButton) settings.findViewById(id)).setChecked(on);
		settings.onBackPressed();
	}

	/** J25: cancelling a paused upload deletes its part on the server, unless "keep partially uploaded" is on. */
	@Test
	public void transfersCancelDeletesThePartialUploadUnlessKept() throws Exception {
		deviceFile("large.bin", 6_000_000);
		deviceFile("kept.bin", 6_000_000);
		FileExplorerFragmentActivity explorer = explorer();
		String home = explorer.getParentFolder();
		// The predicate lets the pause come as soon as the node exists, whatever its size.
		TransferActivity t = pausedUpload(explorer, "large.bin", n -> true);
		String partial = m.child(home, "large.bin").id;
		uploadRows(t).getChildAt(0).findViewById(R.id.deleteImage).performClick();
		// The row goes at once, while the server delete is waited for below.
		assertEquals(0, uploadRows(t).getChildCount());
		host.await(() -> m.node(partial) == null);

		setSwitch(explorer, R.id.switchKeepPartiallyUploadedFiles, true);
		// pausedUpload opens a new transfers screen, which replaces t.
		t = pausedUpload(explorer, "kept.bin", n -> true);
		String kept = m.child(home, "kept.bin").id;
		uploadRows(t).getChildAt(0).findViewById(R.id.deleteImage).performClick();
		host.await(() -> ((ThruApplication) Host.app()).getCurrentUserUploadSystemInterface().getAllPendentUploads().isEmpty());
		// The services are run after the pending list empties, so the check below sees the server
		// after the cancel has been handled.
		host.runServices();
		// With "keep partially uploaded" on, the partial node stays on the server and stays
		// incomplete.
		assertTrue(m.node(kept) != null && !m.node(kept).complete);
	}

	static FileSystemInterface cache() {
		return ((ThruApplication) Host.app()).getCurrentUserDataBase();
	}

	/** Ticks the named row of the explorer's list. */
	static void tick(FileExplorerFragmentActivity explorer, String name) {
		ListView list = explorer.findViewById(android.R.id.list);
		// 100 ms of main looper time lets the list lay out its rows before they are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.getChildAt(shown(explorer).indexOf(name) - list.getFirstVisiblePosition()).findViewById(R.id.fileCheck).performClick();
	}

	/** J25: a download row is paused once part of the file is stored, and resumed from there. */
	@Test
	public void transfersPauseAndResumeADownload() throws Exception {
		// Thirty million bytes, each i/3 + i%7 in eight bits; for i = 10 that is 3 + 3 = 6.
		byte[] film = new byte[30_000_000];
		for (int i = 0; i < film.length; i++) {
			film[i] = (byte) (i / 3 + i % 7);
		}
		String id = m.addFile(m.user(Host.USER).home.id, "film.bin", film).id;
		FileExplorerFragmentActivity explorer = explorer();
		host.await(() -> shown(explorer).contains("film.bin"));
		tick(explorer, "film.bin");
		// The menu is rebuilt so the export item reflects the ticked file.
		explorer.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		explorer.onOptionsItemSelected(shadowOf(explorer).getOptionsMenu().findItem(R.id.menuExport));
		LinearLayout rows;
		// Holding the model's monitor keeps the server from answering until the row and its status
		// tag are shown.
		synchronized (m) { // the server answers the download once the transfers screen shows its row
			Host.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idleUntil(() -> shadowOf(explorer).peekNextStartedActivity() != null);
			TransferActivity t = Robolectric.buildActivity(TransferActivity.class, shadowOf(explorer).getNextStartedActivity()).setup().get();
			rows = t.findViewById(R.id.downloadContainer);
			idleUntil(() -> rows.getChildCount() == 1 && rows.getChildAt(0).findViewById(R.id.statusImage).getTag() != null);
		}
		ImageView status = rows.getChildAt(0).findViewById(R.id.statusImage);
		// Pausing waits until some of the file is stored locally, so the pause falls mid-download.
		while (cache().getDownloadCount(id) == 0) {
			Thread.sleep(2);
		}
		status.performClick(); // pause
		assertEquals("2130837801", status.getTag()); // the resume icon
		Thread.sleep(300); // the user looks at the row
		host.await(() -> true);
		// While paused, the cache holds less than the whole file.
		assertTrue(cache().getFileData(id).length < film.length);

		status.performClick(); // resume
		// Resumed, the download finishes and the cache holds every byte.
		host.await(() -> cache().getFileStatus(id) == FileInfo.FileStatus.FINISHED);
		assertArrayEquals(film, cache().getFileData(id));
	}

	/** J25: a finished download is listed on the transfers screen, with its size; tapping the row opens the file. */
	@Test
	public void transfersFinishedRowOpensTheFile() throws Exception {
		String id = m.addFile(m.user(Host.USER).home.id, "note.txt", small).id;
		FileExplorerFragmentActivity explorer = explorer();
		host.await(() -> shown(explorer).contains("note.txt"));
		ListView list = explorer.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(shown(explorer).indexOf("note.txt"));
		TabletGeneralViewer detail = Robolectric.buildActivity(TabletGeneralViewer.class, shadowOf(explorer).getNextStartedActivity()).setup().get();
		// Viewing the content is what downloads the file into the cache.
		detail.findViewById(R.id.btnViewFileContent).performClick();
		host.await(() -> cache().getFileStatus(id) == FileInfo.FileStatus.FINISHED);

		detail.findViewById(R.id.transfersView).performClick();
		TransferActivity t = Robolectric.buildActivity(TransferActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		LinearLayout rows = t.findViewById(R.id.downloadContainer);
		// The finished row carries a status tag of its own, waited for before the row is read.
		host.await(() -> rows.getChildCount() == 1 && "2130837779FINISHED".equals(rows.getChildAt(0).findViewById(R.id.statusImage).getTag()));
		assertEquals("note.txt", ((TextView) rows.getChildAt(0).findViewById(R.id.documentTitle)).getText().toString());
		assertEquals("100 %", ((TextView) rows.getChildAt(0).findViewById(R.id.dataTransferPercent)).getText().toString());
		rows.getChildAt(0).performClick();
		Intent open = shadowOf(t).getNextStartedActivity();
		assertEquals(TabletGeneralViewer.class.getName(), open.getComponent().getClassName());
		// The row opens the viewer for the downloaded file, passing its id as "fileId".
		assertEquals(id, open.getStringExtra("fileId"));
	}

	/** J26: the drawer badge counts the transfers that finish while the explorer shows, and the transfers screen clears it. */
	@Test
	public void transferBadgeCountsFinishedAndClears() throws Exception {
		FileExplorerFragmentActivity explorer = explorer();
		chooseFiles(explorer, "small.txt", "big.bin");
		idleUntil(() -> shadowOf(explorer).peekNextStartedActivity() != null);
		Intent transfers = shadowOf(explorer).getNextStartedActivity();
		ActivityController<TransferActivity> t = Robolectric.buildActivity(TransferActivity.class, transfers).setup();
		// The transfers screen is closed at once and destroyed, so the transfers finish while only
		// the explorer shows.
		t.get().onBackPressed(); // the user goes back to the explorer at once
		t.pause().stop().destroy();
		// The explorer gets a cancelled result with no data, as for a Back press.
		shadowOf(explorer).receiveResult(transfers, Activity.RESULT_CANCELED, null);
		TextView badge = explorer.findViewById(R.id.badgeTransfer);
		// The badge appears with 2, one per finished transfer.
		host.await(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));

		explorer.findViewById(R.id.transfersView).performClick();
		// The explorer is paused while the transfers screen starts and resumed after, as when the
		// user leaves and comes back; that resume must hide the badge.
		explorerController.pause();
		Robolectric.buildActivity(TransferActivity.class, shadowOf(explorer).getNextStartedActivity()).setup().pause();
		explorerController.resume();
		assertEquals(View.GONE, badge.getVisibility());
	}

	/** J26: with "pause on mobile data" on and no Wi-Fi an upload pauses; with Wi-Fi back it resumes into the same file. */
	@Test
	public void uploadsPauseOnMobileDataAndResumeOnWifi() throws Exception {
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE));
		// The active network is mobile data and connected, so with the switch on, uploads must
		// pause.
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		FileExplorerFragmentActivity explorer = explorer();
		String home = explorer.getParentFolder();
		setSwitch(explorer, R.id.switchPauseDownloadsAndUploadsIn3G, true);
		addFiles(explorer, "big.bin");
		// The server node exists but, once no upload is current, holds 0 bytes: the upload paused
		// before sending data.
		host.await(() -> m.child(home, "big.bin") != null && UploadProcessor.CURRENT_UPLOAD == null);
		assertEquals(0, m.child(home, "big.bin").size());

		explorer.findViewById(R.id.transfersView).performClick();
		TransferActivity t = Robolectric.buildActivity(TransferActivity.class, shadowOf(explorer).getNextStartedActivity()).setup().get();
		idleUntil(() -> uploadRows(t).getChildCount() == 1);
		ImageView status = uploadRows(t).getChildAt(0).findViewById(R.id.statusImage);
		idleUntil(() -> "2130837801".equals(status.getTag())); // the resume icon
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// With Wi-Fi now active, tapping the resume icon resumes the upload.
		status.performClick();
		host.await(() -> t.isFinishing());
		// Only one child in home, so the resume wrote into the node made before the pause.
		assertEquals(1, m.children(home).size());
		assertArrayEquals(big, m.content(m.child(home, "big.bin").id));
	}
}
