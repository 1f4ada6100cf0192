/*
 * Wraps one shared Estimote BeaconManager for region monitoring. Each region id has a region and a
 * listener, and the manager's monitoring callbacks are routed to those listeners. Connecting
 * checks Bluetooth first. When Bluetooth is off, the enable dialog is launched from the project
 * activity and the caller's callback is held until onActivityResult finishes the connection.
 * createBeaconManager must run first, because every method that uses the manager does nothing
 * while none exists.
 */
package com.garsatro.apdk.location;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EstimoteHelper {

  public interface EstimoteServiceCallback {
    void onServiceReady();
  }

  public interface EstimoteBeaconMonitor {
    public void onEnteredRegion(String regionId);
    public void onExitedRegion(String regionId);
  }

  private static final String TAG = "EstimoteHelper";
  /**
   * Default scan and wait periods for setBackgroundScanPeriod.
   */
  public static final int DEFAULT_BEACON_SCAN_PERIOD = 5000; // ms
  public static final int DEFAULT_BEACON_WAIT_PERIOD = 25000; // ms
  /**
   * Floor for both periods: a scan period of 300 is raised to 1000 before it reaches the manager.
   */
  private static final int BEACON_MIN_VALID_TIME = 1000; // ms
  /**
   * Request code that onActivityResult matches to recognise the result of the Bluetooth enable
   * dialog.
   */
  private static final int ENABLE_BLUETOOTH_REQUEST = 102;

  private static EstimoteHelper instance = null;

  private BeaconManager mBeaconManager;
  private Map<String, Region> mRegions;
  /**
   * Keyed by region id like mRegions; the two maps gain and lose entries together.
   */
  private Map<String, EstimoteBeaconMonitor> mListeners;
  /**
   * Caller's callback, held while the enable dialog is open and run once the delayed connection is
   * ready.
   */
  private EstimoteServiceCallback mCallback;
  private boolean mConnected = false;
  /**
   * Set while the enable dialog is pending, so repeated connect calls do not open it again.
   */
  private boolean mWaitingForBTEnable = false;
  /**
   * Limits the no-Bluetooth toast to one showing for the lifetime of this helper.
   */
  private boolean mNotAvailableToastShown = false;

  /**
   * Lazy singleton; synchronized so concurrent first calls cannot create two instances.
   */
  public synchronized static EstimoteHelper getInstance() {
    if (instance == null) {
      instance = new EstimoteHelper();
    }
    return instance;
  }

  private EstimoteHelper() {
    mRegions = new HashMap<String, Region>();
    mListeners = new HashMap<String, EstimoteBeaconMonitor>();
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
      throw new CloneNotSupportedException();
  }

  public void createBeaconManager(Context context) {
    // Only the first context is used; later calls keep the existing manager and its listener.
    if (mBeaconManager == null) {
      mBeaconManager = new BeaconManager(context);
      mBeaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
        @Override
        public void onEnteredRegion(Region region, List<Beacon> beacons) {
          // Events for a region with no registered listener, such as one already stopped, are
          // dropped.
          EstimoteBeaconMonitor listener = mListeners.get(region.getIdentifier());
          if (listener != null) {
            listener.onEnteredRegion(region.getIdentifier());
          }
        }

        @Override
        public void onExitedRegion(Region region) {
          EstimoteBeaconMonitor listener = mListeners.get(region.getIdentifier());
          if (listener != null) {
            listener.onExitedRegion(region.getIdentifier());
          }
        }
      });
    }
  }

  public void connect(final EstimoteServiceCallback callback) {
    if (mBeaconManager != null) {
      // When already connected, the callback runs at once and Bluetooth is not checked.
      if (mConnected) {
        if (callback != null) {
          callback.onServiceReady();
        }
      } else {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
          // Device has no Bluetooth
          if (!mNotAvailableToastShown) {
            Toast.makeText(Application.getInstance(), R.string.error_no_bluetooth, Toast.LENGTH_SHORT).show();
          }
          mNotAvailableToastShown = true;
        } else if (!bluetoothAdapter.isEnabled()) {
          // Bluetooth is off, requests for it to be enabled first
          if (!mWaitingForBTEnable) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
            // With no project activity no dialog opens and the flag stays false, so a later
            // connect tries again; this callback is dropped.
            if (projectActivity != null) {
              projectActivity.startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH_REQUEST);
              mWaitingForBTEnable = true;
              mCallback = callback;
            } else {
              if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Cannot launch Enable Bluetooth dialog");
              }
            }
          }
        } else {
          // Clears any pending dialog state before connecting directly.
          mWaitingForBTEnable = false;
          mCallback = null;
          // Finally, Bluetooth should be on
          mBeaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
              mConnected = true;
              if (callback != null) {
                callback.onServiceReady();
              }
            }
          });
        }
      }
    }
  }

  // Activity should call this when its own onActivityResult fires
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Connects only if this helper launched the dialog and the user accepted; the stored callback
    // is the one notified.
    if (mBeaconManager != null && mWaitingForBTEnable && requestCode == ENABLE_BLUETOOTH_REQUEST && resultCode == Activity.RESULT_OK) {
      mBeaconManager.connect(new BeaconManager.ServiceReadyCallback() {
        @Override
        public void onServiceReady() {
          mConnected = true;
          if (mCallback != null) {
            mCallback.onServiceReady();
          }
          // Pending state is cleared only once the service is ready.
          mWaitingForBTEnable = false;
          mCallback = null;
        }
      });
    } else if (requestCode == ENABLE_BLUETOOTH_REQUEST) {
      // Bluetooth not enabled: the next connect asks again
      mWaitingForBTEnable = false;
    }
  }

  public boolean startMonitoring(String regionId, String uuid, Integer major, Integer minor, int beaconScanPeriod, int beaconWaitPeriod, EstimoteBeaconMonitor listener) {
    boolean success = false;
    if (mBeaconManager != null && listener != null) {
      try {
        // Periods below the floor are raised: 500 and 25000 become 1000 and 25000.
        if (beaconScanPeriod < BEACON_MIN_VALID_TIME) {
          beaconScanPeriod = BEACON_MIN_VALID_TIME;
        }
        if (beaconWaitPeriod < BEACON_MIN_VALID_TIME) {
          beaconWaitPeriod = BEACON_MIN_VALID_TIME;
        }

        // A malformed or null uuid throws here, before any state changes, so the method returns
        // false and the maps stay untouched.
        Region newRegion = new Region(regionId, UUID.fromString(uuid), major, minor); // may throw exception
        // Set on the shared manager on each start, so the latest call's periods replace earlier
        // ones.
        mBeaconManager.setBackgroundScanPeriod(beaconScanPeriod, beaconWaitPeriod);
        mBeaconManager.startMonitoring(newRegion);

        // Reusing a region id replaces its stored region and listener; the earlier region is not
        // stopped here.
        mRegions.put(regionId, newRegion);
        mListeners.put(regionId, listener);
        success = true;
      } catch (Exception e) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
          Log.e(TAG, "Exception caught on start monitoring", e);
        }
      }
    }
    return success;
  }

  // Does NOT disconnect Beacon Manager
  public void stopMonitoring(String regionId) {
    if (mBeaconManager != null && !TextUtils.isEmpty(regionId)) {
      Region region = mRegions.get(regionId);
      if (region != null) {
        try {
          // The maps are cleared only if this call does not throw, so a failed stop leaves the
          // region registered.
          mBeaconManager.stopMonitoring(region);

          mRegions.remove(regionId);
          mListeners.remove(regionId);
        } catch (Exception e) {
          if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "Exception caught on stop monitoring", e);
          }
        }
      }
    }
  }

  /**
   * Simulates a transition for a registered region: null or "enter" fires enter, and any other
   * string fires exit.
   */
  public void testBeacon(String identifier, String transition) {
    if (identifier != null) {
      EstimoteBeaconMonitor listener = mListeners.get(identifier);
      if (listener != null) {
        if (transition == null || transition.equals("enter")) {
          listener.onEnteredRegion(identifier);
        } else {
          listener.onExitedRegion(identifier);
        }
      }
    }
  }

  public void disconnect() {
    // Skipped when not connected; regions and listeners stay in the maps either way.
    if (mBeaconManager != null && mConnected) {
      mBeaconManager.disconnect();
      mConnected = false;
    }
  }

  public boolean isIdBeaconRegion(String regionId) {
    // True only for ids added by startMonitoring and not yet removed.
    return (!TextUtils.isEmpty(regionId) && mRegions.containsKey(regionId));
  }

  public int getRegionsCount() {
    return mRegions.size();
  }

}
