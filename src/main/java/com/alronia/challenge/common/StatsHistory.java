package com.alronia.challenge.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.alronia.challenge.MyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton object which keeps the users checking history for all rides in the park.
 */
public class StatsHistory {
	private static StatsHistory instance = null;
	private static final String PREFS_NAME = "statsHistory.Preferences";
	private static final String STATS_JSON_NAME = "stats.json";
	private SharedPreferences sharedPreferences;
	private String jsonStats = "";
	/**
	 * Maps each year to a map from ride id string to check-in count.
	 */
	private HashMap<Long, HashMap<String,Long>> history;
	
	/**
	 * Builds the history from the JSON string saved in private shared preferences.
	 */
	public StatsHistory() 
	{
		history = new HashMap<Long, HashMap<String, Long>>();
		sharedPreferences = MyApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		loadState();
	}
	
	private void loadState() {
		
		 synchronized (this) {
			 jsonStats = sharedPreferences.getString(STATS_JSON_NAME, "");
		 }
		 
		 // save is false, so loading never writes the stored string back.
		 loadFromJSON(jsonStats, false);
	}
	
	/**
	 * Load the history stats from the json string.
	 * @param json json encoded stats string.
	 * @param save Save to local storage when true. False just updates from a read state operation.
	 */
	public void loadFromJSON(String json, boolean save) {
		 // The string is parsed before saving. If parsing fails, the parser resets jsonStats, so
		 // an empty string is saved. Years parsed before the error stay in the history.
		 synchronized (this) {
			 jsonStats = json; // Updating within synchronized block.
			 createHashMapFromJson();
			 
			 if(save) {
				 try {
					 SharedPreferences.Editor editor = sharedPreferences.edit();
					 editor.putString(STATS_JSON_NAME, jsonStats);
					 // commit writes synchronously. Failures are ignored and the in-memory history
					 // is still updated.
					 editor.commit();
				 }
				 catch(Exception e) { }
			 }
		 }
	}
	
	/**
	 * Get the list of years where stats exist.
	 * @return List of year values.
	 */
	public ArrayList<Long> getAvailableYears() {
		ArrayList<Long> result = null;
		 synchronized (this) {
			 try { 
				 result = new ArrayList<Long>(history.keySet());
				 
				 // Years are sorted in ascending order.
				 Collections.sort(result, new Comparator<Long>() {
				        @Override
				        public int compare(Long lhs, Long rhs) {
				        	// Nulls sort first.
				            return lhs == null && rhs == null ? 0 : lhs == null ? -1  
				                    : rhs == null ? 1 : lhs.compareTo(rhs);
				        }
				    });
			 } catch (Exception e) { 
				 result = new ArrayList<Long>(); 
			 }
		 }
		 
		return result;
	}
	
	/**
	 * Get the check-in counts per ride for a year.
	 * @param year Year to look up.
	 * @return Map of ride id to check-in count, or null if none.
	 */
	public HashMap<String, Long> getYear(Long year) {
		 // Returns the stored inner map itself, so changes made by the caller alter the history.
		 HashMap<String, Long> result = null;
		 synchronized (this) {
			 try { result = history.get(year); } catch (Exception e) { result = null; }
		 }
		return result;
	}
	
	/**
	 * Expects {"grouped_check_ins": {"Y": {"12": 3}}}, where Y is a year number. This gives year
	 * Y, ride "12", 3 check-ins. The history is replaced before parsing starts.
	 */
	private void createHashMapFromJson() {   
		try
		{		
			history = new HashMap<Long, HashMap<String, Long>>();

			if(jsonStats != null && !jsonStats.isEmpty()) {
				JSONObject jsonObj =  new JSONObject(jsonStats);
				JSONObject groups = jsonObj.getJSONObject("grouped_check_ins");
				Iterator<?> itGrp = groups.keys();
				while(itGrp.hasNext()) 
				{
					String year = (String)itGrp.next();
					Long yearNumber =  Long.parseLong(year); 
					JSONObject chk = (JSONObject)groups.get(year);                
					HashMap<String,Long> item = new HashMap<String,Long>();

					Iterator<?> it = chk.keys();
					while (it.hasNext()) {
						String rideId = (String)it.next();
						Long count = Long.valueOf(chk.getLong(rideId));
						item.put(rideId,count);
					}
					history.put(yearNumber, item);  
				}
			}
			else {
				// Null or empty input leaves an empty history and an empty string.
				jsonStats = "";
			}
		}
	   	catch (JSONException e)
	   	{
	   		jsonStats = "";
	   	}
	}
	
	public static StatsHistory getInstance() 
	{
		if(instance == null) {
			try {
				instance = new StatsHistory();
			} catch (Exception e) {
				instance = null;
			}
		}

		return instance;
	}
}
