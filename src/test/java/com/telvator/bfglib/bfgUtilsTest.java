/*
 * Unit tests of bfgUtils helpers that read booleans from text, prices from store strings and date
 * windows. setUp gives bfgManager the application as its base context, then initializes
 * bfgSettings; tearDown undoes both in reverse order.
 */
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
    public void stringToBooleanReadsWordsAndDigitsElseTheDefault() {
        assertTrue(bfgUtils.stringToBoolean("YES", false));
        assertTrue(bfgUtils.stringToBoolean("1", false));
        assertFalse(bfgUtils.stringToBoolean("false", true));
        assertFalse(bfgUtils.stringToBoolean("0", true));
        // A word that is neither yes nor no gives back the default, here true; null also gives the
        // default.
        assertTrue(bfgUtils.stringToBoolean("maybe", true));
        assertFalse(bfgUtils.stringToBoolean(null, false));
    }

    @Test
    public void parseGooglePriceReadsTheStoresFormats() {
        assertEquals(1.99, bfgUtils.parseGooglePrice("$1.99"), 1e-9);
        // Both comma and period may be the decimal mark: "1,99 €" gives 1.99, while in "1.299,00
        // €" the period groups thousands.
        assertEquals(1.99, bfgUtils.parseGooglePrice("1,99 €"), 1e-9);
        assertEquals(1299.99, bfgUtils.parseGooglePrice("US$1,299.99"), 1e-9);
        assertEquals(1299, bfgUtils.parseGooglePrice("1.299,00 €"), 1e-9);
        // A comma followed by three digits and no decimal part groups thousands, so "¥1,299" gives
        // 1299; text with no digits, as "Free", gives 0.
        assertEquals(1299, bfgUtils.parseGooglePrice("¥1,299"), 1e-9);
        assertEquals(50, bfgUtils.parseGooglePrice("Rs. 50"), 1e-9);
        assertEquals(0, bfgUtils.parseGooglePrice("Free"), 1e-9);
    }

    @Test
    public void isDateEnabledFromTheBeginUntilTheEnd() {
        assertTrue(bfgUtils.isDateEnabled("2000-01-01 00:00:00", "2099-12-31 00:00:00"));
        // A null end leaves the window open; a begin still in the future, an end already past or
        // an unreadable begin gives false.
        assertTrue(bfgUtils.isDateEnabled("2000-01-01 00:00:00", null));
        assertFalse(bfgUtils.isDateEnabled("2099-01-01 00:00:00", null));
        assertFalse(bfgUtils.isDateEnabled("2000-01-01 00:00:00", "2001-01-01 00:00:00"));
        assertFalse(bfgUtils.isDateEnabled("tomorrow", null));
    }
}
