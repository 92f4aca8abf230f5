/*
 * Maps a voice messaging greetings JSON object onto public fields: announcement selections,
 * deposit flags, a forward destination, a ring count and a system greeting flag. Each field is
 * read through the BroadworksSettings instance.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksVoiceMessagingGreetings {
    /**
     * Holds the section name "VoiceMessagingGreetings", and the constructor does not read it.
     */
    public static final String A_VoiceMessaging = "VoiceMessagingGreetings";
    public static final String A_noAnswerNumberOfRings = "noAnswerNumberOfRings";

    public String busyAnnouncementSelection;
    public String noAnswerAnnouncementSelection;
    public boolean disableExtendedAwayMessageDeposit;
    public boolean disableMessageDeposit;
    public String disableMessageDepositAction;
    public String greetingOnlyForwardDestination;
    /**
     * This is the only integer in the class and is filled by getBadgerFishIntIn.
     */
    public int noAnswerNumberOfRings;
    public boolean useSystemNoAnswerGreeting;

    public BroadWorksVoiceMessagingGreetings(JSONObject json) {

        // Apart from noAnswerNumberOfRings, every key here is a string literal and must match the
        // JSON key name exactly.
        this.busyAnnouncementSelection = BroadworksSettings.getInstance().getBadgerFishValueIn(json, "busyAnnouncementSelection");
        this.noAnswerAnnouncementSelection = BroadworksSettings.getInstance().getBadgerFishValueIn(json, "noAnswerAnnouncementSelection");
        this.disableExtendedAwayMessageDeposit = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, "disableExtendedAwayMessageDeposit", false);
        this.disableMessageDeposit = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, "disableMessageDeposit", false);
        this.disableMessageDepositAction = BroadworksSettings.getInstance().getBadgerFishValueIn(json, "disableMessageDepositAction");
        this.greetingOnlyForwardDestination = BroadworksSettings.getInstance().getBadgerFishValueIn(json, "greetingOnlyForwardDestination");
        this.noAnswerNumberOfRings = BroadworksSettings.getInstance().getBadgerFishIntIn(json, A_noAnswerNumberOfRings);
        this.useSystemNoAnswerGreeting = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, "useSystemNoAnswerGreeting", false);

    }

}
