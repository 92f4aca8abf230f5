/*
 * Parses BroadWorks Anywhere settings into two alert flags and a list of
 * BroadworksAnywhereLocation objects, and counts how many locations are active. Under "locations",
 * the "location" entry may be a single object or an array, and both shapes become one array before
 * the loop builds the list.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadworksAnywhere {
    public static final String A_alertAllLocationsForClickToDialCalls = "alertAllLocationsForClickToDialCalls";
    public static final String A_alertAllLocationsForGroupPagingCalls = "alertAllLocationsForGroupPagingCalls";
    public static final String A_locations = "locations";
    public static final String A_location = "location";


    public boolean alertAllLocationsForClickToDialCalls;
    public boolean alertAllLocationsForGroupPagingCalls;
    /**
     * This list is never null after construction, and it is empty when the JSON has no "locations"
     * object.
     */
    public ArrayList<BroadworksAnywhereLocation> locations;


    public BroadworksAnywhere(JSONObject json) {

        //{"settings":{"version":null,"alertAllLocationsForClickToDialCalls":false,"alertAllLocationsForGroupPagingCalls":false,"locations":{"location":[{"locationUri":"Remote Office","active":false,"phoneNumber":null,"countryCode":"US","description":"","answerConfirmationRequired":false,"broadworksCallControl":false,"useDiversionInhibitor":false}]}}}

        this.alertAllLocationsForClickToDialCalls = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json,A_alertAllLocationsForClickToDialCalls,false);
        this.alertAllLocationsForGroupPagingCalls = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json,A_alertAllLocationsForGroupPagingCalls,false);

        this.locations = new ArrayList<BroadworksAnywhereLocation>();
        // A missing "locations" key, or one that holds something other than an object, leaves the
        // list empty.
        if (json.optJSONObject(A_locations)== null ) {

            // There are no locations; that is ok.

        } else {

            JSONObject locationsSection = json.optJSONObject(A_locations);
            if (locationsSection != null) {

                // A single location comes as an object, several as an array
                Object locationSection   = locationsSection.optJSONObject(A_location);
                // For example, {"location":{...}} gives one location and
                // {"location":[{...},{...}]} gives two, while any other type leaves
                // locationSection null and the list empty.
                if (locationSection == null) {
                    locationSection = locationsSection.optJSONArray(A_location);
                }

                if (locationSection != null) {
                    JSONArray allLocationSections;
                    if (locationSection instanceof JSONArray) {
                        allLocationSections = (JSONArray) locationSection;
                    } else {
                        allLocationSections = new JSONArray();
                        allLocationSections.put(locationSection);
                    }
                    for (int i=0; i < allLocationSections.length(); i++) {
                        // optJSONObject returns null for an entry that is not an object, and that
                        // null is still passed to the location constructor.
                        JSONObject location = allLocationSections.optJSONObject(i);
                        this.locations.add(new BroadworksAnywhereLocation(location));
                    }
                }
            }
        }

    }


    /**
     * Counts the locations whose active flag is true, so flags true, false, true give 2 and an
     * empty list gives 0.
     */
    public int getActiveLocationsCount() {
        int retVal=0;

        if ((this.locations!=null)&&(this.locations.size()>0)) {

            for (BroadworksAnywhereLocation aLocation : this.locations) {
                if (aLocation.active) {
                    retVal++;
                }
            }

        }


        return retVal;
    }

}
