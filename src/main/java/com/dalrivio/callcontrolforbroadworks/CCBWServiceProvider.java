/*
 * Copies one service provider entry from a JSON object into public fields and builds a one-line
 * summary of it for display or logging.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class CCBWServiceProvider {
    // fields of one entry of the service provider list
    public String providername;
    public String country;
    public String BWEWSURL;
    public String BWXSPURL;
    public boolean usessl;
    public String domain;
    public String xsi_actions;
    public boolean groupfilter;
    public String xsi_events;

    /**
     * Under org.json, optString gives "" for a missing key, so the string fields are never null;
     * usessl defaults to true when absent.
     */
    public CCBWServiceProvider(JSONObject jsonObject) {
        providername = jsonObject.optString("providername");
        country = jsonObject.optString("country");
        BWEWSURL = jsonObject.optString("BWEWSURL");
        BWXSPURL = jsonObject.optString("BWXSPURL");
        usessl = jsonObject.optBoolean("usessl", true);
        domain = jsonObject.optString("domain");
        xsi_actions = jsonObject.optString("xsi_actions");
        xsi_events = jsonObject.optString("xsi_events");
        groupfilter = jsonObject.optBoolean("groupfilter", false);
        // This value replaces the one set above: groupfilter is true only when optInt reads 1, and
        // a missing key gives 0, so false.
        groupfilter = jsonObject.optInt("groupfilter", 0) == 1;
    }

    @Override
    public String toString() {
        // Since the fields are never null, every labelled part is appended even when it is empty,
        // as in "X (NL), BWXSPURL: , xsi_actions: , xsi_events: , groupfilter: false".
        String s = providername + " (" + country + ")";
        if (BWXSPURL != null) s+= ", BWXSPURL: " + BWXSPURL;
        if (xsi_actions != null) s+= ", xsi_actions: " + xsi_actions;
        if (xsi_events != null) s+= ", xsi_events: " + xsi_events;
        s+= ", groupfilter: " + groupfilter;
        return s;
    }
}
