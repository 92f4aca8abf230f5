/*
 * Parses an XML configuration string, whose root element must be ONEAppConfig, into public
 * caller-ID fields: change-allowed flags and fixed, group, enterprise and department numbers. The
 * constructor also takes the mobile number from the access-device list held by BroadworksSettings,
 * so that list should be loaded before construction; otherwise VF_MobileNumber stays null. On
 * success initialized becomes true; on empty input, a wrong root or any parse exception, error
 * holds a message that has also been logged. getLabelFor turns a number back into a localized
 * label, and the get/set calling-line-ID methods read and write per-type numbers in obscured
 * shared preferences.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/***
 Extension Settings per deployment

 Field:mandatory	Description
 VF_FixedNumber	display string for fixed number linked to ext

 VF_DepNumChangeAllowed	allow user to change dep number / not a service permission
 VF_EntNumChangeAllowed	allow user to change ent number / not a service permission
 VF_GrNumChangeAllowed	allow user to change gr number / not a service permission

 VF_GroupNumber	display string for default group number for CLID
 VF_EnterpriseNumber	display string
 VF_DepartmentNumber	display string

 */

public class ONEAppConfig {
    String TAG="ccbw.ONEAppConfig";

    /**
     * Stays null on success; otherwise it holds the failure text, which for a parse exception
     * includes the whole input string.
     */
    public String error = null;
    /**
     * Set only at the end of the successful branch, so a partially read config after an exception
     * still reports false.
     */
    public boolean initialized = false;

    public static String A_ONEAppConfig = "ONEAppConfig";

    public static String A_CALLER_ID_CHANGE_ALLOWED = "CALLER_ID_CHANGE_ALLOWED";
    public boolean CALLER_ID_CHANGE_ALLOWED;


    public static String A_VF_FixedNumber = "VF_FixedNumber";
    public String VF_FixedNumber;

    public static String A_VF_DepNumChangeAllowed = "VF_DepNumChangeAllowed";
    public boolean VF_DepNumChangeAllowed;
    public static String A_VF_EntNumChangeAllowed = "VF_EntNumChangeAllowed";
    public boolean VF_EntNumChangeAllowed;
    public static String A_VF_GrNumChangeAllowed = "VF_GrNumChangeAllowed";
    public boolean VF_GrNumChangeAllowed;

    public static String A_VF_GroupNumber = "VF_GroupNumber";
    public String VF_GroupNumber;
    public static String A_VF_EnterpriseNumber = "VF_EnterpriseNumber";
    public String VF_EnterpriseNumber;
    public static String A_VF_DepartmentNumber = "VF_DepartmentNumber";
    public String VF_DepartmentNumber;

    /**
     * Not read from the XML; it is filled from the matching access device's deviceName.
     */
    public String VF_MobileNumber;


    public ONEAppConfig(String data) {
        if (data != null && data.length() > 0) {
            try {

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // refuse DOCTYPE declarations so no external entities get resolved
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // the parser doesn't support this feature
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(new InputSource(new ByteArrayInputStream(data.getBytes("utf-8"))));
                document.getDocumentElement().normalize();

                // get the root element
                Element root = document.getDocumentElement();
                // if the root element is ONEAppConfig, then we can read its settings
                if (root == null || root.getTagName() == null || !root.getTagName().equals(A_ONEAppConfig)) {
                    error = "ONEAppConfig(xml), iznogood - xml had no "+A_ONEAppConfig;
                    Log.e(TAG, error);
                } else {
                    // We expect there to be only ONE configuration element

                    CALLER_ID_CHANGE_ALLOWED = XML.getBoolean(A_CALLER_ID_CHANGE_ALLOWED, root);

                    VF_FixedNumber = XML.getString(A_VF_FixedNumber, root);

                    VF_DepNumChangeAllowed  = XML.getBoolean(A_VF_DepNumChangeAllowed, root);
                    VF_EntNumChangeAllowed  = XML.getBoolean(A_VF_EntNumChangeAllowed, root);
                    VF_GrNumChangeAllowed   = XML.getBoolean(A_VF_GrNumChangeAllowed, root);

                    VF_GroupNumber = XML.getString(A_VF_GroupNumber, root);
                    VF_EnterpriseNumber = XML.getString(A_VF_EnterpriseNumber, root);
                    VF_DepartmentNumber = XML.getString(A_VF_DepartmentNumber, root);

                    // for MOBILE, that is get then in the Broadworks Settings
                    BroadWorksAccessDevice mobileAccessDevice = getMobileAccessDevice();
                    if (mobileAccessDevice != null) {
                        VF_MobileNumber = mobileAccessDevice.deviceName;
                    }

                    // The fixed CLID seed is the group number, not VF_FixedNumber.
                    callingLineIdPhoneNumber_fixed = VF_GroupNumber;
                    callingLineIdPhoneNumber_mobile = VF_MobileNumber;

                    initialized = true;
                }
            } catch (Exception e) {

                error = "ONEAppConfig(xml), iznogood - parsing  exception: "+e.getLocalizedMessage();

                error = error + " when trying to parse this:"+data;

                Log.e(TAG, error);

            }

        } else {
            error = "ONEAppConfig(xml), iznogood - xml is empty";
            Log.e(TAG, error);
        }
    }

    /**
     * Returns the first device whose deviceType matches General_Mobile_Phone and whose
     * endpointType is "Shared Call Appearance", both compared case-insensitively. It returns null
     * when the list is absent or nothing matches, and the loop condition stops the scan at the
     * first hit.
     */
    public BroadWorksAccessDevice getMobileAccessDevice() {

        BroadWorksAccessDevice mobileAccessDevice = null;

        if (BroadworksSettings.getInstance().mAccessDevices != null &&
                BroadworksSettings.getInstance().mAccessDevices.AccessDevices != null) {
            for (int i = 0; i < BroadworksSettings.getInstance().mAccessDevices.AccessDevices.size() && mobileAccessDevice == null; i++) {
                if (BroadworksSettings.getInstance().mAccessDevices.AccessDevices.get(i).deviceType != null  &&
                        BroadworksSettings.getInstance().mAccessDevices.AccessDevices.get(i).endpointType != null  &&
                        BroadworksSettings.getInstance().mAccessDevices.AccessDevices.get(i).deviceType.equalsIgnoreCase(AV_deviceType_General_Mobile_Phone)  &&
                        BroadworksSettings.getInstance().mAccessDevices.AccessDevices.get(i).endpointType.equalsIgnoreCase("Shared Call Appearance")) {
                    mobileAccessDevice = BroadworksSettings.getInstance().mAccessDevices.AccessDevices.get(i);
                }
            }
        }
        return mobileAccessDevice;
    }

    /**
     * True as soon as any access device has its mobile flag set; false when the list is missing or
     * empty.
     */
    public Boolean haveMobileDevice() {

        Boolean canCalllFromMobile = false;


        if (BroadworksSettings.getInstance().mAccessDevices != null &&
                BroadworksSettings.getInstance().mAccessDevices.AccessDevices != null) {
            for (int i = 0; i < BroadworksSettings.getInstance().mAccessDevices.AccessDevices.size() && !canCalllFromMobile; i++) {

                canCalllFromMobile = BroadworksSettings.getInstance().mAccessDevices.AccessDevices.get(i).isVodafoneMobile;

            }

        }
        return canCalllFromMobile;
    }


    public static final String AV_deviceType_General_Mobile_Phone = "General_Mobile_Phone";


    public static String A_fixed = "fixed";
    public static String A_mobile = "mobile";
    public static String A_private = "private";

     /**
      * The checks run in a fixed order (fixed, group, department, enterprise, mobile), so when two
      * configured numbers are equal the earlier label wins. For example, if the group number
      * equals VF_FixedNumber, the fixed label is shown. A null number returns null, and an empty
      * one gets the private label only if no configured field is also empty. Any other value is
      * shown with the unknown-number format.
      */
     public String getLabelFor(Context context, String callingLineIdPhoneNumber) {
        String settings_clid_value = null;

        if (callingLineIdPhoneNumber != null) {
         if (callingLineIdPhoneNumber.equals(VF_FixedNumber)) {
             settings_clid_value = String.format(context.getString(R.string.settings_clid_fixed_value), VF_FixedNumber);
         } else if (callingLineIdPhoneNumber.equals(VF_GroupNumber)) {
             settings_clid_value = String.format(context.getString(R.string.settings_clid_group_value), VF_GroupNumber);
         } else if (callingLineIdPhoneNumber.equals(VF_DepartmentNumber)) {
             settings_clid_value = String.format(context.getString(R.string.settings_clid_department_value), VF_DepartmentNumber);
         } else if (callingLineIdPhoneNumber.equals(VF_EnterpriseNumber)) {
             settings_clid_value = String.format(context.getString(R.string.settings_clid_enterprise_value), VF_EnterpriseNumber);

         } else if (callingLineIdPhoneNumber.equals(VF_MobileNumber)) {
             settings_clid_value = String.format(context.getString(R.string.settings_clid_mobile_value), VF_MobileNumber);
         } else if (callingLineIdPhoneNumber.length() ==0) {
             settings_clid_value = context.getString(R.string.settings_clid_private);

         } else {
             settings_clid_value = String.format(context.getString(R.string.settings_clid_unkonwn_value), callingLineIdPhoneNumber);
         }
     }
     return settings_clid_value;

     }


    @Override
    public String toString() {
        // a summary of all the elements in this configuration
        String description = "CALLER_ID_CHANGE_ALLOWED: "+CALLER_ID_CHANGE_ALLOWED
                +", VF_DepNumChangeAllowed: "+VF_DepNumChangeAllowed+"("+VF_DepartmentNumber+")"
                +", VF_EntNumChangeAllowed: "+VF_EntNumChangeAllowed+"("+VF_EnterpriseNumber+")"
                +", VF_GrNumChangeAllowed: "+VF_GrNumChangeAllowed+"("+VF_GroupNumber+")"
                +", VF_FixedNumber: "+VF_FixedNumber
                +", VF_MobileNumber: "+VF_MobileNumber;
        return description;
    }

    public String callingLineIdPhoneNumber_fixed;
    public String callingLineIdPhoneNumber_mobile;

    /**
     * The preference is stored under the clid_type key itself and defaults to VF_FixedNumber when
     * absent. For the fixed and mobile types, a non-null value held by ONEAppService replaces it;
     * any other type comes only from preferences.
     */
    public String getCallingLineIdPhoneNumber(Context context, String clid_type) {

        // The getter and setter wrap the same package-named private preferences in the same way,
        // so a value written by setCallingLineIdPhoneNumber is what this read sees.
        SharedPreferences prefs= new ObscuredSharedPreferences(context, context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE));
        String callingLineIdPhoneNumber = prefs.getString(clid_type, VF_FixedNumber);

        // values held by the ONEAppService take precedence over the stored preference
        if (clid_type.equals(kCLIDFixed) && ONEAppService.getInstance().callingLineIdPhoneNumber_fixed != null) {
            callingLineIdPhoneNumber = ONEAppService.getInstance().callingLineIdPhoneNumber_fixed;
        } else if (clid_type.equals(kCLIDMobile) && ONEAppService.getInstance().callingLineIdPhoneNumber_mobile != null) {
            callingLineIdPhoneNumber = ONEAppService.getInstance().callingLineIdPhoneNumber_mobile;
        }

        return callingLineIdPhoneNumber;
    }

    public final static String kCLID_type = "CLID_type";
    public final static String kCLIDFixed = "CLID_Fixed";
    public final static String kCLIDMobile = "CLID_Mobile";

    /**
     * commit() writes synchronously on the calling thread. A stored fixed or mobile value stays
     * hidden from getCallingLineIdPhoneNumber while ONEAppService holds a non-null value for that
     * type.
     */
    public void setCallingLineIdPhoneNumber(Context context, String clid_type, String callingLineIdPhoneNumber) {

        SharedPreferences prefs= new ObscuredSharedPreferences(context, context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE));
        Log.v(TAG, "setCallingLineIdPhoneNumber ("+clid_type+"), number: "+callingLineIdPhoneNumber);

        prefs.edit().putString(clid_type, callingLineIdPhoneNumber).commit();

    }

}
