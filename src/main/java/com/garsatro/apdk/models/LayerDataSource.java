package com.garsatro.apdk.models;

import android.graphics.Color;
import android.util.Log;

import com.garsatro.apdk.models.enums.ActionTrigger;
import com.garsatro.apdk.models.enums.HorizontalPosition;
import com.garsatro.apdk.models.enums.LayerType;
import com.garsatro.apdk.models.enums.OverflowMode;
import com.garsatro.apdk.models.enums.VerticalPosition;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One layer of a page layout (an element of {@code layout.p.l} or {@code layout.l.l}).
 *
 * <p>The JSON format of a layer object; every key is optional:</p>
 * <pre>
 * {"_id": "L1",          id, unique within the page (target of the APLAYER_* broadcasts)
 *  "n": "Title",         name, used in the analytics path
 *  "t": "image",         type: the {@link LayerType} name in lower case
 *                        (hotspot, text, rectangle, image, video, audio, embed, layout, nativetext,
 *                        label, mapbox, barcode, googlemaps, assetvideo, assetaudio);
 *                        missing or unknown: no type, the layer is skipped
 *  "x": 0, "y": 0, "w": 320, "h": 100,   frame in design units (default 0)
 *  "v": true,            visible (default true)
 *  "txt": "...",         the layer's content; a JSON object or array is kept as its JSON text
 *                        (text: HTML; label, rectangle: plain text; image: asset path;
 *                        embed, video, audio: URL, "asset://path" or HTML;
 *                        assetvideo, assetaudio, nativetext, mapbox, googlemaps, barcode: JSON payload)
 *  "bu": "http://...",   base URL of HTML content (default none)
 *  "bg": {"r": 0, "g": 0, "b": 0, "a": 1},   background colour (default transparent);
 *                        colours as the page's "b": r, g, b 0-255 and a 0-1 (default 1)
 *  "bc": {...},          border colour (default transparent)
 *  "bw": 1,              border width in design units (default 0)
 *  "cr": 4,              corner radius in design units (default 0)
 *  "tc": {...},          text colour (default opaque black)
 *  "sc": false,          scrollable
 *  "pz": false,          pinch to zoom
 *  "ob": false,          open links in the browser
 *  "ul": false,          unload the content when its page is left
 *  "o": "f",             layout frame overflow: f (scale to fit, default), c, n, sv, sh ({@link OverflowMode})
 *  "hp": "c",            layout frame horizontal position: l, c (default), r ({@link HorizontalPosition})
 *  "vp": "m",            layout frame vertical position: t, m (default), b ({@link VerticalPosition})
 *  "a": [...]}           the layer's actions, as a page's "a" ({@link ActionDataSource})
 * </pre>
 */
public class LayerDataSource {
    private static final String TAG = "LayerDataSource";

    private String mId;
    private String mName;
    private LayerType mType;
    /**
     * These defaults matter only for createLayoutFrameDataSource. The JSON constructor overwrites
     * every field, and its helpers return the same defaults for missing keys, so keep the two in
     * step.
     */
    private Number mX = 0f;
    private Number mY = 0f;
    private Number mWidth = 0f;
    private Number mHeight = 0f;
    private boolean mVisible = true;
    private String mText;
    private String mBaseUrl;
    private int mBackgroundColor = Color.TRANSPARENT;
    private int mBorderColor = Color.TRANSPARENT;
    private Number mBorderWidth = 0f;
    private Number mCornerRadius = 0f;
    private int mTextColor = Color.BLACK;
    private boolean mScrollable;
    private boolean mPinchToZoom;
    private boolean mOpenInBrowser;
    private boolean mUnloadOnLeave;
    private OverflowMode mOverflowMode = OverflowMode.SCALE_TO_FIT;
    private HorizontalPosition mHorizontalPosition = HorizontalPosition.CENTER;
    private VerticalPosition mVerticalPosition = VerticalPosition.MIDDLE;
    /**
     * Stays this empty map when "a" is missing or not an array.
     */
    private HashMap<ActionTrigger, ActionDataSource> mActions = new HashMap<>();
    /**
     * Not read from JSON; set later with setProject.
     */
    private GarsaTroProject mProject;

    /**
     * For createLayoutFrameDataSource, which keeps the field defaults.
     */
    private LayerDataSource() {
    }

    /**
     * Reads a layer object of the page JSON (format in the class description).
     * @param json The layer object
     */
    public LayerDataSource(JsonObject json) {
        mId = getString(json, "_id");
        mName = getString(json, "n");
        String type = getString(json, "t");
        if (type != null) {
            try {
                // Locale.ENGLISH keeps the upper-casing locale-independent. Under a Turkish locale
                // "image" would become "İMAGE" and match no constant. A missing or unknown type
                // leaves mType null.
                mType = LayerType.valueOf(type.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Unknown layer type " + type);
                }
            }
        }
        // Parsed frames hold Float values, e.g. 320 becomes 320.0f.
        mX = getNumber(json, "x");
        mY = getNumber(json, "y");
        mWidth = getNumber(json, "w");
        mHeight = getNumber(json, "h");
        mVisible = getBoolean(json, "v", true);
        mText = getString(json, "txt");
        mBaseUrl = getString(json, "bu");
        mBackgroundColor = getColor(json, "bg", Color.TRANSPARENT);
        mBorderColor = getColor(json, "bc", Color.TRANSPARENT);
        mBorderWidth = getNumber(json, "bw");
        mCornerRadius = getNumber(json, "cr");
        mTextColor = getColor(json, "tc", Color.BLACK);
        mScrollable = getBoolean(json, "sc", false);
        mPinchToZoom = getBoolean(json, "pz", false);
        mOpenInBrowser = getBoolean(json, "ob", false);
        mUnloadOnLeave = getBoolean(json, "ul", false);
        mOverflowMode = OverflowMode.fromString(getString(json, "o"));
        mHorizontalPosition = HorizontalPosition.fromString(getString(json, "hp"));
        mVerticalPosition = VerticalPosition.fromString(getString(json, "vp"));
        JsonElement actions = json.get("a");
        if (actions != null && actions.isJsonArray()) {
            mActions = ActionDataSource.parseActions(actions.getAsJsonArray());
        }
    }

    /**
     * Creates the layout frame layer of a default master page: at the origin, visible,
     * scaled to fit and centred.
     * @param id The layer id
     * @param width The frame width in design units
     * @param height The frame height in design units
     * @return The layout frame layer
     */
    public static LayerDataSource createLayoutFrameDataSource(String id, int width, int height) {
        LayerDataSource layer = new LayerDataSource();
        layer.mId = id;
        layer.mName = id;
        layer.mType = LayerType.LAYOUT;
        // Boxed as Integer here, while parsed layers hold Float. Read these Numbers with
        // floatValue() or intValue() rather than casting.
        layer.mWidth = width;
        layer.mHeight = height;
        return layer;
    }

    private static String getString(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // A primitive gives its text (5 gives "5"). An object or array gives its JSON text, as the
        // "txt" payloads expect.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static Number getNumber(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // A JSON null counts as missing. A numeric string such as "12" is accepted; any other
        // non-number throws out of the constructor.
        return (element == null || element.isJsonNull()) ? 0f : element.getAsFloat();
    }

    private static boolean getBoolean(JsonObject json, String key, boolean defaultValue) {
        JsonElement element = json.get(key);
        // A JSON null counts as missing and gives the default.
        return (element == null || element.isJsonNull()) ? defaultValue : element.getAsBoolean();
    }

    private static int getColor(JsonObject json, String key, int defaultColor) {
        JsonElement element = json.get(key);
        // Anything but an object, such as a string, gives the default colour.
        if (element == null || !element.isJsonObject()) {
            return defaultColor;
        }
        JsonObject color = element.getAsJsonObject();
        // Alpha is 0-1 and scaled to 0-255 with rounding: 0.5 gives 128. r, g and b are read as
        // 0-255 ints and not clamped here. A missing channel is 0, so {} is opaque black and {"a":
        // 0.5} is 0x80000000.
        float alpha = color.has("a") ? color.get("a").getAsFloat() : 1.0f;
        return Color.argb(Math.round(255 * alpha),
                color.has("r") ? color.get("r").getAsInt() : 0,
                color.has("g") ? color.get("g").getAsInt() : 0,
                color.has("b") ? color.get("b").getAsInt() : 0);
    }

    /**
     * @return The layer's frame and visibility for the JS API: id, name, type, x, y, w, h, visible
     */
    public Map<String, Serializable> toMap() {
        Map<String, Serializable> map = new HashMap<>();
        map.put("id", mId);
        map.put("name", mName);
        // Lower case, as in the JSON "t" key. Null when the type is missing or unknown.
        map.put("type", mType != null ? mType.name().toLowerCase(Locale.ENGLISH) : null);
        // Number is Serializable, so these go into the map as they are.
        map.put("x", mX);
        map.put("y", mY);
        map.put("w", mWidth);
        map.put("h", mHeight);
        map.put("visible", mVisible);
        return map;
    }

    /** @return The layer type, or null when missing or unknown */
    public LayerType getType() {
        return mType;
    }

    /** @return The layer id */
    public String getId() {
        return mId;
    }

    /** @return The layer name */
    public String getName() {
        return mName;
    }

    /** @return The project the layer belongs to, as set by the painting page */
    public GarsaTroProject getProject() {
        return mProject;
    }

    /** @param project The project the layer belongs to */
    public void setProject(GarsaTroProject project) {
        this.mProject = project;
    }

    /** @return The left edge in design units */
    public Number getX() {
        return mX;
    }

    /** @param x The left edge in design units */
    public void setX(Number x) {
        this.mX = x;
    }

    /** @return The top edge in design units */
    public Number getY() {
        return mY;
    }

    /** @param y The top edge in design units */
    public void setY(Number y) {
        this.mY = y;
    }

    /** @return The width in design units */
    public Number getWidth() {
        return mWidth;
    }

    /** @param width The width in design units */
    public void setWidth(Number width) {
        this.mWidth = width;
    }

    /** @return The height in design units */
    public Number getHeight() {
        return mHeight;
    }

    /** @param height The height in design units */
    public void setHeight(Number height) {
        this.mHeight = height;
    }

    /** @return Whether the layer is shown */
    public boolean isVisible() {
        return mVisible;
    }

    /** @param visible Whether the layer is shown */
    public void setVisible(boolean visible) {
        this.mVisible = visible;
    }

    /** @return Whether the layer's content scrolls */
    public boolean getScrollable() {
        return mScrollable;
    }

    /** @param scrollable Whether the layer's content scrolls */
    public void setScrollable(boolean scrollable) {
        this.mScrollable = scrollable;
    }

    /** @return The layer's content (text, HTML, URL, asset path or JSON payload), or null */
    public String getText() {
        return mText;
    }

    /** @return The base URL of HTML content, or null */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** @return The background colour (ARGB) */
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /** @return The border width in design units */
    public Number getBorderWidth() {
        return mBorderWidth;
    }

    /** @return The border colour (ARGB) */
    public int getBorderColor() {
        return mBorderColor;
    }

    /** @return The corner radius in design units */
    public Number getCornerRadius() {
        return mCornerRadius;
    }

    /** @return The text colour (ARGB) */
    public int getTextColor() {
        return mTextColor;
    }

    /** @return Whether web content can be pinch-zoomed */
    public boolean getPinchToZoom() {
        return mPinchToZoom;
    }

    /** @return Whether links open in the browser */
    public boolean shouldOpenInBrowser() {
        return mOpenInBrowser;
    }

    /** @return Whether the content is unloaded when its page is left */
    public boolean shouldUnloadOnLeave() {
        return mUnloadOnLeave;
    }

    /** @return How a layout frame fits its content page; never null */
    public OverflowMode getOverflowMode() {
        return mOverflowMode;
    }

    /** @return The horizontal position of a layout frame; never null */
    public HorizontalPosition getHorizontalPosition() {
        return mHorizontalPosition;
    }

    /** @return The vertical position of a layout frame; never null */
    public VerticalPosition getVerticalPosition() {
        return mVerticalPosition;
    }

    /** @return The layer's actions by trigger; never null */
    public HashMap<ActionTrigger, ActionDataSource> getActions() {
        return mActions;
    }
}
