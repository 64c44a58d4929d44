/*
 * Fetches an image over HTTP, shrinks it to fit a requested box, stores it as a JPEG in the app
 * cache directory and reports the file with a dominant-colour hex string through a callback. All
 * work runs on a two-thread pool owned by the instance, so callbacks arrive on a pool thread, not
 * the caller's. A cache hit is found by a fixed file name built from the SHA-256 of the URL, the
 * clamped size and a normalised group; with caching off, each call writes a new suffixed file. The
 * download goes to a temporary file and is decoded twice, bounds first and then subsampled pixels.
 * The result is scaled if still too large and written through a part file that is renamed into
 * place, while clearProcessedImages deletes cache files matching the same name prefixes.
 */
package com.belvinor.preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.palette.graphics.Palette;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageManager {

    /**
     * Called from an executor thread; if onSuccess throws, the task's catch passes that exception
     * to onError as well.
     */
    public interface Callback {
        void onSuccess(Result result);
        void onError(Exception e);
    }

    /**
     * Requested quality is clamped into 40..95, so 100 becomes 95 and 10 becomes 40; the short
     * overload of getProcessedImage passes 90.
     */
    static final int DEFAULT_JPEG_QUALITY = 90;
    static final int MIN_JPEG_QUALITY = 40;
    static final int MAX_JPEG_QUALITY = 95;

    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 15000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 20000;

    /**
     * Pixel decodes use full 32-bit ARGB without dithering.
     */
    private static final boolean DECODE_DITHER = false;
    private static final Bitmap.Config DECODE_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private final Context context;
    private final ExecutorService ioExecutor;

    /**
     * isCached is true when an existing cache file was reused and false when the image was
     * downloaded and encoded during this call; colorHex is an uppercase #RRGGBB string.
     */
    public static class Result {
        public final File file;
        public final String colorHex;
        public final boolean isCached;

        Result(File file, String colorHex, boolean isCached) {
            this.file = file;
            this.colorHex = colorHex;
            this.isCached = isCached;
        }
    }

    public interface ClearCallback {
        /**
         * deletedCount counts only files whose delete call succeeded.
         */
        void onSuccess(int deletedCount);
        void onError(Exception e);
    }

    public ImageManager(Context context) {
        // Holds the application context rather than the passed one, so the manager can outlive the
        // caller's context.
        this.context = context.getApplicationContext();
        this.ioExecutor = Executors.newFixedThreadPool(2);
    }

    public void getProcessedImage(
            String url,
            int width,
            int height,
            Callback callback
    ) {
        // No cache group, caching on and the default quality of 90.
        getProcessedImage(url, width, height, "", true, DEFAULT_JPEG_QUALITY, callback);
    }

    public void getProcessedImage(
            String url,
            int width,
            int height,
            String cacheGroup,
            boolean useCache,
            int jpegQuality,
            Callback callback
    ) {
        ioExecutor.execute(() -> {
            Bitmap decoded = null;
            Bitmap output = null;
            File tempFile = null;

            try {
                // Null and blank URLs are reported through onError rather than thrown to the
                // caller, because this check runs inside the task.
                String safeUrl = (url == null ? "" : url).trim();
                if (safeUrl.isEmpty()) {
                    throw new IllegalArgumentException("url is required");
                }

                // Sizes below 1 are raised to 1, so a 0x0 request still gives a usable box and a
                // cache key such as 1x1.
                int targetWidth = Math.max(1, width);
                int targetHeight = Math.max(1, height);
                int encodeQuality = Math.max(MIN_JPEG_QUALITY, Math.min(MAX_JPEG_QUALITY, jpegQuality));

                File outputFile = getProcessedOutputFile(safeUrl, targetWidth, targetHeight, cacheGroup, useCache);

                // An existing but empty file counts as a miss and is regenerated.
                if (useCache && outputFile.exists() && outputFile.length() > 0) {
                    Bitmap outputBitmap = null;
                    try {
                        // decodeFile returns null for an unreadable file; extractDominantHex then
                        // yields #000000 and the result is still reported as a cached success.
                        outputBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
                        String colorHex = extractDominantHex(outputBitmap);
                        callback.onSuccess(new Result(outputFile, colorHex, true));
                    } finally {
                        // This bitmap serves only colour extraction, so it is recycled once the
                        // callback returns.
                        if (outputBitmap != null && !outputBitmap.isRecycled()) {
                            outputBitmap.recycle();
                        }
                    }
                } else {
                    tempFile = downloadToTempFile(safeUrl);

                    BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                    // This first pass reads only the dimensions and allocates no pixels.
                    boundsOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(tempFile.getAbsolutePath(), boundsOptions);

                    // outWidth and outHeight are -1 when the file is not a decodable image;
                    // clamping to 1 makes the sample size 1 and leaves the real decode below to
                    // report the failure.
                    int srcWidth = Math.max(1, boundsOptions.outWidth);
                    int srcHeight = Math.max(1, boundsOptions.outHeight);

                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    // Power-of-two subsampling cuts memory before the exact scale step; see
                    // calculateInSampleSize for a worked case.
                    decodeOptions.inSampleSize = calculateInSampleSize(srcWidth, srcHeight, targetWidth, targetHeight);
                    decodeOptions.inPreferredConfig = DECODE_BITMAP_CONFIG;
                    decodeOptions.inDither = DECODE_DITHER;

                    decoded = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), decodeOptions);
                    if (decoded == null) {
                        throw new IOException("Failed to decode image");
                    }

                    int decodedWidth = Math.max(1, decoded.getWidth());
                    int decodedHeight = Math.max(1, decoded.getHeight());

                    // Scales by the smaller ratio so the image fits inside the box with its aspect
                    // ratio kept: 1000x500 into 300x300 gives ratios 0.3 and 0.6, scale 0.3,
                    // output 300x150. Images already inside the box are never enlarged.
                    if (decodedWidth > targetWidth || decodedHeight > targetHeight) {
                        float widthRatio = (float) targetWidth / (float) decodedWidth;
                        float heightRatio = (float) targetHeight / (float) decodedHeight;
                        float scale = Math.min(widthRatio, heightRatio);

                        int scaledWidth = Math.max(1, Math.round(decodedWidth * scale));
                        int scaledHeight = Math.max(1, Math.round(decodedHeight * scale));

                        output = Bitmap.createScaledBitmap(decoded, scaledWidth, scaledHeight, true);
                    } else {
                        output = decoded;
                        decoded = null; // avoid double recycling
                    }

                    // With caching off the name carries a nanoTime suffix, so this only clears a
                    // name collision.
                    if (!useCache && outputFile.exists()) {
                        outputFile.delete();
                    }

                    // The file is written before the colour is extracted, so a write failure
                    // reaches onError without a colour being computed.
                    writeJpeg(outputFile, output, encodeQuality);

                    String colorHex = extractDominantHex(output);
                    callback.onSuccess(new Result(outputFile, colorHex, false));
                }
            } catch (Exception e) {
                // Download, decode, encode and storage failures, and an exception thrown by
                // onSuccess, all end here.
                callback.onError(e);
            } finally {
                // decoded is set to null when it became the output, so each bitmap is recycled at
                // most once; the downloaded source file is removed whether or not the call
                // succeeded.
                if (decoded != null && !decoded.isRecycled()) {
                    decoded.recycle();
                }
                if (output != null && !output.isRecycled()) {
                    output.recycle();
                }
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
            }
        });
    }

    public void clearProcessedImages(String cacheGroup, ClearCallback callback) {
        // Removes both cached thumb_ and uncached tmp_ outputs for a group, or every such .jpg
        // when the group normalises to empty; imgsrc_ downloads and .part files do not end in .jpg
        // and are left alone.
        ioExecutor.execute(() -> {
            try {
                File cacheDir = context.getCacheDir();
                File[] files = cacheDir.listFiles();
                // listFiles returns null when the directory cannot be listed, which is reported as
                // zero deletions.
                if (files == null || files.length == 0) {
                    callback.onSuccess(0);
                    return;
                }

                String normalizedGroup = normalizeCacheGroup(cacheGroup);
                String thumbPrefix = normalizedGroup.isEmpty() ? "thumb_" : "thumb_" + normalizedGroup + "_";
                String tmpPrefix = normalizedGroup.isEmpty() ? "tmp_" : "tmp_" + normalizedGroup + "_";

                int deleted = 0;
                for (File file : files) {
                    if (file == null || !file.isFile()) {
                        continue;
                    }

                    String name = file.getName();
                    boolean matchesPrefix = name.startsWith(thumbPrefix) || name.startsWith(tmpPrefix);
                    if (!matchesPrefix || !name.endsWith(".jpg")) {
                        continue;
                    }

                    if (file.delete()) {
                        deleted++;
                    }
                }

                callback.onSuccess(deleted);
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Example: group "Avatars!" at 64x64 gives thumb_avatars_<url hash>_64x64.jpg; uncached names
     * add a hex nanoTime suffix so concurrent calls for the same URL and size do not share a file.
     */
    private File getProcessedOutputFile(String url, int width, int height, String cacheGroup, boolean useCache) {
        String urlHash = sha256(url);
        String sizeKey = width + "x" + height;
        String normalizedGroup = normalizeCacheGroup(cacheGroup);
        String groupPrefix = normalizedGroup.isEmpty() ? "" : normalizedGroup + "_";

        if (useCache) {
            return new File(context.getCacheDir(), "thumb_" + groupPrefix + urlHash + "_" + sizeKey + ".jpg");
        }

        String uniqueSuffix = Long.toHexString(System.nanoTime());
        return new File(context.getCacheDir(), "tmp_" + groupPrefix + urlHash + "_" + sizeKey + "_" + uniqueSuffix + ".jpg");
    }

    /**
     * Lowercases with the US locale, then keeps only a-z, 0-9, '-' and '_', so "My Group 2"
     * becomes "mygroup2"; a group made only of other characters normalises to empty and shares the
     * ungrouped names.
     */
    private String normalizeCacheGroup(String cacheGroup) {
        String safe = (cacheGroup == null ? "" : cacheGroup).trim().toLowerCase(Locale.US);
        if (safe.isEmpty()) {
            return "";
        }

        StringBuilder normalized = new StringBuilder(safe.length());
        for (int i = 0; i < safe.length(); i++) {
            char ch = safe.charAt(i);
            boolean isLower = ch >= 'a' && ch <= 'z';
            boolean isDigit = ch >= '0' && ch <= '9';
            if (isLower || isDigit || ch == '-' || ch == '_') {
                normalized.append(ch);
            }
        }

        return normalized.toString();
    }

    private void writeJpeg(File outputFile, Bitmap image, int quality) throws IOException {
        File parent = outputFile.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; if the directory still does not exist,
            // createTempFile below throws.
            parent.mkdirs();
        }

        // The JPEG is written to its own part file and moved into place only when complete, so a
        // failed or concurrent write never shows a partial file under the cache name.
        File partFile = File.createTempFile(outputFile.getName(), ".part", parent);
        try {
            try (FileOutputStream outputStream = new FileOutputStream(partFile, false)) {
                boolean compressed = image.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
                if (!compressed) {
                    throw new IOException("Failed to encode JPEG");
                }
            }
            // renameTo returns false rather than throwing, so failure is turned into an
            // IOException here.
            if (!partFile.renameTo(outputFile)) {
                throw new IOException("Failed to store JPEG");
            }
        } finally {
            // After a successful rename the part file no longer exists, so this delete only
            // removes what a failed encode or rename left behind.
            partFile.delete();
        }
    }

    /**
     * Streams the response body into a new imgsrc_ file in the cache directory and returns it; the
     * caller owns and deletes the file, and any failure here deletes the partial file and
     * rethrows.
     */
    private File downloadToTempFile(String url) throws IOException {
        File tempFile = File.createTempFile("imgsrc_", ".bin", context.getCacheDir());

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try (FileOutputStream outputStream = new FileOutputStream(tempFile, false)) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
            connection.setUseCaches(true);
            connection.connect();

            int status = connection.getResponseCode();
            // Only 2xx statuses are accepted; a 304 or 404, for example, becomes an IOException.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " while fetching image");
            }

            inputStream = connection.getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream);

            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = bufferedInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } catch (Exception e) {
            tempFile.delete();
            throw e;
        } finally {
            // Closing the buffered stream also closes the underlying stream; the second close is
            // tolerated and errors from either close are ignored.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return tempFile;
    }

    /**
     * Doubles the sample size while half the source, divided by it, still covers the request in
     * both axes. Example: 4000x3000 into 500x500 has halves 2000x1500; size 2 gives 1000x750, size
     * 4 gives 500x375, where 375 < 500 stops the loop, so 4 is returned and the decode is
     * 1000x750.
     */
    private int calculateInSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (srcHeight > reqHeight || srcWidth > reqWidth) {
            int halfHeight = srcHeight / 2;
            int halfWidth = srcWidth / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return Math.max(1, inSampleSize);
    }

    private String extractDominantHex(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return "#000000";
        }

        // Clearing the default filters lets near-black and near-white swatches count as dominant.
        Palette palette = Palette
                .from(bitmap)
                .clearFilters()
                .generate();

        Palette.Swatch dominant = palette.getDominantSwatch();
        int color;

        if (dominant != null) {
            color = dominant.getRgb();
        } else {
            // Integer.MIN_VALUE serves as a sentinel for "no vibrant swatch", falling back to
            // black; alpha is dropped by the format below.
            int vibrant = palette.getVibrantColor(Integer.MIN_VALUE);
            color = vibrant != Integer.MIN_VALUE ? vibrant : Color.BLACK;
        }

        return String.format(
                Locale.US,
                "#%02X%02X%02X",
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );
    }

    /**
     * Returns 64 lowercase hex characters, hashing the bytes from the platform default charset; if
     * the digest is unavailable, the hex of String.hashCode is used so the name stays stable for
     * the same URL.
     */
    private String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes());

            StringBuilder hexString = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hexString.append(String.format(Locale.US, "%02x", b));
            }
            return hexString.toString();
        } catch (Exception e) {
            return Integer.toHexString(input.hashCode());
        }
    }
}
