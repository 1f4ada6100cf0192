package com.garsatro.apdk.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garsatro.apdk.ProjectTestCase;
import com.garsatro.apdk.models.ProjectListResponse;
import com.sun.net.httpserver.HttpServer;

import org.jetbrains.annotations.Nullable;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Logging in lists the account's projects; the session keeps credentials, dev mode and API host.
 * Alone in its class: GarsaTroSession is a singleton that keeps the preferences of the first test
 * of the process, and this test reads them back.
 */
public class GarsaTroSessionTest extends ProjectTestCase {

    @Test
    public void logInListsTheProjectsAndTheSessionStoresCredentialsOnlyForAutoLogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GarsaTroSession session = GarsaTroSession.getInstance();
        // dev mode and the API host are read back after a restart, and the API is built on them
        assertEquals(mServer.getApiHost(), new GarsaTroSession(app).getApiHost());
        GarsaTroAPI.init(app);
        // The API host is the session's host with "/api/2/" appended.
        assertEquals(mServer.getApiHost() + "/api/2/", GarsaTroAPI.getInstance().getApiHost());

        // autoLogin is false here, and the account "stale" is replaced by the one the login
        // answers.
        session.storeCredentials("owner@vendor.example", "secret", "stale", false, "mix");
        assertEquals("mix", session.getMixPanelId());
        final ProjectListResponse[] list = new ProjectListResponse[1];
        GarsaTroAPI.getInstance().getAccountAndProjectList(new JsonDownloadReady<ProjectListResponse>() {
            @Override
            public void onResponse(@Nullable ProjectListResponse response) {
                list[0] = response;
            }
        }, null);
        waitFor("the project list", () -> list[0] != null);

        assertTrue(list[0].getSuccess());
        assertEquals(1, list[0].getProjects().size());
        assertEquals(RELEASED, list[0].getProjects().get(0).getProjectId());
        assertEquals(ACCOUNT, session.getAccountId());
        // Without autoLogin, neither the password nor the account id is kept across a restart.
        GarsaTroSession restarted = new GarsaTroSession(app);
        assertNull(restarted.getPass());
        assertNull(restarted.getAccountId());

        // With autoLogin, email, account and the MixPanel id are kept across a restart. The
        // password is kept only in memory.
        session.storeCredentials("owner@vendor.example", "secret", ACCOUNT, true, "mix");
        restarted = new GarsaTroSession(app);
        assertEquals("owner@vendor.example", restarted.getEmail());
        assertNull("the password is not stored", restarted.getPass());
        assertEquals("secret", session.getPass());
        assertEquals(ACCOUNT, restarted.getAccountId());
        assertEquals("mix", restarted.getMixPanelId());

        // a login answer that is no JSON still answers the caller
        HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notJson.createContext("/", exchange -> {
            byte[] body = "<html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notJson.start();
        final boolean[] answered = new boolean[1];
        try {
            GarsaTroAPI.getInstance().setApiHost("http://127.0.0.1:" + notJson.getAddress().getPort());
            GarsaTroAPI.getInstance().getAccountAndProjectList(new JsonDownloadReady<ProjectListResponse>() {
                @Override
                public void onResponse(@Nullable ProjectListResponse response) {
                    // Only a null response counts as answered. Anything else leaves the wait to
                    // run out.
                    answered[0] = response == null;
                }
            }, null);
            waitFor("the answer to a login that is no JSON", () -> answered[0]);
        } finally {
            notJson.stop(0);
        }

        // dev mode starts on the default host; without dev mode the default host is used
        session.setDevMode(true);
        assertEquals("https://api.service.example", session.getApiHost());
        session.setDevMode(false);
        // With dev mode off, the host set here is not used, both now and after a restart.
        session.setApiHost(mServer.getApiHost());
        assertEquals("https://api.service.example", session.getApiHost());
        assertEquals("https://api.service.example", new GarsaTroSession(app).getApiHost());
    }
}
