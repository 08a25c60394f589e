/*
 * Shows one ended tournament's header and winners list, with a search that steps through matching
 * winners. A factory builds the fragment with its tournament. onCreate restores the tournament and
 * winners from saved JSON when there is any, builds the adapter and starts a network fetch whose
 * response replaces the adapter's items. onCreateView fills the header and wires the search view;
 * the adapter's filter calls sendResultList, which stores the matches and jumps to the first. The
 * next and previous buttons walk mFilteredWinners by the 1-based currentResult, and
 * scrollToPosition moves the sparkle highlight, recording it in currentSelectedPosition for
 * clearOldWinner.
 */
package com.telvator.gamesappAndroid.tournaments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.gamesappAndroid.GFConsts;
import com.telvator.gamesappAndroid.GFUtils;
import com.telvator.gamesappAndroid.R;
import com.telvator.gamesappAndroid.VolleyQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TournamentDetailsFragment extends Fragment implements SearchView.OnQueryTextListener,TournamentDetailsArrayAdapter.FilterNotification{
    /**
     * Passed as the tag to VolleyQueue.cancelAll in onPause.
     */
    String fragmentId = "details";
    private AbsListView mListView;
    private List<TournamentWinner> mTournamentWinners;
    /**
     * Matches from the latest filter run; it is null until the first sendResultList, which also
     * first shows the search group holding the next and previous buttons.
     */
    private List<TournamentWinner> mFilteredWinners;
    private Tournament mTournament;
    private TournamentDetailsArrayAdapter mAdapter;
    private SearchView mSearchView;
    /**
     * Supplied by the caller and only handed back by getShownIndex.
     */
    private int shownIndex;
    /**
     * 1-based index of the shown match in mFilteredWinners; it is 0 until sendResultList sets it
     * to 1.
     */
    private int currentResult = 0;
    // The highlight starts on rank 1, so the first clearOldWinner targets adapter row 0. It is not
    // reset with a new view, so the retained instance still clears the row it highlighted.
    private int currentSelectedPosition = 1;
    private LinearLayout mSearchGroup;
    private boolean fromCasino;

    /**
     * Two-argument factory: fromCasino keeps its default of false.
     */
    public static TournamentDetailsFragment newInstance(Tournament mTournament, int shownIndex) {
        TournamentDetailsFragment fragment = new TournamentDetailsFragment();
        fragment.setmTournament(mTournament);
        Bundle args = new Bundle();
        // Stored in the arguments, but this class reads fromCasino only from the field, which
        // setFromCasino changes.
        args.putBoolean("fromCasino",false);
        fragment.setArguments(args);
        fragment.shownIndex = shownIndex;
        // The tournament is held in a field, not the arguments, so phones retain the instance
        // across configuration changes to keep it; tablets rebuild from onSaveInstanceState.
        if (!bfgManager.getBaseContext().getResources().getBoolean(R.bool.is_tablet)) {
            fragment.setRetainInstance(true);
        }
        return fragment;
    }

    public static TournamentDetailsFragment newInstance(Tournament mTournament, int shownIndex,boolean fromCasino) {
        TournamentDetailsFragment fragment = new TournamentDetailsFragment();
        fragment.setmTournament(mTournament);
        Bundle args = new Bundle();
        args.putBoolean("fromCasino",fromCasino);
        fragment.setArguments(args);
        fragment.setFromCasino(fromCasino);
        fragment.shownIndex = shownIndex;
        if (!bfgManager.getBaseContext().getResources().getBoolean(R.bool.is_tablet)) {
            fragment.setRetainInstance(true);
        }
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outInstanceState) {
        super.onSaveInstanceState(outInstanceState);

        // Each winner is saved as its own JSON string and onCreate parses them back one by one; a
        // null winners list saves an empty list, so the restore loop still gets a list.
        Gson gson = new Gson();
        ArrayList<String> arrayList = new ArrayList<>();
        if (mTournamentWinners != null) {
            for (TournamentWinner item : mTournamentWinners) {
                arrayList.add(gson.toJson(item));
            }
        }
        outInstanceState.putStringArrayList("winners", arrayList);
        outInstanceState.putString("tournament", gson.toJson(mTournament));
    }

    public boolean isFromCasino() {
        return fromCasino;
    }

    public void setFromCasino(boolean fromCasino) {
        this.fromCasino = fromCasino;
    }

    public void setmTournament(Tournament mTournament) {
        this.mTournament = mTournament;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only when rebuilt from saved state; a retained instance skips onCreate on rotation.
        // The restored winners are put back into the tournament before the adapter is built from
        // it.
        if (savedInstanceState != null) {
            Gson gson = new Gson();
            List<String> winnersString = savedInstanceState.getStringArrayList("winners");
            mTournament = gson.fromJson(savedInstanceState.getString("tournament"), Tournament.class);
            mTournamentWinners = new ArrayList<TournamentWinner>();

            for (String tw : winnersString) {
                TournamentWinner t = gson.fromJson(tw, TournamentWinner.class);
                mTournamentWinners.add(t);
            }
            mTournament.setTournamentWinnersList(mTournamentWinners);
        }

        // The adapter reports filter results back through sendResultList on this fragment.
        // The application context, since a retained instance outlives its activity.
        mAdapter = new TournamentDetailsArrayAdapter(getActivity().getApplicationContext(), mTournament,this);

        // Fetches even after a restore, so the saved list shows until the response replaces it.
        getWinners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tournament_details, container, false);
        Resources res = bfgManager.getBaseContext().getResources();
        mListView = (AbsListView) view.findViewById(R.id.winners_list);
        mListView.setEmptyView(view.findViewById(R.id.empty));
        // Single choice mode lets setSelection mark one row as the current match.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Set Header Info
        View headerView = view.findViewById(R.id.header_details);
        ((TextView) headerView.findViewById(R.id.tournamentTitle)).setText(mTournament.getName());
        ((TextView) headerView.findViewById(R.id.tournament_date)).setText(String.format(res.getString(R.string.tournament_ended_date_text), GFUtils.utcDateFormatter(mTournament.getEnd())));
        NetworkImageView mImageView = (NetworkImageView) headerView.findViewById(R.id.tournament_image);
        mImageView.setImageUrl(mTournament.getImageURL(), VolleyQueue.getImageLoader(getActivity()));

        if (mTournament.getVipOnly()) headerView.findViewById(R.id.vip_image).setVisibility(View.VISIBLE);

        // The back-to-casino button shows only when fromCasino was set at creation.
        if (fromCasino) {
            Button backToCasino = (Button) headerView.findViewById(R.id.back_to_casino_button);
            backToCasino.setVisibility(View.VISIBLE);
            backToCasino.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GFUtils.navigateToCasinoUri(GFConsts.casinoUri,"tournament_details");
                }
            });
        }

        mListView.setAdapter(mAdapter);

        mSearchView = (SearchView) view.findViewById(R.id.searchView);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.clearFocus();

        mSearchGroup = (LinearLayout)view.findViewById(R.id.search_group);

        final ImageButton nextButton = (ImageButton)view.findViewById(R.id.next_item);
        final ImageButton prevButton = (ImageButton)view.findViewById(R.id.previous_item);

        final String searchResults = getString(R.string.tournament_matches);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves one match forward. Example: with 3 matches at 1, currentResult becomes 2,
                // mFilteredWinners.get(1) is read and the list scrolls to that winner's rank; a
                // rank that is not an integer throws NumberFormatException.
                currentResult ++;
                scrollToPosition(Integer.parseInt(mFilteredWinners.get(currentResult - 1).getRank()));
                TextView searchText = (TextView) mSearchGroup.findViewById(R.id.search_results_text);
                searchText.setText(String.format(searchResults,
                        currentResult,
                        mFilteredWinners.size()));
                // Hidden on the last match, as at 3 of 3, so a click can never push currentResult
                // past the list size.
                if (mFilteredWinners.size() <= currentResult) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
                if (1 >= currentResult) {
                    prevButton.setVisibility(View.INVISIBLE);
                } else {
                    prevButton.setVisibility(View.VISIBLE);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the next button; previous is hidden at match 1, so currentResult never
                // drops to 0 and never reads index -1.
                currentResult --;
                scrollToPosition(Integer.parseInt(mFilteredWinners.get(currentResult - 1).getRank()));
                TextView searchText = (TextView) mSearchGroup.findViewById(R.id.search_results_text);
                searchText.setText(String.format(searchResults,
                        currentResult,
                        mFilteredWinners.size()));
                if (mFilteredWinners.size() <= currentResult) {
                    nextButton.setVisibility(View.INVISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
                if (1 >= currentResult) {
                    prevButton.setVisibility(View.INVISIBLE);
                } else {
                    prevButton.setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fromCasino) {
            // Looked up through the activity, so the button is found in whatever layout is
            // attached when the fragment resumes.
            Button backToCasino = (Button) getActivity().findViewById(R.id.back_to_casino_button);
            backToCasino.setVisibility(View.VISIBLE);
            backToCasino.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GFUtils.navigateToCasinoUri(GFConsts.casinoUri,"tournament_details");
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels pending requests under this fragment's tag when it leaves the foreground.
        VolleyQueue.cancelAll(getActivity(), fragmentId);
    }

    public int getShownIndex() {
        return shownIndex;
    }

    //Search Methods
    @Override
    public boolean onQueryTextSubmit(String query) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard after a submit.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // An empty submit ends the search: the match group is hidden and the highlight removed.
        if (query.isEmpty()) {
            mSearchGroup.setVisibility(View.INVISIBLE);
            clearOldWinner();
            mSearchView.clearFocus();
        } else {
            // Filtering reports back through sendResultList, which updates the counter and
            // scrolls.
            mAdapter.getFilter().filter(query);
            mSearchView.clearFocus();
        }
        return true;
    }

    public void clearOldWinner(){
        // Indexes by currentSelectedPosition - 1; with no winners the adapter gives null.
        TournamentWinner oldWinner = mAdapter.getItem(currentSelectedPosition - 1);
        if (oldWinner != null) {
            oldWinner.setSparkles(false);
        }
        // Redraws so the row that lost its sparkle updates at once.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.isEmpty()) {
            mSearchGroup.setVisibility(View.INVISIBLE);
            clearOldWinner();
            mSearchView.clearFocus();
        } else {
            mAdapter.getFilter().filter(newText);
        }
        return false;  // Do not consume the event
    }

    public void scrollToPosition(final int position){
        clearOldWinner();
        // position is a winner's rank, which is 1-based, so rank 5 maps to adapter row 4; it is
        // stored so the next clearOldWinner turns this row's sparkle off.
        TournamentWinner newWinner = mAdapter.getItem(position - 1);
        newWinner.setSparkles(true);
        currentSelectedPosition = position;
        mAdapter.notifyDataSetChanged();

        // Posted so the selection runs after the list has processed the data change.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(position - 1);
            }
        });

    }


    @Override
    public void sendResultList(List<TournamentWinner> winners) {
        // Each new filter result restarts the walk at the first match.
        currentResult = 1;
        // mSearchGroup is set only in onCreateView, so results arriving with no view built change
        // nothing, not even mFilteredWinners.
        if (mSearchGroup !=null){
            final TextView searchText = (TextView) mSearchGroup.findViewById(R.id.search_results_text);
            final ImageButton nextButton = (ImageButton)mSearchGroup.findViewById(R.id.next_item);
            final ImageButton prevButton = (ImageButton)mSearchGroup.findViewById(R.id.previous_item);

            // currentResult was just set to 1, so this branch always hides the previous button.
            if (currentResult <= 1) {
                prevButton.setVisibility(View.INVISIBLE);
            } else {
                prevButton.setVisibility(View.VISIBLE);
            }
            // Next stays hidden when there are zero or one matches.
            if (currentResult >= winners.size()) {
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }

           // With no matches the old highlight is cleared but the list does not move.
           if (winners.size() == 0){
               searchText.setText(getString(R.string.no_matches_found));
               TournamentWinner oldWinner = mAdapter.getItem(currentSelectedPosition - 1);
               if (oldWinner != null) {
                   oldWinner.setSparkles(false);
               }
               mAdapter.notifyDataSetChanged();

           } else if (winners.size() == 1) {
               // A single match uses the singular string; more use the plural one, both formatted
               // with position and total.
               searchText.setText(String.format(getString(R.string.tournament_match),currentResult,winners.size()));
           } else {
               searchText.setText(String.format(getString(R.string.tournament_matches),currentResult,winners.size()));
           }

            mSearchGroup.setVisibility(View.VISIBLE);
            // Stored before scrolling so the next and previous buttons walk this list.
            mFilteredWinners = winners;
            if (winners.size() > 0) {
                scrollToPosition(Integer.parseInt(winners.get(currentResult - 1).getRank()));
            }
        }
    }

    public void getWinners(){
        // Requests the winners of this tournament by appending its id to the base URL.
        JsonArrayRequest winnersRequest = new JsonArrayRequest(GFConsts.tournamentsGetWinnersURL + mTournament.getId(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        //Parse
                        Gson gson = new Gson();
                        // A TypeToken keeps the List<TournamentWinner> element type, which plain
                        // generics lose at runtime.
                        Type listType = new TypeToken<List<TournamentWinner>>(){}.getType();
                        final List<TournamentWinner> winnersList = gson.fromJson(response.toString(), listType);

                        // With the fragment detached the parsed list is dropped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (winnersList != null){
                                        // The tournament, the field and the adapter all get the
                                        // same list, so a later save stores what is on screen.
                                        mTournament.setTournamentWinnersList(winnersList);
                                        mTournamentWinners = winnersList;
                                        mAdapter.updateItems(mTournamentWinners);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    // On failure only the reachability status is queried; the current list stays
                    // unchanged.
                    bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
                    }
                });
        VolleyQueue.addToRequestQueue(getActivity(), winnersRequest);
    }
}
