package com.jalledex.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationActivity;
import com.jalledex.app.db.CacheDBHelper;
import com.jalledex.app.encrypt.HashMethods;
import com.jalledex.app.helper.ErrorHelper;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.rest.resource.SessionRequest;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.security.EncryptionManager;
import com.jalledex.app.service.ValidationService;
import com.jalledex.app.utils.AlertDialogManager;
import com.jalledex.app.utils.Contants;
import com.thruincandroid.application.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends InformationActivity implements View.OnClickListener,
		AuthorizationManager.AuthorizationManagerListener, AuthorizationManager.DialogHelper {

	private CheckBox mEntryRemember;
	private EditText mEntryUser;
	private EditText mEntryPassword;
	private EditText mEntryServer;
	private AuthorizationManager mAuthorizationManager;
	private Context mContext;
	private ThruApplication mApp;
	private boolean mNetwork;	
	EncryptionManager encryptionManager;
	static ProgressDialog mProgressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, so it comes ahead of
		// setContentView. Here both calls also precede super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activty);
		super.onCreate(savedInstanceState);

		mApp = ((ThruApplication) getApplicationContext());
		mEntryUser = (EditText) findViewById(R.id.username);
		mEntryPassword = (EditText) findViewById(R.id.passwordLogin);
		mEntryServer = (EditText) findViewById(R.id.thruSever);
		mEntryRemember = (CheckBox) findViewById(R.id.rememberMe);
		mNetwork = NetworkHelper.NetworkStatus(this);
		// This first manager has no session. It is used to read the saved server and store
		// settings, then destroyed and replaced once a session is built.
		mAuthorizationManager = new AuthorizationManager(this);
				
		String serv = mAuthorizationManager.getServer();
		if (serv != null && !serv.equals("")) {
			mEntryServer.setText(serv);
		} else {
			mEntryServer.setText("https://");
		}
		
		findViewById(R.id.signInButton).setOnClickListener(this);
		findViewById(R.id.forgotPassword).setOnClickListener(this);
		findViewById(R.id.forgotUsername).setOnClickListener(this);

		mContext = this;
		
		encryptionManager = EncryptionManager.factory(mContext);

		
		// Remembered credentials are copied into the form and the checkbox is ticked, so the
		// visible fields match what is sent in this automatic attempt.
		if (encryptionManager.stored()) {
			// Use the stored user and password to log in
			mApp.setServer(encryptionManager.getServer().trim());
			mAuthorizationManager.setServer(encryptionManager.getServer().trim());
			mAuthorizationManager.saveUserName(encryptionManager.getUser());
			mAuthorizationManager.destroy();

			SessionRequest session = new SessionRequest();

			mEntryUser.setText(encryptionManager.getUser());
			session.setUserName(encryptionManager.getUser());
			
			mEntryPassword.setText(encryptionManager.getPassword());
			session.setPassword(encryptionManager.getPassword());
			
			mEntryRemember.setChecked(true);
			// The application id and client version are set the same way here, in onClick and in
			// the certificate dialog; keep all three in step.
			session.setApplicationId("YOUR_APPLICATION_ID");
			session.setClientVersion("1.0");
			mAuthorizationManager = new AuthorizationManager(this, session);
		}
		
	}
	
	  @Override
	  protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The static AuthorizationManager.LOGIN_DIALOG_STATUS flag is saved under "DIALOG", so
		// onRestoreInstanceState can reshow the progress dialog after the activity is recreated.
		outState.putBoolean("DIALOG", AuthorizationManager.LOGIN_DIALOG_STATUS);
	  }
	  
	  @Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			boolean status = savedInstanceState.getBoolean("DIALOG");
			
			if (status) {
				showProgressDialog();
			} 
		}
	
	@Override
	public void showProgressDialog() {
		
		// A new dialog is only created when none is showing, so repeated calls never stack
		// dialogs. The field is static and so can refer to a dialog from an earlier instance.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = new ProgressDialog(LoginActivity.this);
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
	protected void onResume() {
		// show an error passed in by the starting intent
		if (getIntent().hasExtra("ERROR")) {
			// The check runs on every resume, so the same ERROR notice reappears for as long as
			// the starting intent keeps the extra.
			setErrorNotice(getIntent().getStringExtra("ERROR"));
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case (R.id.signInButton):
			if (!mEntryServer.getText().toString().equals("")) {
				if (mEntryServer.getText().toString().startsWith("https://")) {
					
					// Save server into preferences
					mApp.setServer(mEntryServer.getText().toString().trim());
					mAuthorizationManager.setServer(mEntryServer.getText().toString().trim());
					mAuthorizationManager.saveUserName(mEntryUser.getText().toString());
					mAuthorizationManager.destroy();

					SessionRequest session = new SessionRequest();
					session.setUserName(mEntryUser.getText().toString());
					session.setPassword(mEntryPassword.getText().toString());
					session.setApplicationId("YOUR_APPLICATION_ID");
					session.setClientVersion("1.0");
					mAuthorizationManager = new AuthorizationManager(this, session);
					if (mEntryRemember.isChecked()) {
						// saveCredentials takes its arguments as password, user, server.
						encryptionManager.saveCredentials(mEntryPassword.getText().toString(), mEntryUser.getText().toString(), mEntryServer.getText().toString());
					} else {
						encryptionManager.deleteCredentials();
					}
				} else {
					AlertDialogManager alert = new AlertDialogManager();
					String msg; 
					if (mEntryServer.getText().toString().startsWith("http://")) {
						msg = getString(R.string.http_server_not_valid);
					} else {
						msg = getString(R.string.servernotvalid);
					}
					alert.showAlertDialog(LoginActivity.this,
							getString(R.string.loginfailed), msg, false);
				}
			} else {
				AlertDialogManager alert = new AlertDialogManager();
				alert.showAlertDialog(LoginActivity.this,
						getString(R.string.loginfailed), getString(R.string.serverfailed), false);
			}
			break;
		case (R.id.forgotUsername):
			// mNetwork is read once in onCreate, so a connection change after start is not seen
			// here.
			if (mNetwork) {
				Intent intent = new Intent(this,
						HTMLFullViewerActivity.class);
				// The page URL is the trimmed server text plus a fixed path. The request code
				// equals the TYPE extra, but onActivityResult does not look at the request code.
				intent.putExtra("URL", mEntryServer.getText()
						.toString().trim() + "/Mobile/Account/ForgotUserName");
				intent.putExtra("TYPE", Contants.FORGOT.USER_NAME);
				startActivityForResult(intent, Contants.FORGOT.USER_NAME);
			} else {
				setErrorNotice(getString(R.string.network_outage));
			}
			break;
		case (R.id.forgotPassword):
			if (mNetwork) {
				Intent intent = new Intent(this,
						HTMLFullViewerActivity.class);
				intent.putExtra("URL", mEntryServer.getText()
						.toString().trim() + "/Mobile/Account/ForgotPassword");
				intent.putExtra("TYPE", Contants.FORGOT.PASSWORD);
				startActivityForResult(intent, Contants.FORGOT.PASSWORD);
			} else {
				setErrorNotice(getString(R.string.network_outage));
			}
			break;
		}
	}

	@Override
	public void onFinishLoginAuthorizationManager(SessionRequest session,
			int errorCode) {

		// Only codes 0, ERROR_PASSWORD, 7048, 7049 and 201 have a branch. Any other code leaves
		// the form as it is, with nothing done here.
		if (errorCode == 0) {
			
			DiscardMessage();
			mAuthorizationManager.setServer(mEntryServer.getText().toString()
					.trim());
			((ThruApplication) getApplication())
					.setAuthorizationManager(mAuthorizationManager);
			((ThruApplication) getApplication()).setUser(session.getUser());
			((ThruApplication) getApplication()).setPassword(session
					.getPassword());

			// Without an "option" extra this is a plain sign-in. The phone or tablet explorer is
			// chosen from the isTablet resource, and this activity is not finished.
			if (!getIntent().hasExtra("option")) {

				// Display main activity.
				Intent i = null;
				if (!getResources().getBoolean(R.bool.isTablet)) {
					i = new Intent(LoginActivity.this,
							FileExplorerFragmentActivity.class);
				} else {
					i = new Intent(LoginActivity.this,
							FileExplorerTabletActivity.class);
				}

				startActivity(i);
			} else {

				// Display Upload file activity
				int option = getIntent().getIntExtra("option", 1);
				if (mAuthorizationManager.getDoNotShowUploadAlert()
						|| option == 1) {
					
					Intent subactivity = new Intent(LoginActivity.this,
							ExternalApplicationActivity.class);
					subactivity.putExtra("option", getIntent().getIntExtra(
							"option", 1));
					subactivity.putExtras(getIntent());
					subactivity.setAction(getIntent().getAction());
					startActivity(subactivity);
					finish();
				} else {
					Intent subactivity = new Intent(LoginActivity.this,
							UploadHelpActivity.class);
					subactivity.putExtra("option", getIntent().getIntExtra(
							"option", 1));
					subactivity.putExtras(getIntent());
					subactivity.setAction(getIntent().getAction());
					startActivity(subactivity);
					finish();
				}

			}

			// The validation service starts after both the explorer path and the upload path.
			Intent serviceIntent = new Intent(mApp, ValidationService.class);
			startService(serviceIntent);

		} else if (errorCode == mAuthorizationManager.ERROR_PASSWORD
				|| errorCode == 7048
				|| errorCode == 7049) {

			((ThruApplication) getApplication()).setUser(session.getUser());
			((ThruApplication) getApplication()).deleteAllDb();
			// Password-type failures set the user, delete all local databases, and remove that
			// server and user's stored preferences.
			mAuthorizationManager.DeleteSharedPreferences(mEntryServer
					.getText().toString().trim(), session.getUser());
			
			mEntryUser.setText("");
			mEntryPassword.setText("");
			mEntryServer.setText("");
			mEntryServer.requestFocus();
			
		} else if (errorCode == 201) {
			
				// Fall back to the local database if its key still matches
				String name = HashMethods.getSha1FromString(mEntryServer.getText()
						.toString().trim()
						+ mEntryUser.getText().toString());
				
				File file = ((ThruApplication) getApplication())
						.getDatabasePath(name);
				
				if (file.exists()) {
					
					// The database opens with the password the application holds, so that is the
					// typed one here; a database that refuses it is kept as it is.
					((ThruApplication) getApplication()).setUser(session
							.getUser());
					((ThruApplication) getApplication())
							.setPassword(session.getPassword());
					FileSystemInterface mFileSystem = new CacheDBHelper(mApp, name,
							mEntryPassword.getText().toString(), mEntryUser.getText().toString());

					// When the key test passes, the flow continues as a sign-in but always opens
					// the explorer, even if the intent carries an "option" extra.
					if (mFileSystem.testKey()) {
						
						DiscardMessage();
						mAuthorizationManager.setServer(mEntryServer.getText()
								.toString().trim());
						((ThruApplication) getApplication())
								.setAuthorizationManager(mAuthorizationManager);

						Intent i;
						if (!getResources().getBoolean(R.bool.isTablet)) {
							i = new Intent(LoginActivity.this,
									FileExplorerFragmentActivity.class);
						} else {
							i = new Intent(LoginActivity.this,
									FileExplorerTabletActivity.class);
						}

						Intent serviceIntent = new Intent(mApp,
								ValidationService.class);
						startService(serviceIntent);

						startActivity(i);

					} else {
						((AuthorizationManager.AuthorizationManagerListener) mContext)
								.setErrorNotice(mContext
										.getString(R.string.server_unavailable));
					}
				} else {
					((AuthorizationManager.AuthorizationManagerListener) mContext)
							.setErrorNotice(mContext
									.getString(R.string.server_unavailable));
				}

			}
	}

	@Override
	public void onFinishLogoutAuthorizationManager() {
		// not used in this view
	}

	@Override
	public void onFinishCheckAuthorizationManager(boolean valid) {
		// not used in this Activity
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Any RESULT_OK from either forgot page shows the same notice.
			setSuccessNotice("The message has been sent");
		}
	}

	@Override
	public void onFinishChangePasswordManager(ErrorHelper serverError) {
		// not useful in this activity.
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is static, so cancelling it here keeps a dialog tied to this activity's
		// window from staying up after the activity is gone.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
	}
	
	/**
	 * Shows a certificate warning dialog to the user, so she can decide if it
	 * is valid or not.
	 * 
	 * If the user accepts, the certificate is stored along the server address
	 * and the user name, and a new session is started.
	 * 
	 * @param object server answer requiring the user's attention
	 */
	@Override
	public void showCertificateError(final JSONObject object) {

		// If the ErrorMessage key is missing, the default "1" is kept. Only the exact text "2"
		// picks the second warning; every other value shows the first.
		String messageId = "1";

		try {
			messageId = object.getString("ErrorMessage");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String message = null;

		if (messageId.equals("2")) {
			message = getString(R.string.DoYouWantToTrust2);
		} else {
			message = getString(R.string.DoYouWantToTrust1);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

		builder.setTitle(R.string.warning)
				.setIcon(R.drawable.ic_warning)
				.setMessage(message)
				.setNegativeButton(R.string.dialog_login_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								String mCertificate = null;

								try {
									// A missing CERTIFICATE key leaves mCertificate null, and it
									// is passed on as it is.
									mCertificate = object.getString("CERTIFICATE");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// The certificate is stored under the server and user name the
								// current manager holds, which onClick saved before the first
								// attempt, not under the form fields.
								mAuthorizationManager.setCertificate(mAuthorizationManager.getServer(), mAuthorizationManager.getUserName(), mCertificate);

								
								SessionRequest session = new SessionRequest();
								session.setUserName(mEntryUser.getText().toString());
								session.setPassword(mEntryPassword.getText().toString());
								session.setApplicationId("YOUR_APPLICATION_ID");
								session.setClientVersion("1.0");
								// The retry builds a fresh manager from the form values, and the
								// remember-me box is applied the same way as in onClick.
								mAuthorizationManager = new AuthorizationManager(
										mContext, session);
								
								if (mEntryRemember.isChecked()) {
									encryptionManager.saveCredentials(mEntryPassword.getText().toString(), mEntryUser.getText().toString(), mEntryServer.getText().toString());
								} else {
									encryptionManager.deleteCredentials();
								}
							}
						});
		builder.show();

	}
}
