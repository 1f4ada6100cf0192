package com.garsatro.downloadlibrary;

/**
 * HTTP method of a request made through {@link APDL}.
 */
public enum HttpMethod {
    /**
     * These numbers are what the native library receives; keep each constant's value fixed when
     * adding or reordering.
     */
    HTTP_GET(0), HTTP_POST(1), HTTP_PUT(2), HTTP_DELETE(3);

    private final int value;

    private HttpMethod(int value) {
        this.value = value;
    }

    /**
     * @return The value the native library receives for this method
     */
    public int getValue() {
        return value;
    }
}
