/*
 * Checks the engine that keeps a beacon's settings in step between a device connection and a
 * shared cloud instance. It covers single writes, status and event-log upload, failure paths,
 * writes made while the cloud is still answering, and batched writes. Each callback is caught in a
 * Result and asserted right after the call, so every test depends on the device and cloud
 * answering synchronously unless an answer is held. SlowDevice and the cloud's holdAnswers and
 * answerHeld let a test choose the order in which pending answers arrive.
 */
package com.estimote.sdk.connection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.FirmwareErrorReport;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.scanner.DeviceType;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.exception.EstimoteServerException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncEngineTest {

  /**
   * One cloud instance serves every test, so each test builds its own beacon id. The
   * unknown-device check relies on no test ever storing beacon 4.
   */
  private static final InternalEstimoteCloud CLOUD = InternalEstimoteCloud.getInstance();

  /** Catches the answer of a device or cloud call. */
  private static class Result<T> implements SettingCallback<T>, CloudCallback<T> {
    /**
     * Stays null until a success arrives, which the failure tests assert.
     */
    T value;
    /**
     * Holds the last failure from either the device side or the cloud side.
     */
    Exception failure;
    /**
     * Counts every success and failure call, so a test can check that a callback fired exactly
     * once rather than once per write.
     */
    int answers;

    /**
     * The device callbacks and the cloud callbacks store into the same fields, so one Result can
     * catch either kind of answer.
     */
    @Override public void onSuccess(T v) { value = v; answers++; }
    @Override public void onFailure(DeviceConnectionException e) { failure = e; answers++; }
    @Override public void success(T v) { value = v; answers++; }
    @Override public void failure(EstimoteServerException e) { failure = e; answers++; }
  }

  /** A device that answers the writes of the given settings only when {@link #answer} is called. */
  private static class SlowDevice extends DeviceConnectionInternal {
    /**
     * Writes to these settings are held; all other writes go straight to the real connection.
     */
    private final List<SettingId> slow;
    /**
     * Holds one pending write per setting: a second held write of the same setting replaces the
     * first, and the replaced write is never answered.
     */
    private final Map<SettingId, Runnable> held = new HashMap<SettingId, Runnable>();

    SlowDevice(ConfigurableDevice device, SettingId... slow) {
      super(device);
      this.slow = Arrays.asList(slow);
    }

    @Override
    public <T> void writeSetting(final SettingId settingId, final T value, final SettingCallback<T> callback) {
      if (!slow.contains(settingId)) {
        super.writeSetting(settingId, value, callback);
        return;
      }
      // Captures the arguments so the write runs later, when answer is called, as if the device
      // had been slow to reply.
      held.put(settingId, new Runnable() {
        // SlowDevice.super calls the base write, not this override, so the replayed write is not
        // held a second time.
        @Override public void run() { SlowDevice.super.writeSetting(settingId, value, callback); }
      });
    }

    void answer(SettingId settingId) {
      // Throws NullPointerException when the setting has no held write, since remove then returns
      // null.
      held.remove(settingId).run();
    }
  }

  /**
   * Builds a proximity beacon whose two-byte id starts with the given number, so each test can ask
   * for a distinct device.
   */
  private static ConfigurableDevice beacon(int id) {
    return new ConfigurableDevice(DeviceId.fromBytes(new byte[] {(byte) id, 0x0e}), DeviceType.PROXIMITY_BEACON);
  }

  /**
   * Reads the cloud's value for one setting by applying that setting's mapping to the device's
   * cloud settings.
   */
  private static Object cloudSetting(Device device, SettingId id) {
    return CloudSettingsMapping.settingsMap.get(id).read(device.settings);
  }

  @Test
  public void writtenSettingReachesDeviceAndCloud() {
    ConfigurableDevice beacon = beacon(1);
    DeviceConnectionInternal connection = new DeviceConnectionInternal(beacon);
    CloudSyncEngine engine = new CloudSyncEngine(RuntimeEnvironment.getApplication(), beacon);

    Result<Boolean> written = new Result<Boolean>();
    // The engine has already answered by the time writeSetting returns, and the same value is then
    // read back both from the device and from the cloud copy.
    engine.writeSetting(beacon.deviceId, connection, SettingId.IBEACON_ENABLE, true, written);
    assertEquals(Boolean.TRUE, written.value);

    Result<Boolean> onDevice = new Result<Boolean>();
    connection.readSetting(SettingId.IBEACON_ENABLE, onDevice);
    assertEquals(Boolean.TRUE, onDevice.value);

    Result<Device> inCloud = new Result<Device>();
    engine.getDeviceSettings(beacon.deviceId, inCloud);
    assertEquals(Boolean.TRUE, cloudSetting(inCloud.value, SettingId.IBEACON_ENABLE));
    // a proximity beacon sends one packet kind at a time
    assertEquals(Boolean.FALSE, cloudSetting(inCloud.value, SettingId.EDDYSTONE_UID_ENABLE));
  }

  @Test
  public void updateStatusPushesStatusAndEventLogsToCloud() {
    ConfigurableDevice beacon = beacon(2);
    DeviceConnectionInternal connection = new DeviceConnectionInternal(beacon);
    Result<Object> ignored = new Result<Object>();
    // Status values are written straight to the connection, not through the engine, so only
    // updateStatus can carry them to the cloud.
    connection.writeSetting(SettingId.BATTERY_VOLTAGE_VALUE, 2.9f, ignored);
    connection.writeSetting(SettingId.UPTIME_IN_SECONDS, 120, ignored);
    connection.writeSetting(SettingId.APPLICATION_VERSION, new Version(4, 1, 0), ignored);
    connection.writeSetting(SettingId.APPLICATION_GIT_COMMIT_HASH, "a1", ignored);
    connection.writeSetting(SettingId.BOOTLOADER_GIT_COMMIT_HASH, "b2", ignored);
    connection.writeSetting(SettingId.EVENT_LOG_COUNT, 2, ignored);
    connection.writeSetting(SettingId.EVENT_LOG, new byte[] {(byte) 0xca, (byte) 0xfe}, ignored);

    // updateStatus reads the connection and pushes both the status and the event log. The asserts
    // below expect battery voltage passed as is, Version(4, 1, 0) sent as "4.1.0", and uptime 120
    // sent as the clock offset.
    new CloudSyncEngine(RuntimeEnvironment.getApplication(), beacon).updateStatus(connection);

    Result<Device> inCloud = new Result<Device>();
    CLOUD.getDeviceSettings(beacon.deviceId, inCloud);
    Device.Status status = inCloud.value.status;
    assertEquals(2.9f, status.batteryVoltage, 0f);
    assertEquals("4.1.0", status.firmwareVersion);
    assertEquals(Integer.valueOf(120), status.clockOffset);

    Result<List<FirmwareErrorReport>> events = new Result<List<FirmwareErrorReport>>();
    CLOUD.getEvents(beacon.deviceId, events);
    // Two events are expected because EVENT_LOG_COUNT was written as 2, and each event carries the
    // commit hashes written above.
    assertEquals(2, events.value.size());
    assertEquals("cafe", events.value.get(0).content);
    assertEquals("a1", events.value.get(0).appCommitHash);
    assertEquals("b2", events.value.get(0).bootCommitHash);

    Result<Integer> count = new Result<Integer>();
    connection.readSetting(SettingId.EVENT_LOG_COUNT, count);
    assertEquals(Integer.valueOf(0), count.value); // cleared once uploaded
  }

  @Test
  public void deviceOrCloudFailureReachesCallbackFailure() {
    ConfigurableDevice beacon = beacon(3);
    // Fails every write at once, without reaching the device.
    DeviceConnectionInternal failing = new DeviceConnectionInternal(beacon) {
      @Override
      public <T> void writeSetting(SettingId settingId, T value, SettingCallback<T> callback) {
        callback.onFailure(new DeviceConnectionException("GATT write failed"));
      }
    };
    CloudSyncEngine engine = new CloudSyncEngine(RuntimeEnvironment.getApplication(), beacon);

    Result<Boolean> written = new Result<Boolean>();
    engine.writeSetting(beacon.deviceId, failing, SettingId.EDDYSTONE_URL_ENABLE, true, written);
    // The device failure reaches the engine's callback with its message unchanged and with no
    // value.
    assertNull(written.value);
    assertEquals("GATT write failed", written.failure.getMessage());

    Result<Device> unknown = new Result<Device>();
    engine.getDeviceSettings(beacon(4).deviceId, unknown); // the cloud never heard of it
    assertNull(unknown.value);
    // Compares exact classes, so the cloud's not-found answer must be a DeviceConnectionException
    // itself and not a subclass.
    assertEquals(DeviceConnectionException.class, unknown.failure.getClass());
    assertEquals("Device not found", unknown.failure.getMessage());
  }

  @Test
  public void settingWrittenWhileCloudIsStillBeingNotifiedReachesCloudToo() {
    ConfigurableDevice beacon = beacon(5);
    // Both enable writes are held on the device, so the engine's requests stay pending until they
    // are answered below.
    SlowDevice device = new SlowDevice(beacon, SettingId.IBEACON_ENABLE, SettingId.EDDYSTONE_URL_ENABLE);
    CloudSyncEngine engine = new CloudSyncEngine(RuntimeEnvironment.getApplication(), beacon);
    engine.writeSetting(beacon.deviceId, device, SettingId.IBEACON_ENABLE, true, new Result<Boolean>());
    engine.writeSetting(beacon.deviceId, device, SettingId.EDDYSTONE_URL_ENABLE, true, new Result<Boolean>());

    // From here the cloud keeps its answers until answerHeld, so the second setting reaches the
    // engine while the cloud update for the first is still open.
    CLOUD.holdAnswers();
    device.answer(SettingId.IBEACON_ENABLE); // the cloud is told, and answers late
    device.answer(SettingId.EDDYSTONE_URL_ENABLE);
    CLOUD.answerHeld();

    Result<Device> inCloud = new Result<Device>();
    engine.getDeviceSettings(beacon.deviceId, inCloud);
    // The later URL write must win: a late cloud answer to the iBeacon write must not drop or
    // overwrite it, and enabling the URL packet leaves iBeacon off.
    assertEquals(Boolean.TRUE, cloudSetting(inCloud.value, SettingId.EDDYSTONE_URL_ENABLE));
    assertEquals(Boolean.FALSE, cloudSetting(inCloud.value, SettingId.IBEACON_ENABLE));
  }

  @Test
  public void writeSettingsAnswersOnceWhenEveryWriteIsDone() {
    ConfigurableDevice beacon = beacon(6);
    // Only the clock write is held, so the batch cannot finish until that write is answered.
    SlowDevice device = new SlowDevice(beacon, SettingId.UTC_TIME);
    CloudSyncEngine engine = new CloudSyncEngine(RuntimeEnvironment.getApplication(), beacon);
    Map<SettingId, Object> values = new LinkedHashMap<SettingId, Object>();
    values.put(SettingId.IBEACON_ENABLE, true); // through the cloud
    values.put(SettingId.UTC_TIME, new Date()); // to the device only

    Result<Map<SettingId, Object>> written = new Result<Map<SettingId, Object>>();
    engine.writeSettings(device, values, written);
    assertEquals(0, written.answers); // the clock is not written yet
    device.answer(SettingId.UTC_TIME);
    // Exactly one answer arrives once the held write completes.
    assertEquals(1, written.answers);
    assertNull(written.failure);

    // The first write call goes through to the device, and every later call fails.
    DeviceConnectionInternal failing = new DeviceConnectionInternal(beacon) {
      int writes;

      @Override
      public <T> void writeSetting(SettingId settingId, T value, SettingCallback<T> callback) {
        if (++writes == 1) {
          super.writeSetting(settingId, value, callback);
        } else {
          callback.onFailure(new DeviceConnectionException("GATT write failed"));
        }
      }
    };
    values.clear();
    values.put(SettingId.IBEACON_ENABLE, true);
    values.put(SettingId.EDDYSTONE_UID_ENABLE, false);
    values.put(SettingId.EDDYSTONE_URL_ENABLE, false);
    Result<Map<SettingId, Object>> failed = new Result<Map<SettingId, Object>>();
    // However many writes fail, the batch callback is expected to answer once and to carry the
    // device failure message.
    engine.writeSettings(failing, values, failed);
    assertEquals(1, failed.answers); // one failure, no success
    assertEquals("GATT write failed", failed.failure.getMessage());
  }
}
