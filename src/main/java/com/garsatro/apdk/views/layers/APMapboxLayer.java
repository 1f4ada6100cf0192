/*
 * Builds a Mapbox MapView from the JSON in the layer data source text, then downloads the map's
 * GeoJSON features and draws them on it. The map is created only when both mapId and access_token
 * are non-empty, with center and zoom read from the same JSON. A touch listener decides on each
 * touch down whether the parent may take over the gesture. The download callback turns Point
 * features into markers and the features left over into path overlays, adding them to the view
 * once the response arrives.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.DownloadReadyCallback;
import com.garsatro.downloadlibrary.HttpMethod;
import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Icon;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MapboxTileLayer;
import com.mapbox.mapboxsdk.util.DataLoadingUtils;
import com.mapbox.mapboxsdk.views.MapView;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APMapboxLayer extends APLayer {
    private static final String TAG = "APMapboxLayer";
    /**
     * This is a margin in pixels, compared against MotionEvent x coordinates, at each side edge
     * where a touch down still lets the parent scroll.
     */
    private final int SNAPABLE_LATERAL_EDGE_DISTANCE = 30;

    public APMapboxLayer(Context context,
                         LayerDataSource lds,
                         String analyticsPath,
                         String sourcePageId,
                         LayoutStrategy layoutStrategy) {
        super(context, lds, analyticsPath, sourcePageId, layoutStrategy);

        String jsondata = lds.getText();
        JSONObject json;
        try {
            // Text that cannot be parsed falls back to an empty object, so mapId and the token are
            // empty and no map is built.
            json = new JSONObject(jsondata);
        } catch (JSONException e) {
            json = new JSONObject();
        }

        String mapId = json.optString("mapId", "");
        String accessToken = json.optString("access_token", "");
        if (!TextUtils.isEmpty(mapId) && !TextUtils.isEmpty(accessToken)) {
            MapView mapView = new MapView(context);
            mapView.setAccessToken(accessToken);
            MapboxTileLayer tileLayer = new MapboxTileLayer(mapId);
            mapView.setTileSource(tileLayer);
            // The allowed zoom range is taken from the tile provider of the chosen map.
            mapView.setMinZoomLevel(mapView.getTileProvider().getMinimumZoomLevel());
            mapView.setMaxZoomLevel(mapView.getTileProvider().getMaximumZoomLevel());

            JSONObject center = json.optJSONObject("center");
            if (center != null) {
                // Without a center object the MapView keeps its own default; a center missing
                // either field uses 0 for it.
                double latitude = center.optDouble("latitude", 0d);
                double longitude = center.optDouble("longitude", 0d);
                mapView.setCenter(new LatLng(latitude, longitude));
            }

            // A missing zoom falls back to level 0.
            double zoomLevel = json.optDouble("zoom", 0d);
            mapView.setZoom((float)zoomLevel);

            setViewWithoutListeners(mapView);
            mapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The choice is made only on touch down and lasts for the rest of that
                    // gesture; with width 400, a down at x 200 keeps the parent from intercepting
                    // so the map pans, while x 10 or 385 lets an enclosing scroller take the
                    // swipe.
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        final int DISTANCE = SNAPABLE_LATERAL_EDGE_DISTANCE;

                        // Disallow ScrollView to intercept touch events.
                        int startXPosition = Math.round(event.getX());
                        if(startXPosition > DISTANCE && startXPosition < (v.getWidth() - DISTANCE)){
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }else{
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    // Returning false leaves the event for the MapView's own handling.
                    return false;
                }
            });

            // Locale.ENGLISH keeps the formatted URL independent of the device locale.
            String url = String.format(Locale.ENGLISH,
                    "https://a.tiles.mapbox.com/v4/%s/features.json?access_token=%s",
                    mapId,
                    accessToken);

            loadGeoJSON(context, url);
        }
    }

    private void loadGeoJSON(Context context, String urlString) {
        APDL client = APDL.getInstance();
        client.downloadUrl(urlString,
                HttpMethod.HTTP_GET,
                null,
                new DownloadReadyCallback(context) {
                    @Override
                    public void downloadReady(byte[] data, int statusCode, String contentType) {
                        // The response is dropped when the layer has no view or the status is
                        // outside 200 to 299; for example, a 404 draws nothing.
                        if (mView == null || statusCode < HttpURLConnection.HTTP_OK || statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                            return;
                        }

                        // The bytes are decoded with the platform default charset.
                        String jsonData = new String(data);
                        List<Marker> markers = new LinkedList<>();
                        List features = new LinkedList<>();
                        try {
                            JSONObject jsonObject = new JSONObject(jsonData);
                            FeatureCollection featureCollection = new FeatureCollection(jsonObject);
                            Iterator<Feature> it = featureCollection.getFeatures().iterator();
                            while (it.hasNext()) {
                                Feature feature = it.next();
                                // Only Point geometries become markers; GeoJSON stores coordinates
                                // as longitude then latitude, hence index 0 for lng.
                                if (feature.getGeometry() instanceof Point) {
                                    String title = feature.getProperties().optString("title", "");
                                    String description = feature.getProperties().optString("description", "");
                                    JSONObject geoJSONObject = feature.getGeometry().toJSON();
                                    JSONArray coordinates = geoJSONObject.optJSONArray("coordinates");
                                    double lng = coordinates.getDouble(0);
                                    double lat = coordinates.getDouble(1);
                                    Marker m = new Marker(title, description, new LatLng(lat, lng));
                                    String markerSizeValue = feature.getProperties().optString("marker-size", "medium");
                                    Icon.Size markerSize;
                                    // Any marker-size other than medium or large, including a
                                    // misspelled value, gives a small icon.
                                    if ("medium".equals(markerSizeValue)) {
                                        markerSize = Icon.Size.MEDIUM;
                                    } else if ("large".equals(markerSizeValue)) {
                                        markerSize = Icon.Size.LARGE;
                                    } else {
                                        markerSize = Icon.Size.SMALL;
                                    }
                                    String markerColor = feature.getProperties().optString("marker-color", "#ff0000");
                                    String markerSymbol = feature.getProperties().optString("marker-symbol", "");
                                    // substring(1) strips the leading character of the color, so
                                    // the default "#ff0000" becomes "ff0000".
                                    m.setIcon(new Icon(Application.getInstance(), markerSize, markerSymbol, markerColor.substring(1)));
                                    markers.add(m);

                                    // Remove all markers from the feature collection after creating
                                    // so we can render the rest of them as path/polygon overlays
                                    it.remove();
                                }
                            }

                            // If a JSONException is thrown partway through, the markers collected
                            // so far are still drawn and features stays the empty list.
                            features = DataLoadingUtils.createUIObjectsFromGeoJSONObjects(featureCollection, null);
                        } catch (JSONException e) {
                            if (Log.isLoggable(TAG, Log.ERROR)) {
                                Log.e(TAG, "Could not load map features", e);
                            }
                        }

                        boolean anythingDrawn = false;
                        MapView mapView = (MapView) mView;
                        for (Marker m : markers) {
                            mapView.addMarker(m);
                            anythingDrawn = true;
                        }

                        for (Object p : features) {
                            // Each object produced from the remaining features is added as a
                            // PathOverlay.
                            mapView.getOverlays().add((PathOverlay) p);
                            anythingDrawn = true;
                        }

                        // The map is redrawn only when at least one marker or overlay was added.
                        if (anythingDrawn) {
                            mapView.invalidate();
                        }
                    }
                }, null, null);
    }
}
