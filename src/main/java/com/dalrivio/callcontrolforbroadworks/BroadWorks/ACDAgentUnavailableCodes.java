/*
 * Turns one XML document of agent unavailable-code settings into public fields and an ordered list
 * of code details, all inside the constructor, which walks the parser's events once from the root
 * element to the end of the document. The text seen last before each closing tag is copied into
 * the field that tag names. Each detail element creates one UnavailableCodeDetail at its opening
 * tag, its child elements fill it in, and it is appended to the list only when its closing tag
 * arrives. A parse error or a null input string is logged and swallowed, so the object keeps
 * whatever was filled in before the failure. descriptionFor and toString only read the finished
 * list.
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

public class ACDAgentUnavailableCodes {
    private static final String TAG = MainActivity.TAG_PREFIX + "ACDAgentUnavailableCodes";

    /**
     * Element names compared with equals against the parser's tag names, so their case must match
     * the document exactly.
     */
    public static final String A_ACDAgentUnavailableCodes = "ACDAgentUnavailableCodes";
     public static final String A_enableAgentUnavailableCodes = "enableAgentUnavailableCodes";
     public static final String A_forceUseOfAgentUnavailableCodes = "forceUseOfAgentUnavailableCodes";
     public static final String A_defaultAgentUnavailableCodeOnPersonalCalls = "defaultAgentUnavailableCodeOnPersonalCalls";
     public static final String A_defaultAgentUnavailableCodeOnConsecutiveBounces = "defaultAgentUnavailableCodeOnConsecutiveBounces";
     public static final String A_defaultAgentUnavailableCodeOnDND = "defaultAgentUnavailableCodeOnDND";
     public static final String A_unavailableCodes = "unavailableCodes";
     public static final String A_unavailableCodeDetail = "unavailableCodeDetail";
     public static final String A_active = "active";
     public static final String A_description = "description";
     public static final String A_code = "code";

    /**
     * Defaults to false. It stays false when the element is absent or when its text is anything
     * other than the word true in any letter case, because Boolean.parseBoolean returns true only
     * for that word.
     */
    public boolean enableAgentUnavailableCodes;
    public boolean forceUseOfAgentUnavailableCodes;
    /**
     * Stays null when the element is absent. An empty element gives "", because text is reset at
     * each opening tag.
     */
    public String defaultAgentUnavailableCodeOnPersonalCalls;
    public String defaultAgentUnavailableCodeOnConsecutiveBounces;
    public String defaultAgentUnavailableCodeOnDND;

    /**
     * One entry of unavailableCodes. isDefault comes from the element's attribute and the other
     * fields come from its child elements. It is a non-static inner class, so each instance is
     * tied to the ACDAgentUnavailableCodes object that created it.
     */
    public class UnavailableCodeDetail {
        public boolean active;
        public String code;
        public String description;
        public boolean isDefault;
    }
    /**
     * Filled in document order, so the list index follows the XML. Duplicate codes are all kept.
     */
    public ArrayList<UnavailableCodeDetail> unavailableCodes = new ArrayList<>();

    public ACDAgentUnavailableCodes(String xml_string)
    {
        // Set only between a detail's opening and closing tags. Child values are stored only while
        // it is set, so active, description or code elements outside a detail are ignored.
        UnavailableCodeDetail current_detail = null;
        // Holds the latest TEXT event seen in the document and is cleared at each opening tag.
        // Each closing tag takes whatever text last came before it, or "" if there was none.
        String text = "";
        //  <ACDAgentUnavailableCodes>
        //      <enableAgentUnavailableCodes>true|false</enableAgentUnavailableCodes>
        //      <forceUseOfAgentUnavailableCodes>true|false</forceUseOfAgentUnavailableCodes>
        //      <defaultAgentUnavailableCodeOnPersonalCalls>codevalue</defaultAgentUnavailableCodeOnPersonalCalls>
        //      <defaultAgentUnavailableCodeOnConsecutiveBounces>codevalue</defaultAgentUnavailableCodeOnConsecutiveBounces>
        //      <defaultAgentUnavailableCodeOnDND>codevalue</defaultAgentUnavailableCodeOnDND>
        //      <unavailableCodes>
        //          <unavailableCodeDetail isDefault=’true | false’>
        //              <active>true|false</active>
        //              <description>description</description>
        //              <code>code</code>
        //          </unavailableCodeDetail>
        //      </unavailableCodes>
        //  </ACDAgentUnavailableCodes>
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput( new StringReader( xml_string ) );
            // nextTag moves past leading whitespace to the first tag. require then throws
            // XmlPullParserException unless that tag is the root element, so any other document is
            // rejected before a single field is set.
            xpp.nextTag();
            xpp.require(XmlPullParser.START_TAG, null, A_ACDAgentUnavailableCodes);
            // The loop starts on the root's own START_TAG. That event only resets text, because
            // the root name is not one of the detail names checked there.
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName returns null for TEXT events. This is harmless, because only tag events
                // compare the name.
                String name = xpp.getName();
                if(eventType == XmlPullParser.TEXT) {
                    // Text is kept as is, not trimmed: <code> 10 </code> stores " 10 ". Whitespace
                    // between tags is also a TEXT event, so text can hold indentation when a
                    // wrapper element closes.
                    text = xpp.getText();
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (A_enableAgentUnavailableCodes.equals(name)) {
                        enableAgentUnavailableCodes = Boolean.parseBoolean(text);
                    } else if (A_forceUseOfAgentUnavailableCodes.equals(name)) {
                        forceUseOfAgentUnavailableCodes = Boolean.parseBoolean(text);
                    } else if (A_defaultAgentUnavailableCodeOnPersonalCalls.equals(name)) {
                        defaultAgentUnavailableCodeOnPersonalCalls = text;
                    } else if (A_defaultAgentUnavailableCodeOnConsecutiveBounces.equals(name)) {
                        defaultAgentUnavailableCodeOnConsecutiveBounces = text;
                    } else if (A_defaultAgentUnavailableCodeOnDND.equals(name)) {
                        defaultAgentUnavailableCodeOnDND = text;
                    } else if (A_unavailableCodeDetail.equals(name)) {
                        if (current_detail != null) {
                            unavailableCodes.add(current_detail);
                        }
                        current_detail = null;
                    } else if (current_detail != null) {
                        if (A_active.equals(name)) {
                            current_detail.active = Boolean.parseBoolean(text);
                        } else if (A_description.equals(name)) {
                            current_detail.description = text;
                        } else if (A_code.equals(name)) {
                            current_detail.code = text;
                        }
                    }
                }
                else if (eventType == XmlPullParser.START_TAG) {
                    // Resetting here makes an empty element such as <code></code> yield "" rather
                    // than the text of the previous element.
                    text = "";
                    if (A_unavailableCodeDetail.equals(name)) {
                        current_detail = new UnavailableCodeDetail();
                        // The attribute is looked up with a null namespace because namespace
                        // processing is off. For example, isDefault="TRUE" gives true, while
                        // "yes", an empty value or a missing attribute gives false.
                        String attribute = xpp.getAttributeValue(null, "isDefault");
                        if (attribute != null && attribute.length() > 0) {
                            current_detail.isDefault = Boolean.parseBoolean(attribute);
                        }
                        else {
                            current_detail.isDefault = false;
                        }
                    }
                }
                // The loop ends once next reports END_DOCUMENT, which comes after the root's
                // closing tag.
                eventType = xpp.next();
            }
        } catch (final NullPointerException npe){
            Log.d(TAG, "ACDAgentUnavailableCodes("+xml_string+").NullPointerException: "+npe.getMessage());
        } catch (final XmlPullParserException xppe) {
            // un-parseable
            Log.d(TAG, "ACDAgentUnavailableCodes("+xml_string+").XmlPullParserException: "+xppe.getMessage());
        } catch (final IOException ioe) {
            // un-parseable
            Log.d(TAG, "ACDAgentUnavailableCodes("+xml_string+").IOException: "+ioe.getMessage());
        }
    }

    /**
     * A linear search that returns the description of the first detail whose code equals the
     * argument, or null when none matches. A matching detail with no description element also
     * gives null. code must not be null, because equals is called on it.
     */
    public String descriptionFor(String code) {
        for (UnavailableCodeDetail detail : unavailableCodes) {
            if (code.equals(detail.code)) {
                return detail.description;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        String result = "";
        result += "enableAgentUnavailableCodes: "+enableAgentUnavailableCodes;
        result += ", defaultAgentUnavailableCodeOnDND: "+defaultAgentUnavailableCodeOnDND;
        result += ", defaultAgentUnavailableCodeOnPersonalCalls: "+defaultAgentUnavailableCodeOnPersonalCalls;
        result += ", defaultAgentUnavailableCodeOnConsecutiveBounces: "+defaultAgentUnavailableCodeOnConsecutiveBounces;
        result += ", (";
        for (UnavailableCodeDetail detail: unavailableCodes) {
            // Each detail prints as <code=description active>, with a + before the > when it is
            // the default. For example, code 10, description Lunch, active true and default give
            // <10=Lunch true+>.
            result += ("<" + detail.code + "=" + detail.description +
                    " " + detail.active);
            if (detail.isDefault) {
                result += "+";
            }
            result += (">");
        }
        result += ")";
        return result;
    }
}
