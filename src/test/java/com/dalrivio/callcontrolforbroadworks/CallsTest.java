/*
 * Robolectric tests that sign in through the base class, drive the keypad, the status sheet and
 * the in-call screen with clicks and touch events, and then check two things: the requests
 * XsiServer records and the call state that Calls builds from XsiServer's events. Calls reach the
 * app through XsiServer.incomingCall and farEnd. The helper answered() wraps both and waits until
 * Calls lists the callId as Active. Each UI step is followed by a waitFor, because requests and
 * events arrive asynchronously. The asserted request paths are built from CALLS, so they depend on
 * USER_ID from the base class.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.XsiServer;

/** Keypad, click-to-dial, call status and the in-call screens, driven by the stand-in's call events. */
public class CallsTest extends SettingsTestBase {

    @Test
    public void keypadBuildsTheNumberCallsItAndTheCallShowsFromItsEvents() {
        MainActivity main = signIn();
        // Suggestions later match typed digits against the local directory, so the test first
        // waits until the database holds at least 100 enterprise users.
        waitFor("the directory", () -> CCBWDatabase.getInstance(main).detailsDao().countUsers("Enterprise") >= 100);
        KeypadActivity keypad = openKeypad(main);
        TextView number = keypad.findViewById(R.id.keypad_number_label);
        // Pressing call with an empty label does not dial; it fills in the last placed number
        // instead.
        press(keypad, R.id.keypad_call);
        assertEquals("+31205550101", text(number));   // nothing typed: the newest placed call of the server's call log

        // A long click on delete clears the whole label, so each block below starts empty; here it
        // removes the redial number.
        keypad.findViewById(R.id.keypad_delete_button).performLongClick();
        press(keypad, R.id.keypad_one_button, R.id.keypad_two_button, R.id.keypad_delete_button);
        assertEquals("1", text(number));
        keypad.findViewById(R.id.keypad_delete_button).performLongClick();
        // A long press on zero enters a plus sign instead of a digit.
        keypad.findViewById(R.id.keypad_zero_button).performLongClick();
        assertEquals("+", text(number));
        // A long press on one replaces the label with the extension rather than appending to the
        // plus: "+" becomes "100", not "+100".
        keypad.findViewById(R.id.keypad_one_button).performLongClick();
        assertEquals("100", text(number));   // the profile's extension

        // Three deletes empty the three-digit extension before 101 is typed, and the suggestion
        // list matches those digits against the directory.
        press(keypad, R.id.keypad_delete_button, R.id.keypad_delete_button, R.id.keypad_delete_button,
                R.id.keypad_one_button, R.id.keypad_zero_button, R.id.keypad_one_button);
        RecyclerView list = keypad.findViewById(R.id.list);
        // Suggestions are filled asynchronously; exactly one row means 101 matched a single
        // directory entry.
        waitFor("a suggestion", () -> list.getChildCount() == 1);
        assertTrue(text(list.getChildAt(0).findViewById(R.id.contact_fragment_row_name)).contains("Anna"));

        ((ClipboardManager) keypad.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("n", "23"));
        // The clipboard is set first and window focus is simulated afterwards, which is when the
        // keypad shows the clip's text on its paste button.
        keypad.onWindowFocusChanged(true);
        assertEquals("23", text(keypad.findViewById(R.id.keypad_paste_button)));
        // Paste appends the clip to what is typed: "101" plus "23" gives "10123".
        press(keypad, R.id.keypad_paste_button);
        assertEquals("10123", text(number));
        // Two deletes drop the pasted "23", so the call goes to 101.
        press(keypad, R.id.keypad_delete_button, R.id.keypad_delete_button, R.id.keypad_call);

        // XsiServer records one call once the New request arrives, and the request's query string
        // carries the typed address.
        waitFor("the call at the stand-in", () -> XsiServer.calls().size() == 1);
        assertTrue(XsiServer.requests().contains("POST /com.broadsoft.xsi-actions/v2.0/user/" + USER_ID + "/calls/New?address=101"));
        // Calls learns of the call only from XsiServer's events, so its count is awaited
        // separately from the request.
        waitFor("the call from its events", () -> Calls.getInstance().getCallCount() == 1);
        assertEquals("Anna Bakker", Calls.getInstance().getActiveCall().remoteParty_name);
        waitFor("the keypad to close", keypad::isFinishing);

        // A second keypad, again with nothing typed, now fills in 101: the redial number follows
        // the call just placed, not the server's call log.
        KeypadActivity again = openKeypad(main);
        press(again, R.id.keypad_call);
        assertEquals("101", text(again.findViewById(R.id.keypad_number_label)));
    }

    @Test
    public void statusSheetShowsTheCallAndTwoCallsOfferTransferNow() {
        MainActivity main = signIn();
        // incomingCall returns the new call's id, and farEnd with "answer" makes the call active;
        // the sheet then shows the remote name and a running m:ss duration.
        String anna = XsiServer.incomingCall("+31205550101", null);
        XsiServer.farEnd(anna, "answer");
        waitFor("the status sheet on the main screen", () -> text(main.findViewById(R.id.activecall_name)).equals("Anna Bakker")
                && text(main.findViewById(R.id.activecall_duration)).matches(".*\\d:\\d\\d.*"));
        assertTrue(main.findViewById(R.id.active_call_status_button).isShown());

        // The keypad has its own status sheet, which is checked the same way as the main screen's.
        KeypadActivity keypad = openKeypad(main);
        waitFor("the status sheet on the keypad", () -> text(keypad.findViewById(R.id.activecall_name)).equals("Anna Bakker")
                && text(keypad.findViewById(R.id.activecall_duration)).matches(".*\\d:\\d\\d.*"));
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.active_call_status_button).getVisibility());

        // A second answered call makes two calls up at once, which is when the app asks whether to
        // transfer now.
        String bram = XsiServer.incomingCall("+31205550102", null);
        XsiServer.farEnd(bram, "answer");
        String question = keypad.getString(R.string.active_call_transfer_now_question);
        waitFor("the transfer prompt", () -> dialog(question) != null);
        // Confirming sends ConsultTransfer with the second call's id in the path and the first
        // call's id at the end.
        dialog(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // XsiServer drops both calls on the transfer, so an empty list means the transfer is done.
        waitFor("the transfer at the stand-in", () -> XsiServer.calls().isEmpty());
        assertTrue(XsiServer.requests().contains("PUT /com.broadsoft.xsi-actions/v2.0/user/" + USER_ID + "/calls/" + bram + "/ConsultTransfer/" + anna));
        // With no calls left, the status sheets on both activities become GONE, not merely
        // INVISIBLE.
        waitFor("the sheets to hide", () -> keypad.findViewById(R.id.active_call_status_button).getVisibility() == View.GONE
                && main.findViewById(R.id.active_call_status_button).getVisibility() == View.GONE);
    }

    /** Without ids, with two calls up, ConsultTransfer transfers the same two calls as the transfer prompt. */
    @Test
    public void consultTransferWithoutIdsTakesTheTwoCalls() {
        signIn();
        String anna = answered("+31205550101");
        String bram = answered("+31205550102");
        // kConsultTransfer is passed with no call ids, so the task must pick the two calls itself.
        new XSIActionsCallsTask().execute(XSIActionsCallsTask.kConsultTransfer);
        waitFor("the transfer at the stand-in", () -> XsiServer.calls().isEmpty());
        // The path has the same shape as the prompt's: the second answered call comes first, the
        // first comes last.
        assertTrue(XsiServer.requests().contains("PUT " + CALLS + bram + "/ConsultTransfer/" + anna));
    }

    @Test
    public void inCallScreenHoldsResumesTransfersMergesAndEnds() {
        MainActivity main = signIn();
        String anna = answered("+31205550101");
        ActiveCallActivity screen = openInCallScreen(main);
        ListView list = screen.findViewById(android.R.id.list);
        // Rows come from Calls, so the wait covers both the row count and the bound remote name.
        waitFor("the call's row", () -> list.getChildCount() == 1 && text(row(list, 0, R.id.activecall_activity_row_name)).equals("Anna Bakker"));
        // The hold/resume button toggles. While the call is held its label reads "Resume" and the
        // duration cell shows the translated "Held" text instead of a time.
        row(list, 0, R.id.activecall_activity_holdresume).performClick();
        waitFor("the call held", () -> text(row(list, 0, R.id.activecall_activity_holdresume)).equals("Resume"));
        assertEquals(Translator.getInstance().getString("Held"), text(row(list, 0, R.id.activecall_activity_duration)));
        // Clicking again resumes the call; of the two requests, only the Hold request is asserted.
        row(list, 0, R.id.activecall_activity_holdresume).performClick();
        waitFor("the call resumed", () -> text(row(list, 0, R.id.activecall_activity_holdresume)).equals("Hold"));
        assertTrue(XsiServer.requests().contains("PUT " + CALLS + anna + "/Hold"));

        String bram = answered("+31205550102");
        waitFor("two rows", () -> list.getChildCount() == 2);
        // With two rows up, transfer joins the calls, both leave XsiServer, and the screen closes.
        press(screen, R.id.active_call_transfer);
        waitFor("the screen to close after the transfer", screen::isFinishing);
        assertTrue(XsiServer.requests().contains("PUT " + CALLS + bram + "/ConsultTransfer/" + anna));
        assertTrue(XsiServer.calls().isEmpty());

        // A fresh pair of answered calls is set up for the merge, because the first screen has
        // already finished.
        answered("+31205550101");
        answered("+31205550102");
        ActiveCallActivity again = openInCallScreen(main);
        ListView rows = again.findViewById(android.R.id.list);
        waitFor("two rows", () -> rows.getChildCount() == 2);
        // Merge posts a Conference request. The screen then shows its status label and hides the
        // transfer button as INVISIBLE, which keeps the button's space in the layout.
        press(again, R.id.active_call_merge);
        waitFor("the conference", () -> again.findViewById(R.id.active_call_status_label).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.active_call_transfer).getVisibility());
        assertTrue(XsiServer.requests().contains("POST " + CALLS + "Conference"));
        // Ending the first row leaves one row, and ending that one empties Calls and closes the
        // screen; exactly two DELETE requests are counted, one per call.
        row(rows, 0, R.id.activecall_activity_endcall).performClick();
        waitFor("one row", () -> rows.getChildCount() == 1);
        row(rows, 0, R.id.activecall_activity_endcall).performClick();
        waitFor("the screen to close when no call is left", again::isFinishing);
        assertEquals(2, XsiServer.requests().stream().filter(r -> r.startsWith("DELETE " + CALLS)).count());
    }

    @Test
    public void keypadDuringACallSendsTonesAndTransfersBlindOrByIntroduction() {
        MainActivity main = signIn();
        String anna = answered("+31205550101");
        KeypadActivity keypad = openKeypad(main);
        // Both transfer buttons show only while a call is up.
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.keypad_transfer_direct).getVisibility());
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.keypad_transfer_introduction).getVisibility());
        // Each key pressed during a call is sent as its own DTMF request and also shown in the
        // label; "#" travels URL-encoded as %23.
        press(keypad, R.id.keypad_one_button, R.id.keypad_hash_button);
        waitFor("the tones", () -> XsiServer.requests().contains("PUT " + CALLS + anna + "/TransmitDTMF?playdtmf=%23")
                && XsiServer.requests().contains("PUT " + CALLS + anna + "/TransmitDTMF?playdtmf=1"));
        assertEquals("1#", text(keypad.findViewById(R.id.keypad_number_label)));

        // The long click clears the "1#" left over from the tones before the transfer target is
        // typed.
        keypad.findViewById(R.id.keypad_delete_button).performLongClick();
        // Direct transfer sends BlindTransfer with the typed address and closes the keypad, after
        // which XsiServer holds no calls.
        press(keypad, R.id.keypad_one_button, R.id.keypad_zero_button, R.id.keypad_three_button, R.id.keypad_transfer_direct);
        waitFor("the keypad to close after the transfer", keypad::isFinishing);
        assertTrue(XsiServer.requests().contains("PUT " + CALLS + anna + "/BlindTransfer?address=103"));
        assertTrue(XsiServer.calls().isEmpty());

        String bram = answered("+31205550102");
        KeypadActivity again = openKeypad(main);
        // Introduction places a new call to 101, stores 101 as the last consulted transfer number
        // and puts the existing call on hold.
        press(again, R.id.keypad_one_button, R.id.keypad_zero_button, R.id.keypad_one_button, R.id.keypad_transfer_introduction);
        waitFor("the keypad to close after the introduction call", again::isFinishing);
        assertTrue(XsiServer.requests().contains("POST " + CALLS + "New?address=101"));
        assertEquals("101", Preferences.getInstance().getLastConsultedTransferToNumber());
        // Each XsiServer.calls entry is comma-separated with the id first, then role and state;
        // entry 0 is the held call and entry 1 is the new introduction call.
        assertTrue(XsiServer.calls().get(0).startsWith(bram + ",Terminator,Held"));
        String introduced = XsiServer.calls().get(1).split(",")[0];
        // Once the introduced party answers, two calls are up and the same transfer prompt
        // appears; confirming it transfers the introduced call to the held one.
        XsiServer.farEnd(introduced, "answer");
        String question = main.getString(R.string.active_call_transfer_now_question);
        waitFor("the transfer prompt", () -> dialog(question) != null);
        dialog(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the introduced transfer", () -> XsiServer.calls().isEmpty());
        assertTrue(XsiServer.requests().contains("PUT " + CALLS + introduced + "/ConsultTransfer/" + bram));
    }

    @Test
    public void callThroughFetchesAnImrnAndDialsItNatively() {
        brand(BrandsTest.CCBW);   // the brand that offers call-through
        MainActivity main = launch(MainActivity.class);
        // The brand's provider list loads asynchronously, and the account screen needs all three
        // providers before one can be picked.
        waitFor("the provider list", () -> BroadworksSettings.getInstance().mCCBWServiceProviders.size() == 3);
        Activity account = startNext(main);
        account.findViewById(R.id.account_serviceprovider_button).performClick();
        ListView providers = startNext(account).findViewById(android.R.id.list);
        // The provider is picked from the list, and the account screen is resumed so the choice is
        // applied before sign-in.
        click(providers, positionShowing(providers, "Provider T (SE)"));
        resume(account);
        signIn(main, account, USER);
        // CALL_PHONE is granted so the native dial that ends this test can start.
        app().grantPermissions(Manifest.permission.CALL_PHONE);
        Activity settings = open(main, settings(main), "App settings");
        // The third entry of the app settings list selects call-through, which the assertion
        // confirms through Preferences.
        click(settings.findViewById(android.R.id.list), 2);
        assertEquals(Preferences.kDialMethod_Callthrough, Preferences.getInstance().getDialMethod());
        // This identity is sent as the callingPartyAddress of the imrn request, with "+" encoded
        // as %2B.
        typeEnter(settings, R.id.setting_callthrough_identity, "+31612340100");
        settings.finish();
        resume(main);
        // A dialer activity with an ACTION_CALL filter for tel: URIs is registered, so the app's
        // native call intent resolves to something.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Call");
        IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        calls.addDataScheme("tel");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(dialer, calls);

        KeypadActivity keypad = openKeypad(main);
        // With call-through, dialing 102 first posts an imrn request; the number that request
        // returns is then dialed natively.
        press(keypad, R.id.keypad_one_button, R.id.keypad_zero_button, R.id.keypad_two_button, R.id.keypad_call);
        waitFor("the keypad to close", keypad::isFinishing);
        assertTrue(XsiServer.requests().contains("POST " + CALLS + "imrn?calledPartyAddress=102&callingPartyAddress=%2B31612340100"));
        Intent dial = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The tel: URI must carry the number returned by imrn, and the pattern accepts any two
        // final digits; no calls/New request may appear.
        assertTrue(dial.getData().toString(), dial.getData().toString().matches("tel:\\+312055590\\d\\d"));
        assertTrue(XsiServer.requests().stream().noneMatch(r -> r.contains("/calls/New")));
    }

    /**
     * Path prefix of every call request the assertions check; USER_ID is the signed-in user from
     * the base class.
     */
    static final String CALLS = "/com.broadsoft.xsi-actions/v2.0/user/" + USER_ID + "/calls/";

    /** TDCA's recording controls: each touch of the status sheet's button sends one command, and the in-call screen has the button on the call's row. */
    @Test
    public void tdcaRecordingButtonsSendOneCommandATouch() {
        brand(BrandsTest.TDCA);
        // merge adds a call-recording service document with recordingMode "always", which makes
        // the recording button appear during a call.
        XsiServer.merge("user/{u}/services/callrecording", "<CallRecording><recordingMode>always</recordingMode></CallRecording>");
        MainActivity main = signIn(USER_ID);
        String anna = answered("+31205550101");
        View button = main.findViewById(R.id.activecall_callrecording);
        waitFor("the recording button", button::isShown);
        // Only ACTION_DOWN is dispatched, as in openInCallScreen, and this one event counts as a
        // single touch.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // allowedRecordingControls names the next allowed action: "resume" after a pause and
        // "pause" after a resume.
        waitFor("the recording paused", () -> "resume".equals(Calls.getInstance().getActiveCall().allowedRecordingControls));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor("the recording resumed", () -> "pause".equals(Calls.getInstance().getActiveCall().allowedRecordingControls));
        // Late requests get time to arrive first, so the count of exactly one ResumeRecording
        // would also catch a repeated send.
        settle();
        assertEquals(1, count("PUT", "/calls/" + anna + "/ResumeRecording"));

        ActiveCallActivity screen = openInCallScreen(main);
        ListView calls = screen.findViewById(android.R.id.list);
        waitFor("the call's row", () -> calls.getChildCount() == 1);
        View rowButton = row(calls, 0, R.id.activecall_callrecording);
        assertEquals(View.VISIBLE, rowButton.getVisibility());
        rowButton.performClick();
        // The row's click is the second pause for this call, so the PauseRecording count reaches
        // 2, not 1.
        waitFor("paused from the row", () -> count("PUT", "/calls/" + anna + "/PauseRecording") == 2);
    }

    /** A call from number that the far end's user answers; returns its callId once the app knows it. */
    static String answered(String number) {
        // incomingCall creates the call on XsiServer and returns its id, and farEnd answers it
        // there.
        String id = XsiServer.incomingCall(number, null);
        XsiServer.farEnd(id, "answer");
        // The answer on XsiServer alone does not mean the app has handled the event, so the wait
        // matches the callId in Calls with state "Active".
        waitFor("call " + id + " in the app", () -> Calls.getInstance().calls.values().stream().anyMatch(c -> c.callId.equals(id) && c.state.equals("Active")));
        return id;
    }

    /** Touches the status sheet on the main screen, which opens this brand's in-call screen. */
    ActiveCallActivity openInCallScreen(MainActivity main) {
        // The sheet appears only once Calls has a call, so the helper waits until it is shown
        // before touching it with a bare ACTION_DOWN.
        View sheet = main.findViewById(R.id.active_call_status_button);
        waitFor("the status sheet", sheet::isShown);
        sheet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        return (ActiveCallActivity) startNext(main);
    }

    /**
     * position is an index among the list's current child views, not an adapter position.
     */
    static View row(ListView list, int position, int id) {
        return list.getChildAt(position).findViewById(id);
    }

    private KeypadActivity openKeypad(MainActivity main) {
        // The floating action button opens the keypad, which startNext returns as the next started
        // activity.
        main.findViewById(R.id.fab).performClick();
        return (KeypadActivity) startNext(main);
    }

    /** The showing (appcompat) alert dialog with this message, or null. */
    static AlertDialog dialog(String message) {
        // getShownDialogs may also hold dialogs that are no longer showing, hence the isShowing
        // check; custom dialogs may lack a message view, so that view is checked for null first.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && d.findViewById(android.R.id.message) != null
                    && message.equals(text(d.findViewById(android.R.id.message))))
                return (AlertDialog) d;
        return null;
    }

    /**
     * Clicks the views in the given order.
     */
    static void press(android.app.Activity activity, int... ids) {
        for (int id : ids)
            activity.findViewById(id).performClick();
        // The condition is true at once; this waitFor is used only for its run of the main looper,
        // so work posted by the clicks is done before the caller's next line.
        waitFor("the main looper", () -> true);
    }
}
