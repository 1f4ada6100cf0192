/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): the beacon manager.
 * No Bluetooth scanning happens here; it connects at once and keeps the monitored regions, and
 * signalRegion plays the part of a scan that finds a region entered or left. */
package com.estimote.sdk;

import android.content.Context;

import com.estimote.sdk.internal.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Entry point for beacon monitoring. */
public class BeaconManager {

  /** Receives region enter and exit events. */
  public interface MonitoringListener {
    /** Called when a beacon of the region was seen after the region was left. */
    void onEnteredRegion(Region region, List<Beacon> beacons);

    /** Called when no beacon of the region was seen for a while. */
    void onExitedRegion(Region region);
  }

  /** Told when the manager is ready to monitor. */
  public interface ServiceReadyCallback {
    /** Called once the manager is connected. */
    void onServiceReady();
  }

  private static final List<BeaconManager> managers = new CopyOnWriteArrayList<BeaconManager>();

  private final Context context;
  private final Map<String, Region> monitoredRegions = new LinkedHashMap<String, Region>();
  private MonitoringListener monitoringListener;
  private long scanPeriodMillis = 5000;
  private long waitTimeMillis = 25000;

  /** Creates a manager for the given context. */
  public BeaconManager(Context context) {
    this.context = Preconditions.checkNotNull(context, "context == null");
    managers.add(this);
  }

  /**
   * Stand-in only, in place of a Bluetooth scan: tells the monitoring listener of every manager
   * that monitors a region of this identifier that it was entered (with no beacons) or left.
   * @return whether a manager monitors such a region
   */
  public static boolean signalRegion(String identifier, boolean entered) {
    boolean monitored = false;
    for (BeaconManager manager : managers) {
      Region region = manager.monitoredRegions.get(identifier);
      if (region != null && manager.monitoringListener != null) {
        monitored = true;
        if (entered) {
          manager.monitoringListener.onEnteredRegion(region, new ArrayList<Beacon>());
        } else {
          manager.monitoringListener.onExitedRegion(region);
        }
      }
    }
    return monitored;
  }

  /** Sets the listener for region enter and exit events. */
  public void setMonitoringListener(MonitoringListener listener) {
    this.monitoringListener = listener;
  }

  /** Connects the manager; the callback's {@code onServiceReady} is called when done. */
  public void connect(ServiceReadyCallback callback) {
    Preconditions.checkNotNull(callback, "callback == null");
    // The callback runs at once on the calling thread, unlike the SDK, which calls it once its
    // service is bound.
    callback.onServiceReady();
  }

  /** Sets how long to scan and how long to wait between scans while in background, in ms. */
  public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    // Only stored here; no scan reads them, unlike the SDK, where they set the background scan
    // timing.
    this.scanPeriodMillis = scanPeriodMillis;
    this.waitTimeMillis = waitTimeMillis;
  }

  /** Starts monitoring a region; a region with the same identifier is replaced. */
  public void startMonitoring(Region region) {
    Preconditions.checkNotNull(region, "region == null");
    monitoredRegions.put(region.getIdentifier(), region);
  }

  /** Stops monitoring a region. */
  public void stopMonitoring(Region region) {
    Preconditions.checkNotNull(region, "region == null");
    monitoredRegions.remove(region.getIdentifier());
  }

  /** Disconnects the manager and stops monitoring all regions. */
  public void disconnect() {
    monitoredRegions.clear();
  }
}
