/*
 * Holds one simultaneous-ring location, its address and whether answer confirmation is required,
 * built from JSON or from given values.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksSRPLocation {

	final public static String A_address = "address";
	final public static String A_answerConfirmationRequired = "answerConfirmationRequired";

	public boolean answerConfirmationRequired;
	public String address;
	
	public BroadWorksSRPLocation(JSONObject json) {
		address = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_address);
		answerConfirmationRequired  = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_answerConfirmationRequired,  false );
	}
	/**
	 * Takes the confirmation flag first, then the address number.
	 */
	public BroadWorksSRPLocation(boolean required, String number) {
		address = number;
		answerConfirmationRequired = required;
	}
}
