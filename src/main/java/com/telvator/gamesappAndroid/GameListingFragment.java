/*
 * Shows a grid of game listings fetched as a JSON array from a configurable URL, topped by a
 * header holding one or two carousel banner images fetched from a separate carousel URL.
 * newInstance stores the URL and carousel index, onCreate builds the list that the adapter shares,
 * onCreateView builds the grid and header, and onResume starts the listing fetch. Both fetches
 * skip the network while the list is non-empty and its last retrieve time is inside the valid
 * cache window. On failure they show an offline or timeout message and clear data older than the
 * invalid window. Clicks map a grid position to a listing id passed to the hosting activity.
 */
package com.telvator.gamesappAndroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.telvator.bfglib.bfgReachability;
import com.telvator.widget.HeaderGridView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListingFragment extends Fragment implements AdapterView.OnItemClickListener {
    // View
    protected HeaderGridView mGridView;
    /**
     * Inflated once by updateHeader and kept; makeHeader finds the carousel image views inside it,
     * so it must exist before makeHeader runs.
     */
    View mHeaderView;
    /**
     * Set in onAttach and cleared in onDetach; item clicks are ignored while it is null.
     */
    protected OnFragmentInteractionListener mListener;
    /**
     * Built on the same list object as gameListings, so refreshes change that list in place and
     * then call notifyDataSetChanged.
     */
    protected GameListingAdapter mAdapter;

    /**
     * Shared with mAdapter; it is cleared and refilled rather than replaced, and is only
     * reassigned when null.
     */
    List<GameListing> gameListings;
    List<CarouselListing> carouselListings;
    /**
     * Time of the last successful listing response; it stays null until the first one, which
     * forces a fetch.
     */
    Date listingRetrieveTime;
    /**
     * Same role as listingRetrieveTime, but for the carousel data.
     */
    Date cListingRetrieveTime;
    String url = "";
    /**
     * The URL followed by the carousel index, e.g. "list" and 0 give "list0"; the listing request
     * is tagged with it so onPause can cancel it.
     */
    String fragmentId;
    /**
     * Index of the carousel entry shown in the first header image; the second image uses the next
     * entry.
     */
    private int carousel = -1;

    /**
     * Values go into both the arguments bundle, which the framework keeps when it recreates the
     * fragment, and the fields, so they hold before onCreate runs.
     */
    public static GameListingFragment newInstance(String url, int carousel) {
        GameListingFragment fragment = new GameListingFragment();

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("carousel", carousel);
        bundle.putString("fragmentId", url + carousel);
        fragment.setArguments(bundle);
        fragment.url = url;
        fragment.carousel = carousel;
        fragment.fragmentId = url + carousel;
        return fragment;
    }

    /**
     * Fragment needs a public no-argument constructor so the framework can recreate it; arguments
     * are read in onCreate instead.
     */
    public GameListingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so lists and retrieve times survive
        // rotation and the cache checks can skip a refetch.
        setRetainInstance(true);
        if (getArguments() != null) {
            // Each lookup falls back to the current field value when the key is absent.
            url = getArguments().getString("url", url);
            carousel = getArguments().getInt("carousel", carousel);
            fragmentId = getArguments().getString("fragmentId", fragmentId);
        }
        gameListings = new ArrayList<GameListing>();
        carouselListings = new ArrayList<CarouselListing>();
        mAdapter = new GameListingAdapter(getActivity(), gameListings);

    }

    @Override   // Override the save instance to maintain the current URL
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // fragmentId is not saved; it is rebuilt from these two values on restore.
        outState.putString("url", url);
        outState.putInt("carousel", carousel);
    }

    @Override   // Override the restore instance to maintain the URL
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            // -1 is used when no carousel index was saved.
            carousel = savedInstanceState.getInt("carousel", -1);
            fragmentId = url + carousel;
        }
    }

    /**
     * Swaps the progress bar and the offline indicator; it does nothing before the view exists.
     */
    public void setOfflineMessage(boolean offline) {
        if (getView() != null) {
            if (offline) {
                getView().findViewById(R.id.progressBar1).setVisibility(View.GONE);
                getView().findViewById(R.id.offline).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.offline).setVisibility(View.GONE);
                getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // AllGamesListingFragment skips the automatic fetch here.
        if (!(this instanceof AllGamesListingFragment)) {
            getGameListings();
        }
    }

    @Override
    public void onPause() {
        // Cancels pending requests tagged with fragmentId, so their responses are not delivered
        // after the fragment pauses.
        VolleyQueue.cancelAll(getActivity(), fragmentId);

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((GameFinderMainActivity)getActivity()).setTagFragmentId(this.getId());
        View view = inflater.inflate(R.layout.fragment_newreleasesgames_grid, container, false);

        // Check if there's a network connection (0 = not reachable)
        bfgReachability mReach = bfgReachability.reachabilityForInternetConnection();
        int status = mReach.currentReachabilityStatus();
        // A status of 0 means not reachable.
        if (status == 0) {
            view.findViewById(R.id.progressBar1).setVisibility(View.GONE);
            view.findViewById(R.id.offline).setVisibility(View.VISIBLE);
        } else {
            setOfflineMessage(false);
        }

        // A new grid is created each time the view is created, while mHeaderView survives through
        // the retained instance.
        mGridView = (HeaderGridView) view.findViewById(android.R.id.list);

        // Set up the GridView to display while Adapter content is empty.
        mGridView.setEmptyView(view.findViewById(R.id.empty));

        // Set up the HeaderView for the carousels
        updateHeader();
        // The header is added before the adapter is set, so the grid wraps mAdapter in its header
        // adapter, which the cast below expects.
        mGridView.setAdapter(mAdapter);
        // Need to pass the HeaderViewGridAdapter to setEmptyWithHeaders()
        HeaderGridView.HeaderViewGridAdapter hvga = (HeaderGridView.HeaderViewGridAdapter)mGridView.getAdapter();
        hvga.setEmptyWithHeaders(true);
        mGridView.setOnItemClickListener(this);

        return view;
    }

    /**
     * Ensures the grid has a header view, then draws it from cached carousel data or starts a
     * request whose response redraws it.
     */
    protected void updateHeader() {
        // Determine whether we need to update listings
        boolean refresh = false;

        // make sure things aren't null
        if (getActivity()  == null || mGridView == null) {
            return;
        }

        // A recreated grid starts with no headers even though mHeaderView is retained, so the
        // header is inflated again and attached to the new grid.
        if ((mGridView.getHeaderViewCount() == 0) || (mHeaderView == null)) {
            mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.carousellisting_item, mGridView, false);
            mGridView.addHeaderView(mHeaderView, null, true);
        }

        // Do we have existing carousells
        if (carouselListings == null || carouselListings.size() == 0) {
            refresh = true;
        }

        // Check cache validity
        Date last = cListingRetrieveTime;
        // The cache is used only when a previous fetch exists, it is inside listingCacheValid and
        // there is at least one carousel entry.
        if (last != null && GFUtils.isValidCacheTime(last, GFConsts.listingCacheValid) && !refresh) {
            makeHeader();
        } else {        // Cache is invalid

            // We need to load carousell
            JsonArrayRequest jsObjRequest = new JsonArrayRequest( getString(R.string.carousel_url),
                    new Response.Listener<JSONArray>() {

                        @Override
                        public void onResponse(JSONArray response) {

                            // Timestamp the listing
                            cListingRetrieveTime = new Date(System.currentTimeMillis());

                            try {
                                // If a JSONException occurs, the entries parsed so far remain and
                                // the header is not rebuilt.
                                carouselListings.clear();
                                for (int x = 0; x < response.length(); x++) {
                                    JSONObject jObj = response.getJSONObject(x);
                                    CarouselListing cL = new CarouselListing(jObj);
                                    carouselListings.add(cL);
                                }
                                // recreate the Header
                                makeHeader();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // Error connecting

                    // First determine if the cache is invalid
                    if (cListingRetrieveTime != null && !GFUtils.isValidCacheTime(cListingRetrieveTime, GFConsts.listingCacheInvalid)) {
                        carouselListings.clear();
                    }

                    // Is the cause network connectivity?
                    bfgReachability mReach = bfgReachability.reachabilityForInternetConnection();
                    int status = mReach.currentReachabilityStatus();

                    if (status == 0) {
                        setOfflineMessage(true);
                    } else {
                        // A null networkResponse means no HTTP response arrived, e.g. a timeout,
                        // so the timeout text replaces the error label.
                        if (error.networkResponse == null && getView() != null) {
                            setOfflineMessage(true);
                            TextView err = (TextView)getView().findViewById(R.id.icon_error_text);
                            err.setText(getActivity().getString(R.string.timeout_text));
                        }
                    }
                }
            });
            // Timeout is timeoutLength seconds, e.g. 10 gives 10000 ms, with one retry and a
            // backoff multiplier of 1.0, so the retry gets the same timeout.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(GFConsts.timeoutLength), 1, 1.0f));
            // This request carries no tag, so the cancel in onPause does not reach it.
            VolleyQueue.addToRequestQueue(getActivity(), jsObjRequest);
        }

    }

    /**
     * Binds the carousel entries to the header images; the second image view exists only in some
     * layouts, hence the null checks.
     */
    public void makeHeader() {
        NetworkImageView niv = (NetworkImageView)mHeaderView.findViewById(R.id.carousel_image);
        NetworkImageView twoniv = (NetworkImageView)mHeaderView.findViewById(R.id.second_carousel_image);

        // Check for landscape mode if there are two ad spaces
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && twoniv != null) {
            twoniv.setVisibility(View.VISIBLE);
        } else if (twoniv != null) {
            twoniv.setVisibility(View.GONE);
        }

        // With no carousel entries nothing is bound and the images keep their previous state.
        if (carouselListings.size() > 0) {
            niv.setImageUrl(carouselListings.get(carousel).getCarouselImageUrl(), VolleyQueue.getImageLoader(getActivity()));
            niv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Bring up the item carousel
                    Uri carouselURL = Uri.parse(carouselListings.get(carousel).getCarouselUrl());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(carouselURL);

                    startActivity(browserIntent);
                }

            });

            if (twoniv != null && twoniv.getVisibility() == View.VISIBLE) {
                // The second image shows the entry after the first, at index carousel+1.
                twoniv.setImageUrl(carouselListings.get(carousel+1).getCarouselImageUrl(), VolleyQueue.getImageLoader(getActivity()));
                twoniv.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Uri carouselURL = Uri.parse(carouselListings.get(carousel+1).getCarouselUrl());
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(carouselURL);

                        startActivity(browserIntent);
                    }

                });
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener interface, or attaching fails with
            // this message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            // The wrapped adapter's count includes header positions, and the difference from the
            // listing count is the offset. E.g. 13 items and 10 listings give an offset of 3, so
            // position 3 maps to listing 0 and positions 0 to 2 are ignored.
            int gridCounter = mGridView.getAdapter().getCount();
            int numtoSubtract = gridCounter - gameListings.size();
            if (position-numtoSubtract >= 0)
                mListener.onFragmentInteraction(gameListings.get(position-numtoSubtract).id);
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    /**
     * Expects the fragment to be attached, since it reads getActivity() right away; it either
     * reuses cached listings or fetches url and replaces the shared list on the UI thread.
     */
    public void getGameListings() {
        // Check caching variables
        boolean refresh = false;

        // Parsed entries collect here rather than in gameListings, so the shared list is only
        // touched inside the UI Runnable.
        final List<GameListing> resultsObj = new ArrayList<GameListing>();
        final Context context = getActivity().getApplicationContext();

        // Do we have existing gamelistings?
        if (gameListings == null || gameListings.size() == 0) {
            refresh = true;
        }

        Date last = listingRetrieveTime;
        // Cached listings stay; only the phone column count is applied.
        if(last != null && GFUtils.isValidCacheTime(last, GFConsts.listingCacheValid) && !refresh) {
            // The cache isn't completely invalid
            if ( !getActivity().getBaseContext().getResources().getBoolean(R.bool.is_tablet) ) {
                // Devices without the is_tablet flag show a single column.
                mGridView.setNumColumns(1);
            }
        } else {

            JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

// Time stamp that we're doing a listing retrieve
                    listingRetrieveTime = new Date(System.currentTimeMillis());
                    setOfflineMessage(false);

                    try {
                        // On a JSONException the remaining entries are skipped, but those already
                        // parsed are still shown.
                        for (int x = 0; x < response.length(); x++) {
                            JSONObject jObj = response.getJSONObject(x);
                            GameListing gL = new GameListing(jObj.getString("gameId"), jObj, context);

                            // Save it locally
                            resultsObj.add(gL);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

// Update the UI
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            // The anonymous Runnable holds its own copy of the results;
                            // setResultsObj fills it and returns the Runnable so it can be passed
                            // inline.
                            private List<GameListing> resultsObj;

                            private Runnable setResultsObj(List<GameListing> l) {
                                resultsObj = l;
                                return this;
                            }

                            @Override
                            public void run() {
                                // Cleared in place so the adapter, which holds this same list,
                                // sees the new contents.
                                if (gameListings != null) {
                                    gameListings.clear();
                                } else {
                                    gameListings = new ArrayList<GameListing>();
                                }
                                gameListings.addAll(resultsObj);
                                if ( !getActivity().getBaseContext().getResources().getBoolean(R.bool.is_tablet) ) {
                                    mGridView.setNumColumns(1);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }.setResultsObj(resultsObj));// Need to do all UI work on the UI Thread
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // Error connecting
                    // Is the cause network connectivity?
                    bfgReachability mReach = bfgReachability.reachabilityForInternetConnection();
                    int status = mReach.currentReachabilityStatus();
                    if (status == 0) {
                        setOfflineMessage(true);
                    } else {
                        if (error.networkResponse == null && getView() != null) {
                            setOfflineMessage(true);
                            TextView err = (TextView)getView().findViewById(R.id.icon_error_text);
                            err.setText(getActivity().getString(R.string.timeout_text));
                        }
                    }

                    // First determine if the cache is invalid
                    if (listingRetrieveTime != null && !GFUtils.isValidCacheTime(listingRetrieveTime, GFConsts.listingCacheInvalid) && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (gameListings != null) {
                                    gameListings.clear();
                                } else {
                                    gameListings = new ArrayList<GameListing>();
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                }
            });

            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(GFConsts.timeoutLength), 1, 1.0f));
            // The tag lets onPause cancel this request through fragmentId.
            jsObjRequest.setTag(fragmentId);
            VolleyQueue.addToRequestQueue(getActivity().getApplicationContext(), jsObjRequest);
        }
    }

}
