// Stand-in for Braze (not served here): logs what it is handed.
package com.braze;

import android.content.Context;
import android.util.Log;

public class Braze {
    public static Braze getInstance(Context context) {
        // New object per call and logging only, unlike Braze's singleton.
        return new Braze();
    }

    public void changeUser(String userId) {
        Log.i("Braze", "changeUser " + userId);
    }
}
