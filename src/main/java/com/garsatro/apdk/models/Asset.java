/*
 * Describes one remote asset that is stored locally with ORMLite and filled from JSON with Gson.
 * Each row has a database-generated local id and the server's "_id", and must point to its owning
 * project. The download URL is not stored; it is built on demand from the path, version and type.
 * Equality and hashing use only the remote id.
 */
package com.garsatro.apdk.models;

import com.garsatro.apdk.networking.GarsaTroAPI;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Asset {
    /** Columns */
    public static final String COLUMN_REMOTE_RESOURCE_ID = "mAssetId";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_RELEASED = "released";
    /** Foreign References */
    public static final String PROJECT_FIELD_NAME = "project";
    public static final String PROJECT_ID_FIELD_NAME = "project_id";

    // Local primary id and remote _id
    @DatabaseField(generatedId = true)
    private int mId;
    /**
     * Indexed because rows are matched to server records through this remote id.
     */
    @DatabaseField(columnName = COLUMN_REMOTE_RESOURCE_ID, index = true)
    @SerializedName("_id")
    private String mAssetId;

    @DatabaseField(columnName = PROJECT_ID_FIELD_NAME)
    private String mProjectId;

    @DatabaseField(columnName = COLUMN_PATH, index = true)
    @SerializedName("path")
    private String mPath;
    @DatabaseField
    @SerializedName("type")
    private String mType;
    @DatabaseField
    @SerializedName("version")
    private int mVersion;
    @DatabaseField(columnName = COLUMN_RELEASED, index = true)
    private boolean mReleased;
    /**
     * canBeNull=false means the project must be set before insert. foreignAutoRefresh loads the
     * full project row when an asset is read, not only its id.
     */
    @DatabaseField(columnName = PROJECT_FIELD_NAME, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    @SerializedName("project")
    @Expose private GarsaTroProject mProject;

    /**
     * Computed on every call from the current path, version and type through the GarsaTroAPI
     * singleton, so changing any of them changes the URL.
     */
    public String getDownloadPath() {
        return GarsaTroAPI.getInstance().getAssetUrl(getPath(), getVersion(), getType());
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getAssetId() {
        return mAssetId;
    }

    public void setAssetId(String assetId) {
        this.mAssetId = assetId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        this.mProjectId = projectId;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    public boolean getReleased() {
        return mReleased;
    }

    public void setReleased(boolean released) {
        this.mReleased = released;
    }

    public GarsaTroProject getProject() {
		return mProject;
	}

	public void setProject(GarsaTroProject _project) {
		this.mProject = _project;
	}

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj.getClass() != this.getClass()) return false;

        Asset asset = (Asset) obj;
        // Only the remote id is compared, so two rows with the same server id are equal even if
        // their local ids differ. Any two assets whose remote id is still null are also equal.
        return this.getAssetId() == null ? asset.getAssetId() == null : this.getAssetId().equals(asset.getAssetId());
    }

    @Override
    public int hashCode() {
        // Matches equals: a null remote id hashes to 0.
        return mAssetId != null ? mAssetId.hashCode() : 0;
    }

}
