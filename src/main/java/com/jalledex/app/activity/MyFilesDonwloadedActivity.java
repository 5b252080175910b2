/*
 * Lets the user check downloaded files whose stored content will be deleted to free a required
 * amount of space. The caller passes the needed byte count in the "SIZE" extra. onStart loads the
 * current user's database, shows "0 / needed" as the navigation fragment's title, and registers
 * this activity on the list adapter. From then on each checkbox change recomputes a "selected /
 * needed" title. Save asks for confirmation only when the checked sizes add up to at least the
 * needed amount. Confirming marks each file DONE, deletes its content and returns RESULT_OK with
 * the original intent; back returns RESULT_CANCELED.
 */
package com.jalledex.app.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.adapters.FileSystemAdapter;
import com.jalledex.app.dialogs.NewFolderDialog;
import com.jalledex.app.fragments.FileNavigationFragment;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.KindOfExplorer;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.utils.AlertDialogManager;
import com.jalledex.app.utils.FileNavigationKind;
import com.thruincandroid.application.R;

import java.util.ArrayList;

public class MyFilesDonwloadedActivity extends InformationFragmentActivity
        implements NewFolderDialog.NewFolderDialogListener, KindOfExplorer, CompoundButton.OnCheckedChangeListener {

    private ThruApplication mApp;
    private Context mContext;
    private Intent mLocal_Intent;
    private int mSize;

    FileSystemInterface mFileSystem;
    AlertDialogManager mAlert = new AlertDialogManager();
    FileNavigationKind mKindOfExplorer = FileNavigationKind.FILES;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_navigation);

        mApp = (ThruApplication) getApplication();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;

        // A missing extra gives 0. The long is narrowed to int, so the size is only exact below
        // 2^31 bytes.
        mSize = (int) getIntent().getLongExtra("SIZE", 0);
        mLocal_Intent = getIntent();
    }

    private FileNavigationFragment getFileNavigationFragment() {
        return ((FileNavigationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fileNavigationFragment));
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onStart() {
        super.onStart();

        mApp = (ThruApplication) getApplicationContext();
        // The database is fetched in onStart, so it is read again each time the activity becomes
        // visible.
        mFileSystem = mApp.getCurrentUserDataBase();

        String count = null;
        // If the need is over 1024 KB it is shown in MB, otherwise in KB. For example, 3,145,728
        // bytes becomes 3072 KB and then "3.00 MB", while 512,000 bytes stays "500.00 KB". The
        // format uses the default locale, so the decimal separator can vary.
        double size = mSize / 1024.0;

        if(size > 1024) {
            size = size/1024;
            count = String.format("%.2f MB ", size);
         }else {
             count = String.format("%.2f KB ", size);
        }

        // The title starts at "0 / needed" because nothing is checked yet. The next statement
        // makes this activity the adapter's checkbox listener, which drives onCheckedChanged.
        getFileNavigationFragment().updateWithSearch(3,
                "", "0 / " + count);
        ((FileSystemAdapter) getFileNavigationFragment().getListAdapter()).setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // it has to hide the progress message
        DiscardMessage();
        super.onPause();
    }

    @Override
    public void errorRecived(int errorcode, String resultMessage) {
        // not used.
    }

    @Override
    public void setRefreshing(String titleBar) {
        // The fragment's buttons are blocked while the base class shows its progress message, and
        // DiscardMessage enables them again. onPause calls DiscardMessage, so leaving the screen
        // restores them.
        getFileNavigationFragment().blockAllButtons();
        super.setRefreshing(titleBar);
    }

    @Override
    public void DiscardMessage() {
        getFileNavigationFragment().enableAllButtons();
        super.DiscardMessage();
    }

    @Override
    protected boolean isParentActivity() {
        return false;
    }

    @Override
    public FileNavigationKind getFileNavigationKind(String objectId) {
        return mKindOfExplorer;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_folder_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_save:
                // A null or empty selection shows the same "need free space" alert as a selection
                // that is too small.
                if (getFileNavigationFragment().getCheckedFiles() != null
                        && getFileNavigationFragment().getCheckedFiles().size() > 0) {

                    final ArrayList<FileInfo> files = getFileNavigationFragment().getCheckedFiles();

                    long total_files = 0;

                    for (FileInfo f : files) {
                        total_files += f.getSize();
                    }

                    // The check uses >=, so an exact match is enough. With 5 MB needed, files of 3
                    // MB and 2 MB qualify.
                    if (total_files >= mSize) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Thru");
                        builder.setMessage("Are you sure you want to delete the content of the" +
                                " selected files?");

                        builder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel
                                }
                            });

                        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for (FileInfo file : files) {

                                    // Each file is marked DONE before its content is deleted.
                                    mFileSystem.updateFileOrFolderStatus(file.getFileId(), FileInfo.FileStatus.DONE);
                                    mFileSystem.deleteFileContent(file.getFileId());
                                }
                                setResult(RESULT_OK, mLocal_Intent);
                                finish();
                            }
                        });
                        builder.show();
                    } else {
                        mAlert.showAlertDialog(mContext,
                                mContext.getString(R.string.loginfailed),
                                mContext.getString(R.string.needfree).replace("?", (mSize / (1024 * 1024)) +" MB"),
                                false);
                    }
                } else {
                    mAlert.showAlertDialog(mContext,
                            mContext.getString(R.string.loginfailed),
                            mContext.getString(R.string.needfree).replace("?", (mSize / (1024 * 1024)) +"MB"),
                            false);

                }
                break;
        }

        // Every item, menu_save included, still reaches super, and its result is returned. Home
        // goes through onBackPressed, which sets RESULT_CANCELED first.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, mLocal_Intent);
        super.onBackPressed();
    }

    @Override
    public boolean StoreSate(String idOfParent) {
        return false;
    }

    @Override
    public boolean SynchInStart() {
        // As this is not the main activity, is not needed to check
        // synchronization on start up.
        return false;
    }

    @Override
    public void cleanSideMenuIfNeeded() {
        // no sliding menu used.
    }

    @Override
    public void showeExtraFragmentContainer() {
        // not used.

    }

    @Override
    public void restoreFileNavigationContainer() {
        // not used.

    }

    @Override
    public boolean hideIconsInSplitaActionBar(String fragmentClassName) {
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ArrayList<FileInfo> files = getFileNavigationFragment().getCheckedFiles();

        double total_files = 0;

        for (FileInfo f : files) {
            total_files += f.getSize();
        }

        double size = mSize / 1024.0;

        String total_sizes = null;
        String total_files_size = null;

        // The unit is chosen from the needed size and used for both parts of the title. With
        // 2,097,152 bytes needed and 524,288 bytes checked, the title reads "0.50 MB / 2.00 MB".
        if(size > 1024) {
            size = size/1024;
            total_sizes = String.format("%.2f MB ", size);
            total_files_size = String.format("%.2f MB", total_files/(1024*1024));
        }else {
            total_sizes = String.format("%.2f KB ", size);
            total_files_size = String.format("%.2f KB", total_files/1024);
        }

        getFileNavigationFragment().setTitle(total_files_size + " / " + total_sizes);
    }

    @Override
    public void onFinishNewFolderDialog(String path) {
        // nothing to do.

    }

    @Override
    public void onCancelNewFolderDialog() {
        // nothing to do.

    }

    @Override
    public boolean isTwinNavigationEnabled() {
        return false;
    }

    @Override
    public boolean isPullToLoadMoreEnabled() {
        return false;
    }
}
