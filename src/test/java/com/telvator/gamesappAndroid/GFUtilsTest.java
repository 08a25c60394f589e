/*
 * Robolectric tests of GFUtils helpers and of how the main activity's listing pages react to
 * network failure. The network tests swap VolleyQueue.mRequestQueue for a Volley queue whose
 * HurlStack throws a chosen IOException once a latch opens. They set the connection type through
 * TestSupport and look up pages by the ViewPager's fragment tag. The other tests cover cache age
 * windows, store listing queues and chip amount formatting. TestSupport.reset runs after each
 * test.
 */
package com.telvator.gamesappAndroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GFUtilsTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void cacheWindows() {
        long now = System.currentTimeMillis();
        // Ages a minute short of and past listingCacheValid, and a minute past
        // listingCacheInvalid; between passes the longer window, so listingCacheInvalid exceeds
        // listingCacheValid by more than a minute.
        Date inside = new Date(now - GFConsts.listingCacheValid + 60000);
        Date between = new Date(now - GFConsts.listingCacheValid - 60000);
        Date outside = new Date(now - GFConsts.listingCacheInvalid - 60000);
        assertTrue(GFUtils.isValidCacheTime(inside, GFConsts.listingCacheValid));
        assertFalse(GFUtils.isValidCacheTime(between, GFConsts.listingCacheValid));
        assertTrue(GFUtils.isValidCacheTime(between, GFConsts.listingCacheInvalid));
        assertFalse(GFUtils.isValidCacheTime(outside, GFConsts.listingCacheInvalid));
    }

    @Test
    public void offlineAndTimeoutMessages() throws Exception {
        StubServer.start();
        // Every connection times out.
        useQueueThatThrows(new SocketTimeoutException(), new CountDownLatch(0));
        // -1 is treated as no connection, so page 0 shows its offline view.
        TestSupport.setConnection(-1);
        GameFinderMainActivity activity = Robolectric.setupActivity(GameFinderMainActivity.class);
        final View page = page(activity, 0).getView();
        TestSupport.waitFor("offline page", new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.offline).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(activity.getString(R.string.offline_text), errorText(page));
        // Asking for catalog info while offline shows a dialog with the same offline text.
        activity.getCatalogInfo("19874");
        waitForDialog(activity.getString(R.string.offline_text));

        // Back on Wi-Fi, requests reach the queue and time out, so the page's error text turns to
        // the timeout text.
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        page(activity, 0).getGameListings();
        TestSupport.waitFor("timeout text", new Callable<Boolean>() {
            public Boolean call() {
                return errorText(page).equals(RuntimeEnvironment.getApplication().getString(R.string.timeout_text));
            }
        });
        activity.getCatalogInfo("19874");
        waitForDialog(activity.getString(R.string.timeout_text));
    }

    @Test
    public void pagesStartedOfflineFillWhenTheConnectionReturns() throws Exception {
        StubServer.start();
        // Every connection is refused.
        useQueueThatThrows(new ConnectException(), new CountDownLatch(0));
        TestSupport.setConnection(-1);
        ActivityController<GameFinderMainActivity> controller = Robolectric.buildActivity(GameFinderMainActivity.class).setup();
        // Selecting page 2 builds the ALL GAMES page so its offline view can be checked next to
        // page 0.
        controller.get().mViewPager.setCurrentItem(2);
        final View news = page(controller.get(), 0).getView();
        final View all = page(controller.get(), 2).getView();
        TestSupport.waitFor("offline text on NEW and ALL GAMES", new Callable<Boolean>() {
            public Boolean call() {
                return news.findViewById(R.id.offline).getVisibility() == View.VISIBLE
                        && all.findViewById(R.id.offline).getVisibility() == View.VISIBLE;
            }
        });

        // Stops the failing queue and clears the field, so it takes no part in the requests after
        // the connection returns.
        VolleyQueue.mRequestQueue.stop();
        VolleyQueue.mRequestQueue = null;
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        // A full trip to the background and back with Wi-Fi on makes the pages fetch again;
        // success means more than one row and the empty view gone.
        controller.pause().stop().restart().start().resume();
        TestSupport.waitFor("NEW rows", new Callable<Boolean>() {
            public Boolean call() {
                return ((GridView) news.findViewById(android.R.id.list)).getCount() > 1
                        && news.findViewById(R.id.empty).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void aCarouselTimeoutAfterThePageIsGoneIsDropped() throws Exception {
        StubServer.start();
        // Every connection hangs until the screen is gone, then times out.
        CountDownLatch gone = new CountDownLatch(1);
        useQueueThatThrows(new SocketTimeoutException(), gone);
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        Robolectric.buildActivity(GameFinderMainActivity.class).setup().pause().stop().destroy();
        gone.countDown();
        // The test passes if delivering those late timeouts throws nothing during the wait.
        TestSupport.settle(500);
    }

    @Test
    public void storeQueuesPutGoogleAndFreemiumFirstAndSkipUnlisted() throws Exception {
        // Entry 0 is not yet released and entry 1 is already delisted, so neither queue holds
        // them.
        JSONArray list = new JSONArray()
                .put(entry("google", "freemium", "2099-01-01", "2099-12-31"))
                .put(entry("google", "freemium", "2013-01-01", "2014-01-01"))
                .put(entry("amazon", "premium", "2013-01-01", "2099-12-31"))
                .put(entry("google", "premium", "2013-01-01", "2099-12-31"))
                .put(entry("google", "freemium", "2013-01-01", "2099-12-31"))
                .put(entry("amazon", "freemium", "2013-01-01", "2099-12-31"));
        // The Google queue holds 4 (google freemium), then 3 (google premium), then 2 (amazon
        // premium); the Amazon queue holds 5 (amazon freemium), then 2 (amazon premium).
        assertEquals(Arrays.asList(4, 3, 2), GFUtils.getGameListingQueueGoogle(list));
        assertEquals(Arrays.asList(5, 2), GFUtils.getGameListingQueueAmazon(list));
    }

    @Test
    public void chipAmounts() {
        Context context = RuntimeEnvironment.getApplication();
        // Input and expected output alternate; for example "1234" gives "1.2K", "1034" gives "1K",
        // "12345678901" gives "12B", and both null and "" give "0".
        String[] cases = {null, "0", "", "0", "45", "45", "999", "999", "1034", "1K", "1234", "1.2K",
                "250000", "250K", "1000000", "1M", "12345678901", "12B"};
        for (int i = 0; i < cases.length; i += 2) {
            assertEquals(cases[i + 1], GFUtils.formattedChipAmount(cases[i], context));
        }
    }

    /**
     * Each date gets " 00:00:00.0" added, so it matches the date format of the listing entries.
     */
    private static JSONObject entry(String store, String format, String release, String delist) throws JSONException {
        return new JSONObject().put("store", store).put("gameFormat", format)
                .put("releaseDate", release + " 00:00:00.0").put("delistDate", delist + " 00:00:00.0");
    }

    /**
     * Each connection waits on the latch, then throws the same failure instance; an interrupt
     * during the wait is ignored, and the failure is thrown anyway.
     */
    private static void useQueueThatThrows(final IOException failure, final CountDownLatch after) {
        VolleyQueue.mRequestQueue = Volley.newRequestQueue(RuntimeEnvironment.getApplication(), new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                try {
                    after.await();
                } catch (InterruptedException e) {
                }
                throw failure;
            }
        });
    }

    /**
     * The tag is the one FragmentPagerAdapter gives its pages: "android:switcher:", the pager id,
     * a colon and the page index.
     */
    private static GameListingFragment page(GameFinderMainActivity activity, int index) {
        return (GameListingFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    private static String errorText(View page) {
        return ((TextView) page.findViewById(R.id.icon_error_text)).getText().toString();
    }

    /**
     * Polls until the latest alert dialog exists and shows exactly this message.
     */
    private static void waitForDialog(final String message) throws Exception {
        TestSupport.waitFor(message, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            }
        });
    }
}
