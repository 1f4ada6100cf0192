package com.garsatro.apdk.models;

import android.content.Context;

import com.garsatro.apdk.models.enums.ActionTrigger;
import com.garsatro.apdk.models.enums.OverlayAnimation;
import com.garsatro.apdk.models.enums.OverlayAnimationDirection;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The GarsaTroKit representation of an GARSATRO page.
 */
@DatabaseTable
public class ProjectPage implements Serializable {
    /**
     * Column name for the foreign key to the owning project. The annotation on mProject uses this
     * constant so queries can filter by the same name.
     */
    public static final String PROJECT_ID_FIELD_NAME = "project_id";
    /**
     * Column name for the foreign key to the owning section. The annotation on mSection uses this
     * constant.
     */
    public static final String SECTION_ID_FIELD_NAME = "section_id";

    /**
     * Generated by the local database. This is separate from mPageId, which comes from the server
     * and is what equals() compares.
     */
    @DatabaseField(generatedId = true)
    private int mId;                                //< Local database ID
    @Expose @SerializedName(value = "layoutJson") @DatabaseField
    private String mLayoutJson;                     //< String containing serialized layout JSON data from the dashboard
    @Expose @SerializedName(value = "lastPageId") @DatabaseField
    private String mLastPageId;                     //< Last page ID - is a String
    @Expose @SerializedName(value = "nextPageId") @DatabaseField
    private String mNextPageId;                     //< Next page ID - is a String
    @Expose @SerializedName(value = "portraitSafeZoneMode") @DatabaseField
    private boolean mPortraitSafeZoneMode;          //< Indicates whether to show the portrait page in safe zone mode
    @Expose @SerializedName(value = "landscapeSafeZoneMode") @DatabaseField
    private boolean mLandscapeSafeZoneMode;         //< Indicates whether to show the landscape page in safe zone mode
    @Expose @SerializedName(value = "pageNumber") @DatabaseField
    private int mPageNumber;                        //< Page number in the section
    @Expose @SerializedName(value = "name") @DatabaseField
    private String mName;                           //< Page name
    @Expose @SerializedName(value = "section") @DatabaseField(columnName = SECTION_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private ProjectSection mSection;                        //< Section this page belongs to
    @Expose @SerializedName(value = "project") @DatabaseField(columnName = PROJECT_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private GarsaTroProject mProject;                       //< Backref to the project this page belongs to
    /**
     * Gson fills this field only from the key exactly as spelled here. Changing the string changes
     * which JSON key is read.
     */
    @Expose @SerializedName(value = "protraitBackgroundColor") @DatabaseField
    private int mPortraitBackgroundColor;           //< Backgroudn color for portrait pages
    @Expose @SerializedName(value = "landscapeBackgroundColor") @DatabaseField
    private int mLandscapeBackgroundColor;          //< Background color for landscape pages
    @Expose @SerializedName(value = "_id") @DatabaseField
    private String mPageId;                         //< Page ID

    /**
     * The transient fields below are skipped by Java serialization and by Gson, and are not
     * database columns. Layers and actions are rebuilt from mLayoutJson. Overlay, master and
     * status bar settings exist only until the object is discarded.
     */
    private transient ArrayList<LayerDataSource> mPortraitLayers;                   //< Layers for portrait orientation
    private transient ArrayList<LayerDataSource> mLandscapeLayers;                  //< Layers for landscape orientation
    private transient HashMap<ActionTrigger, ActionDataSource> mPortraitActions;    //< Page actions for portrait orientation
    private transient HashMap<ActionTrigger, ActionDataSource> mLandscapeActions;   //< Page actions for landscape orientation
    private transient boolean portraitOverlay;      //< Flag - Whether the portrait orientation is an overlay
    private transient boolean landscapeOverlay;     //< Flag - Whether the landscape orientation is an overlay
    private transient int portraitHeight;           //< Overlay height for portrait orientation
    private transient int portraitWidth;            //< Overlay width for portrait orientation
    private transient int landscapeHeight;          //< Overlay height for landscape orientation
    private transient int landscapeWidth;           //< Overlay width for landscape orientation
    private transient boolean mPortraitShowStatusBar;       //< Whether to show the status bar in portrait mode
    private transient boolean mLandscapeShowStatusBar;      //< Whether to show the status bar in landscape mode
    private transient boolean isMasterPage;                 //< If the page is a master page to another page
    private transient String mPortraitMasterPageId;         //< ID of the portrait master page for this page
    private transient String mLandscapeMasterPageId;        //< ID of the landscape master page for this page
    private transient OverlayAnimation portraitOverlayAnimation;                    //< Animation to use for portrait orientation when showing an overlay over the page
    private transient OverlayAnimationDirection portraitOverlayAnimationDirection;  //< Direction to use for portrait orientation when showing an overlay over the page
    private transient OverlayAnimation landscapeOverlayAnimation;                   //< Animation to use for landscape orientation when showing an overlay over the page
    private transient OverlayAnimationDirection landscapeOverlayAnimationDirection; //< Direction to use for landscape orientation when showing an overlay over the page


    /** Pull layer information from the LayoutJson and create portrait and landscape layers **/
    public void populateLayerDataSources() {
        // With no layout JSON, nothing is touched, so the layer getters keep returning null.
        if (mLayoutJson != null) {
            //Pull the data
            String jsonString = this.getLayoutJson();
            JsonParser parser = new JsonParser();
            // The layout must parse to a JSON object with "p" and "l" objects, each holding an "l"
            // array. If a required key is missing, this throws instead of yielding empty layers.
            JsonObject rootObject = parser.parse(jsonString).getAsJsonObject();
            JsonObject pObject = rootObject.get("p").getAsJsonObject();
            JsonObject lObject = rootObject.get("l").getAsJsonObject();

            //Portrait layers
            JsonArray portraitLayers = pObject.get("l").getAsJsonArray();
            ArrayList<LayerDataSource> portraitDataSources = new ArrayList<>();
            for (JsonElement layerElement : portraitLayers) {
                // Every layer element must be a JSON object, or this cast throws.
                JsonObject layerObject = (JsonObject)layerElement;
                LayerDataSource layerDataSource = new LayerDataSource(layerObject);
                portraitDataSources.add(layerDataSource);
            }
            // Replaces any list passed to setPortraitLayers, including layers added to it since.
            mPortraitLayers = portraitDataSources;

            //Portrait actions
            if (pObject.has("a")) {
                JsonArray actionObjects = pObject.get("a").getAsJsonArray();
                mPortraitActions = ActionDataSource.parseActions(actionObjects);
            }

            JsonArray landscapeLayers = lObject.get("l").getAsJsonArray();
            ArrayList<LayerDataSource> landscapeDataSources = new ArrayList<>();
            for (JsonElement layerElement : landscapeLayers) {
                JsonObject layerObject = (JsonObject)layerElement;
                LayerDataSource layerDataSource = new LayerDataSource(layerObject);
                landscapeDataSources.add(layerDataSource);
            }
            mLandscapeLayers = landscapeDataSources;

            // Same rule as portrait: the landscape action map is only replaced when "a" is
            // present.
            if (lObject.has("a")) {
                JsonArray actionObjects = lObject.get("a").getAsJsonArray();
                mLandscapeActions = ActionDataSource.parseActions(actionObjects);
            }
        }
    }

    /** Get the scaling used for portraif orientation by the Layout Frame layers **/
    public float getPortraitScale() {
        // Scale depends only on the safe zone flag for this orientation, not on the layers.
        return GarsaTroProject.getScale(mPortraitSafeZoneMode);
    }

    /** Get the scaling used for landscape orientation by the Layout Frame layers **/
    public float getLandscapeScale() {
        return GarsaTroProject.getScale(mLandscapeSafeZoneMode);
    }

    //GETTERS and SETTERS


    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getPageId() {
        return mPageId;
    }

    public void setPageId(String mPageId) {
        this.mPageId = mPageId;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int mPageNumber) {
        this.mPageNumber = mPageNumber;
    }

    public ProjectSection getSection() {
        return mSection;
    }

    public void setSection(ProjectSection _section) {
        this.mSection = _section;
    }

    public String getNextPageId() {
        return mNextPageId;
    }

    public void setNextPageId(String mNextPageId) {
        this.mNextPageId = mNextPageId;
    }

    public String getLastPageId() {
        return mLastPageId;
    }

    public void setLastPageId(String mLastPageId) {
        this.mLastPageId = mLastPageId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Builds "project/section/page", for example "Demo/Intro/Cover". Returns null when the project
     * or section is unset. A null page name still appears as the text "null".
     */
    public String getAnalyticsPath() {
        GarsaTroProject proj = this.getProject();
        ProjectSection sec = this.getSection();
        if (proj != null && sec != null) {
            //Found a valid path
            return proj.getProjectName() + "/" + sec.getName() + "/" + this.getName();
        }
        return null;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setIsMasterPage(boolean is) {
        isMasterPage = is;
    }

    public boolean isMasterPage() {
        return isMasterPage;
    }

    public ArrayList<LayerDataSource> getPortraitLayers() {
        // Lazy build on first access. This parses both orientations and resets the actions too. It
        // stays null if there is no layout JSON.
        if (mPortraitLayers == null) {
            this.populateLayerDataSources();
        }
        return mPortraitLayers;
    }

    public void setPortraitLayers(ArrayList<LayerDataSource> _portraitLayers) {
        mPortraitLayers = _portraitLayers;
    }

    public ArrayList<LayerDataSource> getLandscapeLayers() {
        // Same lazy rule as portrait. A call here also rebuilds the portrait layers.
        if (mLandscapeLayers == null) {
            this.populateLayerDataSources();
        }
        return mLandscapeLayers;
    }

    public void setLandscapeLayers(ArrayList<LayerDataSource> _landscapeLayers) {
        mLandscapeLayers = _landscapeLayers;
    }

    public int getPortraitBackgroundColor() {
        return mPortraitBackgroundColor;
    }

    public void setPortraitBackgroundColor(int _portraitBackgroundColor) {
        mPortraitBackgroundColor = _portraitBackgroundColor;
    }

    public int getLandscapeBackgroundColor() {
        return mLandscapeBackgroundColor;
    }

    public void setLandscapeBackgroundColor(int _landscapeBackgroundColor) {
        mLandscapeBackgroundColor = _landscapeBackgroundColor;
    }

    public void setPortraitSafeZoneMode(boolean _portraitSafeZoneMode) {
        mPortraitSafeZoneMode = _portraitSafeZoneMode;
    }

    public void setLandscapeSafeZoneMode(boolean _landscapeSafeZoneMode) {
        mLandscapeSafeZoneMode = _landscapeSafeZoneMode;
    }

    /**
     * Not lazily built: null until the layers have been populated from layout JSON that has an "a"
     * array.
     */
    public HashMap<ActionTrigger, ActionDataSource> getPortraitActions() {
        return mPortraitActions;
    }

    public HashMap<ActionTrigger, ActionDataSource> getLandscapeActions() {
        return mLandscapeActions;
    }

    public GarsaTroProject getProject() {
        return mProject;
    }

    public void setProject(GarsaTroProject mProject) {
        this.mProject = mProject;
    }

    public String getLayoutJson() {
        return mLayoutJson;
    }

    public void setLayoutJson(String _layoutJson) {
        mLayoutJson = _layoutJson;
        // Parses immediately, so malformed layout JSON throws here. Any layers set earlier are
        // replaced.
        this.populateLayerDataSources();
    }

    public boolean isPortraitOverlay() {
        return portraitOverlay;
    }

    public void setPortraitOverlay(boolean _portraitOverlay) {
        portraitOverlay = _portraitOverlay;
    }

    public int getPortraitHeight() {
        return portraitHeight;
    }

    public void setPortraitHeight(int _portraitHeight) {
        portraitHeight = _portraitHeight;
    }

    public int getPortraitWidth() {
        return portraitWidth;
    }

    public void setPortraitWidth(int _portrtaitWidth) {
        portraitWidth = _portrtaitWidth;
    }

    public String getPortraitMasterPageId() {
        return mPortraitMasterPageId;
    }

    public void setPortraitMasterPageId(String mPortraitMasterPageId) {
        this.mPortraitMasterPageId = mPortraitMasterPageId;
    }

    public OverlayAnimation getPortraitOverlayAnimation() {
        return portraitOverlayAnimation;
    }

    public void setPortraitOverlayAnimation(OverlayAnimation portraitOverlayAnimation) {
        this.portraitOverlayAnimation = portraitOverlayAnimation;
    }

    public OverlayAnimationDirection getPortraitOverlayAnimationDirection() {
        return portraitOverlayAnimationDirection;
    }

    public void setPortraitOverlayAnimationDirection(OverlayAnimationDirection portraitOverlayAnimationDirection) {
        this.portraitOverlayAnimationDirection = portraitOverlayAnimationDirection;
    }

    public boolean isPortraitShowStatusBar() {
        return mPortraitShowStatusBar;
    }

    public void setPortraitShowStatusBar(boolean mPortraitShowStatusBar) {
        this.mPortraitShowStatusBar = mPortraitShowStatusBar;
    }

    public boolean isLandscapeOverlay() {
        return landscapeOverlay;
    }

    public void setLandscapeOverlay(boolean _landscapeOverlay) {
        landscapeOverlay = _landscapeOverlay;
    }

    public int getLandscapeHeight() {
        return landscapeHeight;
    }

    public void setLandscapeHeight(int _landscapeHeight) {
        landscapeHeight = _landscapeHeight;
    }

    public int getLandscapeWidth() {
        return landscapeWidth;
    }

    public void setLandscapeWidth(int _landscapeWidth) {
        landscapeWidth = _landscapeWidth;
    }

    public String getLandscapeMasterPageId() {
        return mLandscapeMasterPageId;
    }

    public void setLandscapeMasterPageId(String mLandscapeMasterPageId) {
        this.mLandscapeMasterPageId = mLandscapeMasterPageId;
    }

    public OverlayAnimationDirection getLandscapeOverlayAnimationDirection() {
        return landscapeOverlayAnimationDirection;
    }

    public void setLandscapeOverlayAnimationDirection(OverlayAnimationDirection landscapeOverlayAnimationDirection) {
        this.landscapeOverlayAnimationDirection = landscapeOverlayAnimationDirection;
    }

    public OverlayAnimation getLandscapeOverlayAnimation() {
        return landscapeOverlayAnimation;
    }

    public void setLandscapeOverlayAnimation(OverlayAnimation landscapeOverlayAnimation) {
        this.landscapeOverlayAnimation = landscapeOverlayAnimation;
    }

    public boolean isLandscapeShowStatusBar() {
        return mLandscapeShowStatusBar;
    }

    public void setLandscapeShowStatusBar(boolean mLandscapeShowStatusBar) {
        this.mLandscapeShowStatusBar = mLandscapeShowStatusBar;
    }


    /**
     * Pages are equal when their server page IDs match, and two pages without IDs are equal. The
     * local mId and other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass() == this.getClass()) {
            String pageId = ((ProjectPage) obj).getPageId();
            return this.getPageId() == null ? pageId == null : this.getPageId().equals(pageId);
        }
        return false;

    }

    /** Create a default master page with a single layer frame layer **/
    public static ProjectPage createDefaultMasterPage(Context context, GarsaTroProject project, int pWidth, int pHeight, int lWidth, int lHeight) {
        //Basic size check
        if (pHeight == 0 && pWidth == 0 && lHeight == 0 && lWidth == 0) {
            // Only when all four sizes are zero, both orientations fall back to the project size
            // divided by screen density. For example, 1536 / 2.0 = 768. The int cast truncates
            // fractions.
            float density = context.getResources().getDisplayMetrics().density;
            pHeight = (int)(project.getHeight() / density);
            pWidth = (int)(project.getWidth() / density);

            // Landscape uses the same project height and width as portrait here, not swapped
            // values.
            lHeight = (int)(project.getHeight() / density);
            lWidth = (int)(project.getWidth() / density);
        }

        // The master page gets a project but no section and no layout JSON.
        ProjectPage masterPage = new ProjectPage();
        masterPage.setIsMasterPage(true);
        masterPage.setProject(project);

        // Set empty lists first. Otherwise the getters below would try to populate from null
        // layout JSON, return null, and add() would throw.
        masterPage.setPortraitLayers(new ArrayList<LayerDataSource>());
        masterPage.setLandscapeLayers(new ArrayList<LayerDataSource>());

        // One layout frame layer per orientation fills the page size.
        LayerDataSource pLayerDataSource = LayerDataSource.createLayoutFrameDataSource("defPortraitLF", pWidth, pHeight);
        masterPage.getPortraitLayers().add(pLayerDataSource);

        LayerDataSource lLayerDataSource = LayerDataSource.createLayoutFrameDataSource("defLandscapeLF", lWidth, lHeight);
        masterPage.getLandscapeLayers().add(lLayerDataSource);

        return masterPage;
    }
}
