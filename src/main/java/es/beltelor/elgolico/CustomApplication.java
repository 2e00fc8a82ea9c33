/*
 * Sets up process-wide state. On creation it stores the application context in a static field and
 * seeds the three notification switches, and it hands out analytics trackers, each made on first
 * request. Its public static fields are shared across the app: the notification service writes
 * numNotifications, and activities read loggedIn.
 */
package es.beltelor.elgolico;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class CustomApplication extends Application {

	private static Context context;
	private static final String PROPERTY_ID = "YOUR_PROPERTY_ID";
	
	public static boolean loggedIn = false;
	public static String host = "http://www.futbolapi.example";
	public static int numNotifications = 0;
	
	public enum TrackerName {
		  APP_TRACKER,
		  GLOBAL_TRACKER,
		  ECOMMERCE_TRACKER,
		}
	public static int	GENERAL_TRACKER = 0;

	HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so that two threads can't both create a tracker for the same name. Each
	 * TrackerName gets its own tracker, but every one is built with the same PROPERTY_ID.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return trackers.get(trackerId);
	}
	
	public void onCreate() {
		  CustomApplication.context = getApplicationContext();
		  
		  SharedPreferences settings = getSharedPreferences("notifications", MODE_PRIVATE);
		  SharedPreferences.Editor editor = settings.edit();
		  
		  // All notification kinds are enabled by default
		  if (!settings.contains("resultNotifications")) {
			  editor.putBoolean("resultNotifications", true);
		  }
		  if (!settings.contains("commentNotifications")) {
			  editor.putBoolean("commentNotifications", true);
		  }
		  if (!settings.contains("startNotifications")) {
			  editor.putBoolean("startNotifications", true);
		  }
		  
		  editor.commit();
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getCustomAppContext() {
	    return CustomApplication.context;
	}
}
