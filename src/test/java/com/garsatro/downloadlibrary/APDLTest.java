/*
 * Runs APDL requests against a JDK HttpServer on an ephemeral local port. Each test goes through
 * requestAsset, requestAssetUsingCallingThread, downloadUrl or downloadUrlWithRequestBody, and the
 * callbacks built here store what they receive as an Outcome in an AtomicReference. await() runs
 * the main looper, where those callbacks post, until one has answered. The server counts hits on
 * /logo.png and keeps the last headers sent to /echo, so caching and header passing can be checked
 * from the server side. tearDown clears APDL's cache before stopping the server, so a later test
 * does not find assets kept in memory.
 */
package com.garsatro.downloadlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Drives APDL (and so libapdl) as the app does, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class APDLTest {

    /**
     * The asset key and fingerprint together name a stored asset, so the same key with fingerprint
     * 2 has no stored path.
     */
    private static final String LOGO_KEY = "acc/proj/images/logo.png";
    private static final byte[] LOGO = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3, (byte) 0xff};

    private HttpServer mServer;
    private String mBaseUrl;
    private Context mContext;
    /**
     * Counts requests on /logo.png. The handler runs on the server's thread, so the counter is
     * atomic.
     */
    private final AtomicInteger mLogoHits = new AtomicInteger();
    /**
     * Holds the headers of the last /echo request, set on the server thread and read by the test.
     */
    private final AtomicReference<Headers> mEchoHeaders = new AtomicReference<>();

    /** What a ready or error callback received. */
    private static class Outcome {
        byte[] data;
        AssetStatus status;
        AssetError error;
        int httpStatus;
        String contentType;
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into mBaseUrl after start.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/logo.png", exchange -> {
            mLogoHits.incrementAndGet();
            respond(exchange, 200, "image/png", LOGO);
        });
        mServer.createContext("/echo", exchange -> {
            mEchoHeaders.set(exchange.getRequestHeaders());
            // /echo answers with the request method, a space and the body read as UTF-8, so a GET
            // without a body yields "GET ".
            String echo = exchange.getRequestMethod() + " " + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            respond(exchange, 200, "text/plain", echo.getBytes(StandardCharsets.UTF_8));
        });
        // /missing always answers 404 with a short text body, which the error callbacks must still
        // deliver.
        mServer.createContext("/missing", exchange -> respond(exchange, 404, "text/plain", "not here".getBytes(StandardCharsets.UTF_8)));
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();

        // the Application has set up APDL with its global headers ("Platform: Android" among them)
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // clearCache drops the copies held in memory, but the disk copy survives it, as the first
        // test shows.
        APDL.getInstance().clearCache();
        mServer.stop(0);
    }

    @Test
    public void assetIsDownloadedThenServedFromMemoryAndDisk() throws IOException {
        // The first request downloads the asset, and the second for the same key and fingerprint
        // is answered from memory.
        Outcome first = requestAsset(LOGO_KEY, 1, mBaseUrl + "/logo.png");
        assertEquals(AssetStatus.STATUS_OK_DOWNLOADED, first.status);
        assertArrayEquals(LOGO, first.data);
        assertEquals("image/png", first.contentType);

        Outcome second = requestAsset(LOGO_KEY, 1, mBaseUrl + "/logo.png");
        assertEquals(AssetStatus.STATUS_OK_CACHED, second.status);
        assertArrayEquals(LOGO, second.data);

        // The stored file keeps the last path segment of the asset key as its name.
        String path = APDL.getInstance().getStoredAssetPath(LOGO_KEY, 1);
        assertNotNull(path);
        assertTrue(path, path.endsWith("/logo.png"));
        assertArrayEquals(LOGO, Files.readAllBytes(Paths.get(path)));
        assertNull(APDL.getInstance().getStoredAssetPath(LOGO_KEY, 2));

        // After clearCache the asset is read back from disk with its content type kept. The
        // server's single hit proves that neither the second nor the third request reached it.
        APDL.getInstance().clearCache();
        Outcome third = requestAsset(LOGO_KEY, 1, mBaseUrl + "/logo.png");
        assertEquals(AssetStatus.STATUS_OK_DISK_CACHED, third.status);
        assertArrayEquals(LOGO, third.data);
        assertEquals("image/png", third.contentType);
        assertEquals(1, mLogoHits.get());
    }

    @Test
    public void downloadUrlSendsMethodBodyAndHeaders() {
        Outcome get = download(mBaseUrl + "/echo", HttpMethod.HTTP_GET, null, null);
        assertEquals(200, get.httpStatus);
        assertEquals("GET ", new String(get.data, StandardCharsets.UTF_8));
        // The test never passes Platform, so its presence shows that APDL added its global headers
        // to this request.
        assertEquals("Android", mEchoHeaders.get().getFirst("Platform"));

        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", "secret");
        // A non-ASCII character checks that the body arrives as UTF-8. The given content type and
        // extra header reach the server alongside the global one.
        Outcome post = download(mBaseUrl + "/echo", HttpMethod.HTTP_POST, "{\"a\":\"é\"}", headers);
        assertEquals("POST {\"a\":\"é\"}", new String(post.data, StandardCharsets.UTF_8));
        assertEquals("text/plain", post.contentType);
        Headers received = mEchoHeaders.get();
        assertEquals("application/json", received.getFirst("Content-Type"));
        assertEquals("secret", received.getFirst("X-Token"));
        assertEquals("Android", received.getFirst("Platform"));
    }

    @Test
    public void failuresReachTheErrorCallbacks() throws IOException {
        Outcome asset = requestAsset("acc/proj/missing.png", 1, mBaseUrl + "/missing");
        // A 404 maps to BAD_REQUEST for assets as well as for downloads, and nothing is stored for
        // the failed asset.
        assertEquals(AssetError.BAD_REQUEST, asset.error);
        assertEquals(404, asset.httpStatus);
        assertNull(APDL.getInstance().getStoredAssetPath("acc/proj/missing.png", 1));

        Outcome download = download(mBaseUrl + "/missing", HttpMethod.HTTP_GET, null, null);
        assertEquals(AssetError.BAD_REQUEST, download.error);
        assertEquals(404, download.httpStatus);
        // The error callback of a download still receives the response body.
        assertEquals("not here", new String(download.data, StandardCharsets.UTF_8));

        int closedPort;
        // Binding port 0 and closing the socket gives a port nothing in this test listens on, so
        // the connection is refused. The result is NO_CONNECTION with status 0, since no HTTP
        // response came.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Outcome refused = download("http://127.0.0.1:" + closedPort + "/", HttpMethod.HTTP_GET, null, null);
        assertEquals(AssetError.NO_CONNECTION, refused.error);
        assertEquals(0, refused.httpStatus);
    }

    @Test
    public void requestAssetUsingCallingThreadCallsBackBeforeReturning() {
        final AtomicReference<Outcome> result = new AtomicReference<>();
        // With useSameThread true, both callbacks run on the calling thread, so result is set
        // before the call returns and no looper run is needed. A key and fingerprint not used
        // elsewhere make the status DOWNLOADED.
        APDL.getInstance().requestAssetUsingCallingThread("acc/proj/sync/logo.png", 3, mBaseUrl + "/logo.png",
                HttpMethod.HTTP_GET, false, readyCallback(result, true), errorCallback(result, true), null);

        assertNotNull(result.get());
        assertEquals(AssetStatus.STATUS_OK_DOWNLOADED, result.get().status);
        assertArrayEquals(LOGO, result.get().data);
    }

    private Outcome requestAsset(String assetName, int fingerprint, String url) {
        AtomicReference<Outcome> result = new AtomicReference<>();
        int queueId = APDL.getInstance().requestAsset(assetName, fingerprint, url, HttpMethod.HTTP_GET,
                readyCallback(result, false), errorCallback(result, false), null);
        // requestAsset returns a queue id of at least 1, and the outcome is then awaited
        // separately.
        assertTrue(queueId >= 1);
        return await(result);
    }

    private Outcome download(String url, HttpMethod method, String body, Map<String, String> headers) {
        final AtomicReference<Outcome> result = new AtomicReference<>();
        DownloadReadyCallback ready = new DownloadReadyCallback(mContext) {
            @Override
            public void downloadReady(byte[] data, int httpStatus, String contentType) {
                Outcome o = new Outcome();
                o.data = data;
                o.httpStatus = httpStatus;
                o.contentType = contentType;
                result.set(o);
            }
        };
        DownloadErrorCallback error = new DownloadErrorCallback(mContext) {
            @Override
            public void downloadError(byte[] data, AssetError assetError, String errorMsg, int httpStatus, String contentType) {
                Outcome o = new Outcome();
                o.data = data;
                o.error = assetError;
                o.httpStatus = httpStatus;
                result.set(o);
            }
        };
        // Only a non-null body switches to downloadUrlWithRequestBody, always with the
        // application/json content type.
        if (body == null)
            APDL.getInstance().downloadUrl(url, method, headers, ready, error, null);
        else
            APDL.getInstance().downloadUrlWithRequestBody(url, method, body, "application/json", headers, ready, error, null);
        return await(result);
    }

    private AssetReadyCallback readyCallback(final AtomicReference<Outcome> result, boolean useSameThread) {
        return new AssetReadyCallback(mContext, useSameThread) {
            @Override
            public void assetReady(int queueId, String url, int fingerprint, byte[] data, AssetStatus status, int httpStatus, String contentType) {
                Outcome o = new Outcome();
                o.data = data;
                o.status = status;
                o.httpStatus = httpStatus;
                o.contentType = contentType;
                result.set(o);
            }
        };
    }

    private AssetErrorCallback errorCallback(final AtomicReference<Outcome> result, boolean useSameThread) {
        return new AssetErrorCallback(mContext, useSameThread) {
            @Override
            public void assetError(int queueId, String url, int fp, byte[] data, AssetError error, String errorMsg, int httpStatus, String contentType) {
                Outcome o = new Outcome();
                o.data = data;
                o.error = error;
                o.httpStatus = httpStatus;
                result.set(o);
            }
        };
    }

    /** Runs the main looper, where the callbacks post, until a callback has answered. */
    private static Outcome await(AtomicReference<Outcome> result) {
        // Polls for up to 10 s, idling the main looper between 5 ms sleeps, then fails the test if
        // no callback has set the result.
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no callback within 10 s", result.get());
        return result.get();
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The body length is announced up front, so the response goes out with a fixed
        // Content-Length.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // InputStream.read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
