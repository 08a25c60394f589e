// Plain stand-in for Google billing: a store that answers unpaid.
package com.telvator.bfglib;

import android.app.Activity;
import android.net.Uri;

import java.util.Hashtable;
import java.util.List;

/**
 * The Google Play store. No billing service is bound in this build, so the store answers unpaid:
 * every purchase, restore and product request fails.
 */
public class bfgPurchaseGoogle extends bfgPurchase implements bfgURLConnectionListener
{
	/**
	 * Static, so the key is shared by every instance and kept as passed.
	 */
	private static String z_storeKey = null;

	public bfgPurchaseGoogle()
	{
		super();
		// Reads the same setting bfgPurchaseAmazon uses; null when it is absent, and the
		// no-argument methods pass that null on.
		mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
	}

	/**
	 * Keeps the store key as it is given; it is not decoded here.
	 */
	public static void decryptStoreKeyAsync(String storeKey)
	{
		z_storeKey = storeKey;
	}

	private void post(String name, Object object)
	{
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null)
			nc.postNotification(NSNotification.notificationWithName(name, object), 0L);
	}

	public boolean startUsingService()
	{
		// Failure is reported by notification as well as by the return value, so observers waiting
		// on the center hear it too.
		post(NOTIFICATION_BILLING_INITIALIZE_FAILED, null);
		return false;
	}

	public void stopUsingService()
	{
	}

	public void resumeUsingService()
	{
	}

	public boolean beginPurchase()
	{
		return beginPurchase(mDefaultProductId);
	}

	public boolean beginPurchase(String productid)
	{
		// Fails before any store call, so nothing is recorded and isPurchased keeps whatever
		// bfgSettings already holds.
		post(NOTIFICATION_PURCHASE_FAILED, productid);
		return false;
	}

	public void restorePurchase()
	{
		restorePurchase(mDefaultProductId);
	}

	public void restorePurchase(String productid)
	{
		// The product is not looked up; the failure is posted for whatever id is given, null
		// included.
		post(NOTIFICATION_RESTORE_FAILED, productid);
	}

	public boolean acquireProductInformation(String productid)
	{
		post(NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED, productid);
		return false;
	}

	public boolean acquireProductInformation(List<String> productids)
	{
		// Posts one failure per id, in list order; an empty list posts nothing but still returns
		// false.
		for (String productid : productids)
			post(NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED, productid);
		return false;
	}

	public boolean isPurchased()
	{
		return isPurchased(mDefaultProductId);
	}

	public boolean isPurchased(String productid)
	{
		// The key is built the same way as in bfgPurchaseAmazon, so a flag that store wrote for
		// the same product id counts here too.
		return bfgSettings.getInteger(kPurchaseKeyPrefix + genKeyForProductId(productid), 0) == 1;
	}

	public Hashtable<String, Object> productInformation()
	{
		return productInformation(mDefaultProductId);
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> productInformation(String productid)
	{
		// Null for a null id; otherwise whatever mProductInformation holds for it.
		return (productid == null) ? null : (Hashtable<String, Object>)mProductInformation.get(productid);
	}

	public String getAppstoreName()
	{
		return "google";
	}

	public void consumePurchase(String productId)
	{
		// Always fails, even for a product that isPurchased reports as owned; the flag is left as
		// it is.
		post(NOTIFICATION_PURCHASE_CONSUMPTION_FAILED, productId);
	}

	public void completePurchase(String productid)
	{
		// nothing is pending: the store never sells
	}

	void reportPurchaseCompletedSuccessfully(String productid, String receiptdata)
	{
		// Only one report at a time: while mReportingConnection is non-null, further calls do
		// nothing.
		if (mReportingConnection == null)
		{
			// Both values are percent-encoded so characters such as & or = in them can't split the
			// query.
			String url = "VAR_SERVER/3/purchase.php?store=google&product_id=" + Uri.encode(productid) + "&receipt=" + Uri.encode(receiptdata) + "&";
			mReportingConnection = new bfgURLConnection(bfgUtils.standardizeGetURL("mobile_service", "https://sdkservices.telvator.com", url), this);
			mReportingConnection.start();
		}
	}

	String getSupportURL()
	{
		return "http://www.telvator.VAR_COUNTRY_CODE/support/google.html";
	}

	public void setupService(Activity parentActivity)
	{
	}

	public void setCurrentUser(String appstoreUserId)
	{
		// Stored as given, null included; replaced by each call.
		mCurrentUserId = appstoreUserId;
	}

	public void cleanupService()
	{
	}
}
