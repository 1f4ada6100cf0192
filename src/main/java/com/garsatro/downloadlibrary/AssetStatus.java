/*
 * Outcome of an asset request, decoded from a native integer, with a readable description for each
 * state.
 */
package com.garsatro.downloadlibrary;

public enum AssetStatus {
    STATUS_OK_DOWNLOADED("Ready (downloaded)"), STATUS_OK_CACHED("Ready (cached)"), STATUS_OK_DISK_CACHED("Ready (disk cached)"), STATUS_QUEUED("Pending"), STATUS_FAILED("Failed");

    private final String desc;

    private AssetStatus(String desc) {
        this.desc = desc;
    }

    /**
     * True for the three ready states; STATUS_QUEUED and STATUS_FAILED are not success.
     */
    public boolean isSuccess() {
        return this.equals(STATUS_OK_CACHED) || this.equals(STATUS_OK_DISK_CACHED) || this.equals(STATUS_OK_DOWNLOADED);
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Codes 0, 1 and 2 are the ready states and -1 is queued; -2 and any unknown code, such as 5,
     * map to STATUS_FAILED.
     */
    public static AssetStatus fromValue(int value) {
        switch (value) {
            case 0:
                return STATUS_OK_DOWNLOADED;
            case 1:
                return STATUS_OK_CACHED;
            case 2:
                return STATUS_OK_DISK_CACHED;
            case -1:
                return STATUS_QUEUED;
            case -2:
                return STATUS_FAILED;
            default:
                return STATUS_FAILED;
        }
    }
}
