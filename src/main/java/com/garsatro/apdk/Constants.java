/*
 * Collects shared constants and one helper that picks the crash-reporting environment from the
 * client version string.
 */
package com.garsatro.apdk;

public class Constants {
    public static final int BACKSTACK_SIZE = 5;
    /**
     * Thread count passed to APDL both at startup and when downloads are cancelled and the library
     * restarted.
     */
    public static final int DOWNLOAD_THREADS = 5;
    public static final String ENCODING = "UTF-8";

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Used as keys in the data map reported to Rollbar when project data fails to download.
     */
    public static final String ERROR = "error";
    public static final String ERROR_STRING = "errorString";

    public static final String PROJECT_DATA = "projectdata";

    public static final String EXTRA_ACCOUNT_ID = "account";
    public static final String EXTRA_PROJECT_ID = "projectId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_PROJECT_URI = "uri";
    public static final String EXTRA_EXTERNAL_PROJECT_URI = "externalprojecturi";
    public static final String EXTRA_ENABLE_ANALYTICS = "enableAnalytics";
    public static final String EXTRA_PROJECT_DATA = "projectData";
    public static final String EXTRA_CHILD_PAGE = "isChildPage";
    public static final String EXTRA_PROJECT_IS_RELEASED = "isReleased";
    public static final String EXTRA_GO_TO_LAUNCH_PAGE_IF_FAILED = "gotolaunch";
    public static final String EXTRA_IS_FROM_PUSH = "isfrompush";
    public static final String EXTRA_IS_SHORTCUT = "shortcut";
    public static final String ROLLBAR_ACCOUNT_ID = "AccountId";
    public static final String ROLLBAR_PROJECT_ID = "ProjectId";
    public static final String ROLLBAR_SNAPSHOT_ID = "SnapshotId";
    public static final String ROLLBAR_ANALYTICS_PATH = "Analytics Path";
    public static final String ROLLBAR_CLIENT_VERSION = "ClientVersion";
    public static final String ROLLBAR_EMAIL = "Email";

    public static String getRollbarEnvironment() {
        //Set Rollbar environment to production or alpha based on whether the third part of the Client Version in strings.xml is even
        String version = Application.getInstance().getString(R.string.ap_client_version);
        // Escaped because split takes a regular expression, where a bare dot matches any
        // character.
        String[] versionSections = version.split("\\.");
        // For "2.4.6" the third section is 6, which is even, giving production, while "2.4.7"
        // gives alpha; fewer than three sections or a non-numeric third one throws.
        int versionNumber = Integer.parseInt(versionSections[2]);
        return versionNumber % 2 == 0?"production":"alpha";
    }
}
