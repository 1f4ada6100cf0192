package com.garsatro.apdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Response from an GARSATRO Share Link server request.
 */
public class ShareLinkDataResponse {
    /**
     * A boxed Boolean, so this stays null when the response has no "success" key. Unboxing it
     * directly would throw.
     */
    @SerializedName("success") private Boolean mSuccess;                                        //< Whether the request was successful
    @SerializedName("type") private String mType;                                               //< Project type
    /**
     * The server key "app" carries the project ID.
     */
    @SerializedName("app") private String mProjectId;                                           //< Project ID
    @SerializedName("account") private String mAccountId;                                       //< Account ID
    @SerializedName("name") private String mProjectName;                                        //< Project name
    @SerializedName("platform") private String mPlatform;                                       //< Target platform for the project
    @SerializedName("device") private String mDevice;                                           //< Target device for the project
    @SerializedName("orientation") private String mOrientation;                                 //< Target orientation for the project
    /**
     * Keyed by platform and orientation combination. It is null when the response omits
     * "layoutTypes".
     */
    @SerializedName("layoutTypes") private HashMap<String, ProjectLayoutInfo> mLayoutTypes;     //< The layout types for each platform/orientation combo

    /** Get whether the request was successful **/
    public Boolean getSuccess() {
        // May return null as well as true or false. Compare with Boolean.TRUE.equals() to treat a
        // missing value as failure.
        return mSuccess;
    }

    /** Set whether the request was successful **/
    public void setSuccess(Boolean success) {
        this.mSuccess = success;
    }

    /** Get the project type **/
    public String getType() {
        return mType;
    }

    /** Set the project type **/
    public void setType(String type) {
        this.mType = type;
    }

    /** Get the project id **/
    public String getProjectId() {
        return mProjectId;
    }

    /** Set the project id **/
    public void setProjectId(String projectId) {
        this.mProjectId = projectId;
    }

    /** Get the account id **/
    public String getAccountId() {
        return mAccountId;
    }

    /** Set the account id **/
    public void setAccountId(String accountId) {
        this.mAccountId = accountId;
    }

    /** Get the project name **/
    public String getProjectName() {
        return mProjectName;
    }

    /** Set the project name **/
    public void setProjectName(String projectName) {
        this.mProjectName = projectName;
    }

    /** Get the target platform **/
    public String getPlatform() {
        return mPlatform;
    }

    /** Set the target platform **/
    public void setPlatform(String platform) {
        this.mPlatform = platform;
    }

    /** Get the target device **/
    public String getDevice() {
        return mDevice;
    }

    /** Set the target device **/
    public void setDevice(String device) {
        this.mDevice = device;
    }

    /** Get the target orientation **/
    public String getOrientation() {
        return mOrientation;
    }

    /** Set the target orientation **/
    public void setOrientation(String orientation) {
        this.mOrientation = orientation;
    }

    /** Get the layout types **/
    public HashMap<String, ProjectLayoutInfo> getLayoutTypes() {
        // Returns the map held by this response, not a copy, so changes made by callers show up
        // here.
        return mLayoutTypes;
    }

    /** Set the layout types **/
    public void setLayoutTypes(HashMap<String, ProjectLayoutInfo> layoutTypes) {
        this.mLayoutTypes = layoutTypes;
    }

}
