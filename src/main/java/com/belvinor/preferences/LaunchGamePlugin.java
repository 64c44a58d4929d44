/*
 * Capacitor plugin exposing two calls to the web layer: one reports which of a list of Android
 * package names are installed, the other starts an explicit activity by package and class name,
 * with extras converted from a JSON object. Installation is tested by asking PackageManager for
 * package info, using the flags overload on Android 13 and later. Each call resolves, or launch
 * rejects with an error code.
 */
package com.belvinor.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "LaunchGame")
public class LaunchGamePlugin extends Plugin {

    @PluginMethod
    public void getInstalledPackages(PluginCall call) {
        // A missing array is treated as empty, giving an empty map and a count of 0.
        JSONArray packageNames = call.getArray("packageNames");
        if (packageNames == null) {
            packageNames = new JSONArray();
        }

        // Maps each distinct trimmed name to its installed flag; detectedCount counts the true
        // entries.
        JSObject installed = new JSObject();
        int detectedCount = 0;

        for (int i = 0; i < packageNames.length(); i++) {
            String packageName = packageNames.optString(i, "").trim();
            // A repeated name is checked and counted once.
            if (packageName.isEmpty() || installed.has(packageName)) {
                continue;
            }

            // Any exception from the lookup, including a package the app cannot see, is reported
            // as not installed.
            boolean isInstalled = isPackageInstalled(packageName);
            installed.put(packageName, isInstalled);

            if (isInstalled) {
                detectedCount++;
            }
        }

        JSObject result = new JSObject();
        result.put("installed", installed);
        result.put("detectedCount", detectedCount);
        call.resolve(result);
    }

    @PluginMethod
    public void launch(PluginCall call) {
        // Missing values default to empty strings; only action is optional.
        String packageName = String.valueOf(call.getString("packageName", "")).trim();
        String className = String.valueOf(call.getString("className", "")).trim();
        String action = String.valueOf(call.getString("action", "")).trim();
        JSObject extras = call.getObject("extras", new JSObject());

        if (packageName.isEmpty() || className.isEmpty()) {
            call.reject("packageName and className are required", "INVALID_ARGS");
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        // NEW_TASK lets startActivity run from a non-activity context, and CLEAR_TOP finishes
        // activities above an existing instance of the target in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        putExtras(intent, extras);

        try {
            getContext().startActivity(intent);
            JSObject result = new JSObject();
            result.put("launched", true);
            call.resolve(result);
        } catch (ActivityNotFoundException e) {
            // A missing target gets its own code so callers can tell it apart from other launch
            // failures such as a SecurityException.
            call.reject("Target activity not found", "ACTIVITY_NOT_FOUND", e);
        } catch (Exception e) {
            call.reject("Failed to launch intent", "LAUNCH_FAILED", e);
        }
    }

    /**
     * Booleans, ints and longs keep their types, and other doubles stay double, while nested
     * objects, arrays and any other value are stored as their string form; blank keys and null
     * values are skipped.
     */
    private void putExtras(Intent intent, JSObject extras) {
        if (extras == null) {
            return;
        }

        Iterator<String> keys = extras.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key == null || key.trim().isEmpty()) {
                continue;
            }

            Object value = extras.opt(key);
            if (value == null || value == JSONObject.NULL) {
                continue;
            }

            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
                continue;
            }

            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
                continue;
            }

            if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
                continue;
            }

            if (value instanceof Double || value instanceof Float) {
                double numeric = ((Number) value).doubleValue();
                // Whole numbers are narrowed to the smallest fitting type: 42.0 becomes int 42,
                // 5e9 becomes long 5000000000, and 2.5 stays a double.
                if (Math.rint(numeric) == numeric && numeric >= Integer.MIN_VALUE && numeric <= Integer.MAX_VALUE) {
                    intent.putExtra(key, (int) numeric);
                    continue;
                }

                if (Math.rint(numeric) == numeric && numeric >= Long.MIN_VALUE && numeric <= Long.MAX_VALUE) {
                    intent.putExtra(key, (long) numeric);
                    continue;
                }

                intent.putExtra(key, numeric);
                continue;
            }

            intent.putExtra(key, String.valueOf(value));
        }
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            PackageManager packageManager = getContext().getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
            } else {
                packageManager.getPackageInfo(packageName, 0);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
