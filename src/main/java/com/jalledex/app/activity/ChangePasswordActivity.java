/*
 * Screen where the user changes the account password. onClick checks the three fields locally and
 * hands a PasswordInfo to AuthorizationManager.changePassword; the outcome arrives in
 * onFinishChangePasswordManager. On success the local database is rekeyed, the new password is
 * stored, and a new AuthorizationManager is built with a session request; its login callback
 * returns RESULT_OK and finishes. A password error wipes the account's local data and opens
 * LoginActivity, while other errors are shown as a notice.
 */
package com.jalledex.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationActivity;
import com.jalledex.app.helper.ErrorHelper;
import com.jalledex.app.rest.resource.PasswordInfo;
import com.jalledex.app.rest.resource.SessionRequest;
import com.jalledex.app.security.AuthorizationManager;
import com.thruincandroid.application.R;

import org.json.JSONObject;

public class ChangePasswordActivity extends InformationActivity implements View.OnClickListener,
        AuthorizationManager.AuthorizationManagerListener, AuthorizationManager.DialogHelper {

    private Context mContext;
    private ThruApplication mApp;
    EditText mCurrentPassword;
    EditText mNewPassword;
    EditText mNewPasswordConfirmation;
    AuthorizationManager mAuthorizationManager;
    /**
     * Static so it outlives a recreated instance; onRestoreInstanceState may show it again, and
     * onDestroy cancels it.
     */
    static ProgressDialog mProgressDialog;
    PasswordInfo mPasswordInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_change_password);

        // Components
        mCurrentPassword = (EditText) findViewById(R.id.currentPassword);
        mNewPassword = (EditText) findViewById(R.id.newPassword);
        mNewPasswordConfirmation = (EditText) findViewById(R.id.newPasswordConfirmation);

        findViewById(R.id.submitChangePassword).setOnClickListener(this);

        // The activity passes itself, since it implements both the listener and the DialogHelper
        // interfaces.
        mAuthorizationManager = new AuthorizationManager(this);
        mApp = (ThruApplication) mContext.getApplicationContext();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitChangePassword:
                // Every field must be non-empty. Only the length is checked, so spaces count as
                // input.
                if (mCurrentPassword.getText().toString().length() != 0 && mNewPassword.getText().toString().length() != 0 && mNewPasswordConfirmation.getText().toString().length() != 0) {
                    // Exact string comparison; a mismatch never reaches the server.
                    if (mNewPassword.getText().toString().equals(mNewPasswordConfirmation.getText().toString())) {
                        mPasswordInfo = new PasswordInfo();
                        mPasswordInfo.setOldPassword(mCurrentPassword.getText().toString());
                        mPasswordInfo.setNewPassword(mNewPassword.getText().toString());
                        mPasswordInfo.setConfirmPassword(mNewPasswordConfirmation.getText().toString());
                        mAuthorizationManager.changePassword(mPasswordInfo);
                    } else {
                        setErrorNotice(getString(R.string.newPasswordDoesntMatch));
                    }
                } else {
                    setErrorNotice(getString(R.string.completeFieldsAbove));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFinishLoginAuthorizationManager(SessionRequest sessionRequest, int code) {
        // Any login completion, whatever its code, is reported to the caller as a successful
        // change through the RESPONSE extra.
        setResult(RESULT_OK, getIntent().putExtra("RESPONSE", "Change password success"));
        finish();
    }

    @Override
    public void onFinishLogoutAuthorizationManager() {
    }

    @Override
    public void onFinishCheckAuthorizationManager(boolean login) {

    }

    @Override
    public void onFinishChangePasswordManager(ErrorHelper error) {
        // A null error counts as success.
        if (error == null || !error.isError()) {
            // getCurrentUserDataBase opens the database with the currently stored password, so it
            // must run here, before setPassword replaces that password.
            mApp.getCurrentUserDataBase().rekey(mPasswordInfo.getNewPassword());
            // Log-in

            mApp.setPassword(mPasswordInfo.getNewPassword());
            // Copies the resolved server into mServer, so later getServer calls no longer fall
            // back to the authorization manager that is destroyed next.
            mApp.setServer(mApp.getServerRoot());
            mAuthorizationManager.destroy();
            // Set the values for the session which we are going to create
            SessionRequest sessionRequest = new SessionRequest();
            // The user name comes from the stored record, and the password from the request just
            // confirmed.
            sessionRequest.setUserName(mApp.getUserName());
            sessionRequest.setPassword(mPasswordInfo.getNewPassword());
            sessionRequest.setApplicationId(ThruApplication.APPLICATION_ID);
            sessionRequest.setClientVersion(ThruApplication.CLIENT_VERSION);
            // Create session
            mAuthorizationManager = new AuthorizationManager(this,
                    sessionRequest);
        } else {
            // Error 122: drop local data and send the user back to the login screen
            if (error.getErrorcode() == mAuthorizationManager.ERROR_PASSWORD) {
                // Deletes every database for this server and user along with the matching shared
                // preferences, then opens LoginActivity with the server message in the ERROR
                // extra.
                mApp.deleteAllDb();
                mAuthorizationManager.DeleteSharedPreferences(mApp.getServerRoot(), mApp.getUserName());
                Intent loginActivity = new Intent(this, LoginActivity.class);
                // CLEAR_TOP drops any activities stacked above an existing LoginActivity instance.
                loginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                loginActivity.putExtra("ERROR", error.getErrormsg());
                startActivity(loginActivity);
            } else {
                // Any other error is shown inline and the form stays open.
                setErrorNotice(error.getErrormsg());
            }
        }

    }

    /**************************************************/
    /**
     * {@link AuthorizationManager.DialogHelper} implementations
     **************************************************/

    @Override
    public void showProgressDialog() {
        // A new dialog is built only when none is showing, so repeated calls do not stack dialogs.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("Authentication...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    @Override
    public void showCertificateError(JSONObject nServerCertificate) {

    }

    /**************************************************/
    /**
     * Dialog status handling
     **************************************************/

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the shared AuthorizationManager flag, not whether this activity's own dialog is
        // visible.
        savedInstanceState.putBoolean("DIALOG", AuthorizationManager.LOGIN_DIALOG_STATUS);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        boolean dialogState = savedInstanceState.getBoolean("DIALOG");
        if (dialogState) {
            // Shows the dialog again after recreation when an authentication was flagged as
            // running.
            showProgressDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled here so the dialog is not left attached to a destroyed window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

}
