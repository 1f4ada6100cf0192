/*
 * Holds a global debug flag that Application.init sets from the signing certificates.
 */
package com.garsatro.apdk;

public class APDKConfig {
    public static boolean IS_DEBUG;
}
