// Stands in for the PlayHaven SDK: tells the service that the game was opened.
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

public class OpenRequest {

    private static int sSentCount = 0;

    public void send(Context context) {
        sSentCount++;
        Log.i("PlayHaven", "open sent for " + context.getPackageName());
    }

    public static int getSentCount() {
        return sSentCount;
    }
}
