/*
 * Robolectric tests of ActiveCallNewActivity against XsiServer. Each test picks a brand, signs in,
 * creates answered calls through CallsTest.answered, waits for the app to start the in-call screen
 * itself, and then presses its buttons. Results are checked on screen and in XsiServer.requests(),
 * whose entries read as method plus path, such as "PUT " + CALLS + callId + "/Talk". The tests
 * cover one call followed by a call through a call center, then two calls and a conference, and
 * finally the keypad tones that the VodafoneOne brand sends.
 */
package com.dalrivio.callcontrolforbroadworks;

import static com.dalrivio.callcontrolforbroadworks.CallsTest.CALLS;
import static com.dalrivio.callcontrolforbroadworks.CallsTest.answered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;

import stubs.XsiServer;

/** ActiveCallNewActivity, the mid-call control of the CCBW and VodafoneOne brands. */
public class ActiveCallNewTest extends AppTestBase {

    @Test
    public void oneCallHoldsResumesKeypadDispositionBlindTransferAndHangUp() {
        // ccbw() must run before signIn() because it sets the brand and the host the app signs in
        // with.
        ccbw();
        MainActivity main = signIn();
        // answered() returns the call's id, which is used below to build the expected request
        // paths.
        String anna = answered("+31205550101");
        ActiveCallNewActivity screen = openScreen(main);
        waitFor("the call", () -> text(screen.findViewById(R.id.activecall_name)).startsWith("Anna Bakker"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.line).getVisibility());

        // With a single call this button toggles between hold and resume, and its label names the
        // next action.
        View swap = screen.findViewById(R.id.activecall_swap);
        assertEquals(screen.getString(R.string.activecall_hold), text(swap));
        swap.performClick();
        waitFor("the call held", () -> text(swap).equals(screen.getString(R.string.activecall_resume)));
        // Entries of XsiServer.calls() are comma-separated with the call id first, so a held call
        // contains ",Held,".
        assertTrue(XsiServer.calls().get(0).contains(",Held,"));
        // Transfer is disabled while the only call is held.
        assertTrue(!screen.findViewById(R.id.activecall_transfer).isEnabled());
        swap.performClick();
        waitFor("the call resumed", () -> text(swap).equals(screen.getString(R.string.activecall_hold)));
        assertTrue(XsiServer.requests().contains("PUT " + CALLS + anna + "/Talk"));

        screen.findViewById(R.id.activecall_keypad).performClick();
        View sheet = screen.findViewById(R.id.activecall_keypad_sheet);
        // The keypad is a bottom sheet, and key presses are checked only once it is fully
        // expanded.
        waitFor("the keypad sheet", () -> BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED);
        CallsTest.press(screen, R.id.keypad_four_button_frame, R.id.keypad_two_button_frame);
        assertEquals("42", text(sheet.findViewById(R.id.keypad_number_label)));
        // this brand sends no tones from this keypad (the code sends them for VodafoneOne only)
        assertTrue(XsiServer.requests().stream().noneMatch(r -> r.contains("TransmitDTMF")));

        // Transfer opens the contact picker, and its fab opens a keypad. Pressing 1, 0, 2 and call
        // sends BlindTransfer?address=102 and closes the screen.
        screen.findViewById(R.id.activecall_transfer).performClick();
        View picker = picker(screen);
        picker.findViewById(R.id.fab).performClick();
        CallsTest.press(screen);
        for (int id : new int[] {R.id.keypad_one_button_frame, R.id.keypad_zero_button_frame, R.id.keypad_two_button_frame, R.id.keypad_call})
            picker.findViewById(id).performClick();
        waitFor("the screen to close after the transfer", screen::isFinishing);
        assertTrue(XsiServer.requests().contains("PUT " + CALLS + anna + "/BlindTransfer?address=102"));

        // Waits until the app has loaded SUPPORT's disposition codes, before a call through that
        // call center arrives.
        waitFor("the call center's codes", () -> BroadWorks.getInstance().mACDCallDispostionCodes.containsKey(SUPPORT));
        String viaSupport = XsiServer.incomingCall("+31205550102", SUPPORT);
        XsiServer.farEnd(viaSupport, "answer");
        // The earlier screen closed after the transfer, so the app starts a new one for this call.
        ActiveCallNewActivity again = openScreen(main);
        View code = again.findViewById(R.id.activecall_dispositioncode);
        waitFor("the disposition button", () -> code.getVisibility() == View.VISIBLE);
        code.performClick();
        // The codes appear in a popup, and listIn finds its ListView. The item at position 1 must
        // read "Complaint", and choosing it sends code 20.
        ListView codes = listIn(app().getLatestPopupWindow().getContentView());
        assertEquals("Complaint", ((MenuItem) codes.getAdapter().getItem(1)).getTitle().toString());
        codes.performItemClick(null, 1, codes.getItemIdAtPosition(1));
        waitFor("the chosen code", () -> text(again.findViewById(R.id.settings_acd_disposition_code)).endsWith(": Complaint"));
        assertTrue(XsiServer.requests().contains("PUT " + CALLS + viaSupport + "/DispositionCode/20"));

        // Hanging up sends DELETE for this call and closes the screen.
        again.findViewById(R.id.activecall_hangup).performClick();
        waitFor("the screen to close after hanging up", again::isFinishing);
        assertTrue(XsiServer.requests().contains("DELETE " + CALLS + viaSupport));
    }

    @Test
    public void twoCallsAddSwapTransferMergeAndEndTheConference() {
        ccbw();
        MainActivity main = signIn();
        String anna = answered("+31205550101");
        ActiveCallNewActivity screen = openScreen(main);
        waitFor("the call", () -> text(screen.findViewById(R.id.activecall_name)).startsWith("Anna Bakker"));
        // Add opens the same contact picker as transfer, but dialing 102 here makes a new call
        // with POST New?address=102.
        screen.findViewById(R.id.activecall_add).performClick();
        View picker = picker(screen);
        picker.findViewById(R.id.fab).performClick();
        for (int id : new int[] {R.id.keypad_one_button_frame, R.id.keypad_zero_button_frame, R.id.keypad_two_button_frame, R.id.keypad_call})
            picker.findViewById(id).performClick();
        waitFor("the added call at the stand-in", () -> XsiServer.calls().size() == 2);
        assertTrue(XsiServer.requests().contains("POST " + CALLS + "New?address=102"));
        // The new call is the second entry of XsiServer.calls(), and its id is the first
        // comma-separated field.
        String bram = XsiServer.calls().get(1).split(",")[0];
        XsiServer.farEnd(bram, "answer");

        // The text a held line shows in its duration field, as the app's Translator gives it.
        String held = Translator.getInstance().getString("Held");
        waitFor("two lines, the first call held", () -> screen.findViewById(R.id.lines).getVisibility() == View.VISIBLE
                && text(screen.findViewById(R.id.activecall_line1_name)).equals("Bram Bakker")
                && text(screen.findViewById(R.id.activecall_line2_duration)).equals(held));
        screen.findViewById(R.id.activecall_swap).performClick();
        waitFor("the calls swapped", () -> text(screen.findViewById(R.id.activecall_line1_duration)).equals(held)
                && !text(screen.findViewById(R.id.activecall_line2_duration)).equals(held));
        assertTrue(XsiServer.requests().contains("PUT " + CALLS + anna + "/Talk"));
        View transfer = screen.findViewById(R.id.activecall_transfer);
        // With two calls the transfer button becomes a consulted transfer, which joins Bram's call
        // to Anna's with ConsultTransfer.
        assertEquals(screen.getString(R.string.activecall_consultedtransfer), text(transfer));
        transfer.performClick();
        waitFor("the screen to close after the transfer", screen::isFinishing);
        assertTrue(XsiServer.requests().contains("PUT " + CALLS + bram + "/ConsultTransfer/" + anna));

        // Two fresh answered calls bring the screen up again with both lines.
        answered("+31205550101");
        answered("+31205550102");
        ActiveCallNewActivity again = openScreen(main);
        waitFor("two lines", () -> again.findViewById(R.id.lines).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.activecall_merge).performClick();
        waitFor("the conference", () -> again.findViewById(R.id.activecall_status).getVisibility() == View.VISIBLE);
        assertTrue(XsiServer.requests().contains("POST " + CALLS + "Conference"));
        // In a conference the swap button is disabled. Hanging up ends the whole conference with
        // DELETE Conference and leaves no calls at the server.
        assertTrue(!again.findViewById(R.id.activecall_swap).isEnabled());
        again.findViewById(R.id.activecall_hangup).performClick();
        waitFor("the screen to close when the conference ends", again::isFinishing);
        assertTrue(XsiServer.requests().contains("DELETE " + CALLS + "Conference"));
        assertTrue(XsiServer.calls().isEmpty());
    }

    @Test
    public void vodafoneOneKeypadSheetSendsTheTonesToTheCall() {
        brand(BrandsTest.VODAFONE_ONE);
        // The Classmark service is added to the seeded services document before sign-in, so the
        // app reads it with the user's other services.
        XsiServer.merge("user/{u}/services", XsiServer.doc("user/{u}/services")
                .replace("</Services>", "<service><name>Classmark</name></service></Services>"));   // the brand's licence
        MainActivity main = signIn();
        String anna = answered("+31205550101");
        ActiveCallNewActivity screen = openScreen(main);
        screen.findViewById(R.id.activecall_keypad).performClick();
        View sheet = screen.findViewById(R.id.activecall_keypad_sheet);
        waitFor("the keypad sheet", () -> BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED);
        CallsTest.press(screen, R.id.keypad_four_button_frame, R.id.keypad_two_button_frame);
        assertEquals("42", text(sheet.findViewById(R.id.keypad_number_label)));
        // Each key pressed sends its own TransmitDTMF request with that digit. Both requests are
        // awaited because they may reach the server after the presses return.
        waitFor("both tones at the stand-in", () -> XsiServer.requests().contains("PUT " + CALLS + anna + "/TransmitDTMF?playdtmf=4")
                && XsiServer.requests().contains("PUT " + CALLS + anna + "/TransmitDTMF?playdtmf=2"));
    }

    static final String SUPPORT = "support@hv.tele2.nl.example";   // the seed's call center

    /**
     * Depth-first search for the first ListView in v or its descendants. Returns null when there
     * is none, for example for a lone TextView.
     */
    static ListView listIn(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (listIn(((ViewGroup) v).getChildAt(i)) != null)
                return listIn(((ViewGroup) v).getChildAt(i));
        return null;
    }

    /** The app opens this screen itself once calls exist (new mid-call control). */
    ActiveCallNewActivity openScreen(MainActivity main) {
        // The app starts this screen itself once it learns of the calls, so the test waits for
        // that start request and then launches it with startNext.
        waitFor("the in-call screen to be asked for", () -> shadowOf(main).peekNextStartedActivity() != null);
        return (ActiveCallNewActivity) startNext(main);
    }

    /** The contact picker's view, shown in the screen's activecall_view. */
    static View picker(ActiveCallNewActivity screen) {
        // Fails the test unless the fragment in activecall_view is the contact picker.
        CallsTest.press(screen);
        Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.activecall_view);
        assertTrue(f instanceof ActiveCallContactPicker);
        return f.getView();
    }
}
