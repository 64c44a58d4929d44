/*
 * Checks that MainActivity starts with its title and registers both plugins under their names. It
 * also checks that a plugin call made by name through the bridge gets an answer.
 */
package com.belvinor.app;

import static com.belvinor.app.BridgeCalls.call;
import static com.belvinor.app.BridgeCalls.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvinor.preferences.BelviNorPreferencesPlugin;
import com.belvinor.preferences.LaunchGamePlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsAndAnswersACallByName() throws Exception {
        MainActivity activity = BridgeCalls.start();
        assertEquals(activity.getString(R.string.title_activity_main), activity.getTitle().toString());

        Bridge bridge = activity.getBridge();
        // getPlugin looks plugins up by the name in their @CapacitorPlugin annotation.
        assertTrue(bridge.getPlugin("BelviNorPreferences") instanceof BelviNorPreferencesPlugin);
        assertTrue(bridge.getPlugin("LaunchGame") instanceof LaunchGamePlugin);

        // resolved fails the test unless the call succeeded; the returned data is then checked
        // field by field.
        JSONObject info = resolved(call(bridge, "BelviNorPreferences", "getPlatformInformation", new JSObject()));
        assertEquals(90, info.getInt("offset"));
        JSONArray encodedData = info.getJSONArray("encodedData");
        assertEquals(32, encodedData.length());
        for (int i = 0; i < encodedData.length(); i++) {
            assertEquals(0, encodedData.getInt(i));
        }
    }
}
