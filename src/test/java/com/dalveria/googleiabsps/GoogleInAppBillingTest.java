package com.dalveria.googleiabsps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.dalveria.nine.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppBillingTest {
	private MainActivity activity;
	private ShadowActivity screen;
	private PlayBillingService play;
	private GoogleInAppBilling billing;

	@Before
	public void bind() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		screen = shadowOf(activity);
		play = new PlayBillingService(activity, Map.of("gem", "$0.99", "vip", "$2.99"));
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), play);
		// The plug-in is kept in a shared static, so it is cleared before getInstance to keep one
		// test's binding and object name out of the next.
		GoogleInAppBilling.instance = null;
		billing = GoogleInAppBilling.getInstance();
		billing.setObjectName("Store");
		billing.bindService();
		// Running the main looper delivers the queued onServiceConnected, so
		// GoogleBindingConnected is sent before the test body runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> unity() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about 5 s), then asserts; on failure the message lists
	 * every Unity line seen.
	 */
	private static void await(String line) throws InterruptedException {
		for (int i = 0; i < 500 && !unity().contains(line); i++) {
			Thread.sleep(10);
		}
		assertTrue(unity().toString(), unity().contains(line));
	}

	/** The seven fields of a purchase, as the game receives them. */
	private static String fields(Intent paid) throws Exception {
		JSONObject jo = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA"));
		String fields = jo.getString("productId");
		// These fields, in this order after productId, are what a success message carries.
		// getString turns numeric fields into text, so a purchaseState of 0 appears as "0".
		for (String name : new String[] {"purchaseState", "orderId", "packageName", "purchaseTime", "developerPayload", "purchaseToken"}) {
			fields += "^" + jo.getString(name);
		}
		return fields;
	}

	@Test
	public void connectsAndLosesTheService() {
		assertEquals(List.of("Store.GoogleBindingConnected()"), unity());
		// Robolectric does not drop the connection by itself, so the test calls
		// onServiceDisconnected on the recorded connection directly.
		shadowOf(activity.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		assertEquals("Store.GoogleBindingDisconnected()", unity().get(1));
	}

	@Test
	public void listsItemsForSale() throws Exception {
		billing.queryingForItemsAvailableForPurchase(new Object[] {"gem", "sword"});
		await("Store.onGoogleQueryingForItemsAvailableForPurchaseSuccess(gem^$0.99)");
		assertEquals(2, unity().size());
	}

	@Test
	public void buysAnItem() throws Exception {
		billing.purchaseItem("payload", "gem");
		// A purchase launches the buy intent with request code 2001; subscriptions use 2002.
		assertEquals(2001, screen.getLastIntentSenderRequest().requestCode);
		// A cancelled screen carrying RESPONSE_CODE 1 is reported as
		// googleOnPurchasedFailed(false^0).
		screen.callOnActivityResult(2001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals("Store.googleOnPurchasedFailed(false^0)", unity().get(1));
		// recordPaidPurchase returns the Intent that Play's screen would send back, so the success
		// message holds its seven fields.
		Intent paid = play.recordPaidPurchase("gem", "inapp", "payload");
		screen.callOnActivityResult(2001, Activity.RESULT_OK, paid);
		assertEquals("Store.googleOnPurchasedSuccess(" + fields(paid) + ")", unity().get(2));
		billing.purchaseItem("payload", "sword");
		assertEquals("Store.googleOnPurchasedFailed(true^4)", unity().get(3));
	}

	@Test
	public void subscribes() throws Exception {
		billing.subscriptions("payload", "vip");
		assertEquals(2002, screen.getLastIntentSenderRequest().requestCode);
		Intent paid = play.recordPaidPurchase("vip", "subs", "payload");
		screen.callOnActivityResult(2002, Activity.RESULT_OK, paid);
		assertEquals("Store.googleOnPurchasedSuccess(" + fields(paid) + ")", unity().get(1));
	}

	@Test
	public void consumesAPurchaseOnce() throws Exception {
		String token = new JSONObject(play.recordPaidPurchase("gem", "inapp", "").getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
		billing.consumePurchase(token);
		await("Store.onConsumePurchaseSuccess()");
		billing.consumePurchase(token);
		await("Store.onConsumePurchaseFailed(8)");
	}

	@Test
	public void listsOwnedItems() throws Exception {
		billing.queryingForPurchasedItems();
		// With nothing owned, the success message carries no fields. After one purchase it carries
		// that purchase's fields followed by ^null.
		assertEquals("Store.onQueryingForPurchasedItemsSuccess()", unity().get(1));
		Intent paid = play.recordPaidPurchase("gem", "inapp", "payload");
		billing.queryingForPurchasedItems();
		assertEquals("Store.onQueryingForPurchasedItemsSuccess(" + fields(paid) + "^null)", unity().get(2));
	}

	@Test
	public void followsContinuationTokens() throws Exception {
		List<String> expected = new ArrayList<String>(List.of("Store.GoogleBindingConnected()"));
		for (String sku : new String[] {"a", "b", "c"}) {
			expected.add("Store.onQueryingForPurchasedItemsSuccess(" + fields(play.recordPaidPurchase(sku, "inapp", "")) + (sku.equals("c") ? "^null)" : "^2)"));
		}
		billing.queryingForPurchasedItems();
		assertEquals(expected, unity());
	}

	@Test
	public void asksForActiveSubscriptions() throws Exception {
		// Only the last NATIVE line is checked. With no subscriptions recorded, it reads Response
		// 0.
		billing.queryForActiveSubscriptions(null);
		List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("NATIVE");
		assertEquals("Response 0", log.get(log.size() - 1).msg);
	}

	@Test
	public void purchaseDataThatIsNotJsonFails() {
		// Purchase data that is not JSON ("receipt") is reported as
		// googleOnPurchasedFailed(false^77).
		screen.callOnActivityResult(2001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "receipt"));
		assertEquals("Store.googleOnPurchasedFailed(false^77)", unity().get(1));
	}

	@Test
	public void callsWhileNotBoundSendNothing() throws Exception {
		// After unbinding, each of the six calls below logs "Not Bind" under NATIVE and sends no
		// Unity message, so only the connected line remains.
		billing.unbindService();
		billing.queryingForItemsAvailableForPurchase(new Object[] {"gem"});
		billing.purchaseItem("", "gem");
		billing.subscriptions("", "vip");
		billing.consumePurchase("token");
		billing.queryingForPurchasedItems();
		billing.queryForActiveSubscriptions(null);
		assertEquals(1, unity().size());
		int notBound = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NATIVE")) {
			notBound += "Not Bind".equals(item.msg) ? 1 : 0;
		}
		assertEquals(6, notBound);
	}
}
