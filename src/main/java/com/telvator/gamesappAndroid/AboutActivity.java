/*
 * About screen. It shows its layout and turns on the action bar's Up arrow; the Up arrow closes
 * the screen.
 */
package com.telvator.gamesappAndroid;

import android.os.Bundle;
import android.view.MenuItem;

import com.telvator.bfglib.bfgActionBarActivity;

/**
 * The about screen, opened from the menu.
 */
public class AboutActivity extends bfgActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this activity, which returns to whatever screen lies below it. Every
        // other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
