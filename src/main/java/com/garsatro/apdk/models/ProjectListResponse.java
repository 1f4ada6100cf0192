package com.garsatro.apdk.models;

import java.util.ArrayList;

/**
 * Response of a project list request, built by
 * {@link com.garsatro.apdk.deserializers.ProjectListDeserializer}.
 */
public class ProjectListResponse {
    private boolean mSuccess;                       //< Whether the request was successful
    private ArrayList<GarsaTroProject> mProjects;   //< The projects of the account

    /** Set whether the request was successful **/
    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    /** Set the projects of the account **/
    public void setProjects(ArrayList<GarsaTroProject> projects) {
        mProjects = projects;
    }

    /** @return whether the request was successful */
    public boolean getSuccess() {
        // False until setSuccess is called with true.
        return mSuccess;
    }

    /** @return the projects of the account */
    public ArrayList<GarsaTroProject> getProjects() {
        // Returns the list as it was set, not a copy; null if it was never set.
        return mProjects;
    }
}
