/*
 * Robolectric tests for the Personal Assistant screen, run against the XSI stub server. The first
 * test walks one long sequence: the attendant transfer, ring splash, a call-to number switch, then
 * adding, editing and deleting an exclusion, then setting a presence with a duration. Later steps
 * rely on earlier ones, such as the entry added at position 1 being the one edited and deleted.
 * The second test changes the stub's exclusion list and checks that the screen's menu refresh
 * re-reads and redraws it.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.XsiServer;

/** Personal Assistant settings, and the PA screen redrawn when exclusions arrive. */
public class SettingsPATest extends SettingsTestBase {

    /**
     * Base path of the service. The number-list and exclusion sub-resources are built by appending
     * to it.
     */
    static final String PA = "/services/PersonalAssistant";

    @Test
    public void personalAssistantSettingsNumbersExclusionsAndPresence() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity pa = open(main, f, "Personal Assistant");
        // The two assigned call-to numbers load asynchronously, so the screen is polled until both
        // are present.
        waitFor("the call-to numbers", () -> ((ListView) pa.findViewById(R.id.settings_pa_callToNumbers)).getAdapter().getCount() == 2);

        ((EditText) pa.findViewById(R.id.settings_pa_attendantNumber)).setText("+31205550111");
        write("PUT", PA, () -> click(pa, R.id.settings_pa_TransferToAttendant_switch));
        assertTrue(doc("PersonalAssistant").contains("<enableTransferToAttendant>true</enableTransferToAttendant><attendantNumber>+31205550111</attendantNumber>"));
        EditText attendant = pa.findViewById(R.id.settings_pa_attendantNumber);
        attendant.setText("+31205550112");
        // An IME DONE action on the attendant field commits the edit, the same as pressing enter,
        // and sends a PUT with the new number.
        write("PUT", PA, () -> attendant.onEditorAction(EditorInfo.IME_ACTION_DONE));
        assertTrue(doc("PersonalAssistant").contains("<attendantNumber>+31205550112</attendantNumber>"));
        write("PUT", PA, () -> click(pa, R.id.settings_pa_ringSplash_switch));
        assertTrue(doc("PersonalAssistant").contains("<ringSplash>true</ringSplash>"));

        ListView callTo = pa.findViewById(R.id.settings_pa_callToNumbers);
        // getView builds the row for the second call-to number so that its switch can be clicked.
        // That change goes to the AssignedCallToNumbers sub-resource, not to the main service.
        write("PUT", PA + "/AssignedCallToNumbers", () ->
                callTo.getAdapter().getView(1, null, callTo).findViewById(R.id.settings_pa_callToNumber_switch).performClick());
        assertTrue(doc("PersonalAssistant"), doc("PersonalAssistant").contains("<type>Mobility</type>"));

        pa.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Activity add = startNext(pa);
        // The exclusion add screen reuses the Anywhere location layout and error text, so an empty
        // save shows the Anywhere number-needed snackbar.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitSnackbar(add, R.string.error_anywhere_number_needed);
        ((EditText) add.findViewById(R.id.settings_anywhere_location_number)).setText("+31205550177");
        ((EditText) add.findViewById(R.id.settings_anywhere_location_description)).setText("Bob");
        write("POST", PA + "/exclusionnumber", () -> add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save)));
        waitFor("the add screen to close", add::isFinishing);
        resume(pa);
        ListView exclusions = pa.findViewById(R.id.settings_pa_ExclusionNumberList);
        // Two entries: the exclusion the stub already holds plus the one just added.
        assertEquals(2, exclusions.getAdapter().getCount());

        click(exclusions, 1);
        Activity edit = startNext(pa);
        // The edit screen loads the exclusion before its fields can be changed. The fixed idle
        // waits for that load.
        idle(500);
        ((EditText) edit.findViewById(R.id.settings_anywhere_location_description)).setText("Bob mobile");
        write("PUT", PA + "/exclusionnumber/+31205550177", () -> edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save)));
        assertTrue(XsiServer.doc("user/{u}/services/personalassistant/exclusionnumberlist").contains("<description>Bob mobile</description>"));

        resume(pa);
        click(exclusions, 1);
        Activity marked = startNext(pa);
        idle(500);
        ((EditText) marked.findViewById(R.id.settings_anywhere_location_description)).setText("Bob & Café");
        write("PUT", PA + "/exclusionnumber/+31205550177", () -> marked.onOptionsItemSelected(new RoboMenuItem(R.id.action_save)));
        String list = XsiServer.doc("user/{u}/services/personalassistant/exclusionnumberlist");
        // The description must be stored XML-escaped: the ampersand as &amp; and é as the
        // character reference &#233;, its code point 233.
        assertTrue(list, list.contains("<description>Bob &amp; Caf&#233;</description>"));

        resume(pa);
        click(exclusions, 1);
        Activity del = startNext(pa);
        idle(500);
        write("DELETE", PA + "/exclusionnumber/+31205550177", () -> del.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete)));
        assertFalse(XsiServer.doc("user/{u}/services/personalassistant/exclusionnumberlist").contains("+31205550177"));
        resume(pa);
        waitFor("the list without it", () -> exclusions.getAdapter().getCount() == 1);

        // The presence row is used only after the user's own details, with a PA presence, have
        // arrived from the event channel into the local database.
        waitFor("the own presence from the event channel", () -> {
            DirectoryDetails d = CCBWDatabase.getInstance(main).detailsDao().getDetailsFor(Preferences.getInstance().getUsername());
            return d != null && d.pa_presence != null;
        });
        pa.findViewById(R.id.contactdetail_fragment_presence_row).performClick();
        Activity presence = startNext(pa);
        // Position 4 of the presence list opens a dialog of durations. Picking its position 2
        // stores Meeting with an expiration time enabled.
        click(presence.findViewById(android.R.id.list), 4);
        AlertDialog durations = (AlertDialog) ShadowDialog.getLatestDialog();
        write("PUT", PA, () -> click(durations.getListView(), 2));
        assertTrue(doc("PersonalAssistant").contains("<presence>Meeting</presence><enableExpirationTime>true</enableExpirationTime>"));
        waitFor("the presence screen to close", presence::isFinishing);
        refresh(f, PA);
        waitFor("the presence in the settings row", () -> status(f, "Personal Assistant").startsWith(Translator.getInstance().getPresenceString("Meeting")));
        assertFalse(status(f, "Personal Assistant"), status(f, "Personal Assistant").endsWith("null"));   // its end time, written as +00:00, read back
    }

    /** Exclusions that arrive after the screen's own refresh are shown (the screen listens for "Personal Assistant"). */
    @Test
    public void paScreenRedrawsWhenTheExclusionsArrive() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity pa = open(main, f, "Personal Assistant");
        ListView exclusions = pa.findViewById(R.id.settings_pa_ExclusionNumberList);
        waitFor("the seeded exclusion", () -> exclusions.getAdapter().getCount() == 1
                && BroadworksSettings.mPersonalAssistantExclusionNumberList != null);
        // The stub list changes to two entries without the app knowing, so only a re-read can make
        // the screen show them.
        XsiServer.merge("user/{u}/services/personalassistant/exclusionnumberlist", "<PersonalAssistantExclusionNumberList>"
                + "<exclusionNumber><number>+31205550101</number><description>Anna</description></exclusionNumber>"
                + "<exclusionNumber><number>+31205550188</number><description>Carl</description></exclusionNumber></PersonalAssistantExclusionNumberList>");
        int before = count("GET", PA + "/exclusionnumberlist");
        pa.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        waitFor("the exclusion list re-read", () -> count("GET", PA + "/exclusionnumberlist") > before);
        // The GET counted above can arrive before the list is redrawn. The idle gives the redraw
        // time before the count is asserted.
        idle(1000);
        assertEquals(2, exclusions.getAdapter().getCount());
    }
}
