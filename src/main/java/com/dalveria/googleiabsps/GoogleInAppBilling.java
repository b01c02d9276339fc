/*
 * Bridges a Unity game to the Google Play in-app billing service, version 3 of its binder
 * interface, and reports every outcome back through UnitySendMessage. Each report names a Unity
 * method on the object set by setObjectName and carries fields joined with "^". The connection
 * callbacks set mService and googleIsBind, and every billing call checks that flag first, so the
 * order is setObjectName, bindService, wait for GoogleBindingConnected, then query or buy.
 * Purchase flows finish in onActivityResult, which the host activity must forward. SKU queries and
 * consumption run on background threads, while buy intents and owned-item queries block the
 * caller.
 */
package com.dalveria.googleiabsps;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONObject;

public class GoogleInAppBilling {
	
    public static GoogleInAppBilling instance = null;
    /**
     * Target of every UnitySendMessage; it stays empty until setObjectName is called, so reports
     * sent before that have no named receiver.
     */
    String objName = "";
    /**
     * Billing binder proxy, set on connect and cleared on disconnect; only used after googleIsBind
     * has been checked.
     */
    IInAppBillingService mService;
    /**
     * Written by the SKU query thread; it holds the last response bundle.
     */
    Bundle skuDetails = null;
    /**
     * Built by initThread and read later by the thread it creates, so it must not be rebuilt while
     * that thread is still running.
     */
    Bundle querySkus;
    Thread thread;
    boolean googleIsBind = false;
    /**
     * First field of googleOnPurchasedFailed messages: true when getBuyIntent rejects the request,
     * false when the purchase flow itself returns a failure or unreadable data.
     */
    boolean isBillingError = false;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("NATIVE", "unbind 2 disconnected");
            mService = null;
            UnityPlayer.UnitySendMessage(objName, "GoogleBindingDisconnected", "");
            googleIsBind = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the raw binder in the typed billing proxy that every later call
            // uses.
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.d("NATIVE", "connected");
            UnityPlayer.UnitySendMessage(objName, "GoogleBindingConnected", "");
            googleIsBind = true;
        }
    };
    
	public static GoogleInAppBilling getInstance() {
		if (instance == null) {
			Log.e("NATIVE", "instance is null");
			instance = new GoogleInAppBilling();
		}
		
		return instance;
	}
	
	/**
	 * The cast throws ClassCastException if the argument is not a GoogleInAppBilling.
	 */
	public void setInstance(Object myInstance) {
		instance = (GoogleInAppBilling)myInstance;
	}
	
	public Activity getActivity() {
		  return UnityPlayer.currentActivity;
		}
    
    public void setObjectName(String gameObjectName) {
    	Log.d("NATIVE", "setObject " + gameObjectName);
    	objName = gameObjectName;
    }
    
    /**
     * Request code 2001 comes from purchaseItem and 2002 from subscriptions; any other code is
     * ignored here.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
    	Log.d("NATIVE", "Request = " + String.valueOf(requestCode));
		if (requestCode == 2001) {
			Log.d("NATIVE ", String.valueOf(responseCode));
			int response = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (responseCode == Activity.RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					String purchaseState = jo.getString("purchaseState");
					String orderId = jo.getString("orderId");
					String packageName = jo.getString("packageName");
					String purchaseTime = jo.getString("purchaseTime");
					String developerPayload = jo.getString("developerPayload");
					String purchaseToken = jo.getString("purchaseToken");
					
					// Seven fields joined in a fixed order, e.g.
					// "gem^0^GPA.1^com.game^1500^pay^tok"; Android's getString turns numeric JSON
					// values into text, and any missing key throws into the failure branch, which
					// sends "false^77".
					String sendString = sku + "^" + purchaseState + "^" + orderId + "^" + packageName + "^" + purchaseTime + "^" + developerPayload + "^" + purchaseToken;
					UnityPlayer.UnitySendMessage(objName, "googleOnPurchasedSuccess", sendString);
				} catch (Exception e) {
					isBillingError = false;
					UnityPlayer.UnitySendMessage(objName, "googleOnPurchasedFailed", String.valueOf(isBillingError) + "^" + "77");
				}
			} else {
				isBillingError = false;
				// For example, if the user cancels, RESULT_CANCELED (0) is sent as "false^0".
				UnityPlayer.UnitySendMessage(objName, "googleOnPurchasedFailed", String.valueOf(isBillingError) + "^" + String.valueOf(responseCode));
			}
		} else if (requestCode == 2002) {
			Log.d("NATIVE ", String.valueOf(responseCode));
			int response = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (responseCode == Activity.RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					String purchaseState = jo.getString("purchaseState");
					String orderId = jo.getString("orderId");
					String packageName = jo.getString("packageName");
					String purchaseTime = jo.getString("purchaseTime");
					String developerPayload = jo.getString("developerPayload");
					String purchaseToken = jo.getString("purchaseToken");
					
					String sendString = sku + "^" + purchaseState + "^" + orderId + "^" + packageName + "^" + purchaseTime + "^" + developerPayload + "^" + purchaseToken;
					UnityPlayer.UnitySendMessage(objName, "googleOnPurchasedSuccess", sendString);
					Log.d("NATIVE", "You have bought the " + sku + ". Excellent choice, adventurer!");
				} catch (Exception e) {
					isBillingError = false;
					UnityPlayer.UnitySendMessage(objName, "googleOnPurchasedFailed", String.valueOf(isBillingError) + "^" + "77");
				}
			} else {
				isBillingError = false;
				UnityPlayer.UnitySendMessage(objName, "googleOnPurchasedFailed", String.valueOf(isBillingError) + "^" + String.valueOf(responseCode));
			}
		}
    }
    
    /**
     * Setting the package means only the Play Store's service can match this intent; the result
     * arrives asynchronously through mServiceConn.
     */
    public void bindService() {
    	getActivity().bindService(new
        Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Only prepares the query thread and does not start it; when unbound, the thread field keeps
     * whatever it held before. Each product id is taken through toString.
     */
    public void initThread(Object[] productList) {
    	if (googleIsBind) {
        	ArrayList<String> inapSkuList = new ArrayList<String>();
        	for (Object id : productList) {
        		inapSkuList.add(id.toString());
        		Log.d("NATIVE", "id " + id.toString());
        	}
            
            querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", inapSkuList);
            thread = new Thread() {
                public void run() {
                	try {
                		// Blocking remote call, which is why it runs off the caller's thread;
                		// "inapp" limits it to one-time products.
                		skuDetails = mService.getSkuDetails(3, getActivity().getPackageName(), "inapp", querySkus);
                		Log.d("NATIVE", "getSkuDetails");
                		int response = skuDetails.getInt("RESPONSE_CODE");
                		Log.d("NATIVE", String.valueOf(response));
                		// 0 is the OK response; each product returned sends its own "sku^price"
                		// success, and one unreadable entry sends a "77" failure without stopping
                		// the rest.
                		if (response == 0) {
                			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                			for (String thisResponse : responseList) {
                				try {
                					JSONObject object = new JSONObject(thisResponse);
                					String sku = object.getString("productId");
                					Log.d("NATIVE", "SKU: " + sku);
                					String price = object.getString("price");
                					Log.d("NATIVE", "price: " + price);
                					UnityPlayer.UnitySendMessage(objName, "onGoogleQueryingForItemsAvailableForPurchaseSuccess", sku + "^" + price);
                				} catch (Exception e) {
                					Log.d("NATIVE", e.getMessage());
                					UnityPlayer.UnitySendMessage(objName, "onGoogleQueryingForItemsAvailableForPurchaseFailed", "77");
                				}    			
                			}
                		} else {
                			UnityPlayer.UnitySendMessage(objName, "onGoogleQueryingForItemsAvailableForPurchaseFailed", String.valueOf(response));
                		}
                	} catch (Exception e) {
                		Log.d("NATIVE", "Error " + e.toString());
                		UnityPlayer.UnitySendMessage(objName, "onGoogleQueryingForItemsAvailableForPurchaseFailed", "77");
                	}
                }
            };
        } else {
            Log.d("NATIVE", "Not Bind");
        }
    }
    
    public void queryingForItemsAvailableForPurchase(Object[] productList) {
    	initThread(productList);
    	// initThread only builds a new thread while bound
    	if (googleIsBind) {
    		thread.start();
    	}
    }
    
    /**
     * The token is the last field of a purchase success message; the consume call runs on its own
     * thread and reports success with an empty string, or the response code on failure.
     */
    public void consumePurchase(final String purchaseToken) {
    	if (!googleIsBind) {
    		Log.d("NATIVE", "Not Bind");
    	} else {
    		Thread t = new Thread() {
        		public void run() {
        			try {
        				int response = mService.consumePurchase(3, getActivity().getPackageName(), purchaseToken);
        				Log.d("consumePurchase response", String.valueOf(response));
        				if (response == 0) {
        					UnityPlayer.UnitySendMessage(objName, "onConsumePurchaseSuccess", "");
        				} else {
        					UnityPlayer.UnitySendMessage(objName, "onConsumePurchaseFailed", String.valueOf(response));
        				}    			
        			} catch (RemoteException e) {
        				UnityPlayer.UnitySendMessage(objName, "onConsumePurchaseFailed", "77");
        			}
        		}
        	};
        	
        	t.start();
    	}
    }
    
    /**
     * The buy intent is fetched on the caller's thread for type "subs"; the flow ends in
     * onActivityResult with request code 2002, and a rejected request sends "true^<code>".
     */
    public void subscriptions(String developerPayload, String productID) throws RemoteException, IntentSender.SendIntentException {
    	if (!googleIsBind) {
    		Log.d("NATIVE", "Not Bind");
    	} else {
    		Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), productID,
    				"subs", developerPayload);
    		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			Log.d("NATIVE", "subs " + String.valueOf(buyIntentBundle.getInt("RESPONSE_CODE")));
			int billingResponse = buyIntentBundle.getInt("RESPONSE_CODE");
			if (billingResponse == 0) {
				// Start purchase flow (this brings up the Google Play UI).
                // Result will be delivered through onActivityResult().
				getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 2002, new Intent(), 0, 0, 0);
			} else {
				isBillingError = true;
				UnityPlayer.UnitySendMessage(objName, "googleOnPurchasedFailed", String.valueOf(isBillingError) + "^" + String.valueOf(billingResponse));
			}
    	}
    }
    
    /**
     * Only logs the response code; nothing is sent to Unity.
     */
    public void queryForActiveSubscriptions(String continuationToken) throws RemoteException {
		if (!googleIsBind) {
			Log.d("NATIVE", "Not Bind");
		} else {
			Bundle activeSubs = mService.getPurchases(3, getActivity().getPackageName(), "subs", continuationToken);
			int response = activeSubs.getInt("RESPONSE_CODE");
			Log.d("NATIVE", "Response " + String.valueOf(response));
		}
	}
    
    /**
     * Same steps as subscriptions, but for type "inapp" and ending in onActivityResult with
     * request code 2001.
     */
    public void purchaseItem(String developerPayload, String productID) throws RemoteException, IntentSender.SendIntentException {
    	if (!googleIsBind) {
    		Log.d("NATIVE", "Not Bind");
    	} else {
    		Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), productID,
    				"inapp", developerPayload);
    		int billingResponse = buyIntentBundle.getInt("RESPONSE_CODE");
			if (billingResponse == 0) {
				Log.d("NATIVE", "buy intent successful");
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Start purchase flow (this brings up the Google Play UI).
	            // Result will be delivered through onActivityResult().
				getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 2001, new Intent(), 0, 0, 0);
			} else {
				isBillingError = true;
				UnityPlayer.UnitySendMessage(objName, "googleOnPurchasedFailed", String.valueOf(isBillingError) + "^" + String.valueOf(billingResponse));
			}
    	}
    }
    
    /**
     * Pages through owned one-time purchases on the caller's thread, one getPurchases call per
     * page, until no continuation token is returned.
     */
    public void queryingForPurchasedItems() throws RemoteException, IntentSender.SendIntentException {
    	if (!googleIsBind) {
    		Log.d("NATIVE", "Not Bind");
    	} else {
    		String continuationToken = null;
    		do {
    			Bundle ownedItems = mService.getPurchases(3, getActivity().getPackageName(), "inapp", continuationToken);
    			int response = ownedItems.getInt("RESPONSE_CODE");
    			Log.d("Response ", String.valueOf(response));
    			if (response == 0) {
    				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
    				// A null token marks the last page and ends the loop.
    				continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
    				Log.d("NATIVE", "purchaseDataList size " + String.valueOf(purchaseDataList.size()));
    				Log.d("NATIVE", "continuationToken: " + continuationToken);
    				// An empty page still sends one success with an empty string, so Unity learns
    				// there is nothing owned.
    				if (purchaseDataList.size() == 0) {
    					UnityPlayer.UnitySendMessage(objName, "onQueryingForPurchasedItemsSuccess", "");
    				} else {
    					for (int i = 0; i < purchaseDataList.size(); i++) {
            				String purchaseData = purchaseDataList.get(i);
            				Log.d("NATIVE purchase data ", purchaseData);
            				try {
            					JSONObject jo = new JSONObject(purchaseData);
            					String sku = jo.getString("productId");
            					String purchaseState = jo.getString("purchaseState");
            					String orderId = jo.getString("orderId");
            					String packageName = jo.getString("packageName");
            					String purchaseTime = jo.getString("purchaseTime");
            					String developerPayload = jo.getString("developerPayload");
            					String purchaseToken = jo.getString("purchaseToken");

            					// Eight fields: the seven purchase fields plus the continuation
            					// token, which string concatenation writes as "null" on the last
            					// page.
            					String sendString = sku + "^" + purchaseState + "^" + orderId + "^" + packageName + "^" + purchaseTime + "^" + developerPayload + "^" + purchaseToken + "^" + continuationToken;
            					UnityPlayer.UnitySendMessage(objName, "onQueryingForPurchasedItemsSuccess", sendString);
            				} catch (Exception e) {
            					e.printStackTrace();
            					UnityPlayer.UnitySendMessage(objName, "onQueryingForPurchasedItemsFailed", "77");
            				}
                		}
    				}
    			} else {
    				UnityPlayer.UnitySendMessage(objName, "onQueryingForPurchasedItemsFailed", String.valueOf(response));
    				// Clearing the token ends the loop after one failure report instead of
    				// retrying.
    				continuationToken = null;
    			}
    		} while (continuationToken != null);
    	}
    }
    
    /**
     * Android does not call onServiceDisconnected for an explicit unbind, so the flag is cleared
     * here, and only a bound connection is unbound.
     */
    public void unbindService() {
    	if (mServiceConn != null) {
    		if (googleIsBind) {
    			Log.d("NATIVE", "unbind 1");
    			getActivity().unbindService(mServiceConn);
    			googleIsBind = false;
    		}
    	}
    }
}
