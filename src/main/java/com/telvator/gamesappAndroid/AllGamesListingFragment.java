package com.telvator.gamesappAndroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The all games page. onResume does not fetch for it, so it fetches once its grid is set up.
 * A carousel of -1 means the page has no carousel header.
 */
public class AllGamesListingFragment extends GameListingFragment {

    /**
     * fragmentId is url and carousel joined as text. For example, url "games" with carousel 3
     * gives "games3". Both values also go into the arguments, which Android keeps when it
     * recreates the fragment; the fields set below are not kept.
     */
    public static GameListingFragment newInstance(String url, int carousel) {
        AllGamesListingFragment fragment = new AllGamesListingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("carousel", carousel);
        bundle.putString("fragmentId", url + carousel);
        fragment.setArguments(bundle);
        fragment.url = url;
        fragment.fragmentId = url + carousel;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs a fetch each time the view is created, including after the view is recreated.
        getGameListings();
        return view;
    }

    @Override
    protected void updateHeader() {
        // Missing arguments count the same as a carousel of -1: no header.
        if (getArguments() != null && getArguments().getInt("carousel", -1) >= 0) {
            super.updateHeader();
        }
    }
}
