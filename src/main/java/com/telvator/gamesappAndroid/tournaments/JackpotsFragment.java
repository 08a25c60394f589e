/*
 * Shows a grid of jackpots fetched as JSON with Volley and keeps it refreshed while the fragment
 * is resumed. Each onResume calls getJackpots. A successful response replaces the contents of the
 * jackpots list in place, so the adapter bound to that same list redraws, and it starts a
 * CountDownTimer whose onFinish fetches again. That repeats every updateFrequency seconds until
 * onPause cancels the pending tagged requests and the current timer. Entries are filtered by
 * conformsToRequirements, flagged, sorted, and saved to and restored from the instance-state
 * bundle as Gson JSON strings.
 */
package com.telvator.gamesappAndroid.tournaments;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telvator.bfglib.bfgReachability;
import com.telvator.gamesappAndroid.GFConsts;
import com.telvator.gamesappAndroid.GFUtils;
import com.telvator.gamesappAndroid.R;
import com.telvator.gamesappAndroid.VolleyQueue;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing a grid of jackpots.
 */
public class JackpotsFragment extends Fragment implements AdapterView.OnItemClickListener {
    private final String TAG = "JackpotsFragment";
    /**
     * Tag put on every jackpots request, so onPause can cancel all in-flight requests of this
     * fragment in one call.
     */
    String fragmentId = "jackpots";

    /**
     * The fragment's GridView.
     */
    private GridView mGridView;

    private JackpotArrayAdapter mAdapter;
    /**
     * The single list the adapter was built on. Later code only clears and refills it, never swaps
     * it, so the grid and onItemClick positions stay in step.
     */
    private List<Jackpot> jackpots;
    /**
     * Set from each successful response and carried through the saved-state bundle under
     * "feedVersion".
     */
    private String mFeedVersion;
    private int mUpdateFrequency;
    /**
     * Holds only the most recently started timer. Each successful fetch overwrites it, and onPause
     * cancels that one.
     */
    public CountDownTimer countDownTimer;

    public static JackpotsFragment newInstance() {
        JackpotsFragment fragment = new JackpotsFragment();
        return fragment;
    }



    /**
     * Each Jackpot is stored as its own Gson JSON string, because the bundle takes a list of
     * strings. onCreate reverses this when it restores the fragment.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Gson gson = new Gson();
        ArrayList<String> arrayList = new ArrayList<String>();

        for (Jackpot j : jackpots) {
            arrayList.add(gson.toJson(j));
        }

        savedInstanceState.putStringArrayList("jackpots", arrayList);
        savedInstanceState.putString("feedVersion", mFeedVersion);
    }


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public JackpotsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is created before any restore, so the adapter below always gets a non-null
        // list, even on a first launch with no bundle.
        jackpots = new ArrayList<Jackpot>();

        if (savedInstanceState != null) {
            Gson gson = new Gson();

            mFeedVersion = savedInstanceState.getString("feedVersion");
            List<String> jackpotsString = savedInstanceState.getStringArrayList("jackpots");
            // The bundle may also come from setInitialSavedState in the parent fragment. This
            // restores the grid from the previous tab visit until the fresh fetch from onResume
            // arrives.
            for (String s : jackpotsString) {
                Jackpot jackpot = gson.fromJson(s, Jackpot.class);
                jackpots.add(jackpot);
            }
        }

        mAdapter = new JackpotArrayAdapter(getActivity(), jackpots);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jackpots, container, false);

        // Set the adapter
        mGridView = (GridView) view.findViewById(R.id.jackpot_gridview);
        // The view with id empty is shown while the adapter has no items, for example before the
        // first response arrives.
        mGridView.setEmptyView(view.findViewById(R.id.empty));
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onResume() {
        super.onResume();

        // A fetch on every resume restarts the polling cycle that onPause stopped.
        getJackpots();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Without this, a response could arrive after the pause and start a new timer, which would
        // keep polling in the background.
        VolleyQueue.cancelAll(getActivity(), fragmentId);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
        // Works only after onCreateView has run, because mGridView is assigned there.
        View emptyView = mGridView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * Builds a GET for GFConsts.jackpotsURLS. On success it updates the grid and schedules the
     * next fetch. On failure it shows the offline view and schedules nothing.
     */
    public void getJackpots() {
        // Parse jackpot data and populate

        JsonObjectRequest jackpotsRequest = new JsonObjectRequest(GFConsts.jackpotsURLS, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // Any response hides the offline view and shows the progress bar again,
                        // undoing an earlier failure display.
                        setOfflineMessage(false);

                        try{
                            // updateFrequency and feedVersion may each come as a JSON string or
                            // number. If either key is missing, no timer starts and automatic
                            // refresh stops until the next resume.
                            Integer updateFrequency = jsonObject.getInt("updateFrequency");
                            mFeedVersion = jsonObject.getString("feedVersion");

                            // Reached only when both keys parsed. For example, updateFrequency 30
                            // gives a 30000 ms countdown before the next fetch.
                            startTimer(updateFrequency);

                        } catch (JSONException e){
                            Log.e(TAG, e.toString());
                        } catch (NumberFormatException e) {
                            Log.e(TAG, e.toString());
                        }

                        // Built off the UI thread as a new list and handed to the UI thread whole,
                        // so the adapter's list is never half-filled.
                        final List<Jackpot> resultsObj = new ArrayList<Jackpot>();
                        Gson gson = new Gson();
                        try {
                            JSONArray jackpots = jsonObject.getJSONArray("jackpots");
                            for (int x = 0; x < jackpots.length(); x++)
                            {
                                JSONObject jackpotJSON = jackpots.getJSONObject(x);
                                // Entries that fail the checks are dropped silently. A malformed
                                // entry throws JSONException, which ends the loop and keeps only
                                // the entries already added.
                                if (conformsToRequirements(jackpotJSON)) {
                                    Jackpot jackpot = gson.fromJson(jackpotJSON.toString(), Jackpot.class);
                                    // The jackpot and id fields are set again from the raw JSON
                                    // after Gson mapping, as strings or numbers.
                                    // conformsToRequirements has already rejected entries where
                                    // the jackpot is missing or empty; the id may be missing.
                                    jackpot.setJackpot(jackpotJSON.getString("jackpot"));
                                    jackpot.setId(jackpotJSON.optString("id", null));
                                    resultsObj.add(jackpot);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                       }

                        // Ordering by the comparator from Jackpot.getLatestJackpots() decides
                        // which entries get the flag below.
                        Collections.sort(resultsObj, Jackpot.getLatestJackpots());

                        // At most three entries are flagged. With two valid entries, both are
                        // flagged, and with none the loop does not run.
                        for (int i = 0; i < 3 && i < resultsObj.size(); i++) {

                            resultsObj.get(i).setSparkleMotion();
                        }

                        // Re-sorted by Jackpot's natural ordering for display, so the flagged
                        // entries keep their flag but not necessarily their top positions.
                        Collections.sort(resultsObj);


                        // After the fragment detaches, getActivity returns null and the result is
                        // discarded.
                        if (getActivity() != null)  {
                            getActivity().runOnUiThread(new Runnable() {

                                // The anonymous Runnable cannot take constructor arguments, so
                                // setResultsObj stores the list in this field and returns the
                                // Runnable for runOnUiThread.
                                private List<Jackpot> resultsObj;

                                public void run() {

                                    // Here jackpots is the fragment's field, because the JSONArray
                                    // of the same name was local to the try block above. Clearing
                                    // and refilling it keeps the adapter's reference valid.
                                    if (jackpots != null) {
                                        jackpots.clear();
                                    } else {
                                        jackpots = new ArrayList<Jackpot>();
                                    }

                                    jackpots.addAll(resultsObj);
                                    mAdapter.notifyDataSetChanged();
                                }

                                private Runnable setResultsObj(List<Jackpot> list) {

                                    this.resultsObj = list;

                                    return this;
                                }
                            }.setResultsObj(resultsObj));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A status of 0 shows the plain offline view.
                        int status = bfgReachability.reachabilityForInternetConnection()
                                .currentReachabilityStatus();
                        // 0: no internet connection
                        if (status == 0) {
                            setOfflineMessage(true);
                        } else {
                            // A null networkResponse means no HTTP reply arrived, as with a
                            // timeout, so the offline view gets the timeout text. An error that
                            // carries a server response changes nothing on screen, and polling
                            // stops until the next resume.
                            if (volleyError.networkResponse == null && getView() != null) {
                                setOfflineMessage(true);
                                TextView offlineText = (TextView) getView().findViewById(R.id.icon_error_text);
                                offlineText.setText(getActivity().getString(R.string.timeout_text));
                            }
                        }
                    }});

        // The request gets the fragment tag, then a retry policy that uses GFConsts.timeoutLength
        // seconds for each attempt, allows one retry, and keeps the same timeout for it (backoff
        // 1.0). With a value of 10, that is two 10000 ms attempts.
        jackpotsRequest.setTag(fragmentId);

        // set the timeout
        jackpotsRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(GFConsts.timeoutLength),
                1,
                1.0f));

        VolleyQueue.addToRequestQueue(getActivity().getApplicationContext(), jackpotsRequest);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into jackpots because the adapter shows that same list in the
        // same order.
        GFUtils.navigateToCasinoUri(jackpots.get(position).getLink(), "jackpots");
    }


    public void startTimer(int time) {

        // The 1000 ms ticks are ignored. Only onFinish matters, and it fetches again after time
        // seconds.
        countDownTimer = new CountDownTimer(time * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Skips the fetch once the fragment is detached, which ends the polling cycle.
                if (getActivity() != null) {
                    getJackpots();
                }
            }
        }.start();
    }

    /**
     * Returns false if a present field fails any of these checks. A missing key throws inside its
     * own try block and is skipped, so an absent field other than the jackpot does not by itself
     * fail the entry. The checks are: name, id, jackpot, minBet, lastWon and link must not be
     * empty; id must not equal "5"; lastWon and jackpot must be all digits.
     */
    public boolean conformsToRequirements(JSONObject json) {
        // Each check can only clear the flag, so the order of checks does not matter. With
        // StringUtils.isNumeric, "12500" passes, while "12,500", "12.5" and "-3" fail, because
        // every character must be a digit.
        boolean jsonValid = true;

        try {
            String name = json.getString("name");
            if (name.isEmpty()) {
                jsonValid = false;
            }
        } catch (JSONException e) {

        }

        try {
            String id = json.getString("id");
            if (id.equals("5")) {
                jsonValid = false;
            }
        } catch (JSONException e) {

        }

        try {
            String id = json.getString("id");
            if (id.isEmpty()) {
                jsonValid = false;
            }
        } catch (JSONException e) {

        }

        try {
            String jackpotTotal = json.getString("jackpot");
            if (jackpotTotal.isEmpty()) {
                jsonValid = false;
            }
        } catch (JSONException e) {
            jsonValid = false;
        }

        try {
            String minBet = json.getString("minBet");
            if (minBet.isEmpty()) {
                jsonValid = false;
            }
        } catch (JSONException e) {

        }

        try {
            String lastWon = json.getString("lastWon");
            if (lastWon.isEmpty()) {
                jsonValid = false;
            }
        } catch (JSONException e) {

        }

        try {
            String lastWon = json.getString("lastWon");
            if (!StringUtils.isNumeric(lastWon)) {
                jsonValid = false;
            }
        } catch (Exception e) {

        }

        try {
            String jackpotTotal = json.getString("jackpot");
            if (!StringUtils.isNumeric(jackpotTotal)) {
                jsonValid = false;
            }
        } catch (Exception e) {

        }

        try {
            String link = json.getString("link");
            if (link.isEmpty()) {
                jsonValid = false;
            }
        } catch (JSONException e) {

        }

        return jsonValid;

    }

    /**
     * Changes nothing when the fragment has no view, as after onDestroyView. True hides the
     * progress bar and shows the offline view, and false does the reverse.
     */
    public void setOfflineMessage(boolean enabled){
        if (getView() != null) {
            if (enabled) {
                View progressBar = getView().findViewById(R.id.progressBar1);
                progressBar.setVisibility(View.GONE);
                View offlineView = getView().findViewById(R.id.offline);
                offlineView.setVisibility(View.VISIBLE);
            } else {
                View offlineView = getView().findViewById(R.id.offline);
                offlineView.setVisibility(View.GONE);
                View progressBar = getView().findViewById(R.id.progressBar1);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     */
    public interface OnFragmentInteractionListener {
        public void switchFragment(boolean toTournaments);
     }

}
