/*
 * Maps a voice messaging settings JSON object onto public fields, one field per setting, reading
 * each key through the BroadworksSettings instance. Text settings are read with
 * getBadgerFishValueIn, and flags are read with getBadgerFishBooleanIn with false passed in. No
 * field is derived from another, so the order of reads carries no meaning. The A_ constants hold
 * the JSON key names, and the AV_ constants hold two known text values of the processing setting.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksVoiceMessaging {
    public static final String A_VoiceMessaging = "VoiceMessaging";
    public static final String A_processing = "processing";
    public static final String A_voiceMessageDeliveryEmailAddress = "voiceMessageDeliveryEmailAddress";
    public static final String A_usePhoneMessageWaitingIndicator = "usePhoneMessageWaitingIndicator";
    public static final String A_sendVoiceMessageNotifyEmail = "sendVoiceMessageNotifyEmail";
    public static final String A_voiceMessageNotifyEmailAddress = "voiceMessageNotifyEmailAddress";
    public static final String A_sendCarbonCopyVoiceMessage = "sendCarbonCopyVoiceMessage";
    public static final String A_voiceMessageCarbonCopyEmailAddress = "voiceMessageCarbonCopyEmailAddress";
    public static final String A_transferOnZeroToPhoneNumber = "transferOnZeroToPhoneNumber";
    public static final String A_transferPhoneNumber = "transferPhoneNumber";
    public static final String A_alwaysRedirectToVoiceMail = "alwaysRedirectToVoiceMail";
    public static final String A_busyRedirectToVoiceMail = "busyRedirectToVoiceMail";
    public static final String A_noAnswerRedirectToVoiceMail = "noAnswerRedirectToVoiceMail";
    public static final String A_outOfPrimaryZoneRedirectToVoiceMail = "outOfPrimaryZoneRedirectToVoiceMail";

    /**
     * These are known values for processing, but the constructor stores whatever text the JSON
     * holds and never compares it with them, so processing may match neither.
     */
    public static final String AV_processing_DeliverToEmailAddressOnly = "Deliver To Email Address Only";
    public static final String AV_processing_UnifiedVoiceandEmailMessaging = "Unified Voice and Email Messaging";

    /**
     * This field is read from the literal key "active", which has no A_ constant in this class.
     */
    public boolean active;
    public String processing;
    public String voiceMessageDeliveryEmailAddress;
    public boolean usePhoneMessageWaitingIndicator;
    /**
     * Each email flag sits beside its address field, and nothing here checks that an address is
     * present when its flag is true.
     */
    public boolean sendVoiceMessageNotifyEmail;
    public String voiceMessageNotifyEmailAddress;
    public boolean sendCarbonCopyVoiceMessage;
    public String voiceMessageCarbonCopyEmailAddress;
    /**
     * transferPhoneNumber is stored whatever this flag says, so the number and the flag are two
     * separate readings.
     */
    public boolean transferOnZeroToPhoneNumber;
    public String transferPhoneNumber;
    public boolean alwaysRedirectToVoiceMail;
    public boolean busyRedirectToVoiceMail;
    public boolean noAnswerRedirectToVoiceMail;
    public boolean outOfPrimaryZoneRedirectToVoiceMail;

    /**
     * Every line calls getInstance() again instead of keeping one reference, and no value is
     * validated, trimmed or cross-checked here.
     */
    public BroadWorksVoiceMessaging(JSONObject json) {

        this.active = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, "active", false);
        this.processing = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_processing);
        this.voiceMessageDeliveryEmailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_voiceMessageDeliveryEmailAddress);
        this.usePhoneMessageWaitingIndicator = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_usePhoneMessageWaitingIndicator, false);
        this.sendVoiceMessageNotifyEmail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_sendVoiceMessageNotifyEmail, false);
        this.voiceMessageNotifyEmailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_voiceMessageNotifyEmailAddress);
        this.sendCarbonCopyVoiceMessage = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_sendCarbonCopyVoiceMessage, false);
        this.voiceMessageCarbonCopyEmailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_voiceMessageCarbonCopyEmailAddress);
        this.transferOnZeroToPhoneNumber = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_transferOnZeroToPhoneNumber, false);
        this.transferPhoneNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_transferPhoneNumber);
        // The four redirect flags are read separately, so several of them may be true at once and
        // no precedence among them is set here.
        this.alwaysRedirectToVoiceMail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_alwaysRedirectToVoiceMail, false);
        this.busyRedirectToVoiceMail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_busyRedirectToVoiceMail, false);
        this.noAnswerRedirectToVoiceMail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_noAnswerRedirectToVoiceMail, false);
        this.outOfPrimaryZoneRedirectToVoiceMail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_outOfPrimaryZoneRedirectToVoiceMail, false);

    }

}
