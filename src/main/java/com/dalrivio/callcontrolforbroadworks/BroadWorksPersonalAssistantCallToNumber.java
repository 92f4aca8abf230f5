/*
 * Represents one Personal Assistant call-to number, whose type decides where its number comes
 * from. Mobility reads mobilePhoneNumber and Alternate reads alternateNumberId. Primary takes the
 * number of the static BroadworksSettings.profile, or its extension when the number is null.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

/*
 $Personal Assistant AvailiableNumbers XML entry:
 Elements for Primary: none
 Elements for Mobility: <mobilePhoneNumber>
 Elements for Alternate: <alternateNumberId>
 <callToNumber>
 <mobilePhoneNumber>000-000-0000</mobilePhoneNumber> or <alternateNumberId>0</alternateNumberId>
 <type>Primary</type>	or <type>Alternate</type> or <type>Mobility</type>
 </callToNumber>
 */
public class BroadWorksPersonalAssistantCallToNumber {

	final public static String A_callToNumber = "callToNumber";
	final public static String A_mobilePhoneNumber = "mobilePhoneNumber";
	final public static String A_alternateNumberId = "alternateNumberId";
	final public static String A_type = "type";

	final public static String AV_type_Primary = "Primary";
	final public static String AV_type_Mobility = "Mobility";
	final public static String AV_type_Alternate = "Alternate";
	
	
	public String type; //Primary, Alternate, Mobility
	public String number; //Primary, Alternate, Mobility
	/**
	 * False on construction; BroadWorksPersonalAssistantAvailableCallToNumbers sets it from
	 * isCallToNumberAssigned.
	 */
	public boolean assigned;
 
	public BroadWorksPersonalAssistantCallToNumber(JSONObject json) {
		type = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_type);
		// A missing or unknown type leaves number null, so isCallToNumberAssigned never matches
		// such an entry as the candidate.
		if (type != null) {
			if (type.equals("Mobility")) {
				number = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_mobilePhoneNumber);
			} else if (type.equals("Alternate")) {
				number = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_alternateNumberId);
			} else if (type.equals("Primary")) {
				// E.g. a profile with a null number and extension 700 gives number 700; with no
				// profile the number stays null.
				if (BroadworksSettings.profile != null) {
					if (BroadworksSettings.profile.number != null)
						number = BroadworksSettings.profile.number;
					else if (BroadworksSettings.profile.extension != null)
						number = BroadworksSettings.profile.extension;
				}
			} 
		}
	}
	@Override
	public String toString() {

		return "type" +": " + type +" ("+number+")";
	}
}
