package com.garsatro.apdk.util;

import com.garsatro.apdk.models.ProjectPage;

/**
 * An entry of the activity's page back stack: a master page and the content page shown in it,
 * or the placeholder of the loading screen. Entries compare by identity.
 */
public class PageStackEntry {
    private final ProjectPage mMasterPage;
    /**
     * Not final, because the content page changes as the user moves within the same master page.
     */
    private ProjectPage mContentPage;
    private final boolean mIsLoadingPage;

    /**
     * Creates the placeholder entry of the loading screen.
     */
    public PageStackEntry() {
        // The content page also stays null for the loading placeholder.
        mMasterPage = null;
        mIsLoadingPage = true;
    }

    /**
     * Creates the entry of a shown page.
     * @param masterPage The master page
     * @param contentPage The content page shown in the master page's layout frame
     */
    public PageStackEntry(ProjectPage masterPage, ProjectPage contentPage) {
        mMasterPage = masterPage;
        mContentPage = contentPage;
        mIsLoadingPage = false;
    }

    /**
     * @return Whether this is the placeholder of the loading screen
     */
    public boolean isLoadingPage() {
        return mIsLoadingPage;
    }

    /**
     * @return The master page, or null for the loading screen
     */
    public ProjectPage getMasterPage() {
        return mMasterPage;
    }

    /**
     * @return The content page, or null for the loading screen
     */
    public ProjectPage getContentPage() {
        return mContentPage;
    }

    /**
     * Records the content page that was last shown, e.g. after swiping in a section.
     * @param contentPage The content page
     */
    public void setContentPage(ProjectPage contentPage) {
        // The master page cannot change, so this entry keeps its place in the back stack.
        this.mContentPage = contentPage;
    }
}
