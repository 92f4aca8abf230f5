/*
 * Turns a BroadWorks ErrorInfo XML body into a numeric code plus the summary and summaryEnglish
 * texts. The k-prefixed int constants name known codes for comparison with code. Parsing happens
 * entirely in the String constructor. Parse and I/O failures are only logged, leaving code at 0
 * and the texts null, or left as they were when the failure occurred.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.util.Log;
import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.MainActivity;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ErrorInfo {

    // Symbolic error conditions
    public static final int kVolleyError = 1;
    /**
     * Server error codes that can appear in the errorCode element.
     */
    public static final int kUnauthorized_request  = 100004;
    public static final int kAdminUser_is_not_authorized_for_user  = 100014;
    public static final int kBlocked_by_users_Privacy_service  = 100011;
    public static final int kUser_is_a_virtual_subscriber = 100015;
    public static final int kUser_not_found = 100003;
    public static final int kEndpoint_state_for_call_is_not_valid = 100021;
    public static final int kUser_is_not_assigned_the_Personal_Assistant_service  = 111050;
    public static final int kUser_is_not_assigned_the_Do_Not_Disturb_service = 110690;
    public static final int kToo_many_subscriptions = 110869;
    public static final int kInvalidPassword = 4813;
    public static final int kChannel_does_not_exist_on_this_system = 1201;
    public static final int kChannel_Set_not_found = 110842;


    // ErrorInfo class attributes
    private static final String TAG = MainActivity.TAG_PREFIX + ErrorInfo.class.getSimpleName();
    /**
     * Required root element name; any other root fails the require() check, which is caught and
     * logged.
     */
    private static final String kErrorInfo = "ErrorInfo";

    // ErrorInfo instance attributes
    public int code;
    public String summary;
    public String summaryEnglish;

    // Values found in XML
    private static final String kSummaryEnglish = "summaryEnglish";
    private static final String kSummary = "summary";
    private static final String kCode = "errorCode";

    /**
     * Construct an ErrorInfo object from a String containing XML.  An example XML String could be
     * constructed as follows:
     * <ErrorInfo>
     * <summary>Not found.:User sample_user@host.example</summary>
     * <summaryEnglish>Not found.:User sample_user@host.example</summaryEnglish>
     * <errorCode>100003</errorCode>
     * </ErrorInfo>
     *
     * @param str This string contains an XML document specifying some error information as given
     *            by the BroadWorks system.
     */
    public ErrorInfo(String str) {
        XmlPullParser parser;

        try {
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(str));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, kErrorInfo);
            String name;
            String outputText = "";

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                name = parser.getName();

                if (eventType == XmlPullParser.TEXT) {
                    outputText = parser.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (kSummaryEnglish.equals(name)) {
                        summaryEnglish = outputText;
                    } else if (kSummary.equals(name)) {
                        summary = outputText;
                    } else if (kCode.equals(name)) {
                        code = Integer.parseInt(outputText);
                    }
                } else if (eventType == XmlPullParser.START_TAG) {
                    // Resetting the text at each start tag makes an empty element such as
                    // <summary></summary> yield "" rather than the previous element's text.
                    outputText = "";
                }
                eventType = parser.next();
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "BroadWorksErrorInfo(" + str + ").NullPointerException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.d(TAG, "BroadWorksErrorInfo(" + str + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "BroadWorksErrorInfo(" + str + ").IOException: " + e.getMessage());
        }
    }

    /**
     * Leaves code at 0 and both texts null, so callers can fill the fields directly.
     */
    public ErrorInfo() {
    }
    public ErrorInfo(byte[] networkResponse) {
        // A null body becomes an empty string; parsing that fails and is logged, and the defaults
        // remain. The bytes are decoded with the platform default charset.
        this(new String(networkResponse == null ? new byte[0] : networkResponse));
    }

    /**
     * For example, code 100003 with both texts "Not found" gives "code: 100003, summaryEnglish:
     * Not found (summary: Not found)".
     */
    public String toString() {
        String tmp = "code: " + code;
        if (summaryEnglish != null) {
            tmp += ", summaryEnglish: " + summaryEnglish;
        }
        if (summary != null) {
            tmp += " (summary: " + summary + ")";
        }
        return tmp;
    }

}
