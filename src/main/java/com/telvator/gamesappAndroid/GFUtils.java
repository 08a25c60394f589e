package com.telvator.gamesappAndroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.bfgGameReporting;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GFUtils {

    private static final String TAG = "GFUtils";

    /**
     * @param utcDate A UTC date in the format "yyyy-MM-dd kk:mm:ss.S"
     * @return True if the date is older than the current time, else false
     */
    @SuppressLint("SimpleDateFormat")
    static boolean isInPast(String utcDate) {
        // Stays false when the string cannot be parsed, so a malformed date is treated as not yet
        // reached.
        boolean isInPast = false;

        try {
            // "kk" is the 1 to 24 hour field. The text is read in UTC.
            DateFormat gameDetailTimeFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.S");
            gameDetailTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = gameDetailTimeFormat.parse(utcDate);
            Date currentTime = new Date();
            isInPast = currentTime.after(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return isInPast;
    }

    /**
     * Rebuilds the query in its original parameter order and swaps only the publisher id value. A
     * URI without that parameter comes back unchanged. Repeated names collapse to one entry
     * holding their first value, because getQueryParameterNames returns a set.
     */
    static Uri replacePublisherId(Uri uri) {
        if (uri != null && uri.getQueryParameter(GFConsts.publisherID) != null) {
            Uri.Builder ucb = uri.buildUpon();
            // The query must be cleared first, or every parameter would be appended a second time.
            ucb.clearQuery();
            Set<String> params = uri.getQueryParameterNames();
            for(String param : params) {
                if (param.equals(GFConsts.publisherID)) {
                    ucb.appendQueryParameter(param, GFConsts.gameFinderPublisherID);
                } else {
                    String value = uri.getQueryParameter(param);
                    ucb.appendQueryParameter(param, value);
                }
            }

            uri = ucb.build();
        }

        return uri;
    }

    @SuppressLint("SimpleDateFormat")
    public static String utcDateFormatter(String utcTime) {
        // Throws NumberFormatException for non-numeric or out-of-range input. It is not caught
        // here.
        int utcInt = Integer.parseInt(utcTime);
        return utcDateFormatter(utcInt);
    }

    @SuppressLint("SimpleDateFormat")
    public static String utcDateFormatter(int utcTime) {
        // convert seconds to milliseconds
        Date utcDate = new Date( utcTime * DateUtils.SECOND_IN_MILLIS);
        SimpleDateFormat dateFormat = new SimpleDateFormat(bfgManager.getBaseContext().getString(R.string.simple_date));

        return dateFormat.format(utcDate);
    }

    static boolean isValidCacheTime(Date itemTime, long milliseconds) {
        // figure out the expiration date by subtracting the given milliseconds from the current date
        long time = System.currentTimeMillis();
        // For example, with milliseconds = 60000 only items stamped within the last minute count
        // as valid. An item exactly on the boundary is not valid, because after() is strict.
        Date validCacheTime = new Date(time - milliseconds);

        // if the item is newer than the cache expiration date, it returns true
        return itemTime.after(validCacheTime);
    }

    static Uri replaceAmazonStoreWithUrl(Uri appstoreUri) {
        String query = appstoreUri.getQuery();

        if (query == null)
            query =  "";

        // Only the query of the incoming URI is kept; its scheme, host and path are dropped. A URI
        // with no query yields the bare amazonURL.
        return Uri.parse(GFConsts.amazonURL + query);
    }

    /**
     * Returns indexes into mobileDetailsList, best candidate first. Only listings already released
     * and not yet delisted are included. Entries with missing or unparseable fields are skipped.
     */
    public static ArrayList<Integer> getGameListingQueueGoogle(JSONArray mobileDetailsList) {
        ArrayList<Integer> priorityQ = new ArrayList<Integer>();
        for (int x = 0; x < mobileDetailsList.length(); x++) {
            try {
                JSONObject mobileDetails = mobileDetailsList.getJSONObject(x);

                // Make sure the game is in a valid 'sale' state
                if(!isInPast(mobileDetails.getString(GFConsts.releaseDate)) || isInPast(mobileDetails.getString(GFConsts.delistDate))) {
                    // if the game isn't released yet or is already delisted, continue the loop
                    continue;
                }

                // Google Play listings go to the front, Amazon listings to the back
                if (mobileDetails.getString(GFConsts.store).equalsIgnoreCase(GFConsts.google)) {
                    // If its a good candidate for linking, try to get the most likely candidate. Free to play, favor that first
                    if (mobileDetails.getString(GFConsts.gameFormat).equalsIgnoreCase(GFConsts.freemium)) {
                        // Inserting at 0 puts the latest Google index ahead of earlier ones.
                        // Returning here guarantees a freemium Google listing is at index 0.
                        priorityQ.add(0, x);
                        // return immediately because we found the free2play game
                        return priorityQ;
                    } else {
                        // any other format just push it to the high priority queue so we can return it eventually
                        priorityQ.add(0, x);
                    }
                } else if (mobileDetails.getString(GFConsts.store).equalsIgnoreCase(GFConsts.amazon)) {
                    // Amazon listings are appended, so they always rank behind every Google
                    // listing found.
                    priorityQ.add(x);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return priorityQ;
    }

    /**
     * Same contract as the Google variant, but only Amazon listings are collected, each inserted
     * at the front.
     */
    public static ArrayList<Integer> getGameListingQueueAmazon(JSONArray mobileDetailsList) {
        ArrayList<Integer> priorityQ = new ArrayList<Integer>();
        // only Amazon store listings are considered here
        for (int x = 0; x < mobileDetailsList.length(); x++) {
            try {
                JSONObject mobileDetails = mobileDetailsList.getJSONObject(x);

                if(!isInPast(mobileDetails.getString(GFConsts.releaseDate)) || isInPast(mobileDetails.getString(GFConsts.delistDate))) {
                    // if the game isn't released yet or is already delisted, continue the loop
                    continue;
                }

                if (mobileDetails.getString(GFConsts.store).equalsIgnoreCase(GFConsts.amazon)) {
                    if (mobileDetails.getString(GFConsts.gameFormat).equalsIgnoreCase(GFConsts.freemium)) {
                        priorityQ.add(0, x);
                        // return immediately because we found the free2play game
                        return priorityQ;
                    } else {
                        // any other format just push it to the high priority queue so we can return it eventually
                        priorityQ.add(0, x);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Returns a list to match the prototype of the same method for Google Play
        return priorityQ;
    }

    /**
     * Abbreviates a digit string to at most three significant digits plus a suffix. For example,
     * "1234" becomes "1.2"+thousand, "1000000" becomes "1"+million, "250000" becomes
     * "250"+thousand, and "45" becomes "45". A null or empty string gives "0".
     */
    public static String formattedChipAmount(String totalChips, Context context) {
        String formattedNumber = "";
        String decimalPoint = ".";

        try {
            // This is only a check that logs. Formatting continues on the raw string either way.
            Long.parseLong(totalChips);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Total Chips is not an int.");
        }

        if (totalChips == null || totalChips.length() == 0) {
            formattedNumber = "0";
        } else {
            // Length mod 3 is how many digits lead before the first group of three.
            switch (totalChips.length() % 3) {
                case 0: { // 100, 200, 100 thousand, 100 million etc ...
                    formattedNumber = totalChips.substring(0, 3);
                    break;
                }
                case 1: { // 1, 2, 5, 1 thousand, 1 million etc ...
                    // Show one decimal digit unless it is a zero or the string is one char in length
                    if (totalChips.length() == 1 || Character.valueOf(totalChips.charAt(1)).equals('0')) {
                        formattedNumber = totalChips.substring(0, 1);
                    } else {
                        formattedNumber = totalChips.substring(0, 1) + decimalPoint + totalChips.substring(1, 2);
                    }

                    break;
                }
                case 2: { // 10, 10 thousand|million|billion etc ...
                    formattedNumber = totalChips.substring(0, 2);
                    break;
                }

                default: {
                    break;
                }
            }
        }

        Resources res = context.getResources();
        HashMap<Integer, String> formatStrings = new HashMap<Integer, String>();
        formatStrings.put(1, res.getString(R.string.thousand_short));
        formatStrings.put(2, res.getString(R.string.million_short));
        formatStrings.put(3, res.getString(R.string.billion_short));

        // Strings of three digits or fewer get no suffix.
        if (totalChips != null && totalChips.length() > 3) {

            // Lengths 4 to 6 map to 1, 7 to 9 map to 2, and 10 to 12 map to 3.
            int suffixIndex = (totalChips.length() - 1) / 3;
            // get the postfix for the chip number (ie 4 digits is thousand)
            String formatString = formatStrings.get(suffixIndex);
            formattedNumber = formattedNumber + formatString;
        }

        return formattedNumber;
    }

    /**
     * If an app can handle the Casino URI, the launch is logged and the app is opened directly.
     * Otherwise the catalog is fetched and the user is sent to the best store listing.
     */
    public static void navigateToCasinoUri(String uriToParse, final String source) {
        // Casino has a custom uri scheme
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriToParse));
        // This is needed because the activity is started from the base context, not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Check whether any activity can handle the uri, i.e. whether Casino is installed
        PackageManager packageManager = bfgManager.getBaseContext().getPackageManager();
        // An empty result means nothing on the device handles the Casino scheme.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(i, 0);
        boolean isIntentSafe = activities.size() > 0;

        if (isIntentSafe) {
            // Casino is installed, so just launch the app.
            Hashtable<String, Object> extraDetails = getExtraDetails();
            extraDetails.put(GFConsts.detail1, "leaders");
            extraDetails.put(GFConsts.detail2, source);
            extraDetails.put(GFConsts.detail3, GFConsts.casinoWrapId);
            bfgGameReporting.sharedInstance()
                    .logCustomEvent("appLaunchEvent", 0, 0, "leaders", source, GFConsts.casinoWrapId, extraDetails);
            bfgManager.getBaseContext().startActivity(i);
        } else {
            // Log that we are about to redirect to an app store
            Hashtable<String, Object> extraDetails = getExtraDetails();
            extraDetails.put(GFConsts.detail1, GFConsts.appstore_init);
            extraDetails.put(GFConsts.detail2, source);
            extraDetails.put(GFConsts.detail3, GFConsts.casinoWrapId);
            bfgGameReporting.sharedInstance()
                    .logCustomEvent(GFConsts.appstore_init, 0, 0, GFConsts.appstore_init, source, GFConsts.casinoWrapId, extraDetails);

            String catalogInfoUrl = "https://catalog.example/v1/games/19874?site_id=1";

            // Passing null as the body makes this a GET.
            JsonObjectRequest catalogRequest = new JsonObjectRequest(catalogInfoUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                JSONArray mobileDetailsList = jsonObject.getJSONArray("mobileDetailsList");
                                ArrayList<Integer> priorityQ;

                                if ("google".equalsIgnoreCase(GFConsts.amazon)) {
                                    priorityQ = getGameListingQueueAmazon(mobileDetailsList);
                                } else {
                                    priorityQ = getGameListingQueueGoogle(mobileDetailsList);
                                }

                                // An empty queue means no released, listed entry exists for this
                                // store.
                                if (priorityQ.size() > 0) {
                                    // we have data, retrieve it from jsonobj
                                    JSONObject chosenDetails = mobileDetailsList.getJSONObject(priorityQ.get(0));

                                    // Call the tracking url to give Casino credit. Don't care about the response but need to perform the request.
                                    String trackingUrl = chosenDetails.getString(GFConsts.storeTrackingUrl);
                                    // The catalog can hold the literal text "null" where a
                                    // tracking url is absent, so both that and "" are skipped.
                                    if (!trackingUrl.equals("null") && !trackingUrl.equals("")) {
                                        Uri publisherUri = replacePublisherId(Uri.parse(trackingUrl));
                                        String publisherUrl = publisherUri.toString();
                                        // The response is ignored; only the request itself
                                        // matters. Errors are silenced as well.
                                        StringRequest asyncTracker = new StringRequest(publisherUrl,
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String s) {
                                                        //no op
                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError volleyError) {
                                                // no op
                                            }
                                        });
                                        // The "utils" tag lets these requests be cancelled as a
                                        // group from the queue.
                                        asyncTracker.setTag("utils");
                                        VolleyQueue.addToRequestQueue(bfgManager.getBaseContext(), asyncTracker);
                                    }

                                    // get the store url
                                    String appStoreURL = chosenDetails.getString(GFConsts.storeSchemeUrl);

                                    try {
                                        Uri appStoreUri = Uri.parse(appStoreURL);
                                        if ("google".equals(GFConsts.google)
                                                && chosenDetails.getString(GFConsts.store).equalsIgnoreCase(GFConsts.amazon)) {

                                            // Send Amazon listings to the Amazon store url
                                            appStoreUri = replaceAmazonStoreWithUrl(appStoreUri);
                                        } else if (chosenDetails.getString("bundleId").equalsIgnoreCase("com.selfawaregames.acecasinoAMZDUMMY")) {
                                            // the dummy bundle id maps to the real package name
                                            appStoreUri = Uri.parse("amzn://apps/android?p=com.selfawaregames.acecasino");
                                        }

                                        // compile the intent
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(appStoreUri);
                                        // This is required because startActivity is called on the
                                        // base context.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        // Open the store without animation and keep it out of the history
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        // With NO_HISTORY the store activity is not kept on the
                                        // back stack once the user leaves it.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        bfgManager.getBaseContext().startActivity(intent);
                                    } catch (Exception e) {
                                        // URL is garbage
                                        showGenericErrorMessage();

                                        e.printStackTrace();
                                    }
                                } else {
                                    // There were no games with matching store info for our app store
                                    // Alert the user that there was some type of error
                                    showGenericErrorMessage();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showGenericErrorMessage();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Reachability is checked before the error type so an offline device gets the
                    // offline message, not a timeout message.
                    int status = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
                    // 0 means the internet is not reachable
                    if(status == 0) {
                        showOfflineMessage();
                    } else {
                        // This is an exact class match, so subclasses of TimeoutError do not
                        // count. Other errors while online show no message.
                        if (volleyError.getClass().equals(TimeoutError.class)) {
                            // Show timeout error message
                            showTimeoutMessage();
                        }
                    }
                }
            });

            catalogRequest.setTag("utils");
            // GFConsts.timeoutLength is in seconds. The policy allows one retry with a backoff
            // multiplier of 1, so the retry gets the same timeout.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(GFConsts.timeoutLength), 1, 1f);
            catalogRequest.setRetryPolicy(retryPolicy);
            VolleyQueue.addToRequestQueue(bfgManager.getBaseContext(), catalogRequest);
        }
    }

    public static void showGenericErrorMessage() {
        // AlertDialog needs an activity context, so it uses the top-most activity rather than the
        // base context.
        AlertDialog.Builder builder = new AlertDialog.Builder(bfgManager.sharedInstance().getTopMostViewController());

        builder.setMessage(R.string.generic_error);
        builder.setIcon(R.drawable.icon_error);
        builder.setTitle(R.string.generic_error_title);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    public static void showOfflineMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(bfgManager.sharedInstance().getTopMostViewController());

        builder.setMessage(R.string.offline_text);
        builder.setIcon(R.drawable.icon_error);
        builder.setTitle(R.string.generic_error_title);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    public static void showTimeoutMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(bfgManager.sharedInstance().getTopMostViewController());

        builder.setMessage(R.string.timeout_text);
        builder.setIcon(R.drawable.icon_error);
        builder.setTitle(R.string.generic_error_title);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * This overload uses the bfgManager base context.
     */
    public static Hashtable<String,Object> getExtraDetails() {
        Context context = bfgManager.getBaseContext();
        return getExtraDetails(context);
    }

    /**
     * Builds a fresh table on every call, so callers can add their own keys without affecting
     * others.
     */
    public static Hashtable<String,Object> getExtraDetails(Context context) {
        Hashtable<String,Object> extraDetails = new Hashtable<String, Object>();
        String version = context.getResources().getString(R.string.bfg_version);
        extraDetails.put("appVersion", version);

        // Any orientation other than landscape, including undefined, is reported as portrait.
        String orientation = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        extraDetails.put("orientation", orientation);

        String deviceType = (context.getResources().getBoolean(R.bool.is_tablet)) ? "tablet" : "phone";
        extraDetails.put("deviceType", deviceType);
        return extraDetails;
    }
}
