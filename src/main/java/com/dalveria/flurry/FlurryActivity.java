/*
 * Wraps the FlurryAgent analytics calls for a Unity game, using the activity Unity currently holds
 * as the Android context. A host is expected to call onStart and onStop, which open and close a
 * Flurry session. The application key is read from string resources by name. The event methods
 * post their FlurryAgent call to that activity's UI thread and return at once. The dictionary
 * variants first pair two parallel arrays into a map.
 */
package com.dalveria.flurry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class FlurryActivity {
	/**
	 * Shared instance, created by the first getInstance call; it is public, so other code can also
	 * replace it directly.
	 */
	public static FlurryActivity instance = null;
	
	/**
	 * Every method below reads this at call time, so Unity must already have a current activity; a
	 * null here throws as soon as it is used.
	 */
	public static Activity getActivity() {
	  return UnityPlayer.currentActivity;
	}
	
	public static FlurryActivity getInstance() {
		if (instance == null) {
			instance = new FlurryActivity();
		}
		
		return instance;
	}
	
	/**
	 * Forwards to session start, so a host's start and stop lifecycle hooks bracket one Flurry
	 * session.
	 */
	public void onStart() {
    	this.onStartSession();
    }
	
	public void onStop() {
		this.onEndSession();
	}
	
	public void onStartSession() {
		final Context context = getActivity();
		// The key is looked up by resource name at run time; if no such string exists
		// getIdentifier returns 0 and the getString call below throws Resources.NotFoundException.
		int keyResourceID = context.getResources().getIdentifier("flurry_application_key", "string", context.getPackageName());
		String applicationKey = context.getString(keyResourceID);
		Log.d("NATIVE", applicationKey);
		FlurryAgent.onStartSession(context, applicationKey);
	}
	
	public void onEndSession() {
	    FlurryAgent.onEndSession(getActivity());
	}
	
	public void endTimedEvent(final String eventId) {
		// Runs later on the UI thread, so this method returns before the event is actually ended.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				FlurryAgent.endTimedEvent(eventId);
			}
		});
	}
	
	public void endTimedEvent(final String eventId, final String keys[], final String values[]) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Keys and values are paired by index, for example {"a","b"} with {"1","2"} gives
				// {a=1, b=2}; a repeated key keeps its last value, and unequal lengths log an
				// error and send nothing.
				if (keys.length == values.length) {
					Log.d("NATIVE", "one");
					Map<String, String> parameters = new HashMap<String, String>();
					Log.d("NATIVE", "array length is " + String.valueOf(keys.length));
					for (int i = 0; i < keys.length; i++) {
						parameters.put(keys[i], values[i]);
					}
					
					Log.d("NATIVE", "three");
					FlurryAgent.endTimedEvent(eventId, parameters);
					Log.d("NATIVE", "four");
					Log.d("NATIVE", "array size is " + String.valueOf(parameters.size()));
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
	
	/**
	 * isTimeEvent is passed to FlurryAgent as its timed flag; a timed event is closed later by
	 * endTimedEvent with the same eventId.
	 */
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
				// Same pairing rule as endTimedEvent: map built by index, nothing sent when the
				// array lengths differ.
				if (keys.length == values.length) {
					Log.d("NATIVE", "one");
					Map<String, String> parameters = new HashMap<String, String>();
					Log.d("NATIVE", "array length is " + String.valueOf(keys.length));
					for (int i = 0; i < keys.length; i++) {
						parameters.put(keys[i], values[i]);
					}
					
					Log.d("NATIVE", "three");
					FlurryAgent.logEvent(eventId, parameters);
					Log.d("NATIVE", "four");
					Log.d("NATIVE", "array size is " + String.valueOf(parameters.size()));
				} else {
					Log.e("NATIVE", "Size of arrays are not the same.");
				}
			}
		});
	}
	
	public void logEventWithDictionary(final String eventId, final String keys[], final String values[], final boolean isTimeEvent) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Same pairing rule, with the timed flag passed through as in the two-argument
				// logEvent.
				if (keys.length == values.length) {
					Log.d("NATIVE", "one");
					Map<String, String> parameters = new HashMap<String, String>();
					Log.d("NATIVE", "array length is " + String.valueOf(keys.length));
					for (int i = 0; i < keys.length; i++) {
						parameters.put(keys[i], values[i]);
					}
					
					Log.d("NATIVE", "three");
					FlurryAgent.logEvent(eventId, parameters, isTimeEvent);
					Log.d("NATIVE", "four");
					Log.d("NATIVE", "array size is " + String.valueOf(parameters.size()));
				} else {
					Log.e("NATIVE", "Size of arrays are not the same.");
				}
			}
		});
	}
}
