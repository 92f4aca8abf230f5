/*
 * Reads voice messaging mail server settings into public fields. These are a selection text, the
 * group server's user id, address and mailbox limit, and the personal server's address, protocol,
 * IMAP delete flag, email and user id. Each field is read by its A_ key through the
 * BroadworksSettings instance: text with getBadgerFishValueIn, the limit with getBadgerFishIntIn,
 * and the two flags with getBadgerFishBooleanIn with false passed in.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksVoiceMessagingMailServer {
    public static final String A_mailServerSelection = "mailServerSelection";
    public static final String A_groupMailServerUserId = "groupMailServerUserId";
    public static final String A_groupMailServerEmailAddress = "groupMailServerEmailAddress";
    public static final String A_groupMailServerFullMailboxLimit = "groupMailServerFullMailboxLimit";
    public static final String A_useGroupDefaultMailServerFullMailboxLimit = "useGroupDefaultMailServerFullMailboxLimit";
    public static final String A_personalMailServerNetAddress = "personalMailServerNetAddress";
    public static final String A_personalMailServerProtocol = "personalMailServerProtocol";
    public static final String A_personalMailServerRealDeleteForImap = "personalMailServerRealDeleteForImap";
    public static final String A_personalMailServerEmailAddress = "personalMailServerEmailAddress";
    public static final String A_personalMailServerUserId = "personalMailServerUserId";

    /**
     * These are known values for mailServerSelection, but the constructor stores the raw text
     * without comparing it with them. It also fills the group fields and the personal fields
     * whatever the selection says.
     */
    public static final String AV_mailServerSelection_GroupMailServer = "Group Mail Server";
    public static final String AV_mailServerSelection_PersonalMailServer = "Personal Mail Server";

    public String mailServerSelection;
    public String groupMailServerUserId;
    public String groupMailServerEmailAddress;
    /**
     * This value is stored beside useGroupDefaultMailServerFullMailboxLimit, and no code here lets
     * one change the other.
     */
    public int groupMailServerFullMailboxLimit;
    public boolean useGroupDefaultMailServerFullMailboxLimit;
    public String personalMailServerNetAddress;
    public String personalMailServerProtocol;
    public boolean personalMailServerRealDeleteForImap;
    public String personalMailServerEmailAddress;
    public String personalMailServerUserId;


    /**
     * The fields are read in declaration order, and each read depends only on its own key.
     */
    public BroadWorksVoiceMessagingMailServer(JSONObject json) {
        this.mailServerSelection = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_mailServerSelection);
        this.groupMailServerUserId = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_groupMailServerUserId);
        this.groupMailServerEmailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_groupMailServerEmailAddress);
        this.groupMailServerFullMailboxLimit = BroadworksSettings.getInstance().getBadgerFishIntIn(json, A_groupMailServerFullMailboxLimit);
        this.useGroupDefaultMailServerFullMailboxLimit = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_useGroupDefaultMailServerFullMailboxLimit, false);
        this.personalMailServerNetAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_personalMailServerNetAddress);
        this.personalMailServerProtocol = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_personalMailServerProtocol);
        this.personalMailServerRealDeleteForImap = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_personalMailServerRealDeleteForImap, false);
        this.personalMailServerEmailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_personalMailServerEmailAddress);
        this.personalMailServerUserId = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_personalMailServerUserId);
    }
}
