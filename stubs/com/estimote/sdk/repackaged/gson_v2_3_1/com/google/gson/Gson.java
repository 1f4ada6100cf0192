/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): its repackaged Gson 2.3.1.
 * Delegates to the project's own Gson. */
package com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson;

/** JSON reader. */
public final class Gson {

  private final com.google.gson.Gson gson = new com.google.gson.Gson();

  /** Reads an object of the class from JSON; bad JSON throws {@link JsonSyntaxException}. */
  public <T> T fromJson(String json, Class<T> classOfT) {
    try {
      return gson.fromJson(json, classOfT);
    } catch (com.google.gson.JsonParseException e) {
      // Also wraps JsonIOException, which Gson throws unwrapped.
      throw new JsonSyntaxException(e.getMessage(), e);
    }
  }
}
