/*
 * Drives the Amazon in-app purchasing library: each request method records which product ids it
 * waits for and starts an asynchronous request. The inner Observer routes the library's answers
 * back to the handler methods, which post the result by name on the default notification center
 * along with the product id. A successful purchase or restore is stored as 1 in bfgSettings under
 * a key built from the product id. isPurchased reads that flag back, so ownership outlasts the app
 * run without asking the store again.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * The Amazon Appstore, through its in-app purchasing library. One request of each kind is
 * followed at a time; its answer ends in a notification.
 */
public class bfgPurchaseAmazon extends bfgPurchase implements bfgURLConnectionListener
{
	/**
	 * The purchase answer is reported and recorded under this id, so it belongs to the latest
	 * beginPurchase.
	 */
	private String mPurchaseProductId;
	/**
	 * Restore answers are searched for receipts of this one product.
	 */
	private String mRestoreProductId;
	/**
	 * Replaced by each product-information request; ids in it that the answer lacks are reported
	 * as failed.
	 */
	private Set<String> mRequestedProductIds = new HashSet<String>();

	private class Observer extends BasePurchasingObserver
	{
		public Observer(Context context)
		{
			super(context);
		}

		@Override
		public void onItemDataResponse(ItemDataResponse response)
		{
			// Returned items are stored and announced first, then each missing id fails, e.g.
			// asking for a and b when only a comes back posts info for a and a failure for b.
			for (Item item : response.getItemData().values())
				onProductInfoRetrieved(item);
			for (String productid : mRequestedProductIds)
			{
				if (!response.getItemData().containsKey(productid))
					post(NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED, productid);
			}
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response)
		{
			onPurchaseTaskComplete(response);
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
		{
			onPurchaseUpdatesTaskComplete(response);
		}
	}

	public bfgPurchaseAmazon()
	{
		super();
		// Null when the setting is missing; the no-argument methods then pass that null on.
		mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
		// Registers once at construction with the base context; setupService registers another
		// observer bound to an activity.
		PurchasingManager.registerObserver(new Observer(bfgManager.getBaseContext()));
	}

	private void post(String name, Object object)
	{
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null)
			nc.postNotification(NSNotification.notificationWithName(name, object), 0L);
	}

	private void recordPurchase(String productid)
	{
		// Saved at once instead of waiting for a later write of the settings.
		bfgSettings.set(kPurchaseKeyPrefix + genKeyForProductId(productid), 1);
		bfgSettings.write();
	}

	public boolean startUsingService()
	{
		return true;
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
		mPurchaseProductId = productid;
		// STARTED is queued before the request is sent, so observers get it ahead of any answer
		// posted the same way.
		post(NOTIFICATION_PURCHASE_STARTED, productid);
		PurchasingManager.initiatePurchaseRequest(productid);
		return true;
	}

	public void restorePurchase()
	{
		restorePurchase(mDefaultProductId);
	}

	public void restorePurchase(String productid)
	{
		mRestoreProductId = productid;
		// Asks for every receipt from the start of the history, whatever product was named;
		// onPurchaseUpdatesTaskComplete does the filtering.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	public boolean acquireProductInformation(String productid)
	{
		Set<String> productids = new HashSet<String>();
		productids.add(productid);
		mRequestedProductIds = productids;
		PurchasingManager.initiateItemDataRequest(productids);
		return true;
	}

	public boolean acquireProductInformation(List<String> productids)
	{
		mRequestedProductIds = new HashSet<String>(productids);
		PurchasingManager.initiateItemDataRequest(mRequestedProductIds);
		return true;
	}

	@Override
	public void onProductInfoRetrieved(Item item)
	{
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("price", item.getPrice());
		info.put("title", item.getTitle());
		info.put("description", item.getDescription());
		mProductInformation.put(item.getSku(), info);
		// Keyed by sku, which is how productInformation(productid) reads it back.
		post(NOTIFICATION_PURCHASE_PRODUCTINFORMATION, item.getSku());
	}

	@Override
	public void onPurchaseTaskComplete(PurchaseResponse response)
	{
		// Any status other than SUCCESSFUL posts a failure and records nothing.
		if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)
		{
			recordPurchase(mPurchaseProductId);
			post(NOTIFICATION_PURCHASE_SUCCEEDED, mPurchaseProductId);
		}
		else
			post(NOTIFICATION_PURCHASE_FAILED, mPurchaseProductId);
	}

	@Override
	public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse response)
	{
		for (Receipt receipt : response.getReceipts())
		{
			// Stops at the first receipt for the product; if there is none, the restore fails.
			if (receipt.getSku().equals(mRestoreProductId))
			{
				recordPurchase(mRestoreProductId);
				post(NOTIFICATION_RESTORE_SUCCEEDED, mRestoreProductId);
				return;
			}
		}
		post(NOTIFICATION_RESTORE_FAILED, mRestoreProductId);
	}

	public boolean isPurchased()
	{
		return isPurchased(mDefaultProductId);
	}

	public boolean isPurchased(String productid)
	{
		// Any value but 1, including a missing key read as 0, means not owned.
		return bfgSettings.getInteger(kPurchaseKeyPrefix + genKeyForProductId(productid), 0) == 1;
	}

	public Hashtable<String, Object> productInformation()
	{
		return productInformation(mDefaultProductId);
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> productInformation(String productid)
	{
		// A null id and a product with no information yet both give null.
		return (productid == null) ? null : (Hashtable<String, Object>)mProductInformation.get(productid);
	}

	public String getAppstoreName()
	{
		return "amazon";
	}

	/**
	 * A consumed product can be bought again.
	 */
	public void consumePurchase(String productId)
	{
		if (isPurchased(productId))
		{
			// Writing 0 makes isPurchased false until another successful purchase sets it back to
			// 1.
			bfgSettings.set(kPurchaseKeyPrefix + genKeyForProductId(productId), 0);
			bfgSettings.write();
			post(NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED, productId);
		}
		else
			post(NOTIFICATION_PURCHASE_CONSUMPTION_FAILED, productId);
	}

	public void completePurchase(String productid)
	{
		// the store completes a purchase when it answers it
	}

	void reportPurchaseCompletedSuccessfully(String productid, String receiptdata)
	{
		// Only one report runs at a time; while mReportingConnection is non-null, further calls do
		// nothing.
		if (mReportingConnection == null)
		{
			// Product id and receipt are percent-encoded so characters such as & or = in them
			// can't split the query.
			String url = "VAR_SERVER/3/purchase.php?store=amazon&product_id=" + Uri.encode(productid) + "&receipt=" + Uri.encode(receiptdata) + "&";
			mReportingConnection = new bfgURLConnection(bfgUtils.standardizeGetURL("mobile_service", "https://sdkservices.telvator.com", url), this);
			mReportingConnection.start();
		}
	}

	String getSupportURL()
	{
		return "http://www.telvator.VAR_COUNTRY_CODE/support/amazon.html";
	}

	public void setupService(Activity parentActivity)
	{
		PurchasingManager.registerObserver(new Observer(parentActivity));
	}

	public void setCurrentUser(String appstoreUserId)
	{
		mCurrentUserId = appstoreUserId;
	}

	public void cleanupService()
	{
	}
}
