/*
 * Keeps one process-wide manager that, once created with a root Activity, starts the SDK's
 * subsystems and turns per-Activity lifecycle calls into app-level "bfg_app_resume" and
 * "bfg_app_pause" notifications. Activities report their start, create, resume, pause and stop
 * through static methods that update a table of state codes, and resume and stop read that table
 * to decide when to post. Those notifications come back to this instance as observer callbacks,
 * which start or end a reporting session and decide whether to show the promo dashboard, while a
 * purchase-state field keeps sessions open during an in-app purchase. The manager also opens URLs,
 * requests startup settings from a server and copies chosen keys into persistent settings, and
 * relays download-service broadcasts to a download database opened on each resume. Until
 * initializeWithActivity is called, the static entry points return early or return false or null,
 * and destroy tears everything down again.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * <p>General use manager of the Android Big Fish SDK.
 * </p>
 * <p>The bfgManager class provides core features used by the Android Big Fish SDK including:</p>
 * <ul>
 * <li>Game Activity tracking</li>
 * <li>Game Sessions</li>
 * <li>App launch notification</li>
 * <li>App background notification</li>
 * <li>Installation of service via calling initializeWithActivity with an Activity parameter.</li>
 * <li>Registering intents to launch activities that show dialogs and present controls.</li>
 * <li>Provides access to the UI thread</li>
 * </ul> 
 * <p>Using the telvator SDK requires a call to the {@link #initializeWithActivity(Activity, Bundle)}
 * method as part of a game's initialization procedure.
 * </p>
 */
public class bfgManager implements bfgURLConnectionListener {

	/**
	 * Posted at the end of connectionDidFinishLoading, once at least one startup setting has been
	 * parsed and written.
	 */
	public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";

	/**
	 * These codes are the values of mNewActivityTable. getTopMostViewController prefers RESUME,
	 * then PAUSE, then STOP, and allActivitiesStopped counts any START, CREATE, RESUME or PAUSE
	 * entry as a running activity.
	 */
	public static final int BFG_ACTIVITY_STATE_START = 0;
	public static final int BFG_ACTIVITY_STATE_CREATE = 1;
	public static final int BFG_ACTIVITY_STATE_RESUME = 2;
	public static final int BFG_ACTIVITY_STATE_PAUSE = 3;
	public static final int BFG_ACTIVITY_STATE_STOP = 4;

	/**
	 * This default gap is in seconds and applies when settings hold no "dashboard_timeout".
	 * showDashboard compares it with the seconds elapsed since lasttimeshown.
	 */
	private static final int BFGPROMODASHBOARD_TIMEOUT = 3600;
	
	/**
	 * sendContinueMessage posts the COLDSTART name on its first call after setup and the WARMSTART
	 * name on every later call.
	 */
	public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
	public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
	public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
	public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
	public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";
	
	/**
	 * currentUIType returns these codes, and currentUITypeAsString maps them to the short strings
	 * defined below.
	 */
	public static final int BFGDASH_UI_TYPE_NONE = 0;
	public static final int BFGDASH_UI_TYPE_DASHFULL = 1;
	public static final int BFGDASH_UI_TYPE_DASHWIN = 2;
	public static final int BFGDASH_UI_TYPE_MOREGAMES = 3;
	
	public static final String BFGDASH_UI_TYPE_NONE_STRING = "no";
	public static final String BFGDASH_UI_TYPE_DASHFULL_STRING = "fs";
	public static final String BFGDASH_UI_TYPE_DASHWIN_STRING = "pm";
	public static final String BFGDASH_UI_TYPE_MOREGAMES_STRING = "mg";
	public static final String BFGDASH_UI_TYPE_ADS_STRING = "ad";
	
	/**
	 * The state moves from NONE to IN_PROGRESS when a purchase starts, then to COMPLETED on any
	 * purchase or restore outcome or on a revocation, and back to NONE at the next app pause or
	 * resume callback.
	 */
	public static final int BFG_IAP_STATE_NONE = 0;
	public static final int BFG_IAP_STATE_IN_PROGRESS = 1;
	public static final int BFG_IAP_STATE_COMPLETED = 2;
	
	private static final boolean SHOW_ACTIVITY_TRACKING = false;
	
	private static final String TAG = "bfgManager";
	
	/**
	 * This is null until initializeWithActivity runs and null again after destroy.
	 */
	private static bfgManager z_sharedInstance = null;
	/**
	 * Set only through setBaseContext. When it is non-null, getBaseContext returns it in place of
	 * the root activity.
	 */
	private static Context z_testContext = null;
	
	/**
	 * The user id lives in persistent settings under "UID" rather than in a field, so it survives
	 * a new instance. It reads as 0 until it has been set.
	 */
	public long userID(){
		return bfgSettings.getLong("UID", 0);
	}
	
	public void setUserID(long userID){
		bfgSettings.set("UID", userID);
	}

	private int purchase_state;
	
	private boolean skinned;
	private boolean mActivityStateResumed;
	private boolean initialized;
	/**
	 * Each key is either an Activity instance or the Class.toString() string of an activity that
	 * showView launched and that has not yet reported creation. _activityCreated swaps the string
	 * key for the instance. Hashtable has no ordering, so when several entries share a state,
	 * lookups return whichever one the iterator reaches first.
	 */
	private Hashtable< Object, Integer > mNewActivityTable;
	private Activity rootController;
	bfgBrandingViewController brandingController;
	private bfgAdsController adController;
	private ZipLoaderVM promodashboard_zipFile;
	private ZipLoaderVM game_zipFile;
	/**
	 * This is true from setup until the first sendContinueMessage. It chooses between cold and
	 * warm start, limits the paid-dashboard skip to the first run, and gates usingBFGBranding.
	 */
	private boolean firsttime;
	/**
	 * Holds the epoch seconds at which the last session ended, set in
	 * notification_application_resigned. A value of 0 means no session has ended in this instance,
	 * which makes showDashboard trigger at once.
	 */
	private long lasttimeshown;
	private boolean displayBranding;
	/**
	 * Created without a Looper argument, so it binds to the thread that called
	 * initializeWithActivity, and post and postDelayed run runnables on that thread.
	 */
	private Handler eventHandler;
	private boolean windowed;
	/**
	 * Logged as an event when the session ends. sessionStart resets it to "FAS", and so does every
	 * failed navigateToURL.
	 */
	private String sessionEndEvent;
	private bfgURLConnection urlConnection;
	/**
	 * The data callback fills this, and connectionDidFinishLoading consumes it and always clears
	 * it.
	 */
	private byte[] responseData;
	private Hashtable<String, Object> serverSettings;
	
	public Hashtable<String, Object> serverSettings(){
		return serverSettings;
	}

	public void setSessionEndEvent(String strValue) {
		sessionEndEvent = strValue;
	}

	/**
	 * Provides access to the sharedInstance of the bfgManager class.
	 * @return a reference to the bfgManager object
	 */
	public static bfgManager sharedInstance() { return z_sharedInstance; }
	
	/**
	 * Static accessor to obtain the current context.
	 * Returns the test context if one was set, otherwise the root controller.
	 * @return a reference to the base Context object
	 */
	public static Context getBaseContext() {
		// A context set through setBaseContext takes precedence. Without one the result is the
		// root activity, which is null before initialization.
		return (z_testContext != null) ? z_testContext : getParentViewController();
	}

	public static Boolean activitiesStateResumed(){
		// Returns true only between an app-resume callback and the next app pause that ends a
		// session. Before initialization it returns false.
		if( z_sharedInstance != null ){
			return z_sharedInstance.mActivityStateResumed;
		}
		return false;
	}

	/**
	 * Initializes the bfgManager creating an instance for use throughout the lib.
	 * @see #setup(Bundle)
	 * @param controller Activity that will be the root of view controllers presented as part of the lib.
	 */
	public static void initializeWithActivity(Activity controller, Bundle savedInstanceState) {
		// A second call does nothing, even with a different activity. Use setParentViewController
		// to change the root.
		if(z_sharedInstance != null) return;
		
		// The instance is published before setup runs, so subsystems initialized inside setup can
		// already reach sharedInstance().
		z_sharedInstance = new bfgManager();
		z_sharedInstance.rootController = controller;
		
		z_sharedInstance.setup( savedInstanceState );
	}
	
	/**
	 * The order of steps matters here. The notification center comes first because observers are
	 * added to it right away, and the settings defaults load before the purchase subsystem reads
	 * "app_store" and before "dashboard_skinned" is read. Both zip archives, with their string
	 * files, are loaded before initialized is set and before the remaining subsystems start.
	 */
	private void setup( Bundle savedInstanceState ) {
				
		NSNotificationCenter.initialize();
		
		eventHandler = new Handler();
		mActivityStateResumed = false;
		mNewActivityTable = new Hashtable< Object, Integer >();

		firsttime = true;
		
		// Observers are registered by method name. _resume dispatches "bfg_app_resume" and _stop
		// dispatches "bfg_app_pause".
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);
		
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
		// A successful or failed purchase, a successful or failed restore, and a revocation all go
		// to one handler.
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_REVOKED", null);
		
		// An updated device id triggers requestStartupSettings. updateBFGUDID is called on each
		// app resume.
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);		

		bfgUtils.initialize();

		bfgSettings.initialize();
		bfgSettings.loadDefaultFile("bfg_default_settings.json");

		// Uses "google" when neither the defaults file nor earlier server settings provide
		// "app_store".
		String appStore = bfgSettings.getString("app_store", "google");
		bfgPurchase.initialize(appStore);

		gdnZipFile();
		gameZipFile();

		initialized = true;

		bfgRating.initialize();
		bfgReporting.initialize();
		
		bfgNotificationUI.initialize();
		
		bfgIconManager.initialize();
		bfgAdManager.initialize();

		bfgGameAnalytics.initialize();		
		bfgHasOffers.initialize();
		
		bfgPlacements.initialize();
		
		// Only the exact value 1 turns skinning on, and isSkinned also requires windowed mode.
		skinned = bfgSettings.getInteger("dashboard_skinned", 0) == 1;

		purchase_state = BFG_IAP_STATE_NONE;
	}
	
	private int getDashTimeout() {
		// For example, with a setting of 600, the dashboard can appear again once more than 600
		// seconds have passed since the last session end.
		return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT);
	}
	
	/* Notification callbacks */
	public void notification_purchase_started (NSNotification notification) {
		purchase_state = BFG_IAP_STATE_IN_PROGRESS;
	}
	
	public void notification_purchase_ended (NSNotification notification) {
		// An end notification with no start before it leaves the state at NONE, so a restore alone
		// never counts as a completed purchase.
		if (purchase_state != BFG_IAP_STATE_NONE)
			purchase_state = BFG_IAP_STATE_COMPLETED;
	}
	
	public void notification_bfgudid_updated (NSNotification notification) {
		requestStartupSettings();
	}
	
	public void notification_application_resigned (NSNotification notification) {
	
		// a completed purchase no longer keeps the session from ending
		if (purchase_state == BFG_IAP_STATE_COMPLETED) {
			purchase_state = BFG_IAP_STATE_NONE;
		}
		
		// only end the session when no purchase is in progress
		if ( purchase_state == BFG_IAP_STATE_NONE ) {

			// Clearing this flag lets the next _resume dispatch an app-resume again.
			mActivityStateResumed = false;
			
			bfgUDIDManager.sharedInstance().stopNotifiers();
			
			sessionEnd();
			// Stored in seconds, matching the seconds that showDashboard subtracts.
			lasttimeshown =   new Date().getTime() / 1000;
		
		}
	}
	public void notification_application_resumed (NSNotification notification) {

		// Returning to the app during a purchase, or just after one completed, counts as the
		// purchase flow, not a new session: no session starts and no dashboard shows. Clearing
		// COMPLETED here means the resume after that starts a normal session.
		if (purchase_state == BFG_IAP_STATE_IN_PROGRESS || purchase_state == BFG_IAP_STATE_COMPLETED) {
			// still in purchase
			if (purchase_state == BFG_IAP_STATE_COMPLETED) {
				// at this point the purchase is ended
				purchase_state = BFG_IAP_STATE_NONE;
			}
		}
		else {
			// The flag is set before the session starts. Later activity resumes then skip
			// dispatching app-resume until an app pause clears the flag.
			mActivityStateResumed = true;
			
			sessionStart();
			bfgUDIDManager.sharedInstance().updateBFGUDID();
			// Runs after the session has started, so the dashboard decision sees the lasttimeshown
			// value saved at the previous session end.
			showDashboard();
		}
	}

	/**
	 * A null class, or one that is not an Activity, is ignored. The launch starts from the
	 * top-most tracked activity, so it needs at least one activity in a resumed, paused or stopped
	 * state.
	 */
	public void showView(Class< ? > theClass) {
		// instantiate view controller with a parentViewController
		if ( theClass != null && Activity.class.isAssignableFrom(theClass) )
		{
			Activity topActivity = getTopMostViewController();
			
			Intent intent = new Intent( topActivity, theClass );
			topActivity.startActivity(intent);
			
			// Recording the class-name string in START state keeps allActivitiesStopped false in
			// the gap between the launch and the new activity's onCreate.
			bfgManager.activityStarted( theClass.toString() );
		}
	}
	
	public static void activityStarted(String activity){
		if( z_sharedInstance == null )
			return;
		z_sharedInstance._activityStarted( activity );
	}
	
	private void _activityStarted(String activity){
		// A second launch of the same class overwrites the one string entry, so only one pending
		// launch per class is tracked.
		mNewActivityTable.put(activity, BFG_ACTIVITY_STATE_START);
	}
	
	public static void activityFinished(String activityClassName){
		if( z_sharedInstance == null )
			return;
		z_sharedInstance._activityFinished(activityClassName);
	}
	
	private void _activityFinished(String activityClassName){
		mNewActivityTable.remove( activityClassName );
	}

	public static void activityFinished(Activity activity){
		if( z_sharedInstance == null )
			return;
		z_sharedInstance._activityFinished(activity);
	}
	
	private void _activityFinished(Activity activity){
		String str = activity.getClass().toString();
		
		Log.d( "bfgManager", "activityFinished() removing " + activity.toString() + " from stack");
		// Removes both the pending class-name entry and the instance entry, because either one may
		// be present.
		mNewActivityTable.remove( str );
		mNewActivityTable.remove( activity );
	}
	

	public static void activityCreated(Activity activity){
		if( z_sharedInstance == null )
			return;
		z_sharedInstance._activityCreated(activity);
	}
	
	private void _activityCreated(Activity activity){
		String str = activity.getClass().toString();
		
		// Removing by class string drops the pending entry for this class, even one left by a
		// different launch of the same class.
		mNewActivityTable.remove( str );
		
		// Creation is recorded under the instance. From then on, pause, stop and resume find it by
		// identity.
		mNewActivityTable.put( activity, BFG_ACTIVITY_STATE_CREATE );
	}
	
	public static void closeAllActivities(){
		if( z_sharedInstance == null )
			return;

		if( z_sharedInstance.mNewActivityTable != null ){
			// Calls finish on every Activity key and skips string keys. The table is then emptied,
			// pending launches included.
			Iterator<Object> activityIterator = z_sharedInstance.mNewActivityTable.keySet().iterator();
			while(activityIterator.hasNext()){
				Object actObj = activityIterator.next();
				if( actObj instanceof Activity ){
					Activity activityObj = (Activity)actObj;
					activityObj.finish();
				}
			}
			
			z_sharedInstance.mNewActivityTable.clear();
		}
	}
	
	/**
	 * Sets the root activity that will serve as the context for view controller presentation
	 * @param parent the root activity.
	 */
	public void setParentViewController(Activity parent) {
		rootController = parent;
	}
	
	/**
	 * Obtains the active root activity for the application
	 * @return the {@link Activity} serving as the root context for view controller presentation.
	 */
	public static Activity getParentViewController() {
		if (z_sharedInstance != null) {
			return z_sharedInstance.rootController;
		}
		return null;
	}

	public Activity getTopMostViewController(){
		//find the top most active
		Iterator<Object> activityIterator = mNewActivityTable.keySet().iterator();
    	while(activityIterator.hasNext()){
    		Object actObj = activityIterator.next();
    		if( mNewActivityTable.get(actObj) == BFG_ACTIVITY_STATE_RESUME ){
    			return (Activity)actObj; 
    		}
    	}

		//if nothing active find top most paused
    	activityIterator = mNewActivityTable.keySet().iterator();
    	while(activityIterator.hasNext()){
    		Object actObj = activityIterator.next();
    		if( mNewActivityTable.get(actObj) == BFG_ACTIVITY_STATE_PAUSE ){
    			return (Activity)actObj; 
    		}
    	}

    	//lastly just top most stopped
    	activityIterator = mNewActivityTable.keySet().iterator();
    	while(activityIterator.hasNext()){
    		Object actObj = activityIterator.next();
    		if( mNewActivityTable.get(actObj) == BFG_ACTIVITY_STATE_STOP ){
    			return (Activity)actObj; 
    		}
    	}		
    	
		return null;
	}
	
	private void showDashboard() {
		// The first matching branch wins. When a dashboard is already in front, nothing is posted.
		if( currentUIType() == BFGDASH_UI_TYPE_DASHWIN || currentUIType() == BFGDASH_UI_TYPE_DASHFULL ){
			return;
		} else if (currentUIType() == BFGDASH_UI_TYPE_MOREGAMES) {
			sendContinueMessage();
		} else if (firsttime && 0 == bfgSettings.getString("dashboard_display_type", "free").compareToIgnoreCase("paid")) {
			sendContinueMessage();
		} else if (bfgSettings.getInteger("dashboard_active", 0) == 0) {
			sendContinueMessage();
		} else if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) != 0) {
			int countdown = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
			bfgSettings.set("dashboard_show_after_this_many_runs", countdown-1);
			
			sendContinueMessage();
		} else {
			
			boolean trigger = false;
			
			// For example, with lasttimeshown at 1000 and the default 3600: at time 4700 the
			// difference of 3700 is more than 3600, so the dashboard shows; at 4500 the difference
			// of 3500 is not, so a continue message goes out.
			if (lasttimeshown == 0) {
				trigger = true;
			}
			else {
				long testtime = new Date().getTime() / 1000;
				testtime = testtime - (lasttimeshown);
				if (testtime > getDashTimeout()) { //time in seconds
					trigger = true;
				}
			}
			
			if (!trigger) {
				sendContinueMessage();
			} else {
				showView(bfgpromodashboardViewController.class);
			}
		}
	}
	
	public void showMoreGames() {		
		// The event is logged before the view launches, and the placement after it.
		bfgReporting.sharedInstance().logEvent("moregames_shown");
		
		showView(bfgpromodashboardMoreGamesViewController.class);
		
		bfgPlacements.sharedInstance().logPlacement("moregames_opened");
	}

	public void sendMoreGamesClosedMessage() {
		NSNotification msg = NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED, null);
		NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
		
		bfgPlacements.sharedInstance().logPlacement("moregames_closed");
	}

	public void sendContinueMessage() {
		NSNotification msg;
		// Only the first call after setup posts the cold-start name, and it clears firsttime,
		// which also turns off usingBFGBranding and the paid-dashboard first-run skip.
		if (firsttime == true) {
			msg = NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_COLDSTART, null);
			firsttime = false;
		}
		else {
			msg = NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WARMSTART, null);
		}
		NSNotificationCenter.defaultCenter().postNotification(msg, 0L);	
	}

	public void sendMainMenuMessage() {
		NSNotification msg = NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MAINMENU, null);
		NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
	}
	
	public static boolean startAds(int adsOrigin) {
		// At most one ad controller exists at a time. The method returns false when the manager is
		// not initialized or ads are already running, so call stopAds before starting again. The
		// controller is tied to the root activity, not the top-most one.
		if (z_sharedInstance != null && z_sharedInstance.adController == null) {
			z_sharedInstance.adController = new bfgAdsController();
			z_sharedInstance.adController.initWithActivity(z_sharedInstance.rootController, bfgUtils.getDeviceOrientation(), adsOrigin);
			z_sharedInstance.adController.start();
			
			return true;
		}		
		return false;
	}

	public static void stopAds() {
		if (z_sharedInstance != null && z_sharedInstance.adController != null) {
			// The reference is dropped after destroy, so a later startAds builds a fresh
			// controller.
			z_sharedInstance.adController.destroy();
			z_sharedInstance.adController = null;
		}
	}
	
	public void pauseAds(Class<?> theClass){
		if (adController != null) {
			// Ads are hidden before the controller pauses, and resumeAds reverses this by resuming
			// before showing.
			adController.hideAds();
			adController.pause(theClass);
		}
	}
	
	public void resumeAds(Class<?> theClass){
		if (adController != null) {
			adController.resume(theClass);
			adController.showAds();
		}
	}
	
	public void showAds() {
		if (adController != null) {
			adController.showAds();
		}
	}
	
	public void hideAds() {
		if (adController != null) {
			adController.hideAds();
		}
	}

	/**
	 * Returns false before initialization and after cleanup.
	 */
	public static boolean isInitialized() { return (z_sharedInstance == null)?false:z_sharedInstance.initialized; }
	public boolean isFirstTime() { return firsttime; }
	
	public void setWindowed(boolean bWindowed ) { windowed = bWindowed; }
	public boolean isWindowed() { return windowed; }
	public boolean isSkinned() { return (skinned && isWindowed()); }
	
	public static void useBFGBranding(boolean useBranding) {
		if (z_sharedInstance != null)
			z_sharedInstance.displayBranding = useBranding;
	}

	public static boolean usingBFGBranding() {
		// Returns true only when branding is enabled and the first continue message has not yet
		// been posted.
		return (z_sharedInstance != null) && z_sharedInstance.displayBranding && z_sharedInstance.firsttime;
	}

	public boolean startBranding() {
		// When no controller reference is held, this registers removeBranding for the completion
		// notification, launches the branding activity and returns true.
		if (brandingController == null) {			
			NSNotificationCenter.defaultCenter().addObserver(this, "removeBranding", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
			showView(bfgBrandingViewController.class);
			
			return true;
		}
		return false;
	}
	
	public void stopBranding() {
		if (brandingController != null) {
			brandingController.complete();
		}
	}
	
	public void removeBranding(NSNotification notification) {		
		if (brandingController != null) {
			brandingController = null;
		}
	}
	
	int currentUIType() {		
		// find a resumed dashboard activity
		Iterator<Object> activityTableIt = mNewActivityTable.keySet().iterator();
    	while(activityTableIt.hasNext()){
    		Object actObj = activityTableIt.next();
    		if( mNewActivityTable.get( actObj ) == BFG_ACTIVITY_STATE_RESUME && actObj instanceof bfgpromodashboardViewController ){
	    		if( actObj instanceof bfgpromodashboardMoreGamesViewController ){
	    			return BFGDASH_UI_TYPE_MOREGAMES;
	    		}
	    		return windowed ? BFGDASH_UI_TYPE_DASHWIN : BFGDASH_UI_TYPE_DASHFULL;
    		}
    	}
		return BFGDASH_UI_TYPE_NONE;
	}
	
	String currentUITypeAsString() {
		String returnString = "ad";

		// Each code maps to the matching BFGDASH_UI_TYPE_*_STRING value. navigateToURL passes the
		// result in as the view type.
		switch (currentUIType()) {
		case BFGDASH_UI_TYPE_NONE:
			returnString = "no";
			break;
		case BFGDASH_UI_TYPE_DASHFULL:
			returnString = "fs";
			break;
		case BFGDASH_UI_TYPE_DASHWIN:
			returnString = "pm";
			break;
		case BFGDASH_UI_TYPE_MOREGAMES:
			returnString = "mg";
			break;
		}
		
		return returnString;
	}
	
	public boolean checkForInternetConnection(boolean showStore) {
		// On no connection this shows an alert and returns false. showStore chooses the
		// store-specific message for the alert.
		bfgReachability reachability = bfgReachability.reachabilityForInternetConnection();
		// 0 means no connection
		if (reachability.currentReachabilityStatus() == 0) {
			showAlert(showStore);
			return false;
		}
		return true;
	}
	
	private void showAlert(boolean showStore) {		
		String strTitle = bfgStrings.stringFromKey("bfgpromodashboard/no_connection_title");
		String strAccept = bfgStrings.stringFromKey("bfgpromodashboard/ok");
		String strMessage;
		// The dialog attaches to the top-most tracked activity, so one must be resumed, paused or
		// stopped. Turning off cancelable leaves the OK button as the only way to close it.
		AlertDialog.Builder builder = new AlertDialog.Builder( getTopMostViewController() );

		if (showStore)
			strMessage = bfgStrings.stringFromKey("bfgpromodashboard/no_connection_store");
		else
			strMessage = bfgStrings.stringFromKey("bfgpromodashboard/no_connection");
		builder.setCancelable( false );
		builder.setTitle(strTitle);
		builder.setMessage(strMessage);
		builder.setPositiveButton(strAccept, new DialogInterface.OnClickListener()
		   {
			   public void onClick(final DialogInterface dialog,
		                              final int id)
		      {
		         dialog.dismiss();
		      }

		   });
		
		AlertDialog alertView = builder.create();		
		alertView.setOwnerActivity( getTopMostViewController() );
		alertView.show();
	}

	public ZipLoaderVM gdnZipFile() {

		// Loads lazily. setup calls it, so the dashboard strings are ready early, and the archive
		// and its string file load only once per instance.
		if (promodashboard_zipFile == null) {
			String zipFilePath = bfgUtils.fullPathFromBundle("bfgpromodashboard_resources.zip");
			
			promodashboard_zipFile = new ZipLoaderVM();
			promodashboard_zipFile.initFromZipFile(zipFilePath);
			
			bfgStrings.loadStringFile("bfgpromodashboard.bfgstrings", promodashboard_zipFile);
		}
		return promodashboard_zipFile;
	}
	
	public ZipLoaderVM gameZipFile() {
		// Follows the same lazy pattern for the game-specific archive and its title strings.
		if (game_zipFile == null) {
			String zipFilePath = bfgUtils.fullPathFromBundle("bfgpromodashboard_gamespecific.zip");

			game_zipFile = new ZipLoaderVM();
			game_zipFile.initFromZipFile(zipFilePath);

			bfgStrings.loadStringFile("bfgpromodashboard_maintitle.bfgstrings", game_zipFile);
		}
		
		return game_zipFile;
	}

	public void showSupport() {		
		bfgReporting.sharedInstance().logEvent("support_btn_tapped");
		
		// The support URL comes from the purchase subsystem, so it can vary with the configured
		// app store.
		String supportUrl = bfgPurchase.sharedInstance().getSupportURL();
		showWebBrowser(supportUrl);
	}
	
	public void showPrivacy()
	{
		// showWebBrowser replaces the VAR_COUNTRY_CODE token before loading.
		showWebBrowser("http://www.telvator.VAR_COUNTRY_CODE/company/privacy.html");
	}
	
	public void showTerms()
	{
		showWebBrowser("http://www.telvator.VAR_COUNTRY_CODE/company/terms.html");
	}
	
	public void showWebBrowser(String startPage) {
		
		// When there is no connection, the generic alert shows and nothing opens.
		if (checkForInternetConnection(false)) {
		
			String strSuffix = bfgStrings.stringFromKey("bfgpromodashboard/country_domain_suffix_codes");
			// Every occurrence of the token is replaced with the localized
			// country_domain_suffix_codes string. replaceAll takes a regex, and this literal token
			// contains no regex metacharacters.
			startPage = startPage.replaceAll("VAR_COUNTRY_CODE", strSuffix);
			// view type is 'web' when launched from the web browser
			String url = bfgUtils.replaceURLKeywords(null, null, bfgUtils.replace_U1LINK_Keywords(startPage, "web"), null);
			// The keyword functions run inside out: the U1LINK keywords are filled in first with
			// view type "web", then the remaining keywords.
			bfgWebBrowser.initWithStartPage(url, promodashboard_zipFile);
			
			showView(bfgWebBrowser.class);
		}
	}
	
	public void removeWebBrowser()
	{
		// Posts the browser-closed name so listeners can continue.
		NSNotification msg = NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED, null);
		NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
	}
	
	public boolean navigateToURL(String urlString, boolean externalBrowser) {
		//urlString may still contain the adtype or viewtype keywords so we do an additional replacement here
		if (checkForInternetConnection(true) && urlString != null) {
			// currentUITypeAsString supplies the view type, so links record which dashboard was in
			// front.
			String finalString = bfgUtils.replaceURLKeywords(null, null, bfgUtils.replace_U1LINK_Keywords(urlString, currentUITypeAsString()), null);

			Uri uri = Uri.parse(finalString);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			String navigational_param = uri.getQueryParameter("bfg_nav_tag");

			try {
				
				// An affiliate tracking host, or a bfg_nav_tag of BFG_REDIRECT_URL, is resolved
				// through an HTTP redirect and then always opened outside the app. A URL with no
				// host makes host null here, the resulting exception is logged, and false is
				// returned.
				if (host.equals("hastrk3.com") || ( (navigational_param != null) && navigational_param.equals("BFG_REDIRECT_URL") ) ) {
					// we have an affiliate redirect
					String redirectString = getRedirect(finalString);
					// getRedirect makes an HTTP request and returns the Location header of a 3xx
					// response, or the URL unchanged for any other result.
					uri = Uri.parse(redirectString);
					scheme = uri.getScheme();
					host = uri.getHost();
					externalBrowser = true; // force an external load
				}
				
				// The in-app browser gets the keyword-replaced URL only when no external load is
				// forced, the host is not the second affiliate host, and the scheme is neither
				// market nor amzn. Every other case hands the URI to the system.
				if ( !externalBrowser &&
						!host.equals("click.linksynergy.com") &&
						!scheme.equals("market") && !scheme.equals("amzn") )
				{
					startWebBrowser( finalString );
				}
				else
				{
					// The URI here is the redirected one when a redirect happened.
					startActivityWithDataUri( uri );
				}
				
				return true;
			} catch( ActivityNotFoundException ex ) {
				// this is to handle devices that don't happen to have the market app installed 
				if (scheme.equals("market") || scheme.equals("amzn")) {
					Uri uri2 = Uri.parse(transformDeepLinkToRetailLink( uri ));
					startActivityWithDataUri( uri2 );
					return true;
				}
			} catch( Exception e ) {
				Log.e( TAG, "navigateToURL could not open " + finalString, e );
			}
		}
		
		// Every failure path reaches this line, including a missing connection, a null URL and a
		// caught exception.
		sessionEndEvent = "FAS";
		
		return false;
	}
	
	public static String transformDeepLinkToRetailLink( Uri uri )
	{
		String finalUrl = null;
		
		String query = uri.getEncodedQuery();
		
		String scheme = uri.getScheme();		
		if (scheme.equals("market"))
		{
			String host = uri.getHost();
	
			if (host.contains("details"))
			{
				finalUrl = "http://play.google.com/store/apps/details?" + query;
			}
			else
			{
				String path = uri.getPath();
				if (path.contains("collection"))
				{
					// We want the last segment of the path
					List<String> pathParts = uri.getPathSegments();
					String lastPart = pathParts.get( pathParts.size() - 1 );
					
					finalUrl = "http://play.google.com/store/apps/collection/" + lastPart;
				}
				else
				{
					// It's not a details link, so transform it to a search
					finalUrl = "http://play.google.com/store/search?" + query;
				}
			}
		}
		else if (scheme.equals("amzn"))
		{
			finalUrl = "http://www.amazon.com/gp/mas/dl/android?" + query;
		}
		else
		{
			finalUrl = uri.toString();
		}
		
		return finalUrl;
	}
	
	static public void startActivityWithDataUri( Uri uri )throws ActivityNotFoundException {
		// Always starts from the root activity and throws ActivityNotFoundException when no app
		// handles the URI. navigateToURL relies on that to fall back.
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setData( uri );
		getParentViewController().startActivity( intent );
	}
	
	private void startWebBrowser( String url ) {
		// Uses the dashboard archive for the browser's resources, the same way showWebBrowser
		// does.
		bfgWebBrowser.initWithStartPage(url, promodashboard_zipFile);
		showView(bfgWebBrowser.class);
	}
	
	
	private String getRedirect( String preRedirect )
	{
		// The input URL stays the result unless a 3xx status with a Location header arrives.
		// getHeaderField returns null when that header is missing.
		String redirectUrl = preRedirect;
		HttpURLConnection http = null;
		
		try 
		{
			URL url = new URL( preRedirect );
			http = (HttpURLConnection)url.openConnection();
			http.connect();
			
			int code = http.getResponseCode();
			if( (code >= 300) && (code < 400) )
			{
				redirectUrl = http.getHeaderField( "Location" );
			}
		}
		catch (MalformedURLException e)
		{
			// When the URL is malformed, no connection has been opened: the input URL is returned.
		}
		catch (IOException e1) 
		{
			// An I/O failure is printed and the input URL is returned.
			e1.printStackTrace();
		}
		finally
		{
			if( http != null )
			{
				// Disconnects on every path once a connection object exists.
				http.disconnect();
			}
		}
		
		return redirectUrl;
	}
	
	/* Sessions */
	private void sessionStart() {
			
		// A new random id for each session is stored together with the start time in milliseconds
		// and written at once, so sessionEnd and currentPlaytime can read them back from settings.
		String uuidStr = UUID.randomUUID().toString();
		
		Date startTime = new Date();
		
		bfgSettings.set("session_id", uuidStr);
		bfgSettings.set("session_starttime", startTime.getTime());
		bfgSettings.write();
		
		// The end event is reset before reporting begins. navigateToURL failures set the same
		// value.
		sessionEndEvent = "FAS";
		
		bfgReporting.sharedInstance().beginLogSession();
		bfgReporting.sharedInstance().logData(14, bfgUtils.standardizedLocalTime());
	}
	
	private void sessionEnd() {

		// Without a stored start time, the start falls back to epoch 0.
		Date startTime = new Date(bfgSettings.getLong("session_starttime", 0));
		Date endTime = new Date();

		long duration = endTime.getTime() - startTime.getTime();
		
		// update playtime
		bfgSettings.set("game_playtime", currentPlaytime());
		bfgSettings.write();
		
		bfgReporting.sharedInstance().logData(15, bfgUtils.standardizedLocalTime());
		// For example, a start of 1,000,000 ms and an end of 1,090,500 ms give 90,500 ms. Integer
		// division by 1000 yields 90, which "%f" formats as "90.000000" in the default locale.
		bfgReporting.sharedInstance().logData(16, (String.format("%f", (float)(duration/1000))));
		bfgReporting.sharedInstance().logData(33, sessionEndEvent);
		bfgReporting.sharedInstance().endLogSession();
		
	}
	
	public long currentPlaytime() {
	
		// Adds the stored total in seconds to the whole seconds since the stored session start.
		// For example, 300 stored plus 45,900 ms elapsed gives 300 + 45 = 345.
		long playTime = bfgSettings.getLong("game_playtime", 0);
		
		long timeNow =   new Date().getTime();
		
		long sessionStartTime = bfgSettings.getLong("session_starttime", 0);
		
		return playTime + ((timeNow - sessionStartTime) / 1000);		
	}
	

	
	private void requestStartupSettings()
	{
		// The stored package_version, "0" by default, replaces VAR_PACKAGE_VER. The server's reply
		// can update that stored value, which changes the next request.
		String startupURL = "VAR_SERVER/3/startup.php?package_version=VAR_PACKAGE_VER&";
		String pkgver = bfgSettings.getString("package_version", "0");
		startupURL = startupURL.replace("VAR_PACKAGE_VER", pkgver);
		// The base comes from the "mobile_service" setting, with the given fallback when that
		// setting is absent.
		String request = bfgUtils.standardizeGetURL("mobile_service", "https://sdkservices.telvator.com", startupURL);
		
		// Each call replaces the held connection. The result arrives through the listener
		// callbacks below.
		urlConnection = new bfgURLConnection(request, this);
		urlConnection.start();
	}
	
	@Override
	public void connection(bfgURLConnectionInterface connection, byte[] data){
		// Only the latest byte array passed in is kept. connectionDidFinishLoading reads it.
		responseData = data;
	}
	
	@Override
	public void connection(bfgURLConnectionInterface connection,int responseCode){}
	
	@Override
	public void connection(bfgURLConnectionInterface connection,String error){}
	
	@Override
	@SuppressWarnings("unchecked")
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
	{		
		//make sure we are still initialized when the response arrives
		if( z_sharedInstance == null )
			responseData = null;
		
		String str = null;
		try{
			if( responseData != null ){
				str = new String(responseData, "UTF-8");
			}
		}catch(Exception e ){}finally{
			// Clearing the buffer in finally keeps one reply from being reused by a later request.
			responseData = null;
		}
		
		Hashtable<String, Object> serverSettings = null;
		if (str != null) {
			// The reply is read as UTF-8 JSON into a table. A missing body, a decode failure or a
			// non-table result leaves this null, and then nothing is stored or posted.
			serverSettings = (Hashtable<String, Object>)bfgSettings.readFromJSON(str, null);
		}

		if( serverSettings != null ){
			
			//update package version so we don't loop http requests
			if( serverSettings.get("package_version") != null ){
				bfgSettings.set("package_version", serverSettings.get("package_version"));
			}
	
			//setup the icon manager with a new manifest url
			if( serverSettings.get("icon_url") != null && serverSettings.get("icon_url").toString().length() > 0 ){
				
				bfgPackageManager.sharedInstance().addPackage((String)serverSettings.get("icon_url"), bfgIconManager.sharedInstance());
			}
	
			//now the ad manager
			if( serverSettings.get("ad_url") != null && serverSettings.get("ad_url").toString().length() > 0 ){
				
				bfgPackageManager.sharedInstance().addPackage((String)serverSettings.get("ad_url"), bfgAdManager.sharedInstance());
			}
			
			if (serverSettings.get("app_id") != null) {
				bfgSettings.set("app_id", serverSettings.get("app_id"));
			}
			
			if (serverSettings.get("app_store") != null) {
				bfgSettings.set("app_store", serverSettings.get("app_store"));
			}
			
			if (serverSettings.get("prompts") != null) {
				bfgSettings.set("prompts", serverSettings.get("prompts"));
			}
			
			if (serverSettings.get("weekly_specials") != null) {
				bfgSettings.set("weekly_specials", serverSettings.get("weekly_specials"));
			}
			
			if (serverSettings.get("review_url") != null) {
				bfgSettings.set("review_url", serverSettings.get("review_url"));
			}
			
			if (serverSettings.get("rating_url") != null) {
				bfgSettings.set("rating_url", serverSettings.get("rating_url"));
			}

			if (serverSettings.get("review_url") != null) {
				bfgSettings.set("review_url", serverSettings.get("review_url"));
			}

			if (serverSettings.get("kontagent") != null) {
				bfgSettings.set("kontagent", serverSettings.get("kontagent"));
			}

			if (serverSettings.get("playhaven") != null) {
				bfgSettings.set("playhaven", serverSettings.get("playhaven"));
			}

			if (serverSettings.get("hasoffers") != null) {
				bfgSettings.set("hasoffers", serverSettings.get("hasoffers"));
			}

			if (serverSettings.get("android_store_key") != null) {
				bfgSettings.set("android_store_key", serverSettings.get("android_store_key"));
				// The store key is saved and also handed off for asynchronous decryption.
				bfgPurchaseGoogle.decryptStoreKeyAsync( (String) serverSettings.get("android_store_key") );
			}

			if (serverSettings.get("bigfishgt") != null) {
				bfgSettings.set("bigfishgt", serverSettings.get("bigfishgt"));
			}
			
			// The newsletter block is read as a nested table, and its subscribed value must be a
			// string for the cast to succeed. The flag is stored only when it parses as true, so a
			// false from the server leaves the stored value as it was.
			Hashtable<String, Object> newsLetter = (Hashtable<String, Object>) serverSettings.get("newsletter");
			if (newsLetter != null) {
				Object newsLetterSubscribed_obj = newsLetter.get("newsletter_subscribed");
				
				String value_str = (String) newsLetterSubscribed_obj;
				boolean newsLetterSubscribed = bfgUtils.stringToBoolean(value_str, false);

				if (newsLetter.get("newsletter_subscribed") != null && newsLetterSubscribed)
				{
					bfgSettings.set("newsletter_subscribed", newsLetterSubscribed_obj );
				}
	
				if (newsLetter.get("MID") != null)
				{
					bfgSettings.set("MID", newsLetter.get("MID") );
				}
			}

			if (serverSettings.get("allowed_ad_types") != null)
			{
				bfgSettings.set("allowed_ad_types", serverSettings.get("allowed_ad_types") );
			}
			
			if (serverSettings.get("dashboard_active") != null)
			{
				bfgSettings.set("dashboard_active", serverSettings.get("dashboard_active") );
			}
			
		    if (serverSettings.get("dashboard_display_type") != null)
		    {
		    	bfgSettings.set("dashboard_display_type", serverSettings.get("dashboard_display_type") );
		    }

			// One write covers all the keys copied above, and listeners are told afterwards.
			bfgSettings.write();

			//send notification that the startup settings were updated
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			if( nc != null ){
				NSNotification notification = NSNotification.notificationWithName(BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null );
				nc.postNotification( notification, 0L );
			}  
		}
		
		
	}
	
	
	public static void pause( Activity activityPaused )
	{
		if( z_sharedInstance == null )
			return;

		z_sharedInstance._pause(activityPaused);
	}
	
	private void _pause( Activity activityPaused )
	{
		// On each pause the download receiver is unregistered and the database closed, and _resume
		// reopens both. An exception from unregistering, such as for a receiver that was never
		// registered, is swallowed.
		if( m_downloadReceiver != null ){
			try{
				getParentViewController().unregisterReceiver( m_downloadReceiver );
			}catch( Exception e ){}
			m_downloadReceiver = null;
		}
		
		if( m_downloadDb != null ){
			m_downloadDb.close();
			m_downloadDb = null;
		}

		// Only activities already tracked change to PAUSE. An unknown activity is not added here.
		if( mNewActivityTable.containsKey(activityPaused) ){
			mNewActivityTable.put( activityPaused, BFG_ACTIVITY_STATE_PAUSE );
		}
	}

	private boolean allActivitiesStopped(){
		// contains() tests the table's values, so this returns true when every entry is STOP, and
		// also when the table is empty. For example, {A: STOP, "class B": START} gives false
		// because B is still being launched.
		if( mNewActivityTable.contains(BFG_ACTIVITY_STATE_START) == false 
			&& mNewActivityTable.contains(BFG_ACTIVITY_STATE_CREATE) == false
			&& mNewActivityTable.contains(BFG_ACTIVITY_STATE_RESUME) == false
			&& mNewActivityTable.contains(BFG_ACTIVITY_STATE_PAUSE) == false ){
			return true;
		}
		
		return false;
	}
	
	public static void stop( Activity activityStopped ){
		if( z_sharedInstance == null )
			return;

		z_sharedInstance._stop(activityStopped);
	}

	private void _stop( final Activity activityStopped ){
		// Drops any pending launch entry for this activity's class. A tracked instance becomes
		// STOP, and an untracked one stays absent.
		mNewActivityTable.remove( activityStopped.getClass().toString() );		

		if( mNewActivityTable.containsKey( activityStopped ) ){
			mNewActivityTable.put( activityStopped, BFG_ACTIVITY_STATE_STOP );
		}

		//notification for application backgrounded
		//only notify if we are not in an iap mode and the activity is not just changing configuration
		if( allActivitiesStopped() && mActivityStateResumed == true && purchase_state != BFG_IAP_STATE_IN_PROGRESS && !activityStopped.isChangingConfigurations() ){
			NSNotification notification = NSNotification.notificationWithName("bfg_app_pause", activityStopped );
			NSNotificationCenter.dispatchNotification(notification);	
		}
	}
	
	public static void resume( Activity activityResumed )
	{
		if( z_sharedInstance == null )
			return;

		z_sharedInstance._resume(activityResumed);
	}
	
	private void _resume( Activity activityResumed ){

		Log.d( TAG, "ACTIVITY! - Resume activiy called " + activityResumed.toString() );
		
		// On each resume, this registers the download broadcast receiver on the root activity,
		// opens the download database and checks downloads right away.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( "com.telvator.bfglib.bfgDownloadService.NOTIFY" );
		
		m_downloadReceiver = new DownloadReceiver();
		getParentViewController().registerReceiver( m_downloadReceiver, intentFilter );

		m_downloadDb = new bfgDownloadDb( getParentViewController() );
		m_downloadDb.open();
		checkDownloads();

		// Unlike pause and stop, resume adds the activity even when it was not tracked before.
		mNewActivityTable.put( activityResumed, BFG_ACTIVITY_STATE_RESUME );
	
		//notification for becoming active is common to the entire bfglib
		if( mActivityStateResumed == false ){
			NSNotification notification = NSNotification.notificationWithName("bfg_app_resume", activityResumed );
			NSNotificationCenter.dispatchNotification(notification);
		}

	}
	
	public static void destroy() {
		// After this the static entry points return early until initializeWithActivity runs again.
		if( z_sharedInstance != null ){
			z_sharedInstance.cleanup();
			z_sharedInstance = null;
		}
	}
	
	private void cleanup() {

		//send notification to go away so long running tasks can clean up
		NSNotification notification = NSNotification.notificationWithName("bfg_app_stop", null );
		// Dispatched before any subsystem is destroyed.
		NSNotificationCenter.dispatchNotification(notification);	
		
		if (eventHandler != null) {
			// Removing every callback and message means runnables posted through post or
			// postDelayed never run after cleanup.
			eventHandler.removeCallbacksAndMessages(null);
			eventHandler = null;
		}

		// Passing null for the start page and archive clears the browser's static state.
		bfgWebBrowser.initWithStartPage(null, null);
		bfgIconManager.destroy();
		bfgAdManager.destroy();

		bfgPurchase.sharedInstance().destroy();
		
		bfgUDIDManager.destroy();
		bfgNotificationUI.destroy();
		bfgReporting.destroy();
		bfgRating.destroy();
		
		bfgSettings.destroy();

		bfgGameAnalytics.destroy();		
		bfgHasOffers.destroy();

		bfgStrings.releaseStringFile("bfgpromodashboard");
		bfgStrings.releaseStringFile("bfgpromodashboard_maintitle");
		bfgStrings.destroy();

		bfgUtils.destroy();
		
		// The notification center is destroyed after every subsystem above has been torn down.
		NSNotificationCenter.destroy();
		
		if( m_downloadReceiver != null ){
			try{
				// The receiver is unregistered through the root activity, the same context it was
				// registered with in _resume.
				getParentViewController().unregisterReceiver( m_downloadReceiver );
			}catch( Exception e ){}
			m_downloadReceiver = null;
		}
		
		if( m_downloadDb != null ){
			m_downloadDb.close();
			m_downloadDb = null;
		}

		initialized = false;
		promodashboard_zipFile = null;
		game_zipFile = null;
		
		if( mNewActivityTable != null ){
			mNewActivityTable.clear();
		}
		
		// destroy also nulls this, so a direct call leaves the same state.
		z_sharedInstance = null;
	}
	
	/**
	 * Provides a wrapper method to obtain access to the UI thread after a specified delay.
	 * If no object is currently initialized, the posted {@link Runnable} object is not executed.
	 * @see Handler#postDelayed(Runnable, long)
	 * @param r The Runnable to be executed on the UI thread.
	 * @param delayMS The delay before execution of the runnable in milliseconds.		
	 */
	public static void postDelayed(Runnable r, int delayMS)
	{
		// Before initialization the runnable is dropped without running.
		if( z_sharedInstance == null )
			return;

		z_sharedInstance._postDelayed(r,delayMS);
	}

	private void _postDelayed(Runnable r, int delayMS)
	{
		// The handler is only null after cleanup, which also clears the instance that the static
		// wrapper checks.
		eventHandler.postDelayed(r, delayMS);
	}
	/**
	 * Provides a wrapper method to obtain access to the UI thread.
	 * If no object is currently initialized, the posted {@link Runnable} object is not executed.
	 * @see Handler#post(Runnable)
	 * @param r The Runnable to be executed on the UI thread.
	 */
	public static void post(Runnable r)
	{
		if( z_sharedInstance == null )
			return;

		z_sharedInstance._post(r);
	}
	
	private void _post(Runnable r)
	{
		eventHandler.post(r);
	}
	
	/**
	 * Designed to serve as a wrapper for the {@link Activity#runOnUiThread(Runnable)} method. Posts {@link Runnable} objects
	 * to the UI thread by calling runOnUiThread via the parent activity {@link #getParentViewController()}.
	 * @param r The Runnable to be executed on the UI thread.
	 */
	public static void postRunnable(Runnable r)
	{
		if( z_sharedInstance == null )
			return;

		z_sharedInstance._postRunnable(r);
	}
	
	private void _postRunnable(Runnable r)
	{
		// When there is no root activity, the runnable is dropped.
		Activity activity = getParentViewController();
		if (activity != null)
			activity.runOnUiThread(r);
	}
	
	
	/* Downloads */
	public boolean beginDownload(
		String sUrl, 
		String sFilename, 
		boolean bResume,
		String sComponent)
	{
		boolean bCanDownload = false;
		
		// only download when the reachability status is 1
		if( bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == 1 )
		{	
			// Start the download service with this
			Intent intent = new Intent( getParentViewController(), bfgDownloadService.class );
			intent.putExtra("url", sUrl );
			intent.putExtra("filename", sFilename );
			intent.putExtra("component", sComponent );
			// The resume flag travels as the string "yes" or "no", not as a boolean extra.
			intent.putExtra("resume", (bResume)?"yes":"no" );
			getParentViewController().startService( intent );
			// A true result means the service was asked to start, not that the download succeeded.
			bCanDownload = true;
		}

		return bCanDownload;
	}

	/* Download status notification handling */
	private DownloadReceiver m_downloadReceiver;
	private bfgDownloadDb m_downloadDb;
	
	private static class DownloadReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String sAction = intent.getAction();
	    	// Only the download-service notify action triggers a recheck, and it goes through the
	    	// shared instance.
	    	if( sAction != null && sAction.equals( "com.telvator.bfglib.bfgDownloadService.NOTIFY" ) )
	    	{
	    		bfgManager.sharedInstance().checkDownloads();
	    	}	    	
	    }
	}

	public bfgDownloadDb getDownloadDb(){
		return m_downloadDb;
	}

	
	private void checkDownloads()
	{
		// Does nothing while the database is closed, that is, between a pause and the next resume.
		if( m_downloadDb != null ){
			ArrayList< String > asUrls = m_downloadDb.getDownloads();
			int nDownloads = asUrls.size();
			for ( int i = 0; i < nDownloads; ++i )
			{
				String sUrl = asUrls.get( i );
				int nStatus = m_downloadDb.getDownloadStatus( sUrl );
				// Entries with status -1 are skipped and kept. For any other status, "game"
				// components notify the download handler, and nonzero statuses are then removed,
				// so a status-0 entry stays and is reported again on the next check.
				if( nStatus != -1 )
				{
					if( m_downloadDb.getDownloadComponent(sUrl).equals("game") )
					{
						bfgDownload.downloadStatusChanged();
					}	
					
					if ( nStatus != 0 )
					{
						m_downloadDb.removeDownload( sUrl );
					}
				}
			}
		}
	}
	
	// overrides the context returned by getBaseContext
	public static void setBaseContext(Context context) {
		// Passing null restores the root activity as the context that getBaseContext returns.
		z_testContext = context;
	}
	
	
}
