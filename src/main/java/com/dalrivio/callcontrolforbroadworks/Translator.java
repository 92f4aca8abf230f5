/*
 * Maps fixed English status, service and label strings to text from the app's Android string
 * resources, so the screen shows them in the user's language. A single eagerly created instance
 * offers two lookups. getPresenceString handles presence values. getString covers a longer list:
 * busy and extended states, call states, service names, recording options, hook status, contact
 * detail types, identity labels and call-centre labels. Both read resources through
 * MainActivity.getAppContext() on each match. They return the input unchanged when it is null,
 * when that context is null, or when no comparison matches.
 */
package com.dalrivio.callcontrolforbroadworks;

/* This is a class to convert special strings to new strings that adjust to the user language. */
public class Translator {

    /**
     * Created once when the class loads. The class has no other fields, so this instance carries
     * no state from one call to the next.
     */
    private static Translator ourInstance = new Translator();

    /**
     * Returns the same instance on every call. No lazy creation or locking is needed, because the
     * field is already set during class initialisation.
     */
    public static Translator getInstance() {
        return ourInstance;
    }

    /**
     * Private, so no other class can create a second Translator; the only instance is the one held
     * in ourInstance.
     */
    private Translator() {
    }

    /**
     * Translates one presence label by exact, case-sensitive comparison against ten English
     * values, each replaced by its matching resource string. For example, 'Lunch' becomes the
     * presence_lunch text in the current locale, while 'lunch' or 'Lunch ' matches nothing and
     * comes back as given.
     */
    public String getPresenceString (String str) {

        // Checking both values here means null input returns null. A call made while no app
        // context is available returns the English input untouched instead of failing inside
        // getResources().
        if ((str != null) && (MainActivity.getAppContext() != null)) {

            // The branches are exclusive, so at most one replacement happens and the translated
            // text is never compared again.
            if ( str.equals("None")) {

                str = MainActivity.getAppContext().getResources().getString(R.string.presence_none);

            } else if ( str.equals ("Business Trip")) {

                str = MainActivity.getAppContext().getResources().getString(R.string.presence_business_trip);

            } else if ( str.equals("Gone for the Day")) {

                str = MainActivity.getAppContext().getResources().getString(R.string.presence_gone_for_the_day);

            } else if ( str.equals("Lunch")) {

                str = MainActivity.getAppContext().getResources().getString(R.string.presence_lunch);

            } else if ( str.equals ("Meeting")) {

                str = MainActivity.getAppContext().getResources().getString(R.string.presence_meeting);

            } else if ( str.equals("Out Of Office")) {

                str = MainActivity.getAppContext().getResources().getString(R.string.presence_out_of_the_office);

            } else if ( str.equals("Temporarily Out")) {

                str = MainActivity.getAppContext().getResources().getString(R.string.presence_temporarily_out);

            } else if ( str.equals ("Training")) {

                str = MainActivity.getAppContext().getResources().getString(R.string.presence_training);

            } else if ( str.equals ("Unavailable")) {

                str = MainActivity.getAppContext().getResources().getString(R.string.presence_unavailable);

            } else if ( str.equals("Vacation")) {

                str = MainActivity.getAppContext().getResources().getString(R.string.presence_vacation);

            }
        }

        // Returns either the resource text for a matched value or the original reference, so
        // callers can pass any string and get something displayable back.
        return str;
    }




    /**
     * Translates one of many fixed keys to resource text, testing them in the order written and
     * stopping at the first hit. Several keys appear more than once, so order decides the result.
     * An exact 'Busy' hits the BlueCloud busy-state branch, while 'BUSY' skips it and reaches the
     * case-insensitive CommPilot Express test further down. Unmatched, null or context-less input
     * is returned unchanged.
     */
    public String getString (String str) {

        // Same check as in getPresenceString: null input yields null, and a missing app context
        // leaves the English key in place.
        if ((str != null) && (MainActivity.getAppContext() != null)) {

            // An exact 'Idle' stops here and yields the BlueCloud busy-state text, because this is
            // the first 'Idle' test in the chain.
            if (str.equals("Idle")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_BusyState_Idle);
            } else if (str.equals("Busy")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_BusyState_Busy);
            } else if (str.equals("Idle")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_Idle);
            } else if (str.equals("Lunch")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_Lunch);
            } else if (str.equals("Meeting")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_Meeting);
            } else if (str.equals("ExternalMeeting")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_ExternalMeeting);
            } else if (str.equals("CustomerVisit")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_CustomerVisit);
            } else if (str.equals("Left")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_Left);
            } else if (str.equals("Dnd")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_Dnd);
            } else if (str.equals("Sick")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_Sick);
            } else if (str.equals("OnlyImportantInterruptions")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_OnlyImportantInterruptions);

            } else if (str.equals("Call")) {
                // 'Call', 'Extended' and 'Calendar' name where a status comes from. They share
                // this one chain with every other key, so a given key is translated the same way
                // whichever screen asks.
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_source_Call);
            } else if (str.equals("Extended")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_source_Extended);
            } else if (str.equals("Calendar")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_source_Calendar);
            } else if (str.equals("Job")) {
                // 'Job' and 'Private' map to contact-detail row labels rather than status text.
                str = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_mex_job);
            } else if (str.equals("Private")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_mex_private);
            } else if (str.equals("Alerting")) {
                // Call-state keys are case-sensitive and include the space in 'Remote Held', so
                // the caller must pass them exactly as written here.
                str = MainActivity.getAppContext().getResources().getString(R.string.call_state_Alerting);
            } else if (str.equals("Active")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.call_state_Active);
            } else if (str.equals("Held")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.call_state_Held);
            } else if (str.equals("Remote Held")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.call_state_Remote_Held);
            } else if (str.equals("Detached")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.call_state_Detached);
            } else if (str.equals("Released")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.call_state_Released);
            } else if (str.equals("Idle")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.call_state_Idle);
            } else if (str.equals("Click-to-Dial")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.call_personality_click_to_dial);

            } else if (str.equals("CommPilot Express")) {
                // Service names are compared as whole strings. 'Call Forwarding' therefore matches
                // only that exact text and never captures longer names such as 'Call Forwarding
                // Busy', which have their own branches.
                str = MainActivity.getAppContext().getResources().getString(R.string.service_commpilot_express);
            } else if (str.equals("Call Forwarding Always")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_callforwarding_always);
            } else if (str.equals("Call Forwarding Busy")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_callforwarding_busy);
            } else if (str.equals("Call Forwarding No Answer")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_callforwarding_no_answer);
            } else if (str.equals("Call Forwarding Not Reachable")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_callforwarding_not_reachable);
            } else if (str.equals("Remote Office")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_remote_office);
            } else if (str.equals("Do Not Disturb")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_do_not_disturb);
            } else if (str.equals("Simultaneous Ring Personal")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_simultaneous_ring_personal);
            } else if (str.equals("Calling Line ID Delivery Blocking")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_CIDB);
            } else if (str.equals("Voice Messaging User")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_voice_messaging_user);
            } else if (str.equals("Third-Party Voice Mail Support")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_ThirdPartyVoiceMailSupport);
            } else if (str.equals("Call Waiting")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_callwaiting);
            } else if (str.equals("BroadWorks Mobility")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_broadworks_mobility);
            } else if (str.equals("BroadWorks Anywhere")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_broadworks_anywhere);
            } else if (str.equals("Personal Assistant")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_personal_assistant);
            } else if (str.equals("Call Recording")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_call_recording);
            } else if (str.equals("Call Forwarding")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_callforwarding);
            } else if (str.equals("Dial Method")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_dialmethod);
            } else if (str.equals("App settings")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.service_app_settings);
            } else if (str.equals("Account Information")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.settings_account);
            } else if (str.equals("About")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.settings_about);

            } else if (str.equals("always")) {
                // Recording options use lower-case hyphenated keys with exact matching, so
                // 'Always' with a capital letter is not translated here.
                str = MainActivity.getAppContext().getResources().getString(R.string.recordingOption_Always);
            } else if (str.equals("never")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.recordingOption_Never);
            } else if (str.equals("always-pause-resume")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.recordingOption_AlwayswithPausResume);
            } else if (str.equals("on-demand-user-start")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.recordingOption_OnDemandwithUserInitatedStart);
            } else if (str.equals("on-demand")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.recordingOption_OnDemand);

            } else if (str.equals("Off-Hook")) {
                // Hook-status keys must match character for character, including the full 'Blocked
                // by the users Privacy service' sentence and 'not found'.
                str = MainActivity.getAppContext().getResources().getString(R.string.hookStatus_Off_Hook);
            } else if (str.equals("On-Hook")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.hookStatus_On_Hook);
            } else if (str.equals("Blocked by the users Privacy service")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.hookStatus_Blocked);
            } else if (str.equals("not found")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.hookStatus_not_found);
            } else if (str.equals(ContactDetailFragmentRow.kNumberRow_Email)) {
                // The four contact detail types are compared against constants held by
                // ContactDetailFragmentRow, so the keys accepted here follow whatever values those
                // constants carry.
                str = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_detailtype_email);
            } else if (str.equals(ContactDetailFragmentRow.kNumberRow_Number)) {
                str = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_detailtype_number);
            } else if (str.equals(ContactDetailFragmentRow.kNumberRow_Mobile)) {
                str = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_detailtype_mobile);
            } else if (str.equals(ContactDetailFragmentRow.kNumberRow_Extension)) {
                str = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_detailtype_extension);

            } else if (str.equalsIgnoreCase("none")) {
                // From here on, the CommPilot Express profile names use equalsIgnoreCase, so
                // 'none', 'None' and 'NONE' all land on this branch.
                str = MainActivity.getAppContext().getResources().getString(R.string.CommPilotExpress_None);
            } else if (str.equalsIgnoreCase("Available In Office")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.CommPilotExpress_Available);
            } else if (str.equalsIgnoreCase("Available Out Of Office")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.CommPilotExpress_AvailableOutOfOffice);
            } else if (str.equalsIgnoreCase("Busy")) {
                // Only busy in some casing other than the exact 'Busy' reaches this branch,
                // because the earlier busy-state branch already took 'Busy'. For example, 'busy'
                // gives the CommPilot Express text.
                str = MainActivity.getAppContext().getResources().getString(R.string.CommPilotExpress_Busy);
            } else if (str.equalsIgnoreCase("Unavailable")) {
                // This test is case-insensitive and comes before the call-centre agent states, so
                // an exact 'Unavailable' ends up here and returns the CommPilot Express
                // unavailable text.
                str = MainActivity.getAppContext().getResources().getString(R.string.CommPilotExpress_Unavailable);
            } else if (str.equalsIgnoreCase("ShowIntroSliders3098")) {
                // Maps the key ShowIntroSliders3098, in any letter case, to the intro slides
                // title.
                str = MainActivity.getAppContext().getResources().getString(R.string.intro_slides_title);

            } else if (str.equalsIgnoreCase(ONEAppConfig.A_VF_EnterpriseNumber)) {
                // Identity labels are compared against ONEAppConfig constants. Only the enterprise
                // one ignores case; the group, department, fixed and mobile ones need an exact
                // match. These tests follow all the literal keys, so a constant whose value equals
                // an earlier literal is translated by that earlier branch instead.
                str = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_identity_enterprise);
            } else if (str.equals(ONEAppConfig.A_VF_GroupNumber)) {
                str = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_identity_group);
            } else if (str.equals(ONEAppConfig.A_VF_DepartmentNumber)) {
                str = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_identity_department);
            } else if (str.equals(ONEAppConfig.A_fixed)) {
                str = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_identity_fixed);
            } else if (str.equals(ONEAppConfig.A_mobile)) {
                str = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_identity_mobile);

            } else if (str.equals("CLID_Fixed")) {
                // 'CLID_Fixed' and 'CLID_Mobile' map to the caller-ID settings labels.
                str = MainActivity.getAppContext().getResources().getString(R.string.settings_clid_fixed);
            } else if (str.equals("CLID_Mobile")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.settings_clid_mobile);

            } else if (str.equals("agentACDState")) {
                // Call-centre keys follow. 'agentACDState' gives the section title, the next
                // entries give the agent states, and the last gives the option to make outgoing
                // calls as the call centre.
                str = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_callcenter_acd);
            } else if (str.equals("Sign-In")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_agentACDstate_signin);
            } else if (str.equals("Sign-Out")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_agentACDstate_signout);
            } else if (str.equals("Available")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_agentACDstate_available);
            } else if (str.equals("Unavailable")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_agentACDstate_unavailable);
            } else if (str.equals("Wrap-Up")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_agentACDstate_wrapup);
            } else if (str.equals ("makeOutgoingCallsAsCallCenter")) {
                str = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_makeOutgoingCallsAsCallCenter);
            }
        }

        // Returns the translated text or the unchanged input. The result alone does not show a
        // caller whether a translation happened.
        return str;
    }

}
