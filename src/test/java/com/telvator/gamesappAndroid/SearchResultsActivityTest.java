/*
 * Covers search from GameFinderMainActivity's SearchView through to SearchResultsActivity: the
 * ACTION_SEARCH intent that a submitted query starts, the search request and the result-count
 * header, a tapped result leading to the catalog call, click tracking and the store, a second
 * query sent to a running activity, and the offline and timeout messages. Each test starts
 * StubServer and clears its recorded requests, so request checks see only that test. The searches
 * answer on other threads, so results are awaited with TestSupport.waitFor or waitForHeader.
 */
package com.telvator.gamesappAndroid;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest {

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.clearRequests();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void aSubmittedQueryListsTheResultsAndATapOpensTheStore() throws Exception {
        GameFinderMainActivity main = Robolectric.setupActivity(GameFinderMainActivity.class);
        // Gives the SearchView the SearchableInfo that the system search service would supply,
        // read from the manifest by searchableInfo below; a submit builds the ACTION_SEARCH intent
        // only when this is set.
        main.mSearchView.setSearchableInfo(searchableInfo(main));
        // Passing true submits the query right away, as if the user had pressed search.
        main.mSearchView.setQuery("lantern", true);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());

        final SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        // The header reads "1 result found", with the singular, while 0 and 2 use "results".
        waitForHeader(activity, "1 result found for \"lantern\"");
        // The search request carries the query with type_id=1, pagesize=50 and siteid=1.
        assertTrue(StubServer.requests().contains("GET /v1/search?q=lantern&type_id=1&pagesize=50&siteid=1"));
        assertEquals("22450", activity.searchListings.get(0).id);

        // The last adapter position is the single result's cell.
        activity.mGridView.performItemClick(null, activity.mGridView.getAdapter().getCount() - 1, 0);
        TestSupport.waitFor("the store link", new Callable<Boolean>() {
            public Boolean call() {
                // The click-tracking request comes last in the tap's chain, so once it arrives the
                // catalog lookup and the store start can be checked directly.
                return StubServer.requests().contains("GET /click?game=22450&pid=gamefinder");
            }
        });
        assertTrue(StubServer.requests().contains("GET /v1/games/22450?site_id=1"));
        assertEquals("market://details?id=com.example.lostlantern", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theHeaderCountsTheResultsOfEachQuery() throws Exception {
        Robolectric.setupActivity(GameFinderMainActivity.class);
        ActivityController<SearchResultsActivity> controller = Robolectric.buildActivity(SearchResultsActivity.class, search("garden")).setup();
        waitForHeader(controller.get(), "2 results found for \"garden\"");
        // newIntent delivers a second search to the same activity, which replaces the header; the
        // spaces in the query go out as %20.
        controller.newIntent(search("no such game"));
        waitForHeader(controller.get(), "0 results found for \"no such game\"");
        assertTrue(StubServer.requests().contains("GET /v1/search?q=no%20such%20game&type_id=1&pagesize=50&siteid=1"));
    }

    @Test
    public void offlineAndUnansweredSearchesShowTheirMessages() throws Exception {
        Robolectric.setupActivity(GameFinderMainActivity.class);
        // -1 makes TestSupport.setConnection report no active network.
        TestSupport.setConnection(-1);
        SearchResultsActivity offline = Robolectric.buildActivity(SearchResultsActivity.class, search("garden")).setup().get();
        // Nothing signals when an offline search has finished, so the test waits a fixed 300 ms.
        TestSupport.settle(300);
        assertMessage(offline, R.string.offline_text);
        // With no connection the activity shows offline_text and sends no search request at all.
        assertFalse(StubServer.requests().toString().contains("/v1/search"));

        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        ActivityController<SearchResultsActivity> controller = Robolectric.buildActivity(SearchResultsActivity.class, search("garden"));
        // nothing listens on port 1
        controller.get().url = "https://catalog.example:1/v1/search";
        // url was set before setup, so onCreate already searches the address where nothing
        // answers, and the timeout message is expected in place of results.
        final SearchResultsActivity unanswered = controller.setup().get();
        TestSupport.waitFor("the timeout message", new Callable<Boolean>() {
            public Boolean call() {
                return unanswered.findViewById(R.id.offline).getVisibility() == View.VISIBLE;
            }
        });
        assertMessage(unanswered, R.string.timeout_text);
    }

    private static Intent search(String query) {
        // Only an action and a query extra; buildActivity supplies the component.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    private static void waitForHeader(final SearchResultsActivity activity, final String text) throws Exception {
        TestSupport.waitFor(text, new Callable<Boolean>() {
            public Boolean call() {
                // mHeaderView stays null until results arrive, so the check guards against null
                // before reading its text.
                return activity.mHeaderView != null && text.equals(((TextView) activity.mHeaderView).getText().toString());
            }
        });
    }

    private static void assertMessage(SearchResultsActivity activity, int text) {
        // Either failure shows the same layout: the progress bar is gone and the offline view is
        // visible with the given message.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offline).getVisibility());
        assertEquals(activity.getString(text), ((TextView) activity.findViewById(R.id.icon_error_text)).getText().toString());
    }

    /** What the system's search service gives the main activity: its default_searchable's searchable. */
    private static SearchableInfo searchableInfo(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        ActivityInfo main = pm.getActivityInfo(new ComponentName(context, GameFinderMainActivity.class), PackageManager.GET_META_DATA);
        // The default_searchable meta-data is appended straight to the package name, so it has to
        // be a relative class name starting with '.'.
        ComponentName target = new ComponentName(context, context.getPackageName() + main.metaData.getString("android.app.default_searchable"));
        ActivityInfo searchable = pm.getActivityInfo(target, PackageManager.GET_META_DATA);
        // getActivityMetaData is a hidden static method of SearchableInfo that parses a searchable
        // XML into a SearchableInfo, so it is reached by reflection.
        Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
        read.setAccessible(true);
        // The method is static, so the invoke target is null; the parser comes from the searchable
        // activity's android.app.searchable meta-data.
        return (SearchableInfo) read.invoke(null, context, searchable.loadXmlMetaData(pm, "android.app.searchable"), target);
    }
}
