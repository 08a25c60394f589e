/*
 * Runs the main four-page screen, a ViewPager fed by SectionsPagerAdapter whose pages are mirrored
 * as action-bar tabs, with tab taps and page swipes kept in step through onTabSelected and the
 * page-change listener. When a listing fragment reports a game through onFragmentInteraction,
 * getCatalogInfo fetches its catalog details with Volley, logs a report event, fires an optional
 * tracking request and opens a store URI with an ACTION_VIEW intent. Both requests carry the
 * fragmentId tag, so onPause can cancel them together. onCreate can also jump to a page named by a
 * JSON payload in the launch URI, and onResume closes search, updates push registration and logs a
 * page view.
 */
package com.telvator.gamesappAndroid;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.bfgActionBarActivity;
import com.telvator.bfglib.bfgGameReporting;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgUtils;
import com.telvator.gamesappAndroid.tournaments.LeadersFragment;
import com.crashlytics.android.Crashlytics;
import com.playhaven.android.push.GCMRegistrationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameFinderMainActivity extends bfgActionBarActivity implements
        ActionBar.TabListener, GameListingFragment.OnFragmentInteractionListener, SearchView.OnQueryTextListener {
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    Menu mMenu;
    SearchView mSearchView;
    /**
     * Tag put on every Volley request sent from this activity; onPause cancels all requests with
     * this tag in one call.
     */
    String fragmentId = "mainApplication";
    private int tagFragmentId;
    boolean mTournamentsBoolean = true;

    /**
     * Reaches the framework action bar by reflection and calls its non-public setHasEmbeddedTabs.
     * For an ActionBarImplJB the field lookup starts at its superclass. If the wrapped mActionBar
     * field is not found, the method lookup runs on the passed object itself. Every reflection
     * exception is swallowed, so on an unexpected action bar type the call quietly does nothing.
     */
    public static void setHasEmbeddedTabs(Object inActionBar, boolean inHasEmbeddedTabs) {

        Class<?> actionBarClass = inActionBar.getClass();

        if ("android.support.v7.app.ActionBarImplJB".equals(actionBarClass.getName())) {
            actionBarClass = actionBarClass.getSuperclass();
        }


        try {
            // Swaps in the wrapped action bar, so the method lookup below runs on the inner
            // object's class rather than on the support wrapper.
            Field actionBarField = actionBarClass.getDeclaredField("mActionBar");
            actionBarField.setAccessible(true);
            inActionBar = actionBarField.get(inActionBar);
            actionBarClass = inActionBar.getClass();
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (NoSuchFieldException e) {
        }


        try {
            Method method = actionBarClass.getDeclaredMethod(
                    "setHasEmbeddedTabs", boolean.class);
            method.setAccessible(true);
            method.invoke(inActionBar, inHasEmbeddedTabs);
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }


    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Stores the menu and its SearchView so that onResume, onBackPressed and onQueryTextSubmit can
     * collapse the search later; this activity receives the query callbacks.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the game finder menus; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.game_finder_main, menu);


        mMenu = menu;
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItemCompat.collapseActionView(searchItem);
        mSearchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);

        mSearchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(this);
        return true;
    }




    /**
     * Requests catalog details for one game family. On success it logs an appstore_init event with
     * the current page title and wrapping ID, picks one store entry, fires its tracking URL if one
     * is set and launches the store URI. JSON errors are only printed. On a network error it shows
     * the offline message when reachability is 0, the timeout message for a TimeoutError, and
     * nothing for any other error.
     */
    public void getCatalogInfo(String gameFamilyId) {
        final String url = GFConsts.gameInformation + gameFamilyId;

        JsonObjectRequest catalogrequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject details = response.getJSONObject("details");
                    String wrappingId = details.getString("wrappingID");
                    mViewPager.getCurrentItem();
                    Hashtable<String, Object> extraDetails = GFUtils.getExtraDetails(GameFinderMainActivity.this);
                    extraDetails.put(GFConsts.detail1, GFConsts.appstore_init);
                    // The title comes from the page showing when the response arrives, not from
                    // the page where the game was tapped.
                    String pageTitle = String.valueOf(mSectionsPagerAdapter.getPageTitle(mViewPager.getCurrentItem()));
                    extraDetails.put(GFConsts.detail2, pageTitle);
                    extraDetails.put(GFConsts.detail3, wrappingId);
                    bfgGameReporting.sharedInstance().logCustomEvent(GFConsts.appstore_init, 0, 0, GFConsts.appstore_init, pageTitle, wrappingId, extraDetails);


                    // The queue holds indexes into mobileDetailsList and only its first entry is
                    // used, so its order decides which store opens; an empty queue shows the
                    // generic error instead.
                    JSONArray mobileDetailList = response.getJSONArray("mobileDetailsList");
                    ArrayList<Integer> queue;
                    if ("google".equalsIgnoreCase(GFConsts.amazon)) {
                        queue = GFUtils.getGameListingQueueAmazon(mobileDetailList);
                    } else {
                        queue = GFUtils.getGameListingQueueGoogle(mobileDetailList);
                    }
                    if (queue.size() > 0) {
                        JSONObject chosenDetails = mobileDetailList.getJSONObject(queue.get(0));
                        String trackingUrl = chosenDetails.getString(GFConsts.storeTrackingUrl);
                        // org.json returns the text "null" for a JSON null, so both that text and
                        // an empty string mean there is no tracking URL.
                        if (!trackingUrl.equals("null") && !trackingUrl.equals("")) {
                            Uri trackingUri = Uri.parse(trackingUrl);
                            Uri publisherUri = GFUtils.replacePublisherId(trackingUri);
                            String urlString = publisherUri.toString();
                            // Fire-and-forget request: the response and any error are ignored, but
                            // the tag still lets onPause cancel it.
                            StringRequest asyncTracker = new StringRequest(urlString, new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {

                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            });

                            asyncTracker.setTag(fragmentId);
                            VolleyQueue.addToRequestQueue(getApplicationContext(), asyncTracker);
                        }
                        String appStoreURL = chosenDetails.getString(GFConsts.storeSchemeUrl);

                        try {
                            Uri uri = Uri.parse(appStoreURL);
                            // The URI is rewritten by replaceAmazonStoreWithUrl when
                            // GFConsts.google is "google" and the chosen store matches
                            // GFConsts.amazon. Otherwise one fixed bundle ID is mapped to a fixed
                            // store URI, and every other entry keeps its scheme URL unchanged.
                            if ("google".equals(GFConsts.google) && chosenDetails.getString(GFConsts.store).equalsIgnoreCase(GFConsts.amazon)) {
                                uri = GFUtils.replaceAmazonStoreWithUrl(uri);
                            } else if (chosenDetails.getString("bundleId").equalsIgnoreCase("com.selfawaregames.acecasinoAMZDUMMY")) {
                                uri = Uri.parse("amzn://apps/android?p=com.selfawaregames.acecasino");

                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            // NEW_TASK starts the store in its own task, and NO_HISTORY keeps the
                            // opened activity off the back stack once the user leaves it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        } catch (Exception e) {
                            GFUtils.showGenericErrorMessage();
                            e.printStackTrace();
                        }
                    } else {
                        GFUtils.showGenericErrorMessage();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                int status = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
                // 0: no internet connection
                if (status == 0) {
                    GFUtils.showOfflineMessage();
                } else {
                    if (volleyError.getClass().equals(TimeoutError.class)) {
                        GFUtils.showTimeoutMessage();
                    }
                }

            }
        });
        catalogrequest.setTag(fragmentId);

        // The timeout is GFConsts.timeoutLength seconds, with one retry and a backoff multiplier
        // of 1.0, which doubles the timeout for the retry: 10 seconds gives 10000 ms, then 20000
        // ms.
        catalogrequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(GFConsts.timeoutLength),
                1,
                (float) 1.0));
        VolleyQueue.addToRequestQueue(this, catalogrequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        // Phones are locked to sensor portrait; only layouts flagged as tablet may rotate.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_game_finder_main);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(true);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Each swipe selects the matching tab and logs a page_view event with the lowercased page
        // title.
        mViewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {

                        actionBar.setSelectedNavigationItem(position);
                        Hashtable<String, Object> extraDetails = GFUtils.getExtraDetails(GameFinderMainActivity.this);

                        String pageTitle = String.valueOf(mSectionsPagerAdapter.getPageTitle(position)).toLowerCase();
                        extraDetails.put(GFConsts.detail1, pageTitle);
                        bfgGameReporting.sharedInstance().logCustomEvent(GFConsts.page_view, 0, 0, pageTitle, null, null, extraDetails);

                    }
                });


        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(GameFinderMainActivity.this));
        }
        int orientation = getResources().getConfiguration().orientation;
        // In portrait the helper turns embedded tabs off, so the tabs sit in their own row below
        // the action bar; other orientations keep the default.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setHasEmbeddedTabs(actionBar, false);
        }

        // bfgManager must be set up before the payload handling below, because a failed decode
        // there returns early from onCreate.
        bfgManager.initializeWithActivity(this, savedInstanceState);
        bfgManager.activityCreated(this);

        Intent intent = getIntent();
        // A launch URI may carry a payload query parameter. It is parsed as plain JSON first and
        // then as Base64 of UTF-8 JSON; if both fail, onCreate returns and the first page stays
        // shown.
        Uri data = intent.getData();
        if (intent != null && data != null) {
            Uri params = Uri.parse(data.toString());
            String payload = params.getQueryParameter("payload");
            if (payload != null) {
                JSONObject object = null;
                boolean needToDecode = false;

                try {
                    object = new JSONObject(payload);
                } catch (JSONException e) {
                    needToDecode = true;
                }

                try {
                    if (needToDecode) {
                        try {
                            String decoded = new String(Base64.decode(payload, Base64.DEFAULT), "UTF-8");
                            object = new JSONObject(decoded);
                        } catch (Exception e) {
                            // nothing to do
                            return;
                        }
                    }
                    // tabId chooses the starting page: "top ten" gives 1, "all games" gives 2, and
                    // "leaders", "jackpots" or "tournaments" give 3. A missing or unknown tabId
                    // leaves page 0, because the outer catch swallows the JSONException.
                    String tabId = object.getString("tabId");
                    tabId = tabId.toLowerCase();
                    if (tabId.equalsIgnoreCase("leaders")) {
                        mViewPager.setCurrentItem(3);

                    } else if (tabId.equalsIgnoreCase("all games")) {
                        mViewPager.setCurrentItem(2);
                    } else if (tabId.equalsIgnoreCase("top ten")) {
                        mViewPager.setCurrentItem(1);
                    } else if (tabId.equalsIgnoreCase("jackpots")) {
                        mViewPager.setCurrentItem(3);
                    } else if (tabId.equalsIgnoreCase("tournaments")) {
                        mViewPager.setCurrentItem(3);
                    }
                } catch (Exception e) {
                }

            }
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Cancels every pending catalog and tracking request, so no response callback starts a
        // store intent after the activity is paused.
        VolleyQueue.cancelAll(this, fragmentId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes any open search each time the activity returns. mMenu is null until the options
        // menu has been created.
        if (mMenu != null) {
            MenuItem searchItem = mMenu.findItem(R.id.action_search);
            MenuItemCompat.collapseActionView(searchItem);
        }
        if (mSearchView != null && !mSearchView.isIconified()) {
            mSearchView.setIconified(true);
        }

        // Push registration follows the "push" preference, which defaults to true. It runs on
        // every resume and only when GFConsts.google equals "google".
        if ("google".equalsIgnoreCase(GFConsts.google)) {
            SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean mPush = myPref.getBoolean("push", true);
            if (mPush) {
                GCMRegistrationRequest request = new GCMRegistrationRequest();
                request.register(this);
            } else {
                GCMRegistrationRequest request = new GCMRegistrationRequest();
                request.deregister(this);
            }
        }
        Hashtable<String, Object> extraDetails = GFUtils.getExtraDetails(this);
        String pageTitle = String.valueOf(mSectionsPagerAdapter.getPageTitle(mViewPager.getCurrentItem())).toLowerCase();
        extraDetails.put(GFConsts.detail1, pageTitle);
        // The page view is logged only once bfgUDID is available.
        if(bfgUtils.bfgUDID() != null) {
            bfgGameReporting.sharedInstance().logCustomEvent(GFConsts.page_view, 0, 0, pageTitle, null, null, extraDetails);
        }
    }

    /**
     * The first back press only closes an open search view; the activity is left only when the
     * search is already iconified.
     */
    @Override
    public void onBackPressed() {
        if (mMenu != null) {
            MenuItem searchItem = mMenu.findItem(R.id.action_search);
            MenuItemCompat.collapseActionView(searchItem);
        }
        if (!mSearchView.isIconified()) {
            mSearchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Search is handled here and returns true; the about item and any other item fall
            // through and return false.
            case R.id.action_search:
                mSearchView.setIconified(false);
                return true;

            case R.id.about_us:
                Intent mGotoAboutScreen = new Intent(this, AboutActivity.class);
                startActivity(mGotoAboutScreen);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        // Tab positions match page indexes, so the tab position can be used directly as the pager
        // index.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onFragmentInteraction(String gameFamilyId) {
        // Listing fragments report a tapped game's family ID here, which starts the catalog lookup
        // and store launch.
        getCatalogInfo(gameFamilyId);

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Maps positions to pages: 1 is top rated, 2 is all games, 3 is leaders, and 0 or any
         * other value is new releases. Each call builds a new fragment.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            final String urlFormat = getString(R.string.all_games_url);
            // all_games_url is formatted with "100" and "1" as its two arguments. The string is
            // built on every call, although only page 2 uses it.
            final String url = String.format(urlFormat, Uri.encode(Integer.toString(100)), Uri.encode(Integer
                    .toString(1)));
            Fragment fragment;
            switch (position) {
                case 1:
                    fragment = TopTenGameListingFragment.newInstance(getString(R.string.top_rated_url), -1);
                    break;
                case 2:
                    fragment = AllGamesListingFragment.newInstance(url, -1);
                    break;
                case 3:
                        fragment = LeadersFragment.newInstance();
                    break;
                default:
                    // Position 0 passes 0 as the second argument, while the top-rated and
                    // all-games pages pass -1.
                    fragment = GameListingFragment.newInstance(getString(R.string.new_release_url), 0);
                    break;

            }

            return fragment;
        }

        /**
         * This count must match the cases in getItem and getPageTitle, because onCreate creates
         * one tab per page.
         */
        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        /**
         * Titles are uppercased in the default locale. Any position outside 0 to 3 returns null,
         * which String.valueOf turns into the text "null" in logged events.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.new_title).toUpperCase(l);
                case 1:
                    return getString(R.string.top_10).toUpperCase(l);
                case 2:
                    return getString(R.string.all_games).toUpperCase(l);
                case 3:
                    return getString(R.string.leaders).toUpperCase(l);

            }
            return null;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mMenu != null) {
            MenuItem searchItem = mMenu.findItem(R.id.action_search);
            MenuItemCompat.collapseActionView(searchItem);
            if (!mSearchView.isIconified()) {
                mSearchView.setIconified(true);
            }
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to SearchView's default handling, so nothing is filtered
        // while the user types.
        return false;
    }



    public void setTagFragmentId(int tagId) {
        this.tagFragmentId = tagId;
    }
}
