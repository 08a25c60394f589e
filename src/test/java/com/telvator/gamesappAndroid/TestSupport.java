package com.telvator.gamesappAndroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacements;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: waiting for the network, the connection, and resetting the process-wide state. */
public class TestSupport {

    /** Idles the main looper, letting Volley's and the SDK's threads answer, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 300 rounds with a 50 ms sleep give about 15 s before the test fails.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            // Checked after each idle, so callbacks posted by background threads have run.
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Idles the main looper for a while, so that what would arrive has arrived. */
    public static void settle(long millis) throws Exception {
        // millis is taken in 50 ms steps, rounded up; the final idle runs what arrived during the
        // last sleep.
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** -1 no connection, else a ConnectivityManager type (TYPE_WIFI is what downloads wait for). */
    public static void setConnection(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline. Otherwise the network is connected and available,
        // with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Ends the SDK and the request queue that the previous test left in statics. */
    public static void reset() {
        // The SDK is only torn down if a test started it.
        if (bfgManager.sharedInstance() != null) {
            bfgPlacements.destroy();
            bfgManager.destroy();
        }
        if (VolleyQueue.mRequestQueue != null) {
            // Stopping the queue keeps its threads from answering into the next test. The nulls
            // make the next test build a new queue and image loader.
            VolleyQueue.mRequestQueue.stop();
        }
        VolleyQueue.mRequestQueue = null;
        VolleyQueue.mImageLoader = null;
    }
}
