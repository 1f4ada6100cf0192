/*
 * Parses a short code into an OverflowMode, with SCALE_TO_FIT as the fallback for null and unknown
 * codes.
 */
package com.garsatro.apdk.models.enums;

public enum OverflowMode {
    SCALE_TO_FIT,
    CROP,
    NO_SCALE,
    SCROLL_HORIZONTAL,
    SCROLL_VERTICAL;

    public static OverflowMode fromString(String overflow) {
        // Null is tested first so equals is never called on it; the explicit "f" code also lands
        // here.
        if (overflow == null || overflow.equals("f")) {
            return OverflowMode.SCALE_TO_FIT;
        }
        // Codes are checked in turn; "sv" gives SCROLL_VERTICAL, while "s" or "SV" falls through
        // to SCALE_TO_FIT.
        return (overflow.equals("c") ? OverflowMode.CROP :
                (overflow.equals("n") ? OverflowMode.NO_SCALE :
                        (overflow.equals("sv") ? OverflowMode.SCROLL_VERTICAL :
                                (overflow.equals("sh") ? OverflowMode.SCROLL_HORIZONTAL :
                                        OverflowMode.SCALE_TO_FIT))));
    }
}
