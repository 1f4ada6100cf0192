/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): the cloud's answer
 * to rejected settings. The project only names the type. */
package com.estimote.sdk.cloud.model;

/** Settings the cloud rejected. */
public class DeviceSettingsErrors {
}
