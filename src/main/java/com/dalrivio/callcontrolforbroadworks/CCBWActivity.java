/*
 * Activity logic that keeps an in-call status strip in step with the shared call list and offers
 * to transfer when two calls are active. onResume registers a receiver for call-update broadcasts,
 * starts a sign-in if the event channel is down but the user is signed in, and sets the strip from
 * the current call counts. onPause undoes the receiver, the timer and the progress dialog. Showing
 * the strip starts a one-second timer that redraws the call name, duration and recording button on
 * the UI thread until no active call remains. Sign-in fetches services, then clears cached hook
 * status and presence before connecting the event channel, or on error signs the user out and
 * opens account settings.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CCBWActivity extends AppCompatActivity {
    String TAG = "ccbw.CCBWActivity";

    /**
     * Gates both registering the receiver in onResume and unregistering it in onPause, so it must
     * not change between the two calls: unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered. It also gates the transfer prompt in onResume.
     */
    boolean mCheckCallStatus = true;

    static String kAction = "Action";
    static String kShare = "Share";
    static String kDelete = "Delete";
    static String kPlay = "Play";

    Context mContext = null;
    boolean mBound = false;

    ProgressDialog mProgressDialog = null;

    private Handler handler = new Handler();
    /**
     * Non-null only while the one-second sheet refresh is scheduled. showInCallStatusButton
     * creates a timer only when this is null, so every cancel is paired with setting it back to
     * null so that a later call can start it again.
     */
    Timer mUpdateCallStatusSheetTimer = null;

    /**
     * Also read in onResume and the receiver, where a non-null value keeps a second transfer
     * prompt from opening.
     */
    AlertDialog mTransferDialog = null;

    /**
     * Set by login and cleared by both service callbacks, so onResume does not start a second
     * sign-in while one is still pending.
     */
    boolean mSigninInProgress = false;

    /**
     * The body is empty here, so the refresh menu item has an effect only where a subclass
     * overrides this.
     */
    void refresh() {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContext = this;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The toolbar background is replaced only when isTDCA() holds; otherwise the theme's
            // action bar look is kept.
            if (Preferences.getInstance(this).isTDCA()) {
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_background));
            }
        }

        TextView tv = (TextView) findViewById(R.id.account_copyright_notice);
        // The null check lets layouts without this view, or a content view not yet set, skip the
        // app name.
        if (tv != null) {
            tv.setText(Preferences.getInstance(this).getAppName());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu()");

        return true;
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        // The home arrow closes this screen instead of navigating up a declared parent.
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected(), home pressed");
            finish();
            return true;

        } else if (item.getItemId() == R.id.action_refresh ) {
            Log.d(TAG, "onOptionsItemSelected(), refresh pressed");
            refresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");

        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "CCBWActivity.onPause()");

        // A dialog left showing would outlive the paused window, so it is dismissed and the
        // reference dropped; a later sign-in creates a fresh one.
        if (mProgressDialog!=null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        mProgressDialog = null;

        // Stops the once-per-second sheet updates while the screen is not in front; the strip
        // logic in onResume starts a new timer because the field is nulled here.
        if (mUpdateCallStatusSheetTimer != null) {
            mUpdateCallStatusSheetTimer.cancel();
        }
        mUpdateCallStatusSheetTimer = null;

        if (mCheckCallStatus) {
            unregisterReceiver(updateReceiver);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "CCBWActivity.onResume()");

        // Clears any dialog left from before the pause before login may create a new one below.
        if (mProgressDialog!=null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        mProgressDialog = null;

        if (mCheckCallStatus) {
            // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app;
            // CCBWBroadcast.sendBroadcast addresses its intents to this package, so those still
            // arrive.
            ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter(CCBWBroadcast.kFromXSIEvents), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        XSIEvents xsiEventsSingleton = XSIEvents.getInstance(this);

        // A sign-in starts only when all three hold: the event channel is not connected, the
        // stored state says signed in, and no sign-in is already pending.
        if (!xsiEventsSingleton.isConnected()) {
            if (Preferences.getInstance(this).isSignedIn() && !mSigninInProgress) {
                login(getString(R.string.account_signing_in));
            }
        }

        // Hiding first resets the strip and its timer, and the branch below shows it again when
        // calls exist. Example: one active call fails the count check (not above 1) and just shows
        // the strip; two active calls with no prompt shown yet open the prompt instead and leave
        // the strip hidden until the next call update.
        hideInCallStatusButton();
        // MainActivity.mHaveShownTransferDialog is static and shared with the receiver, so the
        // prompt appears once for a pair of calls; the receiver clears it when the call count
        // reaches zero. Users of the newer mid-call control never get this prompt.
        if (mCheckCallStatus && Calls.getInstance().getActiveCallCount() > 1 && mTransferDialog == null && !MainActivity.mHaveShownTransferDialog && !Preferences.getInstance().shouldShowNewMidcallControl()) {
            Log.d(TAG, "CCBWActivity.onResume(), we got two active calls, ask if user want to transfer now");

            this.runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "CCBWActivity.onResume(), we have two active calls, doing the AlertDialog() now (in runOnUiThread)");
                    showTransferNowDialog();
                }
            });
        }
        else {
            if (Calls.getInstance().getActiveCallCount() > 0) {
                showInCallStatusButton();
            }
        }
    }


    /**
     * Acts only on call-update events sent under the event-channel action; other event types on
     * that action fall through untouched.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String userId = intent.getStringExtra(CCBWBroadcast.kUserId);
            String eventType = intent.getStringExtra(CCBWBroadcast.kEventType);

            if (action.equals(CCBWBroadcast.kFromXSIEvents) && eventType.equals(CCBWBroadcast.kEventType_callUpdate)) {
                Log.d(TAG, "CCBWActivity.updateReceiver, action: " + action + ", event: " + eventType + ", userId: " + userId + ", getCallCount(): " + Calls.getInstance().getCallCount());

                // With calls present it applies the same transfer-prompt rule as onResume and then
                // shows the strip in every case; with none it hides the strip and clears the
                // shared flag so the next pair of active calls can prompt again.
                if (Calls.getInstance().getCallCount() > 0) {
                    if (Calls.getInstance().getActiveCallCount() > 1 && mTransferDialog == null  && !MainActivity.mHaveShownTransferDialog && !Preferences.getInstance().shouldShowNewMidcallControl()) {
                        Log.d(TAG, "CCBWActivity.updateReceiver, we got two active calls, ask if user want to transfer now");

                        CCBWActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d(TAG, "CCBWActivity.updateReceiver, via runOnUiThread, doing the AlertDialog() now ");
                                showTransferNowDialog();
                            }
                        });
                    }

                    showInCallStatusButton();
                }
                else {
                    hideInCallStatusButton();
                    MainActivity.mHaveShownTransferDialog = false;
                }

            }
        }
    };


    /**
     * Posts to the UI thread, so it can be called from the receiver or during sign-in. It stops
     * the sheet timer and swaps the status button for the app-name notice.
     */
    private void hideInCallStatusButton() {
        CCBWActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "hideInCallStatusButton().runOnUiThread()");

                if (mUpdateCallStatusSheetTimer != null) {
                    mUpdateCallStatusSheetTimer.cancel();
                }
                mUpdateCallStatusSheetTimer = null;

                View v = findViewById(R.id.active_call_status_button);
                if (v != null) {
                    v.setVisibility(View.GONE);

                    Log.d(TAG, "hideInCallStatusButton().runOnUiThread() - active_call_status_button.isShown(): " + v.isShown());

                    // The notice is restored only when the status button was found; the two views
                    // take turns in the same spot.
                    v = findViewById(R.id.account_copyright_notice);
                    if (v!=null) {
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    Log.d(TAG, "hideInCallStatusButton() could not find active_call_status_button");
                }
            }
        });
    }


    /**
     * Posts the view change to the UI thread and then ensures the refresh timer runs. Repeated
     * calls add no second listener or timer because of the visibility and null checks.
     */
    private void showInCallStatusButton() {
        CCBWActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "showInCallStatusButton().runOnUiThread()");

                View v = findViewById(R.id.active_call_status_button);
                if (v != null) {

                    // isShown() is also false when an ancestor is hidden, so the listener is
                    // attached whenever the button is not actually on screen, and only then.
                    if (!v.isShown()) {
                        v.setVisibility(View.VISIBLE);

                        v.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View button, MotionEvent event) {
                                // The active-call screen opens as soon as the finger goes down;
                                // returning true consumes that event, and every other action
                                // returns false.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    Log.d(TAG, "active_call_status_button.onTouch, event.getAction(): MotionEvent.ACTION_DOWN");

                                    // The preference picks between the newer and older active-call
                                    // screens, the same switch that turns the transfer prompt off.
                                    if (Preferences.getInstance().shouldShowNewMidcallControl()) {
                                        startActivity(new Intent(CCBWActivity.this, ActiveCallNewActivity.class));
                                    }
                                    else {
                                        startActivity(new Intent(CCBWActivity.this, ActiveCallActivity.class));
                                    }
                                    return true;
                                } else {
                                    Log.d(TAG, "active_call_status_button.onTouch, event.getAction():" + event.getAction());
                                }
                                return false;
                            }
                        });
                    }
                    else {
                        Log.d(TAG, "showInCallStatusButton().runOnUiThread() - active_call_status_button already visible");
                    }

                    // Hides the app-name notice for as long as the strip takes its place.
                    v = findViewById(R.id.account_copyright_notice);
                    if (v!=null) {
                        v.setVisibility(View.GONE);
                    }
                }
                else {
                    Log.d(TAG, "showInCallStatusButton() could not find active_call_status_button");
                }
            }
        });

        // Timer callbacks run on the timer's own thread, so each tick posts updateCallStatusSheet
        // to the UI thread. With delay 0 and period 1000, the first update is immediate and then
        // one follows each second, which keeps the duration text current.
        if (mUpdateCallStatusSheetTimer == null) {
            mUpdateCallStatusSheetTimer = new Timer();

            mUpdateCallStatusSheetTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    CCBWActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCallStatusSheet();
                        }
                    });
                }
            }, 0, 1000);
        }

    }


    void showTransferNowDialog() {
        Log.d(TAG, "CCBWActivity.showTransferNowDialog()");
        // The shared flag is set before the dialog opens, so call updates arriving while it is
        // shown do not prompt again.
        MainActivity.mHaveShownTransferDialog = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.active_call_transfer_now_title);
        builder.setMessage(R.string.active_call_transfer_now_question);

        builder.setPositiveButton(R.string.active_call_transfer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "CCBWActivity.showTransferNowDialog(), transfer selected ");

                // Both buttons reset the field so that onResume and the receiver may prompt again
                // later.
                if (mTransferDialog.isShowing()) {
                    mTransferDialog.dismiss();
                }
                mTransferDialog = null;

                List<Call> callList = Calls.getInstance().getCalls();

                View rootView = findViewById(android.R.id.content);
                // The request is sent only when the root view exists and no progress dialog is up,
                // as during sign-in; otherwise pressing transfer only closes the prompt.
                if (rootView != null && mProgressDialog == null) {

                    // Needs at least two calls in the list. With calls [A, B] it sends
                    // ConsultTransfer with A's user id, A's call id and then B's call id; the
                    // callback only logs the result.
                    if (callList != null && callList.size() > 1) {
                        Snackbar.make(rootView, R.string.active_call_transfer_requested, Snackbar.LENGTH_LONG).show();

                        BroadWorks.getInstance().CallCommand("ConsultTransfer", callList.get(0).userId, callList.get(0).callId, callList.get(1).callId,
                                new BroadWorks.DoneCallback() {
                                    public void done(String result) {
                                        Log.d(TAG, "showTransferNowDialog(), active_call_transfer, result: " + result);
                                    }
                                });
                    }
                    else {
                        Snackbar.make(rootView, R.string.active_call_two_call_needed_for_transfer, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mTransferDialog.isShowing()) {
                    mTransferDialog.dismiss();
                }
                mTransferDialog = null;

                Log.d(TAG, "CCBWActivity.showTransferNowDialog(), cancel selected ");
            }
        });

        // Covers the back key or a touch outside, which close the dialog without either button, so
        // the next prompt is not blocked.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mTransferDialog = null;
            }
        });

        // mTransferDialog stays non-null while the dialog is open. Both buttons and cancelling
        // reset it, and that null check gates new prompts.
        mTransferDialog = builder.create();
        mTransferDialog.show();
    }



    /**
     * Runs on the UI thread once per timer tick. It reads the current active call and updates the
     * recording button, the remote-party text and the duration or state text. When no active call
     * remains it stops its own timer, but the strip stays visible until the receiver hides it.
     */
    void updateCallStatusSheet() {

        Call activeCall = Calls.getInstance().getActiveCall();
        if (activeCall != null) {

            ImageButton callRecordingButton = (ImageButton) findViewById(R.id.activecall_callrecording);
            if (callRecordingButton!=null) {
                // Shown only when the preference allows it and the call carries any recording
                // information: recorded, allowed controls or a recording state.
                if (Preferences.getInstance(this).shouldShowCallRecordingControls() && (activeCall.recorded || activeCall.allowedRecordingControls != null || activeCall.recordingState != null) ) {
                    callRecordingButton.setVisibility(View.VISIBLE);

                    // The "on" icon needs both recorded and a "Started" state; any other mix shows
                    // "off".
                    if (activeCall.recorded && "Started".equals(activeCall.recordingState) ) {
                        callRecordingButton.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_callrecording_on));
                    }
                    else {
                        callRecordingButton.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_callrecording_off));
                    }

                    // Disabled and dimmed to alpha 95 of 255 when no controls are allowed, either
                    // null or "none"; otherwise fully opaque and tappable.
                    if (activeCall.allowedRecordingControls == null || "none".equals(activeCall.allowedRecordingControls) ) {
                        callRecordingButton.setEnabled(false);
                        callRecordingButton.setImageAlpha(95);
                    }
                    else {
                        callRecordingButton.setEnabled(true);
                        callRecordingButton.setImageAlpha(255);
                    }
                }
                else {
                    callRecordingButton.setVisibility(View.GONE);
                }
            }

            TextView tv = (TextView) findViewById(R.id.activecall_name);
            if (tv != null) {
                String msg = activeCall.remoteParty_name;
                // Falls back to the remote address when the name is null or empty.
                if (msg == null || msg.length() == 0) {
                    msg = activeCall.remoteParty_address;
                }
                tv.setText(msg);

                if (activeCall.personality != null) {
                    // A Click-to-Dial personality replaces the party text with the translated
                    // label, but a present ACD name below overwrites that with the name text plus
                    // a second line. Example: name "Bob" and ACD name "Sales" give "Bob\nvia
                    // Sales".
                    if (activeCall.personality.equals("Click-to-Dial")) {
                        tv.setText(Translator.getInstance().getString("Click-to-Dial"));
                    }
                }

                if (activeCall.acdCallInfo_acdName != null) {
                    msg += "\nvia " + activeCall.acdCallInfo_acdName;
                    tv.setText(msg);
                }
            }

            tv = (TextView) findViewById(R.id.activecall_duration);
            if (tv != null) {
                // Only the "Active" state shows elapsed time, computed from the call's startTime;
                // other states show their translated state name instead.
                if (activeCall.state.equals("Active")) {

                    Date nowDateObj = new Date();
                    String msg = null;
                    long ms = 0;

                    ms = nowDateObj.getTime();
                    ms = activeCall.startTime;

                    msg = DateTimeUtils.calculateCallDurationFrom(activeCall.startTime);

                    tv.setText(msg);
                } else {
                    tv.setText(Translator.getInstance().getString(activeCall.state));
                }
            }

        } else {
            // call must have become inactive
            Log.d(TAG, "CCBWActivity.updateCallStatusSheet, no active call ");

            // The timer is cancelled from one of its own posted ticks; the field is nulled so
            // showInCallStatusButton can start a new one later.
            if (mUpdateCallStatusSheetTimer != null) {
                mUpdateCallStatusSheetTimer.cancel();
            }
            mUpdateCallStatusSheetTimer = null;
        }
    }


    void login(String message) {
        Log.d(TAG, "login(), message: " + message);

        // The strip is hidden while signing in; the next call update or onResume brings it back.
        hideInCallStatusButton();

        mSigninInProgress = true;
        // Indeterminate and not cancelable (arguments true, false), so it stays up until one of
        // the callbacks below dismisses it.
        mProgressDialog = ProgressDialog.show(this, null, message, true, false);

        CCBWActivity context = this;
        // This is a static setting, so it applies to every HttpURLConnection created afterwards in
        // the process, not only to this request.
        HttpURLConnection.setFollowRedirects(false);

        BroadWorks.getInstance(this).getServices(new BroadWorks.Callback() {
            public void onSuccessResponse(String response) {
                Log.d(TAG, "getServices().onSuccessResponse()");
                mSigninInProgress = false;
                dismissProgressDialog();

                CCBWRequest.report_usage(context);

                // Hook status is cleared both in memory and in the database before connecting, so
                // the new connection starts from empty state.
                XSIEvents.getInstance(context).mHookStatus.clear();
                CCBWDatabase.getInstance(mContext).detailsDao().clearAllHookStatusAndPresence();

                XSIEvents.getInstance(context).connect();
            }

            public void onErrorResponse(String error) {
                Log.e(TAG, "getServices().onErrorResponse(), error: " + error.toString());
                mSigninInProgress = false;
                dismissProgressDialog();

                // On failure the user is marked signed out and the error is kept as the disconnect
                // reason, then account settings opens.
                Preferences.getInstance().setSignedIn(false);

                BroadWorks.getInstance(context).mDisconnectReason = error;

                startActivity(new Intent(context, SettingAccountActivity.class));
            }
        });
    }


    /**
     * The outer check avoids posting when there is nothing to dismiss; the inner check repeats it
     * because the field may change before the posted runnable runs.
     */
    void dismissProgressDialog() {
        if (mProgressDialog != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (mProgressDialog!=null) {
                            if (mProgressDialog.isShowing()) {
                                // Dismissing a dialog whose activity is finishing or destroyed can
                                // throw, so those cases skip the dismiss. Any exception is logged,
                                // and finally always drops the reference.
                                Context context = ((ContextWrapper) mProgressDialog.getContext()).getBaseContext();
                                if (context instanceof Activity) {
                                    if (!((Activity)context).isFinishing() && !((Activity)context).isDestroyed()) {
                                        mProgressDialog.dismiss();
                                    }
                                } else mProgressDialog.dismiss();
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        Log.d(TAG, "mProgressDialog.dismiss() gave IllegalArgumentException: " + e.getMessage());
                    } catch (Exception e) {
                        Log.d(TAG, "mProgressDialog.dismiss() gave Exception: " + e.getMessage());
                    } finally {
                        mProgressDialog = null;
                    }
                }
            });
        }
    }

}
