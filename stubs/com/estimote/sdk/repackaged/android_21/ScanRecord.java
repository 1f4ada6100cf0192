/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): its copy of Android's
 * ScanRecord. Parses raw BLE advertising bytes; only the service data is kept. */
package com.estimote.sdk.repackaged.android_21;

import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The advertising data of a BLE scan result. */
public final class ScanRecord {

  private static final int DATA_TYPE_SERVICE_DATA_16_BIT = 0x16;
  private static final int DATA_TYPE_SERVICE_DATA_32_BIT = 0x20;
  private static final int DATA_TYPE_SERVICE_DATA_128_BIT = 0x21;
  private static final long BASE_UUID_LSB = 0x800000805f9b34fbL;

  private final Map<ParcelUuid, byte[]> serviceData;

  private ScanRecord(Map<ParcelUuid, byte[]> serviceData) {
    this.serviceData = Collections.unmodifiableMap(serviceData);
  }

  /**
   * Parses advertising bytes: a run of [length, type, data...] structures, ending at the first
   * zero length or at a structure that does not fit. Returns null for null input.
   */
  public static ScanRecord parseFromBytes(byte[] scanRecord) {
    if (scanRecord == null) {
      return null;
    }
    Map<ParcelUuid, byte[]> serviceData = new LinkedHashMap<ParcelUuid, byte[]>();
    int pos = 0;
    while (pos < scanRecord.length) {
      int length = scanRecord[pos++] & 0xff;
      // A structure that does not fit ends parsing but keeps what came before; Android's
      // ScanRecord then drops every parsed field.
      if (length == 0 || pos + length > scanRecord.length) {
        break;
      }
      int type = scanRecord[pos] & 0xff;
      int uuidLength = type == DATA_TYPE_SERVICE_DATA_16_BIT ? 2
          : type == DATA_TYPE_SERVICE_DATA_32_BIT ? 4
          : type == DATA_TYPE_SERVICE_DATA_128_BIT ? 16 : 0;
      if (uuidLength > 0 && length - 1 >= uuidLength) {
        int uuidStart = pos + 1;
        ParcelUuid uuid = parseUuid(scanRecord, uuidStart, uuidLength);
        serviceData.put(uuid, Arrays.copyOfRange(scanRecord, uuidStart + uuidLength, pos + length));
      }
      pos += length;
    }
    return new ScanRecord(serviceData);
  }

  /** Reads a little-endian 16, 32 or 128 bit service UUID; short ones extend the Bluetooth base UUID. */
  private static ParcelUuid parseUuid(byte[] bytes, int start, int length) {
    if (length == 16) {
      long lsb = 0;
      long msb = 0;
      for (int i = 0; i < 8; i++) {
        lsb |= (bytes[start + i] & 0xffL) << (8 * i);
        msb |= (bytes[start + 8 + i] & 0xffL) << (8 * i);
      }
      return new ParcelUuid(new UUID(msb, lsb));
    }
    long shortUuid = 0;
    for (int i = 0; i < length; i++) {
      shortUuid |= (bytes[start + i] & 0xffL) << (8 * i);
    }
    return new ParcelUuid(new UUID((shortUuid << 32) | 0x1000L, BASE_UUID_LSB));
  }

  /** Returns the service data by service UUID; empty when there is none. */
  public Map<ParcelUuid, byte[]> getServiceData() {
    return serviceData;
  }

  /** Returns the service data of the given service UUID, or null. */
  public byte[] getServiceData(ParcelUuid serviceDataUuid) {
    return serviceDataUuid == null ? null : serviceData.get(serviceDataUuid);
  }
}
