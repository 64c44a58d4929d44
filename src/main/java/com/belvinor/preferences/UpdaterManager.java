/*
 * Moves a downloaded web bundle through two records, staged and active, kept in a private
 * SharedPreferences file. stageBundleFromUrl unpacks a zip from HTTP into a new folder under the
 * files directory and records it as staged. activateBundleBasePath turns that record into the
 * active one and points the bridge at its folder. applyInstalledBundleOnLoad points the bridge at
 * the active folder again on a later start. Each record is three string keys prefixed by its slot
 * name, and a slot's folder is deleted only when a newer bundle takes its place.
 */
package com.belvinor.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Live update of the web app: a bundle is downloaded and unpacked (staged), then activated, and the
 * bridge serves the active bundle's folder from then on, also after a restart.
 */
public class UpdaterManager {

    /**
     * openConnection uses these for every request: 15 s to connect and 20 s of silence while
     * reading before the call fails.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 15000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 20000;

    private static final String PREFS_NAME = "belvinor_bundle_updates";
    /**
     * Slot names serve both as keys of the JSON from getState and as prefixes of preference keys,
     * such as active_path and staged_version.
     */
    private static final String ACTIVE = "active";
    private static final String STAGED = "staged";

    private final Context context;
    private final Bridge bridge;
    private final SharedPreferences prefs;

    public UpdaterManager(Context context, Bridge bridge) {
        // The application context is kept, so the manager holds no reference to the activity that
        // created it.
        this.context = context.getApplicationContext();
        this.bridge = bridge;
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void applyInstalledBundleOnLoad() {
        String activePath = prefs.getString(ACTIVE + "_path", "");
        // With no active record the bridge keeps whatever base path it already has.
        if (activePath.isEmpty()) {
            return;
        }

        // A record whose folder is gone is dropped, so the bundle that ships in the APK is served.
        if (new File(activePath, "index.html").isFile()) {
            bridge.setServerBasePath(activePath);
        } else {
            clearRecord(ACTIVE);
        }
    }

    public JSObject getState() {
        String serverBasePath = bridge.getServerBasePath();
        JSObject state = new JSObject();
        state.put(ACTIVE, describe(ACTIVE));
        state.put(STAGED, describe(STAGED));
        // A slot without a record reads back as empty strings, and a null base path is reported as
        // an empty string.
        state.put("serverBasePath", serverBasePath != null ? serverBasePath : "");
        return state;
    }

    public JSObject fetchManifestFromUrl(String manifestUrl) throws Exception {
        HttpURLConnection connection = openConnection(manifestUrl);
        // openConnection has already refused any non-2xx status, so only a successful body is
        // read, fully into memory before parsing.
        try (InputStream inputStream = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(inputStream, body);
            // A body that is not a JSON object throws a JSONException.
            return new JSObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    public JSObject stageBundleFromUrl(String bundleUrl, String version, String nativeFingerprint) throws Exception {
        // Each call gets its own folder, named from the nanosecond clock in hex, e.g. bundle_ff
        // for 255.
        File bundleDir = new File(new File(context.getFilesDir(), "bundles"), "bundle_" + Long.toHexString(System.nanoTime()));
        // Opened outside the try: a failed connection or status throws before anything is written,
        // so there is no folder to remove.
        HttpURLConnection connection = openConnection(bundleUrl);
        try (ZipInputStream zipStream = new ZipInputStream(connection.getInputStream())) {
            unzip(zipStream, bundleDir);
            if (!new File(bundleDir, "index.html").isFile()) {
                throw new IOException("Bundle has no index.html at its root");
            }
        } catch (Exception e) {
            // Any failure, including a missing root index.html, removes the partly unpacked folder
            // before rethrowing.
            deleteRecursively(bundleDir);
            throw e;
        } finally {
            connection.disconnect();
        }

        // The bundle staged before this one is replaced.
        deleteRecordedFolder(STAGED);
        prefs.edit()
            .putString(STAGED + "_version", version)
            .putString(STAGED + "_path", bundleDir.getAbsolutePath())
            .putString(STAGED + "_nativeFingerprint", nativeFingerprint)
            .apply();
        // apply writes to disk in the background, but the values are already visible in memory, so
        // the returned state shows them.
        return getState();
    }

    public boolean activateBundleBasePath() {
        String stagedPath = prefs.getString(STAGED + "_path", "");
        // With nothing staged it reports false and changes neither the active record nor the
        // bridge.
        if (stagedPath.isEmpty()) {
            return false;
        }

        // The old active folder must go before its record is overwritten, or its path would be
        // lost and the folder left on disk.
        deleteRecordedFolder(ACTIVE);
        prefs.edit()
            .putString(ACTIVE + "_version", prefs.getString(STAGED + "_version", ""))
            .putString(ACTIVE + "_path", stagedPath)
            .putString(ACTIVE + "_nativeFingerprint", prefs.getString(STAGED + "_nativeFingerprint", ""))
            .apply();
        // Only the staged keys are removed; the folder is now the active one and must stay.
        clearRecord(STAGED);
        bridge.setServerBasePath(stagedPath);
        return true;
    }

    private JSObject describe(String slot) {
        JSObject bundle = new JSObject();
        bundle.put("version", prefs.getString(slot + "_version", ""));
        bundle.put("path", prefs.getString(slot + "_path", ""));
        bundle.put("nativeFingerprint", prefs.getString(slot + "_nativeFingerprint", ""));
        return bundle;
    }

    private void clearRecord(String slot) {
        prefs.edit()
            .remove(slot + "_version")
            .remove(slot + "_path")
            .remove(slot + "_nativeFingerprint")
            .apply();
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
        connection.connect();

        // A 404, for example, disconnects and throws IOException reading HTTP 404 while fetching
        // plus the URL.
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " while fetching " + url);
        }
        return connection;
    }

    private void unzip(ZipInputStream zipStream, File targetDir) throws IOException {
        // The trailing separator keeps a sibling such as bundle_ff2 from passing the prefix test
        // for bundle_ff; an entry named ../x resolves to bundles/x and is refused.
        String targetRoot = targetDir.getCanonicalPath() + File.separator;
        ZipEntry entry;
        while ((entry = zipStream.getNextEntry()) != null) {
            File outFile = new File(targetDir, entry.getName());
            // An entry may not reach outside the bundle's own folder.
            if (!outFile.getCanonicalPath().startsWith(targetRoot)) {
                throw new IOException("Bundle entry outside its folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                outFile.mkdirs();
                continue;
            }
            // Parents are made for each file because an archive may list assets/app.js without an
            // assets/ entry.
            outFile.getParentFile().mkdirs();
            // Overwrite mode, so a name repeated in the archive ends with the last entry's bytes.
            try (FileOutputStream outputStream = new FileOutputStream(outFile, false)) {
                // A ZipInputStream returns -1 at the end of the current entry, so copy writes
                // exactly one entry per file.
                copy(zipStream, outputStream);
            }
        }
    }

    private void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    private void deleteRecordedFolder(String slot) {
        String path = prefs.getString(slot + "_path", "");
        if (!path.isEmpty()) {
            deleteRecursively(new File(path));
        }
    }

    private void deleteRecursively(File file) {
        // listFiles gives null for a plain file or a missing path, so this removes files, trees or
        // nothing; children go first because a non-empty directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
