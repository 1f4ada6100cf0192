package com.garsatro.apdk.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Representation of an GARSATRO project section.
 */
public class ProjectSection implements Serializable {
    /**
     * The server sends the style as a short code, which getPageTurnStyle() maps to one of these
     * values.
     */
    public enum PageTurnStyle {PAGE_TURN_STYLE_CURL, PAGE_TURN_STYLE_SLIDE, PAGE_TURN_STYLE_DISABLED}

    @SerializedName("_id") private String mSectionId;           //< Server ID for the section
    @SerializedName("name") private String mName;               //< Name of the section
    @SerializedName("authKey") private String mAuthKey;         //< Authorization key
    @SerializedName("authPage") private String mAuthPage;       //< ID of the authorization page
    @SerializedName("project") private GarsaTroProject mProject;     //< Backref to the project this section belongs to
    /**
     * Expected codes are "c", "d" and "s". Any other value, or null, is treated as slide.
     */
    @SerializedName("style") private String mStyle;             //< Server string for the page turn style
    private ArrayList<ProjectPage> mPages;                 //< The pages for this section

    /** Get the section id **/
    public String getSectionId() { return this.mSectionId; }

    /** Set the section id **/
    public void setSectionId(String _sectionId) {this.mSectionId = _sectionId;}

    /** Get the section name **/
    public String getName() { return this.mName; }

    /** Set the section name **/
    public void setName(String _name) { this.mName = _name; }

    /** Get the auth key **/
    public String getAuthKey() {return this.mAuthKey;}

    /** Set the auth key **/
    public void setAuthKey(String _authKey) { this.mAuthKey = _authKey; }

    /** Get the auth page **/
    public String getAuthPage() { return this.mAuthPage; }

    /** Set the auth page **/
    public void setAuthPage(String _authPage) { this.mAuthPage = _authPage; }

    /** Get the page turn style, converting from the project string value */
    public PageTurnStyle getPageTurnStyle() {
        // Null, "s" and unknown codes all map to slide. Only "c" gives curl, and only "d" disables
        // turning.
        if (mStyle != null && !mStyle.equals("s")) {
            if (mStyle.equals("c")) {
                return PageTurnStyle.PAGE_TURN_STYLE_CURL;
            }
            else if (mStyle.equals("d")) {
                return PageTurnStyle.PAGE_TURN_STYLE_DISABLED;
            }
            else {
                return PageTurnStyle.PAGE_TURN_STYLE_SLIDE;
            }
        }
        return PageTurnStyle.PAGE_TURN_STYLE_SLIDE;
    }

    /** Get all the pages in this section **/
    public ArrayList<ProjectPage> getPages() {
        return mPages;
    }

    /** Set the pages for this section **/
    public void setPages(ArrayList<ProjectPage> pages) {
        this.mPages = pages;
    }

    /** Get the project for this section **/
    public GarsaTroProject getProject() {return this.mProject;}

    /** Set the project for this section **/
    public void setProject(GarsaTroProject _app) {this.mProject = _app;}

    /**
     * Sections are equal by server section ID, matching hashCode(). Name, style and pages are
     * ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass() == this.getClass()) {
            return this.getSectionId().equals(((ProjectSection) obj).getSectionId());
        }
        return false;

    }

    @Override
    public int hashCode() {
        // A section without an ID hashes to 0.
        return getSectionId() != null ? getSectionId().hashCode() : 0;
    }
}
