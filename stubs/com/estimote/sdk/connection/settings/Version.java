/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a firmware version. */
package com.estimote.sdk.connection.settings;

/** A version major.minor.patch. */
public class Version {

  private final int major;
  private final int minor;
  private final int patch;

  /** Creates the version. */
  public Version(int major, int minor, int patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  /** Returns "major.minor.patch". */
  @Override
  public String toString() {
    return major + "." + minor + "." + patch;
  }
}
