// Stand-in for Play's billing service, which is not rebuilt here. Whoever plays the host gives it a
// Context and a catalogue (product id -> price) and binds it for the billing intent. It answers unpaid:
// nothing is owned until a test's own call to recordPaidPurchase. It signs nothing (it has no Play key).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
	static final int PAGE_SIZE = 2;
	private final Context context;
	private final Map<String, String> catalogue;
	// purchase token -> {type, product id, purchase data}
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private int orders;

	public PlayBillingService(Context context, Map<String, String> catalogue) {
		this.context = context;
		this.catalogue = catalogue;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		// apiVersion and packageName are ignored here, whereas Play's service checks them. Each
		// detail also carries only productId, type and price, fewer fields than Play returns.
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) {
				details.add(json("productId", sku, "type", type, "price", catalogue.get(sku)));
			}
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) {
			return response(4);
		}
		for (String[] purchase : owned.values()) {
			if (purchase[1].equals(sku)) {
				return response(7);
			}
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
		Bundle answer = response(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		// The continuation token is read as a plain count of purchases to skip, one this stub
		// issues itself, whereas Play's tokens are opaque strings.
		int skip = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		int seen = 0;
		Bundle answer = response(0);
		for (String[] purchase : owned.values()) {
			if (!purchase[0].equals(type) || seen++ < skip) {
				continue;
			}
			if (data.size() == PAGE_SIZE) {
				answer.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(skip + PAGE_SIZE));
				break;
			}
			items.add(purchase[1]);
			data.add(purchase[2]);
			signatures.add("");
		}
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	/** A test's own call: records a paid purchase and gives the purchase screen's result. */
	public synchronized Intent recordPaidPurchase(String sku, String type, String developerPayload) {
		String token = UUID.randomUUID().toString();
		String data = json("productId", sku, "purchaseState", 0, "orderId", "GPA." + ++orders,
				"packageName", context.getPackageName(), "purchaseTime", System.currentTimeMillis(),
				"developerPayload", developerPayload, "purchaseToken", token);
		owned.put(token, new String[] {type, sku, data});
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private static String json(Object... pairs) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				object.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return object.toString();
	}
}
