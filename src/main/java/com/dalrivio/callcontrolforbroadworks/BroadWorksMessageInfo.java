/*
 * Builds one voice-message record from either a BadgerFish JSON object or an XML element, filling
 * duration, time, message id, four presence flags and the calling party's address, user id and
 * display name. Both constructors resolve the caller the same way at first: the address is trimmed
 * to its number part, then replaced by a number from the local directory-details table when a
 * userId is known. They differ on the name: the JSON path asks the contacts first and falls back
 * to the server name, while the XML path prefers the server name. Only the XML path rewrites
 * messageId.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.net.Uri;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class BroadWorksMessageInfo {
    public BroadWorksMessageInfo(JSONObject jobj) {
        duration = BroadworksSettings.getInstance().getBadgerFishIntIn(jobj,A_duration);

        // Without callingPartyInfo the address, user id and name all stay null and privacy false.
        JSONObject cjobj = jobj.optJSONObject( A_callingPartyInfo );
        if( cjobj != null ){
            callingPartyInfo_address = BroadworksSettings.getInstance().getBadgerFishValueIn(cjobj,A_address);
            // Privacy is true when a privacy child object exists, whatever its content.
            callingPartyInfo_privacy = cjobj.optJSONObject(A_privacy) != null;
            if (callingPartyInfo_address != null) {
                // Skipped for a null address.
                callingPartyInfo_address = Calls.getInstance().getNumberPartFrom(callingPartyInfo_address);
            }
            callingPartyInfo_userId = BroadworksSettings.getInstance().getBadgerFishValueIn(cjobj,A_userId);
            // A directory entry overrides the address in this order: number, then extension, then
            // mobile; an entry with all three null keeps the address parsed from the reply.
            if( callingPartyInfo_userId != null && callingPartyInfo_userId.length() > 0){
                // got a userId, take the phone number from its directory details
                CCBWDatabase db = CCBWDatabase.getInstance(MainActivity.getAppContext());
                DirectoryDetails details = db.detailsDao().getDetailsFor(callingPartyInfo_userId);
                if (details != null) {
                    if (details.number != null){
                        callingPartyInfo_address = details.number;
                    }
                    else if (details.extension != null){
                        callingPartyInfo_address = details.extension;
                    }
                    else if (details.additionalDetails_mobile != null){
                        callingPartyInfo_address = details.additionalDetails_mobile;
                    }
                }
            }
            // look the address up in the contact database
            callingPartyInfo_name = ContactUtil.getInstance().findContactName(MainActivity.getAppContext(), callingPartyInfo_address);
            // The server name is used only when the contact lookup finds nothing.
            if(callingPartyInfo_name == null
                    || callingPartyInfo_name.isEmpty() ){
                callingPartyInfo_name = BroadworksSettings.getInstance().getBadgerFishValueIn(cjobj,A_name);
            }
            // A server name of exactly "Unavailable" counts as no name and triggers one more
            // contact lookup.
            if (callingPartyInfo_name == null
                    || callingPartyInfo_name.isEmpty()
                    || callingPartyInfo_name.equals(kUnavailable)) {
                callingPartyInfo_name = ContactUtil.getInstance().findContactName(MainActivity.getAppContext(), callingPartyInfo_address);
            }
        }
        // Flags below are true when the element exists, regardless of its value.
        time = BroadworksSettings.getInstance().getBadgerFishLongIn(jobj,A_time);

        urgent = jobj.optJSONObject(A_urgent) != null;
        confidential = jobj.optJSONObject(A_confidential) != null;
        read = jobj.optJSONObject(A_read) != null;
        video = jobj.optJSONObject(A_video) != null;

        messageId = BroadworksSettings.getInstance().getBadgerFishValueIn(jobj,A_messageId);
    }

    /**
     * The database and contact lookups here use the application context from MainActivity, so that
     * context must be available before this runs.
     */
    public BroadWorksMessageInfo(Element meta) {

        duration = XML.getInt(A_duration, meta);

        Element cpi = XML.getElement( A_callingPartyInfo, meta );
        if( cpi != null ){
            callingPartyInfo_address  = XML.getString(A_address,  cpi);
            // Unlike the JSON path, this call is made even when the address is null.
            callingPartyInfo_address = Calls.getInstance().getNumberPartFrom(callingPartyInfo_address);
            callingPartyInfo_userId =   XML.getString(A_userId, cpi);

            if( callingPartyInfo_userId != null && callingPartyInfo_userId.length() > 0){
                // got a userId, take the phone number from its directory details
                CCBWDatabase db = CCBWDatabase.getInstance(MainActivity.getAppContext());
                DirectoryDetails details = db.detailsDao().getDetailsFor(callingPartyInfo_userId);
                if (details != null) {
                    if (details.number != null){
                        callingPartyInfo_address = details.number;
                    }
                    else if (details.extension != null){
                        callingPartyInfo_address = details.extension;
                    }
                    else if (details.additionalDetails_mobile != null){
                        callingPartyInfo_address = details.additionalDetails_mobile;
                    }
                }
            }

            // Here the server name comes first; it is replaced by a contact name when empty,
            // "Unavailable" or equal to the address, i.e. when it only repeats the number.
            callingPartyInfo_name     = XML.getString(A_name,     cpi);
            if (callingPartyInfo_name == null
                    || callingPartyInfo_name.isEmpty()
                    || callingPartyInfo_name.equals(kUnavailable)
                    || callingPartyInfo_name.equals(callingPartyInfo_address) ) {
                callingPartyInfo_name = ContactUtil.getInstance().findContactName(MainActivity.getAppContext(), callingPartyInfo_address);
            }
        }
        time = XML.getLong(A_time, meta);

        urgent = XML.getElement(A_urgent, meta) != null;
        confidential = XML.getElement(A_confidential, meta) != null;
        read = XML.getElement(A_read, meta) != null;
        video = XML.getElement(A_video, meta) != null;

        messageId = XML.getString(A_messageId, meta);
        // the trailing file name is dropped only when it also appears earlier in the id
        Uri mId = messageId != null ? Uri.parse(messageId) : null;
        String fName = mId != null ? mId.getLastPathSegment() : null;
        String strippedId = messageId;
        if( fName != null && messageId.endsWith(fName) ){
            strippedId = messageId.substring(0, messageId.lastIndexOf(fName) );
        }
        if( fName != null && strippedId.contains(fName) ){
            messageId = strippedId;
        }
        // Trimming runs after stripping, so whitespace at either end of the final id is dropped.
        if( messageId != null) {
            messageId = messageId.trim();
        }

    }

    /**
     * The remaining fields are package-visible and are filled only by the constructors.
     */
    String callingPartyInfo_address;
    boolean callingPartyInfo_privacy;
    String callingPartyInfo_userId;
    String callingPartyInfo_name;
    long time;
    boolean urgent;
    boolean confidential;
    boolean read;
    boolean video;
    String messageId;
    /**
     * Holds the value read by getBadgerFishIntIn or XML.getInt.
     */
    public int duration;

    public static String A_address = "address";
    public static String A_name = "name";
    public static String kUnavailable = "Unavailable";
    public static String A_privacy = "privacy";
    public static String A_time = "time";

    public static String A_urgent = "urgent";
    public static String A_confidential = "confidential";
    public static String A_read = "read";
    public static String A_video = "video";
    public static String A_messageId = "messageId";
    public static String A_callingPartyInfo = "callingPartyInfo";
    public static String A_duration = "duration";
    public static String A_userId = "userId";

    public static final String A_messageInfo = "messageInfo";

}
