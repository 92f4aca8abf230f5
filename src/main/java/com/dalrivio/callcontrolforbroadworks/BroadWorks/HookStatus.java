/*
 * Reads the hookStatus value from a BroadWorks HookStatus XML document and keeps it in one public
 * field. The constructor hands the XML to the inner parser and logs XML or I/O errors, leaving the
 * field null. The AV_ constants name the hook state strings and related status text.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HookStatus {
    private static final String TAG = MainActivity.TAG_PREFIX + HookStatus.class.getSimpleName();
    public static final String A_HookStatus = "HookStatus";
    public static final String A_hookStatus = "hookStatus";

    public static final String AV_On_Hook = "On-Hook";
    public static final String AV_Off_Hook = "Off-Hook";
    public static final String AV_not_found = "not found";
    public static final String AV_blocked = "Blocked by the users Privacy service";
    public static final String AV_unauthorized = "Blocked";
    public static final String AV_virtual = "User is a virtual subscriber";
    public static final String AV_requested = "requested";

    /**
     * Null when parsing failed or the document has no hookStatus element.
     */
    public String hookStatus;

    public HookStatus(String xml) {
        try {
            HookStatus.XmlParser xmlParser = new HookStatus.XmlParser();
            hookStatus = xmlParser.parse(xml);

        } catch (XmlPullParserException e) {
            Log.d(TAG, "HookStatus(" + xml + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "HookStatus(" + xml + ").IOException: " + e.getMessage());
        }
    }

    /**
     * Non-static inner class, so it is created through a HookStatus instance, as in the
     * constructor.
     */
    public class XmlParser {
        private final String ns = null;

        /**
         * Read the hookStatus value from a String containing a HookStatus XML document.
         *
         * @param str This string contains an XML document specifying the response.
         */
        public String parse(String str) throws XmlPullParserException, IOException {
            XmlPullParser parser;
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(str));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, ns, A_HookStatus);
            String name;
            String outputText = "";

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                name = parser.getName();

                if (eventType == XmlPullParser.TEXT) {
                    outputText = parser.getText();

                } else if (eventType == XmlPullParser.END_TAG) {
                    if (A_hookStatus.equals(name)) {
                        return outputText;
                    }
                } else if (eventType == XmlPullParser.START_TAG) {
                    outputText = "";
                }
                eventType = parser.next();
            }

            // Reached only when the document ends without a hookStatus element.
            return null;
        }

    }
}
