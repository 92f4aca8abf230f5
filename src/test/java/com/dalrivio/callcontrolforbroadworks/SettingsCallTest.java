/*
 * Robolectric tests for the call-service screens behind the Settings list, each run against the
 * XSI stub server. Each test signs in, opens the Settings fragment and then one service screen. It
 * triggers each change through the UI inside write, which is given the HTTP method and path the
 * action should cause, and reads the stored result back with doc. Changes that the server makes
 * are seeded with XsiServer.merge instead. Row statuses are read only after refresh has re-fetched
 * the service named by its path, so checks on the list follow the stub's state rather than the
 * screen's.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

import stubs.XsiServer;

/** Settings tab: the list, DND, forwarding, sim ring, Anywhere, remote office, CIDB, call waiting,
 *  recording, CommPilot. */
public class SettingsCallTest extends SettingsTestBase {

    /**
     * Checks the row labels first, then both ways of reloading: the pull-to-refresh listener and
     * the menu refresh inside the refresh helper.
     */
    @Test
    public void settingsListShowsTheServicesAndRefreshReReadsThem() throws Exception {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        // (Calling Line ID Delivery Blocking is hidden here: the device file of the DMS stand-in allows changing the caller id; see callingLineIdDeliveryBlockingOnAndOff)
        for (String name : new String[] {"Personal Assistant", "Do Not Disturb", "BroadWorks Anywhere", "Remote Office", "Simultaneous Ring Personal",
                "Call Recording", "Voice Messaging User", "Third-Party Voice Mail Support", "CommPilot Express",
                "Call Waiting", "Call Forwarding", "Account Information", "App settings", "About"})
            assertTrue(name, row(f, name) >= 0);
        // These three expected values are the stub's seeded states: Call Waiting on, Do Not
        // Disturb off and Anywhere on.
        assertEquals(main.getString(R.string.on), status(f, "Call Waiting"));
        assertEquals(main.getString(R.string.off), status(f, "Do Not Disturb"));
        assertEquals(main.getString(R.string.on), status(f, "BroadWorks Anywhere"));

        // Turns Do Not Disturb on at the stub only, so the row can show On only after the app has
        // re-read the service.
        XsiServer.merge("user/{u}/services/DoNotDisturb", "<DoNotDisturb><active>true</active></DoNotDisturb>");
        SwipeRefreshLayout swipe = f.getView().findViewById(R.id.swiperefresh);
        // Reads SwipeRefreshLayout's private listener field so the test can call onRefresh
        // directly without performing a swipe gesture.
        Field l = SwipeRefreshLayout.class.getDeclaredField("mListener");
        l.setAccessible(true);
        // Taking the count before the refresh lets the wait below require a new GET, not one made
        // while signing in.
        int before = count("GET", "/services/DoNotDisturb");
        ((SwipeRefreshLayout.OnRefreshListener) l.get(swipe)).onRefresh();
        waitFor("DND on after the swipe", () -> count("GET", "/services/DoNotDisturb") > before && main.getString(R.string.on).equals(status(f, "Do Not Disturb")));

        XsiServer.merge("user/{u}/services/CallWaiting", "<CallWaiting><active>false</active></CallWaiting>");
        // The refresh helper is given the path it should see fetched, so the wait that follows
        // runs after Call Waiting has been re-read.
        refresh(f, "/services/CallWaiting");
        waitFor("call waiting off after the menu refresh", () -> main.getString(R.string.off).equals(status(f, "Call Waiting")));
    }

    @Test
    public void doNotDisturbOnAndOff() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity dnd = open(main, f, "Do Not Disturb");
        // Do Not Disturb is seeded off, so the first click stores active true and the second click
        // stores active false.
        write("PUT", "/services/DoNotDisturb", () -> click(dnd, R.id.setting_dnd_switch));
        assertTrue(doc("DoNotDisturb").contains("<active>true</active>"));
        refresh(f, "/services/DoNotDisturb");
        assertEquals(main.getString(R.string.on), status(f, "Do Not Disturb"));
        write("PUT", "/services/DoNotDisturb", () -> click(dnd, R.id.setting_dnd_switch));
        assertTrue(doc("DoNotDisturb").contains("<active>false</active>"));
        refresh(f, "/services/DoNotDisturb");
        assertEquals(main.getString(R.string.off), status(f, "Do Not Disturb"));
    }

    @Test
    public void callForwardingAllFourAndAnEmptyNumberIsRefused() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity cf = open(main, f, "Call Forwarding");
        // The Busy number field is still empty, so the switch is refused with a snackbar and no
        // PUT for Busy is counted.
        click(cf, R.id.settings_callforwarding_busy_switch);
        waitSnackbar(cf, R.string.error_this_service_requires_a_number);
        assertEquals(0, count("PUT", "/services/CallForwardingBusy"));

        // Pressing enter in the Always number field sends a PUT before that switch is turned on.
        // The switch click then sends a second PUT.
        write("PUT", "/services/CallForwardingAlways", () -> typeEnter(cf, R.id.settings_callforwarding_always_phonenumber, "+31201110001"));
        write("PUT", "/services/CallForwardingAlways", () -> click(cf, R.id.settings_callforwarding_always_switch));
        ((EditText) cf.findViewById(R.id.settings_callforwarding_busy_phonenumber)).setText("+31201110002");
        write("PUT", "/services/CallForwardingBusy", () -> click(cf, R.id.settings_callforwarding_busy_switch));
        ((EditText) cf.findViewById(R.id.settings_callforwarding_no_answer_phonenumber)).setText("+31201110003");
        write("PUT", "/services/CallForwardingNoAnswer", () -> click(cf, R.id.settings_callforwarding_no_answer_switch));
        Spinner rings = cf.findViewById(R.id.settings_callforwarding_no_answer_spinner);
        // Selecting the sixth spinner entry is expected to store seven rings, as the assertion
        // below checks. The short idle lets the selection listener run so that its PUT can happen.
        write("PUT", "/services/CallForwardingNoAnswer", () -> {
            rings.setSelection(5, false);
            idle(200);
        });
        ((EditText) cf.findViewById(R.id.settings_callforwarding_not_reachable_phonenumber)).setText("+31201110004");
        write("PUT", "/services/CallForwardingNotReachable", () -> click(cf, R.id.settings_callforwarding_not_reachable_switch));

        assertTrue(doc("CallForwardingAlways").contains("<active>true</active><forwardToPhoneNumber>+31201110001</forwardToPhoneNumber>"));
        assertTrue(doc("CallForwardingBusy").contains("<active>true</active><forwardToPhoneNumber>+31201110002</forwardToPhoneNumber>"));
        assertTrue(doc("CallForwardingNoAnswer"), doc("CallForwardingNoAnswer").contains("<numberOfRings>7</numberOfRings>"));
        assertTrue(doc("CallForwardingNotReachable").contains("<active>true</active><forwardToPhoneNumber>+31201110004</forwardToPhoneNumber>"));
        refresh(f, "/services/CallForwardingNotReachable");
        // Once all four forwarding types are active, the row lists them in this fixed order,
        // separated by commas.
        assertEquals("Always, Busy, No answer, Not reachable", status(f, "Call Forwarding"));
    }

    @Test
    public void simultaneousRingSwitchesAndLocations() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity srp = open(main, f, "Simultaneous Ring Personal");
        // The first click turns the service on. The second click sets incomingCalls, and together
        // they give the active and incomingCalls pair asserted below.
        write("PUT", "/services/SimultaneousRingPersonal", () -> click(srp, R.id.settings_srp_isActive_switch));
        write("PUT", "/services/SimultaneousRingPersonal", () -> click(srp, R.id.settings_srp_incomingCalls_switch));
        assertTrue(doc("SimultaneousRingPersonal"), doc("SimultaneousRingPersonal").contains("<active>true</active><incomingCalls>Ring for all Incoming Calls</incomingCalls>"));

        // Saving before a number is typed is expected to show the error snackbar and leave the add
        // screen open. The save after setText then sends the PUT.
        srp.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Activity add = startNext(srp);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitSnackbar(add, R.string.error_srp_number_needed);
        ((EditText) add.findViewById(R.id.settings_srp_number)).setText("+31201112222");
        write("PUT", "/services/SimultaneousRingPersonal", () -> add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save)));
        // The add screen must finish before resume brings the list screen back. Only then is the
        // list read.
        waitFor("the add screen to close", add::isFinishing);
        resume(srp);
        ListView list = srp.findViewById(R.id.settings_srp_numberlist);
        // Two entries: the location the stub already holds plus the one just added.
        assertEquals(2, list.getAdapter().getCount());

        // Position 1 is the second entry, the number just added. The same position is used for the
        // edit and for the delete.
        click(list, 1);
        Activity edit = startNext(srp);
        // Pressing enter with a new number replaces the stored address. That is why the old number
        // must be absent from the document.
        write("PUT", "/services/SimultaneousRingPersonal", () -> typeEnter(edit, R.id.settings_srp_number, "+31201113333"));
        assertTrue(doc("SimultaneousRingPersonal").contains("<address>+31201113333</address>"));
        assertFalse(doc("SimultaneousRingPersonal").contains("+31201112222"));

        resume(srp);
        click(list, 1);
        Activity del = startNext(srp);
        write("PUT", "/services/SimultaneousRingPersonal", () -> del.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete)));
        assertFalse(doc("SimultaneousRingPersonal").contains("+31201113333"));
        resume(srp);
        assertEquals(1, list.getAdapter().getCount());
        refresh(f, "/services/SimultaneousRingPersonal");
        // The row still shows On after the delete, because the service was turned active at the
        // start of this test.
        assertEquals(main.getString(R.string.on), status(f, "Simultaneous Ring Personal"));
    }

    /** The screen re-reads the Anywhere settings on return, so an added location appears. */
    @Test
    public void anywhereAlertSwitchesAndLocations() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity any = open(main, f, "BroadWorks Anywhere");
        // Each switch click sends its own PUT, and afterwards both alert flags are true next to
        // each other in the stored document.
        write("PUT", "/services/BroadWorksAnywhere", () -> click(any, R.id.settings_anywhere_alertAllLocationsForClickToDialCalls_switch));
        write("PUT", "/services/BroadWorksAnywhere", () -> click(any, R.id.settings_anywhere_alertAllLocationsForGroupPagingCalls_switch));
        assertTrue(doc("BroadWorksAnywhere").contains("<alertAllLocationsForClickToDialCalls>true</alertAllLocationsForClickToDialCalls>"
                + "<alertAllLocationsForGroupPagingCalls>true</alertAllLocationsForGroupPagingCalls>"));

        any.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Activity add = startNext(any);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitSnackbar(add, R.string.error_anywhere_number_needed);
        ((EditText) add.findViewById(R.id.settings_anywhere_location_number)).setText("+31612345555");
        ((EditText) add.findViewById(R.id.settings_anywhere_location_description)).setText("Car");
        // A new Anywhere location is created with a POST to the Location collection, not with a
        // PUT of the whole service.
        write("POST", "/services/BroadWorksAnywhere/Location", () -> add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save)));
        waitFor("the add screen to close", add::isFinishing);
        resume(any);
        ListView list = any.findViewById(R.id.settings_anywhere_location_list);
        // The list is reloaded asynchronously after resume, so the count is polled rather than
        // asserted at once.
        waitFor("the new location in the list", () -> list.getAdapter().getCount() == 2);

        click(list, 1);
        Activity edit = startNext(any);
        // The edit screen fetches the location using its number as the path segment. The test
        // waits for that GET and a short idle before it types the new description.
        waitRequest("GET", "/services/BroadWorksAnywhere/Location/+31612345555");
        idle(300);
        write("PUT", "/services/BroadWorksAnywhere/Location/+31612345555", () -> typeEnter(edit, R.id.settings_anywhere_location_description, "Car kit"));
        assertTrue(doc("BroadWorksAnywhere").contains("<description>Car kit</description>"));

        resume(any);
        click(list, 1);
        Activity del = startNext(any);
        // A delete is a DELETE on the location's own path, after which the number is gone from the
        // stored document.
        write("DELETE", "/services/BroadWorksAnywhere/Location/+31612345555", () -> del.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete)));
        assertFalse(doc("BroadWorksAnywhere").contains("+31612345555"));
        resume(any);
        waitFor("one location left", () -> list.getAdapter().getCount() == 1);
        refresh(f, "/services/BroadWorksAnywhere");
        // After the refresh, the settings singleton holds the group-paging alert flag that the
        // second switch click set.
        assertTrue(BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForGroupPagingCalls);
    }

    @Test
    public void remoteOfficeOnWithANumberAndNumberChange() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity ro = open(main, f, "Remote Office");
        ((EditText) ro.findViewById(R.id.settings_remoteoffice_fragment_phonenumber)).setText("+31201114444");
        write("PUT", "/services/RemoteOffice", () -> click(ro, R.id.settings_remoteoffice_fragment_switch));
        assertTrue(doc("RemoteOffice").contains("<active>true</active><remoteOfficeNumber>+31201114444</remoteOfficeNumber>"));
        write("PUT", "/services/RemoteOffice", () -> typeEnter(ro, R.id.settings_remoteoffice_fragment_phonenumber, "+31201115555"));
        assertTrue(doc("RemoteOffice").contains("<remoteOfficeNumber>+31201115555</remoteOfficeNumber>"));
        refresh(f, "/services/RemoteOffice");
        assertEquals("+31201115555", status(f, "Remote Office"));
        // Pressing enter on an emptied field sends a PUT that stores the number as xsi:nil, not as
        // an empty element.
        write("PUT", "/services/RemoteOffice", () -> typeEnter(ro, R.id.settings_remoteoffice_fragment_phonenumber, ""));
        assertTrue(doc("RemoteOffice"), doc("RemoteOffice").contains("<remoteOfficeNumber xsi:nil=\"true\""));   // a cleared number
    }

    @Test
    public void callingLineIdDeliveryBlockingOnAndOff() {
        stubs.OtherServers.account("dms", "dmsuser", "not-the-device-password");   // no device file: no caller-id config, so the row shows
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        // This row exists only because the account set up above gives no caller-id configuration.
        Activity cidb = open(main, f, "Calling Line ID Delivery Blocking");
        write("PUT", "/services/CallingLineIDDeliveryBlocking", () -> click(cidb, R.id.setting_cidb_switch));
        assertTrue(doc("CallingLineIDDeliveryBlocking").contains("<active>true</active>"));
        refresh(f, "/services/CallingLineIDDeliveryBlocking");
        assertEquals(main.getString(R.string.on), status(f, "Calling Line ID Delivery Blocking"));
        write("PUT", "/services/CallingLineIDDeliveryBlocking", () -> click(cidb, R.id.setting_cidb_switch));
        refresh(f, "/services/CallingLineIDDeliveryBlocking");
        assertEquals(main.getString(R.string.off), status(f, "Calling Line ID Delivery Blocking"));
    }

    @Test
    public void callWaitingOffAndOn() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity cw = open(main, f, "Call Waiting");
        // Call Waiting is seeded on, so the first click stores false and the second click turns it
        // back on.
        write("PUT", "/services/CallWaiting", () -> click(cw, R.id.setting_callwaiting_switch));
        assertTrue(doc("CallWaiting").contains("<active>false</active>"));
        refresh(f, "/services/CallWaiting");
        assertEquals(main.getString(R.string.off), status(f, "Call Waiting"));
        write("PUT", "/services/CallWaiting", () -> click(cw, R.id.setting_callwaiting_switch));
        refresh(f, "/services/CallWaiting");
        assertEquals(main.getString(R.string.on), status(f, "Call Waiting"));
    }

    /** Picking a recording mode leaves the dial method (and the App settings row) alone. */
    @Test
    public void callRecordingModeAndAnnouncement() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        // The dial method and the App settings row text are read before the recording changes, so
        // that afterwards they can be compared unchanged.
        String dialMethod = Preferences.getInstance().getDialMethod();
        String appStatus = status(f, "App settings");
        Activity rec = open(main, f, "Call Recording");
        // Clicking position 1 of the mode list sends one PUT, and the announcement switch sends
        // another. The stored document is polled until both values appear together.
        write("PUT", "/services/CallRecording", () -> click(rec.findViewById(android.R.id.list), 1));
        write("PUT", "/services/CallRecording", () -> click(rec, R.id.setting_callrecording_switch));
        waitFor("mode and announcement stored", () -> doc("CallRecording").contains("<recordingMode>always</recordingMode><playCallRecordingStartStopAnnouncement>false</playCallRecordingStartStopAnnouncement>"));
        refresh(f, "/services/CallRecording");
        // The row shows the stored mode through the Translator, not the raw value.
        assertEquals(Translator.getInstance().getString("always"), status(f, "Call Recording"));
        assertEquals(dialMethod, Preferences.getInstance().getDialMethod());
        assertEquals(appStatus, status(f, "App settings"));
    }

    @Test
    public void commPilotExpressProfile() {
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        Activity cpe = open(main, f, "CommPilot Express");
        // Clicking position 3 of the profile list stores the Busy profile, which the row then
        // shows translated.
        write("PUT", "/services/CommPilotExpress", () -> click(cpe.findViewById(android.R.id.list), 3));
        assertTrue(doc("CommPilotExpress").contains("<profile>Busy</profile>"));
        refresh(f, "/services/CommPilotExpress");
        assertEquals(Translator.getInstance().getString("Busy"), status(f, "CommPilot Express"));

        // Busy and Unavailable each keep their own excluded number.
        click(cpe, R.id.description_for_CommPilotExpress_Busy);
        // The details screen edits the excluded numbers for both Busy and Unavailable, and a
        // single save sends one PUT carrying both.
        Activity details = startNext(cpe);
        ((EditText) details.findViewById(R.id.CommPilotExpress_excludedAddress1_editor)).setText("+31205550111");
        ((EditText) details.findViewById(R.id.CommPilotExpress_excludedAddress1_unavailable_editor)).setText("+31205550222");
        write("PUT", "/services/CommPilotExpress", () -> details.onOptionsItemSelected(new RoboMenuItem(R.id.action_save)));
        // The (?s) flag lets . match line breaks. Each pattern then checks that a number sits
        // inside its own busy or unavailable section, not just somewhere in the document.
        assertTrue(doc("CommPilotExpress"), doc("CommPilotExpress").matches("(?s).*<busy><incomingCalls>.*<excludedAddress1>\\+31205550111<.*</busy>.*")
                && doc("CommPilotExpress").matches("(?s).*<unavailable><incomingCalls>.*<excludedAddress1>\\+31205550222<.*</unavailable>.*"));
        // After resume, the Busy field must still show the saved number and not be overwritten by
        // the other profile's value.
        resume(details);
        assertEquals("+31205550111", text(details.findViewById(R.id.CommPilotExpress_excludedAddress1_editor)));
    }
}
