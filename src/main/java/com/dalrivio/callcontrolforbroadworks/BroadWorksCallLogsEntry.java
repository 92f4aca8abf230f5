/*
 * Represents one call-log entry, built either from explicit values or from a JSON record with its
 * type passed in separately. Both constructors reduce the phone number through
 * Calls.getNumberPartFrom and derive a separator-free dialstring. The JSON constructor also
 * replaces a caller name that is the "Unavailable" placeholder or contains the number, using a
 * contact name or else the number itself.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.pm.PackageManager;
import android.telephony.PhoneNumberUtils;

import androidx.core.app.ActivityCompat;

import java.io.Serializable;

import org.json.JSONObject;

public class BroadWorksCallLogsEntry implements Serializable {

    public static final String AV_type_missed = "missed";
    public static final String AV_type_received = "received";
    public static final String AV_type_placed = "placed";
    private static final String A_callLogId = "callLogId";
    private static final String A_countryCode = "countryCode";
    private static final String A_phoneNumber = "phoneNumber";
    private static final String A_name = "name";
    private static final String A_time = "time";
    public static final String A_callLogsEntry = "callLogsEntry";
    private static final String A_type = "type";


    public static final String AV_Unavailable = "Unavailable";

    public String callLogId;
    public String countryCode;
    public String name;
    public String phoneNumber;
    public String dialstring;
    public String time;
    public String type;

    public BroadWorksCallLogsEntry(String name, String countryCode, String phoneNumber, String time, String callLogId, String type) {
        this.name = name;
        this.countryCode = countryCode;
        // Unlike the JSON constructor, dialstring is set here only when Util.isDialable accepts
        // the number; otherwise it stays null.
        this.phoneNumber = Calls.getInstance().getNumberPartFrom(phoneNumber);
        if (this.phoneNumber != null)
            if (Util.isDialable(this.phoneNumber))
                dialstring = PhoneNumberUtils.stripSeparators(this.phoneNumber);
        this.time = time;
        this.callLogId = callLogId;
        this.type = type;
    }

    public BroadWorksCallLogsEntry(JSONObject jsonObject, String type) {
        name = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_name);
        countryCode = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_countryCode);
        phoneNumber =  BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_phoneNumber);
        phoneNumber = Calls.getInstance().getNumberPartFrom(phoneNumber);
        time =  BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_time);
        callLogId = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_callLogId);
        this.type = type;


        // dialstring is derived before the name lookup below, so it keeps the number even when
        // phoneNumber is cleared there.
        if (phoneNumber != null) {
            dialstring = PhoneNumberUtils.stripSeparators(phoneNumber);
        }

        // The lookup runs when the name is the "Unavailable" placeholder or merely contains the
        // number, e.g. name "+4912345 (mobile)" with number "+4912345".
        if (phoneNumber != null && name != null && (name.equals(AV_Unavailable)||name.contains(phoneNumber))) {
            // search name in contacts
            if (ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                name = ContactUtil.getInstance().findContactName(MainActivity.getAppContext(), phoneNumber); else name = null;
            if (name == null) {
                // no name in contacts -> just present dials string as name
                name = phoneNumber;
                // After the number moves into name, phoneNumber is null, so callers see the number
                // only as the name; dialstring still holds it.
                phoneNumber = null;
            }
        }
    }
}
