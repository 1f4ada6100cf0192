package com.garsatro.apdk.deserializers;

import android.graphics.Color;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.enums.OverlayAnimation;
import com.garsatro.apdk.models.enums.OverlayAnimationDirection;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class PageDeserializer implements JsonDeserializer<ProjectPage> {
    @Override
    public ProjectPage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = (JsonObject) json;
        ProjectPage projectPage = new ProjectPage();

        // get the page id
        String pageId = jsonObject.get("_id").getAsString();
        projectPage.setPageId(pageId);

        // get the (readable page name)
        String name = (jsonObject.has("name")) ? jsonObject.get("name").getAsString() : "Unnamed page";
        projectPage.setName(name);

        // get the page number
        int pageNumber = (jsonObject.has("pageNumber")) ? jsonObject.get("pageNumber").getAsInt() : 0;
        projectPage.setPageNumber(pageNumber);

        // determine if this page is a master page or not
        boolean isMasterPage = jsonObject.has("isMasterPage") && jsonObject.get("isMasterPage").getAsBoolean();
        projectPage.setIsMasterPage(isMasterPage);

        // make sure there is a layout object
        if (jsonObject.has("layout")) {

            // save the layout json as a string
            String layoutJson = jsonObject.get("layout").getAsJsonObject().toString();
            projectPage.setLayoutJson(layoutJson);

            // get the layout object
            JsonObject layoutObj = jsonObject.get("layout").getAsJsonObject();

            // get the portrait and landscape objects
            JsonObject portraitObj = layoutObj.get("p").getAsJsonObject();
            JsonObject landscapeObj = layoutObj.get("l").getAsJsonObject();

            /******************* portrait *******************/

            // get the background color
            int portraitBackgroundColor = Color.BLACK; // default to opaque black if background not included
            if (portraitObj.has("b")) {
                JsonObject color = portraitObj.get("b").getAsJsonObject();
                int r = color.get("r").getAsInt();
                int g = color.get("g").getAsInt();
                int b = color.get("b").getAsInt();

                // check for an alpha channel, otherwise default to fully opaque
                float a = (color.has("a")) ? color.get("a").getAsFloat() : 1.0f;

                // the alpha value needs to be converted from floating point to 0-255
                int alpha = Math.round(255 * a);
                portraitBackgroundColor = Color.argb(alpha, r, g, b);
            }
            projectPage.setPortraitBackgroundColor(portraitBackgroundColor);

            // determine if safe zone mode is enabled for the portrait orientation
            boolean portraitSafeZoneMode = portraitObj.has("s") && portraitObj.get("s").getAsBoolean();
            projectPage.setPortraitSafeZoneMode(portraitSafeZoneMode);

            // create the array that will hold all the layers for the portrait mode
            ArrayList<LayerDataSource> portraitLayers = new ArrayList<>();

            // loop through all the layers of this type and add them to the array
            JsonArray layers = portraitObj.get("l").getAsJsonArray();
            for (JsonElement layerElem : layers) {
                JsonObject layerObj = (JsonObject) layerElem;
                portraitLayers.add(new LayerDataSource(layerObj));
            }
            projectPage.setPortraitLayers(portraitLayers);

            // determine if there is a master page for portrait
            if (portraitObj.has("mp")) {
                String masterPageId = portraitObj.get("mp").getAsString();
                projectPage.setPortraitMasterPageId(masterPageId);
            }

            // determine if this is an overlay
            boolean isOverlay = portraitObj.has("ov") && portraitObj.get("ov").getAsBoolean();
            projectPage.setPortraitOverlay(isOverlay);

            // determine the animation
            projectPage.setPortraitOverlayAnimation(OverlayAnimation.NONE);
            if (portraitObj.has("ova")) {
                projectPage.setPortraitOverlayAnimation(OverlayAnimation.fromString(portraitObj.get("ova").getAsString()));
            }

            // determine the animation direction
            projectPage.setPortraitOverlayAnimationDirection(OverlayAnimationDirection.LEFT);
            if (portraitObj.has("ovd")) {
                projectPage.setPortraitOverlayAnimationDirection(OverlayAnimationDirection.fromString(portraitObj.get("ovd").getAsString()));
            }

            // get width and height
            if (portraitObj.has("w")) {
                projectPage.setPortraitWidth(portraitObj.get("w").getAsInt());
            }
            if (portraitObj.has("h")) {
                projectPage.setPortraitHeight(portraitObj.get("h").getAsInt());
            }

            // if this is a master page, get the showStatusBar value, which is included under portrait data
            if (isMasterPage && portraitObj.has("ssb")) {
                projectPage.setPortraitShowStatusBar(portraitObj.get("ssb").getAsBoolean());
            }


            /******************* landscape *******************/

            // get the background color
            int landscapeBackgroundColor = Color.BLACK; // default to opaque black if background not included
            if (landscapeObj.has("b")) {
                JsonObject color = landscapeObj.get("b").getAsJsonObject();
                int r = color.get("r").getAsInt();
                int g = color.get("g").getAsInt();
                int b = color.get("b").getAsInt();

                // check for an alpha channel, otherwise default to fully opaque
                float a = (color.has("a")) ? color.get("a").getAsFloat() : 1.0f;

                // the alpha value needs to be converted from floating point to 0-255
                int alpha = Math.round(255 * a);
                landscapeBackgroundColor = Color.argb(alpha, r, g, b);
            }
            projectPage.setLandscapeBackgroundColor(landscapeBackgroundColor);

            // determine if safe zone mode is enabled for the landscape orientation
            boolean landscapeSafeZoneMode = landscapeObj.has("s") && landscapeObj.get("s").getAsBoolean();
            projectPage.setLandscapeSafeZoneMode(landscapeSafeZoneMode);

            // create the array that will hold all the layers for the landscape mode
            ArrayList<LayerDataSource> landscapeLayers = new ArrayList<>();

            // loop through all the layers of this type and add them to the array
            JsonArray layersLandscape = landscapeObj.get("l").getAsJsonArray();
            for (JsonElement layerElem : layersLandscape) {
                JsonObject layerObj = (JsonObject) layerElem;
                landscapeLayers.add(new LayerDataSource(layerObj));
            }
            projectPage.setLandscapeLayers(landscapeLayers);

            // determine if there is a master page for landscape
            if (landscapeObj.has("mp")) {
                String masterPageId = landscapeObj.get("mp").getAsString();
                projectPage.setLandscapeMasterPageId(masterPageId);
            }

            // determine if this is an overlay
            boolean isOverlayLandscape = landscapeObj.has("ov") && landscapeObj.get("ov").getAsBoolean();
            projectPage.setLandscapeOverlay(isOverlayLandscape);

            // determine the animation
            projectPage.setLandscapeOverlayAnimation(OverlayAnimation.NONE);
            if (landscapeObj.has("ova")) {
                projectPage.setLandscapeOverlayAnimation(OverlayAnimation.fromString(landscapeObj.get("ova").getAsString()));
            }

            // determine the animation direction
            projectPage.setLandscapeOverlayAnimationDirection(OverlayAnimationDirection.LEFT);
            if (landscapeObj.has("ovd")) {
                projectPage.setLandscapeOverlayAnimationDirection(OverlayAnimationDirection.fromString(landscapeObj.get("ovd").getAsString()));
            }

            // get width and height
            if (landscapeObj.has("w")) {
                projectPage.setLandscapeWidth(landscapeObj.get("w").getAsInt());
            }
            if (landscapeObj.has("h")) {
                projectPage.setLandscapeHeight(landscapeObj.get("h").getAsInt());
            }

            // if this is a master page, get the showStatusBar value, which is included under landscape data
            if (isMasterPage && landscapeObj.has("ssb")) {
                projectPage.setLandscapeShowStatusBar(landscapeObj.get("ssb").getAsBoolean());
            }
        }

        return projectPage;
    }
}
