/*
 * Drives GameFinderMainActivity against StubServer through its four tabs and listing pages:
 * keeping tabs and pager in step, the event posts that page views send, the feeds that fill each
 * page, the store links that taps open, the error dialog and the About screen. Before each test
 * the server starts, its recorded requests are cleared and a fully set-up activity is built, so
 * request checks see only that test's traffic. Results arrive on other threads, so the checks poll
 * through TestSupport.waitFor or through waitForRequest below, which scans StubServer.requests().
 */
package com.telvator.gamesappAndroid;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameFinderMainActivityTest {

    /**
     * Created, started, resumed and made visible by setupActivity in startServer before each test.
     */
    private GameFinderMainActivity mActivity;

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.clearRequests();
        mActivity = Robolectric.setupActivity(GameFinderMainActivity.class);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void tabsAndPagesKeepInStepAndLogPageViews() throws Exception {
        ActionBar bar = mActivity.getSupportActionBar();
        String tabs = "";
        // Builds one string of the tab labels, each one followed by ';', so all four labels and
        // their order are checked in one assertion.
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs += bar.getTabAt(i).getText() + ";";
        }
        assertEquals("NEW;TOP 10;ALL GAMES;LEADERS;", tabs);
        // Tab and pager stay in step in both directions: selecting tab 2 moves the pager, and
        // moving the pager to 1 selects tab 1.
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, mActivity.mViewPager.getCurrentItem());
        mActivity.mViewPager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());
        // Each page shown posts an event named after it in lower case; waitForRequest searches
        // every recorded request, so the order of the two posts is not checked.
        waitForRequest("POST /3/event.php", "[\"all games\"");
        waitForRequest("POST /3/event.php", "[\"top 10\"");
    }

    @Test
    public void listingsFillTheirPages() throws Exception {
        final GameListingFragment news = page(0);
        // The carousel banner sits in the NEW page's header view; it gets a click listener only
        // once its feed has loaded, which is why the wait checks both conditions.
        final View banner = news.mHeaderView.findViewById(R.id.carousel_image);
        TestSupport.waitFor("carousel", new Callable<Boolean>() {
            public Boolean call() {
                return banner.hasOnClickListeners() && news.gameListings.size() > 0;
            }
        });
        assertEquals("Bakery Rush", news.gameListings.get(0).listingTitle);
        banner.performClick();
        assertEquals("market://details?id=com.example.lostlantern",
                shadowOf(mActivity).getNextStartedActivity().getDataString());

        // The pager keeps the pages next to the current one alive, so once item 2 is current both
        // the TOP 10 fragment and the ALL GAMES fragment exist.
        mActivity.mViewPager.setCurrentItem(2);
        final GameListingFragment top = page(1);
        final GameListingFragment all = page(2);
        TestSupport.waitFor("top ten and all games", new Callable<Boolean>() {
            public Boolean call() {
                // TOP 10 shows exactly 10 cells, while ALL GAMES holds all 11 listings of its
                // feed.
                return top.mGridView.getAdapter().getCount() == 10 && all.gameListings.size() == 11;
            }
        });
        // Position 9 is the tenth game; its topTen label reads "10", one more than its position.
        View tenth = top.mGridView.getAdapter().getView(9, null, top.mGridView);
        assertEquals("10", ((TextView) tenth.findViewById(R.id.topTen)).getText().toString());
        // ALL GAMES asks for its feed as page 1 with a page size of 100.
        assertTrue(StubServer.requests().contains("GET /v1/feeds/allgames?pagesize=100&page=1"));
    }

    @Test
    public void tappingAGameOpensItsStore() throws Exception {
        mActivity.mViewPager.setCurrentItem(1);
        final GameListingFragment top = page(1);
        TestSupport.waitFor("top ten", new Callable<Boolean>() {
            public Boolean call() {
                return top.mGridView.getAdapter().getCount() == 10;
            }
        });
        // Position 0 of TOP 10 is game 19874. The tap fetches the game from the catalog, posts an
        // appstore_init event with the tab name, opens the store and reports the click.
        top.mGridView.performItemClick(null, 0, 0);
        TestSupport.waitFor("the store", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(mActivity).peekNextStartedActivity() != null;
            }
        });
        assertEquals("market://details?id=com.example.royalchipcasino",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
        // These three waits check only that each request arrived, not their order.
        waitForRequest("GET /v1/games/19874", "");
        waitForRequest("POST /3/event.php", "[\"appstore_init\",\"TOP 10\",\"casino\"]");
        waitForRequest("GET /click?game=19874&pid=gamefinder", "");

        // Word Garden (25577): its Google entry is not released yet and its Amazon entry is delisted.
        top.mGridView.performItemClick(null, 6, 0);
        // For this game no store link can be opened, so the generic error dialog appears instead.
        TestSupport.waitFor("the error", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals(mActivity.getString(R.string.generic_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The first tap's intent was already taken by getNextStartedActivity, so null here means
        // the second tap started nothing.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void aboutOpensFromTheMenu() {
        // clickMenuItem runs the activity's menu handling for about_us, and the intent it starts
        // is then used to build AboutActivity.
        shadowOf(mActivity).clickMenuItem(R.id.about_us);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The About screen shows the bfg_version string as its version text.
        assertEquals(about.getString(R.string.bfg_version),
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void itemClicksSkipTheHeaderRow() throws Exception {
        final GameListingFragment news = page(0);
        TestSupport.waitFor("new releases", new Callable<Boolean>() {
            public Boolean call() {
                return news.gameListings.size() > 0 && news.mGridView.getNumColumns() == 3;
            }
        });
        // With n listings the adapter counts n + 3: the 3 header cells come first, then one cell
        // per listing.
        assertEquals(3 + news.gameListings.size(), news.mGridView.getAdapter().getCount());
        // Positions 0 and 2 are header cells and must do nothing; position 3 is the first listing,
        // game 23310.
        news.mGridView.performItemClick(null, 0, 0);
        news.mGridView.performItemClick(null, 2, 0);
        news.mGridView.performItemClick(null, 3, 0);
        waitForRequest("GET /v1/games/", "");
        // A catalog request has already arrived; the extra 500 ms lets any request caused by a
        // header tap arrive as well before the requests are counted.
        TestSupport.settle(500);
        String catalog = "";
        for (String request : StubServer.requests()) {
            catalog += request.startsWith("GET /v1/games/") ? request + ";" : "";
        }
        // Exactly one catalog request, so the two header taps were ignored.
        assertEquals("GET /v1/games/23310;", catalog);
        // Bakery Rush's Google entry is not released yet: its Amazon entry goes to the Amazon web store.
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.example.bakeryrush",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    private GameListingFragment page(int index) {
        // FragmentPagerAdapter tags each page fragment as "android:switcher:<pager
        // id>:<position>", so a page can be found without going through the adapter.
        return (GameListingFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    /** Waits until the server has received a request starting with start whose text holds part. */
    private static void waitForRequest(final String start, final String part) throws Exception {
        // The label start + " " + part appears in the failure message if the wait times out.
        TestSupport.waitFor(start + " " + part, new Callable<Boolean>() {
            public Boolean call() {
                for (String request : StubServer.requests()) {
                    // An empty part matches any request that begins with start.
                    if (request.startsWith(start) && request.contains(part)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
