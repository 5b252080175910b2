/*
 * Read-only list adapter that shows each FileInfo as a row with a type icon, its name, and a
 * pretty creation date followed by the size for files but not for folders. Rows are recycled from
 * the convert view and only their contents are rewritten.
 */
package com.jalledex.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalledex.app.helper.DateHelper;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.utils.GetPicture;
import com.thruincandroid.application.R;

import java.util.ArrayList;

public class FileViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<FileInfo> mFiles;

	public FileViewAdapter(Context context, ArrayList<FileInfo> files) {
		this.mContext = context;
		this.mFiles = files;
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		// Inflates only when no recycled row is passed; icon, name and date line are all
		// overwritten below, so a reused row keeps nothing from its previous file.
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.file_item_layout, viewGroup, false);
		}
		FileInfo fi = (FileInfo) getItem(position);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView type = (TextView) view.findViewById(R.id.type);
		ImageView iv = (ImageView) view.findViewById(R.id.docTypeImage);
		if (fi.isFolder())
			iv.setImageResource(GetPicture.GetPictureExt("folder"));
		else
			if (fi.getName().lastIndexOf('.') > -1)
				iv.setImageResource(GetPicture.GetPictureExt(fi.getName()
						.substring(fi.getName().lastIndexOf('.') + 1)));
			else
				iv.setImageResource(R.drawable.file);
		
		name.setText(fi.getName());
		String dataDescriptionString;
		// At least 1 MiB prints in MB, otherwise in KB, with two decimals: 2,097,152 bytes shows
		// 2.00 MB and 10,240 bytes shows 10.00 KB.
		double sizeMB = fi.getSize() / (1024 * 1024.0);
		if(sizeMB >= 1)
		    dataDescriptionString= String.format("%.2f", sizeMB) + " MB";
		else {
		    double size = fi.getSize() / (1024.0);
		    dataDescriptionString = String.format("%.2f", size) + " KB";
		}
		type.setText(DateHelper.prettyDate(DateHelper.FromString(fi.getDateCreated())) + (fi.isFolder() ? "" : " " + dataDescriptionString));
		return view;

	}

}
