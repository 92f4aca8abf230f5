/*
 * Parses BroadWorks directory XML into DirectoryDetails records, along with the paging counts of
 * the response. The inner XmlParser has two entry points. One reads enterprise responses whose
 * records are directoryDetails elements. The other reads responses whose root is named by a source
 * and whose records are entry or commonPhoneEntry elements. Both walk pull-parser events in the
 * same way: a TEXT event stores the latest text, a record START_TAG creates a new record, a field
 * END_TAG copies the stored text into it, and a record END_TAG finishes the record and adds it to
 * the list. The Preferences singleton supplies userId conversion, favorite flags and whether VON
 * records are kept.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.telephony.PhoneNumberUtils;
import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.Preferences;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EnterpriseDirectory {
    private static final String TAG = MainActivity.TAG_PREFIX + EnterpriseDirectory.class.getSimpleName();
    public static final String A_Enterprise = "Enterprise";
    public static final String A_enterpriseDirectory = "enterpriseDirectory";
    public static final String A_numberOfRecords = "numberOfRecords";
    public static final String A_startIndex = "startIndex";
    public static final String A_totalAvailableRecords = "totalAvailableRecords";
    public static final String A_directoryDetails = "directoryDetails";
    public static final String A_entry = "entry";
    public static final String A_commonPhoneEntry = "commonPhoneEntry";


    // EnterpriseDirectory instance attributes
    public int numberOfRecords;
    /**
     * Paging values copied from the response; each stays 0 when its element is absent, and
     * non-numeric text throws NumberFormatException from Integer.valueOf.
     */
    public int startIndex;
    public int totalAvailableRecords;
    /**
     * Records in document order; each parse call creates a fresh list on a new EnterpriseDirectory
     * rather than on the outer instance.
     */
    public List<DirectoryDetails> enterpriseDirectory;


    /**
     * As a non-static inner class it needs an EnterpriseDirectory instance to be created, yet its
     * parse methods fill and return a new object.
     */
    public class XmlParser {
        /**
         * A null namespace makes require() check only the element name.
         */
        private final String ns = null;

        /**
         * The root must be an Enterprise element, or require() throws XmlPullParserException.
         * Field elements such as userId are expected only inside a directoryDetails element, where
         * the current record has already been created.
         */
        public EnterpriseDirectory parse(String xml) throws XmlPullParserException, IOException {
            XmlPullParser parser;
            EnterpriseDirectory enterpriseDirectory = new EnterpriseDirectory();
            enterpriseDirectory.enterpriseDirectory = new ArrayList<>();

            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            // nextTag() skips to the root start tag, so the loop's first event is that START_TAG.
            parser.nextTag();

            String outputText = "";

            int eventType = parser.getEventType();
            DirectoryDetails dd =null;
            parser.require(XmlPullParser.START_TAG, ns, A_Enterprise);


            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                if (eventType == XmlPullParser.TEXT) {
                    // An element with no text of its own takes whatever TEXT came last, which may
                    // be null, set after the previous end tag, or whitespace between tags.
                    outputText = parser.getText();

                } else if (eventType == XmlPullParser.END_TAG) {
                    if (A_numberOfRecords.equals(name)){
                        enterpriseDirectory.numberOfRecords = Integer.valueOf(outputText);

                    } else if (A_startIndex.equals(name)){
                        enterpriseDirectory.startIndex = Integer.valueOf(outputText);

                    } else if (A_totalAvailableRecords.equals(name)){
                        enterpriseDirectory.totalAvailableRecords = Integer.valueOf(outputText);
                    }
                    else if ("userId".equals(name)) {
                        // The stored userId is the value returned by Preferences, and the VON and
                        // favorite checks below use that value.
                        dd.userId = Preferences.getInstance().getBroadWorksUserId(outputText);
                    }
                    else if ("groupId".equals(name)) {
                        dd.groupId = outputText;
                    }
                    else if ("serviceProvider".equals(name)) {
                        dd.serviceProvider = outputText;
                    }
                    else if ("firstName".equals(name)) {
                        dd.firstName = outputText;
                    }
                    else if ("lastName".equals(name)) {
                        dd.lastName = outputText;
                    }
                    else if ("number".equals(name)) {
                        dd.number = outputText;
                    }
                    else if ("extension".equals(name)) {
                        dd.extension = outputText;
                    }
                    else if ("number".equals(name)) {
                        dd.number = outputText;
                    }
                    else if ("mobile".equals(name)) {
                        dd.additionalDetails_mobile = outputText;
                    }
                    else if ("emailAddress".equals(name)) {
                        dd.additionalDetails_emailAddress = outputText;
                    }
                    else if ("title".equals(name)) {
                        dd.additionalDetails_title = outputText;
                    }
                    else if ("department".equals(name)) {
                        dd.additionalDetails_department = outputText;
                    }
                    else if (A_directoryDetails.equals(name) && dd != null) {
                        dd.isVirtualUser = isVirtualUser(dd.firstName);
                        dd.concatenateSeearchableColumns();
                        // Virtual services lose the first name from displayName. For example,
                        // firstName "Hunt Group" with lastName "Sales" gives "Sales", while "Ann"
                        // and "Lee" gives "Ann Lee".
                        if (dd.firstName != null && !dd.isVirtualUser)
                            dd.displayName = dd.firstName;
                        else
                            dd.displayName = "";
                        if (dd.lastName != null){
                            if (dd.displayName.length() > 0) dd.displayName+= " ";
                            dd.displayName += dd.lastName;
                        }
                        // Requires a userId in every record. Both "x_VON@host" and "x_VON" mark
                        // the record as VON and as virtual.
                        if (dd.userId.contains("_VON@") || dd.userId.endsWith("_VON")) {
                            dd.isVirtualUser = true;
                            dd.isVON = true;
                        }

                        if (dd.additionalDetails_mobile != null && dd.number != null) {
                            // For example, a number "+4512345678" containing the mobile "12345678"
                            // is cleared, so only the mobile remains.
                            if (dd.number.contains(dd.additionalDetails_mobile)) {
                                dd.number = null; // Shown as mobile, so no need to duplicate as work number
                            }
                        }

                        dd.favorite = Preferences.getInstance().isFavorite(dd.userId);
                        dd.source = A_Enterprise;
                        // Called after all name fields are final, so the sort keys match the
                        // stored names.
                        dd.setSortName();

                        // These rows are still stored, but the filtered query in
                        // DirectoryDetailsViewModel excludes rows with this flag.
                        if (dd.firstName != null && dd.firstName.equals(dd.lastName) && PhoneNumberUtils.isGlobalPhoneNumber(dd.firstName)) {
                            dd.nameLooksLikeAPhoneNumber = true;
                        }


                        // Non-VON records are always added; VON records are added only when the
                        // preference allows them.
                        if (Preferences.getInstance().shouldIncludeVON() || !dd.isVON)
                            enterpriseDirectory.enterpriseDirectory.add(dd);
                    }
                    // Cleared after each end tag so that text from one element does not leak into
                    // the next.
                    outputText = null;

                } else if (eventType == XmlPullParser.START_TAG) {
                    if (A_directoryDetails.equals(name)) {
                        dd = new DirectoryDetails();
                    }
                }
                eventType = parser.next();
            }

            return enterpriseDirectory;
        }
        /**
         * source doubles as the expected root element name and as the prefix of every userId built
         * here. The whole XML is logged. A NullPointerException stops parsing, and the records
         * gathered so far are returned.
         */
        public EnterpriseDirectory parse(String source, String xml) throws XmlPullParserException, IOException {
            Log.d(TAG, "parse(" + source + "), xml: " + xml);
            XmlPullParser parser;
            EnterpriseDirectory enterpriseDirectory = new EnterpriseDirectory();
            enterpriseDirectory.enterpriseDirectory = new ArrayList<>();
            try {
                parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(xml));
                parser.nextTag();

                String outputText = "";

                int eventType = parser.getEventType();
                DirectoryDetails dd = null;
                // GroupCommon and EnterpriseCommon responses use commonPhoneEntry records; every
                // other source uses entry.
                String dataElement = A_entry;
                if ("GroupCommon".equals(source) || "EnterpriseCommon".equals(source))
                    dataElement = A_commonPhoneEntry;
                parser.require(XmlPullParser.START_TAG, ns, source);

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = parser.getName();

                    if (eventType == XmlPullParser.TEXT) {
                        outputText = parser.getText();

                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (A_numberOfRecords.equals(name)) {
                            enterpriseDirectory.numberOfRecords = Integer.valueOf(outputText);

                        } else if (A_startIndex.equals(name)) {
                            enterpriseDirectory.startIndex = Integer.valueOf(outputText);

                        } else if (A_totalAvailableRecords.equals(name)) {
                            enterpriseDirectory.totalAvailableRecords = Integer.valueOf(outputText);
                        } else if ("name".equals(name)) {
                            // A name or number element outside a record makes dd null here, which
                            // ends parsing through the NullPointerException catch below.
                            dd.displayName = outputText;
                        } else if ("number".equals(name)) {
                            dd.number = outputText;
                        } else if (dataElement.equals(name) && dd != null) {
                            // Every record from these sources is marked virtual, so no first name
                            // is dropped for it.
                            dd.isVirtualUser = true;
                            dd.concatenateSeearchableColumns();
                            if (dd.displayName == null) dd.displayName = "";
                            // Splits at the first space only: "Front Desk Lobby" gives firstName
                            // "Front" and lastName "Desk Lobby", and an empty name gives firstName
                            // "" with lastName left null.
                            String[] nameParts = dd.displayName.split(" ", 2);
                            dd.firstName = nameParts[0];
                            if (nameParts.length == 2) dd.lastName = nameParts[1];
                            // For example, source "GroupCommon" and number "100" give userId
                            // "GroupCommon100", which is also the key for the favorite lookup.
                            dd.userId = source + dd.number;
                            dd.source = source;
                            dd.setSortName();

                            dd.favorite = Preferences.getInstance().isFavorite(dd.userId);
                            Log.d(TAG, "parse(), got a contact:  " + dd.toString());
                            enterpriseDirectory.enterpriseDirectory.add(dd);
                        }
                        outputText = null;

                    } else if (eventType == XmlPullParser.START_TAG) {
                        if (dataElement.equals(name)) {
                            dd = new DirectoryDetails();
                        }
                    }
                    eventType = parser.next();
                }

            }
            catch(NullPointerException e) {
                Log.d(TAG, "parse(" + source + ") NullPointerException: " + e.getMessage());
            } catch (Throwable e) {
                throw e;
            }

            return enterpriseDirectory;
        }

        // Localized names of BroadWorks virtual services
        private boolean isVirtualUser(String name) {
            // Null or empty names are never virtual. Most names must match exactly, while "Auto
            // Attendant" and "Menuvalg" match as prefixes, so suffixed variants of those also
            // count.
            boolean isVirtualUser = false;
            if (name != null && name.length() > 0) {
                isVirtualUser = name.equals("Call Center")
                        || (name.equals("Hunt Group"))
                        || (name.startsWith("Auto Attendant"))
                        || (name.equals("Flexible Seating Guest"))
                        || (name.equals("Group Paging"))
                        || (name.equals("BroadWorks Anywhere"))
                        || (name.equals("Instant Group Call"))
                        || (name.equals("Meet-Me Conferencing"))
                        || (name.equals("Voice Messaging Group"))
                        || (name.equals("Collaborate - Audio"))
                        || (name.equals("VoiceXML"))
                        || (name.equals("Callcenter"))
                        || (name.equals("Søgegruppe"))
                        || (name.startsWith("Menuvalg"))
                        || (name.equals("Sammelrufnummer"))
                        || (name.equals("Automatische Sprachvermittlung"))
                        || (name.equals("Flexible-Seating-Teilnehmer"))
                        || (name.equals("Durchsagegruppe"))
                        || (name.equals("Anywhere"))
                        || (name.equals("Sofort-konferenz-gruppe"))
                        || (name.equals("Meet-Me-Konferenz"))
                        || (name.equals("Sprachnachrichten Gruppe"))
                ;
            }
            return isVirtualUser;
        }
    }
}
