package com.telvator.bfglib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class bfgUtilsTest {

    @Before
    public void setUp() {
        bfgManager.setBaseContext(RuntimeEnvironment.getApplication());
        bfgSettings.initialize();
    }

    @After
    public void tearDown() {
        bfgSettings.destroy();
        bfgManager.setBaseContext(null);
    }

    @Test
    public void standardizeGetURLAndTheKeywordsTakeTheSettings() {
        String url = "VAR_SERVER/3/startup.php?package_version=0&";
        assertTrue(bfgUtils.standardizeGetURL("mobile_service", "https://default.example", url).startsWith(
                "https://default.example/3/startup.php?package_version=0&udid=&app_id=&game_id=gamesappAndroid&platform=android&time="));
        bfgSettings.set("mobile_service", "https://other.example");
        bfgSettings.set("udid", "a b");
        bfgSettings.set("app_id", "7");
        assertTrue(bfgUtils.standardizeGetURL("mobile_service", "https://default.example", url).startsWith(
                "https://other.example/3/startup.php?package_version=0&udid=a%20b&app_id=7&game_id=gamesappAndroid&platform=android&time="));
        assertEquals("http://x.example/a%20b/7/gamesappAndroid?view=fs", bfgUtils.replaceURLKeywords(null, null,
                bfgUtils.replace_U1LINK_Keywords("http://x.example/VAR_UDID/VAR_APP_ID/VAR_GAME_ID?view=VAR_VIEW_TYPE", "fs"), null));
    }

    @Test
    public void stringToBooleanReadsWordsAndDigitsElseTheDefault() {
        assertTrue(bfgUtils.stringToBoolean("YES", false));
        assertTrue(bfgUtils.stringToBoolean("1", false));
        assertFalse(bfgUtils.stringToBoolean("false", true));
        assertFalse(bfgUtils.stringToBoolean("0", true));
        assertTrue(bfgUtils.stringToBoolean("maybe", true));
        assertFalse(bfgUtils.stringToBoolean(null, false));
    }

    @Test
    public void parseGooglePriceReadsTheStoresFormats() {
        assertEquals(1.99, bfgUtils.parseGooglePrice("$1.99"), 1e-9);
        assertEquals(1.99, bfgUtils.parseGooglePrice("1,99 €"), 1e-9);
        assertEquals(1299.99, bfgUtils.parseGooglePrice("US$1,299.99"), 1e-9);
        assertEquals(1299, bfgUtils.parseGooglePrice("1.299,00 €"), 1e-9);
        assertEquals(1299, bfgUtils.parseGooglePrice("¥1,299"), 1e-9);
        assertEquals(50, bfgUtils.parseGooglePrice("Rs. 50"), 1e-9);
        assertEquals(0, bfgUtils.parseGooglePrice("Free"), 1e-9);
    }

    @Test
    public void isDateEnabledFromTheBeginUntilTheEnd() {
        assertTrue(bfgUtils.isDateEnabled("2000-01-01 00:00:00", "2099-12-31 00:00:00"));
        assertTrue(bfgUtils.isDateEnabled("2000-01-01 00:00:00", null));
        assertFalse(bfgUtils.isDateEnabled("2099-01-01 00:00:00", null));
        assertFalse(bfgUtils.isDateEnabled("2000-01-01 00:00:00", "2001-01-01 00:00:00"));
        assertFalse(bfgUtils.isDateEnabled("tomorrow", null));
    }
}
