/*
 * Hosts the Unity game and hands its lifecycle to two plug-ins: the analytics session opens after
 * the activity has started and closes before it stops, and each activity result goes on to
 * billing.
 */
package com.dalveria.nine;

import android.content.Intent;

import com.dalveria.flurry.FlurryActivity;
import com.dalveria.googleiabsps.GoogleInAppBilling;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
	@Override
	protected void onStart() {
		super.onStart();
		FlurryActivity.getInstance().onStart();
	}

	@Override
	protected void onStop() {
		FlurryActivity.getInstance().onStop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GoogleInAppBilling.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
