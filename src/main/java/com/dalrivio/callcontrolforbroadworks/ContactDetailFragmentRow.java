/*
 * Holds one row of a contact detail list: its name key, position, layout resource and whether it
 * is enabled, plus the label, number and mobile flag for number rows. Four constructors cover
 * plain rows, rows with an explicit enabled flag, phone-number rows and extension rows.
 */
package com.dalrivio.callcontrolforbroadworks;

public class ContactDetailFragmentRow {

    public int row;
    public String name;
    public boolean enabled;
    public int layout;    // R.layout.xxx
    public String label, number; // contact number
    public boolean mobile;

    /**
     * String keys naming the kinds of rows. They are not final, so compare them with equals()
     * rather than relying on identity.
     */
    public static String kNameRow = "name",
    kCalendarRow1 = "1",
    kCalendarRow2 = "2",
    kNumberRow_Number = "Number",
    kNumberRow_Mobile = "Mobile",
    kNumberRow_Email = "Email",
    kNumberRow_Extension = "Extension",
    kProfileRow_Number = "ProfileNumber",
    kProfileRow_Mobile = "ProfileMobile",
    kProfileRow_Email = "ProfileEmail",
    kAndroidNumberRow = "AndroidNumberRow",
    kAndroidEmailRow = "AndroidEmailRow",
    kAndroidNameRow = "AndroidNameRow",
    kProfileRow_Extension = "ProfileExtension";

    /**
     * Rows using the section header layout start disabled; rows using any other layout start
     * enabled.
     */
    public ContactDetailFragmentRow(String rowName, int rowNum, int rowLayout) {
        name = rowName;
        row = rowNum;
        layout = rowLayout;
        if (rowLayout == R.layout.contactdetail_fragment_section_header_row)
            enabled = false;
        else
            enabled = true;
    }

    /**
     * Takes the enabled flag as given, whatever the layout.
     */
    public ContactDetailFragmentRow(String rowName, int rowNum, int rowLayout, boolean isEnabled) {
        name = rowName;
        row = rowNum;
        layout = rowLayout;
        enabled = isEnabled;
    }

    public ContactDetailFragmentRow(String rowName, int rowNum, int rowLayout, String inLabel, String inNumber, boolean isMobile) {
        name = rowName;
        row = rowNum;
        layout = rowLayout;
        number = inNumber;
        label = inLabel;
        mobile = isMobile;
        enabled = true;
    }

    /**
     * Extension rows leave mobile at false.
     */
    public ContactDetailFragmentRow(String rowName, int rowNum, int rowLayout, String extensionLabel, String extensionNumber) {
        name = rowName;
        row = rowNum;
        layout = rowLayout;
        label = extensionLabel;
        number = extensionNumber;
        enabled = true;
    }
}
