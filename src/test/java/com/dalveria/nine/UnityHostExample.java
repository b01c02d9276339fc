package com.dalveria.nine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.dalveria.flurry.FlurryActivity;
import com.dalveria.googleiabsps.GoogleInAppBilling;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host: Android starts MainActivity, Play's stand-in is bound for the billing intent, and the
 * plug-ins are called as the game's Unity scripts would call them. Prints the log lines; asserts nothing.
 * Run alone: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void playTheHost() throws Exception {
		// setup() runs onStart, so the Flurry session line is logged before the events that
		// follow.
		ActivityController<MainActivity> android = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = android.get();
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"),
				new PlayBillingService(activity, Map.of("gem_pack", "$0.99", "season_pass", "$4.99")));

		FlurryActivity flurry = FlurryActivity.getInstance();
		flurry.logEvent("game_started");
		flurry.logEvent("zone_1", true);
		flurry.logEventWithDictionary("checkpoint", new String[] {"zone", "checkpoint"}, new String[] {"1", "3"});
		flurry.logEventWithDictionary("boss", new String[] {"zone"}, new String[] {"1"}, true);
		flurry.endTimedEvent("zone_1");
		flurry.endTimedEvent("boss", new String[] {"result"}, new String[] {"won"});

		GoogleInAppBilling billing = GoogleInAppBilling.getInstance();
		billing.setObjectName("StoreManager");
		billing.bindService();
		// Running the main looper delivers the service connection before any billing query is
		// made.
		shadowOf(Looper.getMainLooper()).idle();
		billing.queryingForItemsAvailableForPurchase(new Object[] {"gem_pack", "season_pass"});
		// Both products are in the catalogue, so the wait is for two answers, one per product.
		waitFor("onGoogleQueryingForItemsAvailableForPurchaseSuccess", 2);
		billing.purchaseItem("player-1", "gem_pack");
		// Stands in for Play's screen being cancelled, using the request code 2001 that
		// purchaseItem launched with (2002 for subscriptions).
		shadowOf(activity).callOnActivityResult(2001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		billing.subscriptions("player-1", "season_pass");
		shadowOf(activity).callOnActivityResult(2002, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		billing.queryingForPurchasedItems();
		billing.consumePurchase("no-such-token");
		waitFor("onConsumePurchaseFailed", 1);
		billing.queryForActiveSubscriptions(null);
		billing.unbindService();
		// Stopping the activity ends the Flurry session, so onEndSession is the last agent line.
		android.stop();

		List<String> shown = List.of("Unity", "FlurryAgent", "NATIVE");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (shown.contains(item.tag)) {
				System.out.println(item.tag + ": " + item.msg);
			}
		}
	}

	/**
	 * Counts Unity lines that call the method and returns once answers of them are seen. After
	 * about 5 s it returns without failing, so a missing answer shows only as an absent printed
	 * line.
	 */
	private static void waitFor(String method, int answers) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			int seen = 0;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
				// Matching "." + method + "(" counts "StoreManager.onConsumePurchaseFailed(8)" for
				// onConsumePurchaseFailed, but not a method whose name merely contains it.
				seen += item.msg.contains("." + method + "(") ? 1 : 0;
			}
			if (seen >= answers) {
				return;
			}
			Thread.sleep(10);
		}
	}
}
