/*
 * Holds the result of an authentication call as mapped by Gson from "success", "error", "account",
 * "user" and "mixpanelId". One constructor builds a failure with an error string; the other builds
 * a success carrying the account, user and Mixpanel ids.
 */
package com.garsatro.apdk.models;

import com.google.gson.annotations.SerializedName;

public class AuthenticationResponse {
    @SerializedName("success")
    private Boolean mSuccess;
    @SerializedName("error")
    private String mErrorString;
    @SerializedName("account")
    private String mAccountId;
    @SerializedName("user")
    private String mUserId;
    @SerializedName("mixpanelId")
    private String mMixpanelId;

    public AuthenticationResponse(Boolean success, String errorString) {
        mSuccess = success;
        mErrorString = errorString;
    }

    public AuthenticationResponse(Boolean success, String accountId, String userId, String mixpanelId) {
        mSuccess = success;
        mAccountId = accountId;
        mUserId = userId;
        mMixpanelId = mixpanelId;
    }

    /**
     * Boxed Boolean, so this is null when the JSON has no "success" field, and unboxing it into a
     * boolean then throws.
     */
    public Boolean wasSuccessful() {
        return mSuccess;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getMixpanelId() {
        return mMixpanelId;
    }

    public String getErrorString() {
        return mErrorString;
    }
}
