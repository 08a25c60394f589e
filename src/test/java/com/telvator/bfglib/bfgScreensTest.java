/*
 * Robolectric tests for the screens the library opens over the main activity: the promo dashboard,
 * the more-games screen, the web browser, branding, placements and the ad banner. Each test builds
 * GameFinderMainActivity, triggers a screen through bfgManager or settings, then uses next to
 * build the activity that was started. It clicks views by id and checks the intents started and
 * the notifications posted. Notification names collect in mMessages through listen and onMessage,
 * and TestSupport.settle gives posted notifications time to arrive before the list is compared.
 * comeBack sends the app to the background and back, setting dashboard_active again each time.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvator.gamesappAndroid.GameFinderMainActivity;
import com.telvator.gamesappAndroid.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class bfgScreensTest {

    /**
     * Names of the notifications heard, in order; tests compare its toString, such as "[A, B]".
     */
    private final List<String> mMessages = new ArrayList<String>();

    @Before
    public void startServer() {
        StubServer.start();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Registered through the string "onMessage" in listen; only the notification's name is kept.
     */
    public void onMessage(NSNotification notification) {
        mMessages.add(notification.name);
    }

    /**
     * Each name gets its own observer registration, all pointing at onMessage.
     */
    private void listen(String... names) {
        for (String name : names) {
            NSNotificationCenter.defaultCenter().addObserver(this, "onMessage", name, null);
        }
    }

    /** Builds the activity the given one started last, with the intent it was started with. */
    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> theClass) {
        // getNextStartedActivity removes the intent it returns, so a second next for the same
        // start finds nothing; the class check fails early if some other activity was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(theClass.getName(), intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the screen is ready to
        // click.
        return Robolectric.buildActivity(theClass, intent).setup();
    }

    @Test
    public void dashboardShowsOnResume() throws Exception {
        // Only created, so the dashboard settings can be put in place before the first resume,
        // which decides whether the dashboard starts.
        final ActivityController<GameFinderMainActivity> main = Robolectric.buildActivity(GameFinderMainActivity.class).create();
        bfgSettings.set("dashboard_active", 1);
        // Without dashboard_timeout set to -1 the dashboard does not start, as
        // dashboardWaitsForItsConditions shows.
        bfgSettings.set("dashboard_timeout", -1);
        main.start().postCreate(null).resume().visible();
        // Listening starts after the first resume; the lists expected below are what these
        // registrations record from here on.
        listen(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_COLDSTART, bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WARMSTART,
                bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MAINMENU);
        // The dashboard is checked only after icons.zip has been saved in the app's files
        // directory.
        TestSupport.waitFor("the icon package", new Callable<Boolean>() {
            public Boolean call() {
                return new File(main.get().getFilesDir(), "icons.zip").exists();
            }
        });

        // The first resume started the dashboard; this first showing is not windowed, while the
        // one after comeBack is.
        ActivityController<bfgpromodashboardViewController> dash = next(main.get(), bfgpromodashboardViewController.class);
        assertFalse(bfgManager.sharedInstance().isWindowed());
        // The view with id 4100 carries the deal "summer_sale".
        View deal = dash.get().findViewById(4100);
        assertEquals("summer_sale", deal.getContentDescription());
        deal.performClick();
        // The store intent is recorded on the main activity, not on the dashboard.
        assertEquals("market://details?id=com.example.bakeryrush", shadowOf(main.get()).getNextStartedActivity().getDataString());
        // Clicking the view with id 8194 and destroying the dashboard yields CONTINUE as the only
        // name so far.
        dash.get().findViewById(8194).performClick();
        dash.pause().stop().destroy();
        TestSupport.settle(100);
        assertEquals("[BFGPROMODASHBOARD_NOTIFICATION_CONTINUE]", mMessages.toString());

        // Coming back starts the dashboard again, this time windowed.
        comeBack(main);
        dash = next(main.get(), bfgpromodashboardViewController.class);
        assertTrue(bfgManager.sharedInstance().isWindowed());
        dash.get().findViewById(bfgpromodashboardViewController.CLOSEBUTTON_ID).performClick();
        dash.pause().stop().destroy();
        comeBack(main);
        dash = next(main.get(), bfgpromodashboardViewController.class);
        // The close button and the view with id 8196 together add APPLICATION_RESUMED and then
        // MAINMENU to the list.
        dash.get().findViewById(8196).performClick();
        dash.pause().stop().destroy();
        TestSupport.settle(100);
        assertEquals("[BFGPROMODASHBOARD_NOTIFICATION_CONTINUE, BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED, "
                + "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU]", mMessages.toString());

        comeBack(main);
        // Pressing back on the dashboard finishes the main activity as well.
        next(main.get(), bfgpromodashboardViewController.class).get().onBackPressed();
        assertTrue(main.get().isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dashboardButtonsFitAPhoneAndItsFrameLetsTheBackgroundShow() throws Exception {
        ActivityController<GameFinderMainActivity> main = Robolectric.buildActivity(GameFinderMainActivity.class).create();
        bfgSettings.set("dashboard_active", 1);
        bfgSettings.set("dashboard_timeout", -1);
        main.start().postCreate(null).resume().visible();
        // visible lays out the dashboard so the buttons have sizes to check.
        Activity dash = next(main.get(), bfgpromodashboardViewController.class).visible().get();
        // Each of the views with ids 8194 to 8196 is checked for a single line of text that fits
        // inside its padded width.
        for (int id = 8194; id <= 8196; id++) {
            TextView button = (TextView) dash.findViewById(id);
            assertEquals(button.getText() + " on one line", 1, button.getLineCount());
            assertTrue(button.getLayout().getLineWidth(0) <= button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight());
        }
        // The window frame's background must be a NinePatchDrawable.
        assertTrue(dash.findViewById(bfgpromodashboardViewController.WINDOWFRAME_ID).getBackground() instanceof NinePatchDrawable);
    }

    @Test
    public void moreGamesMailsAndCloses() throws Exception {
        ActivityController<GameFinderMainActivity> main = Robolectric.buildActivity(GameFinderMainActivity.class).setup();
        listen(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED);
        bfgManager.sharedInstance().showMoreGames();
        ActivityController<bfgpromodashboardMoreGamesViewController> more = next(main.get(), bfgpromodashboardMoreGamesViewController.class);
        // The view with id 16385 starts a chooser; the mail intent is wrapped in its EXTRA_INTENT.
        more.get().findViewById(16385).performClick();
        Intent mail = shadowOf(more.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("More games, please", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body ends with the game id and this device's bfgUDID.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Game: gamesappAndroid\nDevice: " + bfgUtils.bfgUDID()));
        more.get().onBackPressed();
        more.pause().stop().destroy();
        TestSupport.settle(100);
        assertEquals("[BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED]", mMessages.toString());
        // Closing more-games posts MOREGAMES_CLOSED and, unlike back on the dashboard, leaves the
        // main activity running.
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void webBrowserOpensPagesAndLinks() throws Exception {
        ActivityController<GameFinderMainActivity> main = Robolectric.buildActivity(GameFinderMainActivity.class).setup();
        listen(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED);
        bfgManager manager = bfgManager.sharedInstance();
        manager.showPrivacy();
        assertEquals("http://www.telvator.com/company/privacy.html", browse(main.get()));
        manager.showSupport();
        assertEquals("http://www.telvator.com/support/google.html", browse(main.get()));
        // In the given address VAR_COUNTRY_CODE becomes com, VAR_GAME_ID becomes gamesappAndroid
        // and VAR_VIEW_TYPE becomes web.
        manager.showWebBrowser("http://www.telvator.VAR_COUNTRY_CODE/?g=VAR_GAME_ID&v=VAR_VIEW_TYPE");
        assertEquals("http://www.telvator.com/?g=gamesappAndroid&v=web", browse(main.get()));
        TestSupport.settle(100);
        // browse closed three browsers, so three WEBBROWSER_CLOSED names are expected.
        assertEquals(3, mMessages.size());

        // With false as its second argument, navigateToURL answers true and starts an intent whose
        // data is the address, for market, web and amzn schemes alike.
        assertTrue(manager.navigateToURL("market://details?id=com.example.a", false));
        assertEquals("market://details?id=com.example.a", shadowOf(main.get()).getNextStartedActivity().getDataString());
        assertTrue(manager.navigateToURL("http://click.linksynergy.com/fs?id=b", false));
        assertEquals("http://click.linksynergy.com/fs?id=b", shadowOf(main.get()).getNextStartedActivity().getDataString());
        assertTrue(manager.navigateToURL("amzn://apps/android?p=c&bfg_nav_tag=BFG_REDIRECT_URL", false));
        // Only the scheme is checked for the amzn address.
        assertEquals("amzn", shadowOf(main.get()).getNextStartedActivity().getData().getScheme());

        // -1 is the connection type these tests use for offline; showTerms then starts nothing and
        // shows a "No Connection" alert.
        TestSupport.setConnection(-1);
        manager.showTerms();
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
        assertEquals("No Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Builds the web browser the activity started, gives back the page it loads and closes it. */
    private String browse(Activity from) {
        ActivityController<bfgWebBrowser> browser = next(from, bfgWebBrowser.class);
        // The content's first child is the browser layout: child 0 is the WebView and child 1 the
        // view clicked to close it.
        ViewGroup layout = (ViewGroup) ((ViewGroup) browser.get().findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl();
        // Clicking close before destroying is what lets the browser post its closed notification.
        layout.getChildAt(1).performClick();
        browser.pause().stop().destroy();
        return url;
    }

    @Test
    public void brandingShowsUntilStopped() throws Exception {
        ActivityController<GameFinderMainActivity> main = Robolectric.buildActivity(GameFinderMainActivity.class).setup();
        listen("BFGBRANDING_NOTIFICATION_COMPLETED");
        bfgManager manager = bfgManager.sharedInstance();
        // startBranding answers true only when no branding is showing; the second call below
        // answers false.
        assertTrue(manager.startBranding());
        ActivityController<bfgBrandingViewController> branding = next(main.get(), bfgBrandingViewController.class);
        assertFalse(manager.startBranding());
        // stopBranding finishes the branding screen, posts BFGBRANDING_NOTIFICATION_COMPLETED and
        // clears brandingController.
        manager.stopBranding();
        assertTrue(branding.get().isFinishing());
        TestSupport.settle(100);
        assertEquals("[BFGBRANDING_NOTIFICATION_COMPLETED]", mMessages.toString());
        assertEquals(null, manager.brandingController);
    }

    @Test
    public void placementsShowTheirContent() throws Exception {
        final ActivityController<GameFinderMainActivity> main = Robolectric.buildActivity(GameFinderMainActivity.class).create();
        Hashtable<String, Object> playhaven = new Hashtable<String, Object>();
        playhaven.put("token", "t");
        playhaven.put("secret", "s");
        // PlayHaven settings must be in place before the first resume for the launch placement to
        // show.
        bfgSettings.set("playhaven", playhaven);
        main.start().postCreate(null).resume().visible();
        TestSupport.waitFor("the launch placement", new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in place, so placementText can still
                // take it through next.
                return shadowOf(main.get()).peekNextStartedActivity() != null;
            }
        });
        // The placement shows the package name, a colon and a space, then the placement name.
        assertEquals("com.telvator.gamesappAndroid: game_launched", placementText(main.get()));
        bfgPlacements.sharedInstance().logPlacement("level_started");
        TestSupport.settle(100);
        // logPlacement starts another placement screen, showing the new placement name.
        assertEquals("com.telvator.gamesappAndroid: level_started", placementText(main.get()));
    }

    /**
     * Builds the placement screen that was started, reads the text of the content's first child
     * and destroys the screen.
     */
    private String placementText(Activity from) {
        ActivityController<bfgPlacementActivity> placement = next(from, bfgPlacementActivity.class);
        TextView view = (TextView) ((ViewGroup) placement.get().findViewById(android.R.id.content)).getChildAt(0);
        placement.pause().stop().destroy();
        return view.getText().toString();
    }

    @Test
    public void adsShowOverTheRootActivity() throws Exception {
        ActivityController<GameFinderMainActivity> main = Robolectric.buildActivity(GameFinderMainActivity.class).setup();
        ViewGroup content = (ViewGroup) main.get().findViewById(android.R.id.content);
        // The banner is added after the existing children, so its index equals this count.
        int children = content.getChildCount();
        assertTrue(bfgManager.startAds(0));
        // A second startAds while ads run answers false and adds nothing.
        assertFalse(bfgManager.startAds(0));
        View banner = content.getChildAt(children);
        bfgManager manager = bfgManager.sharedInstance();
        manager.hideAds();
        assertEquals(View.GONE, banner.getVisibility());
        manager.showAds();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // While ads are paused for bfgWebBrowser, showAds leaves the banner gone; resumeAds for
        // the same class shows it again.
        manager.pauseAds(bfgWebBrowser.class);
        manager.showAds();
        assertEquals(View.GONE, banner.getVisibility());
        manager.resumeAds(bfgWebBrowser.class);
        assertEquals(View.VISIBLE, banner.getVisibility());
        bfgManager.stopAds();
        // stopAds removes the banner, so the child count returns to its starting value.
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void dashboardWaitsForItsConditions() throws Exception {
        ActivityController<GameFinderMainActivity> main = Robolectric.buildActivity(GameFinderMainActivity.class).create();
        bfgSettings.set("dashboard_active", 1);
        // The dashboard is set to the "paid" display type before the first resume.
        bfgSettings.set("dashboard_display_type", "paid");
        main.start().postCreate(null).resume().visible();
        bfgSettings.set("dashboard_show_after_this_many_runs", 1);
        comeBack(main);
        // One return counted dashboard_show_after_this_many_runs down from 1 to 0.
        assertEquals(0, bfgSettings.getInteger("dashboard_show_after_this_many_runs", -1));
        comeBack(main);
        // Even with the run count used up, nothing starts while dashboard_timeout is unset;
        // setting it to -1 lets the next return start the dashboard.
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
        bfgSettings.set("dashboard_timeout", -1);
        comeBack(main);
        next(main.get(), bfgpromodashboardViewController.class);
    }

    /** The app goes to the background and comes back. */
    private void comeBack(ActivityController<GameFinderMainActivity> main) {
        main.pause().stop();
        // Set while the app is stopped, so every return runs with the dashboard switched on.
        bfgSettings.set("dashboard_active", 1);
        main.restart().resume();
    }
}
