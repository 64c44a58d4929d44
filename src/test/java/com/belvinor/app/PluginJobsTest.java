/*
 * Calls the preference and launch plugins through the bridge and checks what reaches Android.
 * Robolectric shadows read back the download requests, MediaStore inserts and updates, window
 * colours and started intents. Each test gets a freshly started MainActivity from startApp.
 */
package com.belvinor.app;

import static com.belvinor.app.BridgeCalls.call;
import static com.belvinor.app.BridgeCalls.rejectedCode;
import static com.belvinor.app.BridgeCalls.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Window;

import androidx.core.view.WindowCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    private static final String PREFERENCES = "BelviNorPreferences";
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void startApp() {
        activity = BridgeCalls.start();
        bridge = activity.getBridge();
    }

    @Test
    public void downloadsAreHandedToTheDownloadManager() throws Exception {
        JSONObject apk = resolved(call(bridge, PREFERENCES, "downloadApkUpdate", new JSObject()
            .put("url", "https://updates.example/releases/belvinor-2").put("title", "Update").put("description", "New version")));
        // The APK name is the URL's last path segment plus .apk.
        assertEquals("belvinor-2.apk", apk.getString("fileName"));
        // The returned downloadId is the key under which the shadow DownloadManager recorded the
        // enqueued request.
        DownloadManager.Request request = downloads().getRequest(apk.getLong("downloadId"));
        ShadowDownloadManager.ShadowRequest recorded = shadowOf(request);
        assertEquals(Uri.parse("https://updates.example/releases/belvinor-2"), recorded.getUri());
        assertEquals("Update", recorded.getTitle().toString());
        assertEquals("New version", recorded.getDescription().toString());
        assertEquals("application/vnd.android.package-archive", recorded.getMimeType().toString());
        // The file lands in the public Download folder under the derived name.
        assertTrue(recorded.getDestination().getPath().endsWith("/Download/belvinor-2.apk"));

        JSONObject file = resolved(call(bridge, PREFERENCES, "downloadFileToDownloads", new JSObject()
            .put("url", "https://files.example/a").put("fileName", "reports/may\\1.csv").put("mimeType", "text/csv")));
        recorded = shadowOf(downloads().getRequest(file.getLong("downloadId")));
        // Each / and \ in the requested name becomes an underscore: reports/may\1.csv turns into
        // reports_may_1.csv.
        assertEquals("reports_may_1.csv", file.getString("fileName"));
        assertEquals("text/csv", recorded.getMimeType().toString());
        assertTrue(recorded.getDestination().getPath().endsWith("/Download/reports_may_1.csv"));
        // A URL with no last path segment and no fileName falls back to download.bin.
        assertEquals("download.bin", resolved(call(bridge, PREFERENCES, "downloadFileToDownloads",
            new JSObject().put("url", "https://files.example/"))).getString("fileName"));

        // Without a url the APK download is refused.
        assertEquals("INVALID_ARGS", rejectedCode(call(bridge, PREFERENCES, "downloadApkUpdate", new JSObject())));
    }

    @Test
    public void textIsSavedIntoDocumentsThroughMediaStore() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The shadow resolver is expected to give the first insert row id 1, so an output stream
        // is registered on that URI before the call writes to it.
        Uri expected = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(expected, written);

        JSONObject saved = resolved(call(bridge, PREFERENCES, "saveTextToDocuments", new JSObject()
            .put("fileName", "backup.json").put("data", "{\"games\":[]}")));
        assertEquals(expected.toString(), saved.getString("uri"));
        // The written bytes read back as exactly the data string.
        assertEquals("{\"games\":[]}", written.toString(StandardCharsets.UTF_8.name()));
        // The first insert carries the display name, a JSON MIME type and the Documents/ relative
        // path.
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("backup.json", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/json", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Documents/", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The first update sets IS_PENDING to 0, which makes the row visible to other apps.
        assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues()
            .getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        // A blank file name is refused.
        assertEquals("INVALID_ARGS", rejectedCode(call(bridge, PREFERENCES, "saveTextToDocuments",
            new JSObject().put("fileName", " "))));
    }

    @Test
    public void windowInsetsAndSystemBarColors() throws Exception {
        JSONObject insets = resolved(call(bridge, PREFERENCES, "getSafeAreaInsets", new JSObject()));
        assertEquals("android-window-insets", insets.getString("source"));
        // The host draws no system bars or cutout, so the window's insets are all zero.
        for (String side : new String[] { "top", "right", "bottom", "left" }) {
            assertEquals(0, insets.getInt(side));
        }

        // Colours are hex strings, and each light icon flag sets the light appearance of its bar
        // on the insets controller.
        resolved(call(bridge, PREFERENCES, "setSystemBarColors", new JSObject().put("statusBarColor", "#102030")
            .put("navigationBarColor", "#405060").put("lightStatusBarIcons", true).put("lightNavigationBarIcons", false)));
        Window window = activity.getWindow();
        assertEquals(Color.parseColor("#102030"), window.getStatusBarColor());
        assertEquals(Color.parseColor("#405060"), window.getNavigationBarColor());
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());

        // call is used without resolved because the rejection's message, not its code, is checked.
        JSONObject invalid = call(bridge, PREFERENCES, "setSystemBarColors", new JSObject().put("statusBarColor", "teal-ish"));
        assertEquals("Invalid color format", invalid.getJSONObject("error").getString("message"));
    }

    @Test
    public void installedPackagesAreDetected() throws Exception {
        // The app's own package counts as installed under Robolectric, while the made-up name does
        // not.
        JSONObject result = resolved(call(bridge, "LaunchGame", "getInstalledPackages", new JSObject()
            .put("packageNames", new JSONArray().put(activity.getPackageName()).put("com.madeup.game"))));
        assertTrue(result.getJSONObject("installed").getBoolean(activity.getPackageName()));
        assertFalse(result.getJSONObject("installed").getBoolean("com.madeup.game"));
        assertEquals(1, result.getInt("detectedCount"));

        JSONObject repeated = resolved(call(bridge, "LaunchGame", "getInstalledPackages", new JSObject()
            .put("packageNames", new JSONArray().put(activity.getPackageName()).put(activity.getPackageName()))));
        // A repeated name is counted once.
        assertEquals(1, repeated.getInt("detectedCount"));

        // With no packageNames the result is an empty map and a zero count.
        JSONObject none = resolved(call(bridge, "LaunchGame", "getInstalledPackages", new JSObject()));
        assertEquals(0, none.getJSONObject("installed").length());
        assertEquals(0, none.getInt("detectedCount"));
    }

    @Test
    public void launchStartsTheActivityWithTypedExtras() throws Exception {
        // Numbers cross the bridge as doubles; the expected extras show whole values in int range
        // become Integer, larger whole values such as 5e9 become Long, and fractions stay Double.
        JSObject extras = new JSObject().put("fullscreen", true).put("slot", Double.valueOf(3.0)).put("seed", Double.valueOf(5e9))
            .put("scale", Double.valueOf(2.5)).put("profile", "player one");
        assertTrue(resolved(call(bridge, "LaunchGame", "launch", new JSObject().put("packageName", "com.example.game")
            .put("className", "com.example.game.PlayActivity").put("action", "com.example.game.PLAY").put("extras", extras)))
            .getBoolean("launched"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.game.PlayActivity", intent.getComponent().getClassName());
        assertEquals("com.example.game.PLAY", intent.getAction());
        // Exactly these two flags are set, alongside the named component and action.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        assertEquals(Boolean.TRUE, intent.getExtras().get("fullscreen"));
        assertEquals(3, intent.getExtras().get("slot"));
        assertEquals(5000000000L, intent.getExtras().get("seed"));
        assertEquals(2.5, intent.getExtras().get("scale"));
        assertEquals("player one", intent.getExtras().get("profile"));

        // A package name alone is not enough to launch.
        assertEquals("INVALID_ARGS", rejectedCode(call(bridge, "LaunchGame", "launch",
            new JSObject().put("packageName", "com.example.game"))));
    }

    private ShadowDownloadManager downloads() {
        // Shadow of the system DownloadManager, used to look up enqueued requests by id.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
