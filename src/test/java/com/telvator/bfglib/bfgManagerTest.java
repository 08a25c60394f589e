/*
 * Robolectric tests of bfgManager's lifecycle, run against the stub server. start drives
 * GameFinderMainActivity through create to visible. It can also record the names of chosen
 * notifications into posted. request polls the requests the stub server has recorded until one
 * matches a prefix, and body parses the JSON after the request's first line. The tests cover
 * session start and end, the startup settings fetch, the session and event reports, the offline
 * alert, posting runnables to the main thread, a purchase holding the session open, cold versus
 * warm start notifications, and the playtime total.
 */
package com.telvator.bfglib;

import android.app.AlertDialog;
import android.os.Looper;

import com.telvator.gamesappAndroid.GameFinderMainActivity;
import com.telvator.gamesappAndroid.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class bfgManagerTest {

    /**
     * Kept so tests can pause, stop, restart and resume the same activity after start.
     */
    private ActivityController<GameFinderMainActivity> controller;
    /**
     * Notification names in the order they arrived. Only start's observers add to it.
     */
    private final List<String> posted = new ArrayList<String>();

    @Before
    public void startServer() {
        StubServer.start();
        // Clearing the recorded requests means request can only match requests made during this
        // test.
        StubServer.clearRequests();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Invoked by name through the observers that start registers.
     */
    public void record(NSNotification notification) {
        posted.add(notification.name);
    }

    /** Starts the app as the launcher does, recording the named notifications from its creation on. */
    private GameFinderMainActivity start(String... names) {
        // The observers are added between create and start, so the notifications posted by start,
        // resume and visible are recorded.
        controller = Robolectric.buildActivity(GameFinderMainActivity.class).create();
        for (String name : names) {
            NSNotificationCenter.defaultCenter().addObserver(this, "record", name, null);
        }
        controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    private static String request(final String prefix) throws Exception {
        // A one-slot array, because the anonymous Callable cannot assign a local variable.
        final String[] found = new String[1];
        TestSupport.waitFor(prefix, new Callable<Boolean>() {
            public Boolean call() {
                for (String request : StubServer.requests()) {
                    // When several requests match, the last one recorded wins.
                    if (request.startsWith(prefix)) {
                        found[0] = request;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static JSONObject body(String request) throws Exception {
        // The JSON body follows the request's first line. For example, "POST /3/event.php\n{...}"
        // yields {...}.
        return new JSONObject(request.substring(request.indexOf('\n') + 1));
    }

    @Test
    public void theFirstResumeStartsASession() throws Exception {
        GameFinderMainActivity activity = start();
        // The resumed activity becomes the top view controller, and the manager counts activities
        // as resumed.
        assertSame(activity, bfgManager.sharedInstance().getTopMostViewController());
        assertTrue(bfgManager.activitiesStateResumed());
        String sessionId = bfgSettings.getString("session_id", null);
        assertNotNull(sessionId);
        // The session start time was stored within the last 10 seconds.
        assertTrue(System.currentTimeMillis() - bfgSettings.getLong("session_starttime", 0) < 10000);
        // Re-initializing the settings keeps the same id, so the session id was stored and not
        // only held in memory.
        bfgSettings.initialize();
        assertEquals(sessionId, bfgSettings.getString("session_id", null));
    }

    @Test
    public void theStartupSettingsComeFromTheServer() throws Exception {
        start(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED);
        assertNotNull(bfgUtils.bfgUDID());
        // The startup request carries the device's UDID. Its query has to begin with this exact
        // prefix.
        assertTrue(request("GET /3/startup.php?package_version=0&udid=" + bfgUtils.bfgUDID() + "&").length() > 0);
        TestSupport.waitFor("the settings", new Callable<Boolean>() {
            public Boolean call() {
                return posted.size() > 0;
            }
        });
        // Both values were set by the server's reply; they were not present before.
        assertEquals("2", bfgSettings.getString("package_version", null));
        assertEquals("1001", bfgSettings.getString("app_id", null));
    }

    @Test
    public void theBackgroundEndsTheSessionAndReportsIt() throws Exception {
        start();
        String sessionId = bfgSettings.getString("session_id", null);
        // Backdates the session start by 30.5 seconds so the report has a known length.
        bfgSettings.set("session_starttime", System.currentTimeMillis() - 30500);
        controller.pause().stop();
        assertFalse(bfgManager.activitiesStateResumed());
        assertNotNull(bfgSettings.get("game_playtime"));
        JSONObject report = body(request("POST /3/report.php"));
        assertEquals(sessionId, report.getString("session_id"));
        JSONObject data = report.getJSONObject("data");
        // The 30.5 seconds are reported as "30.000000", so only whole seconds are counted.
        assertEquals("30.000000", data.getString("16"));
        assertEquals("FAS", data.getString("33"));
        assertTrue(data.has("14") && data.has("15"));
    }

    @Test
    public void theAppsEventsReachTheReportingService() throws Exception {
        start();
        JSONObject event = body(request("POST /3/event.php"));
        assertEquals("page_view", event.getString("name"));
        assertEquals("new", event.getJSONArray("details").getString(0));
        assertEquals("new", event.getJSONObject("extra").getString("detail1"));
    }

    @Test
    public void offlineShowsTheAlertAndPostsRunOnTheUiThread() throws Exception {
        start();
        // With the connection type set to -1, the check fails and shows the alert.
        TestSupport.setConnection(-1);
        assertFalse(bfgManager.sharedInstance().checkForInternetConnection(false));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("No Connection", shadowOf(alert).getTitle());
        assertEquals("This page needs an Internet connection. Please connect and try again.",
                shadowOf(alert).getMessage());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        final List<Thread> ran = new ArrayList<Thread>();
        final Runnable runnable = new Runnable() {
            public void run() {
                ran.add(Thread.currentThread());
            }
        };
        Thread worker = new Thread(new Runnable() {
            public void run() {
                // All three calls come from a thread that is not the main thread. The test checks
                // that each runnable still runs on the main thread.
                bfgManager.post(runnable);
                bfgManager.postDelayed(runnable, 1000);
                bfgManager.postRunnable(runnable);
            }
        });
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
        // The immediate post and postRunnable have run; the delayed one is still waiting for its
        // second.
        assertEquals(2, ran.size());
        // Moving the clock on by one second runs the delayed runnable. All three ran on the main
        // looper's thread.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread(),
                Looper.getMainLooper().getThread()), ran);
    }

    @Test
    public void aPurchaseHoldsTheSessionOpenUntilItEnds() {
        start();
        String sessionId = bfgSettings.getString("session_id", null);
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", null));
        controller.pause().stop();
        // With a purchase started, stopping the activity does not mark the manager as no longer
        // resumed.
        assertTrue(bfgManager.activitiesStateResumed());
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", null));
        controller.restart().resume();
        // The session id is the same after the restart, so the purchase kept the session going.
        assertEquals(sessionId, bfgSettings.getString("session_id", null));
        controller.pause().stop();
        // Once the purchase has succeeded, the next trip to the background behaves normally again.
        assertFalse(bfgManager.activitiesStateResumed());
    }

    @Test
    public void theFirstContinueIsColdAndLaterOnesWarm() {
        start(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_COLDSTART, bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WARMSTART);
        controller.pause().stop();
        controller.restart().resume();
        // Runs the messages posted during the restart, so the warm start notification gets
        // recorded.
        ShadowLooper.idleMainLooper();
        // The first start gives only the cold notification, and the restart gives only the warm
        // one.
        assertEquals(Arrays.asList(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_COLDSTART,
                bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WARMSTART), posted);
    }

    @Test
    public void playtimeAddsTheSessionToTheSavedTotalAndKeepsItAcrossARestart() {
        start();
        bfgSettings.set("game_playtime", 100L);
        bfgSettings.set("session_starttime", System.currentTimeMillis() - 30500);
        // 100 saved seconds plus a session of 30.5 seconds, cut to whole seconds, gives 130.
        assertEquals(130, bfgManager.sharedInstance().currentPlaytime());
        controller.pause().stop();
        // Going to the background saves the running total.
        assertEquals(130, bfgSettings.getLong("game_playtime", 0));
        TestSupport.reset();
        start();
        // The total of 130 is still there after the shared state is reset and the app starts
        // again, so it was stored.
        assertEquals(130, bfgSettings.getLong("game_playtime", 0));
    }
}
