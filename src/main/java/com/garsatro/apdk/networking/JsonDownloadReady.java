/*
 * Base download callback that decodes a response body as JSON into the class given by the
 * subclass's type argument. It hands the result, or null on malformed JSON, to onResponse.
 */
package com.garsatro.apdk.networking;

import android.util.Log;

import com.garsatro.apdk.Application;
import com.garsatro.downloadlibrary.DownloadReadyCallback;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.rollbar.android.Rollbar;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.jetbrains.annotations.Nullable;

public abstract class JsonDownloadReady<T> extends DownloadReadyCallback {

    private static final String TAG = "JsonDownloadReady";
    private T response;
    private Class<T> clazz;
    private String json;

    @SuppressWarnings("unchecked")
    public JsonDownloadReady() {
        super(Application.getInstance());
        // Works only when the concrete subclass directly extends this with a concrete class as its
        // type argument. The type's string form, such as "class a.b.Model", is split on the space
        // to get the class name.
        Type superclass = getClass().getGenericSuperclass();
        Type typeArgument = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        try {
            clazz = (Class<T>) Class.forName(typeArgument.toString().split(" ")[1]);
        } catch (ClassNotFoundException ex) {
            if (Rollbar.isInit()) {
                Rollbar.reportException(ex);
            }
        }
    }

    @Override
    public void downloadReady(byte[] data, int httpStatus, String contentType) {
        Gson gson = JsonDeserializer.getInstance().getGson();

        // Bytes are decoded with the platform default charset.
        json = new String(data);

        try {
            response = gson.fromJson(json, clazz);
            onResponse(response);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Not a valid JSON", e);
            onResponse(null);
        }

        // The raw text is kept only while onResponse runs, so getJson returns null outside that
        // call.
        json = null;
    }

    public abstract void onResponse(@Nullable T response);

    public T getObject() {
        return response;
    }

    @Nullable
    public String getJson() {
        return json;
    }

}
