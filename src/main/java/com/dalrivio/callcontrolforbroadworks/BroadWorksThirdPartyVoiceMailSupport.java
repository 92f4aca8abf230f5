/*
 * Holds Third Party Voice Mail Support settings: the active flag, four redirect-to-voice-mail
 * conditions and the no-answer ring count, all read from JSON through the BroadworksSettings
 * BadgerFish helpers.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksThirdPartyVoiceMailSupport {

	final public static String A_ThirdPartyVoiceMailSupport = "ThirdPartyVoiceMailSupport";
	final public static String A_active = "active";
	final public static String A_alwaysRedirectToVoiceMail = "alwaysRedirectToVoiceMail";
	final public static String A_busyRedirectToVoiceMail = "busyRedirectToVoiceMail";
	final public static String A_noAnswerRedirectToVoiceMail = "noAnswerRedirectToVoiceMail";
	final public static String A_outOfPrimaryZoneRedirectToVoiceMail = "outOfPrimaryZoneRedirectToVoiceMail";
	final public static String A_noAnswerNumberOfRings = "noAnswerNumberOfRings";

	String TAG = "ccbw.BroadWorksThirdPartyVoiceMailSupport";
	/**
	 * All fields keep their Java defaults, false and 0, when the constructor is given a null json.
	 */
	public boolean active;
	public boolean alwaysRedirectToVoiceMail;
	public boolean busyRedirectToVoiceMail;
	public boolean noAnswerRedirectToVoiceMail;
	public boolean outOfPrimaryZoneRedirectToVoiceMail;
	public int noAnswerNumberOfRings;
	
	
	public BroadWorksThirdPartyVoiceMailSupport(JSONObject json) {
		// A null json is accepted here and only skips parsing.
		if (json != null) {
			Log.d(TAG, "BroadWorksThirdPartyVoiceMailSupport(), json: " +json.toString());
			active = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_active,  false);
			// Read with the int helper and no fallback argument, while the boolean reads pass
			// false.
			noAnswerNumberOfRings = BroadworksSettings.getInstance().getBadgerFishIntIn(json, A_noAnswerNumberOfRings);
			alwaysRedirectToVoiceMail  = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_alwaysRedirectToVoiceMail,  false);
			busyRedirectToVoiceMail  = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_busyRedirectToVoiceMail,  false);
			noAnswerRedirectToVoiceMail  = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_noAnswerRedirectToVoiceMail,  false);
			outOfPrimaryZoneRedirectToVoiceMail  = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_outOfPrimaryZoneRedirectToVoiceMail,  false);
		}
	}
	@Override
	public String toString() {
				// Reports every field except outOfPrimaryZoneRedirectToVoiceMail.
				String returnString = "active" +": " + active ;
		returnString =returnString + ", alwaysRedirectToVoiceMail" +": " + alwaysRedirectToVoiceMail ;
		returnString =returnString + ", busyRedirectToVoiceMail" +": " + busyRedirectToVoiceMail ;
		returnString =returnString + ", noAnswerRedirectToVoiceMail" +": " + noAnswerRedirectToVoiceMail ;
		returnString =returnString + ", noAnswerNumberOfRings" +": " + noAnswerNumberOfRings ;
		return returnString;
	}

	
}
