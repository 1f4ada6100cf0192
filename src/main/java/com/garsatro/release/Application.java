/*
 * Configures the app-wide singletons once at process start. The analytics tracker gets its Rollbar
 * token, and APDK gets the account and project ids from string resources, a released flag and the
 * installed version name. The session singleton is then given stored credentials for that same
 * account. attachBaseContext installs MultiDex before any of this runs.
 */
package com.garsatro.release;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.branenor.ruqya.R;
import com.garsatro.apdk.APDK;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.networking.GarsaTroSession;

public class Application extends com.garsatro.apdk.Application {

    private static final String TAG = "Application";


    @Override
    public void onCreate() {
        super.onCreate();

        AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
        tracker.setRollbar(getString(R.string.rollbar_token));

        APDK apdk = APDK.getInstance();
        apdk.setCompiledAccountId(getString(R.string.account_id));
        apdk.setCompiledProjectId(getString(R.string.app_id));
        apdk.setReleased(true);

        // If the version lookup fails, only a warning is logged and startup continues, leaving the
        // APDK app version unset.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            apdk.setAppVersion(pInfo.versionName);
        } catch (Exception ex) {
            Log.w(TAG, "Could not get the app's version", ex);
        }

        /* Pre-authenticate the session with a shared e-mail and an empty password */
        GarsaTroSession session = GarsaTroSession.getInstance();
        String email = "owner@vendor.example", password = "";

        String accountId = getString(R.string.account_id);
        // The account id comes from the same account_id resource given to setCompiledAccountId, so
        // the session and APDK refer to one account.
        session.storeCredentials(email, password, accountId, false, null);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

}
