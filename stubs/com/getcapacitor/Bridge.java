// Stand-in for Capacitor's Android bridge: the real one needs AppCompat resources that can't be linked here.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the plugins by their @CapacitorPlugin name and runs a @PluginMethod by name, as the web side does. */
public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private String serverBasePath;

    public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
        for (Plugin plugin : plugins.values()) {
            plugin.load();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void callPluginMethod(String pluginName, String methodName, JSObject options, PluginCall.Responder responder) {
        PluginCall call = new PluginCall(options, responder);
        Plugin plugin = plugins.get(pluginName);
        if (plugin != null) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                    try {
                        method.invoke(plugin, call);
                    } catch (ReflectiveOperationException error) {
                        call.reject(pluginName + "." + methodName + " failed", error);
                    }
                    return;
                }
            }
        }
        call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
    }

    /** The folder the web app is served from; null while the bundle that ships in the APK is served. */
    public String getServerBasePath() {
        return serverBasePath;
    }

    public void setServerBasePath(String path) {
        serverBasePath = path;
    }
}
