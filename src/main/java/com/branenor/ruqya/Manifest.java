/*
 * Exposes one permission name as a constant in a nested class.
 */
package com.branenor.ruqya;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.branenor.ruqya.permission.C2D_MESSAGE";
    }
}
