package com.jalledex.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalledex.app.utils.Contants;
import com.thruincandroid.application.R;

/**
 * Shows the server page at the "URL" extra (forgot user name or forgot password, by "TYPE"). It
 * runs before login. When the submitted form leads to the server's confirmation page, it returns
 * RESULT_OK, so the login screen can say the message was sent.
 */
public class HTMLFullViewerActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		setTitle(getIntent().getIntExtra(Contants.FORGOT.TYPE, 0) == Contants.FORGOT.USER_NAME ? R.string.title_activity_forgot_user_name
				: R.string.title_activity_forgot_password);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The server answers a submitted form with ForgotUserNameConfirmation or
				// ForgotPasswordConfirmation
				if (url != null && url.contains("Confirmation")) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		webView.loadUrl(getIntent().getStringExtra(Contants.URL));
	}
}
