/*
 * Turns a JSON error reply into an IOException that carries a set of lowercase flag names, which
 * the is... methods test one name each. Outside callers get instances through createException,
 * since the constructor is protected. It returns null instead of throwing when the text is not an
 * object with an "error" string and a "flags" array.
 */
package com.alronia.challenge.common;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExceptionErrorFlags extends IOException {
	private static final long serialVersionUID = -1293874675069678423L;
	private HashSet<String> flags;
	
	public boolean isNameEmpty() { return flags.contains("name_empty"); }
	public boolean isNameBadWord() { return flags.contains("name_bad_word"); }
	public boolean isEmailInvalid() { return flags.contains("email_invalid"); }
	public boolean isEmailRegistered() { return flags.contains("email_registered"); }
	public boolean isDeviceTokenInvalid() { return flags.contains("device_token_invalid"); }
	public boolean isRideInvalid() { return flags.contains("ride_invalid"); }
	public boolean isConfirmationInvalid() { return flags.contains("confirmation_invalid"); }
	public boolean isTryAgain() { return flags.contains("try_again"); }
	public boolean isNoLocation() { return flags.contains("location_invalid"); }
	public boolean isLocationOutsideRange() { return flags.contains("location_outside_range"); }
	public boolean isOutsideRegion() { return flags.contains("outside_region"); }
	
	protected ExceptionErrorFlags(String error, HashSet<String> flags, Throwable throwable) {
		super(error, throwable);
		this.flags = flags;		
	}
	
	public static ExceptionErrorFlags createException(String json, Throwable throwable) {
		ExceptionErrorFlags exc = null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			String strError = jsonObj.getString("error");
			JSONArray json_flags = jsonObj.getJSONArray("flags");
			
			if(strError != null && json_flags != null){
				HashSet<String> flags = new HashSet<String>();
				for (int i = 0; i < json_flags.length(); i++) {
					String strFlag = json_flags.getString(i);
					// Lowercasing with Locale.ROOT makes names match the lowercase keys the
					// predicates test: for example, "EMAIL_INVALID" makes isEmailInvalid true. It
					// also avoids locale-specific case rules.
					strFlag = strFlag != null ? strFlag.toLowerCase(Locale.ROOT) : strFlag; 
					flags.add(strFlag);
				}
				
				exc = new ExceptionErrorFlags(strError, flags, throwable);
			}
		} catch (Exception ex) { }

		// exc is still null when parsing or any key lookup failed, so callers must check for null.
		return exc;
	}
}
