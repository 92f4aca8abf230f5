/*
 * Parses a Personal Assistant exclusion list JSON object into a list of
 * BroadWorksPersonalAssistantExclusionNumberEntry objects. The constructor looks for the
 * exclusionNumber element directly in the object it is given. It accepts one object or an array
 * and builds one entry per element, in order.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksPersonalAssistantExclusionNumberList {

	//$Personal Assistant Exclusion List XML:
	//	<PersonalAssistantExclusionNumberList go:type="com.broadsoft.xsi.core.services.personalassistant.cache.PersonalAssistantExclusionNumberList">
	//		<AccessDevices>
	//			<accessDevice>
	//				<deviceType>...</deviceType>
	//				<deviceLevel>...</deviceLevel>
	//				<deviceName>...</deviceName>
	//				<lineport>...</lineport>
	//			</accessDevice>
	//		</AccessDevices>
	//		<PersonalAssistantExclusionNumberEntry>
	//			<exclusionNumber>
	//				<number>...</number>
	//				<description>...</description>
	//				<answerConfirmationRequired go:type="Boolean">false</answerConfirmationRequired>
	//			</exclusionNumber>
	final public static String A_AccessDevices = "AccessDevices";
	final public static String A_accessDevice = "accessDevice";
	
	final public static String A_PersonalAssistantExclusionNumberEntry =  "PersonalAssistantExclusionNumberEntry";
	final public static String A_exclusionNumber ="exclusionNumber";
	
	/**
	 * Empty but not null when no exclusionNumber element is present.
	 */
	ArrayList<BroadWorksPersonalAssistantExclusionNumberEntry> exclusionNumberList;
	final public static String kExclusionNumberList =  "PersonalAssistantExclusionNumberList";

	public BroadWorksPersonalAssistantExclusionNumberList(JSONObject json) {
		exclusionNumberList = new ArrayList<BroadWorksPersonalAssistantExclusionNumberEntry>();
		BroadWorksPersonalAssistantExclusionNumberEntry numberEntry;
		// json must not be null and must hold exclusionNumber itself; passing the object one level
		// up, as in the sample where exclusionNumber sits under
		// PersonalAssistantExclusionNumberEntry, gives an empty list.
		Object objectOrArray = json.optJSONObject(A_exclusionNumber);
		if (objectOrArray == null) {
			objectOrArray = json.optJSONArray(A_exclusionNumber);
		}
		if (objectOrArray != null) {
			JSONArray jsonArray;
			if (objectOrArray instanceof JSONArray) {
				jsonArray = (JSONArray) objectOrArray;
			} else {
				// A single exclusionNumber object is wrapped, so one object gives one entry and an
				// array of three gives three.
				jsonArray = new JSONArray();
				jsonArray.put(objectOrArray);
			}

			for(int i =0; i < jsonArray.length(); i++) {
				numberEntry = new BroadWorksPersonalAssistantExclusionNumberEntry( jsonArray.optJSONObject(i));
				exclusionNumberList.add(numberEntry);
			}
		}
	}
}
