package com.garsatro.apdk.deserializers;

import android.util.Log;

import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.ProjectSection;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ProjectDataDeserializer implements JsonDeserializer<ProjectDataResponse> {

    private static final String TAG = ProjectDataDeserializer.class.getSimpleName();

    @Override
    public ProjectDataResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        Date startDate = new Date();


        ProjectDataResponse response = new ProjectDataResponse();

        // make sure the data exist
        if (!(json instanceof JsonObject)) {
            response.setSuccess(false);
        }
        else {

            // get the main object
            JsonObject jsonObj = (JsonObject) json;

            // get the project element for later
            JsonElement appElem = jsonObj.get("app");

            // if the 'success' attribute does not exist, the data is released, default to success=true
            boolean released = false;
            boolean success = true;
            if (jsonObj.has("success")) {
                success = jsonObj.get("success").getAsBoolean();
                response.setSuccess(success);
            }
            else {
                released = true;
                response.setSuccess(true);
            }

            // get the project from the "app" object
            GarsaTroProject project = context.deserialize(appElem, GarsaTroProject.class);
            if (project == null) {
                response.setSuccess(false);
                return response;
            }
            String projectRemoteId = project.getProjectId();

            // manually set the released flag
            project.setReleased(released);

            // set the original json to this project instance
            project.setJson(jsonObj.toString());

            // check if this project already exists in the database
            GarsaTroProject existingProject = GarsaTroProjectDao.getProjectByRemoteId(projectRemoteId, released);
            if (existingProject != null) {
                project.setId(existingProject.getId());
                project.setAvailable(existingProject.getAvailable());
                project.setLastModified(existingProject.getLastModified());
                project.setSnapshotId(existingProject.getSnapshotId());
            }

            // get the json array that contains the section objects
            JsonArray sectionsArr = null;
            if (jsonObj.has("sections")) {
                sectionsArr = jsonObj.get("sections").getAsJsonArray();
            }
            if (sectionsArr == null) {
                sectionsArr = new JsonArray();
            }

            // create the array that will hold all the section objects
            ArrayList<ProjectSection> sections = new ArrayList<>();
            project.setSections(sections);

            // create the map that will hold all the pages (for easy access)
            HashMap<String, ProjectPage> pageHashMap = new HashMap<>();
            project.setPagesById(pageHashMap);

            // loop through all the sections objects
            for (JsonElement sectionElem : sectionsArr) {

                // deserialize the ProjectSection object
                ProjectSection section = context.deserialize(sectionElem, ProjectSection.class);

                // reference the project object within the ProjectSection object
                section.setProject(project);

                // add this section the list of sections
                sections.add(section);

                // create an array to store all the pages
                ArrayList<ProjectPage> pages = new ArrayList<>();
                section.setPages(pages);

                // get the list of pages for this section
                JsonArray pagesArr = null;
                if (sectionElem.getAsJsonObject().has("pages")) {
                    pagesArr = sectionElem.getAsJsonObject().get("pages").getAsJsonArray();
                }
                if (pagesArr == null) {
                    pagesArr = new JsonArray();
                }

                // loop through all the page objects
                for (JsonElement pageElem : pagesArr) {

                    ProjectPage projectPage = context.deserialize(pageElem, ProjectPage.class);

                    // reference the project and section objects within the ProjectPage object
                    projectPage.setProject(project);
                    projectPage.setSection(section);

                    // add this page to the list of pages
                    pages.add(projectPage);

                    pageHashMap.put(projectPage.getPageId(), projectPage);
                }
            }

            Log.v(TAG, "Finished parsing pages");

            // get the files
            JsonArray filesArr = null;
            if (jsonObj.has("files")) {
                filesArr = jsonObj.get("files").getAsJsonArray();
            }
            if (filesArr == null) {
                filesArr = new JsonArray();
            }

            ArrayList<Asset> assets = new ArrayList<>();
            project.setAssets(assets);

            // loop through all file objects
            for (JsonElement fileElem : filesArr) {

                // create the actual asset object
                Asset asset = context.deserialize(fileElem, Asset.class);

                // check if this resource already exists in the database
                Asset existingAsset = AssetDao.getAssetByRemoteId(asset.getAssetId());
                if (existingAsset != null) {
                    asset.setId(existingAsset.getId());
                }

                // set the project ID so that the asset is associated to this specific project
                asset.setProjectId(projectRemoteId);
                asset.setProject(project);
                asset.setReleased(released);
                assets.add(asset);
            }

            // set the success property
            response.setSuccess(success);

            // add the main (project) object
            response.setProject(project);

            // add the Sections array
            response.setSections(sections);

            // add the Assets array
            response.setAssets(assets);

            GarsaTroProjectDao.saveProject(project);

            Date endDate = new Date();
            Log.v(TAG, "Finished in " +  (endDate.getTime() - startDate.getTime()));

        }

        return response;
    }

}
