/*
 * Builds a user profile from an XML document whose root element must be Profile. The constructor
 * walks the document with a pull parser. It keeps the latest text seen and assigns it to the
 * matching field when an element closes, matching on the element name alone at any depth. It then
 * assembles a display name from the first and last names. When the preference is on and a country
 * code was read, it also rewrites phone numbers through the shared Calls localizer. Parse failures
 * are logged, and whatever fields were read before the failure are kept.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.util.Log;
import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.Calls;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.Preferences;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Profile {

  /**
   * Element names that are matched against parser tags; A_isEnterprise is read as an attribute of
   * serviceProvider, not as an element.
   */
  public static final String A_countryCode                    ="countryCode";
  public static final String A_department                     ="department";
  public static final String A_emailAddress                   ="emailAddress";
  public static final String A_mobile                         ="mobile";
  public static final String A_extension                      ="extension";
  public static final String A_firstName                      ="firstName";
  public static final String A_groupId                        ="groupId";
  public static final String A_isEnterprise                   ="isEnterprise";
  public static final String A_lastName                       ="lastName";
  public static final String A_number                         ="number";
  public static final String A_passwordExpiresDays            ="passwordExpiresDays";
  public static final String A_serviceProvider                ="serviceProvider";
  public static final String A_userId                         ="userId";
  public static final String A_additionalDetails              ="additionalDetails";

  public static       String kCountryCode                   ="countryCode";

  public String countryCode;
  public String groupId;
  public String userId;
  public String name;                       // will be firstName lastName
  public String firstName;
  public String lastName;
  public String extension;
  public int    passwordExpiresDays;
  public String number;
  public boolean isEnterprise;              // serviceProvider indicates if 'Enterprise' or not
  public String serviceProvider;

  // Additional details
  public String additionalDetails_mobile;
  public String additionalDetails_department;
  public String additionalDetails_emailAddress;

  // TAG
  private static final String TAG = MainActivity.TAG_PREFIX + "Profile";
  /**
   * Required root element name for the profile XML.
   */
  private static final String kSubscription = "Profile";

  /**
   * Never throws for bad input. NullPointerException (for example from a null profileXml), as well
   * as parser, I/O and number errors, are caught and logged, and construction goes on to the name
   * and localization steps.
   */
  public Profile(String profileXml) {

    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(new StringReader(profileXml));
      // Moves to the first start tag, skipping any prolog. require then throws
      // XmlPullParserException unless that tag is Profile, which ends parsing with every parsed
      // field still null.
      parser.nextTag();
      parser.require(XmlPullParser.START_TAG, null, kSubscription);
      String value = "";
      int event = parser.getEventType();
      // value holds the text of the most recent element. For <firstName>Ann</firstName>, the TEXT
      // event sets value to Ann and the END_TAG stores it in firstName.
      while (event != XmlPullParser.END_DOCUMENT) {
        String name = parser.getName();
        if (event == XmlPullParser.TEXT) {
          value = parser.getText();
        } else if (event == XmlPullParser.END_TAG) {
          if (A_userId.equals(name)) {
            this.userId = value;
          } else if (A_firstName.equals(name)) {
            this.firstName = value;
          } else if (A_lastName.equals(name)) {
            this.lastName = value;
          } else if (A_groupId.equals(name)) {
            this.groupId = value;
          } else if (A_serviceProvider.equals(name)) {
            this.serviceProvider = value;
          } else if (A_number.equals(name)) {
            this.number = value;
          } else if (A_extension.equals(name)) {
            this.extension = value;
          } else if (A_passwordExpiresDays.equals(name)) {
            // A non-numeric value throws NumberFormatException here, which stops the loop, so
            // elements later in the document stay unset.
            this.passwordExpiresDays = Integer.valueOf(value);
          } else if (A_mobile.equals(name)) {
            this.additionalDetails_mobile = value;
          } else if (A_department.equals(name)) {
            this.additionalDetails_department = value;
          } else if (A_emailAddress.equals(name)) {
            this.additionalDetails_emailAddress = value;
          } else if (A_countryCode.equals(name)) {
            this.countryCode = value;
          }
        } else if (event == XmlPullParser.START_TAG) {
          // Resetting here makes an empty element such as <extension/> store an empty string
          // instead of the previous element's text.
          value = "";
          if (A_serviceProvider.equals(name)) {
            String s = parser.getAttributeValue(null, A_isEnterprise);
            // Only the presence of the attribute counts, so isEnterprise="false" still sets true.
            this.isEnterprise = (null != s);
          }
        }
        event = parser.next();
      }
    } catch (NullPointerException e1) {
      Log.d(TAG, "Profile(" + profileXml + ").NullPointerException: " + e1.getMessage());
    } catch (XmlPullParserException e1) {
      Log.d(TAG, "Profile(" + profileXml + ").XmlPullParserException: " + e1.getMessage());
    } catch (IOException e2) {
      Log.d(TAG, "Profile(" + profileXml + ").IOException: " + e2.getMessage());
    } catch (NumberFormatException e3) {
      Log.d(TAG, "Profile(" + profileXml + ").NumberFormatException: " + e3.getMessage());
    }

    // Construct 'name' variable. Typically this will be firstname lastname.
    if(null != this.firstName) {
      this.name = this.firstName;
    } else {
      this.name = "";
    }
    if(null != this.lastName) {
      if(this.name.length() > 0) {
        this.name = this.name + " ";
      }
      this.name = this.name + this.lastName;
    }

    // Localize numbers to the profile's country code when enabled.
    if(Preferences.getInstance().shouldLocalizeNumbers() && null != this.countryCode && this.countryCode.length() > 0) {
      this.number = Calls.getInstance().localize(this.number,this.countryCode);
      this.additionalDetails_mobile = Calls.getInstance().localize(this.additionalDetails_mobile,this.countryCode);
      this.additionalDetails_department = Calls.getInstance().localize(this.additionalDetails_department,this.countryCode);
    }
  }

  @Override
  public String toString(){
    // String concatenation prints a missing first or last name as null. passwordExpiresDays is
    // always included and shows 0 when the element was absent or could not be parsed.
    String description = this.name + " (" + this.firstName + ", " + this.lastName + ")";
    if(null != this.number) description += ", number: " + this.number;
    if(null != this.extension) description += ", extension: " + this.extension ;
    if(null != this.additionalDetails_mobile) description += ", mobile: " + this.additionalDetails_mobile;
    if(null != this.additionalDetails_emailAddress) description += ", email: " + this.additionalDetails_emailAddress;
    if(null != this.countryCode) description += ", countryCode: " + this.countryCode;
    description += ", passwordExpiresDays: " + this.passwordExpiresDays;
    if(null != this.groupId) description += ", groupId: " + this.groupId;
    return description;
  }

}
