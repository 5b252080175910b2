/*
 * Backs a three-page pager that edits a file's description, title and tags, each page an
 * EditTextFragment seeded from one FileInfo. Pages are built lazily in getItem and cached by
 * position, so later calls, setEditModeOn and save all reach the same instances. Edit mode is
 * pushed to cached pages and handed to new ones when they are created; save copies the shown text
 * back into the FileInfo.
 */
package com.jalledex.app.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.jalledex.app.fragments.EditTextFragment;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.MyArrays;
import com.thruincandroid.application.R;

public class EditFilePagerAdapter extends FragmentPagerAdapter {
    
    private FileInfo mFileInfo;
    private Context mContext;
    private boolean mEditModeOn = false; 
    /**
     * Cache of created pages keyed by position; only pages whose getItem has already run are here,
     * which limits what setEditModeOn and save can touch.
     */
    private SparseArray<EditTextFragment> mFragments= new SparseArray<EditTextFragment>();
    public EditFilePagerAdapter(Context context,FragmentManager fm,FileInfo fileInfo) {
        super(fm);
        this.mContext = context;
        this.mFileInfo = fileInfo;
      
    }
    
    

    @Override
    public Fragment getItem(int position) {
        // A page is built and given its arguments only once; a cached page is returned as is, so
        // its arguments keep the values from its first creation.
        boolean newFragment = mFragments.get(position) == null;
        EditTextFragment res = newFragment ? new EditTextFragment() : mFragments.get(position);
        if(newFragment) {
            res.setEditModeOn(isEditModeOn());
            mFragments.put(position, res);
        }
        if(newFragment) {
            Bundle b = new Bundle();
            b.putString("title", mFileInfo.getName());
            // The page constant picks which FileInfo field becomes text_to_show; there is no
            // default branch, so a position matching none of the constants gets no text_to_show
            // key, while title, fileId and position are always set.
            switch(position) {
            case Contants.FRAGMENT.DESCRIPTION_FRAGMENT:
                b.putString("text_to_show", mFileInfo.getDescription());
                break;
            case Contants.FRAGMENT.TITLE_FRAGMENT:
                b.putString("text_to_show", mFileInfo.getName());
                break;
            case Contants.FRAGMENT.TAGS_FRAGMENT:
                b.putString("text_to_show", MyArrays.arrayToString(mFileInfo.getTags()));
                break;
            }
            b.putString("fileId",mFileInfo.getFileId());
            b.putInt("position", position);
            res.setArguments(b);
        }
        return res;
    }

    @Override
    public int getCount() {
        
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
       String pageTitle = "";
       switch(position) {
           
       case Contants.FRAGMENT.DESCRIPTION_FRAGMENT:
           pageTitle = mContext.getString(R.string.description);
           break;
       case Contants.FRAGMENT.TITLE_FRAGMENT:
           pageTitle = mContext.getString(R.string.title);
           break;
       case Contants.FRAGMENT.TAGS_FRAGMENT:
           pageTitle = mContext.getString(R.string.tags);
           break;
       }
       return pageTitle;
    }
    
    /**
     * Goes through getItem, so it creates and caches the page if the pager has not asked for it
     * yet.
     */
    public EditTextFragment getEditTextFragment(int position) {
        return (EditTextFragment) getItem(position);
    }



    /**
     * @return the mEditModeOn
     */
    public boolean isEditModeOn() {
        return mEditModeOn;
    }



    /**
     * @param editModeOn the mEditModeOn to set
     */
    public void setEditModeOn(boolean editModeOn) {
        // Pages not yet created are skipped here; they read the stored flag when getItem builds
        // them.
        this.mEditModeOn = editModeOn;
        for(int i = 0;i<getCount();i++)
            if(mFragments.get(i)!=null)
                mFragments.get(i).setEditModeOn(editModeOn);
    }
    
    public FileInfo save() {
        // The flag accumulates across pages: once a page earlier in loop order reports a change,
        // every later cached page also copies its shown text back, whether or not that page
        // changed.
        boolean whereChengesMade = false;
        for(int i = 0;i<getCount();i++) {
            EditTextFragment fragment = mFragments.get(i);
            if(fragment!=null) {
                switch(i) {
                case Contants.FRAGMENT.DESCRIPTION_FRAGMENT:
                    whereChengesMade = whereChengesMade || fragment.whereChangesMade();
                    if(whereChengesMade) {
                        mFileInfo.setDescription(fragment.getShownText());
                    }
                    break;
                case Contants.FRAGMENT.TITLE_FRAGMENT:
                    whereChengesMade = whereChengesMade || fragment.whereChangesMade();
                    if(whereChengesMade) {
                        mFileInfo.setName(fragment.getShownText());
                    }
                    break;
                case Contants.FRAGMENT.TAGS_FRAGMENT:
                    whereChengesMade = whereChengesMade || fragment.whereChangesMade();
                    if(whereChengesMade) {
                        // Tags are edited as one string and split back into an array by MyArrays.
                        mFileInfo.setTags(MyArrays.stringToArray(fragment.getShownText()));
                    }
                    break;
                }
            }
        }
        // Returns the same FileInfo, now changed in place, when any change was seen; otherwise
        // null, which is also the result when no page was ever created.
        return whereChengesMade ? mFileInfo : null;
    }
}
