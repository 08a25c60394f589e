/*
 * Hosts a TournamentDetailsFragment for a single tournament passed in through the launching
 * intent. On first creation it deserialises the tournament from a JSON extra with Gson and places
 * the fragment in the tournament_details_activity container. On recreation it adds nothing. Any
 * options-menu selection navigates up to the parent activity.
 */
package com.telvator.gamesappAndroid.tournaments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.telvator.bfglib.bfgActionBarActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.gamesappAndroid.R;
import com.google.gson.Gson;

public class TournamentDetailActivity extends bfgActionBarActivity {

    private String	TAG = "SINGLE_DETAIL";
    private Fragment mFragment;
    private boolean fromCasino;

    @Override
    protected void	onCreate(Bundle savedInstanceBundle) {

        super.onCreate(savedInstanceBundle);

        bfgManager.initializeWithActivity(this, savedInstanceBundle);

        // Phones are kept in portrait, following the sensor.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.tournament_details_activity);

        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores the earlier fragment, so adding one here would stack a second copy; fromCasino
        // is set only on this first-creation path.
        if (savedInstanceBundle == null) {
            // The tournament is passed in as a JSON string.
            Intent tournamentDetailIntent = getIntent();
            String tournamentJSON = tournamentDetailIntent.getStringExtra("tournamentJSON");
            int position = tournamentDetailIntent.getIntExtra("position", 0);
            fromCasino = tournamentDetailIntent.getBooleanExtra("fromCasino", false);

            Gson gson = new Gson();
            Tournament tournament = gson.fromJson(tournamentJSON, Tournament.class);

            mFragment = TournamentDetailsFragment.newInstance(tournament, position, fromCasino);
            ((TournamentDetailsFragment) mFragment).setFromCasino(fromCasino);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (position == 0) {
                ft.replace(R.id.tournament_details_activity, mFragment);
            } else {
                ft.replace(R.id.tournament_details_activity, mFragment);
            }

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            // Every menu item, not only Up, leads to the parent activity declared in the manifest
            // for this task.
            NavUtils.navigateUpFromSameTask(this);

        return false;
    }

}
