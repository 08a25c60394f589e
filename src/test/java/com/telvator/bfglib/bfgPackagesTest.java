/*
 * Robolectric tests that start the main activity against StubServer and check the promo
 * dashboard's weekly deal and in-app purchases through the Google and Amazon stores. StubServer
 * starts before each test and TestSupport.reset runs after it. Purchase failures arrive through
 * NSNotificationCenter, which calls purchaseFailed by name and records the failed product in
 * mFailed. Results that arrive later are either polled with TestSupport.waitFor or flushed with
 * ShadowLooper before the assertions run.
 */
package com.telvator.bfglib;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.telvator.gamesappAndroid.GameFinderMainActivity;
import com.telvator.gamesappAndroid.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class bfgPackagesTest {

    /**
     * Product carried by the last NOTIFICATION_PURCHASE_FAILED notification heard; JUnit builds a
     * new instance per test, so it is null until one arrives.
     */
    private String mFailed;

    /**
     * Registered with addObserver through the string "purchaseFailed", so renaming it means
     * changing both addObserver calls as well.
     */
    public void purchaseFailed(NSNotification notification) {
        mFailed = (String) notification.getObject();
    }

    @Before
    public void startServer() {
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so whatever TestSupport.reset undoes does not carry
        // into the next test.
        TestSupport.reset();
    }

    @Test
    public void weeklyDealComesFromTheIconPackage() throws Exception {
        Robolectric.buildActivity(GameFinderMainActivity.class).setup();
        // Polls a new manager until the active deal's url ends in "bakeryrush", which only holds
        // once startup has fetched its data.
        TestSupport.waitFor("the deal of the icon package", new Callable<Boolean>() {
            public Boolean call() {
                return new bfgpromodashboardWeeklyDealManager().getActiveDeal().url.endsWith("bakeryrush");
            }
        });
        // Ties the deal to the icons.zip download that StubServer recorded.
        assertTrue(StubServer.requests().contains("GET /packages/icons.zip"));
    }

    @Test
    public void googlePurchaseEndsUnpaid() throws Exception {
        Robolectric.buildActivity(GameFinderMainActivity.class).setup();
        bfgPurchase store = bfgPurchase.sharedInstance();
        // With no saved settings, the shared store is the Google one.
        assertTrue(store instanceof bfgPurchaseGoogle);
        NSNotificationCenter.defaultCenter().addObserver(this, "purchaseFailed", bfgPurchase.NOTIFICATION_PURCHASE_FAILED, null);
        // beginPurchase answers false at once; the failure comes later as a notification, which
        // idleMainLooper delivers before mFailed is checked.
        assertFalse(store.beginPurchase("full_game"));
        ShadowLooper.idleMainLooper();
        assertEquals("full_game", mFailed);
        assertFalse(store.isPurchased("full_game"));
    }

    @Test
    public void amazonPurchaseEndsUnpaidAndIsTracked() throws Exception {
        // the settings an earlier startup answer saved: the Amazon store, PlayHaven on
        RuntimeEnvironment.getApplication().getSharedPreferences("bfgSettings", 0).edit().putString("settings",
                "{\"app_store\":\"amazon\",\"playhaven\":{\"token\":\"t\",\"secret\":\"s\"}}").commit();
        // The settings are written before setup so the activity reads them while it starts.
        Robolectric.buildActivity(GameFinderMainActivity.class).setup();
        final bfgPurchase store = bfgPurchase.sharedInstance();
        assertTrue(store instanceof bfgPurchaseAmazon);
        NSNotificationCenter.defaultCenter().addObserver(this, "purchaseFailed", bfgPurchase.NOTIFICATION_PURCHASE_FAILED, null);
        // Registers the product and its "$4.99" price so acquireProductInformation has an answer.
        PurchasingManager.addItem(new Item("full_game", "$4.99", "Full game", "The whole game"));
        store.acquireProductInformation("full_game");
        // The purchase starts only after the product information is in, so the tracked purchase
        // can carry its price.
        TestSupport.waitFor("the product's price", new Callable<Boolean>() {
            public Boolean call() {
                return store.productInformation("full_game") != null;
            }
        });
        // Counts the sends already made, so the wait below ends only on the one this purchase
        // causes.
        final int tracked = PurchaseTrackingRequest.getSent().size();
        // a French device whose locale names no country buys in dollars
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("fr"));
        try {
            store.beginPurchase("full_game");
            TestSupport.waitFor("the tracked purchase", new Callable<Boolean>() {
                public Boolean call() {
                    return PurchaseTrackingRequest.getSent().size() > tracked;
                }
            });
        } finally {
            Locale.setDefault(locale);
        }
        List<Purchase> sent = PurchaseTrackingRequest.getSent();
        // The newest send is the one this purchase caused.
        Purchase purchase = sent.get(sent.size() - 1);
        assertEquals("full_game", purchase.getSKU());
        assertEquals(Purchase.Result.Error, purchase.getResult());
        // "$4.99" is read as 4.99, with USD as the currency even though the locale names no
        // country.
        assertEquals(4.99, purchase.getPrice(), 0.001);
        assertEquals("USD", purchase.getCurrency());
        assertEquals("full_game", mFailed);
        assertFalse(store.isPurchased("full_game"));
    }
}
