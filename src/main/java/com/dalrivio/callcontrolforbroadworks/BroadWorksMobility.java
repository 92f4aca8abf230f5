/*
 * Turns the JSON form of a BroadWorks Mobility settings object into plain fields: the active flag,
 * two call-control flags, a profile alerting policy and the list of mobile identities. The
 * constructor reads each flag through the BroadworksSettings singleton's BadgerFish helpers and
 * builds the nested ProfileIdentity from the profileIdentity child. It then puts mobileIdentity,
 * which may be one object or an array, into a list. After the list is built it picks the first
 * entry marked primary, and toString reports only that entry.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadWorksMobility {

	/**
	 * JSON keys read from the top-level Mobility object; A_mobileIdentity names the element that
	 * may hold either one object or an array.
	 */
	final public static String A_mobileIdentity = "mobileIdentity";
	final public static String A_profileIdentity  = "profileIdentity";
	final public static String A_allowCallAnchoringControl= "allowCallAnchoringControl";

	final public static String A_preventCallsToOwnMobiles= "preventCallsToOwnMobiles";

	public static String A_profileAlertingPolicy= "profileAlertingPolicy";
	public static String A_mobileAlertingPolicy= "mobileAlertingPolicy";
	public static String A_devicesToRing= "devicesToRing";
	public static String A_mobileNumber= "mobileNumber";
	public static String A_useMobilityCallingLineID= "useMobilityCallingLineID";

	/**
	 * The three devicesToRing values named here; this class stores devicesToRing as read and does
	 * not compare it against them.
	 */
	public static String AV_devicesToRing_Fixed= "Fixed";
	public static String AV_devicesToRing_Mobile= "Mobile";
	public static String AV_devicesToRing_Both= "Both";
	String TAG = "ccbw.BroadWorksMobility";




	/**
	 * Never null after construction, even when the profileIdentity child is missing, because the
	 * constructor passes optJSONObject's result straight to ProfileIdentity.
	 */
	public ProfileIdentity profileIdentity;

	boolean active;

	/**
	 * Inner, non-static class for the profile alerting policy; it needs an enclosing
	 * BroadWorksMobility instance and uses the outer class's A_devicesToRing key.
	 */
	public class ProfileIdentity  {

		public String A_profileAlertingPolicy= "profileAlertingPolicy";
		public String A_includeExecutiveAssistant= "includeExecutiveAssistant";
		public String A_includeSharedCallAppearance= "includeSharedCallAppearance";
		public String A_includeBroadWorksAnywhere= "includeBroadWorksAnywhere";


		public String devicesToRing;
		public boolean includeExecutiveAssistant;
		public boolean includeSharedCallAppearance;
		public boolean includeBroadWorksAnywhere;

		public ProfileIdentity(JSONObject json) {
			// With a null json or no profileAlertingPolicy child, the three booleans stay false
			// and devicesToRing stays null.
			if (json != null) {
				JSONObject	profileAlertingPolicy = json.optJSONObject(A_profileAlertingPolicy);;
				if (profileAlertingPolicy != null) {
					includeExecutiveAssistant = BroadworksSettings.getInstance().getBadgerFishBooleanIn(profileAlertingPolicy, A_includeExecutiveAssistant,  false);
					devicesToRing = BroadworksSettings.getInstance().getBadgerFishValueIn(profileAlertingPolicy, A_devicesToRing);
					includeSharedCallAppearance = BroadworksSettings.getInstance().getBadgerFishBooleanIn(profileAlertingPolicy, A_includeSharedCallAppearance,  false);
					includeBroadWorksAnywhere = BroadworksSettings.getInstance().getBadgerFishBooleanIn(profileAlertingPolicy, A_includeBroadWorksAnywhere,  false);
				}
			}
		}
		@Override
		public String toString() {
			return "devicesToRing" +":  " + devicesToRing ;
		}
	}

	/**
	 * One entry per mobileIdentity element, in document order; empty but not null when the element
	 * is absent.
	 */
	public ArrayList<BroadWorksMobileIdentity> mobileIdentities;

	/**
	 * First entry of mobileIdentities whose primary flag is set, or null when none is.
	 */
	public BroadWorksMobileIdentity primaryMobileIdentity;

	boolean allowCallAnchoringControl;
	boolean preventCallsToOwnMobiles;

	public BroadWorksMobility(JSONObject json) {
		// json must not be null: toString(1) is called on it here, and its keys are read below
		// without a check.
		try {
			Log.d(TAG, "BroadWorksMobility(), json: " +json.toString(1));
		}
		catch(JSONException jex) {
			Log.d(TAG, "cacheSettingsFor(json), json caused :"+jex.getLocalizedMessage());
		}
		BroadworksSettings synced = BroadworksSettings.getInstance();
		active = synced.getBadgerFishBooleanIn(json, "active",  false);
		profileIdentity = new ProfileIdentity(json.optJSONObject(A_profileIdentity));

		allowCallAnchoringControl = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_allowCallAnchoringControl, false);
		preventCallsToOwnMobiles = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_preventCallsToOwnMobiles, false);

		mobileIdentities =new ArrayList<BroadWorksMobileIdentity>();
		// the element is either a single object or an array of objects
		Object objectOrArray = json.optJSONObject(A_mobileIdentity);
		// optJSONObject gives null when the value is an array, so the array lookup is tried next;
		// when both fail the list stays empty.
		if (objectOrArray == null) {
			objectOrArray = json.optJSONArray(A_mobileIdentity);
		}
		if (objectOrArray != null) {
			JSONArray jsonArray;
			if (objectOrArray instanceof JSONArray) {
				jsonArray = (JSONArray) objectOrArray;
			} else {
				// A single object is wrapped so one loop handles both shapes, e.g.
				// {mobileIdentity: {...}} yields one entry and an array of three yields three.
				jsonArray = new JSONArray();
				jsonArray.put(objectOrArray);
			}

			for(int i =0; i < jsonArray.length(); i++) {
				mobileIdentities.add(new BroadWorksMobileIdentity(jsonArray.optJSONObject(i)));
			}
		}
		// The primaryMobileIdentity == null test stops the scan at the first match, so with
		// primary flags [false, true, true] the entry at index 1 is kept.
		for (int i = 0; i < mobileIdentities.size() && primaryMobileIdentity == null; i++) {
			if (mobileIdentities.get(i).primary) {
				primaryMobileIdentity = mobileIdentities.get(i);
			}
		}

	}

	@Override
	public String toString() {

		// Reports active, the profile's devicesToRing and only the primary mobile identity, not
		// the whole list.
		String returnString = "active" +":  " + active ;
		if (profileIdentity != null) {
			returnString = returnString + ", profileIdentity"+":  "+ profileIdentity.toString();
		} else {
			returnString = returnString + ", profileIdentity"+":  null";
		}
		if (primaryMobileIdentity != null) {
			returnString = returnString + ", mobileIdentity"+":  "+ primaryMobileIdentity.toString();
		} else {
			returnString = returnString + ", mobileIdentity"+":  null";
		}
		return returnString;
	}


}
