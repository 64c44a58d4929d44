/*
 * Capacitor plugin that gives the web layer native services: web bundle updates through an updater
 * manager, downloads into the public Downloads folder through the system download manager,
 * safe-area insets and system bar colors for the activity window, processed image caching through
 * an image manager, and saving text into the public Documents folder. Each method reads and trims
 * its arguments, rejects with an error code on bad input or failure, and otherwise resolves a
 * JSObject. Both manager fields are created in load, and every method that uses one re-creates it
 * first if it is null.
 */
package com.belvinor.preferences;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Every method marked with PluginMethod is callable from JavaScript under this plugin name, and
 * each call must end in exactly one resolve or reject.
 */
@CapacitorPlugin(name = "BelviNorPreferences")
public class BelviNorPreferencesPlugin extends Plugin {
    private static final int STEAM_OFFSET = 90;
    /**
     * Only read by getPlatformInformation, which sends it unchanged.
     */
    private static final int[] STEAM_ENCODED_DATA = new int[] {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Built once at class initialization; keys are lower case because the variant is lowercased
     * before lookup.
     */
    private static final Map<String, int[]> BOXART_VARIANTS = createBoxartVariants();
    /**
     * Shared by fetchImage and clearImageCache.
     */
    private ImageManager imageManager;
    /**
     * Shared by the four bundle update methods.
     */
    private UpdaterManager updaterManager;

    @PluginMethod
    public void getPlatformInformation(PluginCall call) {
        JSObject result = new JSObject();
        result.put("offset", STEAM_OFFSET);

        JSONArray encodedData = new JSONArray();
        for (int value : STEAM_ENCODED_DATA) {
            encodedData.put(value);
        }
        result.put("encodedData", encodedData);
        call.resolve(result);
    }

    @Override
    public void load() {
        super.load();
        imageManager = new ImageManager(getContext());
        updaterManager = new UpdaterManager(getContext(), bridge);
        updaterManager.applyInstalledBundleOnLoad();
    }

    @PluginMethod
    public void getBundleUpdateState(PluginCall call) {
        if (updaterManager == null) {
            updaterManager = new UpdaterManager(getContext(), bridge);
        }
        call.resolve(updaterManager.getState());
    }

    @PluginMethod
    public void stageBundleUpdate(PluginCall call) {
        if (updaterManager == null) {
            updaterManager = new UpdaterManager(getContext(), bridge);
        }

        // Arguments are trimmed, so a whitespace-only bundleUrl counts as empty and is rejected;
        // version and nativeFingerprint may stay empty and are passed on as they are.
        String bundleUrl = String.valueOf(call.getString("bundleUrl", "")).trim();
        String version = String.valueOf(call.getString("version", "")).trim();
        String nativeFingerprint = String.valueOf(call.getString("nativeFingerprint", "")).trim();
        if (bundleUrl.isEmpty()) {
            call.reject("bundleUrl is required", "INVALID_ARGS");
            return;
        }

        // Any exception from staging becomes a BUNDLE_STAGE_FAILED rejection carrying the cause.
        try {
            JSObject result = updaterManager.stageBundleFromUrl(bundleUrl, version, nativeFingerprint);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Failed to stage bundle update", "BUNDLE_STAGE_FAILED", error);
        }
    }

    @PluginMethod
    public void fetchBundleUpdateManifest(PluginCall call) {
        if (updaterManager == null) {
            updaterManager = new UpdaterManager(getContext(), bridge);
        }

        String manifestUrl = String.valueOf(call.getString("manifestUrl", "")).trim();
        if (manifestUrl.isEmpty()) {
            call.reject("manifestUrl is required", "INVALID_ARGS");
            return;
        }

        // The manager's result is resolved unchanged; any exception becomes MANIFEST_FETCH_FAILED.
        try {
            JSObject result = updaterManager.fetchManifestFromUrl(manifestUrl);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Failed to fetch update manifest", "MANIFEST_FETCH_FAILED", error);
        }
    }

    @PluginMethod
    public void activateBundleUpdate(PluginCall call) {
        if (updaterManager == null) {
            updaterManager = new UpdaterManager(getContext(), bridge);
        }

        // The state is read after activation, so the returned object reflects it, with the
        // activation flag added on top.
        boolean activated = updaterManager.activateBundleBasePath();

        JSObject result = updaterManager.getState();
        result.put("activated", activated);
        call.resolve(result);
    }

    @PluginMethod
    public void downloadApkUpdate(PluginCall call) {
        String urlStr = String.valueOf(call.getString("url", "")).trim();
        String fileNameInput = String.valueOf(call.getString("fileName", "")).trim();
        String title = String.valueOf(call.getString("title", "BelviNor update")).trim();
        String description = String.valueOf(call.getString("description", "Downloading APK...")).trim();

        if (urlStr.isEmpty()) {
            call.reject("url is required", "INVALID_ARGS");
            return;
        }

        try {
            Uri uri = Uri.parse(urlStr);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The getString default only applies when the key is missing, so a blank title or
            // description falls back to the default here as well.
            request.setTitle(!title.isEmpty() ? title : "BelviNor update");
            request.setDescription(!description.isEmpty() ? description : "Downloading APK...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setMimeType("application/vnd.android.package-archive");

            // Name resolution order: the caller's fileName, else the URL's last path segment, else
            // a fixed name; for a URL whose path ends in "/releases/app" the segment is "app".
            String safeFileName = fileNameInput;
            if (safeFileName.isEmpty()) {
                String fromPath = uri.getLastPathSegment();
                safeFileName = fromPath != null && !fromPath.trim().isEmpty()
                    ? fromPath.trim()
                    : "belvinor-update.apk";
            }
            // Case-insensitive check: "Update.APK" is kept, while "app" becomes "app.apk".
            if (!safeFileName.toLowerCase(Locale.US).endsWith(".apk")) {
                safeFileName = safeFileName + ".apk";
            }

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeFileName);

            // Looked up only after the request is built, so a bad URL fails in Uri parsing or
            // Request construction and is reported as APK_DOWNLOAD_FAILED.
            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                call.reject("Download manager unavailable", "DOWNLOAD_MANAGER_UNAVAILABLE");
                return;
            }

            long downloadId = manager.enqueue(request);
            JSObject result = new JSObject();
            result.put("downloadId", downloadId);
            result.put("fileName", safeFileName);
            result.put("url", urlStr);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Failed to start APK download", "APK_DOWNLOAD_FAILED", error);
        }
    }

    @PluginMethod
    public void downloadFileToDownloads(PluginCall call) {
        String urlStr = String.valueOf(call.getString("url", "")).trim();
        String fileNameInput = String.valueOf(call.getString("fileName", "")).trim();
        String title = String.valueOf(call.getString("title", "BelviNor download")).trim();
        String description = String.valueOf(call.getString("description", "Downloading file...")).trim();
        String mimeType = String.valueOf(call.getString("mimeType", "application/octet-stream")).trim();

        if (urlStr.isEmpty()) {
            call.reject("url is required", "INVALID_ARGS");
            return;
        }

        try {
            Uri uri = Uri.parse(urlStr);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(!title.isEmpty() ? title : "BelviNor download");
            request.setDescription(!description.isEmpty() ? description : "Downloading file...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);

            // A blank mimeType leaves the request's type unset, yet it is still echoed in the
            // response as given.
            if (!mimeType.isEmpty()) {
                request.setMimeType(mimeType);
            }

            String safeFileName = fileNameInput;
            if (safeFileName.isEmpty()) {
                String fromPath = uri.getLastPathSegment();
                safeFileName = fromPath != null && !fromPath.trim().isEmpty()
                    ? fromPath.trim()
                    : "download.bin";
            }
            // Both separators are replaced so the name cannot point into a subfolder: "a/b\c.txt"
            // becomes "a_b_c.txt", saved directly in Downloads.
            safeFileName = safeFileName.replace('/', '_').replace('\\', '_');

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeFileName);

            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                call.reject("Download manager unavailable", "DOWNLOAD_MANAGER_UNAVAILABLE");
                return;
            }

            long downloadId = manager.enqueue(request);
            JSObject result = new JSObject();
            result.put("downloadId", downloadId);
            result.put("fileName", safeFileName);
            result.put("url", urlStr);
            result.put("directory", "Downloads");
            result.put("mimeType", mimeType);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Failed to start file download", "FILE_DOWNLOAD_FAILED", error);
        }
    }

    @PluginMethod
    public void getSafeAreaInsets(PluginCall call) {
        int top = 0;
        int right = 0;
        int bottom = 0;
        int left = 0;

        try {
            Activity activity = this.getActivity();
            // Without an activity, a window or attached root insets, all four edges stay 0.
            if (activity != null && activity.getWindow() != null) {
                WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
                if (rootInsets != null) {
                    Insets systemBarInsets = rootInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets cutoutInsets = rootInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.displayCutout());

                    top = Math.max(systemBarInsets.top, cutoutInsets.top);
                    right = Math.max(systemBarInsets.right, cutoutInsets.right);
                    bottom = Math.max(systemBarInsets.bottom, cutoutInsets.bottom);
                    left = Math.max(systemBarInsets.left, cutoutInsets.left);
                }
            }
        } catch (Exception error) {
            // Any failure resets all four edges, so a partly filled result is never returned.
            top = 0;
            right = 0;
            bottom = 0;
            left = 0;
        }

        JSObject result = new JSObject();
        result.put("top", top);
        result.put("right", right);
        result.put("bottom", bottom);
        result.put("left", left);
        result.put("source", "android-window-insets");
        call.resolve(result);
    }

    @PluginMethod
    public void setSystemBarColors(PluginCall call) {
        Activity activity = this.getActivity();
        if (activity == null || activity.getWindow() == null) {
            call.resolve();
            return;
        }

        Window window = activity.getWindow();
        View decorView = window.getDecorView();

        final String statusBarColor = call.getString("statusBarColor");
        final String navigationBarColor = call.getString("navigationBarColor");
        final Boolean lightStatusBarIcons = call.getBoolean("lightStatusBarIcons");
        final Boolean lightNavigationBarIcons = call.getBoolean("lightNavigationBarIcons");

        activity.runOnUiThread(() -> {
            try {
                // Bar colors only show when the window draws the bar backgrounds itself and the
                // translucent flags are off.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

                // From Android Q on, the system may lay a contrast scrim over the bars; disabling
                // it lets the chosen colors show as set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.setStatusBarContrastEnforced(false);
                    window.setNavigationBarContrastEnforced(false);
                }

                // A null or empty color leaves that bar as it is; other strings go through
                // Color.parseColor, which throws IllegalArgumentException for formats it cannot
                // read, caught below.
                if (statusBarColor != null && !statusBarColor.isEmpty()) {
                    window.setStatusBarColor(Color.parseColor(statusBarColor));
                }

                if (navigationBarColor != null && !navigationBarColor.isEmpty()) {
                    int parsedNavigationBarColor = Color.parseColor(navigationBarColor);
                    window.setNavigationBarColor(parsedNavigationBarColor);
                    // The divider line takes the same color, from Android P where the setter
                    // exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        window.setNavigationBarDividerColor(parsedNavigationBarColor);
                    }
                }

                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
                if (controller != null) {
                    // Each flag goes straight to the controller, where true selects the light-bar
                    // appearance with dark icons; a missing flag leaves that bar's appearance
                    // unchanged.
                    if (lightStatusBarIcons != null) {
                        controller.setAppearanceLightStatusBars(lightStatusBarIcons);
                    }
                    if (lightNavigationBarIcons != null) {
                        controller.setAppearanceLightNavigationBars(lightNavigationBarIcons);
                    }
                }

                call.resolve();
            } catch (IllegalArgumentException error) {
                call.reject("Invalid color format", error);
            } catch (Exception error) {
                call.reject("Failed to update system bars", error);
            }
        });
    }

    @PluginMethod
    public void fetchImage(PluginCall call) {
        if (imageManager == null) {
            imageManager = new ImageManager(getContext());
        }

        String url = String.valueOf(call.getString("url", "")).trim();
        if (url.isEmpty()) {
            call.reject("url is required", "INVALID_ARGS");
            return;
        }

        // Profile, variant and category are lowercased for matching, while cacheGroup keeps its
        // case as given.
        String profile = String.valueOf(call.getString("profile", "")).trim().toLowerCase(Locale.US);
        String variant = String.valueOf(call.getString("variant", "")).trim().toLowerCase(Locale.US);
        String category = String.valueOf(call.getString("category", "boxart")).trim().toLowerCase(Locale.US);
        String cacheGroup = String.valueOf(call.getString("cacheGroup", "")).trim();
        int[] targetSize = resolveTargetSize(
            profile,
            variant,
            call.getInt("width"),
            call.getInt("height")
        );
        int targetWidth = targetSize[0];
        int targetHeight = targetSize[1];
        Boolean persistentRequested = call.getBoolean("persist");
        // An explicit persist flag wins; otherwise every category except "screenshot" is
        // persisted, so the default "boxart" persists.
        boolean persist = persistentRequested != null
            ? persistentRequested.booleanValue()
            : !"screenshot".equals(category);
        // A missing quality uses the manager's default; any value is clamped into the manager's
        // minimum to maximum range.
        int quality = Math.max(
            ImageManager.MIN_JPEG_QUALITY,
            Math.min(ImageManager.MAX_JPEG_QUALITY, call.getInt("quality", ImageManager.DEFAULT_JPEG_QUALITY))
        );

        // The result arrives through the callback; the response echoes the target size computed
        // here along with the file path, color and cache flag from the manager.
        imageManager.getProcessedImage(
            url,
            targetWidth,
            targetHeight,
            cacheGroup,
            persist,
            quality,
            new ImageManager.Callback() {
                @Override
                public void onSuccess(ImageManager.Result result) {
                    JSObject response = new JSObject();
                    response.put("path", result.file.getAbsolutePath());
                    response.put("colorHex", result.colorHex);
                    response.put("isCached", result.isCached);
                    response.put("width", targetWidth);
                    response.put("height", targetHeight);
                    response.put("url", url);
                    response.put("cacheGroup", cacheGroup);
                    response.put("persist", persist);
                    call.resolve(response);
                }

                @Override
                public void onError(Exception error) {
                    call.reject("Failed to fetch/process image", "IMAGE_FETCH_FAILED", error);
                }
            }
        );
    }

    @PluginMethod
    public void saveTextToDocuments(PluginCall call) {
        String fileName = String.valueOf(call.getString("fileName", "BelviNor.json")).trim();
        String data = String.valueOf(call.getString("data", ""));
        String mimeType = String.valueOf(call.getString("mimeType", "application/json")).trim();

        if (fileName.isEmpty()) {
            call.reject("fileName is required", "INVALID_ARGS");
            return;
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                // The folder is created only if it is absent; failing to create it rejects before
                // anything is written.
                if (documentsDir != null && !documentsDir.exists() && !documentsDir.mkdirs()) {
                    call.reject("Failed to create Documents directory", "DOCUMENTS_WRITE_FAILED");
                    return;
                }

                File outFile = new File(documentsDir, fileName);
                // The false flag makes an existing file of the same name be overwritten rather
                // than appended to.
                try (FileOutputStream fos = new FileOutputStream(outFile, false)) {
                    fos.write(data.getBytes(StandardCharsets.UTF_8));
                    fos.flush();
                }

                // Scanning makes the new file visible to other apps; a blank MIME type is sent as
                // application/octet-stream.
                MediaScannerConnection.scanFile(
                    getContext(),
                    new String[] { outFile.getAbsolutePath() },
                    new String[] { mimeType.isEmpty() ? "application/octet-stream" : mimeType },
                    null
                );

                JSObject response = new JSObject();
                response.put("fileName", fileName);
                response.put("path", outFile.getAbsolutePath());
                response.put("directory", "Documents");
                response.put("mimeType", mimeType);
                call.resolve(response);
                return;
            }

            ContentResolver resolver = getContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType.isEmpty() ? "application/octet-stream" : mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/");
            // IS_PENDING 1 keeps the entry hidden from other apps until the content is written and
            // the flag is cleared below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
            if (uri == null) {
                call.reject("Failed to create output file", "DOCUMENTS_WRITE_FAILED");
                return;
            }

            // On a null stream or a write failure the pending entry is deleted before rejecting,
            // so no empty entry is left behind.
            try (OutputStream os = resolver.openOutputStream(uri, "w")) {
                if (os == null) {
                    resolver.delete(uri, null, null);
                    call.reject("Failed to open output stream", "DOCUMENTS_WRITE_FAILED");
                    return;
                }
                os.write(data.getBytes(StandardCharsets.UTF_8));
                os.flush();
            } catch (Exception writeError) {
                resolver.delete(uri, null, null);
                call.reject("Failed to write file", "DOCUMENTS_WRITE_FAILED", writeError);
                return;
            }

            values.clear();
            // Clearing IS_PENDING publishes the finished file.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);

            JSObject response = new JSObject();
            response.put("fileName", fileName);
            // From Android Q on the response carries a content URI, whereas the older path returns
            // a file path.
            response.put("uri", uri.toString());
            response.put("directory", "Documents");
            response.put("mimeType", mimeType);
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Failed to save file to Documents", "DOCUMENTS_WRITE_FAILED", error);
        }
    }

    @PluginMethod
    public void clearImageCache(PluginCall call) {
        if (imageManager == null) {
            imageManager = new ImageManager(getContext());
        }

        String cacheGroup = String.valueOf(call.getString("cacheGroup", "")).trim();
        imageManager.clearProcessedImages(cacheGroup, new ImageManager.ClearCallback() {
            @Override
            public void onSuccess(int removed) {
                JSObject response = new JSObject();
                response.put("cacheGroup", cacheGroup);
                response.put("removed", removed);
                call.resolve(response);
            }

            @Override
            public void onError(Exception error) {
                call.reject("Failed to clear image cache", "IMAGE_CACHE_CLEAR_FAILED", error);
            }
        });
    }

    /**
     * An explicit size is used only when both width and height are positive; otherwise the profile
     * decides. For width 300 with no height, height is 0, so profile "boxart" with variant "xl"
     * misses the map and falls back to "m", giving 420x630; any other profile gets 512x512. A
     * fresh array is returned so callers never hold the shared map arrays.
     */
    private int[] resolveTargetSize(String profile, String variant, Integer widthArg, Integer heightArg) {
        int width = widthArg != null ? widthArg.intValue() : 0;
        int height = heightArg != null ? heightArg.intValue() : 0;
        if (width > 0 && height > 0) {
            return new int[] { width, height };
        }

        // Null-safe normalization, so the method also works for callers that pass raw values.
        String normalizedProfile = (profile == null ? "" : profile).trim().toLowerCase(Locale.US);
        String normalizedVariant = (variant == null ? "" : variant).trim().toLowerCase(Locale.US);
        if ("boxart".equals(normalizedProfile)) {
            int[] fromVariant = BOXART_VARIANTS.get(normalizedVariant);
            int[] boxartSize = fromVariant != null ? fromVariant : BOXART_VARIANTS.get("m");
            return new int[] { boxartSize[0], boxartSize[1] };
        }

        return new int[] { 512, 512 };
    }

    private static Map<String, int[]> createBoxartVariants() {
        // Every variant keeps a 2:3 width-to-height ratio; "m" doubles as the fallback for unknown
        // variants.
        Map<String, int[]> variants = new HashMap<>();
        variants.put("s", new int[] { 240, 360 });
        variants.put("m", new int[] { 420, 630 });
        variants.put("l", new int[] { 720, 1080 });
        variants.put("max", new int[] { 1080, 1620 });
        return variants;
    }
}
