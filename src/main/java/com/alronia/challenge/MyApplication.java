package com.alronia.challenge;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class MyApplication extends Application {
	
	private static final String GOOGLE_TRACKING_ID = "UA-00000000-0";
	
	private static Context context;
	private static Tracker appTracker = null;
	
	 @Override
	 public void onCreate() {
	        super.onCreate();
	        MyApplication.context = getApplicationContext();
	    }

	    public static Context getAppContext() {
	        return MyApplication.context;
	    }
	    
	    public synchronized static Tracker getAppTracker() {
	    	if (appTracker == null)
	    		appTracker = GoogleAnalytics.getInstance(MyApplication.getAppContext()).newTracker(GOOGLE_TRACKING_ID);
	    	return appTracker;
	    }
	    
	    public static void SendTrackerScreen(String screen) {
	    	if ((screen == null) || screen.isEmpty())
	    		return;
	    	
	    	// Send a screen view.
	    	// Set screen name.
	    	Tracker t = MyApplication.getAppTracker();
	    	t.setScreenName(String.format("/%s", screen));
	    	t.send(new HitBuilders.AppViewBuilder().build());
	    }
	    
	    /**
	     * Work out the currently set locale as defined on the system
	     * @return The Locale that the user has defined
	     */
	    public static Locale currentLocale() {
	    	Configuration config = getAppContext().getResources().getConfiguration();
	    	return config == null ? null : config.locale;
	    }
	    
	    /**
	     * Get the current locale as a String
	     * @return The String representation of the locale
	     */
	    public static String currentLocaleString() {
	    	Locale locale = currentLocale();
	    	return locale == null ? "" : locale.toString();
	    }
	    
	    /**
	     * Find out if the user language is German
	     * @return true if the language is German
	     */
	    public static boolean isLanguageGerman() {
	    	Locale locale = currentLocale();
	    	return locale == null ? false : locale.getLanguage().toLowerCase().contains("de");
	    }
}
