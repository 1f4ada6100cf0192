/*
 * Shows styled text in a TextView built from a JSON list of text items. The constructor
 * concatenates every item's "text" into one SpannableString, then styles each item's character
 * range in a Runnable on the main looper. If any item names a font and the shared
 * FontsLoaderManager exists, styling waits until the manager reports all fonts loaded and keeps
 * their map for lookups; otherwise it is posted at once. The Runnable adds alignment, typeface,
 * scaled size, underline, color and line-height spans and then sets the text. Two nested spans
 * apply a loaded Typeface object and enforce a minimum line height.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.TextView;

import com.garsatro.apdk.listeners.IProjectFontsListener;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.FontsLoaderManager;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.MeasureOrientation;
import com.rollbar.android.Rollbar;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layer that renders styled text in a TextView from a JSON list of text items.
 */
public class APNativeTextLayer extends APLayer {

    /**********************************************************************************************
     * Private constants
     **********************************************************************************************/
    private static final String TAG = "APNativeTextLayer";

    /*****************************************************************************************************************
     * Private properties
     ****************************************************************************************************************/
    private Map<String, Typeface> mFonts;
    /**
     * Built in the constructor and styled later; span ranges rely on the items being visited in
     * the same order they were concatenated. onReleaseMemory clears it.
     */
    private SpannableString mSpannableString;

    /**********************************************************************************************
     * Class constructors
     *********************************************************************************************/
    /**
     * @param ctx           Context for this layer.
     * @param source        Source to pick data for this layer.
     * @param analyticsPath Analytics path for this layer.
     */
    public APNativeTextLayer(final Context ctx, LayerDataSource source, String analyticsPath, String sourcePageId, LayoutStrategy
            layoutStrategy) {
        super(ctx, source, analyticsPath, sourcePageId, layoutStrategy);

        // The view is attached right away, and its text arrives later from the styling runnable.
        TextView textView = new TextView(ctx);
        setView(textView);

        // Raw json text of the layer source...
        String jsondata = source.getText();

        // Correctly parse the native text data from json
        final JSONArray data = getNativeTextItems(jsondata);

        // The current text...
        StringBuilder textBuffer = new StringBuilder();

        // Becomes true if at least one item has a "font" key, which decides whether styling waits
        // for fonts.
        boolean mustLoadFonts = false;

        for (int i = 0; i < data.length(); i++) {

            // Entries that are not objects are skipped here and in applyStyle alike, which keeps
            // the text offsets consistent.
            JSONObject obj = data.optJSONObject(i);
            if (obj != null) {
                String text = obj.optString("text", "");

                textBuffer.append(text);

                String font = obj.optString("font", null);

                if (font != null) {
                    mustLoadFonts = true;
                }

            }

        }

        mSpannableString = new SpannableString(textBuffer.toString());

        FontsLoaderManager fontsManager = GarsaTroAPI.getInstance().getFontsLoaderManager();

        // Without a manager, no waiting happens and mFonts stays null, so every font span is
        // skipped.
        if (fontsManager == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Fonts loader manager is not loaded");
            }
            if (Rollbar.isInit()) {
                Rollbar.reportMessage("Fonts loader not initialized");
            }
            mustLoadFonts = false;
        }

        if (mustLoadFonts) {
            // The runnable is built now but runs only after the manager reports that loading is
            // complete.
            getAllFontsAndRun(ctx, fontsManager, applyStyle(data));
        } else {
            // Even without fonts, styling is posted to the main looper, so spans and setText run
            // on the main thread.
            new Handler(ctx.getMainLooper()).post(applyStyle(data));
        }
    }

    /**
     * Normalizes the input: null becomes an empty array, and a lone object such as {"text":"Hi"}
     * becomes [{"text":"Hi"}]. Unparseable text yields an empty array, so the layer shows no text.
     */
    private JSONArray getNativeTextItems(String jsondata) {

        if (jsondata == null) {
            jsondata = "[]";
        }

        if (jsondata.startsWith("{") && jsondata.endsWith("}")) {
            jsondata = "[" + jsondata + "]";
        }

        JSONArray output;

        // Correctly parse the native text data from json
        try {
            output = new JSONArray(jsondata);
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Could not read native text data", e);
            }
            output = new JSONArray();
        }

        return output;
    }

    private void getAllFontsAndRun(final Context ctx, @Nullable FontsLoaderManager fontsManager, @NonNull final Runnable
            runnable) {

        // Only the completion callback is used; per-font notifications are ignored.
        if (fontsManager == null) {
            new Handler(ctx.getMainLooper()).post(runnable);
        } else {

            fontsManager.addFontListener(new IProjectFontsListener() {
                @Override
                public void onFontLoaded(String fontName, Typeface font) {}

                @Override
                public void onFontsLoadingComplete(Map<String, Typeface> loadedFonts) {
                    // The map is stored before posting so that the runnable sees it when it looks
                    // up fonts.
                    mFonts = loadedFonts;
                    new Handler(ctx.getMainLooper()).post(runnable);
                }
            });

        }

    }

    @NonNull
    private Runnable applyStyle(final JSONArray data) {
        return new Runnable() {
            @Override
            public void run() {

                // position is the start offset of the current item in the concatenated text.
                // Example: items "Hello " and "world" cover 0 to 6 and 6 to 11.
                int position = 0, nextItemPosition;

                for (int i = 0; i < data.length(); i++) {

                    JSONObject obj = data.optJSONObject(i);
                    if (obj != null) {

                        String font;
                        String align = "left";
                        int size;
                        boolean underline;
                        String color;
                        int lineHeight;

                        font = obj.optString("font", null);
                        align = obj.optString("align", "left");
                        size = obj.optInt("size", 0);
                        underline = obj.optBoolean("underline");
                        color = obj.optString("color");
                        lineHeight = obj.optInt("lineHeight", 0);

                        String text = obj.optString("text", "");

                        nextItemPosition = position + text.length();

                        // Any align value other than "left" or "center", for example "right", gets
                        // ALIGN_OPPOSITE.
                        if (align.equals("left")) {

                            mSpannableString.setSpan(new AlignmentSpan
                                    .Standard(Layout.Alignment.ALIGN_NORMAL), position, nextItemPosition, 0);
                        } else if (align.equals("center")) {

                            mSpannableString.setSpan(new AlignmentSpan
                                    .Standard(Layout.Alignment.ALIGN_CENTER), position, nextItemPosition, 0);
                        } else {
                            mSpannableString.setSpan(new AlignmentSpan
                                    .Standard(Layout.Alignment.ALIGN_OPPOSITE), position, nextItemPosition, 0);
                        }

                        // A font name that is missing from the loaded map adds no span, so the
                        // default typeface stays.
                        if (font != null) {

                            Typeface typeface = null;
                            if (mFonts != null) {
                                typeface = mFonts.get(font);
                            }

                            if (typeface != null) {
                                mSpannableString.setSpan(new CustomTypefaceSpan(font, typeface), position, nextItemPosition, 0);
                            }

                        }

                        // A size of 0 or absent keeps the view's default. Otherwise it is scaled
                        // by the layout's neutral scale, truncated and applied as dip; for
                        // example, 20 at scale 1.5 gives 30.
                        if (size > 0) {

                            size = (int) (size * mLayoutStrategy.getScale(MeasureOrientation.NEUTRAL));
                            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(size, true);
                            mSpannableString.setSpan(absoluteSizeSpan, position, nextItemPosition, 0);
                        }

                        if (underline) {
                            mSpannableString.setSpan(new UnderlineSpan(), position, nextItemPosition, 0);
                        }

                        // A color span is always added; a missing color gives black.
                        mSpannableString.setSpan(new ForegroundColorSpan(parseColor(color)),
                                position, nextItemPosition, 0);

                        if (lineHeight > 0) {
                            mSpannableString.setSpan(new APLineHeightSpan(lineHeight), position, nextItemPosition, 0);
                        }

                        position = nextItemPosition;

                    }

                }

                ((TextView) mView).setText(mSpannableString);
            }
        };
    }

    /**
     * Accepts "#RRGGBB" or a JSON object with integer r, g, b and an alpha a from 0 to 1. An empty
     * string gives black, and any other form, such as "#AARRGGBB", gives opaque black because the
     * components stay 0 and alpha stays 1.
     */
    private int parseColor(@Nullable String color) {

        if (TextUtils.isEmpty(color)) {
            return Color.BLACK;
        }

        int r = 0, g = 0, b = 0;
        double alpha = 1.0;

        if (color.startsWith("#") && color.length() == 7) {
            r = Integer.parseInt(color.substring(1, 3), 16);
            g = Integer.parseInt(color.substring(3, 5), 16);
            b = Integer.parseInt(color.substring(5, 7), 16);
        } else if (color.startsWith("{") && color.endsWith("}")) {

            try {
                JSONObject jsonObject = new JSONObject(color);
                r = jsonObject.optInt("r", 0);
                g = jsonObject.optInt("g", 0);
                b = jsonObject.optInt("b", 0);
                alpha = jsonObject.optDouble("a", 1.0);
            } catch (JSONException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error parsing color object", e);
                }
            }

        }

        // An alpha outside 0 to 1 falls back to fully opaque.
        if (alpha < 0 || alpha > 1) {
            alpha = 1.0;
        }

        // Truncated: an alpha of 0.5 gives 127, not 128.
        int a = (int) (255 * alpha);

        return Color.argb(a, r, g, b);
    }

    @Override
    protected void onReleaseMemory() {
        mFonts = null;
        mSpannableString = null;
    }

    /**
     * Passes the family name to TypefaceSpan but overrides drawing and measuring to set the given
     * Typeface object directly.
     */
    private static class CustomTypefaceSpan extends TypefaceSpan {
        private final Typeface newType;

        public CustomTypefaceSpan(String family, Typeface type) {
            super(family);
            newType = type;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(@NonNull TextPaint paint) {
            applyCustomTypeFace(paint, newType);
        }

        private static void applyCustomTypeFace(Paint paint, Typeface tf) {
            int oldStyle;
            Typeface old = paint.getTypeface();
            if (old == null) {
                oldStyle = 0;
            } else {
                oldStyle = old.getStyle();
            }

            // fake holds the styles the previous typeface had but the new one lacks; they are
            // imitated with fake bold and a skew. Example: previous BOLD_ITALIC and new NORMAL
            // fake both.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }

    /**
     * Makes a line at least mSize tall, in pixels scaled by density when a paint is given.
     * sProportion is a static cache shared by all instances and computed once.
     */
    private static class APLineHeightSpan implements LineHeightSpan.WithDensity {
        private static float sProportion = 0;
        private int mSize;

        public APLineHeightSpan(int size) {
            this.mSize = size;
        }

        @Override
        public void chooseHeight(CharSequence text, int start,
                                 int end, int spanstartv, int v,
                                 Paint.FontMetricsInt fm) {
            // Without a paint, the size is used as raw pixels with no density scaling.
            chooseHeight(text, start, end, spanstartv, v, fm, null);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt
                fontMetricsInt, TextPaint paint) {

            int size = mSize;

            if (paint != null) {
                // The compound assignment truncates back to int; for example, 24 at density 2.0
                // gives 48.
                size *= paint.density;
            }

            // A line shorter than the target is stretched upward: top is moved so that bottom
            // minus top equals size.
            if (fontMetricsInt.bottom - fontMetricsInt.top < size) {
                fontMetricsInt.top = fontMetricsInt.bottom - size;
                fontMetricsInt.ascent -= size;
            } else {
                if (sProportion == 0) {

        /*
         * Calculate what fraction of the line height is used by ascent --
         * the number that we put in as the negative of the 'top' (the number
         * up from the baseline). Cache that for later.
         *
         * The important part of this is the scale of 100; any scale will do,
         * but if you cache it, you don't want it to vary depending on the
         * font size the user has chosen.
         */
                    Paint p = new Paint();
                    p.setTextSize(100);
                    Rect r = new Rect();
                    String test = "ABCDEFG";
                    p.getTextBounds(test, 0, test.length(), r);
                    sProportion = ((float) r.top) / p.ascent();
                }
        /*
         * Get the minimum ascent value that will allow the ascent to
         * accommodate our desired line height.
         */
                int need = (int) Math.ceil(-fontMetricsInt.top * sProportion);
                // need is the ascent the glyphs require. Example: size 40, descent 8 and need 30
                // give 32 ≥ 30, so ascent becomes 8 − 40 = −32 and top becomes bottom − 40.
                if (size - fontMetricsInt.descent >= need) {

                    // It fits! We're done.

                    fontMetricsInt.top = fontMetricsInt.bottom - size;
                    fontMetricsInt.ascent = fontMetricsInt.descent - size;
                } else if (size >= need) {

        /*
         * Doesn't fit rooted at the baseline, but fits anchored
         * at the top
         */

                    fontMetricsInt.top = fontMetricsInt.ascent = -need;
                    // The ascent is anchored at −need and the bottom is put size below it; for
                    // example, need 30 and size 28 fail the first test but pass here, giving
                    // bottom −30 + 28 = −2.
                    fontMetricsInt.bottom = fontMetricsInt.descent = fontMetricsInt.top + size;

                } else {

        /*
         * It just won't fit in this spot; anchor at top and let
         * it show as much as it can. We must make the bottom be
         * the bottom of the font so it can show lesser ascents
         * on following lines properly.
         */

                    fontMetricsInt.top = fontMetricsInt.ascent = -size;
                    fontMetricsInt.descent = 0;
                    fontMetricsInt.bottom = 0;
                }
            }

        }

    }
}
