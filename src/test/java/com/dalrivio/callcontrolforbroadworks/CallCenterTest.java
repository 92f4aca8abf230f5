/*
 * Drives the call center screens through the SettingsTestBase helpers. Each test signs in, finds
 * rows on the Me page or in Settings, and opens the picker activities. Each click is wrapped in
 * write(...) with the method and path it must cause, and the test then reads the CallCenter
 * document at the XSI server. Counting GETs or calling refresh makes the app read the server again
 * before the rows are checked. The first test uses the default brand; the others switch brand with
 * ccbw() or brand(...) before sign-in.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.XsiServer;

/**
 * Call center: this brand shows the ACD state and the join switches on the Me page, not in Settings;
 * the CCBW brand shows them in Settings with the outgoing calling-line id and reads the unavailable codes.
 */
public class CallCenterTest extends SettingsTestBase {

    /**
     * Path suffix shared by write, count and refresh to match call center requests.
     */
    static final String CC = "/services/CallCenter";

    /**
     * Returns the first row whose layout matches, or -1 when none matches or the adapter is not
     * set yet. The cast assumes every item is a ContactDetailFragmentRow.
     */
    static int rowOf(ListView l, int layout) {
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
            if (((ContactDetailFragmentRow) l.getAdapter().getItem(i)).layout == layout)
                return i;
        return -1;
    }

    @Test
    public void acdStateAndJoinUnjoinFromTheMePage() {
        MainActivity main = signIn();
        // A one-element array lets the lambda store the fragment, since a captured local must be
        // effectively final.
        ContactDetailFragment[] me = new ContactDetailFragment[1];
        waitFor("the call center rows on the Me page", () -> {
            // Keeps the last resumed ContactDetailFragment with a view, polling until its call
            // center row exists.
            for (Fragment x : main.getSupportFragmentManager().getFragments())
                if (x instanceof ContactDetailFragment && x.isResumed() && x.getView() != null)
                    me[0] = (ContactDetailFragment) x;
            return me[0] != null && rowOf(me[0].getListView(), R.layout.contactdetail_fragment_callcenter_row) >= 0;
        });
        ListView rows = me[0].getListView();

        int acd = rowOf(rows, R.layout.contactdetail_fragment_callcenter_acd_row);
        // performItemClick needs a view, so a fresh row is built for the ACD position, which also
        // serves as the id.
        rows.performItemClick(rows.getAdapter().getView(acd, null, rows), acd, acd);
        Activity state = startNext(main);
        ListView states = state.findViewById(android.R.id.list);
        assertEquals(5, states.getAdapter().getCount());   // this brand reads no unavailable codes
        // Index 4 is the last of the five rows, the unavailable state.
        assertEquals(state.getString(R.string.settings_callcenter_agentACDstate_unavailable), text(states.getAdapter().getView(4, null, states).findViewById(R.id.text)));
        write("PUT", CC, () -> click(states, 4));
        waitFor("the ACD screen to close", state::isFinishing);
        assertTrue(doc("CallCenter").contains("<agentACDState>Unavailable</agentACDState>"));

        int cc = rowOf(rows, R.layout.contactdetail_fragment_callcenter_row);
        View sw = rows.getAdapter().getView(cc, null, rows).findViewById(R.id.contactdetail_fragment_row_callcenter_switch);
        // The join switch click must PUT available false.
        write("PUT", CC, sw::performClick);
        assertTrue(doc("CallCenter").contains("<available>false</available>"));

        // GETs are counted before Settings opens, so a higher count proves that opening it re-read
        // the call center. The 500 ms idle lets the Me rows rebind.
        int reads = count("GET", CC);
        SettingsFragment f = settings(main);
        waitFor("the call center re-read", () -> count("GET", CC) > reads);
        idle(500);
        assertEquals(Translator.getInstance().getString("Unavailable"),
                text(rows.getAdapter().getView(acd, null, rows).findViewById(R.id.contactdetail_fragment_acd_row_agentACDstate)));
        assertFalse(((android.widget.Switch) rows.getAdapter().getView(cc, null, rows).findViewById(R.id.contactdetail_fragment_row_callcenter_switch)).isChecked());
        // A negative row index means Settings has no such row.
        assertTrue(row(f, "agentACDState") < 0);   // this brand keeps them off the Settings tab
    }

    @Test
    public void ccbwOutgoingCallingLineIdAndUnavailableCodesInSettings() {
        ccbw();
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        // cc_dnis is static and must hold the two DNIS that allow outgoing calls.
        waitFor("the DNIS that allow outgoing calls", () -> BroadworksSettings.cc_dnis.size() == 2);
        refresh(f, CC);   // the list shows the row once they have arrived
        waitFor("the outgoing calling line id row", () -> row(f, "makeOutgoingCallsAsCallCenter") >= 0);
        assertEquals(main.getString(R.string.off), status(f, "makeOutgoingCallsAsCallCenter"));
        Activity clid = open(main, f, "makeOutgoingCallsAsCallCenter");
        ListView lines = clid.findViewById(android.R.id.list);
        assertEquals(3, lines.getAdapter().getCount());   // Off and the two DNIS that allow outgoing calls
        assertEquals("Sales line (+31205550301)", text(lines.getAdapter().getView(1, null, lines).findViewById(R.id.setting_commpilot_express_name)));
        int primary = positionShowing(lines, "Support (+31205550300)");   // "Support (Primary)" at the server
        write("PUT", CC, () -> click(lines, primary));
        waitFor("the calling line id screen to close", clid::isFinishing);
        // The document is the failure message. Picking the Support line must set the flag and send
        // its name.
        assertTrue(doc("CallCenter"), doc("CallCenter").contains("<makeOutgoingCallsAsCallCenter>true</makeOutgoingCallsAsCallCenter>")
                && doc("CallCenter").contains("<name>Support</name>"));

        Activity state = open(main, f, "agentACDState");
        ListView states = state.findViewById(android.R.id.list);
        // The row label joins the unavailable text and the code name. Picking it must send the
        // code MEET.
        int meeting = positionShowing(states, state.getString(R.string.settings_callcenter_agentACDstate_unavailable) + " - Meeting");
        write("PUT", CC, () -> click(states, meeting));
        waitFor("the ACD screen to close", state::isFinishing);
        assertTrue(doc("CallCenter"), doc("CallCenter").contains("<agentUnavailableCode>MEET</agentUnavailableCode>"));

        refresh(f, CC);
        // The status shows the line's name, and the state with the code name in parentheses.
        waitFor("both read back", () -> "Support".equals(status(f, "makeOutgoingCallsAsCallCenter"))
                && (Translator.getInstance().getString("Unavailable") + " (Meeting)").equals(status(f, "agentACDState")));

        // Both fields are nil, so the app has no ACD state to mark.
        XsiServer.merge("user/{u}/services/callcenter", "<CallCenter><agentACDState xsi:nil=\"true\"/><agentUnavailableCode xsi:nil=\"true\"/></CallCenter>");
        refresh(f, CC);   // a server that reports no ACD state: the screen opens with no row marked
        Activity noState = open(main, f, "agentACDState");
        // -1 in mSelectedItem means no row is selected.
        assertEquals(-1, ((SettingCallCenterACDActivity) noState).mSelectedItem);
    }

    /** This brand asks before an unjoin: cancel keeps the switch and the staffed count; continue unjoins, also when the tab has gone meanwhile. */
    @Test
    public void vodafoneOneAsksBeforeLeavingACallCenter() {
        // VODAFONE_ONE signs in only with Classmark in the services list.
        brand(BrandsTest.VODAFONE_ONE);
        XsiServer.merge("user/{u}/services", XsiServer.doc("user/{u}/services").replace("</Services>", "<service><name>Classmark</name></service></Services>"));
        MainActivity main = signIn();
        SettingsFragment f = settings(main);
        waitFor("the call center", () -> BroadworksSettings.getInstance().getNumberOfCallCenters() > 0);
        String id = BroadworksSettings.callCenter.callCenterList.get(0).serviceUserId;
        waitFor("its queue", () -> XSIEvents.getInstance(main).mCallCenterQueues.get(id) != null);
        refresh(f, CC);   // the list shows the switch once the call center has arrived
        // The staffed count is kept to prove that cancelling changes nothing.
        int staffed = XSIEvents.getInstance(main).mCallCenterQueues.get(id).numAgentsStaffed;
        ListView l = f.getListView();
        l.getAdapter().getView(row(f, id), null, l).findViewById(R.id.setting_callcenter_row_switch).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertEquals(staffed, XSIEvents.getInstance(main).mCallCenterQueues.get(id).numAgentsStaffed);
        // After cancel the agent must still be joined.
        assertTrue(BroadworksSettings.getInstance().getCallCenterDetails(id).available);

        l.getAdapter().getView(row(f, id), null, l).findViewById(R.id.setting_callcenter_row_switch).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog))
            shadowOf(Looper.getMainLooper()).runOneTask();   // up to the unjoin's start, not to its result
        // The fragment is removed after the unjoin starts, so its result arrives with no fragment
        // attached.
        main.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        waitFor("the unjoin at the stand-in", () -> doc("CallCenter").contains("<available>false</available>"));
        idle(500);   // the write's result reaches a fragment that has left its activity
    }
}
