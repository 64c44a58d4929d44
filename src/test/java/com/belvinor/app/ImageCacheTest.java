/*
 * Exercises fetchImage and clearImageCache on PNGs served from loopback. It covers scaling to a
 * profile size, the dominant colour and reuse of a cached file. It also checks that screenshots
 * stay uncached, that bad fetches are rejected, and that cached files can be removed by group or
 * all at once.
 */
package com.belvinor.app;

import static com.belvinor.app.BridgeCalls.call;
import static com.belvinor.app.BridgeCalls.rejectedCode;
import static com.belvinor.app.BridgeCalls.resolved;
import static com.belvinor.app.BridgeCalls.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode runs real Bitmap encoding, decoding and pixel reads, which the size and
 * colour checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {
    private static final String PLUGIN = "BelviNorPreferences";
    private HttpServer server;
    private Bridge bridge;

    @Before
    public void serveImages() throws Exception {
        server = BridgeCalls.serve(Map.of(
            "/large.png", png(1000, 600),
            "/small.png", png(50, 40),
            "/text.png", "not an image".getBytes()));
        bridge = BridgeCalls.start().getBridge();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void fetchImageScalesDownCachesAndKeepsScreenshotsUncached() throws Exception {
        JSONObject first = fetch(new JSObject().put("url", url(server, "/large.png")).put("profile", "boxart").put("variant", "s"));
        File file = new File(first.getString("path"));
        assertEquals(bridge.getActivity().getCacheDir(), file.getParentFile());
        assertTrue(file.getName().startsWith("thumb_"));
        // The boxart s size, 240 by 360, is reported, while the stored JPEG keeps the source
        // shape: 1000x600 scaled by 0.24 is 240x144.
        assertEquals(240, first.getInt("width"));
        assertEquals(360, first.getInt("height"));
        assertFalse(first.getBoolean("isCached"));
        int dominant = Color.parseColor(first.getString("colorHex"));
        // Nine tenths of the source is red, so the dominant colour must be close to pure red.
        assertTrue(first.getString("colorHex"), Color.red(dominant) > 0xE0 && Color.green(dominant) < 0x20 && Color.blue(dominant) < 0x20);
        assertSize(file, 240, 144);

        JSONObject again = fetch(new JSObject().put("url", url(server, "/large.png")).put("profile", "boxart").put("variant", "s"));
        // The same URL, profile and variant return the file already written, flagged as cached.
        assertTrue(again.getBoolean("isCached"));
        assertEquals(file.getPath(), again.getString("path"));

        // A 50x40 source is not enlarged to the xl size: 420 by 630 is reported but the file stays
        // 50x40.
        JSONObject fallback = fetch(new JSObject().put("url", url(server, "/small.png")).put("profile", "boxart").put("variant", "xl"));
        assertEquals(420, fallback.getInt("width"));
        assertEquals(630, fallback.getInt("height"));
        assertSize(new File(fallback.getString("path")), 50, 40);

        JSObject sized = new JSObject().put("url", url(server, "/large.png")).put("profile", "boxart").put("width", 100).put("height", 100);
        // Explicit width and height bound the image: 1000x600 scaled by 0.1 fits 100x100 as
        // 100x60.
        assertSize(new File(fetch(sized).getString("path")), 100, 60);

        JSObject screenshot = new JSObject().put("url", url(server, "/large.png")).put("category", "screenshot");
        JSONObject shot = fetch(screenshot);
        JSONObject shotAgain = fetch(screenshot);
        // A screenshot is written as a tmp_ file, gets a new path on the second fetch and is not
        // reported as cached.
        assertTrue(new File(shot.getString("path")).getName().startsWith("tmp_"));
        assertFalse(shotAgain.getBoolean("isCached"));
        assertNotEquals(shot.getString("path"), shotAgain.getString("path"));
    }

    @Test
    public void fetchImageRejectsMissingUrlsAndBodiesThatAreNoImages() throws Exception {
        assertEquals("INVALID_ARGS", rejectedCode(call(bridge, PLUGIN, "fetchImage", new JSObject())));
        // A 404 and a body that does not decode as an image fail with the same code.
        assertEquals("IMAGE_FETCH_FAILED", rejectedCode(call(bridge, PLUGIN, "fetchImage", new JSObject().put("url", url(server, "/missing.png")))));
        assertEquals("IMAGE_FETCH_FAILED", rejectedCode(call(bridge, PLUGIN, "fetchImage", new JSObject().put("url", url(server, "/text.png")))));
    }

    @Test
    public void clearImageCacheRemovesOneGroupOrEveryCachedImage() throws Exception {
        File inGroup = new File(fetch(new JSObject().put("url", url(server, "/small.png")).put("cacheGroup", "My Group!")).getString("path"));
        File inOther = new File(fetch(new JSObject().put("url", url(server, "/small.png")).put("cacheGroup", "other")).getString("path"));
        File unrelated = new File(bridge.getActivity().getCacheDir(), "notes.txt");
        assertTrue(unrelated.createNewFile());
        // The group shows up in the file name as mygroup after the thumb_ prefix.
        assertTrue(inGroup.getName().startsWith("thumb_mygroup_"));

        // Clearing one group removes only its file.
        assertEquals(1, resolved(call(bridge, PLUGIN, "clearImageCache", new JSObject().put("cacheGroup", "My Group!"))).getInt("removed"));
        assertFalse(inGroup.exists());
        assertTrue(inOther.exists());

        // Without a group the remaining cached image goes, one file here since the group's is
        // already gone, while notes.txt in the same directory stays.
        assertEquals(1, resolved(call(bridge, PLUGIN, "clearImageCache", new JSObject())).getInt("removed"));
        assertFalse(inOther.exists());
        assertTrue(unrelated.exists());
    }

    private JSONObject fetch(JSObject options) throws Exception {
        return resolved(call(bridge, PLUGIN, "fetchImage", options));
    }

    private static void assertSize(File jpeg, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(jpeg.getPath());
        // Width and height are compared as one string so a failure shows both.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** Red, with a blue band along the top that covers a tenth of the image. */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // height / 10 rows are painted blue, e.g. 60 of 600 or 4 of 40.
        for (int y = 0; y < height / 10; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}
