// Stand-in for Capacitor's Android bridge: the real one needs AppCompat resources that can't be linked here.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** Base of every plugin; the bridge sets itself here before it calls load(). */
public class Plugin {
    protected Bridge bridge;

    public void load() {}

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }
}
