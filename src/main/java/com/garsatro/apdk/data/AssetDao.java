/*
 * Static helpers over the ORMLite Asset table of the application database. They save assets by
 * inserting or updating them, matched on their remote asset id. They look an asset up by that id,
 * or by path together with the owning project's released flag, and they build a slash-joined
 * unique id. When Rollbar is initialised, database errors are reported to it, and the caller
 * receives false or null.
 */
package com.garsatro.apdk.data;

import android.support.annotation.Nullable;
import android.util.Log;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.rollbar.android.Rollbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AssetDao {
    private static final String TAG = "AssetDao";

    @Nullable
    private static Dao<Asset, Integer> getAssetDao() {
        // The database can return a null DAO, and every method in this class checks for null
        // before using it.
        return Application.getInstance().getDatabase().getAssetDao();
    }

    public static boolean saveResources(ArrayList<Asset> resources) {
        boolean success = false;

        if (resources == null) {
            return success;
        }

        // saveResource sits on the left of &&, so it still runs for every asset after a failure.
        // The result is true only if all saves succeed. An empty list gives true, while null gives
        // false.
        success = true;
        for (Asset resource : resources) {
            success = saveResource(resource) && success;
        }

        return success;
    }

    public static boolean saveResource(Asset asset) {

        boolean success = false;

        Asset inDb = null;
        if (asset != null) {
            try {
                // This lookup decides between insert and update. If it throws, inDb stays null and
                // an insert is attempted.
                inDb = getAssetByRemoteId(asset.getAssetId());
            } catch (Exception exception) {
                if (Rollbar.isInit()) {
                    Rollbar.reportException(exception);
                }
            }

            Dao<Asset, Integer> assetDAO = getAssetDao();

            if (assetDAO == null) return success;

            try {
                if (inDb == null) {
                    assetDAO.create(asset);
                } else {
                    // ORMLite updates the row matching the passed object's own id field. The id of
                    // inDb is not copied onto asset.
                    assetDAO.update(asset);
                }
                success = true;
            } catch (SQLException exception) {
                if (Rollbar.isInit()) {
                    Rollbar.reportException(exception);
                }
            }
        }

        return success;
    }

    @Nullable
    public static Asset getAssetByRemoteId(String assetId) {

        Asset resource = null;

        Dao<Asset, Integer> assetDAO = getAssetDao();
        if (assetDAO == null) return resource;

        try {
            // SelectArg binds the id as a query parameter instead of placing it in the SQL text.
            SelectArg assetIdSelect = new SelectArg(assetId);
            Where<Asset, Integer> where = assetDAO.queryBuilder().where();
            List<Asset> response = assetDAO.query(where
                    .eq("mAssetId", assetIdSelect)
                    .prepare());

            // Only the first matching row is used when several share the remote id.
            if (response.size() > 0) {
                resource = response.get(0);
            }

        } catch (SQLException exception) {
            if (Rollbar.isInit()) {
                Rollbar.reportException(exception);
            }
        }

        return resource;
    }

    @Nullable
    public static Asset getAsset(String path, GarsaTroProject project) {
        Asset asset = null;
        Dao<Asset, Integer> dao = getAssetDao();
        if (dao == null) {
            return asset;
        }

        try {
            SelectArg pathArg = new SelectArg(path);
            Where<Asset, Integer> where = dao.queryBuilder().where();
            // queryForFirst returns null when no row matches both the path and the project's
            // released flag.
            asset = dao.queryForFirst(where
                    .eq("path", pathArg)
                    .and()
                    .eq("released", project.getReleased())
                    .prepare());

            if (asset != null) {
                // The loaded asset is linked to the caller's project object.
                asset.setProject(project);
            }

        } catch (SQLException exception) {
            if (Rollbar.isInit()) {
                Rollbar.reportException(exception);
            }
        }

        return asset;
    }

    public static String getUniqueAssetId(String accountId, Asset asset) {

        String uniqueId;

        if (asset == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Asset is null, unique asset id will be empty");
            }
            uniqueId = "";
        } else {
            // For example, account "a1", project id 7 and path "img/x.png" give "a1/7/img/x.png".
            // A null asset gives an empty string.
            uniqueId = accountId + "/" + asset.getProjectId() + "/" + asset.getPath();
        }

        return uniqueId;
    }
}
