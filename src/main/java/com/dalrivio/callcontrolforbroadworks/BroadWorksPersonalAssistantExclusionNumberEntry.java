/*
 * Holds one Personal Assistant exclusion number with its description, built from JSON, from two
 * strings or empty.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksPersonalAssistantExclusionNumberEntry {

	//$Personal Assistant Exclusion entry XML:
	//		<exclusionNumber>
	//			<number>...</number>
	//			<description>...</description>
	//			<answerConfirmationRequired go:type="Boolean">false</answerConfirmationRequired>
	//		</exclusionNumber>

final public static String A_number = "number";
final public static String A_description = "description";

	public String description;
	public String number;
	/**
	 * None of the constructors sets this, so it stays false.
	 */
	public boolean answerConfirmationRequired;

	
	/**
	 * Reads only number and description from json.
	 */
	public BroadWorksPersonalAssistantExclusionNumberEntry(JSONObject json) {

		number = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_number);
		description = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_description);
	}
	
	/**
	 * Parameters come in the order number, then description.
	 */
	public BroadWorksPersonalAssistantExclusionNumberEntry(String number2, String description2) {
		description = description2;
		number = number2;
	}
	
	public BroadWorksPersonalAssistantExclusionNumberEntry(){
	}
	
}
