/*
 * Declares an empty class with no members or behaviour.
 */
package com.garsatro.apdk.networking;

public class RequestManager {
}
