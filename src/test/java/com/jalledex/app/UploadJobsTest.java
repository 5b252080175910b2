package com.jalledex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledex.app.activity.ConfirmImageActivity;
import com.jalledex.app.activity.FileExplorerFragmentActivity;
import com.jalledex.app.activity.TransferActivity;
import com.jalledex.app.fragments.FileNavigationFragment;
import com.jalledex.app.rest.resource.FileInfo;
import com.thruincandroid.application.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import server.Model;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadJobsTest {

	Host host;
	Model m;
	byte[] small = "a small file for the server\n".getBytes();
	byte[] big = new byte[1_500_000];

	@Before
	public void setUp() throws Exception {
		host = new Host();
		m = host.server.model();
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i * 31 + i / 1000);
		}
		File dir = Environment.getExternalStorageDirectory();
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
		FileExplorerFragmentActivity explorer = Robolectric.buildActivity(FileExplorerFragmentActivity.class, next).setup().get();
		host.await(() -> shown(explorer) != null && shown(explorer).contains(Host.USER));
		ListView list = fragment(explorer).getListView();
		int row = shown(explorer).indexOf(Host.USER);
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
		FileNavigationFragment f = fragment(explorer);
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

	/** J20: "add files", two files chosen: loading notice, transfers, files on the server, list shows them. */
	@Test
	public void addFilesUploadsThemIntoTheCurrentFolder() throws Exception {
		FileExplorerFragmentActivity explorer = explorer();
		String home = explorer.getParentFolder();
		shadowOf(explorer).clickMenuItem(R.id.addFiles);
		Intent chooser = shadowOf(explorer).getNextStartedActivity();
		assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
		ArrayList<group.pals.android.lib.ui.filechooser.io.localfile.LocalFile> files = new ArrayList<>();
		files.add(new group.pals.android.lib.ui.filechooser.io.localfile.LocalFile(new File(Environment.getExternalStorageDirectory(), "small.txt")));
		files.add(new group.pals.android.lib.ui.filechooser.io.localfile.LocalFile(new File(Environment.getExternalStorageDirectory(), "big.bin")));
		shadowOf(explorer).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity._Results, files));
		assertEquals(explorer.getString(R.string.loadingData), notice(explorer));

		host.await(() -> shadowOf(explorer).peekNextStartedActivity() != null);
		Intent transfers = shadowOf(explorer).getNextStartedActivity();
		assertEquals(TransferActivity.class.getName(), transfers.getComponent().getClassName());
		TransferActivity t = Robolectric.buildActivity(TransferActivity.class, transfers).setup().get();
		host.await(() -> t.isFinishing());
		host.await(() -> m.child(home, "small.txt") != null && m.child(home, "small.txt").complete
				&& m.child(home, "big.bin") != null && m.child(home, "big.bin").complete);
		assertArrayEquals(small, m.content(m.child(home, "small.txt").id));
		assertArrayEquals(big, m.content(m.child(home, "big.bin").id));

		shadowOf(explorer).receiveResult(transfers, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		host.await(() -> shown(explorer).contains("small.txt") && shown(explorer).contains("big.bin"));
	}

	/**
	 * The device's media store, as far as the camera and gallery use it: files scanned into it (a
	 * camera's file:// output is, for an app targeting SDK 22) get a content URI whose row holds the
	 * file in the DATA column.
	 */
	public static class MediaStoreOnDevice extends ContentProvider {
		static final List<String> files = new ArrayList<>();

		static Uri add(String path) {
			files.add(path);
			return Uri.parse("content://media/external/file/" + (files.size() - 1));
		}

		static String path(Uri uri) {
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
		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		Robolectric.setupContentProvider(MediaStoreOnDevice.class, MediaStore.AUTHORITY);
		FileExplorerFragmentActivity explorer = explorer();
		String home = explorer.getParentFolder();
		for (int item : new int[] { R.id.takePhoto, R.id.takeVideo }) {
			throughConfirmImage(explorer, item, camera -> {
				Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				try {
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
		host.await(() -> m.children(home).stream().filter(n -> n.complete && Arrays.equals(small, m.content(n.id))
				&& (n.name.matches("IMG_.*\\.jpg") || n.name.matches("VID_.*\\.mp4"))).count() == 2);
	}

	/** J21: "choose photo": the gallery's picture is uploaded; a picture with no file gives the red notice. */
	@Test
	public void choosePhotoUploadsTheGalleryPicture() throws Exception {
		Robolectric.setupContentProvider(MediaStoreOnDevice.class, MediaStore.AUTHORITY);
		FileExplorerFragmentActivity explorer = explorer();
		String home = explorer.getParentFolder();
		Uri picture = MediaStoreOnDevice.add(new File(Environment.getExternalStorageDirectory(), "small.txt").getPath());
		throughConfirmImage(explorer, R.id.choosePhoto, chooser -> new Intent().setData(picture));
		host.await(() -> m.child(home, "small.txt") != null && m.child(home, "small.txt").complete);
		assertArrayEquals(small, m.content(m.child(home, "small.txt").id));

		host.await(() -> shadowOf(explorer).peekNextStartedActivity() != null);
		shadowOf(explorer).getNextStartedActivity();
		Uri noFile = MediaStoreOnDevice.add(null);
		throughConfirmImage(explorer, R.id.choosePhoto, chooser -> new Intent().setData(noFile));
		assertEquals("failed to take photo or video", notice(explorer));
	}
}
