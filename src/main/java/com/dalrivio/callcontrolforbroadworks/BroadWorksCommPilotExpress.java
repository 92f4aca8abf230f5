/*
 * Models profile-based call-routing settings parsed from a JSON response and writes them back as
 * an XML document. The constructor reads the active profile, defaulting to "none", and builds one
 * nested object per section (availableInOffice, availableOutOfOffice, busy, unavailable). Each
 * section reads its own sub-elements, and absent sections still yield objects with null or false
 * fields. xml() writes the profile and, unless asked for the profile alone, every section, through
 * createAV, which escapes text and emits xsi:nil elements for empty values.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksCommPilotExpress {

    public final static String A_profile = "profile";
    /**
     * Lower-case "none" marks a missing profile; xml() turns it into a nil profile element instead
     * of writing the text.
     */
    public final static String AV_None = "none";
    public final static String AV_Busy = "Busy";
    public final static String AV_Unavailable = "Unavailable";
    public final static String AV_AvailableInOffice = "Available In Office";
    public final static String AV_AvailableOutOfOffice = "Available Out Of Office";

    public final static String A_busy = "busy";
    public final static String A_unavailable = "unavailable";
    public final static String A_availableInOffice = "availableInOffice";
    public final static String A_availableOutOfOffice = "availableOutOfOffice";

    public String profile;
    public Busy busy;
    public Unavailable unavailable;
    public AvailableInOffice availableInOffice;
    public AvailableOutOfOffice availableOutOfOffice;

    public final static String A_action = "action";
    public final static String AV_action_Forward = "Forward";
    public final static String AV_action_Transfer_To_Voice_Mail = "Transfer To Voice Mail";

    public final static String A_sendCallsToVoiceMailExceptExcludedAddresses = "sendCallsToVoiceMailExceptExcludedAddresses";
    public final static String A_incomingCalls = "incomingCalls";

    public final static String A_excludedAddress1 = "excludedAddress1";
    public final static String A_excludedAddress2 = "excludedAddress2";
    public final static String A_excludedAddress3 = "excludedAddress3";
    public final static String A_forwardToAddress = "forwardToAddress";

    public final static String A_additionalPhoneNumberToRing = "additionalPhoneNumberToRing";
    public final static String A_busySetting = "busySetting";
    public final static String A_noAnswerSetting = "noAnswerSetting";

    public final static String A_sendEmail = "sendEmail";
    public final static String A_incomingCallNotify = "incomingCallNotify";

    public final static String A_emailAddress = "emailAddress";
    public final static String A_forwardingAddress = "forwardingAddress";


    /**
     * Busy-profile settings read from its incomingCalls child: a send-to-voicemail flag, three
     * excluded addresses and a forward-to address, all left null or false when incomingCalls is
     * missing.
     */
    public class Busy {

        public boolean incomingCalls_sendCallsToVoiceMailExceptExcludedAddresses;
        public String incomingCalls_excludedAddress1;
        public String incomingCalls_excludedAddress2;
        public String incomingCalls_excludedAddress3;
        public String incomingCalls_forwardToAddress;

        @Override
        public String toString() {
            // Reports only the forward-to address, which is null when incomingCalls was absent.
            return incomingCalls_forwardToAddress;
        }

        public Busy(JSONObject jo) {
            if (jo != null) {
                JSONObject jsonIncomingCalls = jo.optJSONObject(A_incomingCalls);
                if (jsonIncomingCalls != null) {
                    incomingCalls_excludedAddress1 = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonIncomingCalls, A_excludedAddress1);
                    incomingCalls_excludedAddress2 = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonIncomingCalls, A_excludedAddress2);
                    incomingCalls_excludedAddress3 = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonIncomingCalls, A_excludedAddress3);
                    incomingCalls_forwardToAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonIncomingCalls, A_forwardToAddress);

                    // Defaults to false when the element is missing, and xml() then writes "false"
                    // rather than a nil element.
                    incomingCalls_sendCallsToVoiceMailExceptExcludedAddresses = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jsonIncomingCalls, A_sendCallsToVoiceMailExceptExcludedAddresses, false);
                }
            }
        }
    }

    /**
     * Mirrors Busy field for field for the unavailable section, so a change to the incomingCalls
     * layout needs the same change in both classes and in both blocks of xml().
     */
    public class Unavailable {

        public boolean incomingCalls_sendCallsToVoiceMailExceptExcludedAddresses;
        public String incomingCalls_excludedAddress1;
        public String incomingCalls_excludedAddress2;
        public String incomingCalls_excludedAddress3;
        public String incomingCalls_forwardToAddress;

        @Override
        public String toString() {
            return incomingCalls_forwardToAddress;
        }

        public Unavailable(JSONObject jo) {
            if (jo != null) {
                JSONObject jsonIncomingCalls = jo.optJSONObject(A_incomingCalls);
                if (jsonIncomingCalls != null) {
                    incomingCalls_excludedAddress1 = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonIncomingCalls, A_excludedAddress1);
                    incomingCalls_excludedAddress2 = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonIncomingCalls, A_excludedAddress2);
                    incomingCalls_excludedAddress3 = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonIncomingCalls, A_excludedAddress3);
                    incomingCalls_forwardToAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonIncomingCalls, A_forwardToAddress);

                    incomingCalls_sendCallsToVoiceMailExceptExcludedAddresses = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jsonIncomingCalls, A_sendCallsToVoiceMailExceptExcludedAddresses, false);
                }
            }
        }
    }

    /**
     * In-office settings: an extra number to ring, plus an action and forwarding address for busy
     * and for no-answer, each pair read from its own child object and left null when that child is
     * missing.
     */
    public class AvailableInOffice {

        public String additionalPhoneNumberToRing;
        public String busySetting_action;
        public String busySetting_forwardingAddress;
        public String noAnswerSetting_action;
        public String noAnswerSetting_forwardingAddress;

        @Override
        public String toString() {
            // Reports the busy action only, not the no-answer action.
            return busySetting_action;
        }

        public AvailableInOffice(JSONObject jo) {
            if (jo != null) {
                additionalPhoneNumberToRing = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_additionalPhoneNumberToRing);

                JSONObject jsonBusySetting = jo.optJSONObject(A_busySetting);
                if (jsonBusySetting != null) {
                    busySetting_action = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonBusySetting, A_action);
                    busySetting_forwardingAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonBusySetting, A_forwardingAddress);
                }

                JSONObject jsonNoAnswerSetting = jo.optJSONObject(A_noAnswerSetting);
                if (jsonNoAnswerSetting != null) {
                    noAnswerSetting_action = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonNoAnswerSetting, A_action);
                    noAnswerSetting_forwardingAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonNoAnswerSetting, A_forwardingAddress);
                }

            }
        }
    }

    /**
     * Out-of-office settings: action and forwarding address for incoming calls, and the
     * email-notification flag and address.
     */
    public class AvailableOutOfOffice {

        public boolean incomingCallNotify_sendEmail;
        public String incomingCallNotify_emailAddress;
        public String incomingCalls_action;
        public String incomingCalls_forwardingAddress;

        public AvailableOutOfOffice(JSONObject jo) {
            if (jo != null) {
                // jsonBusySetting here holds the incomingCalls child, and jsonNoAnswerSetting
                // below holds incomingCallNotify.
                JSONObject jsonBusySetting = jo.optJSONObject(A_incomingCalls);
                if (jsonBusySetting != null) {
                    incomingCalls_action = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonBusySetting, A_action);
                    incomingCalls_forwardingAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonBusySetting, A_forwardingAddress);
                }

                JSONObject jsonNoAnswerSetting = jo.optJSONObject(A_incomingCallNotify);
                if (jsonNoAnswerSetting != null) {
                    incomingCallNotify_emailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonNoAnswerSetting, A_emailAddress);
                    incomingCallNotify_sendEmail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jsonNoAnswerSetting, A_sendEmail, false);
                }

            }
        }

        @Override
        public String toString() {
            return incomingCalls_action;
        }
    }

    /**
     * Unlike the inner constructors, this one calls optJSONObject on jsonObject directly, so a
     * null argument throws NullPointerException.
     */
    public BroadWorksCommPilotExpress(JSONObject jsonObject) {
        profile = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_profile);
        // Both null and "" map to AV_None, so profile is never null afterwards and xml() can call
        // profile.equals without a null check.
        if (profile == null || profile.isEmpty())
            profile = AV_None;

        // All four sections are built even when absent from the input, because optJSONObject
        // returns null and each inner constructor accepts null; xml() reads these fields without
        // null checks.
        availableInOffice = new AvailableInOffice(jsonObject.optJSONObject(A_availableInOffice));
        availableOutOfOffice = new AvailableOutOfOffice(jsonObject.optJSONObject(A_availableOutOfOffice));
        busy = new Busy(jsonObject.optJSONObject(A_busy));
        unavailable = new Unavailable(jsonObject.optJSONObject(A_unavailable));
    }

    /**
     * Concatenates the document in a fixed element order: profile, then availableInOffice,
     * availableOutOfOffice, busy and unavailable. With onProfileOnly true, only the profile
     * element is written, e.g. profile "Busy" gives the root holding just <profile>Busy</profile>.
     */
    public String xml(boolean onProfileOnly) {
        // The root element name is the spaced label with its spaces removed, and it is reused for
        // the closing tag.
        String n = "CommPilot Express".replace(" ", "");

        // Declares the default xsi namespace plus the XML Schema instance prefix that the xsi:nil
        // attributes below depend on.
        String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + n + " xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

        // A "none" profile is written as nil, so the document never carries the local sentinel
        // text.
        if (profile.equals(AV_None))
            result += "<profile xsi:nil=\"true\"/>"; else
            result += createAV(A_profile, profile);

        // Each section is written in full even if it was absent from the input: missing text
        // values become nil elements and missing booleans become false.
        if (!onProfileOnly) {
            result += "<availableInOffice>";
            result += createAV(A_additionalPhoneNumberToRing, availableInOffice.additionalPhoneNumberToRing);
            result += "<busySetting>";
            result += createAV(A_action, availableInOffice.busySetting_action);
            result += createAV(A_forwardingAddress, availableInOffice.busySetting_forwardingAddress);
            result += "</busySetting>";
            result += "<noAnswerSetting>";
            result += createAV(A_action, availableInOffice.noAnswerSetting_action);
            result += createAV(A_forwardingAddress, availableInOffice.noAnswerSetting_forwardingAddress);
            result += "</noAnswerSetting>";
            result += "</availableInOffice>";

            // Nests action and forwardingAddress under incomingCalls, and sendEmail and
            // emailAddress under incomingCallNotify, matching how the constructor read them.
            result += "<availableOutOfOffice>";
            result += "<incomingCalls>";
            result += createAV(A_action, availableOutOfOffice.incomingCalls_action);
            result += createAV(A_forwardingAddress, availableOutOfOffice.incomingCalls_forwardingAddress);
            result += "</incomingCalls>";
            result += "<incomingCallNotify>";
            result += createAV(A_sendEmail, availableOutOfOffice.incomingCallNotify_sendEmail);
            result += createAV(A_emailAddress, availableOutOfOffice.incomingCallNotify_emailAddress);
            result += "</incomingCallNotify>";
            result += "</availableOutOfOffice>";

            // busy and unavailable share one layout: the send-to-voicemail flag, the three
            // excluded addresses and the forward-to address, in that order.
            result += "<busy>";
            result += "<incomingCalls>";
            result += createAV(A_sendCallsToVoiceMailExceptExcludedAddresses, busy.incomingCalls_sendCallsToVoiceMailExceptExcludedAddresses);
            result += createAV(A_excludedAddress1, busy.incomingCalls_excludedAddress1);
            result += createAV(A_excludedAddress2, busy.incomingCalls_excludedAddress2);
            result += createAV(A_excludedAddress3, busy.incomingCalls_excludedAddress3);
            result += createAV(A_forwardToAddress, busy.incomingCalls_forwardToAddress);
            result += "</incomingCalls>";
            result += "</busy>";

            result += "<unavailable>";
            result += "<incomingCalls>";
            result += createAV(A_sendCallsToVoiceMailExceptExcludedAddresses, unavailable.incomingCalls_sendCallsToVoiceMailExceptExcludedAddresses);
            result += createAV(A_excludedAddress1, unavailable.incomingCalls_excludedAddress1);
            result += createAV(A_excludedAddress2, unavailable.incomingCalls_excludedAddress2);
            result += createAV(A_excludedAddress3, unavailable.incomingCalls_excludedAddress3);
            result += createAV(A_forwardToAddress, unavailable.incomingCalls_forwardToAddress);
            result += "</incomingCalls>";
            result += "</unavailable>";


        }

        result +=  "</" + n + ">";

        return result;
    }

    /**
     * Writes a boolean as its literal text, so the element always holds "true" or "false" and is
     * never nil.
     */
    String createAV(String Attribute, boolean Value) {
        return "<" + Attribute + ">" + Value + "</" + Attribute + ">";
    }

    /**
     * Null or empty text becomes a self-closing element with xsi:nil="true". Otherwise &, < and >
     * are escaped, with & first so the entities added by the later replaces are not escaped again;
     * e.g. "A&B<C" becomes "A&amp;B&lt;C".
     */
    String createAV(String Attribute, String Value) {
        if (Value != null && !Value.isEmpty())
            return "<" + Attribute + ">" + Value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + Attribute + ">"; else
            return "<" + Attribute + " xsi:nil=\"true\"/>";
    }

}
