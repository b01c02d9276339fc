package com.dalveria.flurry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class FlurryActivity {
	public static FlurryActivity instance = null;
	
	public static Activity getActivity() {
	  return UnityPlayer.currentActivity;
	}
	
	public static FlurryActivity getInstance() {
		if (instance == null) {
			instance = new FlurryActivity();
		}
		
		return instance;
	}
	
	public void onStart() {
    	this.onStartSession();
    }
	
	public void onStop() {
		this.onEndSession();
	}
	
	public void onStartSession() {
		final Context mContext = getActivity();
		int nameResourceID = mContext.getResources().getIdentifier("flurry_application_key", "string", mContext.getPackageName());
		String appName = mContext.getString(nameResourceID);
		Log.d("NATIVE", appName);
		FlurryAgent.onStartSession(mContext, appName);
	}
	
	public void onEndSession() {
		final Context mContext = getActivity();
	    FlurryAgent.onEndSession(mContext);
	}
	
	public void endTimedEvent(final String eventId) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				FlurryAgent.endTimedEvent(eventId);
			}
		});
	}
	
	public void endTimedEvent(final String eventId, final String keys[], final String values[]) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (keys.length == values.length) {
					Log.d("NATIVE", "one");
					Map<String, String> paArrayMap = new HashMap<String, String>();
					Log.d("NATIVE", "array length is " + String.valueOf(keys.length));
					for (int i = 0; i < keys.length; i++) {
						paArrayMap.put(keys[i], values[i]);
					}
					
					Log.d("NATIVE", "three");
					FlurryAgent.endTimedEvent(eventId, paArrayMap);
					Log.d("NATIVE", "four");
					Log.d("NATIVE", "array size is " + String.valueOf(paArrayMap.size()));
				} else {
					Log.e("NATIVE", "Size of arrays are not the same.");
				}
			}
		});
	}
	
	public void logEvent(final String eventId) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				FlurryAgent.logEvent(eventId);
			}
		});
	}
	
	public void logEvent(final String eventId, final boolean isTimeEvent) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				FlurryAgent.logEvent(eventId, isTimeEvent);
			}
		});
	}
	
	public void logEventWithDictionary(final String eventId, final String keys[], final String values[]) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (keys.length == values.length) {
					Log.d("NATIVE", "one");
					Map<String, String> paArrayMap = new HashMap<String, String>();
					Log.d("NATIVE", "array length is " + String.valueOf(keys.length));
					for (int i = 0; i < keys.length; i++) {
						paArrayMap.put(keys[i], values[i]);
					}
					
					Log.d("NATIVE", "three");
					FlurryAgent.logEvent(eventId, paArrayMap);
					Log.d("NATIVE", "four");
					Log.d("NATIVE", "array size is " + String.valueOf(paArrayMap.size()));
				} else {
					Log.e("NATIVE", "Size of arrays are not the same.");
				}
			}
		});
	}
	
	public void logEventWithDictionary(final String eventId, final String keys[], final String values[], final boolean isTimeEvent) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (keys.length == values.length) {
					Log.d("NATIVE", "one");
					Map<String, String> paArrayMap = new HashMap<String, String>();
					Log.d("NATIVE", "array length is " + String.valueOf(keys.length));
					for (int i = 0; i < keys.length; i++) {
						paArrayMap.put(keys[i], values[i]);
					}
					
					Log.d("NATIVE", "three");
					FlurryAgent.logEvent(eventId, paArrayMap, isTimeEvent);
					Log.d("NATIVE", "four");
					Log.d("NATIVE", "array size is " + String.valueOf(paArrayMap.size()));
				} else {
					Log.e("NATIVE", "Size of arrays are not the same.");
				}
			}
		});
	}
}
