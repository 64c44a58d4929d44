// Stand-in for Capacitor's Android bridge: the real one needs AppCompat resources that can't be linked here.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** The host: creates the Bridge with the plugins that assets/capacitor.plugins.json lists. */
public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream input = getAssets().open("capacitor.plugins.json")) {
            JSONArray entries = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                pluginClasses.add(Class.forName(entries.getJSONObject(i).getString("classpath")).asSubclass(Plugin.class));
            }
            bridge = new Bridge(this, pluginClasses);
        } catch (Exception error) {
            throw new IllegalStateException("Failed to load the plugins", error);
        }
    }

    public Bridge getBridge() {
        return bridge;
    }
}
