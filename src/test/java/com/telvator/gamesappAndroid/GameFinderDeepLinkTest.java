package com.telvator.gamesappAndroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.playhaven.android.push.GCMRegistrationRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameFinderDeepLinkTest {

    @Before
    public void startServer() {
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Destroys the SDK instances when one exists, stops the request queue and nulls both
        // Volley statics, because they outlive the activity within the test process.
        TestSupport.reset();
    }

    @Test
    public void aBase64PayloadSelectsItsTab() throws Exception {
        // NO_WRAP keeps the encoded JSON on one line with no trailing newline;
        // appendQueryParameter in launch then percent-encodes any '+', '/' or '='.
        String payload = Base64.encodeToString("{\"tabId\":\"Jackpots\"}".getBytes("UTF-8"), Base64.NO_WRAP);
        GameFinderMainActivity activity = launch(payload);
        // "Jackpots" leads to page 3, the LEADERS page, and the pager and the action bar's
        // selected tab must agree on it.
        assertEquals(3, activity.mViewPager.getCurrentItem());
        assertEquals(3, activity.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void eachTabNameSelectsItsPageAndAnUnreadablePayloadKeepsTheFirst() throws Exception {
        // Tab names match whatever their case: "All Games" gives 2 and "top ten" gives 1, while
        // "leaders" and "tournaments" both give 3.
        assertEquals(2, launch("{\"tabId\":\"All Games\"}").mViewPager.getCurrentItem());
        assertEquals(1, launch("{\"tabId\":\"top ten\"}").mViewPager.getCurrentItem());
        assertEquals(3, launch("{\"tabId\":\"leaders\"}").mViewPager.getCurrentItem());
        assertEquals(3, launch("{\"tabId\":\"tournaments\"}").mViewPager.getCurrentItem());
        // key=value text is not JSON, so no tab is chosen and the pager stays on item 0.
        assertEquals(0, launch("tabId=leaders").mViewPager.getCurrentItem());
    }

    @Test
    public void resumingRegistersForPushByThePreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit, not apply, so the value is written before setup runs onResume.
        prefs.edit().putBoolean("push", false).commit();
        ActivityController<GameFinderMainActivity> controller = Robolectric.buildActivity(GameFinderMainActivity.class).setup();
        assertFalse(GCMRegistrationRequest.isRegistered());

        prefs.edit().remove("push").commit();
        // With the key removed, the next resume registers, so a missing "push" preference counts
        // as on and the check runs again on every resume.
        controller.pause().resume();
        assertTrue(GCMRegistrationRequest.isRegistered());
    }

    private static GameFinderMainActivity launch(String payload) {
        Uri link = Uri.parse("gamefinder://open").buildUpon().appendQueryParameter("payload", payload).build();
        // not made visible: idling would run the leaders page's endless animation
        return Robolectric.buildActivity(GameFinderMainActivity.class, new Intent(Intent.ACTION_VIEW, link)).create().get();
    }
}
