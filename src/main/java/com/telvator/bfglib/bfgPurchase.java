/*
 * Base class for in-app billing, with one process-wide instance of a store-specific subclass
 * chosen by initialize() from a store name ("google" or "amazon"). Callers reach it through
 * sharedInstance(), which throws until initialize has run. It defines the notification names used
 * to announce billing outcomes and the abstract operations each store implements. It also provides
 * default-product helpers, a cache of MD5 keys per product id, and no-op callbacks that subclasses
 * may override. destroy() cleans up the service and clears the instance so initialize can run
 * again.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;

import java.util.Hashtable;
import java.util.List;

public abstract class bfgPurchase
{
	protected static final String TAG = "bfgPurchase";

	public static final String BFGSETTING_FULLGAMEPURCHASE_KEY = "BFGSETTING_FULLGAMEPURCHASE_KEY";

	public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
	public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED";

	public static final String NOTIFICATION_PURCHASE_STARTED = "NOTIFICATION_PURCHASE_STARTED";
	public static final String NOTIFICATION_PURCHASE_SUCCEEDED = "NOTIFICATION_PURCHASE_SUCCEEDED";
	public static final String NOTIFICATION_PURCHASE_FAILED = "NOTIFICATION_PURCHASE_FAILED";
	public static final String NOTIFICATION_PURCHASE_CANCELLED = "NOTIFICATION_PURCHASE_CANCELLED";
	public static final String NOTIFICATION_PURCHASE_ASKUSER = "NOTIFICATION_PURCHASE_ASKUSER";
	public static final String NOTIFICATION_PURCHASE_NOTALLOWED = "NOTIFICATION_PURCHASE_NOTALLOWED";
	public static final String NOTIFICATION_PURCHASE_REVOKED = "NOTIFICATION_PURCHASE_REVOKED";

	public static final String NOTIFICATION_RESTORE_SUCCEEDED = "NOTIFICATION_RESTORE_SUCCEEDED";
	public static final String NOTIFICATION_RESTORE_FAILED = "NOTIFICATION_RESTORE_FAILED";

	public static final String NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED = "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED";
	public static final String NOTIFICATION_BILLING_INITIALIZE_FAILED = "NOTIFICATION_BILLING_INITIALIZE_FAILED";

	public	static final String NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED = "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED";
	
	public static final String NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED = "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";
	public static final String NOTIFICATION_PURCHASE_CONSUMPTION_FAILED = "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";

	/**
	 * Volatile so the double-checked locking in initialize() publishes a fully built instance to
	 * other threads.
	 */
	private static volatile bfgPurchase g_sharedInstance = null;

	protected Hashtable<String, Object> mProductInformation = new Hashtable<String, Object> ();
	protected bfgURLConnection mReportingConnection;
	protected Hashtable<String, Object> mGenkeyCache = new Hashtable<String, Object> ();

	protected String mDefaultProductId;

	protected String mCurrentUserId; // appstore specific user id identifier

	public bfgPurchase()
	{
		super();
	}
	
	/**
	 * Fails fast with IllegalStateException instead of returning null when initialize() has not
	 * run or destroy() has cleared the instance.
	 */
	public static bfgPurchase sharedInstance() throws IllegalStateException
	{
		if (g_sharedInstance == null)
		{
			Log.wtf(TAG, "Attempt to use bfgPurchase before initializing bfgManager!");
			throw new IllegalStateException("bfgManager not initialized!  You must call  bfgManager.initializeWithActivity(Activity, Bundle) before using bfgPurchase");
		}

		return g_sharedInstance;
	}

	public enum bfgStoreType
	{
		google,
		amazon
	}
	static void initialize (String store)
	{
		// valueOf is case-sensitive and throws IllegalArgumentException for any name other than
		// "google" or "amazon", before any locking.
		bfgStoreType type = bfgStoreType.valueOf (store);
		if ( g_sharedInstance == null )
		{
			// Double checked locking
			synchronized ( bfgPurchase.class )
			{
				// Checked again inside the lock so two threads racing past the first check cannot
				// both create an instance. A second initialize only logs and keeps the first
				// store.
				if ( g_sharedInstance == null )
				{
					switch ( type )
					{
					case google :
						g_sharedInstance = new bfgPurchaseGoogle ();
						break;
					case amazon :
						g_sharedInstance = new bfgPurchaseAmazon ();
						break;
					}
				}
				else
					Log.wtf(TAG, "bfgPurchase already initialized!");
			}
		}
		else
			Log.wtf(TAG, "bfgPurchase already initialized!");
	}

	public abstract boolean			startUsingService ();
	public abstract void			stopUsingService ();

	public abstract void			resumeUsingService ();

	public abstract boolean			beginPurchase ();
	public abstract boolean			beginPurchase (String productid);
	public abstract void			restorePurchase ();
	public abstract void			restorePurchase (String productid);
	public abstract boolean			acquireProductInformation (String productid);
	public abstract boolean			acquireProductInformation (List<String> productids);
	public abstract boolean			isPurchased ();
	public abstract boolean			isPurchased (String productid);
	public abstract Hashtable<String, Object> productInformation ();
	public abstract Hashtable<String, Object> productInformation (String productid);

	public abstract String			getAppstoreName();

	public abstract void			consumePurchase (String productId);
	public abstract void			completePurchase (String productid);

	abstract void			reportPurchaseCompletedSuccessfully (String productid, String receiptdata);
	abstract String			getSupportURL ();

	/**
	 * Returns false, meaning the result was not handled, unless a subclass overrides it.
	 */
	public boolean handleActivityResult (int request, int response, Intent data)
	{
		return false;
	}

	/**
	 * Uses the default product id from settings; when it is null, it logs and reports nothing.
	 */
	public void					reportPurchaseCompletedSuccessfully (String receiptdata)
	{
		if (mDefaultProductId == null)
			Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
		else
			reportPurchaseCompletedSuccessfully (mDefaultProductId, receiptdata);
	}

	/**
	 * Logs a missing default id but still forwards the call with mDefaultProductId as is.
	 */
	public boolean acquireProductInformation ()
	{
		if (mDefaultProductId == null)
			Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
		return acquireProductInformation (mDefaultProductId);
	}

	/**
	 * Computes the MD5 of a product id once and serves later calls from mGenkeyCache. A null
	 * productid throws NullPointerException from the Hashtable.
	 */
	protected String		genKeyForProductId (String productid)
	{
		String purchasekey = (String)mGenkeyCache.get (productid);
		if (purchasekey == null)
		{
			purchasekey = bfgUtils.calculateMD5 (productid);
			mGenkeyCache.put(productid, purchasekey);
		}
		return purchasekey;
	}

	public String getCurrentUser()
	{
		return mCurrentUserId;
	}
	
	public abstract void setupService (Activity parentActivity);
	public abstract void setCurrentUser (String appstoreUserId);
	
	public abstract void cleanupService ();

	public void onPurchaseUpdatesTaskComplete (PurchaseUpdatesResponse response)
	{	
	}

	public void onPurchaseTaskComplete (PurchaseResponse response)
	{	
	}
	
	public void onProductInfoRetrieved (Item item)
	{
		
	}

	public static final String     kPurchaseKeyPrefix = "PURCHASEKEY-";
	/**
	 * Cleans up the store service and then nulls the maps and the shared instance. The old object
	 * must not be reused, and sharedInstance() throws until initialize() runs again.
	 */
	public void destroy ()
	{
		cleanupService ();
		mProductInformation.clear ();
		mProductInformation = null;
		mDefaultProductId = null;
		mGenkeyCache.clear ();
		mGenkeyCache = null;
		g_sharedInstance = null;
	}

	public void connection(bfgURLConnectionInterface urlConnection, int statusCode)
	{
	}

	public void connection(bfgURLConnectionInterface urlConnection, byte[] data)
	{
		// nothing
	}

	/**
	 * Both the error and the finish callbacks release mReportingConnection, so a report is no
	 * longer held once it ends either way. Status and data callbacks ignore their input.
	 */
	public void connection(bfgURLConnectionInterface urlConnection,
			String errorText)
	{
		mReportingConnection = null;
	}

	public void connectionDidFinishLoading(
			bfgURLConnectionInterface urlConnection)
	{
		mReportingConnection = null;
	}
}
