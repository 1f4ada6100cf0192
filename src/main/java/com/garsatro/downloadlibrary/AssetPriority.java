/*
 * Nine request priorities from lowest to highest, each carrying the integer 1 to 9 that the native
 * request calls take.
 */
package com.garsatro.downloadlibrary;

public enum AssetPriority {
    PRIORITY_LOWEST(1), PRIORITY_BELOW_LOW(2), PRIORITY_LOW(3), PRIORITY_BELOW_NORMAL(4), PRIORITY_NORMAL(5), PRIORITY_ABOVE_NORMAL(6), PRIORITY_HIGH(7), PRIORITY_ABOVE_HIGH(8), PRIORITY_HIGHEST(9);

    private final int priorityValue;

    private AssetPriority(int priorityValue) {
        this.priorityValue = priorityValue;
    }

    /**
     * For example, PRIORITY_NORMAL yields 5, the default used by the simple requestAsset
     * overloads.
     */
    public int getPriorityValue() {
        return priorityValue;
    }
}
