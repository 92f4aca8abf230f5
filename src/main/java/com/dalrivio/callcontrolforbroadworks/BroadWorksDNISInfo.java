/*
 * Holds one DNIS entry's name, phone number, extension and priority, each read as a string from a
 * BadgerFish-style JSON object through BroadworksSettings. The constructor leaves serviceUserId
 * unset.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksDNISInfo {

    public static final String A_dnisInfo = "dnisInfo";
    public static final String A_name = "name";
    public static final String A_phoneNumber = "phoneNumber";
    public static final String A_extension = "extension";
    public static final String A_priority = "priority";
    public String serviceUserId;
    public String name;
    public String phoneNumber;
    public String extension;
    public String priority;

    public BroadWorksDNISInfo(JSONObject jo) {
        // A null object leaves every field null instead of throwing.
        if( jo == null ){
            return;
        }
        name = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_name);
        phoneNumber= BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_phoneNumber);
        extension = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_extension);
        priority = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_priority);
    }

}
