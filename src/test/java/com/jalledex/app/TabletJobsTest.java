/*
 * Robolectric tests of the tablet screens, run under the sw600dp-land qualifier so sign-in leads
 * to the tablet explorer. They cover folders shown beside files, sent messages beside their
 * detail, the files list across rotation and Up, and the crash path through ExceptionHandler to
 * ACRA. Each test gets a fresh Host and its server Model and seeds folders, files or messages
 * first. List fragments are found by tags stored as string resources, then read and clicked
 * through their adapters. Results between screens are handed back by hand, and waits go through
 * host.await.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledex.app.activity.FileExplorerTabletActivity;
import com.jalledex.app.activity.LoginActivity;
import com.jalledex.app.activity.TabletGeneralViewer;
import com.jalledex.app.activity.ThruEmailActivity;
import com.jalledex.app.exceptions.ExceptionHandler;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.rest.resource.MessageInfo;
import com.thruincandroid.application.R;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.Model;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "sw600dp-land")
public class TabletJobsTest {

	Host host;
	Model m;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		m = host.server.model();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	static ListView list(FragmentActivity a, String tag) {
		// A missing tag gives NullPointerException, and a fragment that is not a ListFragment
		// fails the cast.
		return ((ListFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
	}

	/** The names a list shows. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// Reads through the adapter, so rows scrolled out of view count too; without an adapter
		// the list is empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Null items are skipped; any item that is not a FileInfo is taken as a MessageInfo
			// and named by its subject.
			if (item != null)
				names.add(item instanceof FileInfo ? ((FileInfo) item).getName() : ((MessageInfo) item).getSubject());
		}
		return names;
	}

	static void click(ListView list, String name) {
		// indexOf gives -1 for a name not shown, which the adapter is then handed as a position.
		int i = names(list).indexOf(name);
		// A fresh row view is built for the click, and the position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** Tablet explorer: folders and the current folder's files side by side; open a folder, select files, open the detail. */
	@Test
	public void tabletExplorerShowsFoldersBesideFiles() throws Exception {
		Model.User alice = m.user("alice");
		// Seeds one subfolder with two files under the user's home, plus one file in the home
		// itself.
		Model.Node reports = m.addFolder(alice.home.id, "Reports");
		m.addFile(alice.home.id, "notes.txt", "n".getBytes());
		m.addFile(reports.id, "q1.txt", "q1".getBytes());
		Model.Node q2 = m.addFile(reports.id, "q2.txt", "q2".getBytes());

		Intent next = host.signIn();
		// Under the tablet qualifier, sign-in leads to the tablet explorer.
		assertEquals(FileExplorerTabletActivity.class.getName(), next.getComponent().getClassName());
		FileExplorerTabletActivity explorer = Robolectric.buildActivity(FileExplorerTabletActivity.class, next).setup().get();
		ListView folders = list(explorer, explorer.getString(R.string.folderNav));
		ListView files = list(explorer, explorer.getString(R.string.justFilesNav));
		host.await(() -> names(folders).contains(alice.home.name));

		click(folders, alice.home.name);
		// Once home is open, the folders list shows its subfolder and the files list its file.
		host.await(() -> names(folders).equals(List.of("Reports")) && names(files).equals(List.of("notes.txt")));
		assertTrue(folders.isShown() && files.isShown());
		click(folders, "Reports");
		host.await(() -> names(files).equals(List.of("q1.txt", "q2.txt")));
		assertEquals("Reports", explorer.getTitle().toString());

		View bar = explorer.getSupportFragmentManager().findFragmentByTag(explorer.getString(R.string.justFilesNav)).getView();
		// With no file checked, the trash button is off.
		assertFalse(bar.findViewById(R.id.btnTrash).isEnabled());
		View row = files.getAdapter().getView(0, null, files);
		((CheckBox) row.findViewById(R.id.fileCheck)).setChecked(true);
		// One checked file enables edit and trash; after select-all both files are checked and
		// edit turns off.
		assertTrue(bar.findViewById(R.id.btnEdit).isEnabled());
		assertTrue(bar.findViewById(R.id.btnTrash).isEnabled());
		bar.findViewById(R.id.btnSelectAll).performClick();
		assertEquals(2, explorer.getTwinCheckedFiles().size());
		assertFalse(bar.findViewById(R.id.btnEdit).isEnabled());

		click(files, "q2.txt");
		Intent detail = shadowOf(explorer).getNextStartedActivity();
		Activity viewer = Robolectric.buildActivity(TabletGeneralViewer.class, detail).setup().get();
		host.await(() -> true);
		assertEquals("q2.txt", ((TextView) viewer.findViewById(R.id.name)).getText().toString());
		// trash in the detail: the explorer deletes the file and the files list drops it
		viewer.findViewById(R.id.btnTrash).performClick();
		// The viewer's result goes back to the explorer, which carries out the delete.
		shadowOf(explorer).receiveResult(detail, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		host.await(() -> names(files).equals(List.of("q1.txt")));
		// Null from the model shows the server deleted the file.
		assertNull(m.node(q2.id));
	}

	/** Sent messages on a tablet: the list and the chosen message's detail on one screen. */
	@Test
	public void tabletSentMessagesShowListBesideDetail() throws Exception {
		Model.Message sent = m.newMessage(m.user("alice"));
		sent.subject = "Quarterly figures";
		// A sent message in the COMPLETE state, whose subject the list is expected to show.
		sent.state = "COMPLETE";

		FileExplorerTabletActivity explorer = Robolectric.buildActivity(FileExplorerTabletActivity.class, host.signIn()).setup().get();
		// Waits for the first folders before the drawer is used.
		host.await(() -> names(list(explorer, explorer.getString(R.string.folderNav))).size() > 0);
		explorer.findViewById(R.id.sentEmailsView).performClick();
		Intent next = shadowOf(explorer).getNextStartedActivity();
		ThruEmailActivity email = Robolectric.buildActivity(ThruEmailActivity.class, next).setup().get();
		ListView messages = list(email, "emailList");
		host.await(() -> names(messages).contains("Quarterly figures"));

		click(messages, "Quarterly figures");
		// The detail appears on the email screen itself: its subject view is found in the same
		// activity.
		host.await(() -> email.findViewById(R.id.subjectTitle) != null);
		assertEquals("Quarterly figures", ((TextView) email.findViewById(R.id.subjectTitle)).getText().toString());
		// The list is still shown beside the detail.
		assertTrue(messages.isShown());
	}

	/** The files beside the folders follow the current folder through a rotation and through Up. */
	@Test
	public void filesFollowTheCurrentFolderThroughRotationAndUp() throws Exception {
		Model.User alice = m.user("alice");
		m.addFile(alice.root.id, "welcome.txt", "w".getBytes());
		// One file at the root and another in home, so the two states of the files list differ.
		m.addFile(alice.home.id, "notes.txt", "n".getBytes());
		ActivityController<FileExplorerTabletActivity> controller = Robolectric.buildActivity(FileExplorerTabletActivity.class, host.signIn()).setup();
		FileExplorerTabletActivity explorer = controller.get();
		String filesNav = explorer.getString(R.string.justFilesNav);
		ListView folders = list(explorer, explorer.getString(R.string.folderNav));
		// Before any click, the files list shows the root's file.
		host.await(() -> names(list(explorer, filesNav)).equals(List.of("welcome.txt")));
		click(folders, alice.home.name);
		host.await(() -> names(list(explorer, filesNav)).equals(List.of("notes.txt")));

		// A copy of the current configuration with only the orientation changed.
		Configuration portrait = new Configuration(explorer.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		// The activity after the change may be a new instance, so every later lookup goes through
		// rotated.
		FileExplorerTabletActivity rotated = controller.configurationChange(portrait).visible().get();
		host.await(() -> true);
		assertEquals(List.of("notes.txt"), names(list(rotated, filesNav)));
		assertEquals(alice.home.name, rotated.getTitle().toString());

		// android.R.id.home is the Up button; Up from home returns to the root, whose file comes
		// back in the files list.
		shadowOf(rotated).clickMenuItem(android.R.id.home);
		host.await(() -> true);
		assertEquals(List.of(alice.home.name), names(list(rotated, rotated.getString(R.string.folderNav))));
		assertEquals(List.of("welcome.txt"), names(list(rotated, filesNav)));
	}

	/** J48: an uncaught exception goes through ExceptionHandler to ACRA, which shows the crash text. */
	@Test
	public void uncaughtExceptionShowsTheCrashToast() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup();
		// Once a login screen has been built, the default handler must be the app's
		// ExceptionHandler.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		// ACRA ends the process through the handler it wraps once the toast is over; a recorder
		// stands in for that handler
		ErrorReporter acra = ACRA.getErrorReporter();
		// The private field that holds the wrapped handler is read and replaced by reflection, and
		// the original is put back in finally.
		Field wrapped = ErrorReporter.class.getDeclaredField("mDfltExceptionHandler");
		wrapped.setAccessible(true);
		Object platform = wrapped.get(acra);
		// A thread-safe list, since the recorder may be called off the test thread while the test
		// polls.
		List<Throwable> ended = new CopyOnWriteArrayList<>();
		wrapped.set(acra, (Thread.UncaughtExceptionHandler) (t, e) -> ended.add(e));
		// Turned on for this test and reset to null in finally.
		ACRA.getConfig().setForceCloseDialogAfterToast(true);
		try {
			RuntimeException crash = new IllegalStateException("crash on a worker thread");
			// Thrown on a thread of its own, so it reaches the default handler; join waits for
			// that thread to die.
			Thread worker = new Thread(() -> {
				throw crash;
			});
			worker.start();
			worker.join();
			// ACRA waits on the (paused) clock for the toast to run its time
			host.await(() -> {
				// Each poll moves the paused clock on one second, so the toast's wait can run out.
				ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
				return !ended.isEmpty();
			});
			assertEquals(Host.app().getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
			// The recorder got exactly the thrown exception, and only once.
			assertEquals(List.of(crash), ended);
		} finally {
			wrapped.set(acra, platform);
			ACRA.getConfig().setForceCloseDialogAfterToast(null);
		}
	}
}
