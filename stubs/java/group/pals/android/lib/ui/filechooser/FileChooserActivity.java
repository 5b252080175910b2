// Stand-in for group.pals.android.lib.ui.filechooser.FileChooserActivity (the file chooser library is
// not served): lists the folders and files under a root folder, enters folders and goes back up, and
// returns the chosen files as _Results, a Serializable List<LocalFile>, with RESULT_OK. Its UI is built
// in code.
package group.pals.android.lib.ui.filechooser;

import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/** In: the root folder, a LocalFile (Parcelable). Defaults to the external storage folder. */
	public static final String _Rootpath = FileChooserActivity.class.getName() + ".rootpath";
	/** In: true to choose several files, confirmed with the OK button. */
	public static final String _MultiSelection = FileChooserActivity.class.getName() + ".multi_selection";
	/** Out: the chosen files, an ArrayList<LocalFile>. */
	public static final String _Results = FileChooserActivity.class.getName() + ".results";

	/** The ".." row. */
	private static final File UP = new File("..");

	private File mRoot;
	private File mCurrent;
	private boolean mMulti;
	private final Set<File> mSelected = new LinkedHashSet<File>();
	private final List<File> mEntries = new ArrayList<File>();
	private ArrayAdapter<File> mAdapter;
	private Button mOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Parcelable root = getIntent().getParcelableExtra(_Rootpath);
		mRoot = root instanceof File ? (File) root : Environment.getExternalStorageDirectory();
		mMulti = getIntent().getBooleanExtra(_MultiSelection, false);

		mAdapter = new ArrayAdapter<File>(this, mMulti ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_1, mEntries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are not recycled: folder rows drop the check mark that file rows keep.
				View row = super.getView(position, null, parent);
				File f = getItem(position);
				String name = f == UP ? ".." : f.isDirectory() ? f.getName() + "/" : f.getName();
				((TextView) row).setText(name);
				if (row instanceof CheckedTextView) {
					if (f == UP || f.isDirectory()) {
						((CheckedTextView) row).setCheckMarkDrawable(null);
					} else {
						((CheckedTextView) row).setChecked(mSelected.contains(f));
					}
				}
				return row;
			}
		};

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		ListView list = new ListView(this);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(this);
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		if (mMulti) {
			mOk = new Button(this);
			mOk.setText(android.R.string.ok);
			mOk.setOnClickListener(this);
			buttons.addView(mOk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		content.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(content);

		show(mRoot);
	}

	/** Lists a folder: ".." first (except at the root), then its folders, then its files, by name. */
	private void show(File folder) {
		mCurrent = folder;
		setTitle(folder.getPath());
		mEntries.clear();
		if (!folder.equals(mRoot)) {
			mEntries.add(UP);
		}
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			mEntries.addAll(Arrays.asList(files));
		}
		mAdapter.notifyDataSetChanged();
		updateOk();
	}

	private void updateOk() {
		if (mOk != null) {
			mOk.setEnabled(!mSelected.isEmpty());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = mEntries.get(position);
		if (f == UP) {
			show(mCurrent.getParentFile());
		} else if (f.isDirectory()) {
			show(f);
		} else if (mMulti) {
			if (!mSelected.remove(f)) {
				mSelected.add(f);
			}
			mAdapter.notifyDataSetChanged();
			updateOk();
		} else {
			mSelected.add(f);
			finishWithResults();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mOk) {
			finishWithResults();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void finishWithResults() {
		ArrayList<LocalFile> results = new ArrayList<LocalFile>();
		for (File f : mSelected) {
			results.add(new LocalFile(f));
		}
		Intent data = new Intent();
		data.putExtra(_Results, results);
		setResult(RESULT_OK, data);
		finish();
	}
}
