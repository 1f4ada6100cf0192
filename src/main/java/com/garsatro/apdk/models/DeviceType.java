/*
 * Classifies the screen into one of three reference layouts, "at", "ap1" or "ap2", once at
 * construction and keeps the Context for later queries. A screen whose shorter side is at least
 * 500 dp is "at". Otherwise the choice is whichever of the ap1 and ap2 reference sizes leaves less
 * unused space when fitted to the screen. The static getScale then finds how much a reference
 * layout must be scaled to fill the current screen, optionally allowing some cropping. Other
 * helpers report model, OS, density and size strings.
 */
package com.garsatro.apdk.models;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.garsatro.apdk.R;

import java.util.Locale;

public class DeviceType {
	private static final String TAG = DeviceType.class.getSimpleName();

	/**
	 * Always one of "at", "ap1" or "ap2" once the constructor finishes; the name field holds the
	 * matching localized label.
	 */
	protected String mDeviceType;
	protected String mDeviceTypeName;
    private Context mContext;

    private int mDeviceWidth;
    private int mDeviceHeight;

	public DeviceType(Context context) {

        mContext = context;

        Resources res = context.getResources();

		DisplayMetrics metrics = res.getDisplayMetrics();

        Point size = new Point();

        WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // getSize reports the size for the orientation at the moment of construction, so the
        // stored width and height depend on how the device was held.
        w.getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = size.y;

        mDeviceWidth = width;
        mDeviceHeight = height;

        // Make the local width the bigger value; the stored dimensions stay as reported.
        if (mDeviceWidth < mDeviceHeight){
            int temp;
            temp = mDeviceWidth;

            width = mDeviceHeight;
            height = temp;
        }

		// The shorter side in dp. For example, 2560x1600 px at density 2 gives 1280x800 dp; 800 >=
		// 500, so the device is "at".
		float minDps = Math.min(width / metrics.density, height / metrics.density);
		if (minDps >= 500) {
			mDeviceType = "at";
			mDeviceTypeName = context.getString(R.string.device_type_at);
		} else {

			// getDimension returns pixels, so both sides are compared in px, with width already
			// the longer side. A tie selects ap2.
			float distance1 = distanceFrom(width,res.getDimension(R.dimen.ap1_width),height,res.getDimension(R.dimen.ap1_height));
			float distance2 = distanceFrom(width,res.getDimension(R.dimen.ap2_width),height,res.getDimension(R.dimen.ap2_height));

			if (distance1 < distance2) {
				mDeviceType = "ap1";
				mDeviceTypeName = context.getString(R.string.device_type_ap1);
			} else {
				mDeviceType = "ap2";
				mDeviceTypeName = context.getString(R.string.device_type_ap2);
			}
		}
	}

	/**
	 * Returns 0 for a null or unknown type. For example, take a reference of 640x360 dp and a
	 * screen of 800x400 dp. Then xScale is 1.25, and the width-fitted height of 450 overflows by
	 * 50. With the safe zone the allowed crop is 360*0.12*1.25 = 54, so 1.25 is kept. Without it
	 * the allowance is 0, so the scale becomes 400/360, about 1.11, which fits the height exactly.
	 */
	public static float getScale(Context context, String deviceType, int currentWidth, int currentHeight, boolean withSafeZone) {

		if (deviceType == null) {
			return 0;
		}

		Resources res = context.getResources();

		float density = res.getDisplayMetrics().density;
		float currentWidthDp = currentWidth / density;
		float currentHeightDp = currentHeight / density;

		float refDeviceWidth;
		float refDeviceHeight;
		if (deviceType.equals("ap1")) {
			refDeviceWidth = res.getDimension(R.dimen.ap1_width) / density;
			refDeviceHeight = res.getDimension(R.dimen.ap1_height) / density;
		}
		else if (deviceType.equals("ap2")) {
			refDeviceWidth = res.getDimension(R.dimen.ap2_width) / density;
			refDeviceHeight = res.getDimension(R.dimen.ap2_height) / density;
		}
		else if (deviceType.equals("at")) {
			refDeviceWidth = res.getDimension(R.dimen.at_width) / density;
			refDeviceHeight = res.getDimension(R.dimen.at_height) / density;
		}
		else {
			return 0;
		}

		// Flip ref device dimensions if current device is in portrait.
		if (currentHeightDp > currentWidthDp) {
			float tmpRefDeviceWidth = refDeviceWidth;
			refDeviceWidth = refDeviceHeight;
			refDeviceHeight = tmpRefDeviceWidth;
		}

		// Calculate scale.
		float xScale = currentWidthDp / refDeviceWidth;
		float yScale = currentHeightDp / refDeviceHeight;
		float scale = xScale;

		// Calculate maximum cropped pixels.
		float maxCroppedPercentage = withSafeZone? 0.06f : 0;
		// 6% per edge, doubled because cropping is shared between two opposite edges.
		float maxCroppedPixelsHeight = refDeviceHeight * maxCroppedPercentage * 2;
		float maxCroppedPixelsWidth = refDeviceWidth * maxCroppedPercentage * 2;

		if (xScale * refDeviceHeight >= currentHeightDp) {
			// Width-fitted layout overflows the height; limit how much gets cropped.
			if (xScale * refDeviceHeight - currentHeightDp > maxCroppedPixelsHeight * xScale) {
				scale = (currentHeightDp + xScale * maxCroppedPixelsHeight) / refDeviceHeight;
			}
			else {scale = xScale;}
		}
		else {
			// Here the height-fitted layout is wider than the screen, so the same crop limit is
			// applied horizontally.
			if (yScale * refDeviceWidth - currentWidthDp > maxCroppedPixelsWidth * yScale) {
				scale = (currentWidthDp + yScale * maxCroppedPixelsWidth) / refDeviceWidth;
			}
			else {scale = yScale;}
		}

		return scale;
	}

	/**
	 * Fits the reference size inside the given size using the smaller scale factor, then returns
	 * the space left over on the other axis. For example, 1920x1080 against 1280x800 gives scales
	 * 1.5 and 1.35, so the result is 1920 - 1.35*1280 = 192. For positive sizes the result is
	 * never negative.
	 */
	public static float distanceFrom(int width1, float width2, int height1, float height2) {
		float scale1 = width1 / width2;
		float scale2 = height1 / height2;

		if (scale1 < scale2) {
			return height1 - (scale1 * height2);
		}
		else {
			return width1 - (scale2 * width2);
		}
	}


	public String getDeviceType() {
		return mDeviceType;
	}

	public String getDeviceTypeName() {
		return mDeviceTypeName;
	}

	@SuppressWarnings("deprecation")
	public static boolean isLandscape(Context context) {

        WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        w.getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = size.y;

		// A square screen reports false.
		return (width > height);
	}

	public static String getDeviceModel() {
		String strManufacturer = Build.MANUFACTURER;
		String strModel        = Build.MODEL;

		strManufacturer = (strManufacturer == null) ? "" : strManufacturer;
		strModel        = (strModel == null) ? "" : strModel;

		String result;

		// If the model already starts with the manufacturer (case-sensitive), the model is used
		// alone. So "Foo" with "Foo 7" gives "FOO 7", but "Foo" with "Z7" gives "FOO-Z7". An empty
		// manufacturer always takes this branch.
		if (strModel.startsWith(strManufacturer)) {
			result = strModel.toUpperCase(Locale.ENGLISH).trim();
		} else {
			result = (strManufacturer.toUpperCase(Locale.ENGLISH) + "-" + strModel.toUpperCase(Locale.ENGLISH)).trim();
		}

		return result;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getScreenDensity() {

		String result;
		float density = mContext.getResources().getDisplayMetrics().density;

		// Each bucket is an upper bound. For example, density 2.625 is above 2 and at most 3, so
		// it maps to "xxhdpi".
		if (density <= 0.75) {
			result = "ldpi";
		}
		else if (density <= 1) {
			result = "mdpi";
		}
		else if (density <= 1.5) {
			result = "hdpi";
		}
		else if (density <= 2) {
			result = "xhdpi";
		}
		else if (density <=  3) {
			result = "xxhdpi";
		}
		else if (density <=  4) {
			result = "xxxhdpi";
		}
		else {
			Log.w(TAG, "Unknown screen density");
			result = "unknown_density";
		}

		return result;
	}

	public float getDensity() {
        return mContext.getResources().getDisplayMetrics().density;
    }

	@SuppressWarnings("deprecation")
    public String getScreenSize() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Width comes first, in the current orientation.
        return String.format("%dx%d",width,height);
    }

    public int getRefDeviceWidth() {

        Resources res = mContext.getResources();

		// landscape
		if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return mDeviceType.equals("ap1")? (int) res.getDimension(R.dimen.ap1_width_landscape):
					mDeviceType.equals("ap2")? (int) res.getDimension(R.dimen.ap2_width_landscape):
							(int) res.getDimension(R.dimen.at_width_landscape);
		}
		// portrait
		else {
			return mDeviceType.equals("ap1")? (int) res.getDimension(R.dimen.ap1_width_portrait):
					mDeviceType.equals("ap2")? (int) res.getDimension(R.dimen.ap2_width_portrait):
							(int) res.getDimension(R.dimen.at_width_portrait);
		}
	}

    public int getRefDeviceHeight() {

        Resources res = mContext.getResources();

		// landscape
		if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return mDeviceType.equals("ap1")? (int) res.getDimension(R.dimen.ap1_height_landscape):
					mDeviceType.equals("ap2")? (int) res.getDimension(R.dimen.ap2_height_landscape):
							(int) res.getDimension(R.dimen.at_height_landscape);
		}
		// portrait
		else {
			return mDeviceType.equals("ap1")? (int) res.getDimension(R.dimen.ap1_height_portrait):
					mDeviceType.equals("ap2")? (int) res.getDimension(R.dimen.ap2_height_portrait):
							(int) res.getDimension(R.dimen.at_height_portrait);
		}
	}

    /**
     * Captured once at construction; these do not follow later rotations.
     */
    public int getDeviceHeight() {
        return mDeviceHeight;
    }

    public int getDeviceWidth() {
        return mDeviceWidth;
    }
}
