/*
 * Enumerates the twelve ways an action can be triggered, from NONE through gestures to MANUAL.
 */
package com.garsatro.apdk.models.enums;

/**
 * Action triggers
 */
public enum ActionTrigger {
    NONE,
    SINGLE_TAP,
    DOUBLE_TAP,
    LONG_PRESS,
    AUTO,
    SWIPE_UP,
    SWIPE_DOWN,
    SWIPE_LEFT,
    SWIPE_RIGHT,
    PINCH_IN,
    PINCH_OUT,
    MANUAL
}
