/*
 * Parses Simultaneous Ring settings from JSON: the active flag, the incomingCalls mode and the
 * list of ring locations. The locations sit two levels down, under simRingLocations and then
 * simRingLocation. The inner element may be one object or an array, and each element becomes a
 * BroadWorksSRPLocation.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksSRP {

	//	$SRP XML:
	//			<SimultaneousRing active="true">
	//				<incomingCalls>Ring for all Incoming Calls</incomingCalls>
	//				<simRingLocations>
	//					<simRingLocation>
	//						<address>1234</address>
	//						<answerConfirmationRequired go:type="Boolean">false</answerConfirmationRequired>
	//					</simRingLocation>
	//				</simRingLocations>
	final public static String A_simRingLocations = "simRingLocations";
	final public static String A_simRingLocation = "simRingLocation";
	final public static String A_incomingCalls = "incomingCalls";

	/**
	 * The two incomingCalls modes named here; the field itself is stored as read.
	 */
	final public static String AV_incomingCalls_Do_not_Ring_if_on_a_Call = "Do not Ring if on a Call";
	final public static String AV_incomingCalls_Ring_for_all_Incoming_Calls = "Ring for all Incoming Calls";

	public boolean active;
	public String incomingCalls;
	/**
	 * Not null after construction; empty when simRingLocations is missing or holds no
	 * simRingLocation.
	 */
	public ArrayList<BroadWorksSRPLocation> simRingLocations;
	public BroadWorksSRP(JSONObject json) {
		BroadworksSettings synced = BroadworksSettings.getInstance();
		// json must not be null, since optJSONObject is called on it below.
		active = synced.getBadgerFishBooleanIn(json,"active",  false);
		incomingCalls = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_incomingCalls);
		simRingLocations = new ArrayList<BroadWorksSRPLocation>();
		if (json.optJSONObject(A_simRingLocations) != null) {
			// json is rebound to the simRingLocations child, so the reads after this point use
			// that object, not the top level.
			json = json.optJSONObject(A_simRingLocations);
			if (json != null) {
				Object objectOrArray = json.optJSONObject(A_simRingLocation);
				if (objectOrArray == null) {
					objectOrArray = json.optJSONArray(A_simRingLocation);
				}
				if (objectOrArray != null) {
					JSONArray jsonArray;
					if (objectOrArray instanceof JSONArray) {
						jsonArray = (JSONArray) objectOrArray;
					} else {
						// A location given as a single object is wrapped so the loop makes one
						// BroadWorksSRPLocation.
						jsonArray = new JSONArray();
						jsonArray.put(objectOrArray);
					}
		
					for(int i =0; i < jsonArray.length(); i++) {
						simRingLocations.add( new BroadWorksSRPLocation( jsonArray.optJSONObject(i)));
					}
				}
			}
		}
	}
}
