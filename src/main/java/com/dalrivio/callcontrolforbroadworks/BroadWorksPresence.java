/*
 * Carries a user's presence state, optional expiration time and error text, loaded either from a
 * JSON settings object or from a database row. The two constructors fill different fields. JSON
 * sets presence, enableExpirationTime and expirationTime and leaves error null. The cursor sets
 * presence, expirationTime and error and leaves enableExpirationTime false.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.database.Cursor;

import org.json.JSONObject;

public class BroadWorksPresence {

	final public static String A_presence  = "presence";
	final public static String A_enableExpirationTime = "enableExpirationTime";
	final public static String A_expirationTime = "expirationTime";
	final public static String A_attendantNumber = "attendantNumber";
	final public static String A_error  = "error";

	
	/**
	 * Error text constant kept beside the presence values below.
	 */
	final public static String AV_PA_Not_assigned = "User is not assigned the Personal Assistant service";
	
	/**
	 * Presence values named for the presence field.
	 */
	final public static String AV_None = "None";
	final public static String AV_Out_of_the_Office = "Out Of Office";
	final public static String AV_Meeting = "Meeting";
	final public static String AV_Vacation = "Vacation";
	final public static String AV_Training = "Training";
	final public static String AV_Business_Trip = "Business Trip";

	final public static String AV_Lunch = "Lunch";
	final public static String AV_Gone_for_the_Day = "Gone for the Day";
	final public static String AV_Unavailable = "Unavailable";

	final public static String AV_Temporarily_Out = "Temporarily Out";

	
	String presence;
	boolean enableExpirationTime;
	String expirationTime;
	String error;
	
	public BroadWorksPresence(JSONObject json) {
		enableExpirationTime = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json,A_enableExpirationTime,  false);
		presence = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_presence);
		expirationTime= BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_expirationTime);
	}

	/**
	 * The cursor must be positioned on a row whose columns are named after the A_presence,
	 * A_expirationTime and A_error keys.
	 */
	public BroadWorksPresence(Cursor cursor) {
		presence = cursor.getString(cursor.getColumnIndex(BroadWorksPresence.A_presence));
		expirationTime = cursor.getString(cursor.getColumnIndex(BroadWorksPresence.A_expirationTime));
		error = cursor.getString(cursor.getColumnIndex(BroadWorksPresence.A_error));
		// An empty stored expirationTime is turned into null, so callers see a single form for no
		// expiration.
		if (expirationTime != null && expirationTime.length() == 0) {
			expirationTime = null;
		}
	}
	@Override
	public String toString() {

				// The error field is not included.
				String returnString = "presence" +": " + presence ;
		returnString =returnString + ", enableExpirationTime" +": " + enableExpirationTime + " ("+expirationTime+")";
		return returnString;
	}

}
