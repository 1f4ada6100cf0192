/*
 * Keeps a beacon's settings in step between a connected device and the cloud, and uploads device
 * status and event logs. A single write goes to the cloud first as a pending setting and only then
 * to the device. Once the device confirms it, the value is copied into a shared Device snapshot
 * and pushed to the cloud again through notifyCloud, which lets only one synchronize call per
 * PendingCloudRequest run at a time. saveSettingsToDevice works the other way, copying the cloud's
 * values onto the device. updateStatus reads status registers, sends them to the cloud and, when
 * event logs are waiting, pulls them one by one, uploads them and zeroes the device counter, while
 * SharedCallback joins many asynchronous answers into one result for batch writes.
 */
package com.estimote.sdk.connection.internal;

import android.content.Context;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.DeviceSettingsErrors;
import com.estimote.sdk.cloud.model.FirmwareErrorReport;
import com.estimote.sdk.connection.exceptions.DeviceAuthenticationException;
import com.estimote.sdk.connection.exceptions.DeviceConfigurationException;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.exceptions.NotOwnerException;
import com.estimote.sdk.connection.exceptions.UnsupportedSettingException;
import com.estimote.sdk.connection.internal.CloudSettingsMapping.Accessor;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.scanner.DeviceType;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.Flags;
import com.estimote.sdk.internal.utils.ByteUtils;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonSyntaxException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudSyncEngine {
  /**
   * Registers read in one batch by updateStatus; the last three also drive the event log upload.
   */
  private static List<SettingId> statusSettings = new ArrayList<SettingId>();

  static {
    statusSettings.add(SettingId.BATTERY_VOLTAGE_VALUE);
    statusSettings.add(SettingId.BATTERY_PERCENTAGE_VALUE);
    statusSettings.add(SettingId.UPTIME_IN_SECONDS);
    statusSettings.add(SettingId.APPLICATION_VERSION);
    statusSettings.add(SettingId.EVENT_LOG_COUNT);
    statusSettings.add(SettingId.APPLICATION_GIT_COMMIT_HASH);
    statusSettings.add(SettingId.BOOTLOADER_GIT_COMMIT_HASH);
  }
  private InternalEstimoteCloud internalEstimoteCloud = InternalEstimoteCloud.getInstance();
  /**
   * Per-instance map from each SettingId to the accessor that reads or writes it inside
   * Device.Settings; a setting with no entry is written only to the device, never to the cloud.
   */
  public Map<SettingId, Accessor> settingsMap;
  private Context context;
  private DeviceId deviceId;
  /**
   * Guards the cloud notifications for notifySettings: only one synchronize call in flight, plus a
   * flag to send again once it answers.
   */
  private PendingCloudRequest cloudRequest;
  /**
   * Snapshot sent to the cloud after single and batch writes succeed on the device; each confirmed
   * value is written into its settings, so it gathers every value confirmed during this engine's
   * life.
   */
  private Device notifySettings;

  public CloudSyncEngine(Context context, ConfigurableDevice device) {
    this.context = context;
    deviceId = device.deviceId;
    cloudRequest = new PendingCloudRequest();
    notifySettings = new Device();
    notifySettings.identifier = deviceId;
    notifySettings.settings = new Device.Settings();
    // Copying into a new map lets setAccessorsForProximityBeacon replace entries for this engine
    // without changing CloudSettingsMapping.settingsMap for other devices.
    settingsMap = new LinkedHashMap<SettingId, Accessor>();
    settingsMap.putAll(CloudSettingsMapping.settingsMap);
    if (device.type == DeviceType.PROXIMITY_BEACON) {
      setAccessorsForProximityBeacon();
    }
  }

  /**
   * For proximity beacons, makes iBeacon, Eddystone UID and Eddystone URL mutually exclusive
   * inside the settings object: writing true to one also writes false to the other two, while
   * false or null is written alone.
   */
  private void setAccessorsForProximityBeacon() {

    // The original accessors are captured before being replaced, so each wrapper calls the
    // originals and not the other wrappers, which would otherwise call each other back without
    // end.
    final Accessor iBeacon = settingsMap.get(SettingId.IBEACON_ENABLE);
    final Accessor eddystoneUid = settingsMap.get(SettingId.EDDYSTONE_UID_ENABLE);
    final Accessor eddystoneUrl = settingsMap.get(SettingId.EDDYSTONE_URL_ENABLE);

    settingsMap.put(SettingId.IBEACON_ENABLE, new Accessor() {
      @Override
      public Object read(Device.Settings deviceInfo) {
        return iBeacon.read(deviceInfo);
      }

      @Override
      public void write(Device.Settings deviceInfo, Object value) {
        iBeacon.write(deviceInfo, value);
        if (value != null) {
          // The value is cast to Boolean, so only Boolean or null values are expected for these
          // three settings.
          if((Boolean)value) {
            eddystoneUid.write(deviceInfo, false);
            eddystoneUrl.write(deviceInfo, false);
          }
        }
      }
    });

    settingsMap.put(SettingId.EDDYSTONE_UID_ENABLE, new Accessor() {
      @Override
      public Object read(Device.Settings deviceInfo) {
        return eddystoneUid.read(deviceInfo);
      }

      @Override
      public void write(Device.Settings deviceInfo, Object value) {
        eddystoneUid.write(deviceInfo, value);
        if (value != null) {
          if((Boolean)value) {
            iBeacon.write(deviceInfo, false);
            eddystoneUrl.write(deviceInfo, false);
          }
        }
      }
    });

    settingsMap.put(SettingId.EDDYSTONE_URL_ENABLE, new Accessor() {
      @Override
      public Object read(Device.Settings deviceInfo) {
        return eddystoneUrl.read(deviceInfo);
      }

      @Override
      public void write(Device.Settings deviceInfo, Object value) {
        eddystoneUrl.write(deviceInfo, value);
        if (value != null) {
          if((Boolean)value) {
            iBeacon.write(deviceInfo, false);
            eddystoneUid.write(deviceInfo, false);
          }
        }
      }
    });
  }

  /**
   * Reads every mapped setting out of settings and puts the non-null ones into dataToSave; a key
   * already present is overwritten, so values from a later call win.
   */
  private void populateSettings(Map<SettingId, Object> dataToSave, Device.Settings settings) {
    for (Map.Entry<SettingId, Accessor> entry : settingsMap.entrySet()) {
      try {
        Object value = entry.getValue().read(settings);
        if (value != null) {
          dataToSave.put(entry.getKey(), value);
        }
      } catch (Exception e) {
        // settings that cannot be read are skipped
      }
    }
  }

  /**
   * Copies the cloud's view of a device onto the connected device, then answers the caller once
   * every write has answered, whether it succeeded or not.
   */
  public void saveSettingsToDevice(final DeviceConnectionInternal connection, Device deviceInfo, final SettingCallback callback) {

    // put is overridden so that populateSettings and the UTC time entry keep only non-null values
    // this connection reports as available; anything else is dropped without notice.
    final Map<SettingId, Object> dataToSave = new LinkedHashMap<SettingId, Object>() {
      @Override
      public Object put(SettingId key, Object value) {
        if (value != null && connection.isSettingAvailable(key)) {
          super.put(key, value);
        }
        return value;
      }
    };
    L.d("Saving settings to device");
    // Current settings are read first and pending ones second, so a pending value replaces the
    // current one for the same setting.
    populateSettings(dataToSave, deviceInfo.settings);
    populateSettings(dataToSave, deviceInfo.pendingSettings);
    // The device clock is set on every save, as long as the connection supports UTC_TIME.
    dataToSave.put(SettingId.UTC_TIME, new Date());

    // If nothing passes the filter, the caller is answered at once without any device write.
    if (dataToSave.isEmpty()) {
      callback.onSuccess(null);
    } else {
      // Counts down from the number of writes, and failures count like successes, so the caller
      // always ends with onSuccess(null); for example, three writes with one failure give a single
      // onSuccess after the third answer.
      final SettingCallback settingCallback = new SettingCallback<Object>() {
        int counter = dataToSave.size();

        @Override
        public void onSuccess(Object value) {
          counter--;
          if (counter <= 0) {
            callback.onSuccess(null);
          }
        }

        @Override
        public void onFailure(DeviceConnectionException exception) {
          counter--;
          if (counter <= 0) {
            callback.onSuccess(null);
          }
        }
      };

      // This save uses its own PendingCloudRequest, so its notifications do not wait on the
      // cloudRequest used by single and batch writes.
      final PendingCloudRequest pendingCloudRequest = new PendingCloudRequest();
      final Device notifyDeviceInfo = new Device();
      // notifyDeviceInfo shares the same Settings object as deviceInfo, so confirmed values are
      // written back into the cloud copy passed in.
      notifyDeviceInfo.settings = deviceInfo.settings;
      notifyDeviceInfo.identifier = deviceInfo.identifier;

      for (final Map.Entry<SettingId, Object> entry : dataToSave.entrySet()) {
        connection.writeSetting(entry.getKey(), entry.getValue(), new SettingCallback<Object>() {
          @Override
          public void onSuccess(Object value) {
            // Only settings with an accessor are recorded and trigger a cloud notification; the
            // countdown runs either way.
            Accessor accessor = settingsMap.get(entry.getKey());
            if (accessor != null) {
              accessor.write(notifyDeviceInfo.settings, entry.getValue());
              // marking that setting was successfully written to device and cloud needs to be updated.
              pendingCloudRequest.newRequest = true;
              notifyCloud(notifyDeviceInfo, pendingCloudRequest);
            }
            settingCallback.onSuccess(value);
          }

          @Override
          public void onFailure(DeviceConnectionException exception) {
            L.e("Unable to save setting " + entry.getKey() + " value " + entry.getValue(), exception);
            settingCallback.onFailure(exception);
          }
        });
      }
    }

  }

  /**
   * Sends deviceInfo to the cloud unless a send for the same PendingCloudRequest is still running;
   * in that case it only sets newRequest, and the reply handler sends the same object again.
   * Because deviceInfo is shared, that later send carries every value written while the first one
   * was in flight, so several writes during one call lead to a single follow-up call.
   */
  private void notifyCloud(final Device deviceInfo, final PendingCloudRequest pendingCloudRequest) {
    if (!pendingCloudRequest.pending) {
      pendingCloudRequest.pending = true;
      // Empty advertiser groups are nulled before each send, including follow-up sends.
      cleanUp(deviceInfo);
      internalEstimoteCloud.synchronizeDeviceSettings(deviceInfo, new CloudCallback<Device>() {
        @Override
        public void success(Device returnedDeviceInfo) {
          // Success and failure both clear pending, so a failed send does not block later
          // notifications.
          pendingCloudRequest.pending = false;
          checkForNextRequest();
        }

        @Override
        public void failure(EstimoteServerException serverException) {
          L.e(String.format("Notify failed: %s ", serverException.body), serverException);
          pendingCloudRequest.pending = false;
          checkForNextRequest();
        }

        private void checkForNextRequest() {
          if (pendingCloudRequest.newRequest) {
            pendingCloudRequest.newRequest = false;
            notifyCloud(deviceInfo, pendingCloudRequest);
          }
        }


      });

    } else {
      // the cloud is still being notified: send the settings again once it answers
      pendingCloudRequest.newRequest = true;
    }
  }

  /**
   * Reads the status registers in one request and, if any came back, pushes them to the cloud as
   * Device.status; when EVENT_LOG_COUNT is above zero it also starts the event log upload on the
   * same connection.
   */
  public void updateStatus(final DeviceConnectionInternal connection) {
    connection.readSettings(statusSettings, new SettingCallback<Map<SettingId, Object>>() {
      @Override
      public void onSuccess(Map<SettingId, Object> values) {
        if (values.isEmpty()) {
          L.d("No values was read from device. Skipping status update.");
        } else {
          Device device = new Device();
          device.identifier = deviceId;

          device.status = new Device.Status();
          device.status.batteryVoltage = SettingId.BATTERY_VOLTAGE_VALUE.get(values, null);

          // The percentage arrives as an Integer and is stored as a float, so 87 becomes 87.0.
          Integer batteryPercentage = SettingId.BATTERY_PERCENTAGE_VALUE.get(values, null);
          if (batteryPercentage != null) {
            device.status.batteryPercentage = batteryPercentage.floatValue();
          }

          Version appVersion = SettingId.APPLICATION_VERSION.get(values, null);
          if (appVersion != null) {
            device.status.firmwareVersion = appVersion.toString();
          }

          // clockOffset takes the uptime reading in seconds.
          device.status.clockOffset = SettingId.UPTIME_IN_SECONDS.get(values, null);

          cleanUp(device);

          // The status upload and the event log reads below start independently; neither waits for
          // the other.
          internalEstimoteCloud.synchronizeDeviceSettings(device, new CloudCallback<Device>() {
            @Override
            public void success(Device deviceInfo) {
              L.d("Device status updated");
            }

            @Override
            public void failure(EstimoteServerException serverException) {
              L.e("Device status update failed", serverException);
            }
          });

          // A missing or zero EVENT_LOG_COUNT skips the log upload.
          Integer eventCount = (Integer) values.get(SettingId.EVENT_LOG_COUNT);
          if(eventCount != null && eventCount > 0) {
            updateEventLog(connection, (String) values.get(SettingId.APPLICATION_GIT_COMMIT_HASH),
                (String) values.get(SettingId.BOOTLOADER_GIT_COMMIT_HASH));
          }
        }
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        L.e("Unable to notify about status.");
      }
    });
  }

  /**
   * Starts a new, empty list that readEventLogs fills with one entry per read.
   */
  private void updateEventLog(DeviceConnectionInternal connection, String appCommitHash,
      String bootCommitHash) {
    List<String> logs = new ArrayList<>();
    updateEventLogInternal(logs, deviceId, connection, appCommitHash, bootCommitHash);
  }

  /**
   * Reads the EventLog count register and, if it is greater than zero, pulls all EventLogs
   * from the device. Connection is needed for this call.
   */
  private void updateEventLogInternal(final List<String> logs, final DeviceId deviceId,
      final DeviceConnectionInternal connection, final String appCommitHash,
      final String bootCommitHash) {

    // The count is read again from the device here, and this fresh value sets how many logs are
    // pulled.
    connection.readSetting(SettingId.EVENT_LOG_COUNT, new SettingCallback<Integer>() {
      @Override public void onSuccess(Integer value) {
        L.d("EventLog count: " + value);
        if(value > 0) {
          readEventLogs(logs, deviceId, connection, appCommitHash, bootCommitHash, value);
        }
      }

      @Override public void onFailure(DeviceConnectionException exception) {
        L.e("Unable to read all event logs.", exception);
      }
    });
  }

  /**
   * Reads EVENT_LOG again and again, appending each result as a hex string until logs holds
   * eventLogsAmount entries; with a count of 3 it reads three times and then calls sendEventLogs.
   * Reads run one after another because each new read starts only from the previous read's
   * success.
   */
  private void readEventLogs(final List<String> logs, final DeviceId deviceId,
      final DeviceConnectionInternal connection, final String appCommitHash,
      final String bootCommitHash, final int eventLogsAmount) {

    connection.readSetting(SettingId.EVENT_LOG, new SettingCallback<byte[]>() {
      @Override public void onSuccess(byte[] value) {
        String eventLogHexValue = ByteUtils.byteArrayToHexString(value);
        L.d("eventLog hex string: " + eventLogHexValue);
        logs.add(eventLogHexValue);
        if(logs.size() != eventLogsAmount) {
          readEventLogs(logs, deviceId, connection, appCommitHash, bootCommitHash, eventLogsAmount);
        } else {
          sendEventLogs(logs, deviceId, connection, appCommitHash, bootCommitHash);
        }
      }

      // A failed read ends the chain: nothing already read is sent and the counter is left as it
      // was, so a later status update pulls the logs again.
      @Override public void onFailure(DeviceConnectionException exception) {
        L.e("Unable to read all event logs.", exception);
      }
    });
  }

  /**
   * This method sends a list of EventLogs to the cloud. It needs current connection to set
   * the EventLog count register to zero after a successful upload.
   *
   * @param logs list of event logs pulled from device as a hex string
   * @param deviceId id of a device (beacon)
   * @param connection current connection that is used to clear the EventLog count register after
   * successful upload
   * @param appCommitHash current git app firmware commit hash
   * @param bootCommitHash current git boot firmware commit hash
   */
  private void sendEventLogs(List<String> logs, DeviceId deviceId,
      final DeviceConnectionInternal connection, String appCommitHash, String bootCommitHash) {

    // Each log becomes one report carrying the same two commit hashes.
    List<FirmwareErrorReport> errorReports = new ArrayList<>();

    for(String log : logs) {
      errorReports.add(new FirmwareErrorReport(log, appCommitHash, bootCommitHash));
    }


    internalEstimoteCloud.sendEvents(deviceId, errorReports,
        new CloudCallback<Void>() {
          @Override
          public void success(Void aVoid) {
            L.d("Estilogs sent successfully!");
            // Clearing only after a successful upload means logs whose upload failed stay counted
            // on the device and are pulled again by a later status update.
            clearEventLogCountRegister(connection);
          }

          @Override
          public void failure(EstimoteServerException serverException) {
            L.e("Failed to send logs." + serverException.getMessage());
          }
        });
  }

  /**
   * Writes zero to EVENT_LOG_COUNT, so updateStatus starts no upload until the device counts new
   * logs.
   */
  private void clearEventLogCountRegister(DeviceConnectionInternal connection) {
    connection.writeSetting(SettingId.EVENT_LOG_COUNT, 0, new SettingCallback<Integer>() {
      @Override public void onSuccess(Integer value) {
        L.d("EVENT_LOG_COUNT register cleared");
      }

      @Override public void onFailure(DeviceConnectionException exception) {
        L.e("Failed to clear EVENT_LOG_COUNT register + " + exception.getMessage());
      }
    });
  }

  /**
   * Fetches the cloud settings for the connected device and hands them to saveSettingsToDevice; a
   * cloud failure is logged and reported as onSuccess(null), so the caller carries on as if
   * nothing needed syncing.
   */
  private void syncDevice(final DeviceConnectionInternal connection,
      final SettingCallback callback) {
    internalEstimoteCloud.getDeviceSettings(connection.getDevice().deviceId,
        new CloudCallback<Device>() {
          @Override
          public void success(Device deviceInfo) {
            saveSettingsToDevice(connection, deviceInfo, callback);
          }

          @Override
          public void failure(EstimoteServerException serverException) {
            L.e("Synchronization failed ", serverException);
            callback.onSuccess(null);
          }
        }
    );
  }

  /**
   * Turns a cloud error into the device exception the callers report; for example, 403 gives
   * NotOwnerException for id, and 500 gives "Server error 500: " followed by the body.
   */
  private DeviceConnectionException wrap(DeviceId id, EstimoteServerException serverException) {
    switch (serverException.errorCode) {
      // An errorCode of -1 is reported as a network error, keeping the server exception as the
      // cause.
      case -1:
        return new DeviceConnectionException("Network error", serverException);
      case HttpURLConnection.HTTP_BAD_REQUEST:
        // For 400 the body is parsed as DeviceSettingsErrors; if it is not valid JSON, break
        // leaves the switch and the generic message below is used, so this case never falls into
        // the 401 branch.
        try {
          DeviceSettingsErrors errors = InternalEstimoteCloud.createCommonGsonAdapter().fromJson(serverException.body, DeviceSettingsErrors.class);
          return new DeviceConfigurationException(errors);
        } catch (JsonSyntaxException ex) {
          break;
        }
      case HttpURLConnection.HTTP_UNAUTHORIZED:
        return new DeviceAuthenticationException("Cloud authorization error");
      case HttpURLConnection.HTTP_FORBIDDEN:
        return new NotOwnerException(id);
      case HttpURLConnection.HTTP_NOT_FOUND:
        return new DeviceConnectionException("Device not found");
    }
    return new DeviceConnectionException(String.format("Server error %d: %s", serverException.errorCode, serverException.body), serverException);
  }

  /**
   * Fetches a device's cloud settings and passes them through unchanged; failures go through wrap.
   */
  public void getDeviceSettings(final DeviceId id, final SettingCallback<Device> callback) {
    internalEstimoteCloud.getDeviceSettings(id, new CloudCallback<Device>() {
      @Override
      public void success(Device deviceInfo) {
        callback.onSuccess(deviceInfo);
      }

      @Override
      public void failure(EstimoteServerException serverException) {
        callback.onFailure(wrap(id, serverException));
      }
    });
  }
  /**
   * Writes one setting while keeping cloud and device in step: the cloud first records the value
   * as pending, and only after it accepts does the device get it, so a cloud error leaves the
   * device untouched.
   */
  public <T> void writeSetting(final DeviceId deviceId, final DeviceConnectionInternal connection, final SettingId<T> settingId, final T value, final SettingCallback<T> callback) {
    // With SKIP_CLOUD set, the write goes straight to the device without the availability check
    // below.
    if (Flags.SKIP_CLOUD.isSet(context)) {
      connection.writeSetting(settingId, value, callback);
    } else if (!connection.isSettingAvailable(settingId)) {
      callback.onFailure(new UnsupportedSettingException(settingId));
    } else {
      Device deviceInfo = new Device();
      // Only pendingSettings is filled, and only with this one value, so the request carries just
      // this change.
      deviceInfo.pendingSettings = new Device.Settings();
      deviceInfo.identifier = deviceId;

      Accessor accessor = settingsMap.get(settingId);

      if (accessor != null) {
        accessor.write(deviceInfo.pendingSettings, value);
        cleanUp(deviceInfo);
        internalEstimoteCloud.synchronizeDeviceSettings(deviceInfo, new CloudCallback<Device>() {
          @Override
          public void success(Device deviceInfo) {
            writeSettingToDevice(connection, deviceId, settingId, value, callback);
          }

          @Override
          public void failure(EstimoteServerException serverException) {
            callback.onFailure(wrap(deviceId, serverException));
          }
        });
      }
      // there is no accessor - writing directly
      else {
        connection.writeSetting(settingId, value, callback);
      }
    }
  }

  /**
   * Writes the value to the device; on success it records the value in notifySettings and starts a
   * cloud notification through cloudRequest, then answers the caller at once without waiting for
   * that notification.
   */
  private <T> void writeSettingToDevice(final DeviceConnectionInternal connection, final DeviceId deviceId, final SettingId<T> settingId, final T value, final SettingCallback<T> callback) {
    connection.writeSetting(settingId, value, new SettingCallback<T>() {
      @Override
      public void onSuccess(T value) {
        // writing it to the cloud when it maintains correct value
        Accessor accessor = settingsMap.get(settingId);
        if (accessor != null) {
          accessor.write(notifySettings.settings, value);
          notifyCloud(notifySettings, cloudRequest);
        }
        callback.onSuccess(value);
      }

      @Override
      public void onFailure(DeviceConnectionException e) {
        // A device failure is passed through, and notifySettings is left unchanged.
        callback.onFailure(e);
      }
    });
  }

  /**
   * Writes several settings at once. Settings with no accessor, and all settings when SKIP_CLOUD
   * is set, go straight to the device; the rest go into one pending-settings request to the cloud
   * and reach the device only after the cloud accepts it. The caller gets onSuccess(null), not a
   * map, when every part succeeds, or onFailure with the first error.
   */
  public void writeSettings(final DeviceConnectionInternal connection, final Map<SettingId, Object> values, final SettingCallback<Map<SettingId, Object>> callback) {
    Device deviceInfo = new Device();
    deviceInfo.identifier = deviceId;
    deviceInfo.pendingSettings = new Device.Settings();

    final SharedCallback sharedCallback = new SharedCallback(callback);
    // Created before any device write, so the shared counter cannot reach zero while direct writes
    // answer before the cloud part is settled. Example: one direct and one cloud setting give a
    // count of two; the direct success leaves one, and the cloud part ends it.
    final SettingCallback cloudCallback = sharedCallback.createCallback();

    boolean haveCloudSettings = false;
    final Map<SettingId, Object> cloudValues = new HashMap<SettingId, Object>();
    for (Map.Entry<SettingId, Object> entry : values.entrySet()) {
      Accessor accessor = settingsMap.get(entry.getKey());
      if (accessor == null || Flags.SKIP_CLOUD.isSet(context) ) {
        connection.writeSetting(entry.getKey(), entry.getValue(), sharedCallback.createCallback());
      } else {
        accessor.write(deviceInfo.pendingSettings, entry.getValue());
        cloudValues.put(entry.getKey(), entry.getValue());
        haveCloudSettings = true;
      }
    }
    if (haveCloudSettings) {
      cleanUp(deviceInfo);
      internalEstimoteCloud.synchronizeDeviceSettings(deviceInfo, new CloudCallback<Device>() {
        @Override
        public void success(Device deviceInfo) {
          writeSettingsToDevice(connection, cloudValues, cloudCallback);
        }

        @Override
        public void failure(EstimoteServerException serverException) {
          cloudCallback.onFailure(wrap(deviceId, serverException));
        }
      });
    } else {
      // With no cloud settings, the placeholder is completed at once, so the result depends only
      // on the direct writes.
      cloudCallback.onSuccess(null);
    }
  }

  /**
   * Writes the cloud-accepted values to the device and notifies the cloud after each success; the
   * given callback fails on the first device error, or succeeds once every write and the
   * placeholder have completed, which for an empty map is at once.
   */
  @SuppressWarnings("unchecked")
  private void writeSettingsToDevice(final DeviceConnectionInternal connection, final Map<SettingId, Object> cloudValues, final SettingCallback callback) {
    final SharedCallback sharedCallback = new SharedCallback(callback);
    // completed after the loop, so that writes answered at once do not end the batch early
    final SettingCallback allWrittenCallback = sharedCallback.createCallback();
    for (final Map.Entry<SettingId, Object> entry : cloudValues.entrySet()) {
      connection.writeSetting(entry.getKey(), entry.getValue(), sharedCallback.createCallback(new SettingCallback<Object>() {
        @Override
        public void onSuccess(Object value) {
          // writing it to the cloud when it maintains correct value
          Accessor accessor = settingsMap.get(entry.getKey());
          if (accessor != null) {
            accessor.write(notifySettings.settings, value);
          }
          // notifyCloud runs even without an accessor, but every entry here came from a setting
          // that had one.
          notifyCloud(notifySettings, cloudRequest);
        }

        @Override
        public void onFailure(DeviceConnectionException e) {
          // Only logs here; the SharedCallback wrapper reports the error to the caller.
          L.e("Unable to save setting  " + entry.getKey() + " value " + entry.getValue());
        }
      }));
    }
    allWrittenCallback.onSuccess(null);
  }

  /**
   * Looks at both settings and pendingSettings and sets to null every advertiser group whose
   * isEmpty returns true, leaving non-empty groups and null settings objects alone.
   */
  private void cleanUp(Device device) {
    final Device.Settings[] settingsToClean = new Device.Settings[] {device.settings, device.pendingSettings};

    for (Device.Settings deviceSettings : settingsToClean) {
      if (deviceSettings != null) {
        Device.Settings.Advertisers advertisers = deviceSettings.advertisers;
        if (advertisers != null) {
          if (advertisers.eddystoneUrl != null && advertisers.eddystoneUrl.isEmpty()) {
            advertisers.eddystoneUrl = null;
          }
          if (advertisers.eddystoneUid != null && advertisers.eddystoneUid.isEmpty()) {
            advertisers.eddystoneUid = null;
          }
          if (advertisers.eddystoneTelemetry != null && advertisers.eddystoneTelemetry.isEmpty()) {
            advertisers.eddystoneTelemetry = null;
          }
          if (advertisers.iBeacon != null && advertisers.iBeacon.isEmpty()) {
            advertisers.iBeacon = null;
          }
          if (advertisers.estimoteTelemetry != null && advertisers.estimoteTelemetry.isEmpty()) {
            advertisers.estimoteTelemetry = null;
          }
          if (advertisers.connectivity != null && advertisers.connectivity.isEmpty()) {
            advertisers.connectivity = null;
          }
        }
      }
    }
  }

  /**
   * Joins several asynchronous callbacks into one: each createCallback raises a count of
   * outstanding answers and each answer lowers it. The master callback hears onSuccess(null) when
   * the count is back to zero, or a single onFailure for the first error. Example: three callbacks
   * where the second fails give one onFailure; the two successes bring the count to zero, but
   * failed keeps onSuccess from being sent.
   */
  private static class SharedCallback {
    private int counter = 0;
    private boolean failed;
    private SettingCallback masterCallback;

    public SharedCallback(SettingCallback masterCallback) {
      this.masterCallback = masterCallback;
    }

    synchronized SettingCallback createCallback() {
      return createCallback(null);
    }

    @SuppressWarnings("unchecked")
    synchronized SettingCallback createCallback(final SettingCallback internalCallback) {
      counter++;
      return new SettingCallback() {
        @Override
        public void onSuccess(Object value) {
          // The inner callback runs before the count drops, so its work is done before the master
          // can be answered.
          if (internalCallback != null) {
            internalCallback.onSuccess(value);
          }
          counter--;
          if (counter == 0 && !failed) {
            masterCallback.onSuccess(null);
          }
        }

        @Override
        public void onFailure(DeviceConnectionException exception) {
          if (internalCallback != null) {
            internalCallback.onFailure(exception);
          }
          counter--;
          if (!failed) {
            failed = true;
            masterCallback.onFailure(exception);
          }
        }
      };
    }
  }

  /**
   * pending is true while a synchronize call for this request is in flight; newRequest asks for
   * one more send once it answers.
   */
  private static class PendingCloudRequest {
    boolean pending;
    boolean newRequest;
  }
}
