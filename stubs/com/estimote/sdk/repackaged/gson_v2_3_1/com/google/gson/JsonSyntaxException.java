/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): its repackaged Gson 2.3.1. */
package com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson;

/** Thrown when JSON cannot be read. */
public class JsonSyntaxException extends RuntimeException {

  /** Creates the exception with a message and its cause. */
  public JsonSyntaxException(String message, Throwable cause) {
    // Extends RuntimeException directly here; in Gson it extends JsonParseException.
    super(message, cause);
  }
}
