package com.garsatro.apdk.networking;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.models.AnalyticsTracker;

/**
 * Singleton wrapper for a {@link SharedPreferences} instance that is used to store the e-mail and
 * Account ID for auto-login functionality (the password is kept in memory only).
 *
 */
public class GarsaTroSession {

    private static final String SHARED_PREFS = "prefs";
    private static final String AP_EMAIL = "email";
    private static final String AP_PASS = "pass";
    private static final String AP_ACCOUNT = "account";
    private static final String AP_DEV_MODE = "devMode";
    private static final String AP_API_HOST = "apiHost";
    private static final String AP_MIXPANEL_ID = "mixpanelId";

    /**
     * Created lazily by getInstance(Context). The no-argument overload throws until that has run
     * once.
     */
    private static GarsaTroSession sInstance = null;

    private SharedPreferences mPreferences;
    private String mEmail;
    private String mPass;
    private String mAccount;
    private String mApiHost;
    private boolean mDevMode;
    private String mMixPanelId;

    public GarsaTroSession(Context context) {
        mPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        mEmail = mPreferences.getString(AP_EMAIL, null);
        // The password is still read, but storeCredentials removes that key, so it is normally
        // null after a stored login.
        mPass = mPreferences.getString(AP_PASS, null);
        mAccount = mPreferences.getString(AP_ACCOUNT, null);
        mDevMode = mPreferences.getBoolean(AP_DEV_MODE, false);
        mMixPanelId = mPreferences.getString(AP_MIXPANEL_ID, null);
        // The stored host is loaded only in dev mode. Otherwise mApiHost stays null and getApiHost
        // returns the default.
        if (mDevMode) {
            mApiHost = mPreferences.getString(AP_API_HOST, "https://api.service.example");
        }
    }

    /**
     * Gets the singleton instance of a {@link SharedPreferences} wrapper.
     *
     * @return The instance of {@link GarsaTroSession}
     */
    public static GarsaTroSession getInstance(Context context) {
        // Only the first context passed is used. Later calls ignore their argument.
        if (sInstance == null) {
            sInstance = new GarsaTroSession(context);
        }

        return sInstance;
    }

    /**
     * Gets the singleton instance of a {@link SharedPreferences} wrapper.
     *
     * @return The instance of {@link GarsaTroSession}
     */
    public static GarsaTroSession getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("GarsaTroSession not properly initialized");
        }

        return sInstance;
    }

    /**
     * Sets the new credentials to variables and, but for the password, to {@link SharedPreferences}
     * that could be auto-retrieved later.
     *
     * @param email     The user's email credential
     * @param pass      The user's password credential
     * @param accountId The user's account ID
     * @param autoLogin Whether the values but the password should be stored in {@link SharedPreferences} or not.
     * @param mixPanelId The user's Mixpanel ID
     */
    public void storeCredentials(String email, String pass, String accountId, boolean autoLogin,
                                 String mixPanelId) {
        mEmail = email;
        mPass = pass;
        mAccount = accountId;
        mMixPanelId = mixPanelId;

        // With autoLogin, email, account and Mixpanel ID are persisted and any stored password is
        // removed. Without it nothing is written and earlier stored values stay.
        if (autoLogin) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(AP_EMAIL, email);
            editor.remove(AP_PASS);
            editor.putString(AP_ACCOUNT, accountId);
            editor.putString(AP_MIXPANEL_ID, mixPanelId);
            editor.apply();
        }

        // The account ID and login event are propagated whether or not anything was persisted.
        APDK.getInstance().setAccountId(accountId);
        AnalyticsTracker.getInstance().didLogin(email, accountId, mixPanelId);
    }

    /**
     * Remove the password, accountId and Mixpanel ID from preferences and memory
     */
    public void removeCredentials() {
        // The email is left in place, both stored and in memory. Putting null for a key removes it
        // from SharedPreferences.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(AP_PASS, null);
        editor.putString(AP_ACCOUNT, null);
        editor.putString(AP_MIXPANEL_ID, null);
        editor.apply();

        mPass = null;
        mAccount = null;
        mMixPanelId = null;

        AnalyticsTracker.getInstance().didLogout();
    }

    /**
     * Getter for user's email
     *
     * @return Email string
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Getter for user's password
     *
     * @return Password string
     */
    public String getPass() {
        return mPass;
    }

    /**
     * Getter for the user's account ID
     *
     * @return Account ID
     */
    public String getAccountId() {
        return mAccount;
    }

    /**
     * Getter for Mixpanel ID
     *
     * @return Mixpanel ID
     */
    public String getMixPanelId() {
        return mMixPanelId;
    }

    /**
     * Used to set new account ID after updating user accounts
     *
     * @param account New account ID
     */
    public void setAccountId(String account) {
        mAccount = account;

        // The new ID is persisted only if an account is already stored, that is, after a login
        // with autoLogin.
        if (mPreferences.getString(AP_ACCOUNT, null) != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(AP_ACCOUNT, mAccount);
            editor.apply();
        }
    }

    /**
     * Checks if current session is set to development mode or not
     *
     * @return true if dev mode is used, otherwise false
     */
    public boolean isDevMode() {
        return mDevMode;
    }

    /**
     * Sets developer mode and auto-populates development API host when on development mode
     *
     * @param devMode true if dev mode should be used, otherwise false
     */
    public void setDevMode(boolean devMode) {
        this.mDevMode = devMode;
        // Enabling dev mode resets any custom host to the default URL. Disabling it stores null,
        // which removes the saved host.
        if (devMode) {
            this.mApiHost = "https://api.service.example";
        } else {
            this.mApiHost = null;
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(AP_DEV_MODE, this.mDevMode);
        editor.putString(AP_API_HOST, this.mApiHost);
        editor.apply();
    }

    /**
     * Returns current server API host URL
     *
     * @return API host URL
     */
    public String getApiHost() {
        // Outside dev mode a custom host is ignored, so setApiHost takes effect only while dev
        // mode is on.
        if (mDevMode && mApiHost != null) {
            return mApiHost;
        } else {
            return "https://api.service.example";
        }
    }

    /**
     * Allows setting different API host path from default or development constants
     *
     * @param apiHost New API host URL
     */
    public void setApiHost(String apiHost) {
        // Persisted immediately. A null host removes the stored key, and getApiHost falls back to
        // the default.
        this.mApiHost = apiHost;

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(AP_API_HOST, this.mApiHost);
        editor.apply();
    }
}
