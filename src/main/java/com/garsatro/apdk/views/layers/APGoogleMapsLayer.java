package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.content.Intent;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google map, centred and zoomed from the layer's text:
 * {@code {"center": {"latitude": 0, "longitude": 0}, "zoom": 12}}.
 * The map view follows the page and activity lifecycle.
 */
public class APGoogleMapsLayer extends APLayer {
    /**
     * True only between didEnterPage and willLeavePage. Activity pause and resume are forwarded to
     * the map only then, so the activity does not resume an off-screen map.
     */
    private boolean mIsOnScreen;

    /**
     * Construct an APGoogleMapsLayer.
     *
     * @param context The activity in which the layer is contained
     * @param lds The data for creating this layer
     * @param analyticsPath The analytics path of this layer
     * @param sourcePageId The id of the page which this layer appears on
     * @param layoutStrategy The approach to layout and scaling
     */
    public APGoogleMapsLayer(Context context, LayerDataSource lds, String analyticsPath, String sourcePageId,
                             LayoutStrategy layoutStrategy) {
        super(context, lds, analyticsPath, sourcePageId, layoutStrategy);

        String jsonData = lds.getText();
        JSONObject json;
        try {
            // Null or malformed text becomes an empty object: no center and zoom 0.
            json = new JSONObject(jsonData != null ? jsonData : "{}");
        } catch (JSONException e) {
            json = new JSONObject();
        }

        final JSONObject center = json.optJSONObject("center");
        final float zoomLevel = (float) json.optDouble("zoom", 0d);

        MapView mapView = new MapView(context);
        // MapView needs onCreate before any other lifecycle call. Null means there is no saved
        // state to restore.
        mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (center != null) {
                    // A missing latitude or longitude counts as 0.
                    LatLng latLng = new LatLng(center.optDouble("latitude", 0d), center.optDouble("longitude", 0d));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                } else {
                    // Without a center, only the zoom is applied and the camera keeps its target.
                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                }
            }
        });
        // The map handles its own touches, so the layer's actions are not attached to it.
        setViewWithoutListeners(mapView);
    }

    @Override
    public void didEnterPage() {
        mIsOnScreen = true;
        ((MapView) mView).onStart();
        ((MapView) mView).onResume();
    }

    @Override
    public void willLeavePage() {
        mIsOnScreen = false;
        ((MapView) mView).onPause();
        ((MapView) mView).onStop();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // mView is null once the layer has been released.
        if (mIsOnScreen && mView != null) {
            if ("com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED".equals(intent.getAction())) {
                ((MapView) mView).onPause();
            } else if ("com.garsatro.apdk.APLAYER_ACTIVITY_RESUMED".equals(intent.getAction())) {
                ((MapView) mView).onResume();
            }
        }
    }

    @Override
    protected void onReleaseMemory() {
        ((MapView) mView).onDestroy();
    }
}
