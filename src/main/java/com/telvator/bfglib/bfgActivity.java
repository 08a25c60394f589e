/*
 * Forwards every lifecycle step of the activity, from creation to destruction, to the matching
 * static bfgManager call, always after the superclass has run, so subclasses calling super get the
 * reporting too.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;

/**
 * An Activity of the SDK that reports its lifecycle to bfgManager.
 */
public class bfgActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bfgManager.activityCreated(this);
	}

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
