/*
 * Holds a user's Personal Assistant presence settings parsed from JSON and answers whether a given
 * call-to number is among the configured ones. The constructor copies presence, expiration,
 * attendant and ring-splash values through the BroadworksSettings BadgerFish helpers. It also
 * turns the callToNumberList child, with one callToNumber object or an array of them, into
 * BroadWorksPersonalAssistantCallToNumber entries. isCallToNumberAssigned compares a candidate
 * entry against that list, and BroadWorksPersonalAssistantAvailableCallToNumbers calls it on the
 * instance held in BroadworksSettings.mPersonalAssistant.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksPersonalAssistant {

	/**
	 * JSON keys of the PersonalAssistant object, matching the element names in the sample inside
	 * the constructor.
	 */
	final public static String A_presence  = "presence";
	final public static String A_enableExpirationTime = "enableExpirationTime";
	final public static String A_expirationTime = "expirationTime";
	final public static String A_enableTransferToAttendant = "enableTransferToAttendant";
	final public static String A_attendantNumber = "attendantNumber";
	final public static String A_callToNumberList = "callToNumberList";
	final public static String A_ringSplash = "ringSplash";

	String TAG = "ccbw.BroadWorksPersonalAssistant";
	public String presence;
	public boolean enableExpirationTime;
	public String expirationTime;

	public boolean enableTransferToAttendant;
	public String attendantNumber;

	public boolean ringSplash;
	/**
	 * Null when the JSON had no object-valued callToNumberList; empty when that object held no
	 * callToNumber.
	 */
	public ArrayList<BroadWorksPersonalAssistantCallToNumber> callToNumberList;

	public BroadWorksPersonalAssistant(JSONObject json) {
		//<PersonalAssistant go:type="com.broadsoft.xsi.core.services.personalassistantpresencesettings.PersonalAssistantPresenceSettings">
		//	<presence>busy</presence>
		//	<expirationTime>
		//		<year>2016</year>
		//		<month>9</month>
		//		<day>4</day>
		//		<hour>20</hour>
		//		<minute>52</minute>
		//		<second>0</second>
		//	</expirationTime>
		//	<enableExpirationTime go:type="Boolean">false</enableExpirationTime>
		//	<enableTransferToAttendant go:type="Boolean">true</enableTransferToAttendant>
		//	<attendantNumber>700</attendantNumber>
		//	<ringSplash go:type="Boolean">false</ringSplash>
		//	<callToNumberList>
		//		<callToNumber>
		//			<type>Primary</type>
		//		</callToNumber>
		//		<callToNumber>
		//			<type>Alternate</type>
		//		</callToNumber>
		//	</callToNumberList>
		//</PersonalAssistant>
		BroadworksSettings synced = BroadworksSettings.getInstance();
		// json must not be null, since optJSONObject is called on it below; the boolean reads pass
		// false as their fallback argument, the string reads pass none.
		enableTransferToAttendant = synced.getBadgerFishBooleanIn(json, A_enableTransferToAttendant,  false);
		enableExpirationTime = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json,A_enableExpirationTime,  false);
		presence = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_presence);
		attendantNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_attendantNumber);
		expirationTime= BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_expirationTime);
		ringSplash = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_ringSplash,  false);


		// The list is created only inside this branch, which is why it stays null when
		// callToNumberList is missing or not an object.
		JSONObject object = (json.optJSONObject("callToNumberList"));
		if (object!=null) {
			callToNumberList = new ArrayList<BroadWorksPersonalAssistantCallToNumber>();
			// the element is either a single object or an array of objects
			Object objectOrArray = object.optJSONObject(BroadWorksPersonalAssistantCallToNumber.A_callToNumber);
			if (objectOrArray == null) {
				objectOrArray = object.optJSONArray(BroadWorksPersonalAssistantCallToNumber.A_callToNumber);
			}
			if (objectOrArray != null) {
				JSONArray jsonArray;
				if (objectOrArray instanceof JSONArray) {
					jsonArray = (JSONArray) objectOrArray;
				} else {
					// A lone callToNumber object is wrapped so the loop below treats it as a
					// one-element array.
					jsonArray = new JSONArray();
					jsonArray.put(objectOrArray);
				}

				for(int i =0; i < jsonArray.length(); i++) {
					// Each entry fills its number from its type as it is built, so a Primary entry
					// takes the profile number current at this moment.
					callToNumberList.add(new BroadWorksPersonalAssistantCallToNumber(jsonArray.optJSONObject(i)));
				}
			}

		}
	}
	public boolean isCallToNumberAssigned(BroadWorksPersonalAssistantCallToNumber callToNumberEntry) {
		//<PersonalAssistantAvailableCallToNumbers go:type="com.broadsoft.xsi.core.services.personalassistantpresencesettings.PersonalAssistantAvailableCallToNumbers">
		//	<callToNumber>
		//		<mobilePhoneNumber>...</mobilePhoneNumber>	 or <alternateNumberId>...</alternateNumberId> primary, use user profile
		//		<type>Mobility</type>							 or <type>Alternate</type> or <type>Primary</type>
		//	</callToNumber>
		//	<callToNumber>
		//		<mobilePhoneNumber>...</mobilePhoneNumber>
		//		<type>Mobility</type>
		//	</callToNumber>
		//	<callToNumber>
		//		<alternateNumberId>...</alternateNumberId>
		//		<type>Alternate</type>
		//	</callToNumber>
		//	<callToNumber>
		//		<type>Primary</type>
		//	</callToNumber>
		//</PersonalAssistantAvailableCallToNumbers>
		Log.d(TAG, "isCallToNumberAssigned(), callToNumber: " + callToNumberEntry.toString());
		// callToNumberEntry and its type must not be null, since toString and type.equals are
		// called on them.
		boolean returnValue = false;
		
		if ((callToNumberList != null)&&(callToNumberList.size() > 0)) {
			// The !returnValue test ends the scan at the first match.
			for (int i =0; i < callToNumberList.size() && !returnValue; i++) {
				Log.d(TAG, "isCallToNumberAssigned(), callToNumberList("+ i +"): " +callToNumberList.get(i).toString());
				// A match needs an equal type and an equal, non-null number on the candidate, e.g.
				// candidate Alternate(2) matches a listed Alternate(2) but not Alternate(3) or
				// Primary(2); a candidate with a null number never matches.
				returnValue =  callToNumberEntry.type.equals(callToNumberList.get(i).type) && 
						(callToNumberEntry.number != null) && 
						callToNumberEntry.number.equals(callToNumberList.get(i).number);

			}
		}
		else
			Log.d(TAG, "isCallToNumberAssigned(), callToNumberList is empty");
		return returnValue;
	}

	@Override
	public String toString() {

		// Appends each call-to entry as type(number) after the presence, expiration and attendant
		// parts; nothing is appended when the list is null.
		String returnString = "presence" +": " + presence ;
		returnString =returnString + ", enableExpirationTime" +": " + enableExpirationTime + " ("+expirationTime+")";
		returnString =returnString + ", enableTransferToAttendant" +": " + enableTransferToAttendant + " (" + attendantNumber +")";

		if (callToNumberList != null) {
			for(int i=0; i < callToNumberList.size(); i++) {
				returnString =returnString + ", " + callToNumberList.get(i).type+"("+callToNumberList.get(i).number+")";
			}
		}
		return returnString;
	}
}
