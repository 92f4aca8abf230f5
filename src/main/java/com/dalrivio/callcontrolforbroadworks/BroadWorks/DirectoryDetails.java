package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One contact of table enterprise_directory: an enterprise directory entry (source "Enterprise"),
 * a personal or common phone list entry ("Personal", "GroupCommon", "EnterpriseCommon") or a phone
 * contact of the device ("phone"), together with the live state (hook status, call state, DND,
 * presence) that the events write into the row.
 */
@Entity(tableName = "enterprise_directory")
public class DirectoryDetails {

    // WHERE fragments selecting the rows of one source; also used as tab keys, so they must differ.
    public static final String AV_filter_enterprise = "source='Enterprise'";
    public static final String AV_filter_personal = "source='Personal'";
    public static final String AV_filter_group = "source IN ('GroupCommon','EnterpriseCommon')";
    public static final String AV_filter_phone = "source='phone'";

    @PrimaryKey
    @NonNull
    public String userId;
    public String firstName;
    public String lastName;
    public String groupId;
    public String serviceProvider;
    public String number;
    public String extension;
    public String additionalDetails_mobile;
    public String additionalDetails_department;
    public String additionalDetails_emailAddress;
    public String additionalDetails_title;
    public boolean dnd;
    public boolean bc_active;
    public String bc_ContactId;
    public String bc_BusyState;
    public boolean pa_active;
    public String pa_presence;
    public String pa_expirationTime;
    public String hookStatus;
    public String callState;
    public String displayName;
    public String sortName;
    public String alternate_sortName;
    public boolean isVirtualUser;
    public boolean isVON;
    public String source;
    public String searchdata;
    public boolean nameLooksLikeAPhoneNumber;
    public boolean favorite;
    public long phone_contact_id;

    public DirectoryDetails() {
    }

    /**
     * Fills searchdata with the names and numbers set so far, separated by spaces, for the
     * "searchdata like '%term%'" search.
     */
    public void concatenateSeearchableColumns() {
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{firstName, lastName, displayName, number, extension, additionalDetails_mobile}) {
            if (s != null && s.length() > 0) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(s);
            }
        }
        searchdata = sb.toString();
    }

    /**
     * sortName orders by the name as shown ("Firstname Lastname"); alternate_sortName by
     * "Lastname, Firstname" when the shown name is made of both, else by the shown name too.
     * Upper case, as for phone contacts; falls back to userId when there is no name.
     */
    public void setSortName() {
        String name = (displayName != null && displayName.length() > 0) ? displayName : userId;
        sortName = name.toUpperCase();
        if (firstName != null && lastName != null && name.equals(firstName + " " + lastName))
            alternate_sortName = (lastName + ", " + firstName).toUpperCase();
        else
            alternate_sortName = sortName;
    }

    public String toString() {
        return "userId: " + userId + ", displayName: " + displayName + ", source: " + source
                + ", number: " + number + ", extension: " + extension + ", mobile: " + additionalDetails_mobile
                + ", hookStatus: " + hookStatus + ", callState: " + callState + ", favorite: " + favorite;
    }
}
