/*
 * Exercises LeadersFragment, page 3 of GameFinderMainActivity: the buttons that swap its child
 * fragment between tournaments and jackpots, the casino and back-to-casino buttons, the tournament
 * list with its details pane or TournamentDetailActivity, winner search, the jackpot grid, the
 * validity rules for feed entries and the offline and timeout views. The Choreographer is paused
 * before each test, so the clock moves only when the helpers advance the main looper: frames steps
 * 30 × 20 ms, await polls with the same 20 ms step, and loaded waits for a row count and then runs
 * frames. Most tests call openLeaders first, which sets the fields that child, click and
 * nextStarted read.
 */
package com.telvator.gamesappAndroid.tournaments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.telvator.gamesappAndroid.GFConsts;
import com.telvator.gamesappAndroid.GFUtils;
import com.telvator.gamesappAndroid.GameFinderMainActivity;
import com.telvator.gamesappAndroid.R;
import com.telvator.gamesappAndroid.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.ProtocolException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The LEADERS page: its buttons, the tournaments and their details, the jackpots. */
@RunWith(RobolectricTestRunner.class)
public class LeadersFragmentTest {

    /**
     * Set by openLeaders, together with mLeaders; both are null until it runs.
     */
    private GameFinderMainActivity mActivity;
    private LeadersFragment mLeaders;

    @Before
    public void startServer() {
        StubServer.start();
        // The chips spin forever: frames come only when the test moves the clock on.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private void openLeaders(Intent launch) {
        // A null launch intent gives a plain start with no deep link.
        mActivity = Robolectric.buildActivity(GameFinderMainActivity.class, launch).setup().get();
        ((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(3);
        // Lets page 3 be created and laid out before its fragment is looked up by its pager tag.
        frames();
        mLeaders = (LeadersFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":3");
    }

    private Fragment child() {
        // The child in main_fragment is either a TournamentFragment or a JackpotsFragment,
        // depending on the button last chosen.
        return mLeaders.getChildFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private void click(int button) {
        mLeaders.getView().findViewById(button).performClick();
        // Runs frames so the child-fragment switch and the button restyle finish before anything
        // is checked.
        frames();
    }

    private static void frames() {
        // 30 steps of 20 ms move the looper clock 600 ms, with no real sleep.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** TestSupport.waitFor moving the clock on: a pending layout holds the looper's messages back. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // At most 300 polls, each advancing the clock 20 ms and sleeping 50 ms of real time, which
        // is about 15 s before the test fails.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    private static void awaitRequest(final String request, final int after) throws Exception {
        await(request, new Callable<Boolean>() {
            public Boolean call() {
                // Passes once the exact request has been seen more than after times: give the
                // earlier count to wait for a new fetch, or 0 to wait for the first one.
                return Collections.frequency(StubServer.requests(), request) > after;
            }
        });
    }

    private static AbsListView loaded(View screen, int id, final int rows) throws Exception {
        final AbsListView list = (AbsListView) screen.findViewById(id);
        await(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                // The row count must match exactly, not merely reach the number.
                return list.getCount() == rows;
            }
        });
        frames();
        return list;
    }

    private Intent nextStarted() throws Exception {
        final ShadowActivity activity = shadowOf(mActivity);
        // A one-element array lets the anonymous Callable hand the intent back out;
        // getNextStartedActivity removes each intent it returns.
        final Intent[] started = new Intent[1];
        await("a started activity", new Callable<Boolean>() {
            public Boolean call() {
                started[0] = activity.getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    private void installCasino(String uri) {
        ResolveInfo casino = new ResolveInfo();
        casino.activityInfo = new ActivityInfo();
        casino.activityInfo.packageName = "com.example.casino";
        casino.activityInfo.name = "com.example.casino.Main";
        // Makes the package manager resolve ACTION_VIEW of this uri to an app. Without that, the
        // casino button falls back to the store link.
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), casino);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void buttonsSwitchTheListAndCasinoButtonOpensCasinoOrStore() throws Exception {
        openLeaders(null);
        Button tournaments = (Button) mLeaders.getView().findViewById(R.id.tournaments_button);
        Button jackpots = (Button) mLeaders.getView().findViewById(R.id.jackpots_button);
        assertTrue(child() instanceof TournamentFragment);
        click(R.id.jackpots_button);
        assertTrue(child() instanceof JackpotsFragment);
        // The chosen button is bold with black text (0xff000000), and the other one turns grey
        // (0xff7c7c7c).
        assertEquals(Typeface.BOLD, jackpots.getTypeface().getStyle());
        assertEquals(0xff000000, jackpots.getCurrentTextColor());
        assertEquals(0xff7c7c7c, tournaments.getCurrentTextColor());
        click(R.id.tournaments_button);
        assertTrue(child() instanceof TournamentFragment);
        assertEquals(0xff7c7c7c, jackpots.getCurrentTextColor());

        // A plain launch hides back_to_casino_button; the deep-link test below shows the opposite.
        assertEquals(View.GONE, mLeaders.getView().findViewById(R.id.back_to_casino_button).getVisibility());
        click(R.id.casino_button);
        // With no casino app resolvable, the casino button opens game 19874's store link and
        // reports the click.
        assertEquals("market://details?id=com.example.royalchipcasino", nextStarted().getDataString());
        awaitRequest("GET /click?game=19874&pid=gamefinder", 0);
        installCasino(GFConsts.casinoUri);
        click(R.id.casino_button);
        // Once the casino uri resolves, the button opens it directly and posts an appLaunchEvent.
        assertEquals(GFConsts.casinoUri, nextStarted().getDataString());
        await("the launch event", new Callable<Boolean>() {
            public Boolean call() {
                return StubServer.requests().toString().contains("{\"name\":\"appLaunchEvent\"");
            }
        });
    }

    @Test
    public void casinoDeepLinkShowsBackToCasinoAndPicksJackpots() throws Exception {
        String payload = Base64.encodeToString("{\"tabId\":\"jackpots\"}".getBytes("UTF-8"), Base64.NO_WRAP);
        // The link is built by string concatenation, so Uri.encode has to escape the Base64 '+',
        // '/' and '=' itself.
        openLeaders(new Intent(Intent.ACTION_VIEW, Uri.parse("gamefinder://open?payload=" + Uri.encode(payload))));
        assertTrue(child() instanceof JackpotsFragment);
        // A deep-link launch swaps the casino button for back_to_casino_button.
        assertEquals(View.VISIBLE, mLeaders.getView().findViewById(R.id.back_to_casino_button).getVisibility());
        assertEquals(View.GONE, mLeaders.getView().findViewById(R.id.casino_button).getVisibility());
    }

    @Test
    public void validTournamentsAreListedRefreshedAndOpened() throws Exception {
        openLeaders(null);
        AbsListView list = loaded(child().getView(), R.id.winners_list, 4);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Tournament) list.getItemAtPosition(i)).getName());
        }
        // "Broken Banner Cup" has no image URL.
        assertEquals("[Weekend Slots Showdown, High Roller Sprint, Spring Spin Off, VIP Lounge Classic]", names.toString());

        // Advancing the clock 300 s triggers a new tournaments fetch, and awaitRequest waits until
        // the count goes past the one taken here.
        int fetched = Collections.frequency(StubServer.requests(), "GET /v1/tournaments");
        ShadowSystemClock.advanceBy(300, TimeUnit.SECONDS);
        awaitRequest("GET /v1/tournaments", fetched);
        // After the refresh the list again holds the same 4 valid tournaments.
        loaded(child().getView(), R.id.winners_list, 4);

        // On the default screen size, a row tap starts TournamentDetailActivity for that
        // tournament instead of showing a pane.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = nextStarted();
        assertEquals(TournamentDetailActivity.class.getName(), intent.getComponent().getClassName());
        TournamentDetailActivity details = Robolectric.buildActivity(TournamentDetailActivity.class, intent).setup().get();
        assertEquals("High Roller Sprint", text(details.getWindow().getDecorView(), R.id.tournamentTitle));
    }

    @Test
    @Config(qualifiers = "large")
    public void detailsShowHeaderAndWinnersAndFindNames() throws Exception {
        openLeaders(null);
        AbsListView list = loaded(child().getView(), R.id.winners_list, 4);
        list.performItemClick(list.getChildAt(1), 1, 1);
        frames();
        final View details = mLeaders.getChildFragmentManager().findFragmentById(R.id.details_fragment).getView();
        assertEquals("High Roller Sprint", text(details, R.id.tournamentTitle));
        // The end time "2100000000" is formatted by GFUtils.utcDateFormatter and prefixed with
        // "Ended ".
        assertEquals("Ended " + GFUtils.utcDateFormatter("2100000000"), text(details, R.id.tournament_date));
        assertEquals(View.VISIBLE, details.findViewById(R.id.vip_image).getVisibility());
        await("the image", new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) details.findViewById(R.id.tournament_image)).getDrawable() != null;
            }
        });

        // The feed names the top three; the winners call brings all four.
        AbsListView winners = loaded(details, R.id.winners_list, 4);
        // The first winner shows a trophy in place of its rank number; the second shows no trophy.
        assertEquals(View.VISIBLE, winners.getChildAt(0).findViewById(R.id.trophy_in_list_view).getVisibility());
        assertEquals(View.GONE, winners.getChildAt(0).findViewById(R.id.winner_rank).getVisibility());
        assertEquals(View.GONE, winners.getChildAt(1).findViewById(R.id.trophy_in_list_view).getVisibility());

        SearchView search = (SearchView) details.findViewById(R.id.searchView);
        // "o" matches two winners, at positions 3 and 4. found checks the "x of 2" text and that
        // only the current match sparkles.
        search.setQuery("o", false);
        found(details, "1 of 2 matches", 3);
        details.findViewById(R.id.next_item).performClick();
        found(details, "2 of 2 matches", 4);
        // next_item becomes invisible on the last match.
        assertEquals(View.INVISIBLE, details.findViewById(R.id.next_item).getVisibility());
        details.findViewById(R.id.previous_item).performClick();
        found(details, "1 of 2 matches", 3);
        search.setQuery("", false);
        frames();
        // An empty query hides the search group, and found with rank 0 checks that no winner
        // sparkles.
        assertEquals(View.INVISIBLE, details.findViewById(R.id.search_group).getVisibility());
        found(details, null, 0);
    }

    @Test
    @Config(qualifiers = "large")
    public void aSelectionThatAShorterListLacksOpensNothingAndRowsStillOpen() throws Exception {
        openLeaders(null);
        loaded(child().getView(), R.id.winners_list, 4);
        // the sixth row was chosen while the feed still held it
        mLeaders.setCurrentDetails(5);
        click(R.id.jackpots_button);
        click(R.id.tournaments_button);
        AbsListView list = loaded(child().getView(), R.id.winners_list, 4);
        list.performItemClick(list.getChildAt(1), 1, 1);
        frames();
        View details = mLeaders.getChildFragmentManager().findFragmentById(R.id.details_fragment).getView();
        assertEquals("High Roller Sprint", text(details, R.id.tournamentTitle));
    }

    @Test
    public void detailsWithoutWinnersTakeASearchAndLetTheOldActivityGo() throws Exception {
        // No winners, so no chip spins: frames run, as recreate needs.
        ShadowChoreographer.setPaused(false);
        // The tournament arrives as a JSON string in the "tournamentJSON" extra, here with an
        // empty winners array.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TournamentDetailActivity.class).putExtra("tournamentJSON",
                "{\"id\":\"97\",\"name\":\"Empty Cup\",\"end\":\"2100000000\",\"imageURL\":\"http://cdn-games.example/tournaments/97.png\",\"winners\":[]}");
        ActivityController<TournamentDetailActivity> controller = Robolectric.buildActivity(TournamentDetailActivity.class, intent).setup();
        Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.tournament_details_activity);
        final View details = fragment.getView();
        SearchView search = (SearchView) details.findViewById(R.id.searchView);
        // "Zed" matches no winner, so the search text becomes no_matches_found.
        search.setQuery("Zed", false);
        await("no matches", new Callable<Boolean>() {
            public Boolean call() {
                return text(details, R.id.search_results_text).equals(details.getContext().getString(R.string.no_matches_found));
            }
        });
        search.setQuery("", false);
        frames();
        assertEquals(View.INVISIBLE, details.findViewById(R.id.search_group).getVisibility());

        Activity before = controller.get();
        // After recreate the winners adapter's inflater must belong to the new activity, which
        // shows the old activity is no longer held there.
        controller.recreate();
        ListView winners = (ListView) fragment.getView().findViewById(R.id.winners_list);
        assertNotSame(before, ((TournamentDetailsArrayAdapter) winners.getAdapter()).mInflater.getContext());
    }

    /** The search's count, and the one winner that sparkles (rank 0: none). */
    private static void found(final View details, final String matches, int rank) throws Exception {
        await(matches, new Callable<Boolean>() {
            public Boolean call() {
                // A null matches passes at once, for when there is no count text to wait for.
                return matches == null || matches.equals(text(details, R.id.search_results_text));
            }
        });
        ListView winners = (ListView) details.findViewById(R.id.winners_list);
        for (int i = 0; i < winners.getCount(); i++) {
            TournamentWinner winner = (TournamentWinner) winners.getItemAtPosition(i);
            // Only the winner whose 1-based position equals rank sparkles: rank 3 means item 2,
            // and rank 0 means none.
            assertEquals(winner.getName(), i + 1 == rank, winner.getSparkles());
        }
        if (rank > 0) {
            // Turns the adapter position into a child index; for example rank 4 with first visible
            // position 1 gives child 2.
            View row = winners.getChildAt(rank - 1 - winners.getFirstVisiblePosition());
            assertEquals(View.VISIBLE, row.findViewById(R.id.chip).getVisibility());
        }
    }

    @Test
    public void validJackpotsShowSortedAtNinetyEightPercentAndOpenTheCasino() throws Exception {
        openLeaders(null);
        click(R.id.jackpots_button);
        AbsListView grid = loaded(child().getView(), R.id.jackpot_gridview, 4);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            // A winner counts as sparkling when its chip view is visible.
            boolean sparkles = row.findViewById(R.id.chip).getVisibility() == View.VISIBLE;
            shown.add(text(row, R.id.jackpot_title) + " " + text(row, R.id.jackpot_money) + (sparkles ? " *" : ""));
        }
        // Id 5 is left out; the three won last (lastWon 120, 900, 5400) sparkle.
        assertEquals("[Golden Pharaoh 47M chips *, Wild Safari 7M chips, Diamond Deluxe 1.2M chips *, "
                + "Lucky Sevens 343K chips *]", shown.toString());

        int fetched = Collections.frequency(StubServer.requests(), "GET /v1/jackpots");
        // The jackpots refresh the same way after the clock moves 300 s.
        ShadowSystemClock.advanceBy(300, TimeUnit.SECONDS);
        awaitRequest("GET /v1/jackpots", fetched);

        installCasino("telvatorcasino://open?machine=4");
        // Item 1 is Wild Safari; once its link resolves, the tap opens that link directly.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("telvatorcasino://open?machine=4", nextStarted().getDataString());
    }

    @Test
    public void rulesRejectIncompleteTournamentsAndJackpots() throws Exception {
        // org.json accepts single-quoted JSON. Each fault below changes or removes one field of
        // this valid entry.
        String tournament = "{'name':'Cup','start':'1','end':'2','imageURL':'http://cdn-games.example/t.png','vipOnly':'1'}";
        // Rejected entries: an empty name, start, end or imageURL, an imageURL that is not an http
        // URL, a vipOnly of "yes" or "", and a missing name, end, imageURL or vipOnly.
        String[][] tournamentFaults = {{"name", ""}, {"start", ""}, {"end", ""}, {"imageURL", ""},
                {"imageURL", "banner.png"}, {"vipOnly", "yes"}, {"vipOnly", ""},
                {"name", null}, {"end", null}, {"imageURL", null}, {"vipOnly", null}};
        String jackpot = "{'id':'7','name':'Reels','jackpot':'1000','minBet':'10','lastWon':'60','link':'telvatorcasino://open'}";
        // Rejected entries: id "5", an empty field, a jackpot written as "1,000", a lastWon of
        // "12.5", and a missing jackpot.
        String[][] jackpotFaults = {{"id", "5"}, {"id", ""}, {"name", ""}, {"jackpot", ""}, {"jackpot", "1,000"},
                {"minBet", ""}, {"lastWon", ""}, {"lastWon", "12.5"}, {"link", ""}, {"jackpot", null}};
        // The rule methods take bare JSONObjects, so the fragments are never attached.
        TournamentFragment tournaments = new TournamentFragment();
        JackpotsFragment jackpots = new JackpotsFragment();
        assertTrue(tournaments.isValidTournament(new JSONObject(tournament)));
        assertTrue(jackpots.conformsToRequirements(new JSONObject(jackpot)));
        // A jackpot's missing field is no fault.
        assertTrue(jackpots.conformsToRequirements(with(jackpot, new String[] {"link", null})));
        for (String[] fault : tournamentFaults) {
            assertFalse(fault[0] + "=" + fault[1], tournaments.isValidTournament(with(tournament, fault)));
        }
        for (String[] fault : jackpotFaults) {
            assertFalse(fault[0] + "=" + fault[1], jackpots.conformsToRequirements(with(jackpot, fault)));
        }
    }

    /** The JSON with one field changed, or removed when the new value is null. */
    private static JSONObject with(String json, String[] field) throws Exception {
        JSONObject object = new JSONObject(json);
        object.remove(field[0]);
        // With a null value the field stays removed; otherwise put stores the new string and
        // returns the same object.
        return field[1] == null ? object : object.put(field[0], field[1]);
    }

    @Test
    public void failedFeedsShowTheOfflineOrTheTimeoutView() throws Exception {
        // The feeds get no answer at all, as when the network is gone.
        CookieHandler.setDefault(new CookieHandler() {
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                if (uri.getPath().startsWith("/v1/")) {
                    throw new ProtocolException("no answer");
                }
                return Collections.emptyMap();
            }

            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        // The finally block clears the process-wide handler so that later tests are not affected.
        try {
            // With no network both child fragments show offline_text. On Wi-Fi the failing
            // requests lead to timeout_text instead.
            TestSupport.setConnection(-1);
            openLeaders(null);
            failureShown(R.string.offline_text);
            click(R.id.jackpots_button);
            failureShown(R.string.offline_text);
            TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
            click(R.id.tournaments_button);
            failureShown(R.string.timeout_text);
            click(R.id.jackpots_button);
            failureShown(R.string.timeout_text);
        } finally {
            CookieHandler.setDefault(null);
        }
    }

    private void failureShown(int text) throws Exception {
        // The child is read once here, at call time, so a later button switch does not change
        // which screen is checked.
        final View screen = child().getView();
        await("the failure view", new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.offline).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(mActivity.getString(text), text(screen, R.id.icon_error_text));
        // Once the failure view shows, the progress bar must be hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar1).getVisibility());
    }
}
