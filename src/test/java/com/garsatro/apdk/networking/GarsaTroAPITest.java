/*
 * Exercises GarsaTroAPI against the project data of ProjectTestCase. It checks prefetching with
 * the start, progress and completion callbacks of IPrefetchListener; fetching a single asset
 * either asynchronously or on the calling thread; fetching the project icon; and parsing share and
 * deep links into maps. Prefetch completion is checked through APDL's stored paths, with the main
 * looper idled, because listener callbacks arrive there. The link cases go through a TreeMap so
 * the expected strings have a fixed key order.
 */
package com.garsatro.apdk.networking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.APDKConfig;
import com.garsatro.apdk.ProjectTestCase;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.listeners.IPrefetchListener;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.AssetError;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/** GarsaTroAPI's asset jobs (prefetch, one asset, the project icon) and its share and deep links. */
public class GarsaTroAPITest extends ProjectTestCase {

    @Test
    public void everyAssetIsPrefetchedWithProgressButNotWithoutAConnection() throws Exception {
        open(DRAFT, false);
        final GarsaTroProject project = APDK.getInstance().getProject();
        // the activity's own prefetch stores notes.txt, an asset nothing else asks for
        final String notes = AssetDao.getUniqueAssetId(ACCOUNT, AssetDao.getAsset("notes.txt", project));
        // Waiting until notes.txt is stored lets the activity's own prefetch finish before the
        // listener below is registered.
        waitFor("notes.txt prefetched", () -> APDL.getInstance().getStoredAssetPath(notes, 1) != null);

        final List<String> events = new ArrayList<>();
        IPrefetchListener listener = new IPrefetchListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(int progress, int total) {
                events.add(progress + "/" + total);
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }
        };
        GarsaTroAPI.getInstance().prefetchAssets(project, listener);
        waitFor("the prefetch", () -> events.contains("complete"));
        // four assets, one of them not served
        assertEquals(Arrays.asList("start", "1/4", "2/4", "3/4", "4/4", "complete"), events);

        // prefetched with no listener, it still ends: a listener added afterwards is told it is complete
        write("accounts/branenor/projects/draft/wd/assets/2x/fonts/good.ttf", "font");
        final Asset good = AssetDao.getAsset("fonts/good.ttf", project);
        // A PrefetchManager built directly, with one asset and no listener, shows how completion
        // is reported to a listener that arrives late.
        PrefetchManager unheard = new PrefetchManager(Collections.singletonList(good));
        unheard.startPrefetching();
        waitFor("good.ttf prefetched", () -> APDL.getInstance().getStoredAssetPath(AssetDao.getUniqueAssetId(ACCOUNT, good), 1) != null);
        // The sleep gives the download time to finish, and idling the main looper runs the work it
        // posted, so the manager has finished before the listener is added.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
        // A manager that has already finished tells a new listener only "complete", with no
        // "start" or progress events.
        unheard.addPrefetchProgressListener(listener);
        assertEquals(Collections.singletonList("complete"), events);

        events.clear();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, prefetchAssets calls none of the listener's methods, not even
        // onStart or onComplete.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GarsaTroAPI.getInstance().prefetchAssets(project, listener);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void anAssetComesAsyncOrOnTheCallingThreadAndSoDoesTheProjectIcon() throws Exception {
        open(DRAFT, false);
        AssetDownloadDTO async = getAsset("notes.txt");
        assertFalse(async.isError());
        // The data and the content type come from the served draft file notes.txt.
        assertEquals("draft notes\n", new String(async.getData(), StandardCharsets.UTF_8));
        assertEquals("text/plain", async.getContentType());

        // as the web layer's asset:// requests: answered on the calling thread before the call returns
        final AssetDownloadDTO[] sameThread = new AssetDownloadDTO[1];
        final Thread[] answeredOn = new Thread[1];
        // With true as the third argument, the callback runs before getAsset returns, so the
        // arrays are already filled at the next line without any waiting.
        GarsaTroAPI.getInstance().getAsset(APDK.getInstance().getProject(), "fonts/broken.ttf", true, dto -> {
            sameThread[0] = dto;
            answeredOn[0] = Thread.currentThread();
        });
        assertSame(Thread.currentThread(), answeredOn[0]);
        assertFalse(sameThread[0].isError());
        assertEquals("not a font\n", new String(sameThread[0].getData(), StandardCharsets.UTF_8));

        // an asset the server lacks, and a path that is no asset of the project
        AssetDownloadDTO missing = getAsset("fonts/missing.ttf");
        assertTrue(missing.isError());
        // fonts/missing.ttf is an asset of the project that the server does not serve, and it
        // fails with BAD_REQUEST. For nowhere.png, which is not an asset of the project, only the
        // fact that it fails is checked.
        assertEquals(AssetError.BAD_REQUEST, missing.getAssetError());
        assertTrue(getAsset("nowhere.png").isError());

        final AssetDownloadDTO[] icon = new AssetDownloadDTO[1];
        // The icon arrives through the callback, so the test waits for it before comparing its
        // bytes with the icon file under mData.
        GarsaTroAPI.getInstance().getProjectIcon(ACCOUNT, RELEASED, 1, false, dto -> icon[0] = dto);
        waitFor("the icon", () -> icon[0] != null);
        assertFalse(icon[0].isError());
        assertArrayEquals(Files.readAllBytes(new File(mData, "accounts/branenor/projects/ruqya/icon.png").toPath()),
                icon[0].getData());
    }

    @Test
    public void shareAndDeepLinksAreReadAndAnUnknownOneAnswersAnError() {
        GarsaTroAPI api = GarsaTroAPI.getInstance();
        APDK.getInstance().setAccountId(ACCOUNT);
        // A link of the form app-pr.es/<hash> becomes a uri at the API host, under shareLink/
        // followed by the hash.
        assertEquals("{uri=" + api.getApiHost() + "shareLink/h4sh}", link("https://app-pr.es/h4sh"));
        boolean debug = APDKConfig.IS_DEBUG;
        // IS_DEBUG is a static flag, so the finally block restores its earlier value for the tests
        // that run later.
        try {
            APDKConfig.IS_DEBUG = true;
            assertEquals("{externalprojecturi=http://127.0.0.1/p.json}",
                    link("https://app-pr.es/?projecturl=http%3A%2F%2F127.0.0.1%2Fp.json"));
        } finally {
            APDKConfig.IS_DEBUG = debug;
        }
        // A query-string deep link gives account, project and page, plus a released flag. At 466,
        // with no page and no released parameter, the map holds pageId=null and isReleased=false.
        assertEquals("{account=acc, isReleased=true, pageId=home, projectId=proj}",
                link("ap-ruqya:///?account=acc&project=proj&page=home&released=true"));
        assertEquals("{account=acc, isReleased=false, pageId=null, projectId=proj}",
                link("app-press://?account=acc&project=proj"));
        // In the path form, a trailing "live" segment is what sets isReleased to true.
        assertEquals("{account=acc, isReleased=true, projectId=proj}", link("app-press://app/acc/proj/live"));
        assertEquals("{account=acc, isReleased=false, projectId=proj}", link("app-press://app/acc/proj"));
        // The web-editor links carry no account, so the account comes from APDK's account id set
        // above, which is ACCOUNT (branenor).
        assertEquals("{account=branenor, isReleased=false, projectId=proj}", link("https://ruqya.app-press.com/apps/proj"));
        assertEquals("{account=branenor, isReleased=false, pageId=page, projectId=proj}",
                link("https://ruqya.app-press.com/editor/proj/page"));
        // A host that matches none of the known forms gives an error map instead of throwing.
        assertEquals("{error=BAD_REQUEST, errorString=Unknown url format}", link("https://example.com/apps/proj"));
    }

    private static String link(String url) {
        // The TreeMap sorts the keys, so toString gives a fixed order that the expected strings
        // can match.
        return new TreeMap<>(GarsaTroAPI.getInstance().getShareLinkData(url)).toString();
    }
}
