/*
 * Error categories reported with failed asset and download requests, decoded from native integer
 * codes.
 */
package com.garsatro.downloadlibrary;

public enum AssetError {
    ERROR_NONE, ABORTED, NETWORK_ERROR, BAD_REQUEST, SERVER_ERROR, PARSE_ERROR, NO_CONNECTION, TIMEOUT, MEMORY_ERROR, UNSPECIFIED;

    /**
     * Maps codes 0 to 8 in declaration order, so 3 gives BAD_REQUEST; any other code, whether
     * negative or 9 and above, becomes UNSPECIFIED.
     */
    public static AssetError fromValue(int value) {
        switch (value) {
            case 0:
                return ERROR_NONE;
            case 1:
                return ABORTED;
            case 2:
                return NETWORK_ERROR;
            case 3:
                return BAD_REQUEST;
            case 4:
                return SERVER_ERROR;
            case 5:
                return PARSE_ERROR;
            case 6:
                return NO_CONNECTION;
            case 7:
                return TIMEOUT;
            case 8:
                return MEMORY_ERROR;
            default:
                return UNSPECIFIED;
        }
    }
}
