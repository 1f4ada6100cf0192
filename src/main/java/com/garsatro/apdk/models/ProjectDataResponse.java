package com.garsatro.apdk.models;

import java.util.ArrayList;

/**
 * Response of a project data request (working draft or released snapshot), built by
 * {@link com.garsatro.apdk.deserializers.ProjectDataDeserializer}.
 */
public class ProjectDataResponse {
    private boolean mSuccess;                       //< Whether the request was successful
    private GarsaTroProject mProject;               //< The project
    private ArrayList<ProjectSection> mSections;    //< The sections of the project
    private ArrayList<Asset> mAssets;               //< The assets of the project

    /** Get whether the request was successful **/
    public boolean getSuccess() {
        // False by default. Fields that were never set stay null, so check this before reading the
        // project, sections or assets.
        return mSuccess;
    }

    /** Set whether the request was successful **/
    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    /** Get the project **/
    public GarsaTroProject getProject() {
        return mProject;
    }

    /** Set the project **/
    public void setProject(GarsaTroProject project) {
        mProject = project;
    }

    /** Set the sections of the project **/
    public void setSections(ArrayList<ProjectSection> sections) {
        mSections = sections;
    }

    /** Get the assets of the project **/
    public ArrayList<Asset> getAssets() {
        // Returns the list as it was set, not a copy, so changes to it are seen by every holder of
        // this response.
        return mAssets;
    }

    /** Set the assets of the project **/
    public void setAssets(ArrayList<Asset> assets) {
        mAssets = assets;
    }
}
