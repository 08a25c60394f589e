/*
 * Hosts one child fragment at a time, tournaments or jackpots, in R.id.main_fragment, with two tab
 * buttons and a return-to-casino button. onCreate reads a payload query parameter from the
 * launching intent's URI to choose the starting tab and set fromCasino. When showFragment switches
 * tabs, it saves the outgoing children's state with saveFragmentInstanceState and restores it with
 * setInitialSavedState when a child is created again. As the listener for TournamentFragment, it
 * opens tournament details in a second pane when the layout has one, or otherwise in
 * TournamentDetailActivity.
 */
package com.telvator.gamesappAndroid.tournaments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telvator.bfglib.bfgGameReporting;
import com.telvator.bfglib.bfgManager;
import com.telvator.gamesappAndroid.GFConsts;
import com.telvator.gamesappAndroid.GFUtils;
import com.telvator.gamesappAndroid.R;
import com.google.gson.Gson;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that switches between the tournaments and jackpots lists.
 * Use the {@link LeadersFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class LeadersFragment extends Fragment implements TournamentFragment.OnFragmentInteractionListener {
    private final String TAG = "LeadersFragment";
    String fragmentId = "leaders";

    /**
     * Holds either "tournaments" or "jackpots". It decides which child onCreateView shows, and it
     * is passed as the source when returning to the casino.
     */
    String currentChildFragment = "tournaments";
    // Saved states of the child fragments, used to restore them
    // when switching between tabs
    SavedState jackpotsFragmentSavedState;
    /**
     * Filled when the tournaments child is swapped out for jackpots, and applied to the next new
     * TournamentFragment.
     */
    SavedState tournamentFragmentSavedState;
    /**
     * Details state saved when the jackpots tab removes the details pane. It is reused only for
     * the same panel index, in openTournamentDetails.
     */
    SavedState tournamentDetailsFragmentSavedState;
    /**
     * Shown index of the removed details fragment, compared with the requested position before its
     * saved state is reused.
     */
    int detailsSavedPanel = 0;
    /**
     * Last tournament opened, kept so that returning to the tournaments tab on a tablet can reopen
     * its details.
     */
    private Tournament tournament;
    private int currentDetails = 0;
    /**
     * Recomputed in every onCreateView from whether the inflated layout contains the details
     * frame.
     */
    private boolean mDualPane = false;
    /**
     * True when the deep-link payload named a known tab. It controls which casino button is
     * visible and is passed on to TournamentDetailActivity.
     */
    private boolean fromCasino = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LeadersFragment.
     */
    public static LeadersFragment newInstance() {
        LeadersFragment fragment = new LeadersFragment();
        return fragment;
    }


    public LeadersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As a retained instance, the fragment survives activity recreation with its fields,
        // including the saved child states, and this onCreate does not run again. So the intent is
        // read only once.
        setRetainInstance(true);
        if(getActivity() != null) {
            Intent intent = getActivity().getIntent();
            Uri data = intent.getData();
            if (data != null) {
                Uri parsedUri = Uri.parse(data.toString());
                // Without a payload parameter the defaults stay: the tournaments tab and
                // fromCasino false.
                String jsonString = parsedUri.getQueryParameter("payload");
                if (jsonString != null) {
                    JSONObject jsonObj = null;
                    boolean hasError = false;
                    try {
                        jsonObj = new JSONObject(jsonString);
                    } catch (JSONException e) {
                        hasError = true;
                    }

                    // If the JSON was returned as Base64 encoded, decode it and parse it again.
                    if (hasError) {
                        // Retried as Base64-encoded UTF-8 JSON. If that also fails, jsonObj stays
                        // null and the block below throws, which its catch ignores, so the
                        // defaults stay.
                        try {
                            jsonString = new String(Base64.decode(jsonString, Base64.DEFAULT), "UTF-8");
                            jsonObj = new JSONObject(jsonString);
                        } catch (Exception ex) {

                        }
                    }

                    try {
                        // For example, the payload {"tabId":"Jackpots"} sets fromCasino and starts
                        // on jackpots. "leaders" sets only fromCasino and keeps tournaments, and
                        // any other value changes nothing.
                        String activeTab = jsonObj.getString("tabId");
                        activeTab = activeTab.toLowerCase();
                        if (activeTab.equalsIgnoreCase("leaders")) {
                            fromCasino = true;
                        }

                        if (activeTab.equalsIgnoreCase("jackpots")) {
                            fromCasino = true;
                            currentChildFragment = "jackpots";
                        }

                        if (activeTab.equalsIgnoreCase("tournaments")) {
                            fromCasino = true;
                            currentChildFragment = "tournaments";
                        }
                    } catch (Exception ex) {

                    }

                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_leaders, container, false);

        final Button jackpotButton = (Button)view.findViewById(R.id.jackpots_button);
        final Button tournamentsButton = (Button)view.findViewById(R.id.tournaments_button);

        final Button backToCasino = (Button)view.findViewById(R.id.back_to_casino_button);
        final Button casinoButton = (Button)view.findViewById(R.id.casino_button);

        // Adjust which casino button to use based on whether the app was opened via a deep-link
        if (fromCasino) {
            // Exactly one of the two casino buttons is visible. Both call the same navigation with
            // the current tab.
            backToCasino.setVisibility(View.VISIBLE);
            casinoButton.setVisibility(View.GONE);
        } else {
            casinoButton.setVisibility(View.VISIBLE);
            backToCasino.setVisibility(View.GONE);
        }

        // Wire up events for the return to casino buttons.
        casinoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                GFUtils.navigateToCasinoUri(GFConsts.casinoUri, currentChildFragment);
            }
        });

        backToCasino.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                GFUtils.navigateToCasinoUri(GFConsts.casinoUri, currentChildFragment);
            }
        });

        View detailsFrame = view.findViewById(R.id.details_fragment);
        // Only layouts that declare details_fragment produce the side-by-side mode. Other layouts
        // fall back to launching an activity.
        mDualPane = detailsFrame != null;

        // buttonSwitcher takes the inactive button first and the active one second.
        if (currentChildFragment.equalsIgnoreCase("tournaments")) {
            buttonSwitcher(jackpotButton, tournamentsButton);
        } else {
            buttonSwitcher(tournamentsButton, jackpotButton);
        }

        jackpotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the tab that is already active skips the transaction and only restyles
                // the buttons.
                if (!currentChildFragment.equalsIgnoreCase("jackpots")) {
                    showFragment("jackpots");
                }
                buttonSwitcher(tournamentsButton, jackpotButton);
                // When fromCasino is true, this only makes backToCasino visible and leaves the
                // other button as it is.
                if (!fromCasino) {
                    casinoButton.setVisibility(View.VISIBLE);
                    backToCasino.setVisibility(View.GONE);
                } else {
                    backToCasino.setVisibility(View.VISIBLE);
                }
            }
        });

        tournamentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!currentChildFragment.equalsIgnoreCase("tournaments")) {
                    showFragment("tournaments");
                }
                buttonSwitcher(jackpotButton, tournamentsButton);
                if (fromCasino) {
                    backToCasino.setVisibility(View.VISIBLE);
                    casinoButton.setVisibility(View.GONE);
                } else {
                    casinoButton.setVisibility(View.VISIBLE);
                    backToCasino.setVisibility(View.GONE);
                }
            }
        });

        // Runs on every view creation. Because the fragment is retained, this shows the tab that
        // was current before recreation.
        showFragment(currentChildFragment);

        return view;
    }


    public void showFragment(String fragment) {

        // Every tab display, including the one from onCreateView, is logged as a page view with
        // the tab name as detail1.
        Hashtable<String, Object> extraDetails = GFUtils.getExtraDetails();
        extraDetails.put(GFConsts.detail1, fragment);
        bfgGameReporting.sharedInstance().logCustomEvent(GFConsts.page_view,
                0, 0, fragment, null, null, extraDetails);

        if (fragment.equalsIgnoreCase("tournaments")) {

            currentChildFragment = "tournaments";

            // If tournament fragment already exists, re-use it
            TournamentFragment tournamentFragment = (TournamentFragment) getChildFragmentManager().findFragmentByTag(fragment);

            // Lookups by tag depend on each child being added under a tag equal to its tab name.
            // JackpotsFragment's fragmentId is "jackpots".
            if (tournamentFragment == null) {
                // Save the state of the previous fragment (so we can restore it later)
                Fragment jackpotsFragment = getChildFragmentManager().findFragmentByTag("jackpots");

                if (jackpotsFragment != null) {
                    jackpotsFragmentSavedState =
                            getChildFragmentManager().saveFragmentInstanceState(jackpotsFragment);
                }
            }

            // Use saved instance of our new fragment if we have one
            if (tournamentFragment == null) {
                // Show new fragment
                tournamentFragment = TournamentFragment.newInstance();

                // Restores the list state captured when the user last left this tab.
                if (tournamentFragmentSavedState != null) {
                    tournamentFragment.setInitialSavedState(tournamentFragmentSavedState);
                }

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.main_fragment, tournamentFragment, tournamentFragment.fragmentId);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();

                // Reopens details only on tablets, and only when a tournament was opened before
                // and tournament state had been saved. The position is read from the new fragment
                // right after commit, which only schedules the transaction.
                if (tournament != null && tournamentFragmentSavedState != null
                        && bfgManager.getBaseContext().getResources().getBoolean(R.bool.is_tablet)) {
                    openTournamentDetails(tournament, tournamentFragment.mCurCheckPosition);
                }
            }
        } else {
            // Leaving tournaments takes the details pane with it. Both states are saved first, so
            // a later return can restore them.
            currentChildFragment = "jackpots";

            // If details fragment already exists, nuke it (hide and remove)
            TournamentDetailsFragment detailsFragment = (TournamentDetailsFragment) getChildFragmentManager().findFragmentByTag("details");
            // A single transaction removes the details pane and shows jackpots, so both changes
            // apply together on commit.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            // Save the state of the previous fragment (so we can restore it later)
            Fragment tournamentFragment = getChildFragmentManager().findFragmentByTag("tournaments");

            if (tournamentFragment != null) {
                tournamentFragmentSavedState =
                        getChildFragmentManager().saveFragmentInstanceState(tournamentFragment);
            }

            // Nuke details
            if (detailsFragment != null) {
                tournamentDetailsFragmentSavedState =
                        getChildFragmentManager().saveFragmentInstanceState(detailsFragment);

                // Records which panel was showing, so openTournamentDetails restores that state
                // only for the same position. For example, with panel 2 saved, opening position 2
                // restores it, and opening 3 starts fresh.
                detailsSavedPanel = detailsFragment.getShownIndex();

                ft.hide(detailsFragment);
                ft.remove(detailsFragment);
            }

            // If fragment already exists, re-use it, else create it
            JackpotsFragment jackpotsFragment = (JackpotsFragment) getChildFragmentManager().findFragmentByTag(fragment);

            // If we have a saved instance for this fragment, restore it
            if (jackpotsFragment == null) {
                if (jackpotsFragment == null) {
                    jackpotsFragment = JackpotsFragment.newInstance();

                    if (jackpotsFragmentSavedState != null) {
                        jackpotsFragment.setInitialSavedState(jackpotsFragmentSavedState);
                    }
                }

                // The replace is done with JackpotsFragment's fragmentId as the tag, which is the
                // "jackpots" that the lookups above search for.
                ft.replace(R.id.main_fragment, jackpotsFragment, jackpotsFragment.fragmentId);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        }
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
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void openTournamentDetails(Tournament tournament, int position) {

        // Stored before branching, so showFragment can later reopen it in dual-pane mode.
        this.tournament = tournament;

        Hashtable<String, Object> extraDetails = GFUtils.getExtraDetails();
        extraDetails.put(GFConsts.detail1, GFConsts.tournamentDetailView);
        bfgGameReporting.sharedInstance().logCustomEvent(GFConsts.page_view,
                0, 0, GFConsts.tournamentDetailView, null, null, extraDetails);

        if (mDualPane) {

            TournamentDetailsFragment details = (TournamentDetailsFragment) getChildFragmentManager()
                    .findFragmentByTag("details");

            // Make new fragment to show this selection.
            if (details == null || details.getShownIndex() != position) {
                // A new fragment is built only when no details pane exists or it shows another
                // position. Reopening the same position keeps the current instance.
                details = TournamentDetailsFragment.newInstance(tournament, position);

                // Both conditions are evaluated, since & does not short-circuit. The saved state
                // applies only when it exists and belongs to the same panel.
                if (null != tournamentDetailsFragmentSavedState & detailsSavedPanel == position) {
                    details.setInitialSavedState(tournamentDetailsFragmentSavedState);
                }
            }

            // The pane fragment is replaced even when it was reused, and it is registered under
            // its fragmentId tag.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.details_fragment, details, details.fragmentId);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();

        } else {
            // A Tournament cannot be put into an Intent directly here, so it travels as a Gson
            // JSON string. The detail activity also receives the position and fromCasino.
            Gson gson = new Gson();
            String tournamentJSON = gson.toJson(tournament);

            Intent intent = new Intent();
            intent.setClass(getActivity(), TournamentDetailActivity.class);
            intent.putExtra("position", position);
            intent.putExtra("tournamentJSON", tournamentJSON);
            intent.putExtra("fromCasino", fromCasino);
            startActivity(intent);
        }

    }

    @Override
    public void setCurrentDetails(int currentDetails) {
        // Only stored and returned through getCurrentDetails, for the child that calls these
        // listener methods.
        this.currentDetails = currentDetails;
    }

    @Override
    public int getCurrentDetails() {
        return currentDetails;
    }

    @Override
    public boolean isFromCasino() {
        return fromCasino;
    }

    public void buttonSwitcher(Button turnOff, Button turnOn){
        // Padding is read before the backgrounds change, because setting a background resource can
        // replace padding with the drawable's own padding. The values are reapplied afterwards.
        int onPadLeft = turnOn.getPaddingLeft();
        int onPadTop = turnOn.getPaddingTop();
        int onPadRight = turnOn.getPaddingRight();
        int onPadBottom = turnOn.getPaddingBottom();

        int offPadLeft = turnOff.getPaddingLeft();
        int offPadTop = turnOff.getPaddingTop();
        int offPadRight = turnOff.getPaddingRight();
        int offPadBottom = turnOff.getPaddingBottom();

        // Active style: bold black text on the bordered active drawable. The background color is
        // replaced by the resource on the next line.
        turnOn.setTypeface(null, Typeface.BOLD);
        turnOn.setTextColor(Color.parseColor("#000000"));
        turnOn.setBackgroundColor(Color.parseColor("#ffffff"));
        turnOn.setBackgroundResource(R.drawable.tournaments_jackpots_background_border);
        turnOn.setPadding(onPadLeft, onPadTop, onPadRight, onPadBottom);


        // Inactive style: normal-weight grey text with the inactive border drawable.
        turnOff.setTypeface(null, Typeface.NORMAL);
        turnOff.setBackgroundColor(Color.parseColor("#ff7c7c7c"));
        turnOff.setTextColor(Color.parseColor("#ff7c7c7c"));
        turnOff.setBackgroundResource(R.drawable.tournaments_jackpots_background_border_inactive);
        turnOff.setPadding(offPadLeft, offPadTop, offPadRight, offPadBottom);
    }
}
