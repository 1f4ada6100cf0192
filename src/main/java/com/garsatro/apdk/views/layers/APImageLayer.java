package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

import org.jetbrains.annotations.Nullable;

/**
 * A layer showing a project image asset, whose path (optionally {@code asset://}) is the layer's text.
 * The image fills the layer's frame. Share actions of the layer share this image.
 */
public class APImageLayer extends APLayer {
    private static final String TAG = "APImageLayer";

    private String mImagePath;

    /**
     * Construct an APImageLayer.
     *
     * @param context The activity in which the layer is contained
     * @param layerData The data for creating this layer
     * @param analyticsPath The analytics path of this layer
     * @param sourcePageId The id of the page which this layer appears on
     * @param layoutStrategy The approach to layout and scaling
     */
    public APImageLayer(Context context, LayerDataSource layerData, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerData, analyticsPath, sourcePageId, layoutStrategy);
        final ImageView imageView = new ImageView(context);
        // FIT_XY stretches the image to the frame and ignores its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        setView(imageView);

        // Non-null only when setView created a helper, which happens when the layer has actions.
        // It lets share actions reach getImage.
        ActionHelper actionHelper = getActionHelper();
        if (actionHelper != null) {
            actionHelper.setImageLayer(this);
        }

        mImagePath = layerData.getText();
        GarsaTroProject project = layerData.getProject();
        // With no path or no project, the view stays empty and nothing is requested.
        if (TextUtils.isEmpty(mImagePath) || project == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No image for this layer");
            }
            return;
        }
        if (mImagePath.startsWith("asset://")) {
            mImagePath = mImagePath.substring("asset://".length());
        }
        if (mImagePath.startsWith("/")) {
            mImagePath = mImagePath.substring(1);
        }

        // The trimmed path is both the request key here and the lookup key in getImage.
        GarsaTroAPI.getInstance().getAsset(project, mImagePath, false, new IAssetListener() {
            @Override
            public void onComplete(AssetDownloadDTO assetInfo) {
                if (assetInfo.isError() || assetInfo.getData() == null) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Could not load image " + mImagePath);
                    }
                } else if (mView != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(assetInfo.getData(), 0, assetInfo.getData().length);
                    ((ImageView) mView).setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * @return The image asset shown by the layer, or null if the project has no such asset
     */
    @Nullable
    public Asset getImage() {
        GarsaTroProject project = mLayerDataSource.getProject();
        // Looks the asset up again on each call, using the trimmed path.
        return (mImagePath == null || project == null) ? null : AssetDao.getAsset(mImagePath, project);
    }

    @Override
    protected void onReleaseMemory() {
        // Drops the drawable so the view stops referencing the bitmap.
        if (mView != null) {
            ((ImageView) mView).setImageDrawable(null);
        }
    }
}
