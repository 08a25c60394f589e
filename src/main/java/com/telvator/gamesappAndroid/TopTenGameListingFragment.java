/*
 * Shows up to ten game listings in a single-column grid, fetched as a JSON array from the url
 * given to newInstance. getGameListings sends a Volley request only when the list is empty or the
 * last fetch time is missing or stale. The response is parsed into GameListing objects, cut to the
 * first ten and copied into gameListings, which is the same list the adapter reads, and then the
 * adapter is notified. Failures show the offline or timeout message, and the list is cleared once
 * the last fetch falls outside the listingCacheInvalid window. Clicks map the grid position back
 * to a listing id and pass it to the attached activity.
 */
package com.telvator.gamesappAndroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.telvator.bfglib.bfgReachability;
import com.telvator.widget.HeaderGridView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopTenGameListingFragment extends GameListingFragment {

    View mHeaderView;
    String url = "";
    Date listingRetrieveTime;
    String fragmentId;
    List<GameListing> gameListings;

    /**
     * The fragment id is the url with the carousel number appended as text, so url "x" with
     * carousel 2 gives "x2", and it tags the request so the request can be cancelled per fragment.
     * The values go into the arguments as well as the fields because onCreate reads them back from
     * the arguments when the system recreates the fragment without calling this factory.
     */
    public static GameListingFragment newInstance(String url, int carousel) {
        TopTenGameListingFragment fragment = new TopTenGameListingFragment();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putInt("carousel", carousel);
        b.putString("fragmentId", url + carousel);
        fragment.setArguments(b);
        fragment.url = url;
        fragment.fragmentId = url + carousel;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so onCreate does not run again
        // and the fetched listings and retrieve time survive a rotation.
        setRetainInstance(true);
        Bundle args = this.getArguments();
        if (args != null) {
            this.url = args.getString("url", this.url);
            this.fragmentId = args.getString("fragmentId", this.fragmentId);
        }

        // init adapters, etc
        gameListings = new ArrayList<>();
        // The adapter is built over gameListings itself, and later updates clear and refill this
        // same list in place, so the adapter sees them after notifyDataSetChanged.
        mAdapter = new TopTenGameListingAdapter(this.getActivity(), gameListings);
    }

    @Override
    protected void updateHeader() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        GameFinderMainActivity activity = (GameFinderMainActivity)getActivity();
        // The cast requires the host to be a GameFinderMainActivity, and the fragment's container
        // id is reported to it.
        activity.setTagFragmentId(getId());

        View view = inflater.inflate(R.layout.fragment_newreleasesgames_grid, container, false);

        mGridView = (HeaderGridView) view.findViewById(android.R.id.list);
        // Grid set up
        mGridView.setNumColumns(1);
        mGridView.setPadding(0,0,0,0);
        mGridView.setHorizontalSpacing(1);
        mGridView.setVerticalSpacing(1);
        mGridView.setBackgroundResource(R.drawable.divider_horizontal_holo_light);

        // When the adapter has no items the grid shows this empty view instead, which is what a
        // cleared list falls back to.
        mGridView.setEmptyView(view.findViewById(R.id.empty));

        updateHeader();
        mGridView.setAdapter(mAdapter);
        // Any header held in mHeaderView is taken off the grid and the reference is dropped, so
        // only listing rows are shown.
        mGridView.removeHeaderView(mHeaderView);
        mHeaderView = null;
        // Set OnItemClickListener so we can be notified on item clicks
        mGridView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void getGameListings() {
        final ArrayList<GameListing> resultsObj = new ArrayList<>();
        final Context context = getActivity().getApplicationContext();

        // A null or empty list counts as stale whatever the retrieve time says.
        boolean needsRefresh = (gameListings == null || gameListings.size() == 0);

        // A request is sent only when no listings are held or the last fetch is older than the
        // listingCacheValid window.
        if (this.listingRetrieveTime == null || !GFUtils.isValidCacheTime(this.listingRetrieveTime, GFConsts.listingCacheValid) || needsRefresh) {
            JsonArrayRequest gameListingRequest = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray jsonArray) {
                            // The retrieve time is stamped before parsing, so even a response that
                            // fails to parse counts as a fresh fetch for the cache check.
                            listingRetrieveTime = new Date(System.currentTimeMillis());
                            setOfflineMessage(false);
                            // A JSONException stops the loop at the first bad element, and
                            // listings parsed before it are still kept and shown.
                            try {
                                for (int x = 0; x < jsonArray.length(); x++) {
                                    JSONObject obj = jsonArray.getJSONObject(x);
                                    GameListing listing = new GameListing(obj.getString("gameId"), obj, context);
                                    resultsObj.add(listing);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (getActivity() != null) {
                                // The results list is handed to the Runnable through
                                // setResultsObj, which stores it in the Runnable's own field and
                                // returns the Runnable itself.
                                getActivity().runOnUiThread(new Runnable() {
                                    private List<GameListing> resultsObj;

                                    @Override
                                    public void run() {
                                        // The held list is emptied first, so the adapter shows
                                        // only this response and not a mix with the previous one.
                                        if (gameListings != null) {
                                            gameListings.clear();
                                        } else {
                                            gameListings = new ArrayList<GameListing>();
                                        }
                                        // Only the first ten results are kept, so fourteen parsed
                                        // listings become indexes 0 to 9, while a list of ten or
                                        // fewer passes unchanged.
                                        if (this.resultsObj != null && this.resultsObj.size() > 10) {
                                            this.resultsObj = this.resultsObj.subList(0, 10);
                                        }
                                        gameListings.addAll(this.resultsObj);
                                        mAdapter.notifyDataSetChanged();
                                    }

                                    private Runnable setResultsObj(List<GameListing> resultsObj) {
                                        this.resultsObj = resultsObj;
                                        return this;
                                    }
                                }.setResultsObj(resultsObj));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            int status = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
                            // 0: no internet connection
                            if (status == 0) {
                                setOfflineMessage(true);
                            } else if (volleyError.networkResponse == null && getView() != null) {
                                setOfflineMessage(true);
                                TextView offlineText = (TextView) getView().findViewById(R.id.icon_error_text);
                                offlineText.setText(getActivity().getString(R.string.timeout_text));
                            }
                            // While the last fetch is still inside the listingCacheInvalid window,
                            // or once the fragment is detached, the listings are kept. After that
                            // window the list is cleared.
                            if (listingRetrieveTime == null || GFUtils.isValidCacheTime(listingRetrieveTime, GFConsts.listingCacheInvalid) || getActivity() == null) {
                            } else {
                                // Clearing the list and notifying the adapter lets the grid fall
                                // back to its empty view.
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
            // Each attempt waits timeoutLength seconds, converted to milliseconds. One retry is
            // allowed, and the 1.0 backoff multiplier keeps the retry at the same timeout.
            gameListingRequest.setRetryPolicy(
                    new DefaultRetryPolicy(((int) TimeUnit.SECONDS.toMillis(GFConsts.timeoutLength)),
                            1,
                            1.0f));
            // Tagging the request with fragmentId lets VolleyQueue.cancelAll cancel this
            // fragment's pending request.
            gameListingRequest.setTag(fragmentId);
            VolleyQueue.addToRequestQueue(getActivity().getApplicationContext(), gameListingRequest);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            // The grid's adapter can report more rows than there are listings, and the surplus is
            // taken as header rows that come before the listings. With a count of 11 and 10
            // listings, headers is 1 and a click at position 3 opens listing index 2.
            int gridCounter = mGridView.getAdapter().getCount();
            int gameCounter = this.gameListings.size();
            int headers = (gridCounter - gameCounter);

            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteraction(this.gameListings.get(position - headers).id);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener, otherwise attaching
            // fails with a ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, item clicks after detach do nothing.
        mListener = null;
    }

}
