// Stands in for the PlayHaven SDK: registers the device for push messages.
package com.playhaven.android.push;

import android.content.Context;

public class GCMRegistrationRequest {

    private static boolean sRegistered = false;

    /**
     * This only sets a flag, where the SDK registers the device with the push service.
     */
    public void register(Context context) {
        sRegistered = true;
    }

    public void deregister(Context context) {
        sRegistered = false;
    }

    public static boolean isRegistered() {
        return sRegistered;
    }
}
