/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): byte helpers. */
package com.estimote.sdk.internal.utils;

/** Byte helpers. */
public final class ByteUtils {

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private ByteUtils() {
  }

  /** Returns the bytes as lower-case hex, two digits per byte; null gives null. */
  public static String byteArrayToHexString(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
    }
    return sb.toString();
  }
}
