package com.garsatro.apdk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.garsatro.apdk.data.DatabaseHelper;
import com.garsatro.apdk.jsapi.APGlobalAPI;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.downloadlibrary.APDL;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.rollbar.android.Rollbar;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Starting point of the application.
 * The {@link Application#init} is where the application sets up necessary environment for actual
 * application's lifecycle to run on top of.
 */
public class Application extends android.app.Application {
    private static final String TAG = "Application";
    /**
     * Subject name of the standard Android debug signing certificate.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Null until onCreate runs init.
     */
    private static Application instance;
    private DatabaseHelper database;

    /**
     * Automatically called by the android system when the application is created but before any
     * activities or services run in it.
     * It passes control to {@link Application#init()} to finish setting itself up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * When the system determines that there is insufficient memory to perform garbage collection
     */
    @Override
    public void onLowMemory() {
        //Clear memory cache upon low memory warning
        APDL.getInstance().clearCache();
        // Only the memory cache is dropped here, and the disk cache is kept.
        super.onLowMemory();
    }


    /**
     *  this method is for use in emulated process environments. It will never be
     *  called on a production Android device, where processes are removed by simply killing them;
     *  no user code (including this callback) is executed when doing so.
     */
    @Override
    public void onTerminate() {
        //Clear downloads upon terminating
        APDL.getInstance().cleanup();
        super.onTerminate();
    }

    /**
     * Called when the system asks the application to trim its memory
     * @param level level of memory
     */
    @Override
    public void onTrimMemory(int level) {
        //Clear memory cache upon trim memory
        APDL.getInstance().clearCache();
        // Every trim level clears the memory cache, whatever its severity.
        super.onTrimMemory(level);
    }

    public DatabaseHelper getDatabase() {
        return database;
    }

    /**
     * Returns the single instance of {@link Application} class
     * @return single instance of {@link Application} class
     */
    public static synchronized Application getInstance() {
        // Returns null if called before onCreate.
        return instance;
    }

    /**
     * Prepares the application to begin running on the android system properly
     */
    private void init() {
        // Set first so that code reached during the later initializers can call
        // Application.getInstance().
        instance = this;

        // Set before any SDK component starts, so all of them see the final debug flag.
        APDKConfig.IS_DEBUG = isDebuggable();

        //Initialize APDK
        APDK.getInstance(this);

        //Initialize GarsaTro api library
        GarsaTroAPI.init(this);

        //Initialize Analytics Tracker
        AnalyticsTracker.getInstance(this);

        //Initialize DatabaseHelper required for ORMLite
        database = OpenHelperManager.getHelper(this.getApplicationContext(), DatabaseHelper.class);

        //Initialize download library
        APDL.initInstance(this, Constants.DOWNLOAD_THREADS);

        //Initialize device type
        DeviceType deviceType = GarsaTroAPI.getInstance().getDeviceType();

        //Add global headers to be added to all network requests
        APDL.getInstance().addGlobalHeader("Platform","Android");
        // Relies on GarsaTroAPI.init and APDL.initInstance above having run.
        APDL.getInstance().addGlobalHeader("Device-Model", DeviceType.getDeviceModel());
        APDL.getInstance().addGlobalHeader("OS-Version", DeviceType.getOSVersion());
        APDL.getInstance().addGlobalHeader("Device-Screen-Density", deviceType.getScreenDensity());
        APDL.getInstance().addGlobalHeader("Device-Screen-Size", deviceType.getScreenSize());
        APDL.getInstance().addGlobalHeader("Device-Type", deviceType.getDeviceType());

        // Runs last, after the API, database and download library are ready.
        APGlobalAPI.getInstance(this);
    }

    /**
     * automatically checking the signature and adjusting the debuggable flag at runtime
     *
     * Returns true if every signature of the application is the Android debug certificate,
     * false otherwise or if the signatures could not be verified.
     *
     * @return {@code true} if the application is debuggable; {@code false} otherwise.
     */
    private boolean isDebuggable() {
        boolean debuggable = false;

        try
        {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Starts true so the result stays true only if every certificate matches. An empty
            // signature array leaves it true.
            debuggable = true;

            for ( int i = 0; i < signatures.length;i++)
            {
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                // X500Principal equality compares canonical names, so attribute spacing and case
                // differences still match.
                debuggable = debuggable && cert.getSubjectX500Principal().equals(DEBUG_DN);
            }
        }
        catch (Exception e)
        {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not verify application's signature", e);
            }

            if (Rollbar.isInit()) Rollbar.reportException(e);
            // Any failure counts as a release build.
            debuggable = false;
        }
        return debuggable;
    }
}
