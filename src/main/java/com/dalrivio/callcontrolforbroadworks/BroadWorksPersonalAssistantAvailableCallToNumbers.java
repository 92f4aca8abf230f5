/*
 * Builds the list of call-to numbers a user may choose for Personal Assistant and marks which of
 * them are already configured. Each callToNumber element, given as one object or an array, becomes
 * a BroadWorksPersonalAssistantCallToNumber. Its assigned flag comes from
 * BroadworksSettings.getInstance().mPersonalAssistant.isCallToNumberAssigned, so
 * mPersonalAssistant must be set before this constructor runs.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksPersonalAssistantAvailableCallToNumbers {

	//$Personal Assistant AvailiableNumbers XML:
	//<PersonalAssistantAvailableCallToNumbers go:type="com.broadsoft.xsi.core.services.personalassistantpresencesettings.PersonalAssistantAvailableCallToNumbers">
	//	<callToNumber>
	//		<mobilePhoneNumber>...</mobilePhoneNumber>
	//		<type>Mobility</type>
	//	</callToNumber>
	//	<callToNumber>
	//		<type>Primary</type>
	//	</callToNumber>
	//	<callToNumber>
	//		<alternateNumberId>...</alternateNumberId>
	//		<type>Alternate</type>
	//	</callToNumber>
	//</PersonalAssistantAvailableCallToNumbers>

	final public static String A_PersonalAssistantAvailableCallToNumbers = "PersonalAssistantAvailableCallToNumbers";
	/**
	 * Holds the same key value as A_PersonalAssistantAvailableCallToNumbers.
	 */
	final public static String kPersonalAssistantAvailableCallToNumbers = "PersonalAssistantAvailableCallToNumbers";
	String TAG = "ccbw.BroadWorksPersonalAssistantAvailableCallToNumbers";

	/**
	 * Empty but not null when json is null or has no callToNumber element.
	 */
	ArrayList<BroadWorksPersonalAssistantCallToNumber> availableCallToNumbers;

	public BroadWorksPersonalAssistantAvailableCallToNumbers(JSONObject json) {
		availableCallToNumbers = new ArrayList<BroadWorksPersonalAssistantCallToNumber>();
		BroadWorksPersonalAssistantCallToNumber numberEntry;
		if (json != null) {
			Log.d(TAG, "BroadWorksPersonalAssistantAvailableCallToNumbers(), json: " +json.toString());
			Object objectOrArray = json.optJSONObject(BroadWorksPersonalAssistantCallToNumber.A_callToNumber);
			if (objectOrArray == null) {
				objectOrArray = json.optJSONArray(BroadWorksPersonalAssistantCallToNumber.A_callToNumber);
			}
			if (objectOrArray != null) {
				JSONArray jsonArray;
				if (objectOrArray instanceof JSONArray) {
					jsonArray = (JSONArray) objectOrArray;
				} else {
					// A single callToNumber object is wrapped so one loop covers both shapes.
					jsonArray = new JSONArray();
					jsonArray.put(objectOrArray);
				}

				for(int i =0; i < jsonArray.length(); i++) {
					numberEntry = new BroadWorksPersonalAssistantCallToNumber( jsonArray.optJSONObject(i));
					// Each entry is checked against the stored settings; if mPersonalAssistant is
					// null this call throws.
					numberEntry.assigned = BroadworksSettings.getInstance().mPersonalAssistant.isCallToNumberAssigned(numberEntry);
					availableCallToNumbers.add(numberEntry);
				}
			}
		} else {
			Log.d(TAG, "BroadWorksPersonalAssistantAvailableCallToNumbers() with empty json ");
		}
	}
}
