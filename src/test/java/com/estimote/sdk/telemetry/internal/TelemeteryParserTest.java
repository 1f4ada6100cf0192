/*
 * Tests TelemeteryParser against hand-built advertisements. advertisement wraps a frame as one
 * 16-bit-UUID service data structure followed by a flags structure. parse gets the two telemetry
 * subframes first; these carry only the first 8 bytes of the id. It then gets a service frame with
 * the full 16-byte id. The parser holds the subframes between calls, returns a complete
 * EstimoteTelemetry only for the service frame, and then drops its entry.
 */
package com.estimote.sdk.telemetry.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.telemetry.EstimoteTelemetry;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemeteryParserTest {

  private static final byte[] ID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
  private static final byte[] SHORT_ID = Arrays.copyOf(ID, 8);

  /** Advertising bytes: one service data structure for 16-bit UUID {@code uuid}. */
  private static ScanRecord advertisement(int uuid, byte[]... parts) {
    byte[] data = concat(parts);
    // The length byte counts the AD type 0x16 (service data with a 16-bit UUID) and the two UUID
    // bytes, low byte first, along with the payload. For example, a 1-byte frame type plus 16 id
    // bytes gives a length of 20.
    byte[] head = {(byte) (data.length + 3), 0x16, (byte) uuid, (byte) (uuid >> 8)};
    // A flags structure of length 2 follows the service data.
    return ScanRecord.parseFromBytes(concat(head, data, new byte[] {2, 0x01, 0x06}));
  }

  private static byte[] concat(byte[]... parts) {
    // Each part grows the array by its own length and is copied in at the old end, so the parts
    // keep their order. With no parts the result is empty.
    byte[] out = new byte[0];
    for (byte[] part : parts) {
      int at = out.length;
      out = Arrays.copyOf(out, at + part.length);
      System.arraycopy(part, 0, out, at, part.length);
    }
    return out;
  }

  @Test
  public void assemblesTelemetryFromServiceFrameAndBothSubframes() {
    TelemeteryParser parser = new TelemeteryParser();
    // frame 2 subframe A: acc 63/-127/0, prev motion 2 min, motion 5 s, flags: moving, GPIO 1
    ScanRecord subframeA = advertisement(0xfe9a, new byte[] {0x02}, SHORT_ID, new byte[] {0x00, 63, -127, 0, 0x42, 0x05, 0x11});
    // frame 2 subframe B: mag, light, uptime 3 h, 22.5 C, 2.944 V, rtc error
    ScanRecord subframeB = advertisement(0xfe9a, new byte[] {0x02}, SHORT_ID,
        new byte[] {0x01, 64, 0, -64, 0x12, 0x03, 0x20, 0x5a, 0x00, 0x2e, 0x02});
    ScanRecord serviceFrame = advertisement(0xfe9a, new byte[] {0x00}, ID);

    // A frame under another UUID yields nothing. Each subframe on its own also yields null, until
    // the service frame arrives.
    assertNull(parser.parse(null, advertisement(0xfeaa, new byte[] {0x00}, ID), -60, 0));
    assertNull(parser.parse(null, subframeA, -60, 0));
    assertNull(parser.parse(null, subframeB, -61, 0));
    EstimoteTelemetry telemetry = parser.parse(null, serviceFrame, -62, 0);

    assertNotNull(telemetry);
    assertEquals(DeviceId.fromBytes(ID), telemetry.deviceId);
    // The expected RSSI is the one passed with subframe B (-61), not the values given with
    // subframe A or the service frame.
    assertEquals(-61, telemetry.rssi);
    // The axes scale by 2/127: 63 gives about 0.992, and -127 gives exactly -2.0.
    assertEquals(63 * 2.0 / 127, telemetry.accelerometer.x, 1e-9);
    assertEquals(-2.0, telemetry.accelerometer.y, 1e-9);
    assertEquals(TimeUnit.MINUTES, telemetry.previousMotionDuration.unit);
    assertEquals(2, telemetry.previousMotionDuration.value);
    assertTrue(telemetry.motionState);
    assertTrue(telemetry.GPIO[0]);
    assertEquals(0.5, telemetry.magnetometer.x, 1e-9);
    assertEquals(TimeUnit.HOURS, telemetry.uptime.unit);
    assertEquals(3, telemetry.uptime.value);
    assertEquals(22.5, telemetry.temperature, 1e-9);
    assertEquals(2.944, telemetry.batteryVoltage, 1e-9);
    assertTrue(telemetry.rtcError);
    // the entry was handed out: the next service frame starts over
    assertNull(parser.parse(null, serviceFrame, -62, 0));
  }

  @Test
  public void decodesWeeksAndTheLittleEndianBitsOfSubframeB() {
    TelemeteryParser parser = new TelemeteryParser();
    // subframe A: previous motion 1 week (unit 3, value 32 + 1)
    parser.parse(null, advertisement(0xfe9a, new byte[] {0x02}, SHORT_ID, new byte[] {0x00, 0, 0, 0, (byte) 0xe1, 0x05, 0x00}), -60, 0);
    // subframe B, bits from the lowest of byte 14 up: uptime 300 h (12 + 2 bits),
    // temperature 569 / 16 C (12 bits), battery 2999 mV (14 bits)
    parser.parse(null, advertisement(0xfe9a, new byte[] {0x02}, SHORT_ID,
        new byte[] {0x01, 0, 0, 0, 0x00, 0x2c, 0x61, (byte) 0x8e, (byte) 0xdc, 0x2e, 0x00}), -60, 0);
    EstimoteTelemetry telemetry = parser.parse(null, advertisement(0xfe9a, new byte[] {0x00}, ID), -60, 0);

    // Unit 3 with value 33 comes out as 7 days, which is one week.
    assertEquals(TimeUnit.DAYS, telemetry.previousMotionDuration.unit);
    assertEquals(7, telemetry.previousMotionDuration.value);
    assertEquals(TimeUnit.HOURS, telemetry.uptime.unit);
    // Take bytes 0x2c 0x61 0x8e 0xdc 0x2e as one little-endian number. Its low 12 bits are 0x12c =
    // 300, the uptime value.
    assertEquals(300, telemetry.uptime.value);
    // The next 12 bits, starting at bit 14, are 0x239 = 569, and 569 / 16 = 35.5625.
    assertEquals(35.5625, telemetry.temperature, 1e-9);
    // The 14 battery bits are the top 6 bits of 0xdc (55) plus 0x2e shifted up by 6 (2944), which
    // gives 2999 mV.
    assertEquals(2.999, telemetry.batteryVoltage, 1e-9);
  }
}
