package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.jalledex.app.activity.FavoritesListActivity;
import com.jalledex.app.activity.FileDescriptionActivity;
import com.jalledex.app.activity.FileExplorerFragmentActivity;
import com.jalledex.app.activity.FileTreeExplorerActivity;
import com.jalledex.app.activity.FileTreeExplorerActivityDialog;
import com.jalledex.app.activity.MyFilesDonwloadedActivity;
import com.jalledex.app.activity.NotNetworkConnectionActivity;
import com.jalledex.app.activity.SearchActivity;
import com.jalledex.app.activity.TabletGeneralViewer;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import server.Model;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BrowsingJobsTest {

	Host host;
	Model m;
	Model.User alice;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		m = host.server.model();
		alice = m.user(Host.USER);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	// ------------------------------------------------------------------ screens and rows

	ActivityController<FileExplorerFragmentActivity> explorerController;

	/** Signs in and opens the explorer the login screen starts; waits for its first listing. */
	FileExplorerFragmentActivity explorer() throws Exception {
		Intent intent = host.signIn();
		explorerController = Robolectric.buildActivity(FileExplorerFragmentActivity.class, intent).setup();
		FileExplorerFragmentActivity a = explorerController.get();
		host.await(() -> names(a).contains("alice"));
		return a;
	}

	/** The explorer, opened into the user's folder ("alice"). */
	FileExplorerFragmentActivity explorerInHome() throws Exception {
		FileExplorerFragmentActivity a = explorer();
		tap(a, "alice");
		host.await(() -> "/alice".equals(folderTitle(a)) && a.isInteractionEnabled());
		return a;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	static List<String> names(Activity a) {
		List<String> l = new ArrayList<>();
		ListView lv = list(a);
		if (lv == null || lv.getAdapter() == null) return l;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof FileInfo) l.add(((FileInfo) o).getName());
		}
		return l;
	}

	static String folderTitle(Activity a) {
		return ((TextView) a.findViewById(R.id.folderTitle)).getText().toString();
	}

	/** The row on screen for the entry with this name, scrolled into sight when it is not. */
	static View row(Activity a, String name) {
		ListView lv = list(a);
		int i = names(a).indexOf(name);
		assertTrue(name + " listed", i >= 0);
		if (i < lv.getFirstVisiblePosition() || i > lv.getLastVisiblePosition()) {
			lv.setSelection(i);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	static void tap(Activity a, String name) {
		ListView lv = list(a);
		int i = names(a).indexOf(name);
		lv.performItemClick(row(a, name), i, lv.getAdapter().getItemId(i));
	}

	static int drawableOf(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	static String notice(Activity a) {
		return ((TextView) a.findViewById(R.id.notice_text)).getText().toString();
	}

	/** The next screen the activity started (for a result or not), built as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("a screen was started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Hands the finished screen's result back to the one that started it for a result. */
	static void returnResult(Activity from, Activity finished) {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(finished.isFinishing());
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	static void goOffline() {
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	// ------------------------------------------------------------------ jobs

	/** J8: first sync lists the top folder; a folder opens with its path and rows; refresh shows server changes; Back and Up. */
	@Test
	public void browseFolders() throws Exception {
		Model.Node docs = m.addFolder(alice.home.id, "Docs");
		Model.Node old = m.addFile(alice.home.id, "a.txt", new byte[2048]);
		m.addFile(docs.id, "inner.txt", "x".getBytes());
		FileExplorerFragmentActivity a = explorer();
		assertEquals(List.of("alice"), names(a));

		tap(a, "alice");
		host.await(() -> names(a).contains("Docs"));
		assertEquals(List.of("Docs", "a.txt"), names(a));
		assertEquals("/alice", folderTitle(a));
		assertEquals("alice", a.getTitle().toString());
		View row = row(a, "a.txt");
		assertEquals("a.txt", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date(old.created)) + " 2.00 KB",
				((TextView) row.findViewById(R.id.type)).getText().toString());
		assertEquals(R.drawable.txt, drawableOf(row.findViewById(R.id.docTypeImage)));

		m.delete(old.id);
		m.addFile(alice.home.id, "b.txt", "b".getBytes());
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		host.await(() -> names(a).contains("b.txt"));
		assertEquals(List.of("Docs", "b.txt"), names(a));

		tap(a, "Docs");
		host.await(() -> names(a).contains("inner.txt"));
		assertEquals("/alice/Docs", folderTitle(a));
		a.onBackPressed();
		host.await(() -> names(a).contains("Docs"));
		assertEquals("/alice", folderTitle(a));
		shadowOf(a).clickMenuItem(android.R.id.home);
		host.await(() -> names(a).equals(List.of("alice")));
	}

	/** J9: the folder title opens the tree of cached folders full screen, the menu opens it as a dialog; a choice opens in the explorer. */
	@Test
	public void folderTree() throws Exception {
		Model.Node docs = m.addFolder(alice.home.id, "Docs");
		m.addFolder(alice.home.id, "Pics");
		m.addFile(docs.id, "inner.txt", "x".getBytes());
		FileExplorerFragmentActivity a = explorerInHome();

		a.findViewById(R.id.folderTitle).performClick();
		FileTreeExplorerActivity tree = next(a, FileTreeExplorerActivity.class);
		host.await(() -> names(tree).contains("Docs"));
		assertEquals(List.of("FOLDERS", "alice", "Docs", "Pics"), names(tree));
		tap(tree, "Docs");
		returnResult(a, tree);
		host.await(() -> names(a).contains("inner.txt"));
		assertEquals("/alice/Docs", folderTitle(a));

		shadowOf(a).clickMenuItem(R.id.menu_file_tree);
		FileTreeExplorerActivity dialog = next(a, FileTreeExplorerActivityDialog.class);
		host.await(() -> names(dialog).contains("Docs"));
		tap(dialog, "FOLDERS");
		returnResult(a, dialog);
		host.await(() -> names(a).equals(List.of("alice")));
	}

	/** J10: "My folders" in the drawer brings the explorer back to the home folder, Up hidden; from another screen too. */
	@Test
	public void homeFromDrawer() throws Exception {
		m.addFolder(alice.home.id, "Docs");
		FileExplorerFragmentActivity a = explorerInHome();
		a.findViewById(R.id.myFoldersView).performClick();
		host.await(() -> names(a).equals(List.of("alice")));
		assertEquals(0, a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		tap(a, "alice");
		host.await(() -> names(a).contains("Docs") && a.isInteractionEnabled());
		a.findViewById(R.id.favoritesView).performClick();
		FavoritesListActivity fav = next(a, FavoritesListActivity.class);
		explorerController.pause().stop();
		fav.findViewById(R.id.myFoldersView).performClick();
		assertTrue(fav.isFinishing());
		explorerController.restart().resume();
		host.await(() -> names(a).equals(List.of("alice")));
	}

	/** J11: offline, an uncached folder shows the no-network screen with its path; network actions toast offline mode. */
	@Test
	public void offline() throws Exception {
		m.addFolder(alice.home.id, "Docs");
		FileExplorerFragmentActivity a = explorer();
		goOffline();
		a.invalidateOptionsMenu();
		shadowOf(a).clickMenuItem(R.id.addFolder);
		assertEquals("Offline mode is on", ShadowToast.getTextOfLatestToast());

		tap(a, "alice");
		host.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		NotNetworkConnectionActivity offline = next(a, NotNetworkConnectionActivity.class);
		ViewGroup shown = Robolectric.buildActivity(NotNetworkConnectionActivity.class, offline.getIntent()).setup().recreate().get().findViewById(R.id.notNetworkFragmentContainer);
		assertEquals(1, shown.getChildCount()); // rotated: one fragment still
		assertEquals("/alice", ((TextView) offline.findViewById(R.id.docTitle)).getText().toString());
		assertEquals(List.of("alice"), names(a));
		assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.not_network_menu));
	}

	/** J12: rows are checked; Edit needs exactly one, Trash one or more; "Export" joins the menu; select all checks every row. */
	@Test
	public void multiSelect() throws Exception {
		m.addFolder(alice.home.id, "Docs");
		m.addFile(alice.home.id, "a.txt", "a".getBytes());
		m.addFile(alice.home.id, "b.txt", "b".getBytes());
		FileExplorerFragmentActivity a = explorerInHome();
		View edit = a.findViewById(R.id.btnEdit), trash = a.findViewById(R.id.btnTrash);
		assertFalse(edit.isEnabled());
		assertFalse(trash.isEnabled());

		((CheckBox) row(a, "a.txt").findViewById(R.id.fileCheck)).performClick();
		assertTrue(edit.isEnabled());
		assertTrue(trash.isEnabled());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.menuExport));

		((CheckBox) row(a, "Docs").findViewById(R.id.fileCheck)).performClick();
		assertFalse(edit.isEnabled());
		assertTrue(trash.isEnabled());

		a.findViewById(R.id.btnSelectAll).performClick();
		for (String n : List.of("Docs", "a.txt", "b.txt")) {
			assertTrue(n, ((CheckBox) row(a, n).findViewById(R.id.fileCheck)).isChecked());
		}
		assertFalse(edit.isEnabled());
		assertTrue(trash.isEnabled());
	}

	/** J13: tapping a file opens its screen with icon, name, date and size, the star and the action buttons. */
	@Test
	public void fileDetail() throws Exception {
		m.addFile(alice.home.id, "report.pdf", new byte[3 * 1024 * 1024 / 2]);
		FileExplorerFragmentActivity a = explorerInHome();
		tap(a, "report.pdf");
		TabletGeneralViewer v = next(a, TabletGeneralViewer.class);
		assertEquals("report.pdf", ((TextView) v.findViewById(R.id.name)).getText().toString());
		assertTrue(((TextView) v.findViewById(R.id.type)).getText().toString().endsWith(" 1.50 MB"));
		assertEquals(R.drawable.pdf, drawableOf(v.findViewById(R.id.docTypeImage)));
		assertEquals(R.drawable.ic_action_favorite, drawableOf(v.findViewById(R.id.btnFavorite)));
		for (int id : new int[] {R.id.btnOpenIn, R.id.btnViewFileContent, R.id.btnMessage, R.id.btnEdit, R.id.btnTrash}) {
			assertTrue(v.findViewById(id).isShown() && v.findViewById(id).isEnabled());
		}
		assertFalse(v.findViewById(R.id.btnFullScreen).isEnabled());
	}

	DialogFragment newFolderDialog(FragmentActivity a) {
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
	}

	/** Opens the new-folder dialog from the menu, types the name and confirms. */
	void newFolderNamed(FragmentActivity a, String name) {
		shadowOf(a).clickMenuItem(R.id.addFolder);
		shadowOf(Looper.getMainLooper()).idle();
		View d = newFolderDialog(a).getView();
		((EditText) d.findViewById(R.id.txt_name)).setText(name);
		d.findViewById(R.id.dialog_login_btn_login).performClick();
	}

	/** J27: the new-folder dialog creates the folder on the server and it is listed. */
	@Test
	public void newFolder() throws Exception {
		FileExplorerFragmentActivity a = explorerInHome();
		newFolderNamed(a, "Rapports été");
		host.await(() -> names(a).contains("Rapports été"));
		Model.Node made = m.child(alice.home.id, "Rapports été");
		assertTrue(made != null && made.folder);
	}

	/** J27 failure: with the server out of reach the notice says so instead of staying on "creating". */
	@Test
	public void newFolderWithoutServer() throws Exception {
		FileExplorerFragmentActivity a = explorerInHome();
		host.server.stop();
		newFolderNamed(a, "Reports");
		host.await(() -> notice(a).contains("Connection refused"));
	}

	/** J27 mistake: an empty name makes no folder and says why. */
	@Test
	public void newFolderWithoutName() throws Exception {
		FileExplorerFragmentActivity a = explorerInHome();
		newFolderNamed(a, "");
		host.await(() -> "A folder needs a name.".equals(notice(a)));
		assertTrue(m.children(alice.home.id).isEmpty());
		assertTrue(names(a).isEmpty());
	}

	/** J28: checked rows (a folder and a file) and the file screen's trash delete on the server and from the list. */
	@Test
	public void deleteFilesAndFolders() throws Exception {
		Model.Node docs = m.addFolder(alice.home.id, "Docs");
		Model.Node a1 = m.addFile(alice.home.id, "a.txt", "a".getBytes());
		Model.Node b1 = m.addFile(alice.home.id, "b.txt", "b".getBytes());
		FileExplorerFragmentActivity a = explorerInHome();
		((CheckBox) row(a, "Docs").findViewById(R.id.fileCheck)).performClick();
		((CheckBox) row(a, "a.txt").findViewById(R.id.fileCheck)).performClick();
		a.findViewById(R.id.btnTrash).performClick();
		host.await(() -> names(a).equals(List.of("b.txt")));
		assertNull(m.node(docs.id));
		assertNull(m.node(a1.id));

		tap(a, "b.txt");
		TabletGeneralViewer v = next(a, TabletGeneralViewer.class);
		v.findViewById(R.id.btnTrash).performClick();
		returnResult(a, v);
		host.await(() -> names(a).isEmpty() && a.isInteractionEnabled());
		assertNull(m.node(b1.id));
	}

	/**
	 * J30, J28 in the file dialog, which a tapped file shows once downloaded files made room for it
	 * on a full card: its star marks the file, its trash deletes it.
	 */
	@Test
	public void fileDialogFavouriteAndDelete() throws Exception {
		m.addFile(alice.home.id, "old.txt", new byte[3072]);
		Model.Node wanted = m.addFile(alice.home.id, "wanted.txt", new byte[2048]);
		FileExplorerFragmentActivity a = explorerInHome();
		tap(a, "old.txt");
		TabletGeneralViewer v = next(a, TabletGeneralViewer.class);
		v.findViewById(R.id.btnViewFileContent).performClick();
		host.await(() -> v.findViewById(R.id.showingText) != null);
		ShadowEnvironment.setExternalStorageDirectory(new File(Host.app().getCacheDir(), "full-card").toPath());
		tap(a, "wanted.txt");
		MyFilesDonwloadedActivity free = next(a, MyFilesDonwloadedActivity.class);
		((CheckBox) row(free, "old.txt").findViewById(R.id.fileCheck)).performClick();
		shadowOf(free).clickMenuItem(R.id.menu_save);
		Host.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnResult(a, free);

		AlertDialog dialog = Host.latestDialog();
		assertEquals("wanted.txt", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
		View star = dialog.findViewById(R.id.btnFavorite);
		star.performClick();
		host.await(() -> drawableOf(star) == R.drawable.ic_action_favorites_selected);
		assertTrue(alice.favorites.contains(wanted.id));
		dialog.findViewById(R.id.btnTrash).performClick();
		host.await(() -> names(a).equals(List.of("old.txt")));
		assertNull(m.node(wanted.id));
	}

	/** J29: Edit opens description, name and tags; saved changes reach the server and the list. */
	@Test
	public void editDescriptionNameTags() throws Exception {
		Model.Node f = m.addFile(alice.home.id, "a.txt", "a".getBytes());
		FileExplorerFragmentActivity a = explorerInHome();
		((CheckBox) row(a, "a.txt").findViewById(R.id.fileCheck)).performClick();
		a.findViewById(R.id.btnEdit).performClick();
		FileDescriptionActivity e = next(a, FileDescriptionActivity.class);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) e.findViewById(R.id.pager);
		String[] texts = {"Quarterly figures", "q1.txt", "finance, 2026"};
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			View pv = e.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
			((EditText) pv.findViewById(R.id.editableShowingText)).setText(texts[page]);
		}
		shadowOf(e).clickMenuItem(R.id.menu_save);
		returnResult(a, e);
		assertTrue(names(a).contains("q1.txt"));
		host.await(() -> "q1.txt".equals(m.node(f.id).name));
		assertEquals("Quarterly figures", m.node(f.id).description);
		assertEquals(List.of("finance", "2026"), m.node(f.id).tags);
	}

	/** J30: the list bar's star marks the folder on screen, the file screen's star the file; both follow the server. */
	@Test
	public void favouriteOnAndOff() throws Exception {
		Model.Node f = m.addFile(alice.home.id, "a.txt", "a".getBytes());
		FileExplorerFragmentActivity a = explorerInHome();
		View star = a.findViewById(R.id.btnFavorite);
		star.performClick();
		host.await(() -> drawableOf(star) == R.drawable.ic_action_favorites_selected);
		assertTrue(alice.favorites.contains(alice.home.id));
		star.performClick();
		host.await(() -> drawableOf(star) == R.drawable.ic_action_favorite);
		assertFalse(alice.favorites.contains(alice.home.id));

		tap(a, "a.txt");
		TabletGeneralViewer v = next(a, TabletGeneralViewer.class);
		View fileStar = v.findViewById(R.id.btnFavorite);
		fileStar.performClick();
		host.await(() -> drawableOf(fileStar) == R.drawable.ic_action_favorites_selected);
		assertTrue(alice.favorites.contains(f.id));
	}

	/** J30 fault: the network drops before the service runs the toggle: the star's answer is offline mode, and the next toggle goes through. */
	@Test
	public void favouriteWhenTheNetworkDrops() throws Exception {
		FileExplorerFragmentActivity a = explorerInHome();
		NetworkInfo online = ((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		View star = a.findViewById(R.id.btnFavorite);
		star.performClick();
		goOffline();
		host.await(() -> "Offline mode is on".equals(notice(a)));
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
		star.performClick();
		host.await(() -> drawableOf(star) == R.drawable.ic_action_favorites_selected);
		assertTrue(alice.favorites.contains(alice.home.id));
	}

	/** J31: the drawer's Favorites lists the server's favourites, folders first; a folder opens and Back returns, then leaves. */
	@Test
	public void favouritesList() throws Exception {
		Model.Node zeta = m.addFolder(alice.home.id, "Zeta");
		m.addFile(zeta.id, "inside.txt", "i".getBytes());
		Model.Node f = m.addFile(alice.home.id, "a.txt", "a".getBytes());
		alice.favorites.add(f.id);
		alice.favorites.add(zeta.id);
		FileExplorerFragmentActivity a = explorer();
		a.findViewById(R.id.favoritesView).performClick();
		FavoritesListActivity fav = next(a, FavoritesListActivity.class);
		host.await(() -> names(fav).size() == 2);
		assertEquals(List.of("Zeta", "a.txt"), names(fav));
		assertEquals("Favorites", folderTitle(fav));

		tap(fav, "Zeta");
		host.await(() -> names(fav).equals(List.of("inside.txt")));
		fav.onBackPressed();
		host.await(() -> names(fav).equals(List.of("Zeta", "a.txt")));
		fav.onBackPressed();
		assertTrue(fav.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fav).getResultCode());
	}

	/**
	 * J32: a name search lists the server's matches, the end of the list loads more, a chosen file opens.
	 * A matching folder among them leaves no file out of the blocks: each match is listed once.
	 */
	@Test
	public void search() throws Exception {
		Model.Node docs = m.addFolder(alice.home.id, "Docs");
		m.addFolder(docs.id, "reports");
		List<String> matches = new ArrayList<>(List.of("reports"));
		for (int i = 0; i < 35; i++) {
			m.addFile(docs.id, String.format("report%02d.txt", i), "r".getBytes());
			matches.add(String.format("report%02d.txt", i));
		}
		m.addFile(docs.id, "other.txt", "o".getBytes());
		FileExplorerFragmentActivity a = explorer();
		shadowOf(a).clickMenuItem(R.id.searchMenu);
		SearchActivity s = next(a, SearchActivity.class);
		Menu menu = shadowOf(s).getOptionsMenu();
		SearchView sv = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getActionView() instanceof SearchView) sv = (SearchView) menu.getItem(i).getActionView();
		}
		sv.setQuery("report", true);
		host.await(() -> names(s).size() == 31);
		assertEquals(matches.subList(0, 31), names(s));

		ListView lv = list(s);
		lv.setSelection(30);
		host.await(() -> names(s).size() == 36 && s.isInteractionEnabled());
		assertEquals(matches, names(s));

		tap(s, "report07.txt");
		TabletGeneralViewer v = next(s, TabletGeneralViewer.class);
		assertEquals("report07.txt", ((TextView) v.findViewById(R.id.name)).getText().toString());
	}

	/** J31 fault: a favourite dropped on the server (elsewhere) leaves the list once it is refreshed. */
	@Test
	public void favouriteDroppedOnServerLeavesTheList() throws Exception {
		Model.Node docs = m.addFolder(alice.home.id, "Docs");
		alice.favorites.add(docs.id);
		FileExplorerFragmentActivity a = explorerInHome();
		alice.favorites.remove(docs.id);
		a.findViewById(R.id.favoritesView).performClick();
		FavoritesListActivity fav = next(a, FavoritesListActivity.class);
		host.await(() -> fav.isInteractionEnabled());
		assertEquals(List.of(), names(fav));
	}

	/** J12 fault: "Select all" alone checks every row; the menu then offers Export, and drops it when all are cleared again. */
	@Test
	public void selectAllAloneOffersExport() throws Exception {
		m.addFile(alice.home.id, "a.txt", "a".getBytes());
		FileExplorerFragmentActivity a = explorerInHome();
		a.findViewById(R.id.btnSelectAll).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.menuExport));
		a.findViewById(R.id.btnSelectAll).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.menuExport));
	}
}
