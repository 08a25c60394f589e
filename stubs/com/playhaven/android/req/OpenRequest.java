// Stands in for the PlayHaven SDK: tells the service that the game was opened.
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

public class OpenRequest {

    /**
     * This only logs, where the SDK sends the open to its server.
     */
    public void send(Context context) {
        Log.i("PlayHaven", "open sent for " + context.getPackageName());
    }
}
