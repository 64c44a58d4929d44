/*
 * Starts MainActivity under Robolectric, calls plugin methods by name through its bridge and waits
 * for the answer, then unwraps resolved or rejected responses; it also serves fixed bodies from a
 * loopback HTTP server.
 */
package com.belvinor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Starts MainActivity and calls its plugins through the bridge, as the web side does. */
final class BridgeCalls {
    private BridgeCalls() {}

    static MainActivity start() {
        // setup() drives the activity through create, start and resume, so its bridge and plugins
        // exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static JSONObject call(Bridge bridge, String plugin, String method, JSObject options) throws Exception {
        CompletableFuture<JSObject> response = new CompletableFuture<>();
        bridge.callPluginMethod(plugin, method, options, response::complete);
        // The future completes whenever the plugin answers, on any thread; the 30 s limit turns a
        // call that never answers into a TimeoutException rather than a hung test.
        return response.get(30, TimeUnit.SECONDS);
    }

    static JSONObject resolved(JSONObject response) throws Exception {
        // The whole response is the assertion message, so a failure shows what came back.
        assertTrue(response.toString(), response.getBoolean("success"));
        return response.getJSONObject("data");
    }

    static String rejectedCode(JSONObject response) throws Exception {
        assertFalse(response.toString(), response.getBoolean("success"));
        // An error without a code yields an empty string.
        return response.getJSONObject("error").optString("code", "");
    }

    /** A loopback HTTP server answering each path with its body, and 404 elsewhere. */
    static HttpServer serve(Map<String, byte[]> bodies) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 sends headers with no body, as the 404 needs.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
