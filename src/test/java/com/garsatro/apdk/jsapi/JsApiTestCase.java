package com.garsatro.apdk.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apistub.ApiStubServer;
import com.rollbar.android.Rollbar;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app as it starts (its Application, with Rhino set up by APGlobalAPI) and opens the test
 * project from the GarsaTro API stand-in: its launch page "home" has the web layer "web" (loaded on
 * enter, unloaded on leave) and the rectangle "box"; the page "second" has the rectangle "panel".
 * A second local server answers httpReq, webhooks and Rollbar: /echo answers the request as JSON,
 * /text plain text, /fail a JSON error 500; every request is kept in {@link #mRequests}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public abstract class JsApiTestCase {
    /** A request received by the local server. */
    protected static class Request {
        /**
         * Filled on the server's handler thread before the request is queued; the test thread
         * reads it only after taking it from mRequests.
         */
        String method;
        String uri;
        Headers headers;
        String body;
    }

    /**
     * A blocking queue, as the HttpServer thread adds while the test thread polls. nextRequest
     * drops every request it passes over.
     */
    protected final LinkedBlockingQueue<Request> mRequests = new LinkedBlockingQueue<>();
    protected ApiStubServer mApi;
    protected HttpServer mServer;
    protected String mServerUrl;
    protected ProjectActivity mActivity;

    @Before
    public void startServers() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not clash.
        mApi = new ApiStubServer(new File("src/test/resources/jsapi"), 0);
        mApi.start();
        // The session and API are singletons that outlive one test, so each test points both at
        // this test's stub before a project opens.
        GarsaTroSession.getInstance().setDevMode(true);
        GarsaTroSession.getInstance().setApiHost(mApi.getApiHost());
        GarsaTroAPI.getInstance().setApiHost(mApi.getApiHost());

        // Bound to loopback only. Port 0 picks a free port, and a backlog of 0 takes the system
        // default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" catches every path. The request is queued before the answer is sent,
        // so nextRequest sees it even when the app ignores the answer.
        mServer.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            request.body = read(exchange.getRequestBody());
            mRequests.add(request);
            String path = exchange.getRequestURI().getPath();
            // /fail answers 500 with a JSON body, /text answers plain text, and every other path
            // echoes the request as JSON.
            int status = path.equals("/fail") ? 500 : 200;
            String type = path.equals("/text") ? "text/plain" : "application/json";
            String answer = path.equals("/text") ? "plain text" : path.equals("/fail") ? "{\"reason\":\"broken\"}"
                    : echo(request);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is the UTF-8 byte count, not the character count, so non-ASCII answers
            // are not cut short.
            exchange.sendResponseHeaders(status, bytes.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
        // The port is read back after start, since port 0 was asked for.
        mServerUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // Rollbar reports go to the local server, so they arrive in mRequests like any other
        // request.
        if (Rollbar.isInit()) {
            Rollbar.setEndpoint(mServerUrl + "/rollbar/");
        }
    }

    @After
    public void stopServers() {
        // stop(0) waits for no open exchange.
        mApi.stop();
        mServer.stop(0);
    }

    /** Opens the test project at its launch page (Rhino has its AP.data), whose web layer has loaded and got the embed script. */
    protected void openProject() {
        // The extras that ProjectActivity reads to open the unreleased test project.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class)
                .putExtra("account", "acc1").putExtra("projectId", "proj1").putExtra("isReleased", false);
        mActivity = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        // Both conditions are needed: the page id can be set before the layout holds the web
        // layer.
        waitFor("the launch page", () -> "home".equals(mActivity.getCurrentPageId()) && findWebView(mActivity.getWindow().getDecorView()) != null);
        assertEquals("proj1 home", rhino("AP.data.projectId + ' ' + AP.data.launchPage"));
        // Robolectric never finishes a page load by itself, so the embed script would never be
        // injected.
        finishPageLoad();
    }

    /** Ends the web layer's page load as the WebView would: onPageFinished, where the layer injects the embed script. */
    protected void finishPageLoad() {
        WebView webView = findWebView(mActivity.getWindow().getDecorView());
        assertNotNull("web layer", webView);
        // Content loaded after onPageFinished would start a new window (see RhinoWebView) and drop
        // the injected script, so the load must come first.
        waitFor("the web layer's content", () -> web().getLastLoadDataWithBaseURL() != null);
        web().getWebViewClient().onPageFinished(webView, "about:blank");
        // Runs the work that onPageFinished posts to the main looper.
        idle();
        assertEquals("function home", web().run("typeof ap.apiCall + ' ' + ap.data.pageId"));
    }

    /** The web layer of the launch page. */
    protected RhinoWebView web() {
        return Shadow.extract(findWebView(mActivity.getWindow().getDecorView()));
    }

    /** Runs JavaScript in the app's Rhino scope and answers its value as a string. */
    protected String rhino(String script) {
        APGlobalAPI api = APGlobalAPI.getInstance();
        // Context.toString turns undefined into "undefined", which hasValue relies on.
        return Context.toString(api.getContext().evaluateString(api.getScope(), script, "test", 1, null));
    }

    /** Runs the main looper until the Rhino expression evaluates to something other than undefined, and answers it. */
    protected String awaitRhino(final String expression) {
        waitFor(expression, () -> hasValue(() -> rhino(expression)));
        return rhino(expression);
    }

    /** Runs the main looper until the page expression evaluates to something other than undefined, and answers it. */
    protected String awaitWeb(final String expression) {
        waitFor(expression, () -> hasValue(() -> web().run(expression)));
        return web().run(expression);
    }

    private static boolean hasValue(Callable<String> expression) {
        try {
            // An exception, such as a ReferenceError for a name not yet declared, counts as no
            // value yet, so polling goes on.
            return !"undefined".equals(expression.call());
        } catch (Exception e) {
            return false;
        }
    }

    /** Answers the next request the local server receives for a path starting with this one. */
    protected Request nextRequest(String path) throws InterruptedException {
        // Polls every 10 ms so the deadline is checked. The match is on the raw URI including its
        // query, and unmatched requests are discarded.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Request request = mRequests.poll(10, TimeUnit.MILLISECONDS);
            if (request != null && request.uri.startsWith(path)) {
                return request;
            }
        }
        throw new AssertionError("no request for " + path + " within 10 s");
    }

    protected static void idle() {
        // The main looper is paused: posted work runs only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where the app posts its work, until the condition holds (10 s at most). */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Idles before checking, so a condition met by pending work returns without
                // sleeping.
                idle();
                if (condition.call()) {
                    return;
                }
                // The deadline is checked after the condition, so a condition that holds on the
                // last pass still succeeds.
                if (System.currentTimeMillis() > deadline) {
                    fail("waited 10 s for " + what);
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first in child order, answering the first WebView found.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String echo(Request request) {
        try {
            // The callbacks in the tests read method, the full URI with its query, and the body.
            return new JSONObject().put("method", request.method).put("uri", request.uri).put("body", request.body).toString();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read answers -1 at the end and never 0 for a non-empty buffer, so > 0 ends only at the
        // end of the stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
