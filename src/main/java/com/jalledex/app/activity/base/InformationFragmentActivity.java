/*
 * Puts a shared notice banner, a side drawer and session handling around the screens that extend
 * it. setContentView wraps each subclass layout in a frame that also holds the banner, then wires
 * the banner and drawer views. The setXxxNotice and setRefreshing methods record the current
 * message type and text, so the banner can be rebuilt after a state restore. Broadcast receivers
 * are registered in onResume and unregistered in onPause; they close the banner, report errors and
 * update the transfer badge. File actions (open, view, export, upload after editing) check
 * permissions, then go through the service helper and the per-user file system store.
 */
package com.jalledex.app.activity.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.viewbadger.BadgeView;
import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.FavoritesListActivity;
import com.jalledex.app.activity.FileDescriptionActivity;
import com.jalledex.app.activity.HTMLViewrActivity;
import com.jalledex.app.activity.ImageViewerActivity;
import com.jalledex.app.activity.LoginActivity;
import com.jalledex.app.activity.NewEmailActivity;
import com.jalledex.app.activity.SettingsActivity;
import com.jalledex.app.activity.TextViewerActivity;
import com.jalledex.app.activity.ThruEmailActivity;
import com.jalledex.app.activity.TransferActivity;
import com.jalledex.app.db.CacheDBHelper;
import com.jalledex.app.db.UploadDBHelper;
import com.jalledex.app.helper.DataPercentHelper;
import com.jalledex.app.helper.DateHelper;
import com.jalledex.app.helper.ErrorHelper;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.ButtonClickCallback;
import com.jalledex.app.interfaces.DialogListener;
import com.jalledex.app.interfaces.FavoriteCallback;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.NotificationsInterface;
import com.jalledex.app.models.EffectivePermission;
import com.jalledex.app.models.UploadModel;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.rest.resource.LocalSettings;
import com.jalledex.app.rest.resource.SessionRequest;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.service.ValidationService;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.FileUtils;
import com.jalledex.app.utils.GetPicture;
import com.thruincandroid.application.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base activity for screens that show the notice banner and the drawer. Subclasses must call
 * setContentView with their layout before any notice method, since the banner views are looked up
 * there. They must also say, through isParentActivity, whether drawer navigation should finish
 * them.
 */
public abstract class InformationFragmentActivity extends FragmentActivity
        implements NotificationsInterface,
        AuthorizationManager.AuthorizationManagerListener, View.OnClickListener,
        FavoriteCallback {
    /**
     * Bundle key for the notice text saved in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String MESSAGE_PREFIX = "mPrefix";
    /**
     * Static, so every instance shares it. It is true after the options menu was last prepared
     * with no network, so the next online pass knows to re-check the login.
     */
    private static boolean mWasOffline = false;
    /**
     * Bundle key for the notice type, stored as the MessageType ordinal.
     */
    public static final String MESSAGE_TYPE = "mType";
    /**
     * Loaded once in init and reused on each banner show and hide. Their end listeners set the
     * banner's final visibility.
     */
    private Animation outAnimation, inAnimation;
    private BadgeView mBadge_transfer;
    private ThruApplication mApp;
    private AuthorizationManager mAuthorizationManager;
    final int orientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
    private ImageView mCloseButton, mFavoriteView;
    protected DrawerLayout mDrawerLayout;
    protected RelativeLayout mNoticeLayout, mLeft_drawer;

    private Activity mActivity;

    private View mAux, mChild;
    private Context mContext;
    private FileSystemInterface mFileSystem;

    /**
     * Only read by setTransfers to build a percentage string; it is never assigned here, so it
     * stays 0.
     */
    private int mPercent;
    /**
     * Prefix for progress text. The mExportingFile receiver shows this value with the incoming
     * description appended, so every setRefreshing call updates it.
     */
    String mPrefix;
    private ProgressBar mRefreshProgressIndicator;
    /**
     * Last request id handed to setRequest, for example the id returned by DownloadFile in
     * startDownload.
     */
    private long mResquestId;
    private TextView mText;
    private ThruServiceHelper mThruServiceHelper;
    /**
     * Name of the private preferences file whose "file_editing" key links exportFile to the
     * modified-file check in onResume.
     */
    private String SHARED_PREFS = "sha";
    private String mSessionError = null;

    FrameLayout mMainLayout;

    /**
     * The notice type and text that are saved with the instance state. Every notice method and
     * DiscardMessage keeps both of them up to date.
     */
    private MessageType mMessageType = MessageType.NONE;
    private String mMessagePrefix = "";

    /**
     * False while a blocking refresh is on screen. It is volatile, so a read from another thread
     * sees the latest write.
     */
    private volatile boolean mIsInteractionEnabled = true;

    /**
     * Lets callers through the notifications interface ask whether the user may act on the screen
     * right now.
     */
    @Override
    public boolean isInteractionEnabled() {
        return mIsInteractionEnabled;
    }

    public void setInteractionEnabled(boolean newValue) {
        mIsInteractionEnabled = newValue;
    }
    /**
     * Called from setContentView after the wrapped layout is attached, because the banner views
     * only exist then. mAuthorizationManager must already be set (it is, in onCreate), since
     * showBadgeTransfer reads from it.
     */
    private void init() {
        mAux = InformationFragmentActivity.this
                .findViewById(R.id.separator);
        mCloseButton = (ImageView) InformationFragmentActivity.this
                .findViewById(R.id.close_button);
        mText = (TextView) InformationFragmentActivity.this
                .findViewById(R.id.notice_text);
        mRefreshProgressIndicator = (ProgressBar) InformationFragmentActivity.this
                .findViewById(R.id.action_bar_progress);
        mRefreshProgressIndicator.setIndeterminate(true);
        mRefreshProgressIndicator.setVisibility(View.GONE);
        mBadge_transfer = (BadgeView) this.findViewById(R.id.badgeTransfer);
        showBadgeTransfer();
        // The close button cancels work as well as hiding the banner. While loading or exporting,
        // it raises the static cancel flag that the worker checks, for example
        // CacheDBHelper.CANCEL_EXPORT_FILE in exportFile's thread.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMessageType == MessageType.LOADING_DATA) {
                    UploadDBHelper.CANCEL_UPLOAD_FILE = true;
                } else if (mMessageType == MessageType.EXPORTING_DATA) {
                    CacheDBHelper.CANCEL_EXPORT_FILE = true;
                }
                // Runs the subclass hook before the banner fades out and the stored state is reset
                // to NONE. A restore after this will then show no banner.
                onClicCancel();
                mNoticeLayout.startAnimation(outAnimation);
                mIsInteractionEnabled = true;
                mMessageType = MessageType.NONE;
                mMessagePrefix = "";
            }
        });

        // The listeners are created only once, so repeated setContentView calls do not stack
        // duplicate animations.
        if (inAnimation == null) {
            inAnimation = AnimationUtils.loadAnimation(
                    InformationFragmentActivity.this, android.R.anim.fade_in);
            inAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                // Makes the banner visible when the fade-in ends, so it stays shown after the
                // animation.
                @Override
                public void onAnimationEnd(Animation animation) {
                    mNoticeLayout.setVisibility(View.VISIBLE);
                    mNoticeLayout.invalidate();
                }
            });
        }

        if (outAnimation == null) {
            outAnimation = AnimationUtils.loadAnimation(
                    InformationFragmentActivity.this, android.R.anim.fade_out);
            outAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                // The banner becomes GONE only when the fade-out ends. DataPercentHelper.visible
                // is cleared here, so another class reading that static flag sees the progress
                // banner as closed.
                @Override
                public void onAnimationEnd(Animation animation) {
                    mNoticeLayout.setVisibility(View.GONE);
                    DataPercentHelper.visible = false;
                }
            });
        }
    }

    /**
     * Empty hook that runs when the banner close button is pressed. Subclasses override it to stop
     * their own work.
     */
    public void onClicCancel() {

    }

    /**
     * Reads the pending-transfer count stored for the current server root and user name. For
     * example, a count of 3 shows "3" on the badge, while 0 or less hides it.
     */
    public void showBadgeTransfer() {
        Integer badgeCount = mAuthorizationManager.getBadgeTransfer(
                ((ThruApplication) getApplication()).getServerRoot(),
                ((ThruApplication) getApplication()).getUserName());
       if (badgeCount > 0) {
            mBadge_transfer.setText(badgeCount.toString());
            mBadge_transfer.setVisibility(View.VISIBLE);
        } else {
            mBadge_transfer.setVisibility(View.GONE);
        }
    }
    /**
     * The authorization manager is created before super.onCreate. The restore path and a
     * subclass's later setContentView both call into it (getWasInOffline, showBadgeTransfer), so
     * it must exist first.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        mContext = this;
        mAuthorizationManager = new AuthorizationManager(this);
        super.onCreate(icicle);
    }

    /**
     * Adds an "Offline" action item while the network is down and removes it once the network
     * returns. Going from offline back to online triggers checklogin(true), so the session is
     * checked again after reconnecting.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem;

        if (!NetworkHelper.NetworkStatus(this)) {
            mWasOffline = true;
            // The item is only added if it is missing, so repeated menu preparation while offline
            // does not add duplicates.
            if (menu.findItem(R.id.not_network_menu) == null) {
                refreshItem = menu.add(Menu.NONE, R.id.not_network_menu, Menu.NONE,
                        "Offline");
                refreshItem.setIcon(R.drawable.ic_action_not_network);
                refreshItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else {

            if (mWasOffline) {
                mAuthorizationManager.checklogin(true);
            }

            if (menu.findItem(R.id.not_network_menu) != null) {
                menu.removeItem(R.id.not_network_menu);
            }
            // Cleared only after the re-check was started, so one return to the network triggers
            // exactly one checklogin.
            mWasOffline = false;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the notice type as an ordinal and its text, so a recreated activity can rebuild the
     * same banner. The offline flag is stored through the authorization manager rather than the
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mAuthorizationManager.saveWasInOffline(mWasOffline);
        outState.putInt(MESSAGE_TYPE, mMessageType.ordinal());
        outState.putString(MESSAGE_PREFIX, mMessagePrefix);
    }

    /**
     * Rebuilds the banner from the saved type. ERROR, SUCESS and INFORMATION show their notice
     * again, and the three progress types reopen the blocking banner. REFRESHING and NONE fall to
     * default, so no banner is shown for them.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String msg = savedInstanceState.getString(MESSAGE_PREFIX);
        mWasOffline = mAuthorizationManager.getWasInOffline();
        // Indexing values() by the saved ordinal means the order of the MessageType constants must
        // not change. Otherwise a saved state would map to a different type.
        switch (MessageType.values()[savedInstanceState
                .getInt(MESSAGE_TYPE)]) {
            case ERROR:
                setErrorNotice(msg);
                break;
            case SUCESS:
                setSuccessNotice(msg);
                break;
            case INFORMATION:
                setInformationNotice(msg);
                break;
            case LOADING_DATA:
                setRefreshing(msg, MessageType.LOADING_DATA);
                break;
            case EXPORTING_DATA:
                setRefreshing(msg, MessageType.EXPORTING_DATA);
                break;
            case DELETING:
                setRefreshing(msg, MessageType.DELETING);
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the shared notice frame, puts the subclass layout inside its entireContainer, and
     * installs the frame as the real content. Everything that looks up banner or drawer views
     * depends on this running first.
     */
    @Override
    public void setContentView(int id) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View parentView = inflater.inflate(R.layout.view_notice_fragments,
                null, false);
        // Inflated with no parent, so the match-parent params below decide its size inside the
        // container.
        mChild = inflater.inflate(id, null, false);
        mNoticeLayout = (RelativeLayout) parentView
                .findViewById(R.id.notice_view);
        mNoticeLayout.setVisibility(View.GONE);
        mMainLayout = (FrameLayout) parentView
                .findViewById(R.id.entireContainer);
        mMainLayout.setVisibility(View.VISIBLE);
        mMainLayout.setEnabled(false);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Inserted at index 0, so any other children of the frame container draw above the
        // screen's own content.
        mMainLayout.addView(mChild, 0, lp);
        super.setContentView(parentView);

        // init finds the banner views and initDrawer finds the drawer views. Both look through the
        // activity, so they must run after super.setContentView has attached the frame.
        init();
        initDrawer();
    }

    /**
     * Two server session messages and null do not show a red banner. They store the message as the
     * session error ("Unknown error" when null) and log the user out. Any other text shows the red
     * banner, for example "Is not authorized to read a file".
     */
    @Override
    public void setErrorNotice(String msg) {
        mMessageType = MessageType.ERROR;
        mMessagePrefix = msg;
        if (msg != null
                && (!msg.equals("Session no longer exists") && !msg
                .equals("Invalid session guid format"))) {
            mNoticeLayout.setBackgroundColor(getResources().getColor(R.color.red_notice));
            setInformation(msg);

        } else {
            if (null == msg) {
                setSessionError("Unknown error");
            } else {
                setSessionError(msg);
            }

            // The null check allows this to be called before onCreate has created the manager.
            if (mAuthorizationManager != null) {
                mAuthorizationManager.logout();
            }
        }

    }

    /**
     * Wires every drawer entry to this activity's onClick and gives each entry the side-menu
     * selector background. It needs drawer_layout and the entry views from the wrapped layout, so
     * it runs after setContentView.
     */
    @SuppressWarnings("deprecation")
    public void initDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeft_drawer = (RelativeLayout) findViewById(R.id.left_drawer);
        mLeft_drawer.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.menu_item_selector_normal_side));
        findViewById(R.id.logoutView).setOnClickListener(this);
        findViewById(R.id.logoutView).setBackgroundDrawable(
                getResources().getDrawable(R.drawable.menu_item_selector_side));

        findViewById(R.id.settingsView).setOnClickListener(this);
        findViewById(R.id.settingsView).setBackgroundDrawable(
                getResources().getDrawable(R.drawable.menu_item_selector_side));

        findViewById(R.id.transfersView).setOnClickListener(this);
        findViewById(R.id.transfersView).setBackgroundDrawable(
                getResources().getDrawable(R.drawable.menu_item_selector_side));

        findViewById(R.id.sentEmailsView).setOnClickListener(this);
        findViewById(R.id.sentEmailsView).setBackgroundDrawable(
                getResources().getDrawable(R.drawable.menu_item_selector_side));

        findViewById(R.id.myFoldersView).setOnClickListener(this);
        findViewById(R.id.myFoldersView).setBackgroundDrawable(
                getResources().getDrawable(R.drawable.menu_item_selector_side));

        findViewById(R.id.favoritesView).setOnClickListener(this);
        findViewById(R.id.favoritesView).setBackgroundDrawable(
                getResources().getDrawable(R.drawable.menu_item_selector_side));

    }

    /**
     * Green banner with a close button. The type is stored as SUCESS, so a restore shows it again.
     */
    public void setSuccessNotice(String msg) {
        mMessageType = MessageType.SUCESS;
        mMessagePrefix = msg;

        mNoticeLayout.setBackgroundColor(getResources().getColor(R.color.green_notice));
        setInformation(msg);
    }

    /**
     * Gray banner with a close button. It works like setSuccessNotice apart from the color and the
     * stored type.
     */
    public void setInformationNotice(String msg) {
        mMessageType = MessageType.INFORMATION;
        mMessagePrefix = msg;

        mNoticeLayout.setBackgroundColor(getResources().getColor(R.color.gray_notice));
        setInformation(msg);
    }

    /**
     * Blocking progress banner with a spinner and no close button, so the user cannot cancel.
     * Interaction stays disabled until DiscardMessage runs, normally from mRequestReceiver or the
     * end of a task.
     */
    @Override
    public void setRefreshing(String text) {
        // The orientation is only fixed when the system auto-rotate setting is on. When it is off,
        // onResume has already locked the screen to portrait.
        if (getAutorotateSettings()) {
            handleRotation();
        }

        // Disables the drawer entries and the subclass buttons, through disableButtons, for as
        // long as the banner blocks.
        disableAllSideMenu();

        mIsInteractionEnabled = false;
        // Stored as REFRESHING, which onRestoreInstanceState does not rebuild. The two-argument
        // overloads overwrite the type after this call for cases that must survive a restore.
        mMessageType = MessageType.REFRESHING;
        mMessagePrefix = text;
        // blockView is shown on top of the content while work is running and is hidden again only
        // by DiscardMessage.
        findViewById(R.id.blockView).setVisibility(View.VISIBLE);

        mAux.setVisibility(View.GONE);
        mText.setVisibility(View.VISIBLE);
        mRefreshProgressIndicator.setVisibility(View.VISIBLE);
        mCloseButton.setVisibility(View.INVISIBLE);
        mText.setText(text);
        mNoticeLayout
                .setBackgroundColor(getResources().getColor(R.color.gray_notice));
        mNoticeLayout.setVisibility(View.VISIBLE);
        mNoticeLayout.invalidate();
        // Keeps the text as the prefix that mExportingFile appends progress descriptions to.
        mPrefix = text;
    }

    // Locks the screen to its current orientation while a blocking operation runs
    private void handleRotation() {
        // Current display rotation, such as ROTATION_90.
        int rotation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getRotation();
        int orientation = getResources().getConfiguration().orientation;

        // Landscape: ROTATION_90 locks LANDSCAPE and returns, and ROTATION_270 locks
        // REVERSE_LANDSCAPE. The second switch covers ROTATION_0 (LANDSCAPE) and ROTATION_180
        // (REVERSE_LANDSCAPE), for devices whose natural orientation is landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch(rotation) {
                case Surface.ROTATION_90: {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    return;
                }
                case Surface.ROTATION_270: {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                }
                default:
                    break;
            }

            switch(rotation) {
                case Surface.ROTATION_0: {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                }
                case Surface.ROTATION_180: {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                }
                default:
                    break;
            }

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait: ROTATION_0 locks PORTRAIT and ROTATION_180 locks REVERSE_PORTRAIT. The
            // second switch maps ROTATION_90 to REVERSE_PORTRAIT, returning early, and
            // ROTATION_270 to PORTRAIT.
            switch(rotation) {
                case Surface.ROTATION_0: {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                }
                case Surface.ROTATION_180: {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                }
                default:
                    break;
            }
            switch(rotation) {
                case Surface.ROTATION_90: {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    return;
                }
                case Surface.ROTATION_270: {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                }
                default:
                    break;
            }

        }
    }

    /**
     * Same blocking banner as setRefreshing(String), but the spinner is hidden and the close
     * button is shown. The user can then cancel through the close handler set up in init.
     */
    @SuppressLint("NewApi")
    public void setRefreshing(String text, boolean closed) {
        if (getAutorotateSettings()) {
            handleRotation();
        }
        disableAllSideMenu();

        mIsInteractionEnabled = false;
        mMessageType = MessageType.REFRESHING;
        mMessagePrefix = text;
        findViewById(R.id.blockView).setVisibility(View.VISIBLE);

        mAux.setVisibility(View.GONE);
        mText.setVisibility(View.VISIBLE);
        mRefreshProgressIndicator.setVisibility(View.INVISIBLE);
        mCloseButton.setVisibility(View.VISIBLE);
        mText.setText(text);

        mNoticeLayout
                .setBackgroundColor(getResources().getColor(R.color.gray_notice));
        mNoticeLayout.setVisibility(View.VISIBLE);
        mNoticeLayout.invalidate();
        mPrefix = text;

    }

    /**
     * Returns true only when the system accelerometer-rotation setting equals 1. A missing setting
     * counts as off.
     */
    public boolean getAutorotateSettings() {
        boolean active;
        try {
            if (Settings.System.getInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) == 1)
                active = true;
            else
                active = false;
        } catch (Settings.SettingNotFoundException e) {
            active = false;
            e.printStackTrace();
        }
        return active;
    }

    /**
     * Hides the action bar on API 11 and later, then shows the blocking banner. The type is set
     * after setRefreshing because that call stores REFRESHING; the reverse order would lose the
     * given type.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void setRefreshing(String text, MessageType type) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().hide();
        }
        setRefreshing(text);
        mMessageType = type;

    }

    /**
     * Closable variant of the above, used by exportFile with EXPORTING_DATA so that the close
     * button raises the export cancel flag.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setRefreshing(String text, MessageType type, boolean closed) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().hide();
        }

        setRefreshing(text, closed);
        mMessageType = type;

    }

    /**
     * Switches the banner to its progress style, showing the separator and close button and hiding
     * the text and spinner. The percentage string built here is not displayed.
     */
    protected void setTransfers() {
        mAux.setVisibility(View.VISIBLE);
        final String text = String.format("%d", this.mPercent) + " %";
        mCloseButton.setVisibility(View.VISIBLE);
        mRefreshProgressIndicator.setVisibility(View.GONE);
        mText.setVisibility(View.INVISIBLE);
        mNoticeLayout.setBackgroundColor(getResources().getColor(
                R.color.gray_notice_progress));
        mNoticeLayout.setVisibility(View.VISIBLE);
        mNoticeLayout.invalidate();
    }

    /**
     * Undoes everything a setRefreshing call did and hides the banner. Sensor orientation is
     * restored only when auto-rotate is on; otherwise the portrait lock from onResume stays in
     * place.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void DiscardMessage() {
        if (getAutorotateSettings()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        enableAllSideMenu();

        // isShowing is checked first, so a bar that was never hidden is not shown again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && !getActionBar().isShowing()) {
            getActionBar().show();
        }
        mIsInteractionEnabled = true;
        mMessageType = MessageType.NONE;
        mMessagePrefix = "";
        mAux.setVisibility(View.GONE);

        mNoticeLayout.setVisibility(View.GONE);
        findViewById(R.id.blockView).setVisibility(View.GONE);
    }

    /**
     * Shared display step for error, success and information notices: text shown, close button
     * shown, spinner hidden, then the fade-in starts.
     */
    public void setInformation(String msg) {
        mAux.setVisibility(View.GONE);
        mText.setVisibility(View.VISIBLE);
        mText.setText(msg);

        mCloseButton.setVisibility(View.VISIBLE);

        mRefreshProgressIndicator.setVisibility(View.GONE);

        mNoticeLayout.setVisibility(View.VISIBLE);
        // The banner is made visible before the animation starts, so it shows right away. The
        // fade-in's end listener keeps it visible.
        mNoticeLayout.startAnimation(inAnimation);
    }

    /**
     * Called by mRequestReceiver for every result code other than
     * ThruServiceConstants.RESPONSE_CODE, after the red notice has been set. Subclasses react to
     * the failure here.
     */
    public abstract void errorRecived(int error, String msg);

    @Override
    public void setRequest(long requestId) {
        mResquestId = requestId;
    }

    /**
     * Caches the application, the current user's file store and the service helper singleton.
     * onResume runs after onStart, so these are ready when the edited-file check and the receivers
     * use them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mApp = ((ThruApplication) getApplication());
        mFileSystem = ((ThruApplication) getApplicationContext())
                .getCurrentUserDataBase();
        mThruServiceHelper = ThruServiceHelper.getInstance(this);
        mActivity = this;

    }

    /**
     * Handles service results for ACTION_REQUEST_REFRESH. A result equal to RESPONSE_CODE closes
     * any blocking banner. Any other code, including 0 when the extra is missing and 0 is not
     * RESPONSE_CODE, shows the message as an error and calls errorRecived.
     */
    private BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            long returnedRequestId = intent.getLongExtra(
                    ThruServiceHelper.EXTRA_REQUEST_ID,
                    0L);

            int errorCode = intent.getIntExtra(
                    ThruServiceHelper.EXTRA_RESULT_CODE, 0);

            String errorMessage = intent
                    .getStringExtra(ThruServiceHelper.EXTRA_RESULT_MESSAGE);

            switch (errorCode) {
                case ThruServiceConstants.RESPONSE_CODE:
                    DiscardMessage();
                    break;
                default:
                    setErrorNotice(errorMessage);
                    errorRecived(errorCode, errorMessage);
            }
        }
    };
    /**
     * Adds one to the stored transfer badge count and redraws the badge. This happens only when a
     * transfer result carries both the download-finished and deleting-finished flags set to true.
     */
    private BroadcastReceiver mRequestReceiverTransfer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean downloadFinished;
            downloadFinished = intent.getBooleanExtra(
                    "com.jalledex.app.service.DOWNLOAD_FINISH", false);
            boolean deletingFinished;
            deletingFinished = intent.getBooleanExtra(
                    "com.jalledex.app.service.DOWNLOAD_DELETING_FINISH", false);

            if (downloadFinished && deletingFinished) {
                mAuthorizationManager.addBadgeTransfer(mApp.getServerRoot(),
                        mApp.getUserName());
                showBadgeTransfer();
            }
        }
    };

    /**
     * Updates the banner text with progress from the database writer or file loader, for example a
     * prefix of "Exporting" and a description of "40%" showing "Exporting 40%".
     */
    protected BroadcastReceiver mExportingFile = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mText.setText(mPrefix + " "
                    + intent.getStringExtra("description"));

        }
    };

    /**
     * Each receiver is unregistered separately. Android throws IllegalArgumentException for a
     * receiver that is not registered, which is caught and logged, so one failure does not skip
     * the others.
     */
    @Override
    protected void onPause() {
        if (mRequestReceiver != null) {
            try {
                unregisterReceiver(mRequestReceiver);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
                Log.d("Folder", e.getLocalizedMessage(), e);
            }
        }

        if (mRequestReceiverTransfer != null) {
            try {
                unregisterReceiver(mRequestReceiverTransfer);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
                Log.d("Folder", e.getLocalizedMessage(), e);
            }
        }

        if (mExportingFile != null) {
            try {
                unregisterReceiver(mExportingFile);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
                Log.d("Folder", e.getLocalizedMessage(), e);
            }
        }
        super.onPause();
    }

    /**
     * Runs on every return to the screen. It locks portrait when auto-rotate is off, refreshes the
     * offline menu item and the badge, registers the receivers, and then checks whether a file
     * exported for editing has changed.
     */
    @Override
    protected void onResume() {
        if (!getAutorotateSettings()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Forces onPrepareOptionsMenu to run again, so the Offline item and the reconnect login
        // check match the current network state.
        invalidateOptionsMenu();
        showBadgeTransfer();
        IntentFilter updatefilter = new IntentFilter(
                ThruServiceHelper.ACTION_REQUEST_REFRESH);
        registerReceiver(mRequestReceiver, updatefilter);
        IntentFilter transferfilter = new IntentFilter(
                ThruServiceHelper.ACTION_REQUEST_RESULT_TRANSFER);
        registerReceiver(mRequestReceiverTransfer, transferfilter);
        IntentFilter dbBroadcast = new IntentFilter("writingToDb");
        registerReceiver(mExportingFile, dbBroadcast);

        // The same receiver is registered for a second action. The single unregisterReceiver call
        // in onPause removes it for both.
        IntentFilter dbBroadcast2 = new IntentFilter("loadingFile");
        registerReceiver(mExportingFile, dbBroadcast2);

        // mApp is set in onStart, which always runs before onResume, so it is not null here.
        SharedPreferences sha = this.mApp.getSharedPreferences(
                this.SHARED_PREFS, Context.MODE_PRIVATE);
        // A file exported for editing in another app: offer to upload it if it changed
        if (sha.contains("file_editing")) {
            // The id was written by exportFile just before the file was handed to another app.
            final String fileId = sha.getString("file_editing", null);
            final FileInfo file = mFileSystem.getFileOrFolderInfo(fileId);
            String date = mFileSystem.getLastModifiedDateOfFile(fileId);
            String path = mFileSystem.getFileSDPathFromSD(fileId);
            // Both the stored path and the recorded date must exist. Without them there is nothing
            // to compare, and the key is simply removed below.
            if (path != null && date != null) {
                final File modifiedFile;
                modifiedFile = new File(path);

                if (modifiedFile != null) {
                    // The stored date is compared as the decimal text of File.lastModified(). Any
                    // change to the copy, for example a time of 1700000000000 against a stored
                    // 1690000000000, counts as an edit.
                    if (!String.valueOf(modifiedFile.lastModified()).equals(
                            date)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                this);
                        String message = getString(R.string.AreYouDoneEditing);
                        builder.setTitle(R.string.warning)
                                .setIcon(R.drawable.ic_warning)
                                .setMessage(message)
                                .setNegativeButton(R.string.dialog_login_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                dialog.cancel();
                                            }
                                        })
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                // On confirmation the cached content is removed
                                                // first, then the edited copy is queued for upload
                                                // into the file's parent folder.
                                                mFileSystem
                                                        .deleteFileContent(fileId);
                                                new UploadingFileModified(
                                                        fileId,
                                                        file.getParentFolderId())
                                                        .execute(modifiedFile);
                                            }
                                        });
                        builder.show();
                    } else {
                        // The file was not changed, so the exported copy on external storage is
                        // deleted.
                        modifiedFile.delete();
                    }
                }
            }

            // The key is removed whatever the outcome, so each export triggers this prompt at most
            // once.
            SharedPreferences.Editor editor = sha.edit();
            editor.remove("file_editing");
            editor.commit();
        }

        super.onResume();
    }

    /**
     * Uploads a file that was edited in another app. onPreExecute shows a blocking banner,
     * doInBackground queues and starts the upload off the UI thread, and onPostExecute clears the
     * local copy and closes the banner.
     */
    class UploadingFileModified extends AsyncTask<File, Integer, String> {

        String mFileId;
        String mParentFolder;

        public UploadingFileModified(String id, String parent) {
            mFileId = id;
            mParentFolder = parent;
        }

        @Override
        protected void onPreExecute() {
            mPrefix = getString(R.string.loadingData);
            setRefreshing(mPrefix);
        }

        /**
         * Stores the file in the upload database under mParentFolder. When the local settings
         * report 1 for getUploadFileExistent, the cached content of the original file is also
         * deleted. Returns the new upload's id, or null when it could not be stored.
         */
        @Override
        protected String doInBackground(File... file) {
            UploadModel model;
            model = mApp.getCurrentUserUploadSystemInterface()
                    .insertFileInUploadDB(file[0], mParentFolder, true);
            if (model == null) {
                // the file could not be stored for upload: nothing is uploaded or deleted
                return null;
            }

            mApp.getLocalSettings().getUploadFileExistent();
            mThruServiceHelper.UploadFile(model, true);

            if (mApp.getLocalSettings().getUploadFileExistent() == 1) {
                mFileSystem.deleteFileContent(mFileId);
            }
            return model.getId();
        }

        /**
         * A non-null id means the upload was queued, so only then is the exported copy removed
         * from external storage. The banner is closed in every case.
         */
        @Override
        protected void onPostExecute(String localId) {
            if (localId != null) {
                mFileSystem.deleteFromSdCard(mFileId);
            }
            DiscardMessage();

            // Sets a result carrying REFRESH=true, so a caller that started this activity for a
            // result knows to reload.
            Intent i = new Intent();
            i.putExtra("REFRESH", true);
            setResult(RESULT_OK, i);
        }
    }

    /**
     * Starts a download through the service and opens the transfer screen. VIEW is allowed only
     * for png, jpg, jpeg, txt, html and htm, matched without regard to case. Any other showType,
     * such as EXPORT, downloads any file.
     */
    public void startDownload(String fileId, String name, String showType) {

        if (showType.equals("VIEW")) {

            // Takes the text after the last dot. For "Report.PNG" this gives "PNG", which matches.
            // A name with no dot gives the whole name, since lastIndexOf returns -1.
            String extension = name.substring(name.lastIndexOf(".") + 1);
            if (extension.equalsIgnoreCase("png")
                    || extension.equalsIgnoreCase("jpg")
                    || extension.equalsIgnoreCase("jpeg")
                    || extension.equalsIgnoreCase("txt")
                    || extension.equalsIgnoreCase("html")
                    || extension.equalsIgnoreCase("htm")) {
                setRequest(mThruServiceHelper.DownloadFile(fileId, name, showType));
                Intent intent = new Intent(mContext, TransferActivity.class);
                startActivityForResult(intent, Contants.TRANSFER_ACTIVITY.TRANSFER_ACTIVITY);

            } else {
                Toast.makeText(mContext,
                        getString(R.string.fileTypeNotSupportedForPreview),
                        Toast.LENGTH_SHORT).show();

            }
        } else {
            setRequest(mThruServiceHelper.DownloadFile(fileId, name, showType));

            Intent intent = new Intent(mContext, TransferActivity.class);
            startActivityForResult(intent, Contants.TRANSFER_ACTIVITY.TRANSFER_ACTIVITY);
        }
    }

    /**
     * Shows the file's action dialog with its icon, name, date and size. Each button checks the
     * matching permission on fileInfo before acting. The listener's dialogDissmiss is called on
     * every path that closes the dialog, including a cancel.
     */
    public void showAlertDialog(String title, String message,
                                final FileInfo fileInfo, final ButtonClickCallback callback, final DialogListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.dialog_select_file, null);
        String extension = fileInfo.getName().substring(
                fileInfo.getName().lastIndexOf(".") + 1);
        ImageView image = ((ImageView) rootView.findViewById(R.id.docTypeImage));
        image.setImageResource(GetPicture.GetPictureExt(extension));
        TextView name = (TextView) rootView.findViewById(R.id.name);
        name.setText(fileInfo.getName());
        long size = fileInfo.getSize();
        String dataDescriptionString;
        // Size in megabytes, with kilobytes used below 1 MB. For example, 1572864 bytes gives
        // "1.50 MB" and 524288 bytes gives "512.00 KB".
        double dataSize = size / (1024.0 * 1024.0);
        if (dataSize >= 1.0) {
            dataDescriptionString = String.format("%.2f MB", dataSize);
        } else {
            dataSize = size / (1024.0);
            dataDescriptionString = String.format("%.2f KB", dataSize);
        }
        ((TextView) rootView.findViewById(R.id.type)).setText(DateHelper
                .prettyDate(DateHelper.FromString(fileInfo.getDateCreated()))
                + (fileInfo.isFolder() ? "" : " " + dataDescriptionString));
        builder.setView(rootView);
        // Kept in a field so that ActulizeFavoriteView can update this dialog's star after the
        // favorite request finishes.
        mFavoriteView = (ImageView) rootView.findViewById(R.id.btnFavorite);
        if (fileInfo.isFavorite()) {
            mFavoriteView
                    .setImageResource(R.drawable.ic_action_favorites_selected);
        } else {
            mFavoriteView.setImageResource(R.drawable.ic_action_favorite);
        }
        final AlertDialog dialog = builder.create();
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                switch (view.getId()) {
                    // Open in another app. A cached file is exported at once. Otherwise it needs
                    // download permission, must not be quarantined and needs the network. Big
                    // files go through the size warning, whose OK button starts the EXPORT
                    // download.
                    case R.id.btnOpenIn:
                        if (listener != null) {
                            listener.dialogDissmiss();
                        }
                        dialog.dismiss();
                        if (EffectivePermission.isRead(fileInfo)) {

                            if (mFileSystem.isFileOpenable(fileInfo
                                    .getFileId())) {
                                exportFile(fileInfo.getFileId());
                            } else {
                                if (EffectivePermission.isDownload(fileInfo)) {
                                    if (!fileInfo.isQuarantined()) {
                                        if (NetworkHelper.NetworkStatus(InformationFragmentActivity.this)) {
                                            // A false return means no warning dialog was shown,
                                            // either because the file is under the limit or
                                            // because warnings are off, so the download starts
                                            // straight away.
                                            if (!showDownloadingFilesWarningIfNeeded(
                                                    fileInfo.getSize(), new ButtonClickCallback() {

                                                        @Override
                                                        public void onButtonClick(FileInfo file) {
                                                            startDownload(fileInfo.getFileId(), fileInfo.getName(), "EXPORT");
                                                        }

                                                        @Override
                                                        public void isOffline() {
                                                        }
                                                    }, fileInfo.getName())) {
                                                startDownload(fileInfo.getFileId(), fileInfo.getName(), "EXPORT");
                                            }
                                        } else {
                                            // With no network, the decision is left to the
                                            // caller's callback.
                                            if (callback != null) {
                                                callback.isOffline();
                                            }
                                        }
                                    } else {

                                        fileInfo.getDateModified();
                                        String message = String.format(
                                                getString(R.string.theFileHasQuarantined),
                                                DateHelper.FromString(fileInfo.getDateModified()));
                                        InformationFragmentActivity.this
                                                .setErrorNotice(message);
                                    }
                                } else {
                                    InformationFragmentActivity.this
                                            .setErrorNotice("Is not authorized to download a file");
                                }

                            }
                        } else {
                            InformationFragmentActivity.this
                                    .setErrorNotice("Is not authorized to read a file");
                        }
                        break;
                    // View inside the app. A cached file is passed to callback.onButtonClick,
                    // which decides how to display it. Otherwise it is downloaded in VIEW mode
                    // under the same permission, network and size-warning rules as open-in.
                    case R.id.btnViewFileContent:

                        if (listener != null) {
                            listener.dialogDissmiss();
                        }
                        dialog.dismiss();
                        if (EffectivePermission.isRead(fileInfo)) {
                            if (mFileSystem.isFileOpenable(fileInfo.getFileId())) {
                                if (callback != null) {

                                    callback.onButtonClick(fileInfo);
                                }
                            } else {
                                if (EffectivePermission.isDownload(fileInfo)) {
                                    if (NetworkHelper.NetworkStatus(InformationFragmentActivity.this)) {
                                        if (!showDownloadingFilesWarningIfNeeded(
                                                fileInfo.getSize(), new ButtonClickCallback() {

                                                    @Override
                                                    public void onButtonClick(FileInfo file) {
                                                        startDownload(fileInfo.getFileId(), fileInfo.getName(), "VIEW");
                                                    }

                                                    @Override
                                                    public void isOffline() {
                                                    }
                                                }, fileInfo.getName())) {
                                            startDownload(fileInfo.getFileId(), fileInfo.getName(), "VIEW");
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.isOffline();
                                        }
                                    }
                                } else {
                                    InformationFragmentActivity.this
                                            .setErrorNotice("Is not authorized to download a file");
                                }
                            }
                        } else {
                            InformationFragmentActivity.this
                                    .setErrorNotice("Is not authorized to read a file");
                        }

                        break;
                    // Opens a new message that has the item attached. Files and folders travel in
                    // separate string lists, each built from fileInfo.toString().
                    case R.id.btnMessage:
                        if (listener != null) {
                            listener.dialogDissmiss();
                        }
                        dialog.dismiss();
                        if (EffectivePermission.isDistribute(fileInfo)) {
                            ArrayList<String> files = new ArrayList<String>();
                            ArrayList<String> folders = new ArrayList<String>();
                            if (fileInfo.isFile()) {
                                files.add(fileInfo.toString());
                            } else {
                                folders.add(fileInfo.toString());
                            }
                            Intent intent_message = new Intent(
                                    InformationFragmentActivity.this,
                                    NewEmailActivity.class);

                            intent_message.putStringArrayListExtra("files",
                                    files);
                            intent_message.putStringArrayListExtra("folders",
                                    folders);

                            InformationFragmentActivity.this.startActivityForResult(
                                    intent_message,
                                    Contants.NEW_MESSAGE.NEW_MESSAGE);
                        } else {
                            InformationFragmentActivity.this
                                    .setErrorNotice("Is not authorized to send a file(s)");
                        }
                        break;
                    // The dialog stays open here. The Handler is created on the UI thread, so
                    // onFavoriteFinish can post the star update back to it.
                    case R.id.btnFavorite:
                        final Handler timer = new Handler();
                        mThruServiceHelper.setFileFolderInFavorite(timer,
                                InformationFragmentActivity.this,
                                fileInfo.getFileId(), true);

                        break;
                    // Needs modify permission and opens the description screen on its description
                    // fragment.
                    case R.id.btnEdit:
                        if (listener != null) {
                            listener.dialogDissmiss();
                        }
                        dialog.dismiss();
                        if (EffectivePermission.isModify(fileInfo)) {
                            Intent editActivity = new Intent(
                                    InformationFragmentActivity.this,
                                    FileDescriptionActivity.class);
                            editActivity.putExtra("fileId", fileInfo.getFileId());
                            editActivity.putExtra("position", Contants.FRAGMENT.DESCRIPTION_FRAGMENT);
                            startActivity(editActivity);
                        } else {
                            InformationFragmentActivity.this
                                    .setErrorNotice("Is not authorized to modify a file");
                        }
                        break;
                    // Needs delete permission. Files and folders use different service calls.
                    case R.id.btnTrash:
                        if (listener != null) {
                            listener.dialogDissmiss();
                        }
                        dialog.dismiss();
                        if (EffectivePermission.isDelete(fileInfo)) {
                            if (fileInfo.isFile()) {
                                mThruServiceHelper
                                        .deleteFileInformation(fileInfo
                                                .getFileId());
                            } else {
                                mThruServiceHelper
                                        .deleteFolderInformation(fileInfo
                                                .getFileId());
                            }
                        } else {
                            InformationFragmentActivity.this
                                    .setErrorNotice("Is not authorized to delete a file or folder");
                        }
                        break;
                }
            }
        };

        rootView.findViewById(R.id.btnOpenIn).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.btnViewFileContent).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.btnMessage).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.btnFavorite).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.btnEdit).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.btnTrash).setOnClickListener(onClickListener);
        // dismiss() does not fire a cancel listener, so this only covers the back key or a touch
        // outside the dialog. Every button path calls dialogDissmiss itself.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.dialogDissmiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Copies the cached file to external storage on a worker thread and opens it with an
     * ACTION_VIEW intent. It records the file id under "file_editing", so that onResume can offer
     * to upload changes later.
     */
    public void exportFile(final String fileid) {
        // Allowed only when the mobile settings for the "Server" entry enable opening in another
        // application. Otherwise a red notice is shown.
        if (mAuthorizationManager
                .getMobileSettings(mApp.getServer("Server")).getEnableOpenInAnotherApplication()) {
            mPrefix = getString(R.string.exporting);
            setRefreshing(mPrefix, MessageType.EXPORTING_DATA, true);
            // Created on the calling thread, which is the UI thread for the click and result
            // paths. The worker posts its UI work through it.
            final Handler timer = new Handler();

            class ExportFile extends Thread {
                @Override
                public void run() {

                    final File fileStored = mFileSystem.writeToSdCard(fileid, Environment
                            .getExternalStorageDirectory(), true);
                    // Only a stored copy with no cancel from the banner close button records the
                    // edit key and launches the viewer. Otherwise the banner is simply closed.
                    if (fileStored != null && !CacheDBHelper.CANCEL_EXPORT_FILE) {
                        SharedPreferences sha = InformationFragmentActivity.this
                                .getSharedPreferences(
                                        InformationFragmentActivity.this.SHARED_PREFS, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sha.edit();
                        editor.putString("file_editing", fileid);
                        editor.commit();

                        timer.post(new Runnable() {
                            @Override
                            public void run() {
                                DiscardMessage();
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(fileStored),
                                        FileUtils.getMimeType(mActivity,
                                                fileStored));

                                // Request code 155 is not handled in onActivityResult here, so the
                                // returned result goes to the superclass.
                                startActivityForResult(intent,
                                        155);
                            }
                        });
                    } else {
                        timer.post(new Runnable() {
                            @Override
                            public void run() {
                                DiscardMessage();
                            }
                        });
                    }

                }
            }

            new ExportFile().start();
        } else {
            InformationFragmentActivity.this
                    .setErrorNotice("You are not part of the distribution group");
        }
    }


    /**
     * Opens the in-app viewer that matches the extension: images, plain text or HTML. It needs
     * read permission on the stored file info and shows a toast for any other type.
     */
    public void openFile(String fileId, String name) {
        FileInfo info = mApp.getCurrentUserDataBase().getFileOrFolderInfo(
                fileId);
        if (EffectivePermission.isRead(info)) {
            String extension = name.substring(name.lastIndexOf(".") + 1);
            if ((extension.equalsIgnoreCase("png")
                    || extension.equalsIgnoreCase("jpg") || extension
                    .equalsIgnoreCase("jpeg"))) {

                Intent intent = new Intent(this, ImageViewerActivity.class);
                intent.putExtra("fileId", fileId);
                startActivity(intent);

            } else if (extension.equalsIgnoreCase("txt")) {
                Intent intent = new Intent(this, TextViewerActivity.class);
                intent.putExtra("fileId", fileId);
                startActivity(intent);

            } else if (extension.equalsIgnoreCase("html")
                    || extension.equalsIgnoreCase("htm")) {
                Intent intent = new Intent(this, HTMLViewrActivity.class);
                intent.putExtra("fileId", fileId);
                startActivity(intent);
            } else {
                Toast.makeText(this,
                        getString(R.string.fileTypeNotSupportedForPreview),
                        Toast.LENGTH_SHORT).show();

            }
        } else {
            InformationFragmentActivity.this
                    .setErrorNotice("read permission");
        }

    }

    /**
     * Handles only the file chooser result. It takes the first chosen file and exports the id
     * passed back in the FILEID extra. Every other request code goes straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case Contants.FILE_CHOOSER.FILE_CHOOSER:

                if (resultCode == RESULT_OK) {
                    @SuppressWarnings("unchecked")
                    List<File> files = (List<File>) data
                            .getSerializableExtra(FileChooserActivity._Results);
                    // Only the first entry is used, even if the chooser returns several files.
                    File file = files.get(0);
                    if (file != null) {
                        String id_last_location = data.getStringExtra("FILEID");
                        if (id_last_location != null) {
                            exportFile(id_last_location);

                        }

                    }
                }
                break;
        }
        // Hands the results of requests a fragment started on to that fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty hook that subclasses can override.
     */
    protected void finishedUploadRefreshNeeded() {

    }




    // interfaceAuthorizationManager

    @Override
    public void onFinishLogoutAuthorizationManager() {
        // Goes back to the login screen, clearing activities above it, and stops the session
        // validation service.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Intent checkSessionService = new Intent(
                mApp, ValidationService.class);
        stopService(checkSessionService);
    }

    @Override
    public void onFinishLoginAuthorizationManager(SessionRequest session,
                                                  int errorCode) {
    }

    /**
     * A check that reports no valid login ends the session through logout.
     */
    @Override
    public void onFinishCheckAuthorizationManager(boolean isLogin) {
        if (!isLogin) {
            mAuthorizationManager.logout();
        }

    }

    @Override
    public void onFinishChangePasswordManager(ErrorHelper error) {

    }

    public String getSessionError()
    {
        return mSessionError;
    }
    public void setSessionError(String t)
    {
        mSessionError = t ;
    }


    /**
     * Drawer navigation. Screens that are not the parent start the target and then finish
     * themselves, so the back stack does not grow. The parent stays below the new screen.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.logoutView:
                mAuthorizationManager.logout();
                break;
            case R.id.settingsView:
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivityForResult(settings, Contants.SETTINGS_ACTIVITY.SETTINGS_ACTIVITY);

                if (!isParentActivity()) {
                    this.finish();

                }
                break;
            case R.id.myFoldersView:
                // A child cannot show the home folder itself, so it saves a flag for the parent
                // and finishes. The parent closes the drawer and calls its showHomeFolder hook.
                if (!isParentActivity()) {
                    mAuthorizationManager.saveShowHome(true);
                    this.finish();
                } else {
                    mDrawerLayout.closeDrawer(mLeft_drawer);
                    showHomeFolder();
                }
                break;
            case R.id.favoritesView:
                Intent favoritesIntent = new Intent(this, FavoritesListActivity.class);
                startActivityForResult(favoritesIntent,
                        Contants.FAVORITES.FAVORITES_ACTIVITY);
                if (!isParentActivity()) {
                    this.finish();

                }

                break;
            case R.id.sentEmailsView:
                Intent emailIntent = new Intent(this, ThruEmailActivity.class);
                startActivityForResult(emailIntent,
                        1);
                if (!isParentActivity()) {
                    this.finish();

                }
                break;
            case R.id.transfersView:
                Intent transfers = new Intent(this, TransferActivity.class);
                startActivityForResult(transfers, Contants.TRANSFER_ACTIVITY.TRANSFER_ACTIVITY);
                if (!isParentActivity()) {
                    this.finish();

                }
                break;
        }
    }

    /**
     * Empty hook that the parent screen overrides to show the root folder.
     */
    public void showHomeFolder() {

    }

    /**
     * Final, so the drawer is always disabled. Subclasses add their own controls through the
     * disableButtons hook.
     */
    public final void disableAllSideMenu() {

        findViewById(R.id.logoutView).setEnabled(false);
        findViewById(R.id.settingsView).setEnabled(false);
        findViewById(R.id.transfersView).setEnabled(false);
        findViewById(R.id.sentEmailsView).setEnabled(false);
        findViewById(R.id.myFoldersView).setEnabled(false);
        findViewById(R.id.favoritesView).setEnabled(false);
        disableButtons();
    }

    /**
     * Mirror of disableAllSideMenu, called from DiscardMessage, with enableButtons as the subclass
     * hook.
     */
    public final void enableAllSideMenu() {

        findViewById(R.id.logoutView).setEnabled(true);
        findViewById(R.id.settingsView).setEnabled(true);
        findViewById(R.id.transfersView).setEnabled(true);
        findViewById(R.id.sentEmailsView).setEnabled(true);
        findViewById(R.id.myFoldersView).setEnabled(true);
        findViewById(R.id.favoritesView).setEnabled(true);
        enableButtons();

    }

    public void disableButtons() {
    }

    public void enableButtons() {

    }

    /**
     * True only for VISIBLE. Both INVISIBLE and GONE count as hidden.
     */
    public boolean isVisibleBadgeTransfer() {
        boolean visible = false;
        switch (mBadge_transfer.getVisibility()) {

            case View.VISIBLE:
                visible = true;
                break;
        }
        return visible;
    }

    public void onClickSpecial(View v, String tag) {

    }

    /**
     * Shows a size warning when the user's limit is set, the file is larger and warnings are
     * active. It returns true only when the dialog was shown, in which case the OK button calls
     * the callback with null instead of the caller acting.
     */
    public boolean showDownloadingFilesWarningIfNeeded(final long fileSize,
                                                       final ButtonClickCallback callbak, String fileName) {
        ThruApplication mApp = (ThruApplication) getApplication();
        boolean result;
        LocalSettings ls = mAuthorizationManager.getLocalSettings(mApp
                .getServerRoot(), mApp.getUserName());
        // The limit is stored in megabytes. For example, 10 gives 10485760 bytes, so a 20 MB file
        // triggers the check.
        long bytesSize = ls.getWarnOnDownload() * 1024L * 1024L;
        // A limit of 0 or less disables the check, because bytesSize must be positive.
        if (bytesSize > 0 && bytesSize < fileSize) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message;
            // A message without the file name is used when no name is given.
            if (fileName == null) {

                message = String.format(getString(R.string.theFileIsBiggerThatTheLimitYouSpecify), "" + ls.getWarnOnDownload());

            } else {
                message = String.format(getString(R.string.theFileIsBiggerThanTheLimit), fileName, "" + ls.getWarnOnDownload());
            }
            if (ls.isWarnOnDowloadActive()) {

                builder.setTitle(R.string.warning)
                        .setIcon(R.drawable.ic_warning)
                        .setMessage(
                                message)

                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        callbak.onButtonClick(null);

                                    }
                                });
                builder.show();
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }


    /**
     * Called with the Handler created in the favorite click. Posting keeps the star update on the
     * thread that created that Handler.
     */
    @Override
    public void onFavoriteFinish(int code, boolean favorite, Handler timer,
                                 String message) {
        timer.post(new ActulizeFavoriteView(code, favorite, message));
    }

    /**
     * Sets the dialog's star to the new favorite state after a successful request, or shows the
     * server message as an error notice otherwise.
     */
    class ActulizeFavoriteView implements Runnable {
        private boolean mFavorite;
        private int mCode;
        private String mMessage;

        public ActulizeFavoriteView(int code, boolean set, String message) {
            this.mFavorite = set;
            mCode = code;
            mMessage = message;
        }

        @Override
        public void run() {
            if (mCode == ThruServiceConstants.RESPONSE_CODE) {
                if (this.mFavorite) {
                    mFavoriteView
                            .setImageResource(R.drawable.ic_action_favorites_selected);

                } else {
                    mFavoriteView
                            .setImageResource(R.drawable.ic_action_favorite);
                }
            } else {
                setErrorNotice(mMessage);
            }
        }
    }

    @Override
    public void showCertificateError(JSONObject jObj) {

    }

    public void needMoreElements() {
    }

    /**
     * The ordinal of each constant is saved in the instance-state bundle, so new constants must go
     * at the end to keep old saved states readable.
     */
    public enum MessageType {
        NONE, ERROR, SUCESS, INFORMATION, REFRESHING, LOADING_DATA, EXPORTING_DATA, DELETING
    }

    /**
     * Tells the drawer handler whether this screen is the root of the navigation. It must return
     * true only for the screen that stays open under the others.
     */
    protected abstract boolean isParentActivity();
}
