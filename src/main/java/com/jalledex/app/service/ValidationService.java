/*
 * Keeps a logged-in session valid in the background while the service runs. onCreate schedules two
 * repeating Handler tasks on the thread that created the service: one rechecks the login with the
 * server and one refreshes the mobile policy settings, each at an interval read from the current
 * server's settings. onFinishCheckAuthorizationManager sends the user to LoginActivity when the
 * device is online but no longer logged in. When the device is offline it arms a one-shot timer
 * that forces login once the offline lifetime runs out. onDestroy removes all three tasks.
 */
package com.jalledex.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.LoginActivity;
import com.jalledex.app.helper.ErrorHelper;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.rest.resource.SessionRequest;
import com.jalledex.app.security.AuthorizationManager;

import org.json.JSONObject;

public class ValidationService extends Service implements AuthorizationManager.AuthorizationManagerListener {

    ThruApplication mApp;
    AuthorizationManager mAuthorizationManager;
    Handler mTimer;
    /**
     * True until the first offline check result arrives. Nothing in this class sets it back, so
     * the offline lifetime timer is armed at most once per service instance.
     */
    boolean mOfflineModeWasOff = true;
    
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = (ThruApplication) getApplication();
        mTimer = new Handler();
        mAuthorizationManager = new AuthorizationManager(this);
        // Intervals are stored in seconds and converted to milliseconds, e.g. 300 becomes 300000.
        // A zero or negative value leaves that task unscheduled.
        int checkSessionTime = mAuthorizationManager.getMobileSettings(mApp.getServer("Server")).getSessionRecheckIntervalSeconds() * 1000;
        int updateServerSettingsTime = mAuthorizationManager.getMobileSettings(mApp.getServer("Server")).getMobilePolicyUpdateIntervalSeconds() * 1000;
        if (checkSessionTime > 0) {
            mTimer.postDelayed(checkSession, checkSessionTime);
        }
        if (updateServerSettingsTime > 0) {
            mTimer.postDelayed(updateServerSettings, updateServerSettingsTime);
        }
    }
    
    Runnable updateServerSettings = new Runnable() {
        @Override
        public void run() {
            mAuthorizationManager.updateSettings(false);
            // The interval is read again on every run, so a changed policy applies from the next
            // cycle. A non-positive value ends the cycle.
            int updateServerSettingsTime = mAuthorizationManager.getMobileSettings(mApp.getServer("Server")).getMobilePolicyUpdateIntervalSeconds() * 1000;
            if (updateServerSettingsTime > 0) {
                mTimer.postDelayed(updateServerSettings, updateServerSettingsTime);
            }
        }
    };
    
    Runnable checkOfflineSession = new Runnable() {
        @Override
        public void run() {
              // Runs once the offline lifetime has elapsed. If the network has come back by then
              // it does nothing, and the regular session check takes over.
              if (NetworkHelper.NetworkStatus(ValidationService.this) == false) {
                  Intent intent = new Intent(ValidationService.this, LoginActivity.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  // NEW_TASK is required because a Service is not an Activity context. CLEAR_TOP
                  // removes any screens above an existing LoginActivity.
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  ValidationService.this.startActivity(intent);
                  ValidationService.this.stopSelf();
              }
        }
    };
    
    Runnable checkSession = new Runnable() {
        @Override
        public void run() {
            mAuthorizationManager.checklogin(false);
            int checkSessionTime = mAuthorizationManager.getMobileSettings(mApp.getServer("Server")).getSessionRecheckIntervalSeconds() * 1000;
            if (checkSessionTime > 0) {
                mTimer.postDelayed(checkSession, checkSessionTime);
            }
        }
    };

    @Override
    public void onFinishLoginAuthorizationManager(SessionRequest session, int finishOk) {
    }

    @Override
    public void showCertificateError(JSONObject certificate) {
    }

    @Override
    public void onFinishLogoutAuthorizationManager() {
    }

    @Override
    public void onFinishCheckAuthorizationManager(boolean isLogin) {
        // A failed check only counts while online. Offline, isLogin false is expected, so the user
        // is not logged out at once.
        if (NetworkHelper.NetworkStatus(this) == true && isLogin == false) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            ValidationService.this.stopSelf();
        }
        else {
            if (NetworkHelper.NetworkStatus(this) == false && mOfflineModeWasOff == true) {
                mOfflineModeWasOff = false;
                // Example: a lifetime of 3600 seconds means checkOfflineSession runs one hour
                // after the first offline result.
                mTimer.postDelayed(checkOfflineSession, mAuthorizationManager.getMobileSettings(mApp.getServer("Server")).getLocalSessionOfflineLifetimeSeconds() * 1000);
            }
        }
    }

    @Override
    public void onFinishChangePasswordManager(ErrorHelper error) {}

    @Override
    public void setErrorNotice(String message) {}

    @Override
    public void onDestroy() {
        // Pending runnables would otherwise still fire on the Handler after the service is
        // destroyed.
        mTimer.removeCallbacks(checkSession);
        mTimer.removeCallbacks(updateServerSettings);
        mTimer.removeCallbacks(checkOfflineSession);
        super.onDestroy();
    }
}
