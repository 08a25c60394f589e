package com.telvator.gamesappAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GameFinderMainActivityTest {

    @Before
    public void startServer() {
        StubServer.start();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void newReleasesFillFromTheCatalog() throws Exception {
        GameFinderMainActivity activity = Robolectric.setupActivity(GameFinderMainActivity.class);
        final GameListingFragment page = (GameListingFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        TestSupport.waitFor("new releases", new Callable<Boolean>() {
            public Boolean call() {
                return page.gameListings.size() > 0;
            }
        });
        assertEquals("Bakery Rush", page.gameListings.get(0).listingTitle);
    }
}
