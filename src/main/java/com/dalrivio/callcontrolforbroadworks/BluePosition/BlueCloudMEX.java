/*
 * Pairs a contact id with a zone name, read from a cursor row or from JSON, and prints both for
 * logging.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.database.Cursor;

import org.json.JSONObject;

public class BlueCloudMEX {
    /**
     * Zone values named by the code. In this class only Unknown is used, as the fallback.
     */
    public				static final	String	kMEXZone_Private				= "Private";
    public				static final	String	kMEXZone_Job					= "Job";
    public				static final	String	kMEXZone_Unknown				= "Unknown";
    public              static final    String  kContactId                      = "ContactId";
    public				static final	String	kMEXZone                        = "Zone";

    public				String					ContactId						= null;

    public				String					Zone							= null;


    public BlueCloudMEX(Cursor c) {
        int columnId;
        columnId = c.getColumnIndex(kContactId);
        this.ContactId = c.getString(columnId);

        columnId = c.getColumnIndex(kMEXZone);
        this.Zone = c.getString(columnId);
    }

    public BlueCloudMEX(JSONObject jMEXZone) {
        this.ContactId = jMEXZone.optString(kContactId);
        // A missing Zone key yields Unknown, while a missing ContactId yields an empty string.
        this.Zone = jMEXZone.optString(kMEXZone, kMEXZone_Unknown);
        if (this.Zone == null)
            this.Zone = kMEXZone_Unknown;
    }

    @Override
    public String toString() {
        // Example: ContactId 42 in zone Job prints ContactId: 42, Zone: Job.
        String ret = "";
        ret += kContactId + ": " + this.ContactId;
        ret += ", " + kMEXZone + ": " + this.Zone;
        return ret;
    }
}
