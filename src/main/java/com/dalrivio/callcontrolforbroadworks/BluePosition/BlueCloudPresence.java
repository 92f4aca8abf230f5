/*
 * Holds one user's presence record, keyed by ScaleUserId, and is stored as a Room table whose
 * columns are the public fields. An instance can come from three sources. The key-only constructor
 * is used by the generated DAO, which fills the other fields afterwards. The other two read a
 * database cursor or a JSON object from the presence service, whose keys match the column names in
 * the k-prefixed constants. The remaining constants name the values that BusyState, Source and
 * ExtendedStatusName can carry, with a parallel set of integer codes for the extended statuses.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.PrimaryKey;

import org.json.JSONObject;

/**
 * {"ContactId":"...","BusyState":null,"ExpectedIdleTime":null,"Details":null,"History":null}
 */
public class BlueCloudPresence {
    /**
     * Primary key of the table; the DAO's insert uses INSERT OR REPLACE, so the table holds at
     * most one row per value.
     */
    @NonNull
    @PrimaryKey
    public String ScaleUserId;

    public BlueCloudPresence(String ScaleUserId) {
        this.ScaleUserId = ScaleUserId;
    }

    /** restore from database cursor
     */
    public BlueCloudPresence(Cursor cursor) {
        // Columns are found by name, so the cursor's column order does not matter; only the six
        // non-key fields are filled by this constructor.
        ContactId       = cursor.getString(cursor.getColumnIndex(kContactId));
        BusyState       = cursor.getString(cursor.getColumnIndex(kBusyState));
        ExpectedIdleTime = cursor.getString(cursor.getColumnIndex(kExpectedIdleTime));
        Details         = cursor.getString(cursor.getColumnIndex(kDetails));
        Source          = cursor.getString(cursor.getColumnIndex(kSource));
        error           = cursor.getString(cursor.getColumnIndex(kError));
    }
    public BlueCloudPresence(JSONObject json) {
        // optString turns a missing key into an empty string and a JSON null into the text "null",
        // so these fields start out non-null.
        ContactId       = json.optString(kContactId);
        BusyState       = json.optString(kBusyState);
        ExpectedIdleTime = json.optString(kExpectedIdleTime);
        // A JSON null arrives as the text "null"; for this field and Details, any value containing
        // that text is stored as a real null, e.g. "ExpectedIdleTime":null gives null rather than
        // "null".
        if(ExpectedIdleTime != null && ExpectedIdleTime.contains("null"))
            ExpectedIdleTime = null;
        Details         = json.optString(kDetails);
        if(Details != null && Details.contains("null"))
            Details = null;
        Source          = json.optString(kSource);
        error           = json.optString(kError);
    }

    // "ContactId":"...","BusyState":null,"ExpectedIdleTime":null,"Details":null,"History":null
    public static final String kContactId           = "ContactId";
    public static final String kBusyState           = "BusyState";
    public static final String kBusyState_Busy      = "Busy";
    public static final String kBusyState_Idle      = "Idle";
    public static final String kBusyState_requested = "requested";
    public static final String kBusyState_error     = "error";
    public static final String kExpectedIdleTime    = "ExpectedIdleTime";
    public static final String kDetails             = "Details";

    // "Source":"Call", "Source":"DND", "Source":"Extended", "Source":"Calendar"
    public static final String kSource                  = "Source";
    public static final String kSource_Call             = "Call";
    public static final String kSource_DND              = "DND";
    public static final String kSource_Extended         = "Extended";
    public static final String kSource_Calendar         = "Calendar";

    // "ExtendedStatusName":"Idle"
    public static final String kExtendedStatusName      = "ExtendedStatusName";
    public static final String kExtendedStatus_Idle     = "Idle";
    public static final String kExtendedStatus_Lunch    = "Lunch";
    public static final String kExtendedStatus_Meeting  = "Meeting";
    public static final String kExtendedStatus_ExternalMeeting  = "ExternalMeeting";
    public static final String kExtendedStatus_Left     = "Left";
    public static final String kExtendedStatus_CustomerVisit    = "CustomerVisit";
    public static final String kExtendedStatus_OnlyImportantInterruptions   = "OnlyImportantInterruptions";
    public static final String kExtendedStatus_Sick     = "Sick";
    public static final String kExtendedStatus_Dnd      = "Dnd";

    /**
     * Codes run from 0 to 8 in the same order as the extended status names above, Idle 0 through
     * Dnd 8.
     */
    public static final int kExtendedStatus_code_Idle   = 0;
    public static final int kExtendedStatus_code_Lunch  = 1;
    public static final int kExtendedStatus_code_Meeting    = 2;
    public static final int kExtendedStatus_code_ExternalMeeting = 3;
    public static final int kExtendedStatus_code_Left   = 4;
    public static final int kExtendedStatus_code_CustomerVisit = 5;
    public static final int kExtendedStatus_code_OnlyImportantInterruptions = 6;
    public static final int kExtendedStatus_code_Sick   = 7;
    public static final int kExtendedStatus_code_Dnd    = 8;

    // error
    public static final String kError                   = "error";

    public String   ContactId;
    public String   BusyState;
    public String   ExpectedIdleTime;
    public String   Details;
    public String   Source;
    public String   error;

    @NonNull
    @Override
    public String toString() {
        // Builds text such as "u1/c9, BusyState: Busy (Call), error: x"; each optional part is
        // added only when its field is non-null and non-empty, and Source appears in parentheses
        // right after the busy state.
        String s = ScaleUserId +"/"+ ContactId;
        if(BusyState != null && !BusyState.isEmpty())
            s += ", BusyState: " + BusyState;
        if(Source != null && !Source.isEmpty())
            s += " (" + Source + ")";
        if(error != null && !error.isEmpty())
            s += ", error: " + error;
        return s;
    }
}
