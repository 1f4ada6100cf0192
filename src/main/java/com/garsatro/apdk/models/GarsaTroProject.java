/*
 * A project record that is both an ORMLite row and a Gson-deserialised model. Only fields marked
 * @DatabaseField are persisted, and the raw project JSON is cached in mJson. loadFromCache
 * re-parses that JSON to recover pages, sections, tracking ids and assets, which are not columns.
 * getWidth, getHeight and getScale compute display sizes from the current orientation and the
 * device type reported by GarsaTroAPI. Two projects are equal when their remote project ids match.
 */
package com.garsatro.apdk.models;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.JsonDeserializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.rollbar.android.Rollbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@DatabaseTable
public class GarsaTroProject implements Serializable {
    /**
     * Public column names let DAO queries filter by remote id, release flag and snapshot.
     */
    public static final String COLUMN_PROJECT_ID = "projectId";
    public static final String COLUMN_IS_RELEASED = "isReleased";
    public static final String COLUMN_SNAPSHOT = "snapshot";
    private static final long serialVersionUID = 1L;

    /**
     * Local database key, separate from the remote mProjectId.
     */
    @DatabaseField(generatedId = true)
    private int mId;

    /**
     * Raw project JSON. Null means the row holds no full project, which isLoaded reports.
     */
    @DatabaseField
    private String mJson;

    /**
     * The JSON "_id" is the remote project id. It is indexed so rows can be found by remote id.
     */
    @Expose
    @DatabaseField(columnName = COLUMN_PROJECT_ID, index = true)
    @SerializedName("_id")
    private String mProjectId;

    @Expose
    @DatabaseField
    @SerializedName("account")
    private String mAccountId;

    @Expose
    @DatabaseField
    @SerializedName("iconVersion")
    private int mIconVersion;

    @Expose
    @DatabaseField
    @SerializedName("lastMod")
    private Date mLastModified;

    /**
     * Not a column, so it is known only after the JSON has been parsed.
     */
    @SerializedName("launchPage")
    private String mLaunchPageId;

    @Expose
    @DatabaseField
    @SerializedName("name")
    private String mProjectName;

    @Expose
    @DatabaseField
    @SerializedName("platform")
    private String mPlatform;

    @Expose
    @DatabaseField
    @SerializedName("orientation")
    private String mOrientation;

    @Expose
    @DatabaseField
    @SerializedName("available")
    private boolean mAvailable;

    /**
     * Indexed flag that lets released and unreleased copies of the same project id be told apart.
     * loadFromCache looks rows up by both values.
     */
    @Expose
    @DatabaseField(columnName = COLUMN_IS_RELEASED, index = true)
    private boolean mReleased;

    /**
     * Page lookup by page id. It is not persisted and is filled from parsed data through
     * setPagesById.
     */
    private HashMap<String, ProjectPage> mPagesById;

    @Expose
    @DatabaseField(columnName = COLUMN_SNAPSHOT)
    private String mSnapshotId;

    private ArrayList<ProjectSection> mSections;

    @SerializedName("trackingIds")
    private ArrayList<String> mTrackingIds;

    private ArrayList<Asset> mAssets;

    /**
     * The no-argument constructor applies the same defaults as the other constructor: not released
     * and an empty tracking-id list.
     */
    public GarsaTroProject() {
        super();
        this.setDefaultValues();
    }

    /**
     * Marks the project released, overriding the false default set just above.
     */
    public GarsaTroProject(String _accountId, String _projectId) {
        this.setDefaultValues();
        this.mProjectId = _projectId;
        this.mAccountId = _accountId;
        this.mReleased = true;
    }

    public ProjectPage getPageById(String identifier) {
        // A project whose pages were never set returns null instead of throwing.
        return mPagesById == null ? null : mPagesById.get(identifier);
    }

    /**
     * Returns 0 when there is no project activity. Otherwise the scale comes from the visible
     * window frame size and the current device type.
     */
    public static float getScale(boolean border) {
        ProjectActivity activity = APDK.getInstance().getProjectActivity();

        if (activity == null)
            return 0;

        Rect rectangle = activity.getWindowVisibleDisplayFrame();

        int width = rectangle.width();
        int height = rectangle.height();

        return DeviceType.getScale(Application.getInstance(), GarsaTroAPI.getInstance().getDeviceType().getDeviceType(), width, height, border);
    }

    public int getWidth() {
        Resources resources = Application.getInstance().getResources();

        int orientation = resources.getConfiguration().orientation;
        String deviceType = GarsaTroAPI.getInstance().getDeviceType().getDeviceType();

        int projectWidth = 0;

        // The dimensions are read with axes swapped in portrait. For "ap1" in portrait the width
        // is ap1_height, and in any other orientation it is ap1_width. An unrecognised device type
        // leaves the result at 0.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (deviceType.equals("ap1")) {
                projectWidth = resources.getDimensionPixelOffset(R.dimen.ap1_height);
            } else if (deviceType.equals("ap2")) {
                projectWidth = resources.getDimensionPixelOffset(R.dimen.ap2_height);
            } else if (deviceType.equals("at")) {
                projectWidth = resources.getDimensionPixelOffset(R.dimen.at_height);
            }
        } else {
            if (deviceType.equals("ap1")) {
                projectWidth = resources.getDimensionPixelOffset(R.dimen.ap1_width);
            } else if (deviceType.equals("ap2")) {
                projectWidth = resources.getDimensionPixelOffset(R.dimen.ap2_width);
            } else if (deviceType.equals("at")) {
                projectWidth = resources.getDimensionPixelOffset(R.dimen.at_width);
            }
        }

        return projectWidth;
    }

    public int getHeight() {
        Resources resources = Application.getInstance().getResources();

        int orientation = resources.getConfiguration().orientation;
        String deviceType = GarsaTroAPI.getInstance().getDeviceType().getDeviceType();

        int projectHeight = 0;

        // Mirrors getWidth: landscape uses the *_height dimension and every other orientation uses
        // *_width. An undefined orientation therefore gets *_width for both width and height.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (deviceType.equals("ap1")) {
                projectHeight = resources.getDimensionPixelOffset(R.dimen.ap1_height);
            } else if (deviceType.equals("ap2")) {
                projectHeight = resources.getDimensionPixelOffset(R.dimen.ap2_height);
            } else if (deviceType.equals("at")) {
                projectHeight = resources.getDimensionPixelOffset(R.dimen.at_height);
            }
        } else {
            if (deviceType.equals("ap1")) {
                projectHeight = resources.getDimensionPixelOffset(R.dimen.ap1_width);
            } else if (deviceType.equals("ap2")) {
                projectHeight = resources.getDimensionPixelOffset(R.dimen.ap2_width);
            } else if (deviceType.equals("at")) {
                projectHeight = resources.getDimensionPixelOffset(R.dimen.at_width);
            }
        }

        return projectHeight;
    }

    public static GarsaTroProject loadFromCache(String projectId, boolean released) {

        // If there is no row, or the row has no JSON, an empty JSON object is parsed instead of
        // null. The result is a fresh object built from the JSON, and the row's mId and mJson are
        // not copied onto it.
        GarsaTroProject currentProject = GarsaTroProjectDao.getProjectByRemoteId(projectId, released);

        String json = currentProject != null && currentProject.isLoaded() ? currentProject.getJson() : "{}";

        ProjectDataResponse response = JsonDeserializer.getInstance().getGson().fromJson(json, ProjectDataResponse.class);

        return response.getProject();
    }

    public int getId() {
        return mId;
    }

    public String getJson() {
        return mJson;
    }

    public void setJson(String json) {
        mJson = json;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setId(int _id) {
        mId = _id;
    }

    public int getIconVersion() {
        return mIconVersion;
    }

    public void setIconVersion(int iconVersion) {
        mIconVersion = iconVersion;
    }

    public Date getLastModified() {
        return mLastModified;
    }

    public void setLastModified(Date lastModified) {
        mLastModified = lastModified;
    }

    public void setAccountId(String _accountId) {
        mAccountId = _accountId;
    }

    public void setProjectId(String _identifier) {
        mProjectId = _identifier;
    }

    public String getLaunchPageId() {
        return mLaunchPageId;
    }

    public void setLaunchPageId(String launchPageId) {
        mLaunchPageId = launchPageId;
    }

    public String getName() {
        return this.mProjectName;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public void setPlatform(String platform) {
        mPlatform = platform;
    }

    public String getOrientation() {
        return mOrientation;
    }

    public void setOrientation(String orientation) {
        mOrientation = orientation;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public boolean isReleased() {
        return mReleased;
    }

    public boolean isLoaded() { return mJson != null; }

    public boolean getReleased() {
        return mReleased;
    }

    public void setReleased(boolean _released) {
        mReleased = _released;
    }

    public HashMap<String, ProjectPage> getPagesById() { return mPagesById; }

    public void setPagesById(HashMap<String, ProjectPage> _pagesById) {
        mPagesById = _pagesById;
    }

    public String getSnapshotId() {
        return mSnapshotId;
    }

    /**
     * A null is ignored once a snapshot id exists and is reported to Rollbar as a warning. For
     * example, after setSnapshotId("a"), a call with null leaves "a" in place. A null before any
     * id was set simply stores null.
     */
    public void setSnapshotId(String snapshotId) {
        if (snapshotId == null && mSnapshotId != null) {
            if (Rollbar.isInit())
                Rollbar.reportMessage("Attempt to set null snapshot", "warn");
        } else {
            mSnapshotId = snapshotId;
        }
    }

    public String getProjectName() {
        return mProjectName;
    }

    public void setProjectName(String projectName) {
        mProjectName = projectName;
    }

    public boolean getAvailable() {
        return mAvailable;
    }

    public void setAvailable(boolean available) {
        mAvailable = available;
    }

    public ArrayList<ProjectSection> getSections() {
        return mSections;
    }

    public void setSections(ArrayList<ProjectSection> sections) {
        mSections = sections;
    }

    public ArrayList<String> getTrackingIds() {
        return mTrackingIds;
    }

    public void setTrackingIds(ArrayList<String> trackingIds) {
        mTrackingIds = trackingIds;
    }

    public ArrayList<Asset> getAssets() {
        return mAssets;
    }

    public void setAssets(ArrayList<Asset> assets) {
        mAssets = assets;
    }

    private void setDefaultValues() {
        // Defaults shared by both constructors, so getTrackingIds is never null until a setter
        // passes null.
        mReleased = false;
        mTrackingIds = new ArrayList<String>();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the class and the remote project id, and requires this object's project id
        // to be non-null.
        return obj != null && obj.getClass() == this.getClass() &&
                this.getProjectId().equals(((GarsaTroProject)obj).getProjectId());
    }
}
