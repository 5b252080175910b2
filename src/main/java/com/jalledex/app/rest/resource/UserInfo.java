/*
 * Parses a user profile response into sixteen fields and exposes them through getters. Unlike the
 * other resource classes here, setData has no presence check. Every listed key is required, and
 * the first missing or mistyped one makes it return false with the earlier fields already
 * overwritten. The public mRole field is not touched by setData and keeps whatever a caller
 * assigns.
 */
package com.jalledex.app.rest.resource;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Resource {
    private static final String USER_ID  = "UserId";
    private static final String DOMAIN_USERNAME = "DomainUsername";
    private static final String NAME = "Name";
    /**
     * The key strings must match the server's spelling exactly, so they stay as written even where
     * they differ from the field names.
     */
    private static final String FRISTNAME = "Fristname";
    private static final String LASTNAME = "Lastname";
    private static final String FULLNAME = "Fullname";
    private static final String EMAIL = "Email";
    private static final String PHONE = "Phone";
    private static final String COMPANY_NAME = "CompanyName";
    /**
     * Dates are kept as the raw strings from the response; no parsing or time zone handling
     * happens in this class.
     */
    private static final String DATE_CREATED = "DateCreated";
    private static final String DATE_MODIFIED = "DateModified";
    private static final String CREATE_BY_USER_ID = "CreateByUserid";
    private static final String MODIFIED_BY_USER_ID = "ModifiedByUserid";
    private static final String DATE_LAST_PASSWORD_CHANGED = "DateLastPasswordChanged";
    private static final String PASSWORD_NEVER_EXPIRES = "PasswordNeverExpires";
    private static final String MOBILE_ACCESS_ENABLED = "MobileAccessEnabled";
    private String mUserId;
    private String mDomainUsername;
    private String mName;
    private String mFirstName;
    private String mLastName;
    private String mFullName;
    private String mEmail;
    private String mPhone;
    private String mCompanyName;
    private String mDateCreated;
    private String mDateModified;
    private String mCreatedByUserId;
    private String mModifiedByUserId;
    private String mDateLastPasswordChanged;
    private boolean mPasswordNeverExpires;
    private boolean mMobileAccessEnabled;
    /**
     * Public and never assigned in this class, so it stays 0 unless other code sets it directly.
     */
    public int mRole;

    /**
     * Reads the keys in declaration order. A response lacking Email stops after mFullName is set,
     * so mEmail and every later field keep their previous values.
     */
    public boolean setData(JSONObject JSONObjectResponse){
        try{
            mUserId = JSONObjectResponse.getString(USER_ID);
            mDomainUsername = JSONObjectResponse.getString(DOMAIN_USERNAME);
            mName = JSONObjectResponse.getString(NAME);
            mFirstName = JSONObjectResponse.getString(FRISTNAME);
            mLastName = JSONObjectResponse.getString(LASTNAME);
            mFullName = JSONObjectResponse.getString(FULLNAME);
            mEmail = JSONObjectResponse.getString(EMAIL);
            mPhone = JSONObjectResponse.getString(PHONE);
            mCompanyName = JSONObjectResponse.getString(COMPANY_NAME);
            mDateCreated = JSONObjectResponse.getString(DATE_CREATED);
            mDateModified = JSONObjectResponse.getString(DATE_MODIFIED);
            mCreatedByUserId = JSONObjectResponse.getString(CREATE_BY_USER_ID);
            mModifiedByUserId = JSONObjectResponse.getString(MODIFIED_BY_USER_ID);
            mDateLastPasswordChanged = JSONObjectResponse.getString(DATE_LAST_PASSWORD_CHANGED);
            // getBoolean accepts a JSON boolean or the strings "true" and "false"; anything else
            // throws and the method returns false.
            mPasswordNeverExpires = JSONObjectResponse.getBoolean(PASSWORD_NEVER_EXPIRES);
            mMobileAccessEnabled = JSONObjectResponse.getBoolean(MOBILE_ACCESS_ENABLED);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getDomainUsername() {
        return mDomainUsername;
    }

    public String getName() {
        return mName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public String getDateCreated() {
        return mDateCreated;
    }

    public String getDateModified() {
        return mDateModified;
    }

    public String getCreatedByUserId() {
        return mCreatedByUserId;
    }

    public String getModifiedByUserId() {
        return mModifiedByUserId;
    }

    public String getDateLastPasswordChanged() {
        return mDateLastPasswordChanged;
    }

    /**
     * Both flags default to false before a successful parse, so a false here does not by itself
     * mean the server sent false.
     */
    public boolean getPasswordNeverExpires() {
        return mPasswordNeverExpires;
    }

    public boolean getMobileAccessEnabled() {
        return mMobileAccessEnabled;
    }

}
