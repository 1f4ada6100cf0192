package com.garsatro.apdk.models;

import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.AssetStatus;

/**
 * Result of a project asset request, handed to an {@link com.garsatro.apdk.listeners.IAssetListener}.
 */
public class AssetDownloadDTO {
    /**
     * False by default, so a new DTO reads as a success until setError(true).
     */
    private boolean mError;             //< Whether the request failed
    private Asset mAsset;               //< The requested asset
    private String mAssetName;          //< Unique (cache) name of the asset
    /**
     * 0 until set.
     */
    private int mAssetVersion;          //< Version of the asset
    /**
     * Stored and returned as the same array, so the setter's caller and every getter's caller
     * share and can change it.
     */
    private byte[] mData;               //< Content of the asset
    private String mContentType;        //< MIME type of the content
    /**
     * These two have setters only; the values are written but this class offers no getter.
     */
    private int mHttpStatus;            //< HTTP status of the download
    private AssetStatus mStatus;        //< Where the asset came from
    private AssetError mAssetError;     //< Why the request failed

    /** Get whether the request failed **/
    public boolean isError() {
        return mError;
    }

    /** Set whether the request failed **/
    public void setError(boolean error) {
        mError = error;
    }

    /** Get the requested asset **/
    public Asset getAsset() {
        return mAsset;
    }

    /** Set the requested asset **/
    public void setAsset(Asset asset) {
        mAsset = asset;
    }

    /** Get the unique name of the asset, the key of the download cache **/
    public String getAssetName() {
        return mAssetName;
    }

    /** Set the unique name of the asset **/
    public void setAssetName(String assetName) {
        mAssetName = assetName;
    }

    /** Get the version of the asset **/
    public int getAssetVersion() {
        return mAssetVersion;
    }

    /** Set the version of the asset **/
    public void setAssetVersion(int assetVersion) {
        mAssetVersion = assetVersion;
    }

    /** Get the content of the asset **/
    public byte[] getData() {
        return mData;
    }

    /** Set the content of the asset **/
    public void setData(byte[] data) {
        mData = data;
    }

    /** Get the MIME type of the content **/
    public String getContentType() {
        return mContentType;
    }

    /** Set the MIME type of the content **/
    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    /** Set the HTTP status of the download **/
    public void setHttpStatus(int httpStatus) {
        mHttpStatus = httpStatus;
    }

    /** Set where the asset came from **/
    public void setStatus(AssetStatus status) {
        mStatus = status;
    }

    /** Get why the request failed **/
    public AssetError getAssetError() {
        return mAssetError;
    }

    /** Set why the request failed **/
    public void setAssetError(AssetError assetError) {
        mAssetError = assetError;
    }
}
