/*
 * Checks the bridge's native HTTP call against a local server. Each request carries a callback id.
 * The reply arrives as a script calling PlatformInterface._invokeCallback with a URI-encoded JSON
 * object holding error, code, body or errorDescription. answer shapes the server's replies so the
 * tests can see what the bridge sent, and result polls the recorded scripts for the matching
 * callback. A fresh server runs for each test.
 */
package com.valdanex.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NativeHttpTest extends AppTestBase {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        pageReady();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** GET: the X-Token header back; POST: the body back; /missing: 404; answers are UTF-8 JSON without a charset. */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[1024];
            // The whole request body is read before answering; the loop ends when read returns -1
            // at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) requestBody.write(buffer, 0, n);
        }
        // The comparison is case-sensitive, so the lowercase 'post' request in the first test only
        // gets 'posted' back if the bridge sends it as POST.
        String text = exchange.getRequestMethod().equals("POST")
                ? "posted " + requestBody.toString("UTF-8")
                : "token " + exchange.getRequestHeaders().getFirst("X-Token") + " 21°C";
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is the byte count, not the character count: the degree sign takes two bytes
        // in UTF-8.
        exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Waits for the callback and gives the JSON the page decodes from it. */
    private JSONObject result(String id) throws Exception {
        // The payload lies between this prefix and the closing "');" and is URI-decoded before
        // parsing, so a token containing a single quote, as in the first test, still arrives
        // intact.
        String prefix = "PlatformInterface._invokeCallback('" + id + "', '";
        // Polls every 20 ms for up to 10 s; on timeout the failure shows the last script seen.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String script = lastScript();
            if (script != null && script.startsWith(prefix)) {
                return new JSONObject(Uri.decode(script.substring(prefix.length(), script.length() - "');".length())));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no callback " + id + "; last: " + lastScript());
    }

    @Test
    public void getAndPostReturnCodeAndBody() throws Exception {
        // The header JSON maps X-Token to a value with parentheses and a quote, which the server
        // echoes back in the body.
        bridge.nativeHTTPRequest("g", "GET", base + "/status", "{\"X-Token\":\"abc(1)'\"}", "");
        JSONObject get = result("g");
        assertFalse(get.getBoolean("error"));
        assertEquals(200, get.getInt("code"));
        assertEquals("token abc(1)' 21°C", get.getString("body"));

        bridge.nativeHTTPRequest("p", "post", base + "/schedule", "{}", "{\"setpoint\":21.5}");
        JSONObject post = result("p");
        assertEquals(200, post.getInt("code"));
        assertEquals("posted {\"setpoint\":21.5}", post.getString("body"));
    }

    @Test
    public void httpErrorStatusIsAnAnswerButUnsupportedMethodAndNoServerAreErrors() throws Exception {
        // A 404 still counts as an answer: error is false and the status code is passed through.
        bridge.nativeHTTPRequest("m", "GET", base + "/missing", "{}", "");
        JSONObject missing = result("m");
        assertFalse(missing.getBoolean("error"));
        assertEquals(404, missing.getInt("code"));

        bridge.nativeHTTPRequest("u", "PUT", base + "/status", "{}", "");
        JSONObject unsupported = result("u");
        assertTrue(unsupported.getBoolean("error"));
        assertEquals("Unsupported HTTP method: PUT", unsupported.getString("errorDescription"));

        // With the server stopped the connection fails, which is reported as an error rather than
        // a code.
        server.stop(0);
        bridge.nativeHTTPRequest("d", "GET", base + "/status", "{}", "");
        assertTrue(result("d").getBoolean("error"));
    }
}
