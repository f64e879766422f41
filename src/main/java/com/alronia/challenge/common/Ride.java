/*
 * Holds one ride read from a JSON object, with the English name and summary replaced by the German
 * ones when the app language is German.
 */
package com.alronia.challenge.common;

import com.alronia.challenge.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent one ride
 *
 */
public class Ride {
	private long id = -1;
	private long order = -1;
	private String name = "";
	private String summary = "";
	private double totalForce = 0;
	private long totalInversions = 0;
	private long totalDistance = 0;
    private double latitude = 0;
    private double longitude = 0;
    
    public Ride(JSONObject json) {
    	try {
    		id = json.getLong("id");
    		name = json.getJSONObject("name").getString("en");
    		summary = json.getJSONObject("summary").getString("en");
    		// A missing "de" entry throws here and marks the whole ride invalid, even when the
    		// English text is present.
    		if(MyApplication.isLanguageGerman()) {
    			name = json.getJSONObject("name").getString("de");
    			summary = json.getJSONObject("summary").getString("de");
    		}
    		totalInversions = json.getLong("total_inversions");
    		totalDistance = json.getLong("total_distance");
    		totalForce = json.getDouble("total_force");
    		latitude = json.getDouble("code_latitude");
    		longitude = json.getDouble("code_longitude");
    		order = json.getLong("order");
    	}
    	catch (JSONException e) {
			// Fields read before the failing key keep their values, so an id of -1 only marks the
			// ride as unusable. Rides drops such rides by keeping only ids >= 0.
			id = -1;
		}
    }
	
	public long getId() {
		return id;
	}
	
	public long getOrder() {
		return order;
	}
	
	public String getName() {
		return name;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public long getTotalInversions() {
		return totalInversions;
	}

	public long getTotalDistance() {
		return totalDistance;
	}
	
    public double getLatitude() { 
        return latitude; 
    }
    
    public double getLongitude() { 
        return longitude; 
    }
    
	public double getForce() {
		return totalForce;
	}
}
