/*
 * Reads a conference's state and appearance from a DOM element into two package-visible string
 * fields. The public constants name the elements of a conference reply, but the constructor only
 * reads state and appearance through getTagValue.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BroadWorksConference {

    public static final String A_conference = "conference";
    public static final String A_conferenceParticipantList = "conferenceParticipantList";
    public static final String A_state = "state";
    public static final String A_appearance = "appearance";
    public static final String A_conferenceParticipant = "conferenceParticipant";
    public static final String A_callId = "callId";
    public static final String A_endpoint = "endpoint";
    public static final String AV_state_Active = "Active";

    String state;
    String appearance;

    /**
     * Searches descendants of any depth for the literal qualified name "xsi:" + sTag, so elements
     * written with another prefix or none don't match; returns the first match's text, or null
     * when none is found.
     */
    private String getTagValue(String sTag, Element eElement) {
        String code = null;
        NodeList nodes = eElement.getElementsByTagName("xsi:" + sTag);
        if(nodes != null && nodes.getLength() > 0) {
            code = nodes.item(0) != null ? nodes.item(0).getTextContent() : null;

        }
        return code;
    }

    public BroadWorksConference(Element conferenceElement) {
        state = getTagValue(A_state, conferenceElement);
        appearance = getTagValue(A_appearance, conferenceElement);
    }
}
