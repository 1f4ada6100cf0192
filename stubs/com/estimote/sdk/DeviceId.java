/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a device identifier.
 * Equal by its bytes, so a short id from one frame meets the same id from another. */
package com.estimote.sdk;

import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.ByteUtils;

import java.util.Arrays;

/** Identifier of an Estimote device, compared by its bytes. */
public final class DeviceId {

  private final byte[] bytes;

  private DeviceId(byte[] bytes) {
    this.bytes = bytes;
  }

  /** Returns an id made of a copy of all the given bytes. */
  public static DeviceId fromBytes(byte[] bytes) {
    Preconditions.checkNotNull(bytes, "bytes == null");
    return fromBytes(bytes, 0, bytes.length);
  }

  /** Returns an id made of a copy of {@code length} bytes from {@code offset}. */
  public static DeviceId fromBytes(byte[] bytes, int offset, int length) {
    Preconditions.checkNotNull(bytes, "bytes == null");
    return new DeviceId(Arrays.copyOfRange(bytes, offset, offset + length));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DeviceId && Arrays.equals(bytes, ((DeviceId) o).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  @Override
  public String toString() {
    return "[" + ByteUtils.byteArrayToHexString(bytes) + "]";
  }
}
