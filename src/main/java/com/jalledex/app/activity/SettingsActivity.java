/*
 * Shows and edits the user's local settings, with account, cache and support actions. onCreate
 * loads LocalSettings from the application, or defaults when there are none, and fills the
 * switches, spinners and number picker from it. Changes live only in the widgets until
 * onBackPressed copies them all into LocalSettings and stores it on the application. The Up button
 * also goes through onBackPressed. Button clicks are handled in onClick. A finished logout arrives
 * through onFinishLogoutAuthorizationManager, which opens the login screen.
 */
package com.jalledex.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.encrypt.HashMethods;
import com.jalledex.app.helper.ErrorHelper;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.rest.resource.LocalSettings;
import com.jalledex.app.rest.resource.SessionRequest;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.service.ValidationService;
import com.jalledex.app.utils.Contants;
import com.thruincandroid.application.R;

import de.ankri.views.Switch;

import java.io.File;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONObject;

public class SettingsActivity extends InformationFragmentActivity implements
		AuthorizationManager.AuthorizationManagerListener {
	private AuthorizationManager mAuthorizationManager;
	private ThruApplication mApp;
	private TextView mLogout;
	private Button mClear;
	private Button mSupport;
	private Switch mKeepPartiallyUploadedFiles;
	private Switch mDownloadWarningActive;
	private Switch mPauseDownloadsAndUploadsIn3G;
	private Spinner mUploadExistingFileToTheServer;
	private Spinner mMessageTemplateSetting;
	private LocalSettings mLocalSettings;
	/**
	 * Threshold for the download warning, held to 0 to 10000 in onCreate.
	 */
	NumberPicker mNpWarn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		mAuthorizationManager = new AuthorizationManager(this);
		mApp = (ThruApplication) getApplication();
		// Must follow the mApp assignment, because setCacheSize reads the server and user name
		// from it.
		setCacheSize();
		mLocalSettings = mApp.getLocalSettings();
		// With no stored settings, defaults are shown, and they are stored on the application when
		// the user goes back.
		if(mLocalSettings == null)
			mLocalSettings = new LocalSettings();
		((TextView) findViewById(R.id.usernameName)).setText(mApp.getUserName());
		((TextView) findViewById(R.id.serverName)).setText(mApp
				.getServerPath());
		findViewById(R.id.changePasswordlbl).setOnClickListener(this);
		mLogout = (TextView) findViewById(R.id.logoutLbl);
		mLogout.setOnClickListener(this);

		mClear = (Button) findViewById(R.id.cacheButton);
		mClear.setOnClickListener(this);

		mSupport = (Button) findViewById(R.id.supportButton);
		mSupport.setOnClickListener(this);
		mKeepPartiallyUploadedFiles = (Switch) findViewById(R.id.switchKeepPartiallyUploadedFiles);
		mDownloadWarningActive = (Switch) findViewById(R.id.switchEnableWarnOnDownload);
		mDownloadWarningActive.setChecked(mLocalSettings.isWarnOnDowloadActive());
		mPauseDownloadsAndUploadsIn3G = (Switch) findViewById(R.id.switchPauseDownloadsAndUploadsIn3G);
		mNpWarn = (NumberPicker) findViewById(R.id.npWarn);
		mUploadExistingFileToTheServer = (Spinner) findViewById(R.id.spinnerUploadExistingFileToTheServer);
		mMessageTemplateSetting = (Spinner) findViewById(R.id.spinnerMessageTemplateOptions);
		mKeepPartiallyUploadedFiles.setChecked(mLocalSettings.isKeepPartiallyUploaded());
		mPauseDownloadsAndUploadsIn3G.setChecked(mLocalSettings.isPauseDownloadsUploadsIn3G());
		// Spinner positions are stored as plain indexes; for the message template, index 0 makes
		// SendMailTabActivity send the HTML template.
		mUploadExistingFileToTheServer.setSelection(mLocalSettings.getUploadFileExistent());
		mMessageTemplateSetting.setSelection(mLocalSettings.getMessageTemplate());
		mNpWarn.setMinValue(0);
		mNpWarn.setMaxValue(10000);
		mNpWarn.setValue(mLocalSettings.getWarnOnDownload());
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides a soft keyboard the picker may have brought up.
		imm.hideSoftInputFromWindow(mNpWarn.getWindowToken(), 0);
		// Show the Up button in the action bar.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	/**
	 * Finds the cache database by the SHA-1 of server plus user name and shows its size in MB in
	 * place of the "?" in the cachesize string. For example, 3145728 bytes / 1048576 = 3.0, shown
	 * as "3.00 MB". String.format uses the default locale, so the decimal mark may be a comma.
	 */
	private void setCacheSize() {
		String dbName = HashMethods.getSha1FromString(mApp.getServer() + mApp.getUserName());
		File dbFile = ((ThruApplication) getApplication()).getDatabasePath(dbName);
		String current_size;
		if (dbFile.exists()) {
			double size = dbFile.length() / 1048576d;
			current_size = String.format("%.2f MB", size);
		} else current_size = "0 MB";
		((TextView) findViewById(R.id.cacheText)).setText(getString(
				R.string.cachesize).replace("?", current_size));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true, and other items go to the base class.
		switch (item.getItemId()) {
		case R.id.menu_about:
			Intent aboutActivity = new Intent(
					this,
					AboutActivity.class);
			startActivity(aboutActivity);
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	protected boolean isParentActivity() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// The base class sees every click first.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.logoutLbl:
			// Navigation happens later, in onFinishLogoutAuthorizationManager.
			if (mAuthorizationManager != null)
				mAuthorizationManager.logout();

			break;
		case R.id.changePasswordlbl:
			Intent changePasswordIntent = new Intent(
					this,
					ChangePasswordActivity.class);
			// The outcome comes back in onActivityResult under PASSWORD_ID.
			startActivityForResult(changePasswordIntent, Contants.CHANGE_PASSWORD.PASSWORD_ID);
			break;
		case R.id.cacheButton:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning)
					.setIcon(R.drawable.ic_warning)
					.setMessage(getString(R.string.confirmDelete))
					.setNegativeButton(R.string.dialog_login_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.cancel();
								}
							})
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// The size is read again after the delete, so the label shows
									// the new value, and the caller gets RESULT_OK.
									mApp.deleteCacheDb();
									setCacheSize();
									setResult(Activity.RESULT_OK,getIntent());

								}
							});
			builder.show();

			break;
		case R.id.supportButton:
			Intent supportIntent = new Intent(Intent.ACTION_SEND);
			supportIntent.setType("text/plain");
			// Support address and subject come from string resources, with no chooser.
			supportIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { getString(R.string.sendEmailEmail) });
			supportIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.mobileSupportRequest));
			startActivity(supportIntent);
			break;
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Settings are saved only on this path; leaving the screen any other way keeps the old
		// values.
		mLocalSettings.setKeepPartiallyUploaded(mKeepPartiallyUploadedFiles.isChecked());
		mLocalSettings.setPauseDownloadsUploadsIn3G(mPauseDownloadsAndUploadsIn3G.isChecked());
		mLocalSettings.setWarnOnDownload(mNpWarn.getValue());
		mLocalSettings.setUploadFileExistent(mUploadExistingFileToTheServer.getSelectedItemPosition());
		mLocalSettings.setMessageTemplate(mMessageTemplateSetting.getSelectedItemPosition());
		mLocalSettings.setWarnOnDowloadActive(mDownloadWarningActive.isChecked());
		mApp.setLocalSettings(mLocalSettings);
		
		// With the 3G pause on and no Wi-Fi, all downloads and uploads are paused at once, not
		// only on the next network change.
		if(mPauseDownloadsAndUploadsIn3G.isChecked()){
			if(!NetworkHelper.WifiNetworkStatus(this)){
				ThruServiceHelper mThruServiceHelper = ThruServiceHelper.getInstance(this);
				mThruServiceHelper.DownloadAllPause();
				mThruServiceHelper.UploadAllPause();
				
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onFinishLoginAuthorizationManager(SessionRequest resource,
			int errorCode) {

	}

	@Override
	public void onFinishLogoutAuthorizationManager() {
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP removes screens stacked above an existing login screen, so back from login
		// does not return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// The validation service is stopped after the login screen is started.
		stopService(new Intent(this, ValidationService.class));
	}

	@Override
	public void onFinishCheckAuthorizationManager(boolean result) {

	}

	@Override
	public void onFinishChangePasswordManager(ErrorHelper status) {

	}

	@Override
	public void errorRecived(int errorcode, String resultMessage) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Contants.CHANGE_PASSWORD.PASSWORD_ID:
			if (resultCode == Activity.RESULT_OK) {
				// On success, the text under "RESPONSE" is shown as a success notice.
				String message = data.getStringExtra("RESPONSE");
				setSuccessNotice(message);
			}

			break;

		default:
			break;
		}
		
	}

	@Override
	public void showCertificateError(JSONObject mSessionJSON) {
		
	}
}
