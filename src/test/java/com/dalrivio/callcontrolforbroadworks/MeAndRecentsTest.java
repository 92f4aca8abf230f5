/*
 * Drives the signed-in app through the Me page and the Recents tab, using the helpers of
 * AppTestBase and the XsiServer stub. Each test signs in, switches pages with page(), waits on
 * list contents with waitFor(), then acts on rows. It checks both what the rows show and what the
 * stub's documents or call records hold afterwards. rowPosition finds a row by its layout
 * resource, for rows that carry no text to search for.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;

import org.junit.Test;

import stubs.XsiServer;

/** The Me page and the Recents tab. */
public class MeAndRecentsTest extends AppTestBase {

    @Test
    public void mePageShowsOwnNumbersIdentityPresenceAndCallCenters() {
        MainActivity main = signIn();
        // The Me page was built before the first sign-in; it fills when it is shown again once the profile is in.
        waitFor("the profile", () -> BroadWorks.mProfile != null);
        // Showing Contacts first and Me afterwards gives the Me page the second showing that fills
        // it.
        page(main, R.id.nav_contacts, ContactsFragment.class);
        ContactDetailFragment me = page(main, R.id.nav_me, ContactDetailFragment.class);
        ListView rows = me.getView().findViewById(android.R.id.list);
        // The adapter is checked for null first, because shows() reads through it.
        waitFor("the own details", () -> rows.getAdapter() != null && shows(rows, "0205550100"));   // numbers shown in national form
        assertTrue(shows(rows, "0612340100"));
        assertTrue(shows(rows, "alice@example.com"));
        // Before any change, the business identity row is the one whose radio button is checked.
        assertTrue(((RadioButton) rowShowing(rows, main.getString(R.string.contactdetail_fragment_row_identity_business))
                .findViewById(R.id.contactdetail_fragment_row_identity_button)).isChecked());
        waitFor("the call center row", () -> shows(rows, "Support"));
        Switch support = rowShowing(rows, "Support").findViewById(R.id.contactdetail_fragment_row_callcenter_switch);
        assertTrue(support.isChecked());

        // Tapping the private identity row changes the mobility service on the server. Both of its
        // fields are checked below, and only then is the radio button expected to follow.
        click(rows, positionShowing(rows, main.getString(R.string.contactdetail_fragment_row_identity_private)));
        waitFor("the private identity", () -> XsiServer.doc("user/{u}/services/BroadWorksMobility").contains("<useMobilityCallingLineID>true"));
        assertTrue(XsiServer.doc("user/{u}/services/BroadWorksMobility").contains("<devicesToRing>Fixed"));
        waitFor("the private identity shown", () -> ((RadioButton) rowShowing(rows, main.getString(R.string.contactdetail_fragment_row_identity_private))
                .findViewById(R.id.contactdetail_fragment_row_identity_button)).isChecked());

        // setChecked fires the switch's listener just as a tap would, so the change reaches the
        // CallCenter document.
        support.setChecked(false);   // leave the call center
        waitFor("leaving the call center", () -> XsiServer.doc("user/{u}/services/CallCenter").contains("<available>false"));

        // The presence row is found by its layout rather than its text.
        int presence = rowPosition(rows, R.layout.contactdetail_fragment_presence_row);
        rows.performItemClick(rows.getAdapter().getView(presence, null, rows), presence, presence);
        // getNextStartedActivity returns the intent of the activity the tap started.
        assertEquals(SettingPAPresenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recentsShowsTheCallLogRefreshesAndCallsBack() {
        MainActivity main = signIn();
        CalllogFragment recents = page(main, R.id.nav_recents, CalllogFragment.class);
        ListView rows = recents.getView().findViewById(android.R.id.list);
        // The stub's call log has five entries; the wait ends once the adapter holds all of them.
        waitFor("the call log", () -> rows.getAdapter().getCount() == 5);
        View missed = rowShowing(rows, "Dentist Office");
        // The expected text comes from the app's own formatter, so the check does not depend on
        // the host's locale or time zone.
        assertEquals(DateTimeUtils.formatTimestamp("2024-05-02T12:45:00.000Z"), text(missed.findViewById(R.id.calllog_fragment_row_timestamp)));
        assertEquals(R.drawable.ic_call_missed_black_24dp, shadowOf(((android.widget.ImageView) missed.findViewById(R.id.calllog_fragment_row_icon))
                .getDrawable()).getCreatedFromResId());
        assertTrue(shows(rows, "Anna Bakker"));
        assertTrue(shows(rows, "Bram Bakker"));

        int dentist = positionShowing(rows, "Dentist Office");
        rows.performItemClick(rows.getAdapter().getView(dentist, null, rows), dentist, dentist);
        // XsiServer.calls() entries are comma-separated strings that end with the dialled number;
        // the text before the first comma is the call id that farEnd needs.
        waitFor("the call back", () -> XsiServer.calls().stream().anyMatch(c -> c.endsWith("+31201112233")));
        String call = XsiServer.calls().get(0).split(",")[0];
        XsiServer.farEnd(call, "release");   // the call ends and goes into the call log

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // The count goes from 5 to 6 because the released call has joined the log.
        waitFor("the refreshed call log", () -> rows.getAdapter().getCount() == 6);
    }

    /**
     * Casts every adapter item to ContactDetailFragmentRow and returns the first position whose
     * layout matches; throws AssertionError when none does.
     */
    private static int rowPosition(ListView rows, int layout) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (((ContactDetailFragmentRow) rows.getAdapter().getItem(i)).layout == layout)
                return i;
        throw new AssertionError("no row with that layout");
    }
}
