// Stand-in for Capacitor's Android bridge: the real one needs AppCompat resources that can't be linked here.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call from the web side: its options, and the way back. The caller gets
 * {"success": true, "data": {...}} or {"success": false, "error": {"message", "code"}}.
 */
public class PluginCall {
    public interface Responder {
        void respond(JSObject response);
    }

    private final JSObject data;
    private final Responder responder;

    public PluginCall(JSObject data, Responder responder) {
        this.data = data != null ? data : new JSObject();
        this.responder = responder;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public JSONArray getArray(String name) {
        return data.optJSONArray(name);
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        if (value instanceof JSObject) {
            return (JSObject) value;
        }
        try {
            return value instanceof JSONObject ? new JSObject(value.toString()) : defaultValue;
        } catch (JSONException error) {
            return defaultValue;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        responder.respond(new JSObject().put("success", true).put("data", result));
    }

    public void reject(String message, Exception error) {
        reject(message, null, error);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    /**
     * The error argument is ignored and nothing is logged, unlike Capacitor's PluginCall, which
     * logs a given exception when it rejects.
     */
    public void reject(String message, String code, Exception error) {
        JSObject details = new JSObject().put("message", message).put("code", code);
        responder.respond(new JSObject().put("success", false).put("error", details));
    }
}
