/*
 * Builds complete telemetry readings from Estimote service-data advertisements that arrive as
 * separate frames. parse splits the header byte into frame type and protocol version. It then
 * either records the full 16-byte device ID from a service or proximity frame, or decodes
 * telemetry subframe A (accelerometer, motion, GPIO, errors) or subframe B (magnetometer, light,
 * uptime, temperature, battery). The results go into a per-device entry keyed by the first 8 ID
 * bytes. Entries persist in telemetryPackets across calls, and canReturn hands back the telemetry
 * and drops the entry only once the ID and both subframes have been seen. Frames may arrive in any
 * order, and a repeated frame overwrites the earlier values.
 */
package com.estimote.sdk.telemetry.internal;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.telemetry.Duration;
import com.estimote.sdk.telemetry.EstimoteTelemetry;
import com.estimote.sdk.telemetry.Vector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Parser of Estimote Telemetry packets.
 */
public class TelemeteryParser {

    /**
     * Only service data stored under this UUID is parsed; other service data entries are ignored.
     */
    private static final ParcelUuid ESTIMOTE_SERVICE_UUID = new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    /**
     * Compared against the low nibble of the first service-data byte.
     */
    private static final int SERVICE_FRAME = 0;
    private static final int PROXIMITY_FRAME = 1;
    private static final int TELEMETRY_FRAME = 2;

    /**
     * Compared against the low two bits of the byte after the short ID; values 2 and 3 fall
     * through to a null result.
     */
    private static final int TELEMETRY_SUBFRAME_A = 0;
    private static final int TELEMETRY_SUBFRAME_B = 1;


    /**
     * Partial entries waiting for their missing frames, keyed by the 8-byte short ID. An entry
     * leaves the map only when it completes.
     */
    private HashMap<DeviceId, TelemetryEntry> telemetryPackets = new HashMap<>();

    private static class TelemetryEntry {

        public EstimoteTelemetry telemetry;
        /**
         * Each flag is set when its frame is parsed and is never cleared, since the entry is
         * discarded once all three are true.
         */
        public boolean hasId, hasFrameA, hasFrameB;

        public TelemetryEntry() {
            this.telemetry = new EstimoteTelemetry();
        }
    }

    /**
     * Returns non-null only when this frame completes an entry. The rssi, protocolVersion and
     * timestamp come from the latest telemetry frame. parseTimestamp is on the
     * SystemClock.elapsedRealtime time base.
     */
    public EstimoteTelemetry parse(BluetoothDevice device, ScanRecord scanRecord, int rssi, long parseTimestamp) {
        TelemetryEntry telemetryEntry;
        DeviceId shortDeviceId;
        ByteBuffer buffer;
        byte data[];

        if (scanRecord == null)
            return null;

        if (scanRecord.getServiceData() == null || scanRecord.getServiceData().size() == 0)
            return null;

        if (scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID) == null)
            return null;

        data = scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID);
        if (data == null || data.length < 1)
            return null;

        // Little-endian order only matters for the getShort read of the uptime field in subframe
        // B.
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        // Get frame/protocol info
        int configByte = buffer.get();
        // The byte is sign-extended to int, but the masks keep only its low 8 bits. Example:
        // header 0x12 gives frameType 2 (telemetry) and protocolVersion 1.
        int frameType = (configByte & 0x0f);
        int protocolVersion = (configByte & 0xf0) >> 4;

        // Service Frame / Proximity Frame
        if (frameType == SERVICE_FRAME || (frameType == PROXIMITY_FRAME && protocolVersion > 0)) {

            // Device IDs (short and long)
            byte[] deviceId = new byte[16];
            // A service or proximity frame needs the full 16 ID bytes after the header, or it is
            // dropped.
            if (buffer.remaining() < deviceId.length)
                return null;
            buffer.get(deviceId);
            // The first 8 bytes of the full ID match the short ID sent in telemetry frames, which
            // lets both kinds of frame land in one entry.
            shortDeviceId = DeviceId.fromBytes(deviceId, 0, 8);

            telemetryEntry = getTelemetry(shortDeviceId);
            telemetryEntry.telemetry.deviceId = DeviceId.fromBytes(deviceId);
            telemetryEntry.hasId = true;

            return canReturn(shortDeviceId, telemetryEntry);

            // Telemetry Frame
        } else if (frameType == TELEMETRY_FRAME) {

            // Short device ID
            byte[] shortId = new byte[8];
            // The +1 covers the subframe byte read right after the short ID.
            if (buffer.remaining() < shortId.length + 1)
                return null;
            buffer.get(shortId);
            shortDeviceId = DeviceId.fromBytes(shortId);

            // Subframe type
            int configAndSubframeType = buffer.get();
            int subframeType = (configAndSubframeType & 0x3);

            // Subframe A needs 3 accelerometer bytes, 2 duration bytes and a flags byte, plus an
            // error byte from protocol version 1 on. Subframe B always needs 10 bytes: 3
            // magnetometer, light, 2 uptime, temperature, temperature/battery, voltage, and then
            // either battery percentage or error flags.
            if (subframeType == TELEMETRY_SUBFRAME_A && buffer.remaining() < (protocolVersion > 0 ? 7 : 6))
                return null;
            if (subframeType == TELEMETRY_SUBFRAME_B && buffer.remaining() < 10)
                return null;

            // The entry is created only after the length checks, so truncated frames leave nothing
            // in the map.
            telemetryEntry = getTelemetry(shortDeviceId);
            EstimoteTelemetry telemetry = telemetryEntry.telemetry;
            telemetry.protocolVersion = protocolVersion;
            telemetry.rssi = rssi;
            // Converts the elapsed-realtime stamp to wall-clock time. Example: now = 1,000,000,
            // elapsedRealtime = 50,000 and parseTimestamp = 49,000 give 999,000, one second ago.
            telemetry.timestamp = new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime() + parseTimestamp);

            // Subframe A
            if (subframeType == TELEMETRY_SUBFRAME_A) {

                parseSubframeA(telemetry, buffer);
                telemetryEntry.hasFrameA = true;

                return canReturn(shortDeviceId, telemetryEntry);

                // Subframe B
            } else if (subframeType == TELEMETRY_SUBFRAME_B) {

                parseSubframeB(telemetry, buffer);
                telemetryEntry.hasFrameB = true;

                return canReturn(shortDeviceId, telemetryEntry);
            }

        }

        return null;
    }

    /**
     * Once complete, the entry is removed, so later frames from the same device start a fresh
     * entry rather than changing the returned object.
     */
    public EstimoteTelemetry canReturn(DeviceId shortDeviceId, TelemetryEntry telemetryEntry) {
        // Check if everything is there and return a complete object
        if (telemetryEntry.hasId && telemetryEntry.hasFrameA && telemetryEntry.hasFrameB) {

            telemetryPackets.remove(shortDeviceId);
            Preconditions.checkNotNull(telemetryEntry.telemetry.deviceId);

            return telemetryEntry.telemetry;
        }

        return null;
    }

    private void parseSubframeA(EstimoteTelemetry telemetry, ByteBuffer buffer) {
        // Accelerometer vector
        double accX = (((buffer.get() * 2.0) / 127));
        double accY = (((buffer.get() * 2.0) / 127));
        double accZ = (((buffer.get() * 2.0) / 127));
        telemetry.accelerometer = new Vector(accX, accY, accZ);

        telemetry.previousMotionDuration = parseDuration(buffer.get());
        telemetry.motionDuration = parseDuration(buffer.get());

        // Flags
        byte flags = buffer.get();
        // Motion is reported when either of the two low flag bits is set.
        telemetry.motionState = (flags & 3) > 0;

        // GPIO
        telemetry.GPIO = new boolean[] {
            (flags & 0x10) > 0, // GPIO 1
            (flags & 0x20) > 0, // GPIO 2
            (flags & 0x40) > 0, // GPIO 3
            (flags & 0x80) > 0  // GPIO 4
        };

        // Errors
        if (telemetry.protocolVersion > 0) {
            byte errorFlags = buffer.get();
            telemetry.applicationError = (errorFlags & 1) > 0;
            telemetry.rtcError = (errorFlags & 2) > 0;
        }
    }

    private void parseSubframeB(EstimoteTelemetry telemetry, ByteBuffer buffer) {
        // Magnetometer vector
        double magX = (buffer.get() / 128.0);
        double magY = (buffer.get() / 128.0);
        double magZ = (buffer.get() / 128.0);
        telemetry.magnetometer = new Vector(magX, magY, magZ);

        // Ambient Light
        byte ambient = buffer.get();
        // The low nibble is a mantissa and the high nibble a power of two. Example: 0x35 gives 5 ×
        // 2^3 × 0.72 = 28.8.
        telemetry.ambientLight = (((ambient & 0x0f) * Math.pow(2, ((ambient & 0xf0) >>> 4))) * 0.72);

        // Uptime
        short rawUptime = buffer.getShort();
        // Bits 0-13 hold uptime; bits 14-15 are the low two bits of the temperature.
        short uptime = (short)(rawUptime & 0x3fff);
        // Example: masked uptime 0x1005 gives unit 1 (minutes) and data 5.
        byte  utUnit = (byte)((uptime & 0x3000) >> 12);  // takes bits 12 and 13
        int   utData = uptime & 0xfff;                   // takes bits 0-11
        telemetry.uptime = parseDuration(utUnit, utData);

        // Temperature
        byte tempLsb1 = (byte) ((rawUptime & 0xc000) >>> 14);
        int tempMsb = buffer.get() & 0xff;
        int tempBattRaw = buffer.get();
        byte tempLsb2 = (byte) (tempBattRaw & 0x03);
        // The 12-bit value takes bits 0-1 from the uptime word, bits 2-9 from tempMsb and bits
        // 10-11 from tempBattRaw. Shifting left then right by 20 sign-extends bit 11. Example:
        // 0x190 = 400 gives 25.0, and 0xFFF gives -1, which is -0.0625.
        int temperature = (tempLsb1 | (tempMsb << 2) | (tempLsb2 << 10)) << 20 >> 20; // signed 12 bits
        telemetry.temperature = temperature / 16.0;

        // Battery voltage
        int voltMsb = buffer.get();
        // The upper six bits of the shared byte become the low six bits of the millivolt value.
        // Example: voltMsb 48 with voltLsb 32 gives 48 × 64 + 32 = 3104, which is 3.104 V.
        int voltLsb = (tempBattRaw & 0xfc) >> 2;
        short btVolt = (short) ((voltMsb << 6) | voltLsb);

        telemetry.batteryVoltage = btVolt / 1000.0;

        // Battery percentage and errors
        if (telemetry.protocolVersion > 0) {
            int batPer = buffer.get() & 0xff;
            // A value of 0xff stands for an unknown percentage and is stored as null.
            if (batPer != 0xff)
                telemetry.batteryPercentage = batPer;
            else
                telemetry.batteryPercentage = null;

        } else {
            // In protocol version 0 this last byte carries the error flags instead, which subframe
            // A only has from version 1 on.
            byte errorFlags = buffer.get();
            telemetry.applicationError = (errorFlags & 1) > 0;
            telemetry.rtcError = (errorFlags & 2) > 0;
        }
    }

    public Duration parseDuration(byte raw) {
        // Example: raw 0x45 gives unit 1 and data 5, which is 5 minutes.
        int  unit = (raw & 0xc0) >> 6;  // take only bits 6 and 7, convert to int
        int  data = raw & 0x3f;         // take bits 0-5

        return parseDuration((byte)unit, data);
    }

    public Duration parseDuration(byte unit, int data) {
        // For unit 3, data below 32 counts days and data of 32 or more counts weeks past 32.
        // Example: 34 gives (34 − 32) × 7 = 14 days.
        switch (unit) {
            case 0x00:
                return new Duration(TimeUnit.SECONDS, data);
            case 0x01:
                return new Duration(TimeUnit.MINUTES, data);
            case 0x02:
                return new Duration(TimeUnit.HOURS, data);
            case 0x03:
                if (data < 32) {
                    return new Duration(TimeUnit.DAYS, data);
                } else {
                    return new Duration(TimeUnit.DAYS, (data - 32) * 7);
                }
        }
        // Reached only for unit values outside 0-3; the callers in this class mask the unit to two
        // bits, so they never hit this.
        return null;
    }

    /**
     * Returns the stored entry for the short ID, creating and storing an empty one if none exists.
     */
    private TelemetryEntry getTelemetry(DeviceId deviceId) {
        TelemetryEntry telemetryEntry;

        telemetryEntry = telemetryPackets.get(deviceId);
        if (telemetryEntry == null) {
            telemetryEntry = new TelemetryEntry();
            telemetryPackets.put(deviceId, telemetryEntry);
        }

        return telemetryEntry;
    }

}
