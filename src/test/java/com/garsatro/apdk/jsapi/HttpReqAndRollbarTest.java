/*
 * Sends httpReq calls from the Rhino context and from a web layer to the local echo server. It
 * checks what the server received and what the callback got back, including the HMAC header, an
 * error status and a refused connection. The Rollbar test sends setPerson and log from a web
 * layer, then reads the local server's requests until the log item arrives.
 */
package com.garsatro.apdk.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * httpReq (through APDL, against the local server) and the web layers' Rollbar messages (Rollbar
 * posting to the local server).
 */
public class HttpReqAndRollbarTest extends JsApiTestCase {

    @Test
    public void httpReqSendsMethodDataHeadersAndHash() throws Exception {
        openProject();
        rhino("var get; ap.apiCall('httpReq', {url: '" + mServerUrl + "/echo', data: {q: 'a b'}, headers: {'X-Token': 'secret'}},"
                + " function (r) { get = r.response; });");
        // A GET carries data as a query string; the space in 'a b' is form-encoded as a plus.
        assertEquals("GET /echo?q=a+b", awaitRhino("get.method + ' ' + get.uri"));
        assertEquals("secret", nextRequest("/echo").headers.getFirst("X-Token"));

        web().runOnBridgeThread("ap.apiCall('httpReq', {url: '" + mServerUrl + "/echo', method: 'POST', data: {name: 'Ann'},"
                + " options: {hashSecret: 'key', hashHeader: 'X-Hash'}}, function (r) { window.post = r.response; });");
        assertEquals("POST {\"name\":\"Ann\"}", awaitWeb("post.method + ' ' + post.body"));
        Request post = nextRequest("/echo");
        assertEquals("application/json", post.headers.getFirst("Content-Type"));
        // Recomputes HMAC-SHA256 over the exact body the server received, keyed with hashSecret;
        // the X-Hash header must hold this value Base64-encoded.
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec("key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertEquals(Base64.getEncoder().encodeToString(hmac.doFinal(post.body.getBytes(StandardCharsets.UTF_8))),
                post.headers.getFirst("X-Hash"));

        rhino("var put; ap.apiCall('httpReq', {url: '" + mServerUrl + "/echo', method: 'PUT', data: 'v=1'}, function (r) { put = r.response; });");
        // A string data value is sent as the body as it stands, "v=1", not wrapped as JSON.
        assertEquals("PUT v=1", awaitRhino("put.method + ' ' + put.body"));
        web().runOnBridgeThread("ap.apiCall('httpReq', {url: '" + mServerUrl + "/echo?id=7', method: 'DELETE'}, function (r) { window.del = r.response; });");
        assertEquals("DELETE /echo?id=7", awaitWeb("del.method + ' ' + del.uri"));
        rhino("var text; ap.apiCall('httpReq', {url: '" + mServerUrl + "/text'}, function (r) { text = r.response; });");
        assertEquals("plain text", awaitRhino("text"));
    }

    @Test
    public void httpReqAnswersErrorsWithTheirStatus() throws Exception {
        openProject();
        rhino("var failed; ap.apiCall('httpReq', {url: '" + mServerUrl + "/fail'}, function (r) { failed = r; });");
        assertEquals("500 broken", awaitRhino("failed.error + ' ' + failed.response.reason"));

        int closedPort;
        // Binds a free port and closes the socket at once, so nothing is listening there when
        // httpReq connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        web().runOnBridgeThread("ap.apiCall('httpReq', {url: 'http://127.0.0.1:" + closedPort + "/'}, function (r) { window.refused = r; });");
        // A failed connection is reported as error -1 with a string response, rather than an HTTP
        // status.
        assertEquals("-1", awaitWeb("refused.error"));
        assertEquals("string", web().run("typeof refused.response"));
    }

    @Test
    public void rollbarSetPersonAndLogReachRollbar() throws Exception {
        openProject();
        web().runOnBridgeThread("ap.apiCall('rollbar.setPerson', {id: 'u7', user: 'ann', email: 'ann@example.com'});"
                + " ap.apiCall('rollbar.log', {level: 'warning', message: 'checkout failed'});");
        Request item;
        // Other requests may reach the Rollbar path first, so requests are read until one carries
        // the logged message.
        do {
            item = nextRequest("/rollbar/");
        } while (!item.body.contains("checkout failed"));
        assertTrue(item.body, item.body.contains("\"level\":\"warning\""));
        // The (?s) flag lets .* span newlines; the person object must carry the id given to
        // setPerson, and the email must appear in the body.
        assertTrue(item.body, item.body.matches("(?s).*\"person\":\\{[^}]*\"id\":\"u7\".*") && item.body.contains("ann@example.com"));
    }
}
