/*
 * Shows a folder tree as a flat list, expanding and collapsing folders in place and drawing
 * connector lines by depth. Three lists run in parallel by position: the folders, whether each is
 * expanded, and whether each has a later sibling; each insert and removal updates all three at the
 * same index. A map links each folder id to its parent id, with a synthetic ROOT at position 0
 * whose parent is null, and depth, ancestry and connector lines are derived by walking it.
 */
package com.jalledex.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalledex.app.helper.DateHelper;
import com.jalledex.app.rest.resource.FileInfo;
import com.thruincandroid.application.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FolderExplorerAdapter extends BaseAdapter {

	public static final String ROOT = "FOLDERS";
	private Context mContext;
	private ArrayList<FileInfo> mFileExplorer = new ArrayList<FileInfo>();
	/**
	 * Child folder id to parent folder id; root folders point to ROOT and ROOT maps to null, which
	 * ends every upward walk.
	 */
	private HashMap<String, String> mFileExplorerHiterachy = new HashMap<String, String>();
	private ArrayList<Boolean> expandedFiles = new ArrayList<Boolean>();
	/**
	 * True when the folder at that position has a later sibling, so its vertical connector
	 * continues below it.
	 */
	private ArrayList<Boolean> hasBrothers = new ArrayList<Boolean>();

	public FolderExplorerAdapter(Context context, ArrayList<FileInfo> rootFolders) {
	    int index = 0;
	    int length = rootFolders.size() - 1;
		// The caller's list is used as is, so the ROOT entry is also inserted into it.
		mFileExplorer = rootFolders;
		this.mContext = context;
		for(FileInfo folder : rootFolders) {
			mFileExplorerHiterachy.put(folder.getFileId(), ROOT);
			expandedFiles.add(false);
			// Every root folder but the last has a brother: for folders A, B, C, length is 2 and
			// the flags are true, true, false.
			hasBrothers.add(index<length);
			index++;
		}
		
		FileInfo rootFolder = new FileInfo();
		rootFolder.setFileId(ROOT);
		rootFolder.setName(ROOT);
		// The synthetic ROOT node goes first and starts expanded, shifting the root folders to
		// positions 1 onward.
		mFileExplorer.add(0, rootFolder);
		expandedFiles.add(0, true);
		hasBrothers.add(0, false);
		mFileExplorerHiterachy.put(ROOT, null);
	}

	public void addChilds(FileInfo parent, ArrayList<FileInfo> childs) {
		// Children are inserted right after the parent in the given order and the parent is marked
		// expanded; only the last child gets a false brother flag.
		int position = mFileExplorer.indexOf(parent);
		int index = 1;
		int childSize = childs.size();
		expandedFiles.set(position, true);
		for (FileInfo folder : childs) {
			mFileExplorerHiterachy.put(folder.getFileId(),
					folder.getParentFolderId());
			mFileExplorer.add(position + index, folder);
			expandedFiles.add(position + index, false);
			hasBrothers.add(position + index,index<childSize);
			index++;
		}
		notifyDataSetChanged();
	}
	
	public void updateChilds(FileInfo parentFolder, ArrayList<FileInfo> childs) {
	    int position = mFileExplorer.indexOf(parentFolder);
	    if(childs==null || childs.isEmpty() || position<0)
	        return;
	    int index = 1;
        int childSize = childs.size();
        expandedFiles.set(position, true);
        for (FileInfo folder : childs) {
            boolean exists = mFileExplorerHiterachy.containsKey(folder.getFileId());
            if(exists) {
               // A known child overwrites the slot at the same offset after the parent, so this
               // relies on existing children still sitting directly below it in their earlier
               // order; unknown children are inserted there as collapsed rows.
               mFileExplorer.set(position+index, folder);
               hasBrothers.set(position + index,index<childSize);
            }
            else {
                mFileExplorerHiterachy.put(folder.getFileId(),
                    folder.getParentFolderId());
                mFileExplorer.add(position + index, folder);
                expandedFiles.add(position + index, false);
                hasBrothers.add(position + index,index<childSize);
            }
            index++;
        }
        notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return mFileExplorer.size();
	}

	private int getDeepness(String fileId) {
		String parent = mFileExplorerHiterachy.get(fileId);
		// Counts steps up the map: ROOT is 0, root folders 1, their children 2; an id absent from
		// the map also gives 0.
		return parent == null ? 0 : getDeepness(parent) + 1;
	}

	@Override
	public Object getItem(int position) {
		return mFileExplorer.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final FileInfo currentFileInfo = (FileInfo) getItem(position);
		final int deepness = getDeepness(currentFileInfo.getFileId());
		final View view;
		final LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (expandedFiles.get(position)) {
			view = inflater.inflate(R.layout.folder_explorer_item_expanded,
					parent, false);
		} else
			view = inflater.inflate(R.layout.folder_explorer_item_can_expand,
					parent, false);
		View expPar1 = view.findViewById(R.id.expandedParent);
		View expPar2 = view.findViewById(R.id.expandedParentPart2);
		View expPar3 = view.findViewById(R.id.expandedParentPart3);
		ViewGroup.LayoutParams params = expPar1.getLayoutParams();
		ViewGroup.LayoutParams params2 = expPar2.getLayoutParams();
		ViewGroup.LayoutParams params3 = expPar3.getLayoutParams();
		// ROOT keeps the layout's own connector sizes. Deeper rows place the connector at
		// marginFolderLeft times depth minus one, plus widthByTwo: depth 1 gets just widthByTwo,
		// depth 3 two folder margins more.
		if (deepness != 0) {
			params.width = mContext.getResources().getDimensionPixelSize(
					R.dimen.width);
			params2.width = mContext.getResources().getDimensionPixelSize(
					R.dimen.expParent2);
			int leftMargin = mContext.getResources().getDimensionPixelSize(
					R.dimen.marginFolderLeft)
					* (deepness - 1)
					+ mContext.getResources().getDimensionPixelSize(
							R.dimen.widthByTwo);
			// The lower connector part only gets a width when a later sibling follows.
			if(hasBrothers.get(position)) {
			    params3.width = mContext.getResources().getDimensionPixelSize(
                        R.dimen.width);
			    ((ViewGroup.MarginLayoutParams)params3).leftMargin = leftMargin;
			}
			addLinesOfParents((RelativeLayout)view.findViewById(R.id.container),currentFileInfo);
			((ViewGroup.MarginLayoutParams) params).leftMargin = leftMargin;

		}
		expPar1.setLayoutParams(params);
		expPar2.setLayoutParams(params2);
		expPar3.setLayoutParams(params3);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView type = (TextView) view.findViewById(R.id.type);
		name.setText(currentFileInfo.getName());
		if(!currentFileInfo.getFileId().equals(ROOT))
		    type.setText(DateHelper.prettyDate(DateHelper.FromString(currentFileInfo.getDateCreated())));
		else
		    type.setText("");
		return view;
	}

	private void addLinesOfParents(RelativeLayout view, FileInfo currentFileInfo) {
	    // Index d of this list tells whether the ancestor at depth d has a later sibling; for each
	    // such ancestor below ROOT a vertical line is drawn at that depth's offset, carrying its
	    // branch past this row.
	    ArrayList<Boolean> parentsWithBrothers = getParentsWithBrothers(currentFileInfo, false);
	    for(int deepness = 1; deepness<parentsWithBrothers.size();deepness++) {
            if(!parentsWithBrothers.get(deepness))
                continue;
	        View lineView = new View(mContext);
	        lineView.setBackgroundColor(mContext.getResources().getColor(R.color.gray_text));
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.width),ViewGroup.LayoutParams.MATCH_PARENT);
	        int leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.marginFolderLeft)
	                * (deepness - 1)
	                + mContext.getResources().getDimensionPixelSize(
	                        R.dimen.widthByTwo);
	        layoutParams.leftMargin=leftMargin;
	        layoutParams.addRule(RelativeLayout.RIGHT_OF,R.id.fileCheck);
	        view.addView(lineView, layoutParams);
	    }
    }
	
	/**
	 * Recurses up to ROOT, then appends each ancestor's brother flag on the way back; the starting
	 * folder's own flag is left out because the first call passes false. A depth-3 folder yields
	 * three entries: ROOT, then its depth-1 and depth-2 ancestors.
	 */
	private ArrayList<Boolean> getParentsWithBrothers(FileInfo fileInfo,boolean addCurrent) {
	    String parent = mFileExplorerHiterachy.get(fileInfo.getFileId());
	    int index = mFileExplorer.indexOf(fileInfo);
	    if(parent!=null) {
	        FileInfo parentFolder = null;
	        for(FileInfo fi : mFileExplorer) {
	            if(fi.getFileId().equals(parent)) {
	                parentFolder = fi;
	                break;
	            }
	        }
	        ArrayList<Boolean> array = getParentsWithBrothers(parentFolder,true);
	        if(addCurrent)
	            array.add(hasBrothers.get(index));
	        return array;
	    }
	    else {
	        ArrayList<Boolean> list = new ArrayList<Boolean>();
	        list.add(hasBrothers.get(index));
	        return list;
	    }
	}

	public boolean isExpanded(int position) {
		return expandedFiles.get(position);
	}

	/**
	 * Walks parent links upward and is true once any ancestor equals parentId, e.g. a grandchild
	 * of X counts as a descendant of X; it is false when the walk reaches ROOT's null parent.
	 */
	private boolean isDescendent(String fileId, String parentId) {
		boolean isDescendent = false;
		String parent = mFileExplorerHiterachy.get(fileId);
		if (parent != null) {
			isDescendent = parentId.equals(parent);
			if (!isDescendent)
				isDescendent = isDescendent(parent, parentId);
		}
		return isDescendent;
	}

	public void collapse(int position) {
		String parentId = mFileExplorer.get(position).getFileId();
		ArrayList<FileInfo> descendents = new ArrayList<FileInfo>();
		// Descendants are gathered first and removed afterwards, so the list is not changed while
		// it is being iterated.
		for(FileInfo fi : mFileExplorer) {
			if(!fi.getFileId().equals(parentId) && isDescendent(fi.getFileId(), parentId))
				descendents.add(fi);
		}
		expandedFiles.set(position, false);
		for(FileInfo descendet : descendents) {
			// Each descendant is found again by indexOf because earlier removals shift positions;
			// removing the same index from all three lists keeps them aligned.
			int index = mFileExplorer.indexOf(descendet);
			expandedFiles.remove(index);
			mFileExplorer.remove(index);
			hasBrothers.remove(index);
			mFileExplorerHiterachy.remove(descendet.toString());
		}
		notifyDataSetChanged();
		
	}

}
