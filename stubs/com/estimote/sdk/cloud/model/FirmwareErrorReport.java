/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): an event log entry. */
package com.estimote.sdk.cloud.model;

/** One event log read from a device, with the firmware it came from. */
public class FirmwareErrorReport {
  /** Log entry, hex. */
  public final String content;
  /** Git commit of the application firmware. */
  public final String appCommitHash;
  /** Git commit of the bootloader. */
  public final String bootCommitHash;

  /** Creates the report. */
  public FirmwareErrorReport(String content, String appCommitHash, String bootCommitHash) {
    this.content = content;
    this.appCommitHash = appCommitHash;
    this.bootCommitHash = bootCommitHash;
  }
}
