/*
 * Parses an XML document of call disposition-code settings into three flags and an ordered list of
 * code details, and then answers lookups over that list. The constructor walks the parser's events
 * once and keeps the latest text, copying it into the field named by each closing tag. A detail
 * object is created at its opening tag, filled by its code, description and level children, and
 * appended at its closing tag. Errors are logged and swallowed, so a failed parse leaves the
 * fields filled only up to the failure. descriptionFor, defaultDispositionCode and toString all
 * read the list in document order.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.util.Log;
import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.MainActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ACDCallDispostionCodes {

    private static final String TAG = MainActivity.TAG_PREFIX + "ACDCallDispostionCodes";

    public static final String A_ACDCallDispostionCodes = "ACDCallDispostionCodes";
    public static final String A_enableCallDispositionCodes = "enableCallDispositionCodes";
    public static final String A_includeOrganizationCodes = "includeOrganizationCodes";
    public static final String A_forceUseOfCallDispositionCodes = "forceUseOfCallDispositionCodes";
    public static final String A_dispositionCodeDetail = "dispositionCodeDetail";
    public static final String A_level = "level";
    public static final String A_description = "description";
    public static final String A_code = "code";
    public static final String A_isDefault = "isDefault";

    /**
     * Each flag is false unless its element's text is true in some letter case. For example,
     * "True" gives true, while "1" or "yes" gives false.
     */
    public boolean enableCallDispositionCodes;
    public boolean includeOrganizationCodes;
    public boolean forceUseOfCallDispositionCodes;

    /**
     * One disposition code. level is kept as raw text and is not converted to a number. It is a
     * non-static inner class, so each instance belongs to the parsing object that built it.
     */
    public class DispositionCodeDetail {
        public String level;
        public String description;
        public String code;
        public boolean isDefault;

        /**
         * Returns only the description, so that text is what appears wherever a detail is turned
         * into a string. It is null when no description element was read.
         */
        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Details in document order. Entries with the same code are all kept.
     */
    public ArrayList<DispositionCodeDetail> dispositionCodes = new ArrayList<>();

    public ACDCallDispostionCodes(String xml_string) {

        // <ACDCallDispostionCodes>
        //  <enableCallDispositionCodes>true|false</enableCallDispositionCodes>
        //  <includeOrganizationCodes>true|false</includeOrganizationCodes>
        //  <forceUseOfCallDispositionCodes>true|false</forceUseOfCallDispositionCodes>
        //  (Zero or more <dispositionCodeDetail>)
        //    <dispositionCodeDetail isDefault="true|false">
        //      <code>value</code>
        //      <description>value</description>
        //      <level>value</level>
        //    </dispositionCodeDetail>
        //</ACDCallDispostionCodes>

        DispositionCodeDetail current_detail = null;
        // Holds the most recent TEXT event, including whitespace between tags. It is reset to
        // empty when a new element starts.
        String text = "";
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput( new StringReader( xml_string ) );
            // Moves past leading whitespace to the first tag. require throws unless that tag is
            // the expected root, so any other document is rejected before any field is set.
            xpp.nextTag();
            xpp.require(XmlPullParser.START_TAG, null, A_ACDCallDispostionCodes);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();
                if(eventType == XmlPullParser.TEXT) {
                    // Not trimmed: <code> 7 </code> stores " 7 ".
                    text = xpp.getText();
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (A_enableCallDispositionCodes.equals(name)) {
                        enableCallDispositionCodes = Boolean.parseBoolean(text);
                    } else if (A_includeOrganizationCodes.equals(name)) {
                        includeOrganizationCodes = Boolean.parseBoolean(text);
                    }  else if (A_forceUseOfCallDispositionCodes.equals(name)) {
                        forceUseOfCallDispositionCodes = Boolean.parseBoolean(text);
                    } else if (A_dispositionCodeDetail.equals(name)) {
                        // The finished detail is appended only here, at its closing tag, and the
                        // slot is then cleared. A detail that is never closed, for example because
                        // parsing failed, is not added.
                        if (current_detail != null) {
                            dispositionCodes.add(current_detail);
                        }
                        current_detail = null;
                    } else if (current_detail != null) {
                        if (A_code.equals(name)) {
                            current_detail.code = text;
                        } else if (A_description.equals(name)) {
                            current_detail.description = text;
                        } else if (A_level.equals(name)) {
                            current_detail.level = text;
                        }
                    }
                }
                else if (eventType == XmlPullParser.START_TAG) {
                    // Makes an empty element such as <level></level> give "" rather than the
                    // previous element's text.
                    text = "";
                    if (A_dispositionCodeDetail.equals(name)) {
                        current_detail = new DispositionCodeDetail();
                        // isDefault="TRUE" gives true. A missing, empty or non-true value gives
                        // false.
                        String attribute = xpp.getAttributeValue(null, A_isDefault);
                        if (attribute != null && attribute.length() > 0) {
                            current_detail.isDefault = Boolean.parseBoolean(attribute);
                        }
                        else {
                            current_detail.isDefault = false;
                        }
                    }
                }
                eventType = xpp.next();
            }
        } catch (final NullPointerException npe){
            Log.d(TAG, "ACDCallDispostionCodes("+xml_string+").NullPointerException: "+npe.getMessage());
        } catch (final XmlPullParserException xppe) {
            // un-parseable
            Log.d(TAG, "ACDCallDispostionCodes("+xml_string+").XmlPullParserException: "+xppe.getMessage());
        } catch (final IOException ioe) {
            // un-parseable
            Log.d(TAG, "ACDCallDispostionCodes("+xml_string+").IOException: "+ioe.getMessage());
        }
    }

    /**
     * Returns the description of the first detail whose code equals the argument, or null when
     * none matches. code must not be null, because equals is called on it.
     */
    public String descriptionFor(String code) {
        for (DispositionCodeDetail detail: dispositionCodes) {
            if (code.equals(detail.code)) {
                return detail.description;
            }
        }
        return null;
    }
    /**
     * Returns the code of the first detail flagged as default, so the earliest one in the document
     * wins when several are flagged. It returns null when none is flagged or the list is empty,
     * and also when the flagged detail had no code element.
     */
    public String defaultDispositionCode() {
        for (DispositionCodeDetail detail: dispositionCodes) {
            if (detail.isDefault) {
                return detail.code;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        String result = "";
        result += "enableCallDispositionCodes: "+enableCallDispositionCodes;
        result += ", includeOrganizationCodes: "+includeOrganizationCodes;
        result += ", forceUseOfCallDispositionCodes: "+forceUseOfCallDispositionCodes;
        result += ", (";
        for (DispositionCodeDetail detail: dispositionCodes) {
            // Each detail prints as <code=description level>, with a + before the > when it is the
            // default. For example, code 5, description Sale, level 1 and default give <5=Sale
            // 1+>.
            result += ("<" + detail.code + "=" + detail.description +
                    " " + detail.level);
            if (detail.isDefault) {
                result += "+";
            }
            result += (">");
        }
        result += ")";
        return result;
    }


}
