/*
 * Sends PlayHaven analytics for the game and shows its placement content, running as one shared
 * listener that reacts to posted app notifications. sharedInstance() creates it on first use and
 * registers its handlers for startup-settings and purchase or restore notifications; destroy()
 * removes them. Every handler first checks isEnabled(), which reads the "playhaven" settings table
 * through getPHSetting. The first startup notification that carries a UDID configures PlayHaven
 * and reports "game_launched", and later ones report "game_resumed". Purchase outcomes become
 * PurchaseTrackingRequests, and loaded placement content is announced as a notification and then
 * shown in bfgPlacementActivity.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.os.Bundle;

import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.push.GCMRegistrationRequest;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.playhaven.android.view.PlayHavenView;

import java.util.Currency;
import java.util.Hashtable;
import java.util.Locale;

public class bfgPlacements implements PlacementListener
{
	private static final String TAG = "bfgPlacements";

	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED = "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED";
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR = "BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR";
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED = "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED";
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD = "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD";
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE = "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE";

	public static final String BFG_PLACEMENT_CONTENT_NAME_KEY = "contentName";
	public static final String BFG_PLACEMENT_CONTENT_TRIGGER_KEY = "contentTrigger";
	public static final String BFG_PLACEMENT_REWARD_NAME_KEY = "rewardName";
	public static final String BFG_PLACEMENT_REWARD_QUANTITY_KEY = "rewardQuantity";
	public static final String BFG_PLACEMENT_REWARD_RECEIPT_KEY = "rewardReceipts";
	public static final String BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY = "purchaseProductID";
	public static final String BFG_PLACEMENT_PURCHASE_ITEM_KEY = "purchaseItem";
	public static final String BFG_PLACEMENT_PURCHASE_QUANTITY_KEY = "purchaseQuantity";
	public static final String BFG_PLACEMENT_PURCHASE_RECEIPT_KEY = "purchaseReceipt";

	public static final String BFG_PLACEMENT_GAME_LAUNCHED = "game_launched";
	public static final String BFG_PLACEMENT_GAME_RESUMED = "game_resumed";
	public static final String BFG_PLACEMENT_GAME_COMPLETED = "game_completed";

	public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_OPENED = "mainmenu_paywall_opened";
	public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_CLOSED = "mainmenu_paywall_closed";
	public static final String BFG_PLACEMENT_END_PAYWALL_OPENED = "end_paywall_opened";
	public static final String BFG_PLACEMENT_END_PAYWALL_CLOSED = "end_paywall_closed";

	public static final String BFG_PLACEMENT_MAINMENU_SHOWN = "mainmenu_shown";
	public static final String BFG_PLACEMENT_OPTIONS_SHOWN = "options_shown";

	public static final String BFG_PLACEMENT_MOREGAMES_OPENED = "moregames_opened";
	public static final String BFG_PLACEMENT_MOREGAMES_CLOSED = "moregames_closed";

	public static final String BFG_PLACEMENT_GAME_HINT = "game_hint";
	public static final String BFG_PLACEMENT_RATE_GAME = "rate_game";
	public static final String BFG_PLACEMENT_ACHEIVEMENT_EARNED = "achievement_earned";
	public static final String BFG_PLACEMENT_LEVEL_STARTED = "level_started";
	public static final String BFG_PLACEMENT_LEVEL_FINISHED = "level_finished";
	public static final String BFG_PLACEMENT_MINIGAME_STARTED = "minigame_started";
	public static final String BFG_PLACEMENT_MINIGAME_SKIPPED = "minigame_skipped";
	public static final String BFG_PLACEMENT_MINIGAME_FINISHED = "minigame_finished";

	public static final int PLAYHAVEN_REQUEST_CODE = 1;


	/**
	 * UDID recorded by the first startup notification that carried one; while it is null, the next
	 * such notification is treated as a first launch.
	 */
	private String currBFGUDID;

	private static bfgPlacements z_sharedInstance = null;

	/**
	 * Lazily creates the single instance and registers its observers only at creation, so repeated
	 * calls never register twice. Each observer string matches the name of a public handler method
	 * below.
	 */
	public static bfgPlacements sharedInstance ()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgPlacements ();

			// register for startup settings and purchase/restore notifications
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_succeeded", bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED, null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_failed", bfgPurchase.NOTIFICATION_PURCHASE_FAILED, null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_cancelled", bfgPurchase.NOTIFICATION_PURCHASE_CANCELLED, null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_restore_succeeded", bfgPurchase.NOTIFICATION_RESTORE_SUCCEEDED, null);
			// Restore failures are routed to the purchase-failed handler, so they are tracked with
			// the Error result.
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_failed", bfgPurchase.NOTIFICATION_RESTORE_FAILED, null);
		}

		return z_sharedInstance;
	}

	public static void initialize ()
	{
		sharedInstance ();
	}

	/**
	 * Unregisters every observer and drops the instance, so the next sharedInstance() builds a
	 * fresh one and registers again.
	 */
	public static void destroy ()
	{
		if (z_sharedInstance != null)
		{
			 NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance = null;
		}
	}


	/**
	 * Returns defaultValue when the "playhaven" table is missing or has no entry for keyName;
	 * otherwise returns the stored value uncast.
	 */
	public static Object getPHSetting(String keyName, Object defaultValue)
	{
		Hashtable<String, Object> phSettings = (Hashtable<String, Object>)bfgSettings.get("playhaven");
		Object retValue = defaultValue;
		if ( (phSettings != null) && (phSettings.get(keyName) != null))
			retValue = phSettings.get(keyName);
		return retValue;
	}

/**
 * Requires both token and secret. The date window is checked only when start_datetime is set;
 * endDateString may still be null when it is passed on.
 */
public     boolean isEnabled()
	{
		String token = (String)getPHSetting("token", null);
		String secret = (String)getPHSetting("secret", null);
		String beginDateString = (String)getPHSetting ("start_datetime", null);
		String endDateString = (String)getPHSetting ("end_datetime", null);

		return (	(token != null) &&
					(secret != null) &&
					( (beginDateString == null) || (bfgUtils.isDateEnabled(beginDateString, endDateString)))
				);
	}


	/**
	 * Preloads the placement with this object as listener, so the outcome arrives later in
	 * contentLoaded or contentFailed. Nothing is sent while disabled.
	 */
	public void logPlacement( String placementName)
	{
		if (isEnabled ())
		{
			Placement placement = new Placement (placementName);
			placement.setListener (this);
			placement.preload (bfgManager.getBaseContext ());
		}
	}

	public void notification_startup_settings_updated(NSNotification notification)
	{
		if (isEnabled ())
		{
			// first game launch or a startup after change in user
			String newBFGUDID = bfgUtils.bfgUDID();	// might be null
			String placement = BFG_PLACEMENT_GAME_RESUMED;
			Context context = bfgManager.getBaseContext ();

			// Only the null-to-non-null transition configures PlayHaven. The UDID is stored before
			// the try block, so a PlayHavenException is not retried on later notifications.
			if ( (currBFGUDID == null) &&(newBFGUDID != null))
			{
				currBFGUDID = newBFGUDID;
				try
				{
					String projectNumber = "YOUR_GCM_PROJECT_NUMBER";
					PlayHaven.configure(context, (String)getPHSetting("token", null), (String)getPHSetting("secret", null), projectNumber);
					new GCMRegistrationRequest().register(context);
					placement = BFG_PLACEMENT_GAME_LAUNCHED;
				}
				catch (PlayHavenException e)
				{
					// setup failed; the placement stays "game_resumed"
				}
			}

			// An open request goes out on every enabled startup notification, whether it is a
			// first launch or a resume.
			OpenRequest open = new OpenRequest();
			open.send(context);

			logPlacement (placement);
		}
	}

	public void notification_purchase_succeeded(NSNotification notification)
	{
		if (isEnabled ())
		{
			String productid = (String)notification.getObject ();
			Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
			// Nothing is tracked when the product has no information or no price, for example
			// before product information has been acquired.
			if ( (pInfo != null) && (pInfo.get("price") != null) )
			{
				String price = (String)pInfo.get("price");
				// The currency is the one the store's price string shows, not the device's.
				String currency = currencyCode(price);
				Purchase.Result result = Purchase.Result.Bought;
				trackPurchase(productid, bfgUtils.parseGooglePrice(price), currency, result);
			}
		}
	}
	/**
	 * Also receives restore failures, because of the registration in sharedInstance().
	 */
	public void notification_purchase_failed(NSNotification notification)
	{
		if (isEnabled ())
		{
			String productid = (String)notification.getObject ();
			Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
			if ( (pInfo != null) && (pInfo.get("price") != null) )
			{
				String price = (String)pInfo.get("price");
				String currency = currencyCode(price);
				Purchase.Result result = Purchase.Result.Error;
				trackPurchase(productid, bfgUtils.parseGooglePrice(price), currency, result);
			}
		}
	}
	public void notification_purchase_cancelled(NSNotification notification)
	{
		if (isEnabled ())
		{
			String productid = (String)notification.getObject ();
			Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
			if ( (pInfo != null) && (pInfo.get("price") != null) )
			{
				String price = (String)pInfo.get("price");
				String currency = currencyCode(price);
				Purchase.Result result = Purchase.Result.Cancelled;
				trackPurchase(productid, bfgUtils.parseGooglePrice(price), currency, result);
			}
		}
	}
	/**
	 * A restored purchase is tracked as Owned rather than Bought.
	 */
	public void notification_restore_succeeded(NSNotification notification)
	{
		if (isEnabled ())
		{
			String productid = (String)notification.getObject ();
			Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
			if ( (pInfo != null) && (pInfo.get("price") != null) )
			{
				String price = (String)pInfo.get("price");
				String currency = currencyCode(price);
				Purchase.Result result = Purchase.Result.Owned;
				trackPurchase(productid, bfgUtils.parseGooglePrice(price), currency, result);
			}
		}
	}


	/**
	 * The code of the currency that a store's price string shows ("$0.99", "0,99 €", "CHF 1.00"):
	 * the longest code or symbol found in it, the device's own currency winning a tie. When it
	 * shows none, the device's currency, or null when the locale names no country.
	 */
	private static String currencyCode(String price)
	{
		// The device currency is looked up only when the default locale names a country; otherwise
		// local is null.
		String local = (Locale.getDefault().getCountry().length() > 0) ? Currency.getInstance(Locale.getDefault()).getCurrencyCode() : null;
		String code = null;
		int found = 0;
		for (Currency currency : Currency.getAvailableCurrencies())
		{
			// Each currency is tested against its ISO code, its symbol in the default locale and
			// its symbol in Locale.US. For "CHF 1.00", the three-letter code "CHF" beats any
			// one-character symbol that also matches.
			for (String mark : new String[] { currency.getCurrencyCode(), currency.getSymbol(), currency.getSymbol(Locale.US) })
			{
				// A longer match always replaces the current pick. An equal-length match replaces
				// it only when it is the device's currency, so among other ties the first one in
				// the set's iteration order is kept. For example, if "$" matches several
				// currencies and the device uses one of them, that one wins.
				if (price.contains(mark) && (mark.length() > found || (mark.length() == found && currency.getCurrencyCode().equals(local))))
				{
					code = currency.getCurrencyCode();
					found = mark.length();
				}
			}
		}
		// When nothing in the price matched, the device currency (possibly null) is returned.
		return (code == null) ? local : code;
	}

	/**
	 * Records a single unit at the parsed price. The store name is attached only when it is
	 * "google" ignoring case; for other stores no store is set.
	 */
	private void trackPurchase(String productid, double price, String currency, Purchase.Result result)
	{
		Purchase purchase = new Purchase();

		purchase.setSKU(productid);
		purchase.setPrice(price);
		if ( bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()).equals("google") )
		{
			purchase.setStore(bfgPurchase.sharedInstance().getAppstoreName());
		}
		purchase.setCurrency(currency);
		purchase.setQuantity(1);
		purchase.setResult(result);

		new PurchaseTrackingRequest(purchase).send(bfgManager.getBaseContext());
	}

	/**
	 * Announces the loaded content by its placement tag before display. The placement is passed to
	 * bfgPlacementActivity first, and bfgManager is then asked to show that activity.
	 */
	@Override
	public void contentLoaded(Placement placement)
	{
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter ();
		if (nc != null)
		{
			Hashtable<String, Object> notificationDictionary = new Hashtable<String, Object> ();
			notificationDictionary.put(BFG_PLACEMENT_CONTENT_NAME_KEY,  placement.getPlacementTag());
			nc.postNotification (NSNotification.notificationWithName(BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED, notificationDictionary), 0L);
		}

		bfgPlacementActivity.initWithPlacement(placement);
		bfgManager.sharedInstance().showView(bfgPlacementActivity.class);
	}

	/**
	 * Dismissal is ignored, so no CLOSED, reward or purchase notifications are posted from here.
	 */
	@Override
	public void contentDismissed(Placement placement,
			PlayHavenView.DismissType dismissType, Bundle data)
	{
		// no-op
	}

	/**
	 * Posts only the error notification with the placement tag; the exception is not passed on and
	 * nothing is shown.
	 */
	@Override
	public void contentFailed(Placement placement, PlayHavenException e)
	{
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter ();
		if (nc != null)
		{
			Hashtable<String, Object> notificationDictionary = new Hashtable<String, Object> ();
			notificationDictionary.put(BFG_PLACEMENT_CONTENT_NAME_KEY,  placement.getPlacementTag());
			nc.postNotification (NSNotification.notificationWithName(BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR, notificationDictionary), 0L);
		}
	}
}
