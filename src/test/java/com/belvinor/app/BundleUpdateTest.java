/*
 * Drives bundle updates through the BelviNorPreferences plugin against a loopback server: fetching
 * a manifest, staging a zip, activating it and seeing a newly started activity serve it again. It
 * also covers the rejection codes for missing arguments, HTTP errors and a bundle without a root
 * index.html.
 */
package com.belvinor.app;

import static com.belvinor.app.BridgeCalls.call;
import static com.belvinor.app.BridgeCalls.rejectedCode;
import static com.belvinor.app.BridgeCalls.resolved;
import static com.belvinor.app.BridgeCalls.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleUpdateTest {
    private static final String PLUGIN = "BelviNorPreferences";
    private HttpServer server;

    @Before
    public void serveBundles() throws Exception {
        // bundle.zip has index.html at its root; no-index.zip holds it only under app/, which
        // staging refuses.
        server = BridgeCalls.serve(Map.of(
            "/manifest.json", "{\"version\":\"2.0.0\",\"bundleUrl\":\"/bundle.zip\"}".getBytes(StandardCharsets.UTF_8),
            "/bundle.zip", zip("index.html", "assets/app.js"),
            "/no-index.zip", zip("app/index.html")));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void manifestIsFetched() throws Exception {
        Bridge bridge = BridgeCalls.start().getBridge();
        JSONObject manifest = resolved(call(bridge, PLUGIN, "fetchBundleUpdateManifest",
            new JSObject().put("manifestUrl", url(server, "/manifest.json"))));
        assertEquals("2.0.0", manifest.getString("version"));
    }

    @Test
    public void stagedBundleIsActivatedAndServedAgainAfterARestart() throws Exception {
        Bridge bridge = BridgeCalls.start().getBridge();
        JSONObject staged = resolved(call(bridge, PLUGIN, "stageBundleUpdate", new JSObject()
            .put("bundleUrl", url(server, "/bundle.zip")).put("version", "2.0.0").put("nativeFingerprint", "fp-1")))
            .getJSONObject("staged");
        // The staged record carries the unpacked folder plus the version and fingerprint passed
        // in; the nested asset shows unpacking created its parent folder.
        String path = staged.getString("path");
        assertEquals("2.0.0", staged.getString("version"));
        assertEquals("fp-1", staged.getString("nativeFingerprint"));
        assertTrue(new File(path, "assets/app.js").isFile());

        JSONObject state = resolved(call(bridge, PLUGIN, "activateBundleUpdate", new JSObject()));
        assertTrue(state.getBoolean("activated"));
        assertEquals(path, bridge.getServerBasePath());
        assertEquals(path, state.getString("serverBasePath"));
        assertEquals("2.0.0", state.getJSONObject("active").getString("version"));
        // Activation clears the staged record, whose keys then read back as empty strings.
        assertEquals("", state.getJSONObject("staged").getString("path"));

        // A second activity starts from the saved preferences alone, so the active path must be
        // applied again without any call.
        Bridge restarted = BridgeCalls.start().getBridge();
        assertEquals(path, restarted.getServerBasePath());
        assertEquals("fp-1", resolved(call(restarted, PLUGIN, "getBundleUpdateState", new JSObject()))
            .getJSONObject("active").getString("nativeFingerprint"));
    }

    @Test
    public void failuresAreRejectedWithTheirCodes() throws Exception {
        Bridge bridge = BridgeCalls.start().getBridge();
        assertEquals("INVALID_ARGS", rejectedCode(call(bridge, PLUGIN, "stageBundleUpdate", new JSObject())));
        assertEquals("INVALID_ARGS", rejectedCode(call(bridge, PLUGIN, "fetchBundleUpdateManifest", new JSObject())));
        // /missing.json is not served, so the 404 comes back as MANIFEST_FETCH_FAILED.
        assertEquals("MANIFEST_FETCH_FAILED", rejectedCode(call(bridge, PLUGIN, "fetchBundleUpdateManifest",
            new JSObject().put("manifestUrl", url(server, "/missing.json")))));
        assertEquals("BUNDLE_STAGE_FAILED", rejectedCode(call(bridge, PLUGIN, "stageBundleUpdate",
            new JSObject().put("bundleUrl", url(server, "/no-index.zip")))));
        // The failed stage created bundles/ with its own bundle_ folder, then deleted only the
        // latter, so the directory exists and is empty.
        assertEquals(0, new File(bridge.getActivity().getFilesDir(), "bundles").list().length);

        JSONObject state = resolved(call(bridge, PLUGIN, "activateBundleUpdate", new JSObject()));
        assertFalse(state.getBoolean("activated"));
        // Nothing was activated, so the bridge's base path is still null, which getState reports
        // as an empty string.
        assertEquals("", state.getString("serverBasePath"));
    }

    /**
     * Each entry holds an HTML comment naming it, enough for the index and asset checks.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("<!-- " + name + " -->").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
