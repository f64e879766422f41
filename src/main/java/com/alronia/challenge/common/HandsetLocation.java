package com.alronia.challenge.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Handles update from the Handset location APIs.
 */
public class HandsetLocation implements LocationListener {
	/**
	 * All state is static. The instance exists only to be passed to the location manager as its
	 * LocationListener, so removeUpdates can match it.
	 */
	private static HandsetLocation instance = new HandsetLocation();
	private static LocationManager locationManager;
	private static Context currentContext = null;
	private static Location currentLocation = null;
	private static EventSourceSimple locationChanged = new EventSourceSimple();

	private HandsetLocation() {}

	/**
	 * Get the singleton instance.
	 */
	public static HandsetLocation getInstance() {
		return instance;
	}

	/**
	 * Get the current location.
	 * @return Returns the current location or null if location services not running.
	 */
	public static Location getLocation() {
		return !isRunning() ? null : currentLocation;
	}

	/**
	 * Check if the GPS feature is enabled.
	 * @return True when enabled, false otherwise.
	 */
	public static boolean isGpsEnabled() {
		// Returns true while no manager is held, before Register and after stop. Only a running
		// listener can report GPS as off.
		return locationManager == null ? true : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Update current location and raise the location changed event.
	 * @param location Current location.
	 */
	private static void setLocation(Location location) {
		// The event is raised even for a null location, so listeners must handle null after a
		// stop.
		currentLocation = location;
		locationChanged.raise(getInstance());
	}

	/**
	 * Register as a listener to location events. Automatically starts location listener.
	 * @param context The caller's context, typically you would pass an activity.
	 */
	public static void Register(Context context) {
		// Only a different context restarts listening. Registering the same context again does
		// nothing.
		if(currentContext != context) {
			stop();
			currentContext = context;
			start();
		}
	}

	/**
	 * Unregister location listener. Location listening stops immediately.
	 * @param context The caller's context.
	 */
	public static void Unregister(Context context) {
		// Clears the context whatever context is passed in, so this stops listening started from
		// any other context too.
		currentContext = null;
		stop();
	}

	/**
	 * Adds an event listener for the location changed events. This event is raised every n meters or seconds depending on the APIs.
	 * You would typically unregister your event before your activity is unloaded (paused, stopped or destroyed).
	 * @param listener Delegate to handle event.
	 */
	public static void addLocationChangedEvent(EventListenerSimple listener) {
		locationChanged.addListener(listener);
	}

	/**
	 * Remove an event listener for the location changed event.
	 * @param listener Delegate to remove.
	 */
	public static void removeLocationChangedEvent(EventListenerSimple listener) {
		locationChanged.removeListener(listener);
	}

	/**
	 * Start location listening.
	 */
	private static void start() {
		// With no context nothing starts, and isRunning stays false.
		if (currentContext != null) {
			// Stop previous instance of the listener.
			stop();

			locationManager = (LocationManager) currentContext.getSystemService(Context.LOCATION_SERVICE);
			if(locationManager != null) {
				// Requests GPS updates no more often than every 5 minutes (1000 * 60 * 5 = 300000
				// ms) and 100 metres of movement.
				Integer updateRateMilliseconds = 1000 * 60 * 5;
				Integer updateRateDistanceMeters = 100;
				// Removing first keeps the single listener instance from being registered twice
				// with this manager.
				locationManager.removeUpdates(getInstance());
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateRateMilliseconds, updateRateDistanceMeters, getInstance());
			}
		}
	}

	/**
	 * Stop location listening.
	 */
	private static void stop() {
		if (locationManager != null) {
			locationManager.removeUpdates(getInstance());

			locationManager = null;
		}
		// Every stop clears the location and raises the changed event, including the stop done on
		// each restart.
		setLocation(null);
	}

	public static boolean isRunning() { return locationManager != null; }

	/**
	 * Handler for new location updates. Update current location and raise the location changed event.
	 * @param location New location.
	 */
	@Override
	public void onLocationChanged(Location location) {
		setLocation(location);
	}

	/*
	 * Not currently implemented.
	 */ 
	@Override
	public void onProviderDisabled(String provider) { }

	/*
	 * Not currently implemented.
	 */ 
	@Override
	public void onProviderEnabled(String provider) { }

	/**
	 * Not currently implemented.
	 */ 
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
}
