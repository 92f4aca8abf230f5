/*
 * Plain data holder for a user's presence settings, along with the XML element names (A_) and the
 * presence value strings (AV_) used with them. Nothing here parses or validates; the public fields
 * are set directly, and toString renders a subset of them for logging.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

public class Presence {

    public static final String A_presence = "presence";
    public static final String A_active = "active";
    public static final String A_error = "error";
    public static final String A_enableExpirationTime = "enableExpirationTime";
    public static final String A_expirationTime = "expirationTime";
    public static final String A_enableTransferToAttendant = "enableTransferToAttendant";
    public static final String A_attendantNumber = "attendantNumber";
    public static final String A_ringSplash = "ringSplash";

    /**
     * The presence value strings; their spelling and capitalization differ between entries, so
     * they should be compared exactly as written.
     */
    public static final String  AV_None = "None";
    public static final String AV_Lunch = "Lunch";
    public static final String  AV_Business_Trip = "Business Trip";
    public static final String AV_Meeting = "Meeting";
    public static final String AV_Temporarily_Out = "Temporarily Out";
    public static final String  AV_Out_of_the_Office = "Out Of Office";
    public static final String  AV_Gone_for_the_Day = "Gone for the Day";
    public static final String AV_Vacation = "Vacation";
    public static final String  AV_Training = "Training";
    public static final String  AV_Unavailable = "Unavailable";

    public static final String AV_PA_Not_assigned = "User is not assigned the Personal Assistant service";

    /**
     * The fields default to false, null or 0 until a caller sets them.
     */
    public boolean active;
    public boolean enableExpirationTime;
    public String expirationTime;
    public boolean enableTransferToAttendant;
    public String attendantNumber;
    /**
     * alertMeFirst, numberOfRings, error and userId are not included in toString.
     */
    public boolean  alertMeFirst;
    public boolean ringSplash;
    public int numberOfRings;
    public String presence;
    public String error;
    public String userId;

    /**
     * For example, presence "Lunch", active true and no expiration give "presence: Lunch, active:
     * true, enableExpirationTime: false (null), …", with the attendant and ringSplash parts
     * following.
     */
    public String toString() {
        String tmp =  "presence: " + presence;

        tmp +=  ", active: " + active;
        tmp +=  ", enableExpirationTime: " + enableExpirationTime + " (" + expirationTime + ")";
        tmp += ", enableTransferToAttendant: " + enableTransferToAttendant + " (" + attendantNumber + ")";
        tmp += ", ringSplash: " + ringSplash;
        return tmp;
    }
}
