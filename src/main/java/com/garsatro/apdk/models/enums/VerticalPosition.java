/*
 * Maps a one-letter code to a vertical position, with null or any unrecognised code giving MIDDLE.
 */
package com.garsatro.apdk.models.enums;

public enum VerticalPosition {
    TOP,
    MIDDLE,
    BOTTOM;

    public static VerticalPosition fromString(String position) {
        if (position == null) {
            return VerticalPosition.MIDDLE;
        }
        // Only exact "t", "m" or "b" match; "T" or "top" yields MIDDLE.
        return (position.equals("t") ? VerticalPosition.TOP : (position.equals("m") ? VerticalPosition.MIDDLE : (position.equals("b") ? VerticalPosition.BOTTOM : VerticalPosition.MIDDLE)));
    }
}
