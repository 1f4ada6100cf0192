package com.garsatro.apdk.location;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.garsatro.apdk.ProjectTestCase;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.jsapi.APGlobalAPI;
import com.garsatro.start.AppStart;
import com.rollbar.android.Rollbar;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.mozilla.javascript.Context;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app as it starts (Application, AppLaunchActivity, ProjectActivity) against the API
 * stand-in of {@link ProjectTestCase}, whose released project branenor/ruqya ("Ruqya") gets the
 * snapshot src/test/resources/location/any.json: pages "home" (launch) and "news" of section
 * "Main", tracking ids UA-1-1 and UA-2-2. A local server on 127.0.0.1 takes webhooks and Rollbar
 * items (Rollbar posts there, not to its own server): every request is kept.
 */
public abstract class RunningAppTestCase extends ProjectTestCase {
    /** A request the local server received. */
    protected static class Request {
        public String method;
        public String path;
        public String contentType;
        public String body;
    }

    protected final LinkedBlockingQueue<Request> mRequests = new LinkedBlockingQueue<>();
    protected HttpServer mHookServer;
    protected String mServerUrl;
    protected ProjectActivity mActivity;

    @Before
    public void startHookServer() throws Exception {
        // The snapshot is written before any app starts, so every test of this class loads the
        // same released project.
        write("accounts/branenor/projects/ruqya/snapshots/snap1/any.json",
                Files.readAllBytes(Paths.get("src/test/resources/location/any.json")));
        // Port 0 lets the system pick a free port, so runs never clash on a fixed one. The real
        // port is read back once the server has started.
        mHookServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHookServer.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The body is read in full before answering, so the request is complete when it
            // reaches the queue.
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            mRequests.add(request);
            // A length of -1 sends no response body. Closing the exchange ends it, so the client's
            // post returns.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mHookServer.start();
        mServerUrl = "http://127.0.0.1:" + mHookServer.getAddress().getPort();
        // This can only be set after start(), when the port is known. Rollbar's posts then arrive
        // under the path "/rollbar/", which is the path the tests wait for.
        Rollbar.setEndpoint(mServerUrl + "/rollbar/");
    }

    @After
    public void stopHookServer() {
        // stop(0) does not wait for open exchanges, so a test never hangs on teardown.
        mHookServer.stop(0);
    }

    /** Starts the app at a page ("" for the launch page) and waits until it shows. */
    protected ProjectActivity startApp(String pageId) throws InterruptedException {
        mActivity = AppStart.startApp(mServer.getApiHost(), pageId);
        assertNotNull("page shown", AppStart.waitForPage(mActivity));
        return mActivity;
    }

    /** Runs JavaScript in the app's Rhino scope and answers its value as a string. */
    protected static String rhino(String script) {
        APGlobalAPI api = APGlobalAPI.getInstance();
        return Context.toString(api.getContext().evaluateString(api.getScope(), script, "test", 1, null));
    }

    /** Runs the main looper until the Rhino expression is no longer undefined, and answers it. */
    protected static String awaitRhino(final String expression) throws Exception {
        // The expression is evaluated once more after the wait, so it must give the same value
        // twice and change nothing.
        waitFor(expression, () -> !"undefined".equals(rhino(expression)));
        return rhino(expression);
    }

    /** Answers the next request the local server receives for this path (10 s at most). */
    protected Request nextRequest(String path) throws InterruptedException {
        // Each pass idles the main looper so that work posted there, such as sending the request,
        // can run. The short poll keeps those idles frequent.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Request request = mRequests.poll(10, TimeUnit.MILLISECONDS);
            // A request for another path is dropped, not put back. A later call for that path will
            // not see it.
            if (request != null && request.path.equals(path)) {
                return request;
            }
        }
        throw new AssertionError("no request for " + path + " within 10 s");
    }

    /** Waits until the app has posted this many notifications, and answers them, oldest first. */
    protected static List<Notification> awaitNotifications(int count) throws Exception {
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // ">=" means extra notifications do not stall the wait. The list returned may hold more
        // than count.
        waitFor(count + " notifications", () -> shadowOf(manager).size() >= count);
        return shadowOf(manager).getAllNotifications();
    }
}
