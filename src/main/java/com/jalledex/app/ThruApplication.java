/*
 * Application object that keeps the signed-in account's server, user name and password for the
 * whole process, and hands out that account's databases and REST base URLs. onCreate starts crash
 * reporting and then calls init, which obtains the DataBaseManager, installs the exception handler
 * and creates the hidden .thru folder on external storage. The account is cached in mUserModel.
 * The getters load it lazily from UserDBHelper when it is null, and setUser or setPassword rebuild
 * it from mServer, mUser and mPassword and write it back. The database accessors key everything on
 * getServer() plus getUserName(), and getServer(String) appends the service version stored through
 * AuthorizationManager.
 */
package com.jalledex.app;

import android.app.Application;
import android.os.Environment;

import com.jalledex.app.db.DataBaseManager;
import com.jalledex.app.db.UserDBHelper;
import com.jalledex.app.encrypt.HashMethods;
import com.jalledex.app.exceptions.ExceptionHandler;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.MessageSystemInteface;
import com.jalledex.app.interfaces.UploadSystemInterface;
import com.jalledex.app.models.User;
import com.jalledex.app.rest.resource.LocalSettings;
import com.jalledex.app.rest.resource.MessageSettings;
import com.jalledex.app.rest.resource.MobileSettings;
import com.jalledex.app.rest.resource.ServerInfo;
import com.jalledex.app.rest.resource.ServiceVersion;
import com.jalledex.app.rest.resource.ServiceVersionResult;
import com.jalledex.app.rest.resource.UploadSettings;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceHelper;
import com.thruincandroid.application.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA announces crash reports to the user with a toast showing R.string.crash_toast_text; the
 * annotation takes effect once ACRA.init runs in onCreate.
 */
@ReportsCrashes(
        formKey = "",
        mailTo = "helpcenter@example.com",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text)
public class ThruApplication extends Application {

    /**
     * Only stored and returned through setMode and getMode; nothing in this class changes its
     * behaviour on it.
     */
    public enum ApplicationMode {
        ONLINE, OFFLINE
    }

    //root folder
    private File thruDirectory = null;
    //db path
    private File mDbPaths;
    //data base manager
    private DataBaseManager mDbManager;
    //authorization manager
    private AuthorizationManager mAuthorizationManager;
    //used as user in application
    private String mUser;
    //used as password in application
    private String mPassword;
    //used as server url in application
    private String mServer;
    //application mode
    private ApplicationMode mMode;

    // hold user object
    private User mUserModel;
    //server info
    private ServerInfo mServerInfo;
    // REST constants
    public static final String APPLICATION_ID = "YOUR_APPLICATION_ID";
    /**
     * Used as the fallback version segment in getServer(String) when no version is stored for a
     * service, and sent as the client version when ChangePasswordActivity opens a session.
     */
    public static final String CLIENT_VERSION = "1.0";
    public static final String DEFAULT_SITE = "https://android3.example";
    //REST used services versions
    HashMap<String, ArrayList<String>> mServicesVersions;

    @Override
    public void onCreate() {
        super.onCreate();
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        // Passing false keeps an existing DataBaseManager; a manager is fetched only when none is
        // held.
        init(false);
    }

    public void init(boolean isForsedCreate) {
        // With isForsedCreate true the manager is always fetched again from
        // DataBaseManager.getInstance, even when one is already cached.
        if (mDbManager == null || isForsedCreate) {
            mDbManager = DataBaseManager.getInstance(this);
        }

        // Each call wraps whatever handler is current, so calling init twice nests one
        // ExceptionHandler inside another.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
        // Make sure the thru directory exists
        String state = Environment.getExternalStorageState();
        // The folder is set up only when external storage is mounted and its root exists;
        // otherwise thruDirectory keeps its previous value, which is null on first run.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File parent = Environment.getExternalStorageDirectory();
            if (parent.exists()) {
                thruDirectory = new File(parent, ".thru/");
                if (!thruDirectory.exists()) {
                    thruDirectory.mkdirs();
                }
            }
        }

    }

    /**
     * Specify a directory where the databases will be located.
     * If this is null, internal database paths will be used.
     *
     * @param paths The path where the databases will be created
     */
    public void setDbPaths(File paths) {
        mDbPaths = paths;
    }

    public File getDbPaths() {
        return mDbPaths;
    }

    /**
     * Retrieve the path to a database considering the paths overriding.
     * This method overrides the super method.
     *
     * @param name The database name
     * @return the database path
     */
    @Override
    public File getDatabasePath(String name) {
        // A directory set through setDbPaths redirects every database name into it, so after
        // setDbPaths(new File("/x")) the name "a.db" resolves to /x/a.db. It only affects lookups
        // made after that call.
        return mDbPaths == null ? super.getDatabasePath(name)
                : new File(mDbPaths, name);
    }

    public DataBaseManager getDbManager() {
        // Lazy fallback, so callers get a manager even if init has not run.
        if (mDbManager == null) {
            mDbManager = DataBaseManager.getInstance(this);
        }
        return mDbManager;
    }

    /******************************************************************/
      /* [start]This set of convenient methods let you get all the databases     */
      /* of current user account                                          */
      /******************************************************************/

    public synchronized FileSystemInterface getCurrentUserDataBase() {
        // Needs both a user name and a password from the stored record; if either is missing, the
        // method returns null without opening anything. It is synchronized on the application
        // object like the other account database methods here, so opens and deletes do not
        // interleave.
        FileSystemInterface fileSystemInterface = null;
        if (getUserName() != null && getPassword() != null) {
            fileSystemInterface = getDbManager()
                    .OpenOrCreateDBInstance(getServer(), getUserName(),
                            getPassword(), false);
        }
        return fileSystemInterface;
    }

    /**
     * The message and upload stores need only the user name, not the password; both return null
     * when no user record is stored.
     */
    public synchronized MessageSystemInteface getCurrentUserMessageSystemInterface() {
        MessageSystemInteface messageSystemInterface = null;
        if (getUserName() != null) {
            messageSystemInterface = getDbManager()
                    .openOrCreateMessageInstance(getServer(), getUserName());
        }
        return messageSystemInterface;
    }

    public synchronized UploadSystemInterface getCurrentUserUploadSystemInterface() {
        UploadSystemInterface uploadSystemInterface = null;
        if (getUserName() != null) {
            uploadSystemInterface = getDbManager()
                    .openOrCreateUploadInstance(getServer(), getUserName());
        }
        return uploadSystemInterface;
    }

    /**
     * Returns false without touching anything when no user is known; otherwise it returns the
     * result of DataBaseManager.destroyDataBase for this server and user.
     */
    public synchronized boolean deleteAllDb() {
        boolean result = false;
        if (getUserName() != null) {
            result = getDbManager().destroyDataBase(getServer(), getUserName());
        }
        return result;
    }



    /**
     * Same guard as deleteAllDb, but only the cache database is destroyed.
     */
    public synchronized boolean deleteCacheDb() {
        boolean result = false;
        if (getUserName() != null) {
            result = getDbManager().destroyCacheDataBase(getServer(), getUserName());
        }
        return result;
    }

      /******************************************************************/
      /* [end]This set of convenient methods let you get all the databases      */
      /* of current user account                                          */
      /******************************************************************/

    public String getUserName() {
        // While the cache is null, each call reads the database again, so a device with no stored
        // user reaches UserDBHelper on every call.
        if(mUserModel == null){
            getUserInDB();
        }
        return mUserModel != null ? mUserModel.getUser(): null;
    }

    public void setUser(String user) {
        //on login insert to db
        mUser = user;
        // Each setter writes the whole record from the three fields. After setUser alone, the
        // stored record therefore carries whatever mServer and mPassword hold at that moment,
        // possibly null.
        saveUser();

    }

    // get password from DB
    public String getPassword() {
        if(mUserModel == null){
            getUserInDB();
        }
        return mUserModel != null ? mUserModel.getPassword(): null;
    }

    //set password in DB
    public void setPassword(String password) {
        mPassword = password;
        saveUser();
    }

    public AuthorizationManager getAuthorizationManager() {
        return mAuthorizationManager;
    }

    public void setAuthorizationManager(
            AuthorizationManager authorizationManager) {
        mAuthorizationManager = authorizationManager;
    }

    public String getServer(String name) {
        // The version map is cached after the first read; setVersions clears it so the next call
        // reloads it from AuthorizationManager.
        if (mServicesVersions == null) {
            mServicesVersions = getVersions();
        }
        String result;
        // Uses the first version listed for the service. For example, server S and map {"Server":
        // ["2.0"]} give S/REST/2.0/, while a missing or empty list gives S/REST/1.0/ from
        // CLIENT_VERSION.
        if (mServicesVersions.get(name) != null && !mServicesVersions.get(name).isEmpty()) {
            result = getServer() + "/REST/" + mServicesVersions.get(name).get(0) + "/";
        } else {
            result = getServer() + "/REST/" + CLIENT_VERSION + "/";
        }

        return result;
    }

    public String getServerPath() {
        return getServer() + "/";
    }

    public String getServerPathRest() {
        return getServer() + "/REST/";
    }

    public void setServer(String server) {
        mServer = server;
        // Keeps the authorization manager's server in step; if no manager is set yet, only mServer
        // changes.
        if (mAuthorizationManager != null) {
            mAuthorizationManager.setServer(mServer);
        }
    }

    public ApplicationMode getMode() {
        return mMode;
    }

    public String getServerRoot() {
        return getServer();
    }

    public void setMode(ApplicationMode mode) {
        mMode = mode;
    }

    /**
     * Persists every returned version through AuthorizationManager, then drops the cached map so
     * that getServer(String) rereads the updated versions.
     */
    public void setVersions(ServiceVersionResult versionResult) {
        for (ServiceVersion version : versionResult.getVersions()) {
            AuthorizationManager.setServiceVersion(getApplicationContext(), version);
        }
        mServicesVersions = null;
    }

    public HashMap<String, ArrayList<String>> getVersions() {
        return AuthorizationManager.getServiceVersion(getApplicationContext());
    }

    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        // A null argument is replaced by a fresh ServerInfo, so after any call getServerInfo no
        // longer returns null.
        if (serverInfo == null) {
            mServerInfo = new ServerInfo();
        } else {
            mServerInfo = serverInfo;
        }
    }

    /**
     * Client server settings, looked up for the REST path of the "Server" service
     *
     * @return Client server settings
     */
    public MessageSettings getMessageSettings() {
        // Like the mobile and upload settings below, this dereferences mAuthorizationManager
        // directly, so setAuthorizationManager must be called first.
        return mAuthorizationManager.getMessageSettings(getServer("Server"));
    }

    public MobileSettings getMobileSettings() {
        return mAuthorizationManager.getMobileSettings(getServer("Server"));
    }

    public UploadSettings getUploadSettings() {
        return mAuthorizationManager.getUploadSettings(getServer("Server"));
    }

    public LocalSettings getLocalSettings() {
        // Local settings are keyed by server root and user name instead of a REST path.
        return mAuthorizationManager.getLocalSettings(getServer(), getUserName());
    }

    public void setLocalSettings(LocalSettings localSettings) {
        mAuthorizationManager.setLocalSettings(getServer(), getUserName(), localSettings);
    }

    public boolean isTablet() {
        // Reads the isTablet boolean resource, so the answer follows the resource qualifiers the
        // platform selected.
        return getResources().getBoolean(R.bool.isTablet);
    }


    /**
     * Resolves the server in priority order: an explicitly set mServer, then the authorization
     * manager's server, then the server in the stored user record, and otherwise null. The user
     * record is loaded from the database first, even when the authorization manager's server wins.
     */
    public String getServer() {
        String result;
        if (mServer != null) {
            result = mServer;
        } else {
            if(mUserModel == null){
                getUserInDB();
            }
            if (mAuthorizationManager != null && mAuthorizationManager.getServer() != null) {
                result = mAuthorizationManager.getServer();
            } else if (mUserModel != null && mUserModel.getServer() != null) {
                result = mUserModel.getServer();
            } else {
                result = null;
            }
        }
        return result;
    }

    public void saveUser(){
        // Built with the same arguments as the helper in getUserInDB, so writes and reads go
        // through the same helper configuration.
        UserDBHelper sql = new UserDBHelper(this, HashMethods.getSha1FromString("USER_DB_KEY_SEED") + "USER_DB_KEY_SUFFIX", "USER_DB_PASSWORD");
        // The cache is replaced by the new record before the write, so the getters see it at once.
        mUserModel = new User(mServer, mUser, mPassword);
        sql.insertUserInDB(mUserModel);
    }

    public User getUserInDB(){
        UserDBHelper sql = new UserDBHelper(this, HashMethods.getSha1FromString("USER_DB_KEY_SEED") + "USER_DB_KEY_SUFFIX", "USER_DB_PASSWORD");
        // Overwrites the cache with whatever the helper returns, which may be null when no user is
        // stored.
        mUserModel = sql.getUserFromDB();
        return mUserModel;
    }

    /**
     * Transfers are paused before the credentials are dropped. The stored user record is left
     * intact, so the next getUserName() reloads it.
     */
    public void clearVars(){
        //service manager instance
        ThruServiceHelper st = ThruServiceHelper.getInstance(this);
        // pause all download/upload operations
        st.DownloadAllPause();
        st.UploadAllPause();


        // Clearing mServer makes getServer fall back to the authorization manager or the stored
        // record on its next call.
        mUser = null;
        mPassword = null;
        mServer = null;
        mUserModel = null;
    }
}
