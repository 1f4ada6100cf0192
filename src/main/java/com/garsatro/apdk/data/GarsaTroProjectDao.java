/*
 * Static helpers over the ORMLite project table. They list unreleased projects, save a project as
 * an insert or update, delete one project or all unreleased ones, and look a project up by its
 * remote id and released flag. Because lookups and saves key on both the id and the released flag,
 * a released copy and an unreleased copy of the same project are separate rows. Database errors
 * are logged or reported to Rollbar, and the caller receives an empty list, false or null.
 */
package com.garsatro.apdk.data;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.models.GarsaTroProject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.rollbar.android.Rollbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GarsaTroProjectDao {
    private static final String TAG = "GarsaTroProjectDao";

    @Nullable
    private static Dao<GarsaTroProject, Integer> getProjectDao() {
        // This may be null, and every method below checks for that before querying.
        return Application.getInstance().getDatabase().getProjectDao();
    }

    public static List<GarsaTroProject> getPreviewerProjects() {

        Dao<GarsaTroProject, Integer> projectDAO = getProjectDao();

        // The list is never null. It is empty when there is no DAO or the query fails.
        List<GarsaTroProject> projects = new ArrayList<>();
        if (projectDAO != null) {
            try {
                Where<GarsaTroProject, Integer> where = projectDAO.queryBuilder().where();
                List<GarsaTroProject> result = projectDAO.query(
                        where.eq("isReleased", false).prepare());

                if (result != null) {
                    projects.addAll(result);
                }
            } catch (SQLException exception) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Database exception", exception);
                }
            }
        }
        return projects;
    }

    public static boolean saveProject(GarsaTroProject project) {

        boolean success = false;

        GarsaTroProject inDb = null;
        if (project != null) {
            try {
                // If this lookup throws, inDb stays null and the project is inserted as a new row.
                inDb = getProjectByRemoteId(project.getProjectId(), project.getReleased());
            } catch (Exception exception) {
                if (Rollbar.isInit()) {
                    Rollbar.reportException(exception);
                }
            }
            try {
                Dao<GarsaTroProject, Integer> projectDAO = getProjectDao();
                if (projectDAO != null) {
                    if (inDb == null) {
                        // Insert is used when no stored row matches both the id and the released
                        // flag.
                        projectDAO.create(project);
                    } else {
                        // when updating a project, keep the stored account id if the new copy has none
                        if (inDb.getAccountId() != null && project.getAccountId() == null) {
                            project.setAccountId(inDb.getAccountId());
                        }

                        // never lower the stored icon version
                        if (inDb.getIconVersion() > project.getIconVersion()) {
                            // For example, if the stored version is 5 and the incoming one is 3,
                            // the saved version is 5. An incoming 7 is kept as is.
                            project.setIconVersion(inDb.getIconVersion());
                        }

                        // keep the stored snapshot id if the new copy has none
                        if (inDb.getSnapshotId() != null && project.getSnapshotId() == null) {
                            if (Rollbar.isInit()) {
                                Rollbar.reportMessage("Snapshot was null but it was restored");
                            }
                            project.setSnapshotId(inDb.getSnapshotId());
                        }

                        // Only the account id, icon version and snapshot id are merged from the
                        // stored row. Every other field is written from the incoming copy, and the
                        // row is matched by that object's own id field.
                        projectDAO.update(project);
                    }
                    success = true;
                }
            } catch (SQLException exception) {
                if (Rollbar.isInit()) {
                    Rollbar.reportException(exception);
                }
            }
        }

        return success;
    }

    public static boolean deleteProject(GarsaTroProject project) {
        boolean success = false;

        if (project == null) {
            return success;
        }

        try {

            Dao<GarsaTroProject, Integer> projectDAO = getProjectDao();
            if (projectDAO != null) {
                // The row is removed by the id of the passed object.
                projectDAO.delete(project);
                success = true;
            }

        } catch (SQLException exception) {
            if (Rollbar.isInit()) {
                Rollbar.reportException(exception);
            }
        }

        return success;
    }

    public static boolean deleteAllPreviewProjects() {
        boolean success = false;

        // Deletion stops at the first failure, leaving later projects in place. An empty list
        // returns true.
        List<GarsaTroProject> previewerProjects = getPreviewerProjects();
        for (GarsaTroProject previewerProject : previewerProjects) {
            boolean isDeleted = deleteProject(previewerProject);
            if(!isDeleted) {
                return success;
            }
        }

        return true;
    }

    @Nullable
    public static GarsaTroProject getProjectByRemoteId(String projectId, boolean isReleased) {

        GarsaTroProject project = null;

        // A null or empty id returns null without touching the database.
        if (TextUtils.isEmpty(projectId)) {
            return project;
        }

        try {
            SelectArg projectIdSelect = new SelectArg(projectId);
            Dao<GarsaTroProject, Integer> projectDAO = getProjectDao();

            if(projectDAO != null) {
                Where<GarsaTroProject, Integer> where = projectDAO.queryBuilder().where();
                List<GarsaTroProject> response = projectDAO.query(where
                        .eq("projectId", projectIdSelect)
                        .and()
                        .eq("isReleased", isReleased)
                        .prepare());

                // Only the first row is used if several share the id and the released flag.
                if (response.size() > 0) {
                    project = response.get(0);
                }
            }
        } catch (SQLException exception) {
            if (Rollbar.isInit()) {
                Rollbar.reportException(exception);
            }
        }

        return project;
    }
}
