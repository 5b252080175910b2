/*
 * Lists the files and folders attached to one message, found by the "message_id" argument. It
 * shows only the items that the current user's local file database already knows. onCreateView
 * loads the message. onStart then rebuilds the list each time the fragment starts, so the rows
 * reflect the database at that moment.
 */
package com.jalledex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.adapters.FileViewAdapter;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.rest.resource.MessageInfo;
import com.jalledex.app.utils.Utility;
import com.thruincandroid.application.R;

import java.util.ArrayList;

public class EmailAttachmentsFragment extends ListFragment {

    ThruApplication mApp;
    String mMessageId;
    MessageInfo mMessageInfo;
    TextView mTrackinNo;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.email_attached_files_acitivity, container, false);
        mApp = (ThruApplication) getActivity().getApplication();
        mMessageInfo = mApp.getCurrentUserMessageSystemInterface().getMessage(getArguments().getString("message_id"));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        init();
    }

    private void init() {
        ArrayList<FileInfo> files = new ArrayList<>();
        FileSystemInterface fileSystem = mApp.getCurrentUserDataBase();
        // Files are added first, then folders, and the list keeps that order.
        files.addAll(mMessageInfo.getFilesAttached());
        files.addAll(mMessageInfo.getFoldersAttached());
        ArrayList<FileInfo> filesFromDb = new ArrayList<>();
        // only attachments already known to the local database are listed
        for(FileInfo file: files) {
            // Ids are trimmed before the lookup, so whitespace around a stored id does not prevent
            // a match. An id with no database record is dropped silently.
            FileInfo dbFileInfo = fileSystem.getFileOrFolderInfo(file.getFileId().trim());
            if(dbFileInfo != null)
                filesFromDb.add(dbFileInfo);
        }
        // The adapter gets the database records rather than the message's own entries, so each row
        // shows the locally stored details.
        setListAdapter(new FileViewAdapter(getActivity(), filesFromDb));
        Utility.setListViewHeightBasedOnChildren(getListView());
    }
}
