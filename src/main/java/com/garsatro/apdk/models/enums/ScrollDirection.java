/*
 * Names the two axes a scroll can follow.
 */
package com.garsatro.apdk.models.enums;

/**
 * Scroll direction
 */
public enum ScrollDirection {
    VERTICAL,
    HORIZONTAL
}
