package com.alronia.challenge.common;

import android.content.Context;

import com.alronia.challenge.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton object which holds the rides of heide park, read from a list of 
 * json encoded strings.
 *
 */
public class Rides	 {
	/**
	 * Created on the first getInstance call. If the asset cannot be read it stays null, and each
	 * later call tries again.
	 */
	private static Rides instance = null;
	private HashMap<Long, Ride> rides;
	private Long nextRideId = null;
	private EventSourceSimple eventNextRideChanged = new EventSourceSimple();

	private Rides(Context context) throws IOException , JSONException {
		this.rides = new HashMap<Long, Ride>();
		int size = 0;
		String json = "";

		InputStream is = context.getAssets().open("list-rides.json");
		size = is.available();

		byte[] buffer = new byte[size];

		is.read(buffer);
		is.close();

		json = new String(buffer, "UTF-8");

		JSONArray jsonRides = new JSONArray(json);
		for(int i = 0; i < jsonRides.length(); i++) 
		{
			JSONObject jsonRide = jsonRides.getJSONObject(i);

			Ride ride = new Ride(jsonRide);
			// Rides with a negative id are dropped. If the file has a duplicate id, the later
			// entry replaces the earlier one.
			if(ride != null && ride.getId() >= 0) {
				rides.put(Long.valueOf(ride.getId()), ride);	
			}				
		}
	}

	/**
	 * Get the ride instance for the specified id.
	 * @param id Id for the ride.
	 * @return Ride object requested or null if not found.
	 */
	public Ride getRide(long id) {
		 synchronized (this) {
		        return rides.get(Long.valueOf(id));
		 } 
	}
	
	/**
	 * Returns a new list on each call, sorted by ascending order value.
	 */
	public ArrayList<Ride> getRidesList() {
		ArrayList<Ride> list = new ArrayList<Ride>(rides.values());
		Collections.sort(list, new Comparator<Ride>() {
			@Override
			public int compare(Ride lhs, Ride rhs) {
				long lhsVal = lhs.getOrder();
				long rhsVal = rhs.getOrder();
				// For example, orders 3 and 7 give -4, so the ride with order 3 comes first.
				return (int)(lhsVal - rhsVal);
			}
		});

		return list;
	}
	
	/**
	 * Get the ride instance for the specified id.
	 * @param strId Id for the ride as a string.
	 * @return Ride object requested or null if not found.
	 */
	public Ride getRide(String strId) {
		// Returns null both for a non-numeric string and for an unknown id.
		Ride ride = null;
		long rideId = 0;

		try {
			rideId = Long.parseLong(strId);
		} catch(NumberFormatException e){ return ride; }
		
		synchronized (this) {
			ride = rides.get(Long.valueOf(rideId));
		}
		
		return ride;
	}
	
	public Ride getNextRide() {
		Ride ride = null;
		 synchronized (this) {
			 if (nextRideId != null) {
				 ride = rides.get(Long.valueOf(nextRideId)); 
			 }
		 }
		return ride;
	}

	/**
	 * A negative next ride id means outside the region, not a ride. getNextRide returns null in
	 * that case because no stored ride has a negative id.
	 */
	public boolean isNextRideOutsideRegion() {
		boolean returnVal = false;
		 synchronized (this) {
			 returnVal = nextRideId != null && nextRideId < 0;
		 }
		return returnVal;
	}

	public void setNextRideId(Long id) {
		// The event is raised outside the lock, and only when the id actually changes. Setting
		// null twice raises the event once.
		boolean raiseEvent = false;
		 synchronized (this) {
			 if (id == null) { 
				 if(nextRideId != null) { 
					 nextRideId = null;
					 raiseEvent = true;
				 }
			 } else if(!id.equals(nextRideId)) { 
				 nextRideId = id;
				 raiseEvent = true;
			 }
		 }
		 
		 if(raiseEvent) {
			 eventNextRideChanged.raise(this);
		 }
	}

	public void addNextRideChangedListener(EventListenerSimple listener) {
		eventNextRideChanged.addListener(listener);
	}

	public void removeNextRideChangedListener(EventListenerSimple listener) {
		eventNextRideChanged.removeListener(listener);
	}
	
	public static Rides getInstance() 
	{
		if(instance == null) {
			try {
				instance = new Rides(MyApplication.getAppContext());
			} catch (Exception e) {
				instance = null;
			}
		}

		return instance;
	}

}
