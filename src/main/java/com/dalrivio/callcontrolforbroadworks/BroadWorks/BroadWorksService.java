/*
 * Models one named service with an optional URI and holds string constants for service and
 * resource names. It also contains a nested pull parser that turns a Services XML document into a
 * list of these objects. XmlParser.parse opens the parser, moves it to the root and hands it to
 * readxml, which requires a Services root and walks its children. Each service child goes to
 * readService, which reads name and uri through get and get_text, and skip passes over any other
 * element whole. Each helper leaves the parser on the closing tag of the element it consumed,
 * which lets the enclosing loop continue, and services without a name are dropped.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
Services
  service
     name
     uri
 */

public class BroadWorksService {

    private static final String TAG = MainActivity.TAG_PREFIX + "BroadWorksService";

    private static final String A_service = "service";
    private static final String A_name = "name";
    private static final String A_uri = "uri";

    public String name;
    public String uri;


    /**
     * Leaves both fields null. It also gives the outer instance needed to create an XmlParser,
     * because that class is not static, as in new BroadWorksService().new XmlParser().
     */
    public BroadWorksService() {}

    /**
     * uri may be null. readService passes null when a service element has no uri child.
     */
    public BroadWorksService(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    public final static String kVersions = "Versions";
    public final static String kServices = "Services";
    public final static String kProfile = "Profile";
    public final static String kUserProfile_PushNotificationRegistrations = "PushNotificationRegistrations";
    public final static String kCalls = "calls";
    public final static String kBasicCallLogs = "Basic Call Logs";

    public final static String kCallWaiting = "Call Waiting";
    public final static String kCallForwarding_Always = "Call Forwarding Always";
    public final static String kCallForwarding_Busy = "Call Forwarding Busy";
    public final static String kCallForwarding_Not_Reachable = "Call Forwarding Not Reachable";
    public final static String kCallForwarding_No_Answer = "Call Forwarding No Answer";
    public final static String kThirdPartyVoiceMailSupport = "Third-Party Voice Mail Support";
    public final static String kDoNotDisturb = "Do Not Disturb";
    public final static String kSelectiveCallAcceptance = "Selective Call Acceptance";
    public final static String kSimultaneousRingPersonal = "Simultaneous Ring Personal";
    public final static String kClassmark = "Classmark";
    public final static String kMWI_Delivery_to_Mobile_Endpoint = "MWI Delivery to Mobile Endpoint";
    public final static String kCallCenterProfile = "CallCenterProfile";
    public final static String kCallCenterMonitoring = "Call Center Monitoring";
    public final static String kPersonalAssistant = "Personal Assistant";
    public final static String kCallRecording = "Call Recording";
    public final static String kBroadWorksAgent = "BroadWorks Agent";
    public final static String kPersonalDirectory = "Personal";
    public final static String kEnterpriseDirectory = "Enterprise";
    public final static String kGroupCommonDirectory = "GroupCommon";
    public final static String kEnterpriseCommonDirectory = "EnterpriseCommon";
    public final static String kCallCenterDirectory = "CallCenterDirectory";

    // Voice Messaging
    public final static String kVoiceMessagingGreetings = "VoiceMessagingGreetings";
    public final static String kVoiceMessagingMessages = "voicemessagingmessages";
    public final static String kVoiceMessagingMailServer = "VoiceMessagingMailServer";

    public final static String kRemoteOffice = "Remote Office";
    public final static String kDevice = "Device";
    public final static String kPassword = "Password";

    // BroadWorks Anywhere Services
    //      BroadWorks Anywhere Location
    //      BroadWorks Mobility Mobile Identity
    public final static String kBroadWorksAnywhere = "BroadWorks Anywhere";
    public final static String kBroadWorksAnywhereLocation = "BroadWorksAnywhereLocation";
    public final static String kBroadWorksMobility = "BroadWorks Mobility";
    public final static String kBroadWorksMobilityMobileIdentity = "BroadWorksMobilityMobileIdentity";

    // Call Center Stuff
    public final static String kCallCenter = "Call Center";
    public final static String kCallCenterBasic = "Call Center - Basic";
    public final static String kCallCenterStandard = "Call Center - Standard";
    public final static String kCallCenterPremium = "Call Center - Premium";
    public final static String kCallCenterUnavailableCodes = "UnavailableCodes";

    public final static String kMEX_service = "Service Scripts User";
    public final static String kCIDB = "Calling Line ID Delivery Blocking";
    public final static String kThreeWayCall = "Three-Way Call";
    public final static String kCommPilotExpress = "CommPilot Express";
    public final static String kNWayCall = "N-Way Call";
    public final static String kVoiceMessagingUser = "Voice Messaging User";


    /**
     * Gives the name alone when uri is null, and otherwise the name followed by the uri in
     * parentheses. For example, name Call Waiting and uri x give "Call Waiting (x)". A null name
     * prints as "null".
     */
    @Override
    public String toString() {
        String result = name;
        if (uri != null) {
            result += " ("  + uri + ")";
        }
        return result;
    }

    /**
     * Keeps no parse position of its own: all position lives in the XmlPullParser passed between
     * its methods. Each call to parse creates a new parser, so one instance can parse several
     * documents one after another.
     */
    public class XmlParser {

        /**
         * With a null namespace, require accepts a tag in any namespace. This matches namespace
         * processing being turned off.
         */
        private final String ns = null;

        /**
         * Returns a raw List whose items are BroadWorksService objects. Parse errors reach the
         * caller as XmlPullParserException or IOException, and a null xml gives the
         * NullPointerException from StringReader.
         */
        public List parse(String xml) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput( new StringReader( xml ) );
                parser.nextTag();
                return readxml(parser);
            }
            finally {
                // Because it sits in finally, this is logged on success and on failure alike.
                Log.d(TAG, "parse() done.");
            }
        }

        private List readxml(XmlPullParser parser) throws XmlPullParserException, IOException {

            List items = new ArrayList();

            // The root must be named exactly Services, in that case. Otherwise require throws
            // before any item is read.
            parser.require(XmlPullParser.START_TAG, ns, "Services");
            // The first END_TAG seen here is the root's own closing tag, because readService and
            // skip each consume a child up to and including its end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                // Text and whitespace between child elements are passed over.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for the 'service' tag
                if (name.equalsIgnoreCase(A_service)) {
                    BroadWorksService service = readService(parser);
                    // readService returns null for a service without a name, and such services are
                    // left out of the list.
                    if (service!=null) {
                        items.add(service);
                    }
                } else {
                    Log.d(TAG, "readxml() name: "+name);
                    skip(parser);
                }
            }
            return items;
        }

        private BroadWorksService readService(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, "service");
            String name = null;
            String uri = null;

            // Ends on </service>, because get and skip each leave the parser on the end tag of the
            // child they read.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equalsIgnoreCase(A_name)) {
                    // If name appears twice, the later value overwrites the earlier one. The same
                    // holds for uri.
                    name = get(A_name, parser);
                } else if (tag.equalsIgnoreCase(A_uri)) {
                    uri = get(A_uri, parser);
                } else {
                    skip(parser);
                }
            }
            // A missing name drops the whole service, while a missing uri is allowed and stays
            // null.
            if (name!=null) {
                return new BroadWorksService(name, uri);
            } else {
                return null;
            }
        }

        /**
         * Reads an element that holds only text. The parser must start on its opening tag and is
         * left on its closing tag, so the caller's next() moves on to the following sibling.
         */
        private String get(String tag, XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, tag);
            String result = get_text(parser);
            parser.require(XmlPullParser.END_TAG, ns, tag);
            return result;
        }

        /**
         * For <name>Call Waiting</name>, next gives the TEXT "Call Waiting" and nextTag moves to
         * </name>. For an empty <name></name>, next lands straight on END_TAG and "" is returned.
         * A child element inside makes next return START_TAG, which the END_TAG require in get
         * then rejects.
         */
        private String get_text(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        /**
         * Consumes an unwanted element together with everything nested in it, and leaves the
         * parser on its matching end tag.
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            Log.d(TAG, "skip()");
            // The parser must be on a START_TAG. Otherwise this throws IllegalStateException,
            // which is unchecked and is not among the declared exceptions.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Depth counts the open elements. On <x><y/></x> starting at <x>, the loop sees <y>
            // (depth 2), </y> (depth 1) and </x> (depth 0), then stops. An empty element is
            // reported as both a start and an end tag, and text events leave depth unchanged.
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
    }
}
