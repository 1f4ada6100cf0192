/*
 * Acts as a pass-through launcher that starts ProjectActivity with the compiled account and
 * project ids from APDK, then finishes itself so it leaves no back-stack entry.
 */
package com.garsatro.release.activities;

import android.content.Intent;
import android.os.Bundle;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.activities.GarsaTroActivity;
import com.garsatro.apdk.activities.ProjectActivity;

public class AppLaunchActivity extends GarsaTroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = new Intent(AppLaunchActivity.this, ProjectActivity.class);
        APDK apdk = APDK.getInstance();

        Bundle bundle = new Bundle();
        bundle.putString("account", apdk.getCompiledAccountId());
        bundle.putString("projectId", apdk.getCompiledProjectId());
        bundle.putBoolean("isReleased", true);
        bundle.putBoolean("enableAnalytics", true);

        intent.putExtras(bundle);
        // The same bundle is attached both as top-level extras and nested under "projectData", so
        // the receiver can read it either way.
        intent.putExtra("projectData", bundle);

        startActivity(intent);
        // Zero animation resources suppress the transition, so the hop to ProjectActivity is not
        // visible.
        overridePendingTransition(0, 0);

        finish();
    }
}
