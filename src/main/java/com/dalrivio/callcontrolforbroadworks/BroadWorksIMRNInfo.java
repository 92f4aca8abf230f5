/*
 * Holds an IMRN read from the IMRNInfo member of a JSON reply, or an error string with imrn null.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksIMRNInfo {

    public static String A_IMRNInfo = "IMRNInfo";
    public static String A_imrn = "imrn";

    String imrn;
    String error;

    public BroadWorksIMRNInfo(JSONObject jo) {
        // jo must be non-null; a missing IMRNInfo leaves imrn null.
        JSONObject t = jo.optJSONObject(A_IMRNInfo);
        if( t != null ){
            imrn = BroadworksSettings.getInstance().getBadgerFishValueIn(t, A_imrn);
        }
    }

    public BroadWorksIMRNInfo(String s){
        error = s;
        imrn = null;
    }
}
