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

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncEngineTest {

  private static final InternalEstimoteCloud CLOUD = InternalEstimoteCloud.getInstance();

  /** Catches the answer of a device or cloud call. */
  private static class Result<T> implements SettingCallback<T>, CloudCallback<T> {
    T value;
    Exception failure;

    @Override public void onSuccess(T v) { value = v; }
    @Override public void onFailure(DeviceConnectionException e) { failure = e; }
    @Override public void success(T v) { value = v; }
    @Override public void failure(EstimoteServerException e) { failure = e; }
  }

  private static ConfigurableDevice beacon(int id) {
    return new ConfigurableDevice(DeviceId.fromBytes(new byte[] {(byte) id, 0x0e}), DeviceType.PROXIMITY_BEACON);
  }

  private static Object cloudSetting(Device device, SettingId id) {
    return CloudSettingsMapping.settingsMap.get(id).read(device.settings);
  }

  @Test
  public void writtenSettingReachesDeviceAndCloud() {
    ConfigurableDevice beacon = beacon(1);
    DeviceConnectionInternal connection = new DeviceConnectionInternal(beacon);
    CloudSyncEngine engine = new CloudSyncEngine(RuntimeEnvironment.getApplication(), beacon);

    Result<Boolean> written = new Result<Boolean>();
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
    connection.writeSetting(SettingId.BATTERY_VOLTAGE_VALUE, 2.9f, ignored);
    connection.writeSetting(SettingId.UPTIME_IN_SECONDS, 120, ignored);
    connection.writeSetting(SettingId.APPLICATION_VERSION, new Version(4, 1, 0), ignored);
    connection.writeSetting(SettingId.APPLICATION_GIT_COMMIT_HASH, "a1", ignored);
    connection.writeSetting(SettingId.BOOTLOADER_GIT_COMMIT_HASH, "b2", ignored);
    connection.writeSetting(SettingId.EVENT_LOG_COUNT, 2, ignored);
    connection.writeSetting(SettingId.EVENT_LOG, new byte[] {(byte) 0xca, (byte) 0xfe}, ignored);

    new CloudSyncEngine(RuntimeEnvironment.getApplication(), beacon).updateStatus(connection);

    Result<Device> inCloud = new Result<Device>();
    CLOUD.getDeviceSettings(beacon.deviceId, inCloud);
    Device.Status status = inCloud.value.status;
    assertEquals(2.9f, status.batteryVoltage, 0f);
    assertEquals("4.1.0", status.firmwareVersion);
    assertEquals(Integer.valueOf(120), status.clockOffset);

    Result<List<FirmwareErrorReport>> events = new Result<List<FirmwareErrorReport>>();
    CLOUD.getEvents(beacon.deviceId, events);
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
    DeviceConnectionInternal failing = new DeviceConnectionInternal(beacon) {
      @Override
      public <T> void writeSetting(SettingId settingId, T value, SettingCallback<T> callback) {
        callback.onFailure(new DeviceConnectionException("GATT write failed"));
      }
    };
    CloudSyncEngine engine = new CloudSyncEngine(RuntimeEnvironment.getApplication(), beacon);

    Result<Boolean> written = new Result<Boolean>();
    engine.writeSetting(beacon.deviceId, failing, SettingId.EDDYSTONE_URL_ENABLE, true, written);
    assertNull(written.value);
    assertEquals("GATT write failed", written.failure.getMessage());

    Result<Device> unknown = new Result<Device>();
    engine.getDeviceSettings(beacon(4).deviceId, unknown); // the cloud never heard of it
    assertNull(unknown.value);
    assertEquals(DeviceConnectionException.class, unknown.failure.getClass());
    assertEquals("Device not found", unknown.failure.getMessage());
  }
}
