/*
 * Parses one action object, written with short JSON keys, into a typed action: a page link, a
 * social share, a URL, a JavaScript call or an asset. Only page links decode an animation type and
 * direction, through the static helpers getAnimationFromValue and getAnimationDirectionFromValue.
 * The getters expose the parsed fields. The paired getAnimationFrom and getAnimationTo methods
 * turn the animation type and direction into two animation resource ids, either for this action or
 * for raw ints.
 */
package com.garsatro.apdk.data;

import android.support.annotation.Nullable;

import com.garsatro.apdk.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ActionHandlerDataSource {


    /**
     * The numeric order matters, because getAnimationDirectionFromValue tests the ranges
     * MOVE_IN..PUSH and MOVE_IN..FLIP.
     */
    public static final int ANIMATION_TYPE_NONE = 0;
    public static final int ANIMATION_TYPE_MOVE_IN = 1;
    public static final int ANIMATION_TYPE_REVEAL = 2;
    public static final int ANIMATION_TYPE_PUSH = 3;
    public static final int ANIMATION_TYPE_FLIP = 4;
    public static final int ANIMATION_TYPE_DISSOLVE = 5;

    public static final int ANIMATION_DIRECTION_DEFAULT = 0;
    public static final int ANIMATION_DIRECTION_LEFT = 1;
    public static final int ANIMATION_DIRECTION_RIGHT = 2;
    public static final int ANIMATION_DIRECTION_TOP = 3;
    public static final int ANIMATION_DIRECTION_BOTTOM = 4;

    /**
     * Type 0 is left in mType when the "t" key is missing or not recognised.
     */
    public static final int TYPE_PAGE = 1;
    public static final int TYPE_SOCIAL = 2;
    public static final int TYPE_URL = 3;
    public static final int TYPE_JS = 4;
    public static final int TYPE_ASSET = 5;

    private int mType;
    private String mLink;
    private int mAnimationType;
    private int mAnimationDirection;
    private String mBody;
    private String mSubject;
    private String mTo;
    private boolean mImageShare;
    private String mContext;
    private String mJavaScript;
    private String mAssetPath;

    public static int getAnimationFromValue(@Nullable String animationValue) {
        int animationType = ANIMATION_TYPE_NONE;

        if (animationValue != null) {

            // Only "m" is compared case-insensitively. "M" yields MOVE_IN, but "R" or any unknown
            // value, like null, yields NONE.
            if (animationValue.equalsIgnoreCase("m")) {          // "m" = "move"
                animationType = ANIMATION_TYPE_MOVE_IN;

            } else if (animationValue.equals("r")) {             // "r" = "reveal"
                animationType = ANIMATION_TYPE_REVEAL;

            } else if (animationValue.equals("p")) {             // "p" = "push"
                animationType = ANIMATION_TYPE_PUSH;

            } else if (animationValue.equals("f")) {             // "f" = "flip"
                animationType = ANIMATION_TYPE_FLIP;

            } else if (animationValue.equals("d")) {             // "d" = "dissolve"
                animationType = ANIMATION_TYPE_DISSOLVE;
            }
        }

        return animationType;
    }

    public static int getAnimationDirectionFromValue(int animationType, @Nullable String animationDirection) {
        int animationDirectionValue = ANIMATION_DIRECTION_DEFAULT;
        // Types 1 to 3 return LEFT for null or "l" and RIGHT for "r". Any other value falls
        // through to the top/bottom check, so PUSH with "b" gives BOTTOM and PUSH with "x" gives
        // DEFAULT.
        if (animationType >= ANIMATION_TYPE_MOVE_IN && animationType <= ANIMATION_TYPE_PUSH) {
            // moveIn, reveal and push can handle left/right and default to left
            if (animationDirection == null || animationDirection.equals("l")) {
                return ANIMATION_DIRECTION_LEFT;
            } else if (animationDirection.equals("r")) {
                return ANIMATION_DIRECTION_RIGHT;
            }

        }

        // Null has already returned LEFT for types 1 to 3, so the null-to-TOP default here only
        // applies to FLIP. FLIP with "l" gives DEFAULT, and NONE or DISSOLVE always give DEFAULT.
        if (animationType >= ANIMATION_TYPE_MOVE_IN && animationType <= ANIMATION_TYPE_FLIP) {
            // moveIn, reveal, push and flip can handle top/bottom and default to top
            if (animationDirection == null || animationDirection.equals("t")) {
                animationDirectionValue = ANIMATION_DIRECTION_TOP;
            } else if (animationDirection.equals("b")) {
                animationDirectionValue = ANIMATION_DIRECTION_BOTTOM;
            }
        }

        return animationDirectionValue;
    }

    public ActionHandlerDataSource(JsonElement _json) {
        // Gson throws IllegalStateException here if the element is not a JSON object.
        JsonObject json = _json.getAsJsonObject();

        String typeValue = "";
        mType = 0;

        if (json.get("t") != null) {
            typeValue = json.get("t").getAsString();
        }

        // These checks are separate ifs, but their values do not overlap, so at most one of them
        // sets mType.
        if (typeValue.equals("p")) { // if t = "p", type is page link
            mType = TYPE_PAGE;
        }

        if (typeValue.equals("s") || typeValue.equals("t") || typeValue.equals("f") // if t = "s", "t", "f", "m" or "e", type is social link
                || typeValue.equals("m") || typeValue.equals("e")) {

            mType = TYPE_SOCIAL;
            // The optional share fields stay null when absent, and the image-share flag defaults
            // to false.
            mBody = json.has("b") ? json.get("b").getAsString() : null;
            mSubject = json.has("s") ? json.get("s").getAsString() : null;
            mTo = json.has("to") ? json.get("to").getAsString() : null;
            mImageShare = json.has("i") && json.get("i").getAsBoolean();
        }

        if (typeValue.equals("ui") || typeValue.equals("uo")) { // if t = "ui" or "uo" type is url link
            mType = TYPE_URL;
        }

        if (typeValue.equals("js")) { // if t = "js" type is a js call
            mType = TYPE_JS;
            mContext = json.has("ct") ? json.get("ct").getAsString() : null;
            mJavaScript = json.has("js") ? json.get("js").getAsString() : null;
        }

        if (typeValue.equals("o")) { // if t = "o" type is an asset
            mType = TYPE_ASSET;
        }

        // parse link
        if (json.has("l")) {
            // The link is read for every type, not only for page links.
            mLink = json.get("l").getAsString();
        }

        // parse animation and direction
        mAnimationType = ANIMATION_TYPE_NONE;
        mAnimationDirection = ANIMATION_DIRECTION_DEFAULT;
        // Non-page actions keep NONE and DEFAULT from the two lines above.
        if (mType == TYPE_PAGE) {    // animation value only specified for page links
            // parse animation type
            if (json.has("a") && !json.get("a").isJsonNull()) {
                String animation = json.get("a").getAsString();
                mAnimationType = getAnimationFromValue(animation);
            } else {
                mAnimationType = ANIMATION_TYPE_NONE;
            }

            // parse direction
            if (json.has("d") && !json.get("d").isJsonNull()) {
                String animationDirection = json.get("d").getAsString();
                mAnimationDirection = getAnimationDirectionFromValue(mAnimationType, animationDirection);
            } else {
                // A missing direction still goes through the helper. So "a":"p" with no "d" yields
                // LEFT, and "a":"f" yields TOP.
                mAnimationDirection = getAnimationDirectionFromValue(mAnimationType, null);
            }
        }

        // Asset actions require the "ap" key. json.get returns null when it is absent, and
        // getAsString would then throw.
        if (mType == TYPE_ASSET) {
            // parse asset path
            mAssetPath = json.get("ap").getAsString();
        }
    }

    public int getType() {
        return mType;
    }

    public String getLink() {
        return mLink;
    }

    public int getAnimationType() {
        return mAnimationType;
    }

    public int getAnimationDirection() {
        return mAnimationDirection;
    }

    public String getBody() {
        return mBody;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getTo() {
        return mTo;
    }

    public boolean isImageShare() {
        return mImageShare;
    }

    public String getContext() {
        return mContext;
    }

    public String getJavaScript() {
        return mJavaScript;
    }

    public String getAssetPath() {
        return mAssetPath;
    }

    public int getAnimationFrom() {
        return ActionHandlerDataSource.getAnimationFrom(mAnimationType, mAnimationDirection);
    }

    /**
     * Pairs with getAnimationTo, which uses the opposite slide. For example, PUSH with LEFT gives
     * slide_to_left here and slide_from_right there. The DEFAULT direction and any unknown type
     * give R.anim.wait.
     */
    public static int getAnimationFrom(int animationType, int animationDirection) {

        int animationFrom;

        switch (animationType) {

            case ANIMATION_TYPE_NONE:
            case ANIMATION_TYPE_FLIP:
                animationFrom = R.anim.wait;
                break;


            // REVEAL and PUSH slide here, while getAnimationTo gives REVEAL a fade and MOVE_IN a
            // slide.
            case ANIMATION_TYPE_REVEAL:
            case ANIMATION_TYPE_PUSH:
                switch (animationDirection) {

                    case ANIMATION_DIRECTION_LEFT:
                        animationFrom = R.anim.slide_to_left;
                        break;

                    case ANIMATION_DIRECTION_TOP:
                        animationFrom = R.anim.slide_to_top;
                        break;

                    case ANIMATION_DIRECTION_RIGHT:
                        animationFrom = R.anim.slide_to_right;
                        break;

                    case ANIMATION_DIRECTION_BOTTOM:
                        animationFrom = R.anim.slide_to_bottom;
                        break;

                    default:
                        animationFrom = R.anim.wait;
                        break;
                }
                break;


            // MOVE_IN fades out here, even though its counterpart in getAnimationTo slides.
            case ANIMATION_TYPE_MOVE_IN:
            case ANIMATION_TYPE_DISSOLVE:
                animationFrom = R.anim.fade_out;

                break;

            default:
                animationFrom = R.anim.wait;
                break;
        }

        return animationFrom;
    }

    public int getAnimationTo() {
        return ActionHandlerDataSource.getAnimationTo(mAnimationType, mAnimationDirection);
    }

    public static int getAnimationTo(int animationType, int animationDir) {
        int animation;
        // MOVE_IN and PUSH slide in from the side opposite their direction. REVEAL and DISSOLVE
        // fade in, and NONE, FLIP and unknown types get R.anim.none.
        switch (animationType) {
            case ANIMATION_TYPE_NONE:
            case ANIMATION_TYPE_FLIP:
                animation = R.anim.none;
                break;

            case ANIMATION_TYPE_MOVE_IN:
            case ANIMATION_TYPE_PUSH:
                switch (animationDir) {
                    case ANIMATION_DIRECTION_LEFT:
                        animation = R.anim.slide_from_right;
                        break;
                    case ANIMATION_DIRECTION_TOP:
                        animation = R.anim.slide_from_bottom;
                        break;
                    case ANIMATION_DIRECTION_RIGHT:
                        animation = R.anim.slide_from_left;
                        break;
                    case ANIMATION_DIRECTION_BOTTOM:
                        animation = R.anim.slide_from_top;
                        break;
                    default:
                        animation = R.anim.none;
                        break;
                }
                break;

            case ANIMATION_TYPE_REVEAL:
            case ANIMATION_TYPE_DISSOLVE:
                animation = R.anim.fade_in;
                break;

            default:
                animation = R.anim.none;
                break;
        }

        return animation;
    }
}
