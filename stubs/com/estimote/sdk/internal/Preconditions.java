/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): argument checks. */
package com.estimote.sdk.internal;

/** Argument checks. */
public final class Preconditions {

  private Preconditions() {
  }

  /** Returns {@code reference}, or throws {@link NullPointerException} if it is null. */
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  /** Returns {@code reference}, or throws {@link NullPointerException} with the message if it is null. */
  public static <T> T checkNotNull(T reference, Object errorMessage) {
    if (reference == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }
}
