// Stands in for the Crashlytics crash reporting SDK.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    /**
     * This only logs, where the SDK installs a handler that reports crashes.
     */
    public static void start(Context context) {
        Log.i("Crashlytics", "crash reporting started for " + context.getPackageName());
    }
}
