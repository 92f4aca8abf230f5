/*
 * Represents an event subscription in one of two ways: built locally from an event package name
 * and start time, or parsed from an XML body whose root must be Subscription. The parsing
 * constructor fills only subscriptionId and expires, so each constructor leaves the other pair of
 * fields at its defaults.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.util.Log;
import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.MainActivity;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Subscription {

    public String eventPackage;
    public long startTime;

    public String subscriptionId;
    /**
     * Parsed from the expires element; stays 0 when the element is missing or is not a number.
     */
    public int expires;

    private static final String TAG = MainActivity.TAG_PREFIX + "Subscription";
    private static final String kSubscription = "Subscription";
    private static final String ksubscriptionId = "subscriptionId";
    private static final String kexpires = "expires";

    public Subscription(String package1, long time) {
        this.eventPackage = package1;
        this.startTime = time;
    }

    /**
     * Parse errors, including a null body, are logged rather than thrown, which leaves unread
     * fields at null or 0.
     */
    public Subscription (String subscriptionBody){

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(subscriptionBody));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, kSubscription);
            String value = "";
            int event = parser.getEventType();

            // Follows the same pattern as Profile: text is remembered for each element and
            // committed on its closing tag, matched by name at any depth.
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if(event == XmlPullParser.TEXT) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if (ksubscriptionId.equals(name)) {
                        this.subscriptionId = value;
                    } else
                    if (kexpires.equals(name)) {
                        this.expires = Integer.parseInt(value);
                    }
                } else if (event == XmlPullParser.START_TAG) {
                    // Clears old text so that an empty element reads as an empty string; an empty
                    // expires then fails parseInt and is logged.
                    value = "";
                }
                event = parser.next();
            }

        } catch (NullPointerException e1) {
            Log.d(TAG, "Subscription(" + subscriptionBody + ").NullPointerException: " + e1.getMessage());
        } catch (NumberFormatException e1) {
            Log.d(TAG, "Subscription(" + subscriptionBody + ").NumberFormatException: " + e1.getMessage());
        } catch (XmlPullParserException e1) {
            Log.d(TAG, "Subscription(" + subscriptionBody + ").XmlPullParserException: " + e1.getMessage());
        } catch (IOException e2) {
            Log.d(TAG, "Subscription(" + subscriptionBody + ").IOException: " + e2.getMessage());
        }

    }

}
