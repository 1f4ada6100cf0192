/*
 * Maps a one-letter code to a horizontal position, with null or any unrecognised code giving
 * CENTER.
 */
package com.garsatro.apdk.models.enums;

public enum HorizontalPosition {
    LEFT,
    CENTER,
    RIGHT;

    public static HorizontalPosition fromString(String position) {
        if (position == null) {
            return HorizontalPosition.CENTER;
        }
        // Matching is exact and case-sensitive, so "L" or "left" also yields CENTER.
        return (position.equals("l") ? HorizontalPosition.LEFT : (position.equals("c") ? HorizontalPosition.CENTER : (position.equals("r") ? HorizontalPosition.RIGHT : HorizontalPosition.CENTER)));
    }
}
