package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import com.dalrivio.callcontrolforbroadworks.Calls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One call of a user, as an Xsi-Events call event describes it in its xsi:call element.
 * callState (a readable text) and inConference are set by XSIEvents after construction.
 */
public class Call {

    public String userId;                       // the user the call belongs to (the event's target)
    public String callId;
    public String personality;                  // "Originator", "Terminator", "Click-to-Dial"
    public String state;                        // "Alerting", "Active", "Held", "Remote Held", "Released", ...
    public String callState;
    public String remoteParty_name;
    public String remoteParty_address;          // number part of the address, e.g. "+4533333333"
    public String remoteParty_userId;
    public long startTime;                      // ms since 1970
    public boolean allowRetrieve;
    public String allowedRecordingControls;
    public String recordingState;
    public boolean recorded;                    // true when the call has a recordingState
    public String acdCallInfo_acdUserId;
    public String acdCallInfo_acdName;
    public String huntGroupUserId;
    public boolean inConference;

    /**
     * Reads the xsi:call element the parser is on (namespace processing off, so names carry the
     * "xsi:" prefix) and leaves the parser on its end tag. Empty elements leave their field null.
     */
    public Call(XmlPullParser parser, String targetId) throws XmlPullParserException, IOException {
        userId = targetId;
        List<String> open = new ArrayList<>();
        String value = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                open.add(parser.getName());
                value = null;
            } else if (eventType == XmlPullParser.TEXT) {
                value = parser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                open.remove(open.size() - 1);
                if (open.isEmpty())
                    break;
                set(parser.getName(), open.get(open.size() - 1), value);
                value = null;
            }
            eventType = parser.next();
        }
    }

    private void set(String name, String parent, String value) {
        if ("xsi:remoteParty".equals(parent)) {
            if ("xsi:name".equals(name))
                remoteParty_name = value;
            else if ("xsi:address".equals(name))
                remoteParty_address = Calls.getInstance().getNumberPartFrom(value);
            else if ("xsi:userId".equals(name))
                remoteParty_userId = value;
        } else if ("xsi:acdCallInfo".equals(parent)) {
            if ("xsi:acdUserId".equals(name))
                acdCallInfo_acdUserId = value;
            else if ("xsi:acdName".equals(name))
                acdCallInfo_acdName = value;
        } else if ("xsi:call".equals(parent)) {
            if ("xsi:callId".equals(name))
                callId = value;
            else if ("xsi:personality".equals(name))
                personality = value;
            else if ("xsi:state".equals(name))
                state = value;
            else if ("xsi:startTime".equals(name) && value != null)
                startTime = Long.parseLong(value.trim());
            else if ("xsi:allowRetrieve".equals(name))
                allowRetrieve = "true".equals(value);
            else if ("xsi:allowedRecordingControls".equals(name))
                allowedRecordingControls = value;
            else if ("xsi:recordingState".equals(name)) {
                recordingState = value;
                recorded = value != null;
            } else if ("xsi:huntGroupUserId".equals(name))
                huntGroupUserId = value;
        }
    }

    public String toString() {
        return "userId: " + userId + ", callId: " + callId + ", personality: " + personality + ", state: " + state
                + ", remoteParty: " + remoteParty_name + " (" + remoteParty_address + ", " + remoteParty_userId + ")"
                + ", startTime: " + startTime + ", allowRetrieve: " + allowRetrieve
                + ", allowedRecordingControls: " + allowedRecordingControls + ", recordingState: " + recordingState
                + ", acd: " + acdCallInfo_acdUserId + " (" + acdCallInfo_acdName + "), huntGroupUserId: " + huntGroupUserId
                + ", inConference: " + inConference;
    }
}
