/*
 * Shows the user's current call or two calls and lets them hold, resume, swap, merge, transfer,
 * add a call, hang up, send keypad digits and pick an ACD disposition code. While the activity is
 * resumed, a one-second Timer copies the call list from the Calls singleton into mCalls, redraws
 * either a single line or two lines, and recomputes which buttons are enabled. A broadcast
 * receiver registered for the same period shows error snackbars and closes the screen when a call
 * update leaves no calls. Button actions send commands through
 * BroadWorks.getInstance().CallCommand, and most callbacks only log or show a snackbar, so the
 * screen catches up on the next timer tick. active_call_index picks which of the two calls the
 * keypad, add, blind transfer and hang-up act on.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.ACDCallDispostionCodes;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActiveCallNewActivity extends CCBWActivity
{
    private static final String TAG = "ccbw.ActiveCallNewActivity";

    /**
     * Values assigned to ActiveCallContactPicker.mode when the add-call or blind-transfer picker
     * is opened from button_click.
     */
    public static int PickerModeAddCall = 1;
    public static int PickerModeTransfer = 2;
    public static int PickerModeBlindTransfer = 3;
    public static int PickerModeKeypad = 4;

    TextView activecall_status;
    TextView activecall_error;

    LinearLayout lines;
    LinearLayout line;

    ImageView activecall_icon;
    ImageView activecall_line1_icon;
    ImageView activecall_line2_icon;

    TextView activecall_name;
    TextView activecall_line1_name;
    TextView activecall_line2_name;

    TextView activecall_duration;
    TextView activecall_line1_duration;
    TextView activecall_line2_duration;

    AppCompatButton activecall_transfer;
    AppCompatButton activecall_keypad;
    AppCompatButton activecall_add;
    AppCompatButton activecall_merge;
    AppCompatButton activecall_swap;
    ImageButton activecall_hangup;

    AppCompatButton activecall_dispositioncode;
    TextView settings_acd_disposition_code;

    /**
     * Created in onResume and cancelled and set back to null in onPause; null means no timer is
     * running, which keeps onResume from scheduling a second one.
     */
    Timer mUpdateDurationsTimer = null;
    /**
     * Error snackbars in updateReceiver are shown only while this is null.
     */
    ProgressDialog mProgressDialog = null;
    /**
     * Snapshot replaced on every updateCalls tick; index 0 and 1 map to line one and line two. It
     * starts empty, so the setButtonAvailability call in onResume changes nothing before the first
     * tick.
     */
    List<Call> mCalls = new ArrayList<Call>();

    /**
     * Code shown for a single ACD call: taken from XSIEvents for the callId, else the default of
     * the ACD user's code set, and overwritten by a pick in the popup menu.
     */
    String disposition_code = null;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate()");
        // The theme is set before setContentView so the layout inflates with PickerTheme.
        setTheme(R.style.PickerTheme);

        setContentView(R.layout.activecall);

        ActionBar actionBar = getSupportActionBar();
        // The action bar stays hidden; updateCalls still sets its title during a conference.
        actionBar.hide();

        activecall_status = (TextView) findViewById(R.id.activecall_status);
        activecall_error = (TextView) findViewById(R.id.activecall_error);
        activecall_error.setVisibility(View.GONE);

        lines = (LinearLayout) findViewById(R.id.lines);
        line = (LinearLayout) findViewById(R.id.line);

        activecall_icon = (ImageView) findViewById(R.id.activecall_icon);
        activecall_line1_icon = (ImageView) findViewById(R.id.activecall_line1_icon);
        activecall_line2_icon = (ImageView) findViewById(R.id.activecall_line2_icon);

        activecall_name = (TextView) findViewById(R.id.activecall_name);
        activecall_line1_name = (TextView) findViewById(R.id.activecall_line1_name);
        activecall_line2_name = (TextView) findViewById(R.id.activecall_line2_name);

        activecall_duration = (TextView) findViewById(R.id.activecall_duration);
        activecall_line1_duration = (TextView) findViewById(R.id.activecall_line1_duration);
        activecall_line2_duration = (TextView) findViewById(R.id.activecall_line2_duration);

        activecall_transfer = (AppCompatButton) findViewById(R.id.activecall_transfer);
        activecall_keypad = (AppCompatButton) findViewById(R.id.activecall_keypad);
        activecall_add = (AppCompatButton) findViewById(R.id.activecall_add);
        activecall_merge = (AppCompatButton) findViewById(R.id.activecall_merge);
        activecall_swap = (AppCompatButton) findViewById(R.id.activecall_swap);
        activecall_hangup = (ImageButton) findViewById(R.id.activecall_hangup);
        activecall_dispositioncode = (AppCompatButton) findViewById(R.id.activecall_dispositioncode);

        settings_acd_disposition_code = (TextView) findViewById(R.id.settings_acd_disposition_code);

        // Starts on the first call, so keypad digits, add and hang-up target mCalls.get(0) until a
        // line is tapped.
        active_call_index = 0;

        // Must run after setContentView, because it looks up the keypad views in the inflated
        // layout.
        prepare_keypad();
    }

    /**
     * Wires every keypad key, the delete key and the call key to keypad_click, shows the digits
     * typed so far, and attaches a hidden BottomSheetBehavior to the keypad sheet.
     */
    void prepare_keypad()
    {
        // android.R.id.content is the root that holds the inflated layout, so all keypad ids are
        // searched under it.
        View v = findViewById(android.R.id.content);

        // Numbers
        setButtonOnClickListener(v, R.id.keypad_one_button_frame);
        setButtonOnClickListener(v, R.id.keypad_two_button_frame);
        setButtonOnClickListener(v, R.id.keypad_three_button_frame);
        setButtonOnClickListener(v, R.id.keypad_four_button_frame);
        setButtonOnClickListener(v, R.id.keypad_five_button_frame);
        setButtonOnClickListener(v, R.id.keypad_six_button_frame);
        setButtonOnClickListener(v, R.id.keypad_seven_button_frame);
        setButtonOnClickListener(v, R.id.keypad_eight_button_frame);
        setButtonOnClickListener(v, R.id.keypad_nine_button_frame);
        setButtonOnClickListener(v, R.id.keypad_star_button);
        setButtonOnClickListener(v, R.id.keypad_zero_button_frame);
        setButtonOnClickListener(v, R.id.keypad_hash_button);

        // Keypad Accessories
        setButtonOnClickListener(v, R.id.keypad_delete_button);

        // Keypad Call
        setButtonOnClickListener(v, R.id.keypad_call);

        keypad_number_label = (TextView) findViewById(R.id.keypad_number_label);
        // The label is optional; when the layout lacks it the typed digits are still kept in
        // mNumber.
        if (keypad_number_label != null)
        {
            keypad_number_label.setText(mNumber);
        }

        activecall_keypad_sheet = findViewById(R.id.activecall_keypad_sheet);

        // If the sheet is missing, the behavior stays null and the keypad button in button_click
        // does nothing.
        if (activecall_keypad_sheet != null)
        {
            activecall_keypad_SheetBehavior = BottomSheetBehavior.from(activecall_keypad_sheet);
            // Starting hidden means the keypad only appears when the keypad button expands it.
            activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            activecall_keypad_SheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState)
                {
                    // A collapsed state is turned straight into hidden, so the sheet is either
                    // fully open or gone: dragging it down past its peek height dismisses it.
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    {
                        Log.d(TAG,"onStateChanged(), newState: STATE_COLLAPSED ("+newState+")");
                        activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                    else if (newState == BottomSheetBehavior.STATE_DRAGGING)
                    {
                        Log.d(TAG,"onStateChanged(), newState: STATE_DRAGGING ("+newState+")");
                    }
                    else if (newState == BottomSheetBehavior.STATE_EXPANDED)
                    {
                        Log.d(TAG,"onStateChanged(), newState: STATE_EXPANDED ("+newState+")");
                    }
                    else if (newState == BottomSheetBehavior.STATE_HIDDEN)
                    {
                        Log.d(TAG,"onStateChanged(), newState: STATE_HIDDEN ("+newState+")");
                    }
                    else if (newState == BottomSheetBehavior.STATE_SETTLING)
                    {
                        Log.d(TAG,"onStateChanged(), newState: STATE_SETTLING ("+newState+")");
                    }
                    else
                    {
                        Log.d(TAG,"onStateChanged(), newState: " + newState);
                    }
                }

                // Required by the abstract callback; slide progress is not used.
                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }
    }

    private LinearLayout activecall_keypad_sheet;
    /**
     * Null when the layout has no keypad sheet.
     */
    BottomSheetBehavior activecall_keypad_SheetBehavior;

    /**
     * Finds the view by id under parent and attaches keypad_click to a Button, ImageButton or
     * FrameLayout; views of any other type get no listener and no log, while a missing id is
     * logged. ImageButton needs its own branch because it is not a Button subclass.
     */
    void setButtonOnClickListener(View parent,@IdRes int id)
    {
        if (parent != null)
        {
            View view = parent.findViewById(id);
            if (view != null)
            {
                if (view instanceof Button)
                {
                    ((Button)view).setOnClickListener(this::keypad_click);
                }
                else if (view instanceof ImageButton)
                {
                    ((ImageButton)view).setOnClickListener(this::keypad_click);
                }
                else if (view instanceof FrameLayout)
                {
                    ((FrameLayout)view).setOnClickListener(this::keypad_click);
                }
            }
            else
            {
                Log.e(TAG,"setButtonOnClickListener() - could not find id "+id);
            }
        }
    }

    private TextView keypad_number_label;
    /**
     * Digits typed on the keypad; it is both the number dialled by the call key and the label
     * text, and dialling does not clear it.
     */
    public String mNumber = "";
    /**
     * Turns a key press, from either the button or its surrounding frame, into one DTMF character
     * appended to mNumber; delete trims the last character and the call key dials. The label is
     * then refreshed, and when a character was produced and a Preferences flag is set, it is also
     * sent as TransmitDTMF on the selected call.
     */
    public void keypad_click(View view)
    {
        // Stays empty for delete, call and unknown views, which keeps the DTMF send at the end
        // from running for them.
        String dtmf = "";
        if ((view.getId() == R.id.keypad_one_button) || (view.getId() == R.id.keypad_one_button_frame))
        {
            Log.d(TAG,"keypad_click(), keypad_one_button");
            dtmf = "1";
            mNumber += dtmf;
        }
        else if (view.getId() == R.id.keypad_two_button || (view.getId() == R.id.keypad_two_button_frame))
        {
            Log.d(TAG,"keypad_click(), keypad_two_button");
            dtmf = "2";
            mNumber += dtmf;
        }
        else if (view.getId() == R.id.keypad_three_button || (view.getId() == R.id.keypad_three_button_frame))
        {
            Log.d(TAG,"keypad_click(), keypad_three_button");
            dtmf = "3";
            mNumber += dtmf;
        }
        else if (view.getId() == R.id.keypad_four_button || (view.getId() == R.id.keypad_four_button_frame))
        {
            Log.d(TAG,"keypad_click(), keypad_four_button");
            dtmf = "4";
            mNumber += dtmf;
        }
        else if (view.getId() == R.id.keypad_five_button || (view.getId() == R.id.keypad_five_button_frame))
        {
            Log.d(TAG,"keypad_click(), keypad_five_button");
            dtmf = "5";
            mNumber += dtmf;
        }
        else if (view.getId() == R.id.keypad_six_button || (view.getId() == R.id.keypad_six_button_frame))
        {
            Log.d(TAG,"keypad_click(), keypad_six_button");
            dtmf = "6";
            mNumber += dtmf;
        }
        else if (view.getId() == R.id.keypad_seven_button || (view.getId() == R.id.keypad_seven_button_frame))
        {
            Log.d(TAG,"keypad_click(), keypad_seven_button");
            dtmf = "7";
            mNumber += dtmf;
        }
        else if (view.getId() == R.id.keypad_eight_button || (view.getId() == R.id.keypad_eight_button_frame))
        {
            Log.d(TAG,"keypad_click(), keypad_eight_button");
            dtmf = "8";
            mNumber += dtmf;
        }
        else if (view.getId() == R.id.keypad_nine_button || (view.getId() == R.id.keypad_nine_button_frame))
        {
            Log.d(TAG,"keypad_click(), keypad_nine_button");
            dtmf = "9";
            mNumber += dtmf;
        }
        else if (view.getId() == R.id.keypad_zero_button || (view.getId() == R.id.keypad_zero_button_frame))
        {
            Log.d(TAG,"keypad_click(), keypad_zero_button || view.getId() == R.id.keypad_one_button_frame");
            dtmf = "0";
            mNumber += dtmf;
        }
        else if (view.getId() == R.id.keypad_star_button)
        {
            Log.d(TAG,"keypad_click(), keypad_star_button");
            dtmf = "*";
            mNumber += dtmf;
        }
        else if (view.getId() == R.id.keypad_hash_button || (view.getId() == R.id.keypad_one_button_frame))
        {
            Log.d(TAG,"keypad_click(), keypad_hash_button");
            dtmf = "#";
            mNumber += dtmf;
        }
        else if (view.getId() == R.id.keypad_delete_button || (view.getId() == R.id.keypad_one_button_frame))
        {
            Log.d(TAG,"keypad_click(), keypad_delete_button");
            // Deleting from an empty number does nothing; from "123" it leaves "12".
            if (mNumber.length()>0)
            {
                mNumber = mNumber.substring(0,mNumber.length()-1);
            }
        }
        else if (view.getId() == R.id.keypad_call)
        {
            Log.d(TAG,"keypad_click(), keypad_call");

            // Dialling is allowed only while fewer than two calls exist, matching the two-line
            // layout; with two calls the call key only refreshes the label.
            if (mCalls.size()<2)
            {
                if ((mNumber != null) && (mNumber.length()>0))
                {
                    Log.d(TAG, "keypad_click(), calling " + mNumber);
                    // After placing the call the number is stored as the last called number and
                    // the keypad sheet is hidden.
                    Calls.getInstance().call(mNumber, this);

                    Preferences.getInstance().setLastCalledNumber(mNumber);

                    activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                else
                {
                    // With nothing typed, the first press fills in the last called number instead
                    // of dialling, so a second press redials it.
                    mNumber = Preferences.getInstance().getLastCalledNumber();
                }
            }

        }
        else
        {
            Log.d(TAG,"button_click(), unregistered button, id: "+view.getId()+", tag: "+view.getTag());
        }

        // A separate local is needed because dtmf is reassigned above and so cannot be captured by
        // the anonymous callback.
        String finalDtmf = dtmf;
        if (keypad_number_label != null)
        {
            keypad_number_label.setText(mNumber);
        }

        // Without the Preferences flag, digits only build up mNumber and nothing is sent to the
        // call.
        if ((finalDtmf.length() > 0) && Preferences.getInstance().isVodafoneOne())
        {
            // The DTMF goes to the call chosen by active_call_index, 0 unless line two was tapped.
            Call call = mCalls.get(active_call_index);
            if (call != null)
            {
                BroadWorks.getInstance().CallCommand("TransmitDTMF", call.userId, call.callId, finalDtmf, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String result)
                    {
                        Log.d(TAG,"keypad_click(), dtmf: "+finalDtmf+", result:" + result+", mCalls.size(): "+mCalls.size());

                        // With two calls the typed digits are cleared after each DTMF result so
                        // the label does not pile up. The main-looper Handler delays the label
                        // refresh by 300 ms, and runOnUiThread then runs at once because that code
                        // is already on the main thread.
                        if (mCalls.size()>1)
                        {
                            mNumber = "";

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            keypad_number_label.setText(mNumber);
                                            Log.d(TAG,"keypad_click(), mNumber is now "+mNumber);
                                        }
                                    });
                                }
                            }, 300L);
                        }
                    }
                });
            }
        }
    }

    /**
     * Either 0 or 1: set by tapping line one or line two and forced back to 0 whenever only one
     * call is left.
     */
    int active_call_index;

    /**
     * Puts the drawable above the label text and sets the string resource. Callers pass mutate()d
     * drawables so the tint later set by setEnabled stays on this button and does not spread to
     * other users of the same drawable resource.
     */
    void setButton(AppCompatButton button,Drawable drawable,@StringRes int resourceid)
    {
        if (drawable != null)
        {
            button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
        else
        {
            Log.d(TAG,"drawable is null");
        }
        button.setText(resourceid);
        button.setTag(0);
    }

    /**
     * Tints the top drawable (index 1 of left, top, right, bottom) black when enabled or light
     * gray when disabled, puts the four drawables back on the button, then toggles whether it can
     * be clicked.
     */
    void setEnabled(AppCompatButton button,boolean enabled)
    {
        Drawable[] drawables = button.getCompoundDrawables();
        if ((drawables != null) && (drawables.length==4))
        {
            if (enabled)
            {
                 drawables[1].setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            }
            else
            {
                drawables[1].setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            }
            button.setCompoundDrawables(drawables[0],drawables[1],drawables[2],drawables[3]);
        }
        button.setEnabled(enabled);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d(TAG,"onResume()");

        // One receiver handles all three actions; it is registered here and unregistered in
        // onPause, so it only hears broadcasts while the screen is in front, and the two calls
        // must stay paired.
        IntentFilter filter = new IntentFilter("BroadcastFromCalls");
        filter.addAction("BroadcastFromXSIActions");
        filter.addAction("BroadcastFromXSIEvents");
        registerReceiver(updateReceiver, filter);

        // Uses the mCalls snapshot from before the pause, since the first timer tick has not run
        // yet.
        setButtonAvailability();

        if (mUpdateDurationsTimer == null)
        {
            mUpdateDurationsTimer = new Timer();
            // Zero delay and a 1000 ms period give an immediate refresh and then one per second;
            // TimerTask runs on the Timer's own thread, so the work is posted to the UI thread
            // before touching views.
            mUpdateDurationsTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            // update the durations
                            updateCalls();
                        }
                    });
                }
            }, 0, 1000);
        }
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG,"onPause()");

        // Matches the registerReceiver in onResume.
        unregisterReceiver(updateReceiver);

        if (mUpdateDurationsTimer != null)
        {
            // A cancelled Timer cannot be scheduled again, so it is dropped and onResume builds a
            // fresh one.
            mUpdateDurationsTimer.cancel();
            mUpdateDurationsTimer = null;
        }
    }

    /**
     * Reads the error, action, EventType and userId extras of each broadcast; errors may arrive on
     * any of the three actions, while closing the screen only happens on XSI events.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String error = intent.getStringExtra("error");
            String action = intent.getAction();
            String event = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");

            // Null, empty and "OK" errors count as success and show nothing; any other text
            // becomes a long snackbar.
            if (error != null && error.length()>0)
            {
                if (!error.equals("OK")) {
                    Log.d(TAG, "updateReceiver, "+action+", event: "+event+", userId: "+userId+", error: "+error);
                    View view = findViewById(android.R.id.content);
                    if (view != null)
                    {
                        if (mProgressDialog == null)
                        {
                            Snackbar.make(view, error, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            }

            if ("BroadcastFromXSIEvents".equals(action))
            {
                Log.d(TAG, "updateReceiver, "+action+", event: "+event+", userId: "+userId+", error: "+error+", Calls: "+Calls.getInstance().getCallCount());

                // A callUpdate event that leaves the Calls singleton with zero calls closes the
                // screen; every other event is only logged.
                if (("kEventType_callUpdate".equals(event) && (Calls.getInstance().getCallCount() == 0)))
                {
                    finish();
                }
            }
        }
    };

    /**
     * Runs each second: takes a fresh snapshot, updates the buttons, then lays out one or two
     * lines; a null or empty list finishes the activity.
     */
    void updateCalls()
    {
        mCalls = Calls.getInstance().getCalls();

        setButtonAvailability();

        if (mCalls != null && mCalls.size()>0)
        {
            // is it conference?
            if (XSIEvents.getInstance(this).mInConference)
            {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setTitle(R.string.active_call_in_conference);
            }

            // With two or more calls only the first two are shown, and the selected one is drawn
            // black; with active_call_index 1, line two is black and line one light gray.
            if (mCalls.size() > 1)
            {
                line.setVisibility(View.GONE);
                lines.setVisibility(View.VISIBLE);

                update_line(mCalls.get(0), activecall_line1_icon, activecall_line1_name, activecall_line1_duration, (active_call_index == 0));
                update_line(mCalls.get(1), activecall_line2_icon, activecall_line2_name, activecall_line2_duration, (active_call_index == 1));
            }
            else
            {
                // Reset so that, after line two's call ends, later get(active_call_index) calls
                // stay inside the one-element list.
                active_call_index = 0;

                // check if acdDispositionCodes
                if (mCalls.get(0).acdCallInfo_acdUserId != null)
                {
                    ACDCallDispostionCodes callDispostionCode = BroadWorks.getInstance().mACDCallDispostionCodes.get(mCalls.get(0).acdCallInfo_acdUserId);

                    // A code stored in XSIEvents for this callId replaces the current value on
                    // every tick; the code set's default is used only while no code has been set
                    // yet.
                    if (XSIEvents.getInstance(mContext).mCallCenterDispositionCodes.get(mCalls.get(0).callId) != null)
                    {
                        disposition_code = XSIEvents.getInstance(mContext).mCallCenterDispositionCodes.get(mCalls.get(0).callId);
                    }

                    if (disposition_code == null && callDispostionCode != null)
                    {
                        disposition_code = callDispostionCode.defaultDispositionCode();
                    }
                }

                line.setVisibility(View.VISIBLE);
                lines.setVisibility(View.GONE);

                update_line(mCalls.get(0), activecall_icon, activecall_name, activecall_duration, true);
            }
        }
        else
        {
            finish();
        }
    }
    /**
     * Fills one row from a call: icon, display name and either the running duration or the call
     * state, all drawn black when active and light gray otherwise; null views are skipped.
     */
    void update_line(Call call, ImageView callicon, TextView textview, TextView duration_view,boolean active)
    {
        if (call != null)
        {
            if (callicon != null)
            {
                // The mobile icon marks calls whose userId equals the mobile username in
                // Preferences; all others get the generic call icon.
                if (call.userId.equals(Preferences.getInstance().getMobileUsername()))
                {
                    callicon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mobile));
                }
                else
                {
                    callicon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_call_white_24dp));
                }
                callicon.setColorFilter(active?Color.BLACK:Color.LTGRAY);
            }

            if (textview != null)
            {
                // The remote name falls back to the remote address when empty, and a Click-to-Dial
                // personality replaces it with the translated label.
                String name = call.remoteParty_name;
                if ((name == null) || (name.length() == 0))
                {
                    name = call.remoteParty_address;
                }

                if (call.personality != null && (call.personality.equals("Click-to-Dial")))
                {
                    name = Translator.getInstance().getString("Click-to-Dial");
                }

                // An ACD or hunt-group call gets a "\nvia" line with the display name from the
                // local database, so a call from Alice through a group named Sales reads
                // "Alice\nvia Sales".
                if (call.acdCallInfo_acdUserId != null)
                {
                    textview.setText(name+"\nvia "+ ContactUtil.getInstance().findContactName(this,call.acdCallInfo_acdUserId));
                    name = name+"\nvia "+CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(call.acdCallInfo_acdUserId);
                }

                if (call.huntGroupUserId != null)
                {
                    name = name+"\nvia "+CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(call.huntGroupUserId);
                }

                textview.setText(name);
                textview.setTextColor(active?Color.BLACK:Color.LTGRAY);
            }

            if (duration_view != null)
            {
                // Only an Active call shows elapsed time since startTime, refreshed each tick; any
                // other state shows its translated name, such as the text for "Held".
                if (call.state.equals("Active"))
                {
                    duration_view.setText(DateTimeUtils.calculateCallDurationFrom(call.startTime));
                }
                else
                {
                    duration_view.setText(Translator.getInstance().getString(call.state));
                }

                duration_view.setTextColor(active?Color.BLACK:Color.LTGRAY);
            }
        }
    }

     /**
      * Sets button states for three cases: conference, two calls, or one call; with no calls
      * nothing is changed.
      */
     void setButtonAvailability()
    {
        if ((mCalls != null) && (mCalls.size()>0))
        {
            // The status text is visible only during a conference.
            activecall_status.setVisibility(View.INVISIBLE);
            // In a conference only the keypad stays usable among the call controls, and the
            // disposition button is hidden.
            if (XSIEvents.getInstance(this).mInConference)
            {
                activecall_status.setVisibility(View.VISIBLE);
                setEnabled(activecall_transfer, false);
                setEnabled(activecall_keypad, true);
                setEnabled(activecall_add, false);
                setEnabled(activecall_merge, false);
                setEnabled(activecall_swap, false);

                activecall_dispositioncode.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Two calls: the middle button becomes swap, merge and consulted transfer are
                // enabled, and add is disabled because no third line can be shown. Because this
                // runs every tick, a swap button disabled while a command is pending is re-enabled
                // within about a second.
                if (mCalls.size() > 1)
                {
                    setButton(activecall_swap, getResources().getDrawable(R.drawable.activecall_swap).mutate(), R.string.activecall_swap);
                    setEnabled(activecall_swap, true);
                    setEnabled(activecall_merge, true);
                    setEnabled(activecall_add, false);
                    setEnabled(activecall_keypad, true);
                    activecall_transfer.setText(R.string.activecall_consultedtransfer);
                    setEnabled(activecall_transfer, true);

                    activecall_dispositioncode.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // One call: transfer becomes a blind transfer to someone picked from the
                    // contact picker.
                    activecall_transfer.setText(R.string.activecall_blindtransfer);

                    ACDCallDispostionCodes callDispostionCode = null;
                    if (mCalls.get(0).acdCallInfo_acdUserId != null)
                    {
                        callDispostionCode = BroadWorks.getInstance().mACDCallDispostionCodes.get(mCalls.get(0).acdCallInfo_acdUserId);
                    }

                    setEnabled(activecall_merge, false);

                    // The disposition button shows only when one of the two Preferences flags is
                    // set, the "Call Center - Premium" service is assigned, and the ACD user's
                    // code set exists with enableCallDispositionCodes true; otherwise the button
                    // and its label are hidden.
                    if (!(((Preferences.getInstance().isVodafoneOne() || Preferences.getInstance().isCCBW())
                         && BroadworksSettings.getInstance().isAssigned("Call Center - Premium")) && (callDispostionCode!=null && callDispostionCode.enableCallDispositionCodes)))
                    {
                        activecall_dispositioncode.setVisibility(View.INVISIBLE);
                        settings_acd_disposition_code.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        activecall_dispositioncode.setVisibility(View.VISIBLE);
                        if (disposition_code != null)
                        {
                            settings_acd_disposition_code.setVisibility(View.VISIBLE);
                            // Shows the description of the current code, looked up in the same
                            // code set that made the button visible.
                            settings_acd_disposition_code.setText(getString(R.string.settings_acd_disposition_code) + ": "+callDispostionCode.descriptionFor(disposition_code));
                        }
                        else
                        {
                            settings_acd_disposition_code.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Without either Preferences flag, transfer, add and keypad are always
                    // enabled; with a flag they follow the hold state below, off while Held and on
                    // otherwise.
                    if (!(Preferences.getInstance().isVodafoneOne() || Preferences.getInstance().isCCBW()))
                    {
                        setEnabled(activecall_transfer, true);
                        setEnabled(activecall_add, true);
                        setEnabled(activecall_keypad, true);
                    }


                    // A held call turns the middle button into resume; any other state turns it
                    // into hold.
                    if ("Held".equals(mCalls.get(0).state))
                    {
                        setButton(activecall_swap, getResources().getDrawable(R.drawable.activecall_resume).mutate(), R.string.activecall_resume);
                        if (Preferences.getInstance().isVodafoneOne() || Preferences.getInstance().isCCBW())
                        {
                            setEnabled(activecall_transfer, false);
                            setEnabled(activecall_add, false);
                            setEnabled(activecall_keypad, false);
                        }

                    }
                    else
                    {
                        setButton(activecall_swap, getResources().getDrawable(R.drawable.activecall_hold).mutate(), R.string.activecall_hold);
                        if (Preferences.getInstance().isVodafoneOne() || Preferences.getInstance().isCCBW())
                        {
                            setEnabled(activecall_transfer, true);
                            setEnabled(activecall_add, true);
                            setEnabled(activecall_keypad, true);
                        }
                    }

                    // Re-enabled on every tick, undoing the disable set while a hold or resume
                    // command is pending.
                    setEnabled(activecall_swap, true);
                }
            }
        }
    }

    /**
     * Dispatches a click by view id. command is shared by the swap and recording branches and
     * stays null until one of them picks a call command.
     */
    public void button_click(View view)
    {
        String command = null;

        if (view.getId() == R.id.activecall_dispositioncode)
        {
            Log.d(TAG,"button_click(), activecall_dispositioncode");
            ACDCallDispostionCodes acdCallDispostionCodes = null;
            // The code set belongs to the ACD user of the first call; without one, the click does
            // nothing.
            if (mCalls.get(0).acdCallInfo_acdUserId != null)
            {
                acdCallDispostionCodes = BroadWorks.getInstance().mACDCallDispostionCodes.get(mCalls.get(0).acdCallInfo_acdUserId);
            }

            if (acdCallDispostionCodes != null)
            {
                show_dispositioncodes(acdCallDispostionCodes,mCalls.get(0));
            }
        }
        else
        if (view.getId() == R.id.activecall_transfer)
        {
            Log.d(TAG,"button_click(), activecall_transfer");
            // With exactly two calls the transfer joins call 0 and call 1 directly; otherwise the
            // contact picker opens in blind-transfer mode for the selected call, on the back stack
            // so Back returns to this screen.
            if (mCalls.size()==2)
            {
                BroadWorks.getInstance().CallCommand("ConsultTransfer", mCalls.get(0).userId, mCalls.get(0).callId,mCalls.get(1).callId, new BroadWorks.DoneCallback()
                {
                    @Override
                    public void done(String result)
                    {
                        Log.d(TAG,"button_click(), active_call_transfer, result: "+result);
                    }
                });
            }
            else
            {
                ActiveCallContactPicker contactPicker = new ActiveCallContactPicker();
                contactPicker.mode  = PickerModeBlindTransfer;
                contactPicker.mCall = mCalls.get(active_call_index);
                getSupportFragmentManager().beginTransaction().addToBackStack("").replace(R.id.activecall_view, contactPicker).commit();
            }
        }
        else
        if (view.getId() == R.id.activecall_add)
        {
            // Opens the contact picker to add a call, carrying the selected call, on the back
            // stack.
            ActiveCallContactPicker contactPicker = new ActiveCallContactPicker();
            contactPicker.mCall = mCalls.get(active_call_index);
            contactPicker.mode = PickerModeAddCall;
            getSupportFragmentManager().beginTransaction().addToBackStack("").replace(R.id.activecall_view, contactPicker).commit();
        }
        else
        if (view.getId() == R.id.activecall_keypad)
        {
            if (activecall_keypad_SheetBehavior != null)
            {
                Log.d(TAG,"button_click(), showing keypad");
                activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
        else
        if (view.getId() == R.id.activecall_merge)
        {
            Log.d(TAG,"button_click(), activecall_merge");
            // Conference merges call 0 and call 1; a non-empty result is shown as a snackbar, and
            // with fewer than two calls a hint is shown instead.
            if (mCalls.size()>1)
            {
                BroadWorks.getInstance().CallCommand("Conference", mCalls.get(0).userId, mCalls.get(0).callId, mCalls.get(1).callId, new BroadWorks.DoneCallback()
                {
                    @Override
                    public void done(String result)
                    {
                        Log.d(TAG, "button_click(), activecall_merge, result: " + result);
                        if ((result != null) && (result.length() > 0))
                        {
                            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }
            else
            {
                Snackbar.make(view, getString(R.string.active_call_two_call_needed_for_merge), Snackbar.LENGTH_LONG).show();
            }
        }
        else
        if (view.getId() == R.id.line2 || view.getId() == R.id.line1)
        {
            // Tapping a line selects it as the target; if that call is Held it is also retrieved
            // with Talk, which needs allowRetrieve, otherwise an error dialog appears.
            active_call_index = (view.getId() == R.id.line2) ? 1:0;
            Call call = mCalls.get(active_call_index);

            if (call != null)
            {
                if ("Held".equals(call.state))
                {
                    if (call.allowRetrieve)
                    {
                        BroadWorks.getInstance().CallCommand("Talk", call.userId, call.callId, null, new BroadWorks.DoneCallback()
                        {
                            @Override
                            public void done(String result)
                            {
                                Log.d(TAG,"button_click(), line"+active_call_index+"1, result:" + result);
                                if ((result != null) && (result.length() > 0))
                                {
                                    Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                    else
                    {
                        show_error(getString(R.string.error_allowRetrieve_missing_header),getString(R.string.error_allowRetrieve_missing));
                    }
                }
            }
        }
        else
        if (view.getId() == R.id.activecall_swap)
        {
            Log.d(TAG,"button_click(), activecall_swap, position: "+view.getTag());
            // Chooses the held call to retrieve: Active plus Held picks call_b, Held plus Active
            // picks call_a, otherwise the first held one wins, so two held calls pick call_a; with
            // no held call a snackbar lists both states.
            if (mCalls.size()>1)
    {
        Call call = null;
        Call call_a = mCalls.get(0);
        Call call_b = mCalls.get(1);

        if (call_a.state.equals("Active") && call_b.state.equals("Held"))
        {
            call = call_b;
        }
        else
        if ((call_a.state.equals("Held") && call_b.state.equals("Active")))
        {
            call = call_a;
        }
        else
            if (call_a.state.equals("Held"))
            {
                call = call_a;
            }
            else
            if (call_b.state.equals("Held"))
            {
                call = call_b;
            }

        if (call != null)
        {
            if (call.allowRetrieve)
            {
                // The swap button stays disabled until the Talk result arrives; results containing
                // "State for call" are not shown.
                setEnabled(activecall_swap,false);
                BroadWorks.getInstance().CallCommand("Talk", call.userId, call.callId, null, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String result) {
                        setEnabled(activecall_swap,true);
                        Log.d(TAG,"button_click(), activecall_swap, result:" + result);
                        if ((result != null) && (result.length() > 0) && !result.contains("State for call"))
                        {
                            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }
            else
            {
                show_error(getString(R.string.error_allowRetrieve_missing_header),getString(R.string.error_allowRetrieve_missing));
            }
        }
        else
        {
            Snackbar.make(view, "cannot swap calls in state " + call_a.state + " and " + call_b.state, Snackbar.LENGTH_LONG).show();
        }

    }
    else
    if (mCalls.size()==1)
    {
        Call call = mCalls.get(0);
        if (call != null)
        {
            if (call.state.equals("Active"))
            {
                command = "Hold";
            }
            else
            if (call.state.equals("Held"))
            {
                command = "Talk";
            }

            if (command != null)
            {
                if ("Talk".equals(command) && !call.allowRetrieve)
                {
                    show_error(getString(R.string.error_allowRetrieve_missing_header), getString(R.string.error_allowRetrieve_missing));
                }
                else
                {
                    setEnabled(activecall_swap, false);
                    BroadWorks.getInstance().CallCommand(command, call.userId, call.callId, null, new BroadWorks.DoneCallback()
                    {
                        @Override
                        public void done(String result)
                        {
                            setEnabled(activecall_swap, true);
                            Log.d(TAG, "button_click(), activecall_swap, result:" + result);
                            if ((result != null) && (result.length() > 0) && !result.contains("State for call"))
                            {
                                Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
            else
            {
                Snackbar.make(view, getString(R.string.error_cannot_hold_resume_call_in_state) + CCBWUtil.getInstance(mContext).translate(call.state), Snackbar.LENGTH_LONG).show();
            }
        }
    }
        }
        else
        if (view.getId() == R.id.activecall_hangup)
        {
            Log.d(TAG, "button_click(), activecall_hangup, position: "+view.getTag()+", mInConference: "+XSIEvents.getInstance(this).mInConference);
            // During a conference hang-up ends the whole conference through call 0; otherwise only
            // the selected call is released.
            if (XSIEvents.getInstance(this).mInConference)
            {
                BroadWorks.getInstance().CallCommand("EndConference", mCalls.get(0).userId, mCalls.get(0).callId, null, new BroadWorks.DoneCallback()
                {
                    @Override
                    public void done(String result)
                    {
                        Log.d(TAG, "button_click(), activecall_hangup (end conference), result: " + result);
                        if ((result != null) && (result.length() > 0))
                        {
                            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }
            else
            {
                final Call call = mCalls.get(active_call_index);
                if (call != null)
                {
                    BroadWorks.getInstance().CallCommand("Release", call.userId, call.callId, null, new BroadWorks.DoneCallback()
                    {
                        @Override
                        public void done(String result)
                        {
                            Log.d(TAG, "button_click(), activecall_hangup, result:" + result);
                        }
                    });
                }
                else
                {
                    Snackbar.make(view, "call is null", Snackbar.LENGTH_LONG).show();
                }
            }
        }
        else
        if (view.getId() == R.id.activecall_callrecording)
        {
            // The view's tag holds the call index; allowedRecordingControls picks the command,
            // "pause" giving PauseRecording, "resume" ResumeRecording and "record" Record, and any
            // other value sends nothing.
            Call call = mCalls.get((int) view.getTag());
            if (call != null)
            {
                Log.d(TAG,"button_click(), activecall_callrecording, position: "+view.getTag()+", "+call.allowedRecordingControls);
                Log.d(TAG,"button_click(), activecall_callrecording, call.toString(): "+call.toString());

                // "pause", "resume"
                if ("pause".equals(call.allowedRecordingControls))
                {
                    // pause recording
                    command = "PauseRecording";
                }

                if ("resume".equals(call.allowedRecordingControls))
                {
                    // resume recording
                    command = "ResumeRecording";
                }

                if ("record".equals(call.allowedRecordingControls))
                {
                    // start recording
                    command = "Record";
                }

                if ("resume".equals(call.allowedRecordingControls))
                {
                    // resume recording
                    command = "ResumeRecording";
                }


                if (command != null)
                {
                    BroadWorks.getInstance().CallCommand(command, call.userId, call.callId, null, new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String result) {
                            Log.d(TAG, "button_click(), activecall_activity_holdresume, done");
                        }
                    });
                }
            }
            else
            {
                Log.d(TAG,"button_click(), activecall_callrecording, position: "+view.getTag());
            }
        }
        else
        {
            Log.d(TAG,"button_click(), unhandled button...");
        }
    }

    /**
     * Shows a modal dialog themed with R.style.Dialog, skipping the title when it is null, with
     * one OK button that only dismisses it.
     */
    void show_error(final String title,final String message)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog)).create();
        if (title != null)
        {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Lists every disposition code description in a popup anchored on the disposition button; each
     * item id is the detail's index in dispositionCodes, so a click maps back through get(itemId).
     */
    void show_dispositioncodes(ACDCallDispostionCodes callDispostionCodes,Call call)
    {
        Log.d(TAG,"show_dispositioncodes(), callDispostionCodes: "+callDispostionCodes.toString()+" for callId: "+call.toString());

        ActiveCallNewActivity owner = this;

        PopupMenu popupMenu = new PopupMenu(owner,activecall_dispositioncode);
        for (ACDCallDispostionCodes.DispositionCodeDetail detail : callDispostionCodes.dispositionCodes)
        {
            popupMenu.getMenu().add(0, callDispostionCodes.dispositionCodes.indexOf(detail), 0, detail.description);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            /**
             * This method will be invoked when a menu item is clicked if the item itself did
             * not already handle the event.
             *
             * @param item the menu item that was clicked
             * @return {@code true} if the event was handled, {@code false} otherwise
             */
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                ACDCallDispostionCodes.DispositionCodeDetail detail = callDispostionCodes.dispositionCodes.get(item.getItemId());
                if (detail != null)
                {
                    Log.d(TAG,"show_dispositioncodes.onMenuItemClick(),  code: " +detail.code+", description: "+detail.description);

                    // The choice is stored before the command is sent, so the next
                    // setButtonAvailability tick shows its description whatever the result; the
                    // result is only logged.
                    disposition_code = detail.code;

                    BroadWorks.getInstance().CallCommand("DispositionCode", call.userId, call.callId, disposition_code, new BroadWorks.DoneCallback()
                    {
                        @Override
                        public void done(String result)
                        {
                            if ((result != null) && (result.length() > 0))
                            {
                                Log.d(TAG,"show_dispositioncodes.onMenuItemClick(), CallCommand(Call.kDispositionCode), result: " + result);
                            }
                            else
                            {
                                Log.d(TAG,"show_dispositioncodes.onMenuItemClick(), CallCommand(Call.kDispositionCode), done.");
                            }
                        }
                    });
                }
                else
                {
                    Log.d(TAG,"show_dispositioncodes.onMenuItemClick(), no detail - id: "+item.getItemId()+", title: "+item.getTitle());
                }

                return false;
            }
        });

        popupMenu.show();

    }


}
