/*
 * Screen that shows the installed version and offers three contact actions: opening the site URL
 * taken from resources, dialling the help desk, and starting a plain-text email to the address
 * taken from resources. Taps on all three views are routed to onClick, which switches on the view
 * id.
 */
package com.jalledex.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.thruincandroid.application.R;

import java.util.List;

public class AboutActivity extends Activity implements View.OnClickListener {
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        setTitle(getString(R.string.about));

        // The action bar up arrow is enabled only from Honeycomb on, matching the TargetApi
        // annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.thruSite).setOnClickListener(this);
        findViewById(R.id.helpDeskNumber).setOnClickListener(this);
        findViewById(R.id.sendEmailText).setOnClickListener(this);

        try {
            // The label joins name and code, so versionName "2.1" with versionCode 15 gives
            // "v2.1.15".
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int build = pInfo.versionCode;

            ((TextView) findViewById(R.id.lblAppVersion)).setText("v" + version + "." + build);
        } catch (PackageManager.NameNotFoundException e1) {
            // If the package lookup fails, the label keeps its text from the layout.
            e1.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts as a plain back press instead of navigating to a parent
                // activity.
                super.onBackPressed();
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.thruSite:
                String url = getString(R.string.thruSite);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

                break;
            case R.id.helpDeskNumber:
                PackageManager pm = getPackageManager();
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:15550100100"));
                // Lists the activities that can handle the dial intent; an empty list means
                // startActivity would find no handler.
                List<ResolveInfo> list = pm.queryIntentActivities(callIntent, PackageManager.GET_ACTIVITIES);
                if (list.size() <= 0) {
                    // No dialer available: copy the number instead
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Helpdesk number", "15550100100");
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(AboutActivity.this, getString(R.string.numberCopiedToClipboad), Toast.LENGTH_SHORT).show();

                    // Leaves the case early so the dial intent is not started.
                    break;
                }
                startActivity(callIntent);
                break;
            case R.id.sendEmailText:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // EXTRA_EMAIL expects an array of recipients; here it holds a single address.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.sendEmailEmail)});
                startActivity(emailIntent);

                break;
            default:
                break;
        }
    }
}
