/*
 * Reads the mobile endpoint's active flag and phone number straight from the given JSON object;
 * the kMWIDeliveryToMobileEndpoint key isn't used here to unwrap it.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksMWIDeliveryToMobileEndpoint {

    public static final String kMWIDeliveryToMobileEndpoint = "MWIDeliveryToMobileEndpoint";
    public static final String A_mobilePhoneNumber = "mobilePhoneNumber";
    public static final String A_active = "active";

    public boolean active;
    public String mobilePhoneNumber;

    public BroadWorksMWIDeliveryToMobileEndpoint(JSONObject jo) {
        // false is passed as the default for a missing active flag.
        active = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo, A_active, false);
        mobilePhoneNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_mobilePhoneNumber);
    }
}
