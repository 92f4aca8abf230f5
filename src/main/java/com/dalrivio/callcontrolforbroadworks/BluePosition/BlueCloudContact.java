/*
 * Holds one contact's ScaleUserId, Id and four presence feature flags, stored as a Room row keyed
 * by ScaleUserId. It can be filled from a cursor row, from a JSON object whose AvailableFeatures
 * array lists named features with an Enabled flag, or from just the key. toString renders every
 * stored field for logging.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONObject;

@Entity(tableName = "BlueCloudContact")
public class BlueCloudContact {
    public				static final	String	kId							= "Id";
    public				static final	String	kName						= "Name";
    public				static final	String	kEnabled					= "Enabled";
    public				static final	String	kScaleUserId				= "ScaleUserId";

    public				static final	String	kAvailableFeatures			= "AvailableFeatures";
    public				static final	String	kCalendarPresence			= "CalendarPresence";
    public				static final	String	kCallPresence				= "CallPresence";
    public				static final	String	kExtendedPresence			= "ExtendedPresence";
    public				static final	String	kJobPrivatePresence			= "JobPrivatePresence";

    /**
     * Primary key: inserting another contact with the same value replaces the earlier row.
     */
    @PrimaryKey				@ColumnInfo(name = "ScaleUserId")
    @NonNull
    public				String					ScaleUserId					= null;

    @ColumnInfo(name = "Id")
    public				String					Id							= null;

    /**
     * Flags default to false, and any feature absent from the JSON input keeps that default.
     */
    @ColumnInfo(name = "CalendarPresence")
    public				boolean					CalendarPresence			= false;
    @ColumnInfo(name = "CallPresence")
    public				boolean					CallPresence				= false;
    @ColumnInfo(name = "ExtendedPresence")
    public				boolean					ExtendedPresence			= false;
    @ColumnInfo(name = "JobPrivatePresence")
    public				boolean					JobPrivatePresence			= false;

    /**
     * The cursor must be on a row holding all six columns. Each flag is true when its integer
     * column is greater than zero.
     */
    public BlueCloudContact(Cursor c) {
        int columnId = c.getColumnIndex(kId);
        this.Id = c.getString(columnId);

        columnId = c.getColumnIndex(kScaleUserId);
        this.ScaleUserId = c.getString(columnId);

        columnId = c.getColumnIndex(kCalendarPresence);
        this.CalendarPresence = c.getInt(columnId) > 0;
        columnId = c.getColumnIndex(kCallPresence);
        this.CallPresence = c.getInt(columnId) > 0;
        columnId = c.getColumnIndex(kExtendedPresence);
        this.ExtendedPresence = c.getInt(columnId) > 0;
        columnId = c.getColumnIndex(kJobPrivatePresence);
        this.JobPrivatePresence = c.getInt(columnId) > 0;
    }

    /**
     * Sets only the key. The contact DAO assigns the other fields directly after calling this.
     */
    public BlueCloudContact(String scaleUserId) {
        this.ScaleUserId = scaleUserId;
    }

    @Override
    public String toString() {
        String ret = "ScaleUserId: " + this.ScaleUserId;
        ret += ", Id: " + this.Id;
        ret += ", CalendarPresence: " + this.CalendarPresence;
        ret += ", CallPresence: " + this.CallPresence;
        ret += ", ExtendedPresence: " + this.ExtendedPresence;
        ret += ", JobPrivatePresence: " + this.JobPrivatePresence;
        return ret;
    }

    public BlueCloudContact(JSONObject jAvailableFeatures) {
        // optString gives an empty string for a missing key. The text null, which is how optString
        // renders a JSON null, is turned into a real null so that no contact is keyed by that
        // word.
        this.Id = jAvailableFeatures.optString(kId);
        this.ScaleUserId = jAvailableFeatures.optString(kScaleUserId);
        if (this.ScaleUserId != null)
            if (this.ScaleUserId.equals("null"))
                this.ScaleUserId = null;

        JSONArray availableFeatures = jAvailableFeatures.optJSONArray(kAvailableFeatures);
        if (availableFeatures != null) {
            for (int i = 0; i < availableFeatures.length(); i++) {
                // Non-object entries are skipped. For example,
                // [{"Name":"CallPresence","Enabled":true}] sets CallPresence and leaves the other
                // three flags false.
                JSONObject feature = availableFeatures.optJSONObject(i);
                if (feature != null) {
                    boolean bEnabled = feature.optBoolean(kEnabled);
                    String sName = feature.optString(kName, "");
                    // Unknown or missing names match no case and change nothing. If a name
                    // repeats, the last entry's Enabled value wins, and a missing Enabled reads as
                    // false.
                    switch (sName) {
                        case kCalendarPresence:
                            this.CalendarPresence = bEnabled;
                            break;
                        case kCallPresence:
                            this.CallPresence = bEnabled;
                            break;
                        case kExtendedPresence:
                            this.ExtendedPresence = bEnabled;
                            break;
                        case kJobPrivatePresence:
                            this.JobPrivatePresence = bEnabled;
                            break;
                    }
                }
            }
        }
    }

}
