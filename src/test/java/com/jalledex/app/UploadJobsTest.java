package com.jalledex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
}
