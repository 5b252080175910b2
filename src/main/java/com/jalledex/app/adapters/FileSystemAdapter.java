/*
 * Lists the files of one folder as checkable rows and tracks which files are checked, in single-
 * or multiple-selection mode. Checked files live in an insertion-ordered map that survives a
 * reload of the same parent but is cleared when the parent changes; an optional external listener
 * hears each check change. Each row shows an icon chosen by extension, the name, a pretty creation
 * date with the size, and, when the file has tags or a description, a button that opens its
 * description screen.
 */
package com.jalledex.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalledex.app.activity.FileDescriptionActivity;
import com.jalledex.app.helper.DateHelper;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.GetPicture;
import com.jalledex.app.widgets.CheckableRelativeLayout;
import com.thruincandroid.application.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FileSystemAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<FileInfo> mFiles;
	private boolean mMultipleSelected;
	private String mCurrentParentId;
	/**
	 * Checked files in the order they were checked; getView and the selection methods key entries
	 * by FileInfo.toString().
	 */
	private LinkedHashMap<String,FileInfo> mCheckedFiles = new LinkedHashMap<String, FileInfo>();
	private CompoundButton.OnCheckedChangeListener mListener;
	public FileSystemAdapter(Context context,ArrayList<FileInfo> files,String parentId,boolean multipleSelected) {
		this.mFiles = files;
		this.mContext = context;
		this.mCurrentParentId = parentId;
		this.mMultipleSelected = multipleSelected;
	}
	
	public void setContentResult(ArrayList<FileInfo> files,String parentId,boolean more) {
	    
	    // With more set, the new page is appended to the current list; otherwise the list is
	    // replaced.
	    if(more) {
	        if(mFiles!=null)
	            mFiles.addAll(files);
	        else
	            mFiles = files;
	    }
	    else
	        mFiles = files;
	    // A null or different parent drops the whole selection; reloading the same parent keeps
	    // only entries whose key equals a file id in the new list, re-keyed by that id and
	    // pointing at the new FileInfo.
	    if(parentId==null || mCurrentParentId==null || !mCurrentParentId.equals(parentId)) {
	        mCheckedFiles.clear();
	        
	    } else {
	        LinkedHashMap<String, FileInfo> oldCheckedFiles = new LinkedHashMap<String, FileInfo>();
	        for(FileInfo fi : mFiles) {
	            if(mCheckedFiles.containsKey(fi.getFileId())) {
	                oldCheckedFiles.put(fi.getFileId(), fi);
	            }
	        }
	        mCheckedFiles.clear();
	        mCheckedFiles = oldCheckedFiles;
          System.gc();
	    }
	    // A null parent leaves the remembered parent unchanged, though the selection was already
	    // cleared above.
	    if(parentId!=null)
	        mCurrentParentId = parentId;
	    notifyDataSetChanged();
        notifyDataSetInvalidated();
        // After every reload the listener is called with a null button and false.
        if(mListener!=null) {
            mListener.onCheckedChanged(null, false);
        }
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
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		
        final LayoutInflater inflater = (LayoutInflater)mContext.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; the passed convert view is not reused.
        final CheckableRelativeLayout contentView = (CheckableRelativeLayout)inflater.inflate(R.layout.file_system_item, viewGroup, false);
        TextView name = (TextView)contentView.findViewById(R.id.name);
        TextView type = (TextView)contentView.findViewById(R.id.type);
		ImageView iv = (ImageView) contentView.findViewById(R.id.docTypeImage);
		CheckBox cb = (CheckBox)contentView.findViewById(R.id.fileCheck);
		final FileInfo fi = mFiles.get(position);
		// The box state is set before the listener is attached, so restoring it does not run the
		// selection logic below.
		cb.setChecked(mCheckedFiles.containsKey(fi.toString()));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Multiple mode toggles just this file; single mode clears the map first so at
                // most one file stays checked, then redraws the list so the previously checked row
                // shows unchecked.
                if(mMultipleSelected) {
                    if(!isChecked)
                        mCheckedFiles.remove(fi.toString());
                    else 
                        mCheckedFiles.put(fi.toString(), fi);
                    if(mListener!=null) {
                        mListener.onCheckedChanged(buttonView, isChecked);
                    }
                }
                else {
                    if(!isChecked)
                        mCheckedFiles.clear();
                    else {
                        mCheckedFiles.clear();
                        mCheckedFiles.put(fi.toString(), fi);
                        
                    }
                    if(mListener!=null) {
                        mListener.onCheckedChanged(buttonView, isChecked);
                    }
                    notifyDataSetChanged();
                    
                }
            }
        });
		
		
		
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
        // Sizes of at least 1 MiB show in MB, smaller ones in KB, with two decimals: 1,572,864
        // bytes gives 1.50 MB and 512,000 bytes gives 500.00 KB. Folders show only the date.
        double sizeMB = fi.getSize() / (1024 * 1024.0);
        if(sizeMB >= 1)
            dataDescriptionString= String.format("%.2f", sizeMB) + " MB";
        else {
            double size = fi.getSize() / (1024.0);
            dataDescriptionString = String.format("%.2f", size) + " KB";
        }
        type.setText(DateHelper.prettyDate(DateHelper.FromString(fi.getDateCreated())) + (fi.isFolder() ? "" : " " + dataDescriptionString));
        // The options button appears when the first tag is non-empty, or when the description is
        // neither empty nor the literal text null.
        if((fi.getTags()!=null && fi.getTags().length>0 && !fi.getTags()[0].equals("")) || 
                fi.getDescription()!=null && !fi.getDescription().equals("") && !fi.getDescription().equals("null")) {
            contentView.findViewById(R.id.showOptions).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.showOptions).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Opens the description page for this file; the context is cast to Activity to
                    // start it for a result under the FILE_DESCRIPTION request code.
                    Intent i = new Intent(mContext,FileDescriptionActivity.class);
                    i.putExtra("fileId", fi.getFileId());
                    i.putExtra("position", Contants.FRAGMENT.DESCRIPTION_FRAGMENT);
                    ((Activity)mContext).startActivityForResult(i, Contants.FRAGMENT.FILE_DESCRIPTION);
                    
                }
            });
        }
		return contentView;
	}
	
	
	/**
	 * Clears the selection without redrawing, unlike deselectAllNow.
	 */
	public void clearCheckedFiles() {
	    mCheckedFiles.clear();
	}

	public void removeCheckedFile(String key) {
	    mCheckedFiles.remove(key);
	    notifyDataSetChanged();
	}
	public ArrayList<FileInfo> getCheckedFiles() {
		// Returns a new list in check order, so callers can change it without touching the
		// selection.
		return new ArrayList<FileInfo>(mCheckedFiles.values());
	}

    /**
     * @return the mListener
     */
    public CompoundButton.OnCheckedChangeListener getListener() {
        return mListener;
    }

    /**
     * @param mListener the mListener to set
     */
    public void setListener(CompoundButton.OnCheckedChangeListener mListener) {
        this.mListener = mListener;
    }
	
    
    public boolean isDeselectAllEnabled() {
        // True only when every listed file is checked; an empty list also yields true because the
        // loop never runs.
        boolean deselectAll = true;
        for(FileInfo fi : mFiles) {
            deselectAll = deselectAll && mCheckedFiles.containsKey(fi.toString());
            if(!deselectAll)
                break;
        }
        return deselectAll;
    }
	
	/**
	 * Toggles: when every file is already checked it clears the selection, otherwise it checks all
	 * files. In single-selection mode it does nothing.
	 */
	public void selectAll() {
	    boolean deselectAll = true;
	    for(FileInfo fi : mFiles) {
	        deselectAll = deselectAll && mCheckedFiles.containsKey(fi.toString());
	        if(!deselectAll)
	            break;
	    }
	    if(mMultipleSelected) {
	        if(deselectAll) {
	            mCheckedFiles.clear();
	        } else
	            for(FileInfo fi : mFiles) {
	                mCheckedFiles.put(fi.toString(), fi);
	            }
	        notifyDataSetChanged();
	    }
	}
	
	
	public void deselectAllNow() {
	    mCheckedFiles.clear();
	    notifyDataSetChanged();
	}
	
	public void selecAllNow() {
	    // Checks every file regardless of selection mode.
	    mCheckedFiles.clear();
	    for(FileInfo fi : mFiles) {
            mCheckedFiles.put(fi.toString(), fi);
        }
	    notifyDataSetChanged();
	}
}
