/*
 * Shows a list of current and previous tournaments fetched as JSON from a feed, and tells a parent
 * fragment which one to open in detail. Each resume starts a Volley request; on success the
 * response is filtered by isValidTournament, turned into Tournament objects with Gson and swapped
 * into the shared tournaments list behind the adapter. A CountDownTimer set from the feed's
 * updateFrequency calls getTournaments again, so polling goes on until onPause cancels both timer
 * and request. The selected row is kept in mCurCheckPosition, mirrored to the listener, and on
 * tablets it is opened automatically once.
 */
package com.telvator.gamesappAndroid.tournaments;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telvator.bfglib.bfgGameReporting;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.gamesappAndroid.GFConsts;
import com.telvator.gamesappAndroid.GFUtils;
import com.telvator.gamesappAndroid.R;
import com.telvator.gamesappAndroid.VolleyQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TournamentFragment extends Fragment implements AbsListView.OnItemClickListener {

	/**
	 * Set in onAttach from the parent fragment, cleared in onDetach; onCreate and onItemClick read
	 * it.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * The fragment's ListView/GridView.
	 */
	private AbsListView mListView;

	/**
	 * The Adapter which will be used to populate the ListView/GridView with
	 * Views.
	 */
	private TournamentArrayAdapter mAdapter;

	/**
	 * One list object serves the adapter, the saved state and click lookups, so responses refill
	 * it rather than replace it.
	 */
	public List<Tournament> tournaments;
    public CountDownTimer countDownTimer;

    /**
     * Taken from each response and carried through saved state; nothing else here reads it.
     */
    private String mFeedVersion;

    /**
     * Tag set on every feed request, so onPause can cancel all of them in one call.
     */
    String fragmentId = "tournaments";
    /**
     * Row index of the current selection, used for both the ListView choice state and the
     * Tournament checked flag.
     */
    int mCurCheckPosition = 0;

    /**
     * Becomes true after the first automatic opening of details on a tablet and is never reset, so
     * later refreshes do not reopen the pane.
     */
    private boolean detailsShown = false;
	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment TournamentFragment.
	 */
	public static TournamentFragment newInstance() {
		TournamentFragment fragment = new TournamentFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}


    /**
     * Each tournament is stored as its own Gson JSON string, so the list survives recreation
     * without Tournament being Parcelable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = new Gson();

        ArrayList<String> arrayList = new ArrayList<String>();
        for(Tournament t : tournaments){
            arrayList.add(gson.toJson(t));
        }
        outState.putInt("curChoice", mCurCheckPosition);
        outState.putStringArrayList("tournaments", arrayList);
        outState.putString("feedVersion",mFeedVersion);
    }

    /**
     * Android recreates fragments through this public no-argument constructor, so it must stay.
     */
    public TournamentFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tournaments = new ArrayList<Tournament>();

        // Restores the list and position written by onSaveInstanceState; on a first launch the
        // list starts empty until the feed answers.
        if(savedInstanceState != null) {
            Gson gson = new Gson();

            mCurCheckPosition = savedInstanceState.getInt("curChoice");
            mFeedVersion = savedInstanceState.getString("feedVersion");
            List<String> tournamentsString = savedInstanceState.getStringArrayList("tournaments");
            for (String s : tournamentsString) {
                Tournament tournament = gson.fromJson(s, Tournament.class);
                tournaments.add(tournament);
            }
        }

        // The listener's position replaces any restored one, since the parent keeps the selection
        // across fragment instances.
        mCurCheckPosition = mListener.getCurrentDetails();
		mAdapter = new TournamentArrayAdapter(getActivity(), tournaments);
	}

	/**
	 * On tablets the stored position is marked in the ListView and on its Tournament before the
	 * feed returns; with an empty list (count 0) nothing is marked.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tournament_list, container, false);

		// Set the adapter
		mListView = (AbsListView) view.findViewById(R.id.winners_list);
		mListView.setEmptyView(view.findViewById(R.id.empty));
		mListView.setAdapter(mAdapter);
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// Set OnItemClickListener so we can be notified on item clicks
		mListView.setOnItemClickListener(this);

		//Set Default selected item
		if (mCurCheckPosition < mAdapter.getCount() && bfgManager.getBaseContext().getResources().getBoolean(R.bool.is_tablet)) {
            Tournament old = (Tournament)mListView.getItemAtPosition(mCurCheckPosition);
            old.setChecked(false);
			mListView.setItemChecked(mCurCheckPosition, true);
            Tournament tournament = (Tournament)mListView.getItemAtPosition(mCurCheckPosition);
            tournament.setChecked(true);
            mAdapter.notifyDataSetChanged();
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
            // The listener is the parent fragment, not the activity; a parent without the
            // interface fails here with a message naming it.
            mListener = (OnFragmentInteractionListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement OnFragmentInteractionListener");
        }
	}

	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, and a successful response restarts the polling timer that onPause
		// stopped.
		getTournaments();
	}

    @Override
    public void onPause(){
        super.onPause();
        VolleyQueue.cancelAll(getActivity(),fragmentId );
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
    }

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (null != mListener) {
            // Logs a detail-view event: detail1 is always "leaders", detail2 is "BFCasino" only
            // when the listener reports a casino context, detail3 is the tournament id.
            Hashtable<String, Object> extraDetails = GFUtils.getExtraDetails();
            String detail1 = "leaders";
            String detail2 = "";
            if(mListener.isFromCasino()){
                detail2 = "BFCasino";
            }
            String detail3 = tournaments.get(position).getId();

            extraDetails.put(GFConsts.detail1, detail1);
            extraDetails.put(GFConsts.detail2, detail2);
            extraDetails.put(GFConsts.detail3, detail3);

            bfgGameReporting.sharedInstance().logCustomEvent(GFConsts.tournamentDetailView,0,0,detail1,detail2,detail3,extraDetails);
			// The old selection is read through mCurCheckPosition before it is updated, so its
			// flag is cleared before the new row is checked. Both the ListView choice state and
			// the model flag are kept in step.
			// A refresh may have shortened the list below the old selection.
			if (mCurCheckPosition < mAdapter.getCount()) {
				Tournament old = (Tournament)mListView.getItemAtPosition(mCurCheckPosition);
				old.setChecked(false);
			}
			mListView.setItemChecked(position, true);

            Tournament tournament = (Tournament)mListView.getItemAtPosition(position);
            tournament.setChecked(true);
			mAdapter.notifyDataSetChanged();
			// The listener gets the position as well, so a recreated fragment reads it back
			// through getCurrentDetails in onCreate.
			mListener.openTournamentDetails(tournaments.get(position), position);
            mListener.setCurrentDetails(position);
			mCurCheckPosition = position;
		}
	}


	/**
	 * The default content for this Fragment has a TextView that is shown when
	 * the list is empty. If you would like to change the text, call this method
	 * to supply the text it should use.
	 */
	public void setEmptyText(CharSequence emptyText) {
		// mListView is assigned in onCreateView, so this must not be called before the view
		// exists.
		View emptyView = mListView.getEmptyView();

		if (emptyView instanceof TextView) {
			((TextView) emptyView).setText(emptyText);
		}
	}

	/**
	 * Implemented by the parent fragment, which owns the selected position while this fragment
	 * only mirrors it.
	 */
	public interface OnFragmentInteractionListener {
		int getCurrentDetails();
        boolean isFromCasino();
		void openTournamentDetails(Tournament tournament, int position);
        void setCurrentDetails(int position);
	}

	public void getTournaments(){
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(GFConsts.tournamentsURL, null,new Response.Listener<JSONObject>() {

            @Override
			public void onResponse(final JSONObject jsonObject) {
				// A response of any kind hides the offline panel and shows the progress bar again.
				setOfflineMessage(false);
				final List<Tournament> resultsObj = new ArrayList<Tournament>();
				Gson gson = new Gson();
                try{
                    // updateFrequency and feedVersion may each come as a JSON string or number.
                    Integer updateFrequency = jsonObject.getInt("updateFrequency");
                    mFeedVersion = jsonObject.getString("feedVersion");
                    // The next poll is scheduled before parsing, so it still runs if the
                    // tournament arrays fail to parse.
                    startTimer(updateFrequency);

                    JSONArray current = jsonObject.getJSONArray("current");
                    for (int x = 0; x < current.length(); x++) {
                        if(!isValidTournament(current.getJSONObject(x)))
                            continue;

                        JSONObject t = current.getJSONObject(x);
                        Tournament tournament = gson.fromJson(t.toString(), Tournament.class);
                        // Only entries from "current" are marked active; "previous" entries get
                        // their vipOnly value set instead.
                        tournament.setActive();
                        JSONArray winners = t.getJSONArray("winners");
                        // A TypeToken is needed because Gson cannot learn the element type of a
                        // generic List from List.class.
                        Type listType = new TypeToken<List<TournamentWinner>>() {
                        }.getType();
                        List<TournamentWinner> winnersList = gson.fromJson(winners.toString(), listType);
                        tournament.setTournamentWinnersList(winnersList);
                        resultsObj.add(tournament);
                    }
                }catch (JSONException e){

                }

                try {
                    JSONArray previous = jsonObject.getJSONArray("previous");
                    for (int x = 0; x < previous.length(); x++) {
                        if(!isValidTournament(previous.getJSONObject(x)))
                            continue;

                        JSONObject t = previous.getJSONObject(x);
                        Tournament tournament = gson.fromJson(t.toString(), Tournament.class);
                        // isValidTournament has already rejected a missing, empty or non-numeric
                        // vipOnly; it may come as a JSON string or number, and "1.5" counts as 1.
                        String vipOnly = t.getString("vipOnly");
                        tournament.setVipOnly(NumberUtils.createNumber(vipOnly).intValue());
                        JSONArray winners = t.getJSONArray("winners");
                        Type listType = new TypeToken<List<TournamentWinner>>() {
                        }.getType();
                        List<TournamentWinner> winnersList = gson.fromJson(winners.toString(), listType);
                        tournament.setTournamentWinnersList(winnersList);
                        resultsObj.add(tournament);
                    }
                }catch (JSONException e){

                }
				// If the fragment has been detached by the time the response arrives, the parsed
				// results are dropped.
				if(getActivity() != null)
			    	getActivity().runOnUiThread(new Runnable(){
				        // This field hides the outer local; setResultsObj fills it and returns the
				        // same Runnable, so it can be built and handed over in one expression.
				        private List<Tournament> resultsObj;
				        public void run() {
                            if(tournaments != null)
                                tournaments.clear();
                            else
							    tournaments = new ArrayList<Tournament>();
                            tournaments.addAll(resultsObj);
							mAdapter.notifyDataSetChanged();
							// Uses the same tablet check as onCreateView, but also opens details
							// through the listener, only while detailsShown is false.
							if (mCurCheckPosition < mAdapter.getCount() && bfgManager.getBaseContext().getResources().getBoolean(R.bool.is_tablet) && !detailsShown) {
								// mCurCheckPosition comes from the listener or saved state; a
								// shorter feed that no longer holds it opens nothing.
								Tournament tournament = (Tournament) mListView.getItemAtPosition(mCurCheckPosition);
                                tournament.setChecked(true);
								mListView.setItemChecked(mCurCheckPosition, true);
                                mListener.openTournamentDetails(tournaments.get(mCurCheckPosition),mCurCheckPosition);
                                detailsShown = true;
							}
				        }

                        private Runnable setResultsObj(List<Tournament> obj){
                            resultsObj = obj;
                            return this;
                        }
				    }.setResultsObj(resultsObj));
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				int status = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
				//no connection at all
				if (status == 0) {
					setOfflineMessage(true);
				}
				//timeout?
				else if (volleyError.networkResponse == null && getView() != null) {
					setOfflineMessage(true);
					//change text
					TextView errorText = (TextView) getView().findViewById(R.id.icon_error_text);
					errorText.setText(getActivity().getString(R.string.timeout_text));
				}
			}
		});
		jsObjRequest.setTag(fragmentId);

		// One retry is allowed, and with a multiplier of 1 the retry's timeout grows by its own
		// length; a timeoutLength of 10 gives 10 s, then 20 s.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(GFConsts.timeoutLength), 1, 1f));
		VolleyQueue.addToRequestQueue(getActivity().getApplicationContext(), jsObjRequest);
	}

    /**
     * time is in seconds: an updateFrequency of 60 gives a 60000 ms countdown that ticks each
     * second, with nothing done per tick.
     */
    public void startTimer(int time){
        countDownTimer = new CountDownTimer(time*1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            // Fetching only while attached ends the loop after detachment, since each successful
            // fetch starts the next timer.
            public void onFinish() {
                if(getActivity() != null) {
                    getTournaments();
                }
            }
        }.start();
            }
    /**
     * The offline panel and the progress bar are toggled as a pair, so exactly one of them is
     * visible.
     */
    public void setOfflineMessage(boolean enabled){
        //make sure the view isn't destroyed
        if(getView() == null){
            return;
        }

        if(enabled){
            getView().findViewById(R.id.progressBar1).setVisibility(View.GONE);
            getView().findViewById(R.id.offline).setVisibility(View.VISIBLE);
        }else{
            getView().findViewById(R.id.offline).setVisibility(View.GONE);
            getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Missing name, missing vipOnly and an empty vipOnly reject at once; the other checks only
     * clear the flag, so all of them still run. For example, an imageURL of "not a url" makes new
     * URL throw, and the entry is rejected even when every other field is fine.
     */
    public boolean isValidTournament(JSONObject tournament){
        boolean tournamentOK = true;
        try {
            String name = tournament.getString("name");
            if (name.isEmpty()){
                tournamentOK = false;
            }
        }catch(JSONException e){
            return false;
        }
        try {
            String start = tournament.getString("start");
            if (start.isEmpty()){
                tournamentOK = false;
            }
        }catch(JSONException e){
            tournamentOK = false;
        }

        try {
            String end = tournament.getString("end");
            if (end.isEmpty()){
                tournamentOK = false;
            }
        }catch(JSONException e){
            tournamentOK = false;
        }
        try {
            String imgUrl = tournament.getString("imageURL");
            try{
                URL url = new URL(imgUrl);
            }catch (Exception e){
                tournamentOK = false;
            }
            if (imgUrl.isEmpty()){
                tournamentOK = false;
            }
        }catch(JSONException e){
            tournamentOK = false;
        }
        try {
            // org.json turns a numeric vipOnly into its string form, so 0 passes as "0" while
            // "abc" fails isNumber.
            String vipOnly = tournament.getString("vipOnly");
            if (vipOnly.isEmpty()){
                return false;
            }else if (!NumberUtils.isNumber(vipOnly)){
                tournamentOK = false;
            }
        }catch(JSONException e){
            return false;
        }

        return tournamentOK;
    }

}
