// Stand-in for the AppsFlyer SDK's AppsFlyerLib: a tracker that only logs what it receives with
// Log.i under the tag "AppsFlyerLib".
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCustomerUserId(String id) {
        Log.i(TAG, "setCustomerUserId " + id);
    }

    /** Logs the values as {k=v, k2=v2} in sorted key order. */
    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        Log.i(TAG, "logEvent " + eventName + " "
                + (values == null ? "null" : new TreeMap<>(values)));
    }
}
