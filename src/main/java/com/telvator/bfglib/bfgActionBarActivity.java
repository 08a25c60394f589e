/*
 * Forwards resume, pause, stop and destroy to bfgManager, each after the superclass call; unlike
 * bfgActivity it reports no onCreate, so bfgManager gets no creation call from it.
 */
package com.telvator.bfglib;

import android.support.v7.app.AppCompatActivity;

/**
 * An AppCompatActivity that reports its lifecycle to bfgManager.
 */
public class bfgActionBarActivity extends AppCompatActivity {

	@Override
	protected void onResume() {
		super.onResume();
		bfgManager.resume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		bfgManager.pause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		bfgManager.stop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bfgManager.activityFinished(this);
	}
}
