// Stand-in for AppsFlyer (not served here): logs what it is handed.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    public static AppsFlyerLib getInstance() {
        // A new object each call and logging only, unlike AppsFlyer's shared singleton.
        return new AppsFlyerLib();
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        Log.i("AppsFlyer", eventName + " " + values);
    }

    public void setCustomerUserId(String id) {
        Log.i("AppsFlyer", "customerUserId " + id);
    }
}
