package com.garsatro.apdk.models;

/**
 * The layout of one platform/orientation combination in a share link's {@code layoutTypes}
 * ({@link ShareLinkDataResponse#getLayoutTypes()}). No field of it is read by the app.
 */
public class ProjectLayoutInfo {
}
