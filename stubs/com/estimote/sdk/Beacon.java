/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a seen beacon.
 * The project only names the type, so it has no members. */
package com.estimote.sdk;

/** A beacon seen while monitoring. */
public class Beacon {
}
