/*
 * Parses a one-letter overlay direction code, with null or "l" giving LEFT.
 */
package com.garsatro.apdk.models.enums;

public enum OverlayAnimationDirection {
    LEFT,
    RIGHT,
    BOTTOM,
    TOP;

    public static OverlayAnimationDirection fromString(String direction) {
        if (direction == null || direction.equals("l")) {
            return OverlayAnimationDirection.LEFT;
        }
        // The fallback is TOP, not LEFT: "x" yields TOP, while "r" gives RIGHT and "b" gives
        // BOTTOM.
        return (direction.equals("r") ? OverlayAnimationDirection.RIGHT : (direction.equals("b") ? OverlayAnimationDirection.BOTTOM : OverlayAnimationDirection.TOP));
    }
}
