/*
 * Runs a game search screen. A search intent's query is URL-encoded and sent as a JSON request,
 * and the parsed results replace the contents of the list behind a header grid, whose header is
 * rebuilt to show the result count. Tapping a result fetches that game's catalog entry, logs an
 * event, fires an optional tracking request and opens the first store link picked from a priority
 * queue. onResume and onNewIntent both go through handleIntent, and onPause passes fragmentID, the
 * tag every request here carries, to VolleyQueue.cancelAll. The query and searchListings fields
 * are shared between the request callbacks and updateHeader.
 */
package com.telvator.gamesappAndroid;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.bfgActionBarActivity;
import com.telvator.bfglib.bfgGameReporting;
import com.telvator.bfglib.bfgReachability;
import com.telvator.widget.HeaderGridView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends bfgActionBarActivity implements SearchView.OnQueryTextListener {

	/**
	 * Base search endpoint; getSearchListings appends the query string to it.
	 */
	String url = GFConsts.searchURL;
	/**
	 * Tag given to every request so onPause can cancel them; it is set in onCreate, before any
	 * request is made.
	 */
	String fragmentID;
	HeaderGridView mGridView;
	/**
	 * The same list instance is handed to the adapter, so it is changed in place and never
	 * reassigned.
	 */
	List<GameListing> searchListings;
	/**
	 * Null until the first search intent arrives, which makes the header show the "searching"
	 * text; once set it holds the URL-encoded query.
	 */
	String query;
	SearchListingAdapter mAdapter;
	SearchView mSearchView;
	Menu mMenu;
	View mHeaderView;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Phones are kept in portrait; tablets may rotate.
		if (!(getResources().getBoolean(R.bool.is_tablet)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		setContentView(R.layout.search);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);

		searchListings = new ArrayList<GameListing>();
		mAdapter = new SearchListingAdapter(SearchResultsActivity.this, searchListings);

		mGridView = (HeaderGridView) findViewById(android.R.id.list);
		mGridView.setEmptyView(findViewById(R.id.empty));
		mGridView.setOnItemClickListener(mOnClickListener);
		
		// The header is added before setAdapter and removed right after, so the grid starts with
		// no header until results arrive and updateHeader adds one again.
		updateHeader();
		mGridView.setAdapter(mAdapter);
		mGridView.removeHeaderView(mHeaderView);
		mHeaderView = null;

		fragmentID = "search";

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.game_finder_main, menu);
		mMenu = menu;

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The search action starts collapsed; onOptionsItemSelected expands it when tapped.
		MenuItemCompat.collapseActionView(searchItem);
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		mSearchView.setOnQueryTextListener(this);
		return true;
	}

	/**
	 * Maps a tapped grid position to a search result and opens that game's store page.
	 */
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Need to offset by number of header items
			int gridCounter = mGridView.getAdapter().getCount();
			int gameCounter = searchListings.size();
			// Headers count as grid items, e.g. a grid count of 11 with 10 listings means 1
			// header, so position 0 gives index -1 and is ignored, while position 3 gives index 2.
			int headers = gridCounter - gameCounter;

			int listIndex = position - headers;

			if (listIndex > -1) {
				GameListing GLselection = searchListings.get(listIndex);
				getCatalogListing(GLselection.id);
			}
		}
	};

	/**
	 * Removes any earlier header before inflating a new one, so the grid has at most one header,
	 * whose text reflects the current query and result count.
	 */
	private void updateHeader() {
		if (mGridView != null) {
			if (mHeaderView != null) {
				mGridView.removeHeaderView(mHeaderView);
				mAdapter.notifyDataSetChanged();
			}
			mHeaderView = LayoutInflater.from(SearchResultsActivity.this).inflate(R.layout.search_info_list_item, mGridView, false);
			TextView queryText = (TextView) mHeaderView.findViewById(R.id.search_text_list_view);

			if (query == null) {
				queryText.setText(getString(R.string.searching));
			} else {

				String searchResultText;

				// Picks the singular string for exactly one result and the plural one otherwise,
				// including zero.
				if (searchListings.size() == 1)
					searchResultText = getString(R.string.result_found_search);
				else
					searchResultText = getString(R.string.results_found_search);

				// The query is stored encoded, so it is decoded back before being shown next to
				// the result count.
				queryText.setText(String.format(searchResultText, searchListings.size(), Uri.decode(query)));
			}
			mGridView.addHeaderView(mHeaderView, null, true);

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			case R.id.action_search:
				mSearchView.setIconified(false);
				return true;
			case R.id.about_us:
				Intent aboutUs = new Intent(this, AboutActivity.class);
				startActivity(aboutUs);
			default:
				return false;
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Collapses the search box after a submit; returning false lets SearchView run its default
		// submit, which sends the search intent.
		if (mMenu != null) {
			MenuItem item = mMenu.findItem(R.id.action_search);
			MenuItemCompat.collapseActionView(item);
			if (!mSearchView.isIconified())
				mSearchView.setIconified(true);
		}

		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	public void onResume() {
		super.onResume();

		// A status of 0 is treated as no connection.
		int status = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
		if (status == 0)
			setOfflineMessage(true);

		Hashtable<String, Object> extraDetails = GFUtils.getExtraDetails(this);
		extraDetails.put(GFConsts.detail1, GFConsts.search);
		bfgGameReporting.sharedInstance().logCustomEvent(GFConsts.page_view, 0, 0, GFConsts.search, null, null, extraDetails);

		// Runs on every resume, so the search for the current intent is repeated each time the
		// screen comes back.
		handleIntent(getIntent());

	}
	
	public void onPause() {
		super.onPause();
		VolleyQueue.cancelAll(SearchResultsActivity.this, fragmentID);
	};

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so a later onResume searches with it rather than with the old one.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			// Encoded here so the term can be put straight into the URL query string.
			query = Uri.encode(query);
			getSearchListings(query);
		}
	}

	/**
	 * Swaps the progress bar and the offline view; only one of the two is visible at a time.
	 */
	public void setOfflineMessage(boolean offline) {
		if (offline) {
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			findViewById(R.id.offline).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.offline).setVisibility(View.GONE);
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		}
	}

	/** Get search result listings JSON from server **/

	public void getSearchListings(String searchTerms) {

		int status = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
		if (status == 0)
			setOfflineMessage(true);
		else {

			// For example, a query of "cats" gives
			// url?q=cats&<typeID>&pagesize=50&siteid=<siteid>, which caps the results at 50.
			String theURL = url + "?q=" + searchTerms + "&" + GFConsts.typeID + "&pagesize=50&siteid=" + getString(R.string.siteid);

			JsonObjectRequest gameRequest = new JsonObjectRequest(theURL, null, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject jsonobj) {

					// Results go into a new list first; if JSON parsing fails partway, the entries
					// parsed so far are still shown.
					ArrayList<GameListing> resultsObj = new ArrayList<GameListing>();

					try {

						JSONArray results = jsonobj.getJSONArray("results");

						for (int x = 0; x < results.length(); x++) {

							JSONObject obj = results.getJSONObject(x);
							String gameId = obj.getString(GFConsts.gameId);

							GameListing listing = new GameListing(gameId, obj, true, getApplicationContext());

							// leave this game out of the results
							if (!gameId.equalsIgnoreCase("27138"))
								resultsObj.add(listing);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The list is handed to the Runnable through setResultsObj, because the
					// non-final local cannot be captured by the anonymous class.
					SearchResultsActivity.this.runOnUiThread(new Runnable() {
						private List<GameListing> resultsObj;

						public void run() {
							// Clearing and refilling keeps the list instance the adapter holds;
							// the header is rebuilt afterwards so the count is current.
							searchListings.clear();
							searchListings.addAll(resultsObj);
							mAdapter.notifyDataSetChanged();
							updateHeader();

						};

						private Runnable setResultsObj(List<GameListing> results) {
							this.resultsObj = results;
							return this;
						}
					}.setResultsObj(resultsObj));
				}
			},

			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					int status = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();

					if (status == 0)
						setOfflineMessage(true);
					else if (error.networkResponse == null) {

						setOfflineMessage(true);

						TextView offlineText = (TextView) findViewById(R.id.icon_error_text);
						offlineText.setText(getString(R.string.timeout_text));
					}
				}
			});

			gameRequest.setTag(fragmentID);
			// The timeout is converted from seconds to milliseconds, with one retry and a backoff
			// multiplier of 1.
			gameRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(GFConsts.timeoutLength), 1, 1));
			VolleyQueue.addToRequestQueue(SearchResultsActivity.this, gameRequest);

		}
	}

	/**
	 * Fetches a game's catalog record and opens its best store link, reporting an error message
	 * when the record or the link cannot be used.
	 */
	private void getCatalogListing(String gameID) {

		String gameCatalogURL = GFConsts.gameInformation + gameID + "?site_id=1";

		JsonObjectRequest gameRequest = new JsonObjectRequest(gameCatalogURL, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonobj) {
				try {
					JSONObject objDetails = jsonobj.getJSONObject("details");
					String wrapId = objDetails.getString("wrappingID");

					Hashtable<String, Object> extraDetails = GFUtils.getExtraDetails(SearchResultsActivity.this);
					extraDetails.put(GFConsts.detail1, GFConsts.appstore_init);
					extraDetails.put(GFConsts.detail2, GFConsts.search);
					extraDetails.put(GFConsts.detail3, wrapId);
					bfgGameReporting.sharedInstance().logCustomEvent(GFConsts.appstore_init, 0, 0, GFConsts.appstore_init, GFConsts.search, wrapId, extraDetails);

					JSONArray mobileDetailsList = jsonobj.getJSONArray("mobileDetailsList");

					// priorityQ holds indices into mobileDetailsList, best first; only the first
					// index is used.
					ArrayList<Integer> priorityQ;
					if ("google".equalsIgnoreCase(GFConsts.amazon)) {
						priorityQ = GFUtils.getGameListingQueueAmazon(mobileDetailsList);
					} else {
						priorityQ = GFUtils.getGameListingQueueGoogle(mobileDetailsList);
					}

					// use the highest priority store entry
					if (priorityQ.size() > 0) {

						JSONObject gameDetails = mobileDetailsList.getJSONObject(priorityQ.get(0));

						String trackingUrl = gameDetails.getString(GFConsts.storeTrackingUrl);
						// The JSON may hold the literal text "null"; that value and an empty
						// string both skip tracking.
						if (!trackingUrl.equals("null") && !trackingUrl.equals("")) {
							Uri TrackingUri = GFUtils.replacePublisherId(Uri.parse(trackingUrl));
							String newTrackingUrl = TrackingUri.toString();

							// Asynchronous tracking request to server.
							StringRequest trackingRequest = new StringRequest(newTrackingUrl, new Response.Listener<String>() {
								public void onResponse(String response) {
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
								}
							});
							trackingRequest.setTag(fragmentID);
							VolleyQueue.addToRequestQueue(SearchResultsActivity.this.getApplicationContext(), trackingRequest);
						}

						String appStoreURL = gameDetails.getString(GFConsts.storeSchemeUrl);
						// Covers failures in parsing the link and starting the store activity,
						// which show the generic error.
						try {

							Uri appStoreUri = Uri.parse(appStoreURL);
							// Amazon store entries get their link rewritten
							if ("google".equals(GFConsts.google) && gameDetails.getString(GFConsts.store).equalsIgnoreCase(GFConsts.amazon)) {
								appStoreUri = GFUtils.replaceAmazonStoreWithUrl(appStoreUri);
							} else {
								String bundleId = gameDetails.getString("bundleId");
								if (bundleId.equalsIgnoreCase("com.selfawaregames.acecasinoAMZDUMMY")) {
									appStoreUri = Uri.parse("amzn://apps/android?p=com.selfawaregames.acecasino");
								}
							}

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(appStoreUri);
							// The new-task flag is set, and with no-history the store screen does
							// not stay on the back stack.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(intent);

						} catch (Exception e) {
							e.printStackTrace();
							GFUtils.showGenericErrorMessage();
						}
					} else {
						GFUtils.showGenericErrorMessage();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					GFUtils.showGenericErrorMessage();
				}
			}
		},

		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				int status = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
				if (status == 0)
					GFUtils.showOfflineMessage();
				else if (error.networkResponse == null) {
					GFUtils.showTimeoutMessage();
				}
			}
		});

		gameRequest.setTag(fragmentID);
		gameRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(GFConsts.timeoutLength), 1, 1));
		VolleyQueue.addToRequestQueue(SearchResultsActivity.this, gameRequest);

	}

}
