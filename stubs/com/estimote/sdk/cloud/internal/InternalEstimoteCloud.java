/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): the Estimote cloud.
 * No server can be had, so this keeps device settings, status and event reports in memory and
 * answers from them, on the calling thread (or, while answers are held, when they are let go). */
package com.estimote.sdk.cloud.internal;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.FirmwareErrorReport;
import com.estimote.sdk.connection.internal.CloudSettingsMapping;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** In-memory Estimote cloud. */
public class InternalEstimoteCloud {

  private static final InternalEstimoteCloud INSTANCE = new InternalEstimoteCloud();

  private final Map<DeviceId, Device> devices = new HashMap<DeviceId, Device>();
  private final Map<DeviceId, List<FirmwareErrorReport>> events = new HashMap<DeviceId, List<FirmwareErrorReport>>();
  private List<Runnable> heldAnswers;

  private InternalEstimoteCloud() {
  }

  /** Returns the cloud. */
  public static InternalEstimoteCloud getInstance() {
    return INSTANCE;
  }

  /** Returns the JSON reader for cloud answers. */
  public static Gson createCommonGsonAdapter() {
    return new Gson();
  }

  /**
   * Merges the given settings, pending settings and status (their non-null values) into the
   * cloud's record of the device, creating it if new, and answers with the record.
   */
  public synchronized void synchronizeDeviceSettings(Device device, final CloudCallback<Device> callback) {
    if (device == null || device.identifier == null) {
      callback.failure(new EstimoteServerException(HttpURLConnection.HTTP_BAD_REQUEST, "{}"));
      return;
    }
    Device stored = devices.get(device.identifier);
    if (stored == null) {
      stored = newRecord(device.identifier);
      devices.put(device.identifier, stored);
    }
    merge(device, stored);
    final Device answer = copy(stored);
    if (heldAnswers != null) {
      heldAnswers.add(new Runnable() {
        @Override
        public void run() {
          callback.success(answer);
        }
      });
      return;
    }
    // The answer is given on the calling thread while this object's lock is held, unlike the SDK's
    // cloud, which answers after a network request.
    callback.success(answer);
  }

  /**
   * Holds the answers to the next synchronizeDeviceSettings calls (their settings are taken in at
   * once) until {@link #answerHeld()}, as a server that answers late.
   */
  public synchronized void holdAnswers() {
    heldAnswers = new ArrayList<Runnable>();
  }

  /** Gives the held answers, oldest first, and answers at once again. */
  public void answerHeld() {
    List<Runnable> answers;
    synchronized (this) {
      answers = heldAnswers;
      heldAnswers = null;
    }
    for (Runnable answer : answers) {
      answer.run();
    }
  }

  /** Answers with the cloud's record of the device; an unknown device is a 404. */
  public synchronized void getDeviceSettings(DeviceId deviceId, CloudCallback<Device> callback) {
    Device stored = devices.get(deviceId);
    if (stored == null) {
      // Unlike the SDK, this answers from memory only, so a device never synchronized here is
      // unknown.
      callback.failure(new EstimoteServerException(HttpURLConnection.HTTP_NOT_FOUND, "Device not found"));
    } else {
      callback.success(copy(stored));
    }
  }

  /** Adds event reports of the device. */
  public synchronized void sendEvents(DeviceId deviceId, List<FirmwareErrorReport> reports, CloudCallback<Void> callback) {
    if (deviceId == null || reports == null) {
      callback.failure(new EstimoteServerException(HttpURLConnection.HTTP_BAD_REQUEST, "{}"));
      return;
    }
    List<FirmwareErrorReport> stored = events.get(deviceId);
    if (stored == null) {
      stored = new ArrayList<FirmwareErrorReport>();
      events.put(deviceId, stored);
    }
    stored.addAll(reports);
    callback.success(null);
  }

  /** Answers with the event reports sent for the device so far (empty if none). */
  public synchronized void getEvents(DeviceId deviceId, CloudCallback<List<FirmwareErrorReport>> callback) {
    List<FirmwareErrorReport> stored = events.get(deviceId);
    callback.success(stored == null ? new ArrayList<FirmwareErrorReport>() : new ArrayList<FirmwareErrorReport>(stored));
  }

  private static Device newRecord(DeviceId id) {
    Device device = new Device();
    device.identifier = id;
    device.settings = new Device.Settings();
    device.pendingSettings = new Device.Settings();
    device.status = new Device.Status();
    return device;
  }

  private static Device copy(Device stored) {
    Device copy = newRecord(stored.identifier);
    merge(stored, copy);
    return copy;
  }

  private static void merge(Device from, Device to) {
    mergeSettings(from.settings, to.settings);
    mergeSettings(from.pendingSettings, to.pendingSettings);
    if (from.status != null) {
      if (from.status.batteryVoltage != null) to.status.batteryVoltage = from.status.batteryVoltage;
      if (from.status.batteryPercentage != null) to.status.batteryPercentage = from.status.batteryPercentage;
      if (from.status.firmwareVersion != null) to.status.firmwareVersion = from.status.firmwareVersion;
      if (from.status.clockOffset != null) to.status.clockOffset = from.status.clockOffset;
    }
  }

  private static void mergeSettings(Device.Settings from, Device.Settings to) {
    if (from == null) {
      return;
    }
    for (CloudSettingsMapping.Accessor accessor : CloudSettingsMapping.settingsMap.values()) {
      Object value = accessor.read(from);
      if (value != null) {
        accessor.write(to, value);
      }
    }
  }
}
