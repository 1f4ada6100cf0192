/*
 * Holds one lazily created, process-wide Gson configured with custom deserializers for project
 * page, project data and project list responses and with a fixed date pattern.
 */
package com.garsatro.apdk.networking;

import com.garsatro.apdk.deserializers.PageDeserializer;
import com.garsatro.apdk.deserializers.ProjectDataDeserializer;
import com.garsatro.apdk.deserializers.ProjectListDeserializer;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.models.ProjectListResponse;
import com.garsatro.apdk.models.ProjectPage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonDeserializer {

    private static JsonDeserializer instance;
    private Gson gson;

    private JsonDeserializer() {
        // Dates must be year-month-day, a literal T, then hours, minutes and seconds, with no zone
        // or fractional seconds; other forms fail to parse as dates.
        gson = new GsonBuilder()
                .registerTypeAdapter(ProjectPage.class, new PageDeserializer())
                .registerTypeAdapter(ProjectDataResponse.class, new ProjectDataDeserializer())
                .registerTypeAdapter(ProjectListResponse.class, new ProjectListDeserializer())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized JsonDeserializer getInstance() {
        if (instance == null) {
            instance = new JsonDeserializer();
        }
        return instance;
    }

    /**
     * Cloning is refused so the single instance cannot be duplicated.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public Gson getGson() {
        return gson;
    }
}
