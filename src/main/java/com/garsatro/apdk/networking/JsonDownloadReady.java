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
    private T t;
    private Class<T> clazz;
    private String json;

    @SuppressWarnings("unchecked")
    public JsonDownloadReady() {
        super(Application.getInstance());
        Type sooper = getClass().getGenericSuperclass();
        Type t = ((ParameterizedType) sooper).getActualTypeArguments()[0];
        try {
            clazz = (Class<T>) Class.forName(t.toString().split(" ")[1]);
        } catch (ClassNotFoundException ex) {
            if (Rollbar.isInit()) {
                Rollbar.reportException(ex);
            }
        }
    }

    @Override
    public void downloadReady(byte[] data, int httpStatus, String contentType) {
        Gson gson = JsonDeserializer.getInstance().getGson();

        json = new String(data);

        try {
            t = gson.fromJson(json, clazz);
            onResponse(t);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Not a valid JSON", e);
            onResponse(null);
        }

        json = null;
    }

    public abstract void onResponse(@Nullable T t);

    public T getObject() {
        return t;
    }

    @Nullable
    public String getJson() {
        return json;
    }

}
