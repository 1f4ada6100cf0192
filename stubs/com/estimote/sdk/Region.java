/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a beacon region. */
package com.estimote.sdk;

import com.estimote.sdk.internal.Preconditions;

import java.util.UUID;

/** A set of beacons given by proximity UUID, major and minor; a null part matches any value. */
public class Region {

  private final String identifier;
  private final UUID proximityUUID;
  private final Integer major;
  private final Integer minor;

  /** Creates a region; {@code proximityUUID}, {@code major} and {@code minor} may be null for "any". */
  public Region(String identifier, UUID proximityUUID, Integer major, Integer minor) {
    this.identifier = Preconditions.checkNotNull(identifier, "identifier == null");
    this.proximityUUID = proximityUUID;
    this.major = major;
    this.minor = minor;
  }

  /** Returns the identifier given at creation. */
  public String getIdentifier() {
    return identifier;
  }

  @Override
  public String toString() {
    return "Region[" + identifier + ", " + proximityUUID + ", " + major + ", " + minor + "]";
  }
}
