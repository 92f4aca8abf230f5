/*
 * Parses the ACDDNIS object of a JSON response into the DNIS display name and number and a list of
 * DNIS entries. Values are read through the BadgerFish helpers of BroadworksSettings, and each
 * field stays null when the input or its key is missing.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksACDDNIS {

    /**
     * Null when the response has no dnisInfoList object; empty when the object is there but holds
     * no usable entries.
     */
    public ArrayList<BroadWorksDNISInfo> dnisInfoList;
    public String displayDNISNumber;
    public String displayDNISName;

    public static final String A_ACDDNIS = "ACDDNIS";
    public static final String A_dnisInfoList = "dnisInfoList";
    static final String A_dnisDisplaySetting = "dnisDisplaySetting";
    static final String A_displayDNISNumber = "displayDNISNumber";
    static final String A_displayDNISName = "displayDNISName";

    public BroadWorksACDDNIS(JSONObject jsonobject) {
        if (jsonobject != null) {
            JSONObject jo = jsonobject.optJSONObject(A_ACDDNIS);
            if (jo != null) {
                JSONObject jo2 = jo.optJSONObject(A_dnisDisplaySetting);
                if (jo2 != null) {
                    displayDNISName = BroadworksSettings.getInstance().getBadgerFishValueIn(jo2, A_displayDNISName);
                    displayDNISNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(jo2, A_displayDNISNumber);
                }
                jo2 = jo.optJSONObject(A_dnisInfoList);
                if (jo2 != null) {
                    dnisInfoList = new ArrayList<BroadWorksDNISInfo>();
                    JSONArray ja = null;
                    Object object = null;

                    // One dnisInfo element may arrive as an object and several as an array. The
                    // object is wrapped into a one-element array so both cases share the loop
                    // below.
                    object = jo2.optJSONArray("dnisInfo");
                    if (object == null) {
                        object = jo2.optJSONObject("dnisInfo");
                    }
                    if (object != null) {
                        if (object instanceof JSONObject) {
                            ja = new JSONArray();
                            ja.put(object);
                        } else if (object instanceof JSONArray) {
                            ja = (JSONArray) object;
                        }
                    }

                    if (ja != null) {
                        int i;
                        for (i = 0; i < ja.length(); i++) {
                            BroadWorksDNISInfo dnisInfo = new BroadWorksDNISInfo(ja.optJSONObject(i));
                            // Entries with neither a phone number nor an extension are dropped.
                            if (dnisInfo.phoneNumber != null || dnisInfo.extension != null) {
                                dnisInfoList.add(dnisInfo);
                            }
                        }
                    }
                }
            }
        }
    }

}
