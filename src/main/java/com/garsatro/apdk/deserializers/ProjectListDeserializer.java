package com.garsatro.apdk.deserializers;

import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectListResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ProjectListDeserializer implements JsonDeserializer<ProjectListResponse> {


    @Override
    public ProjectListResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        ProjectListResponse response = new ProjectListResponse();

        // get the main object
        JsonObject jsonObj = (JsonObject) json;

        // determine if the request was successful or not
        boolean success = jsonObj.get("success").getAsBoolean();
        response.setSuccess(success);

        // get the apps (projects) json array
        JsonArray projects = null;
        if (jsonObj.has("apps")) {
            projects = jsonObj.get("apps").getAsJsonArray();
        }
        if (projects == null) {
            projects = new JsonArray();
        }

        // final list of project objects
        ArrayList<GarsaTroProject> projectList = new ArrayList<>();

        // loop through all the project objects
        for (JsonElement projectElem : projects) {

            // check if this project already exists in the database
            GarsaTroProject existingProject = GarsaTroProjectDao.getProjectByRemoteId(projectElem.getAsJsonObject().get("_id").getAsString(), false);

            // create the actual project object
            GarsaTroProject projectObj = context.deserialize(projectElem, GarsaTroProject.class);

            if (existingProject != null) {
                // update the existing database object
                projectObj.setId(existingProject.getId());

                // update json
                projectObj.setJson(existingProject.getJson());
            }

            projectList.add(projectObj);
        }

        response.setProjects(projectList);

        return response;
    }
}
