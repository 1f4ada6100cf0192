/*
 * Parses an overlay animation code, where "s" gives SLIDE and "d" gives DISSOLVE.
 */
package com.garsatro.apdk.models.enums;

public enum OverlayAnimation {
    SLIDE,
    DISSOLVE,
    NONE;

    public static OverlayAnimation fromString(String ovAnimation) {
        if (ovAnimation == null) {
            return OverlayAnimation.NONE;
        }
        // Any other non-null string also yields NONE, the same as null.
        return (ovAnimation.equals("s") ? OverlayAnimation.SLIDE : (ovAnimation.equals("d") ? OverlayAnimation.DISSOLVE : OverlayAnimation.NONE));
    }
}
