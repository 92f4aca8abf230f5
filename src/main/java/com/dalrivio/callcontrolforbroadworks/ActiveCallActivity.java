/*
 * Shows the current calls in a list and lets the user hold, resume, end, record, transfer or merge
 * them. onCreate binds ActiveCallActivityRowAdapter to the call list from the Calls singleton.
 * onResume registers updateReceiver and starts a one-second timer whose tick runs updateListView
 * on the UI thread; that reloads the calls, refreshes the title and buttons, and closes the screen
 * once no calls remain. onPause undoes both, so receiver and timer exist only while the activity
 * is in the foreground. Row buttons carry their row position as a tag, which button_click uses to
 * pick the call before sending a command through CallCommand.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActiveCallActivity extends CCBWActivity {

    private final static String TAG = "ccbw.ActiveCallActivity";

    /**
     * The home item is the close icon set up in onCreate, so pressing it just finishes the
     * activity; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected(), home pressed");
            finish();
            return true;
        } else {
            Log.d(TAG, "onOptionsItemSelected(), something else: " + item.getItemId());
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Backs the list; updateListView replaces its contents with the latest calls on every timer
     * tick.
     */
    ActiveCallActivityRowAdapter mAdapter = null;

    /**
     * Non-null only between onResume and onPause; the null check in onResume stops a second timer
     * from being started.
     */
    Timer mUpdateDurationsTimer = null;
    /**
     * Reloaded from the Calls singleton in onCreate and updateListView; button_click indexes it
     * with the row position stored in each row button's tag.
     */
    List<Call> mCalls = new ArrayList<Call>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activecall_activity);

        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        // The title stays empty unless updateListView finds the first call in a conference.
        ab.setTitle(null);

        // The adapter starts with the calls known at creation; the first timer tick after onResume
        // refreshes them.
        mCalls = Calls.getInstance().getCalls();
        ListView lv = (ListView) findViewById(android.R.id.list);
        mAdapter = new ActiveCallActivityRowAdapter(this, mCalls);
        lv.setAdapter(mAdapter);
    }

    /**
     * Only read in updateReceiver, where a non-null value suppresses the error Snackbar.
     */
    ProgressDialog mProgressDialog = null;

    boolean mCheckCallStatus = true;

    /**
     * Broadcast receiver for active call-related updates.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Handles all three actions registered in onResume. An error is shown for any action,
        // while only call updates from the events channel can close the screen.
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("error");
            String action = intent.getAction();
            String event = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");
            // A null, empty or "OK" error counts as success and shows nothing; any other text is
            // shown as a long Snackbar on the content view.
            if (error != null && error.length() > 0 && !error.equals("OK")) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", error: "
                        + error);

                View mainView = findViewById(android.R.id.content);
                if (mainView != null) {
                    if (mProgressDialog == null) {
                        Snackbar sb = Snackbar.make(mainView, error, Snackbar.LENGTH_LONG);
                        sb.show();
                    }
                }
            }
            if ("BroadcastFromXSIEvents".equals(action)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", error: "
                        + error + ", Calls: " + Calls.getInstance().getCallCount());
                // When a call update leaves the Calls singleton with no calls, the screen closes
                // at once instead of waiting for the next timer tick.
                if ("kEventType_callUpdate".equals(event)) {
                    if (Calls.getInstance().getCallCount() == 0) {
                        finish();
                    }
                }
            }

        }
    };

    /**
     * Runs on the UI thread once per second from the timer. The title follows the first call's
     * inConference flag, while setButtonAvailability follows the conference flag in XSIEvents.
     * Clearing and re-adding the calls and then calling notifyDataSetChanged rebuilds every
     * visible row, which is how the duration of an Active call advances each second. A null or
     * empty call list finishes the activity.
     */
    void updateListView() {
        mCalls = Calls.getInstance().getCalls();
        setButtonAvailability();

        if (mCalls != null && mCalls.size() > 0) {
            if (mCalls.get(0).inConference) {
                getSupportActionBar().setTitle(R.string.active_call_in_conference);
            } else {
                getSupportActionBar().setTitle(null);
            }
            mAdapter.clear();
            mAdapter.addAll(mCalls);
            mAdapter.notifyDataSetChanged();
        } else {
            finish();
        }

    }

    /**
     * Registers the receiver and starts the refresh timer; onPause tears both down, so each resume
     * pairs with one pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        IntentFilter filter = new IntentFilter("BroadcastFromCalls");
        filter.addAction("BroadcastFromXSIActions");
        filter.addAction("BroadcastFromXSIEvents");
        registerReceiver(updateReceiver, filter);

        setButtonAvailability();

        if (mUpdateDurationsTimer == null) {
            mUpdateDurationsTimer = new Timer();
            // The first run is immediate (delay 0), then every 1000 ms. Timer runs tasks on its
            // own thread, so the work is posted to the UI thread because updateListView touches
            // views.
            mUpdateDurationsTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateListView();
                        }
                    });
                }
            }, 0, 1 * 1000);
        }

    }

    /**
     * Nulling the field after cancel lets the next onResume build a new Timer, since a cancelled
     * Timer cannot be scheduled again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        unregisterReceiver(updateReceiver);
        if (mUpdateDurationsTimer != null) {
            mUpdateDurationsTimer.cancel();
            mUpdateDurationsTimer = null;
        }
    }

    /**
     * Click handler for the transfer, merge and row buttons, chosen by view id. Row buttons
     * (hold/resume, end call, recording) read the row position that getView stored in their tag
     * and index mCalls with it. Each command's callback only logs, so the list changes only when
     * the next broadcast or timer tick reloads the calls.
     */
    public void button_click(View view) {
        if (view.getId() == R.id.active_call_transfer) {
            Log.d(TAG, "button_click(), active_call_transfer");
            // Transfer needs exactly two calls: with calls [A, B], ConsultTransfer is sent for A's
            // userId with A's callId and B's callId. With one or three calls a Snackbar explains
            // instead.
            if (mCalls.size() == 2) {
                BroadWorks.getInstance().CallCommand("ConsultTransfer", mCalls.get(0).userId, mCalls.get(0).callId,
                        mCalls.get(1).callId, new BroadWorks.DoneCallback() {
                            @Override
                            public void done(String status) {
                                Log.d(TAG, "button_click(), active_call_transfer, result: " + status);
                            }
                        });
            } else {
                String message = getString(R.string.active_call_two_call_needed_for_transfer);
                Snackbar sb = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
                // The message may be longer than a Snackbar normally shows, so its text view is
                // allowed three lines.
                TextView tv = (TextView) sb.getView().findViewById(R.id.snackbar_text);
                tv.setMaxLines(3);
                sb.show();
            }
        } else
            if (view.getId() == R.id.active_call_merge) {
                Log.d(TAG, "button_click(), active_call_merge");
                // Merge only needs more than one call; with three calls only the first two are put
                // into the conference.
                if (mCalls.size() > 1) {
                    BroadWorks.getInstance().CallCommand("Conference", mCalls.get(0).userId, mCalls.get(0).callId,
                            mCalls.get(1).callId, new BroadWorks.DoneCallback() {
                                @Override
                                public void done(String status) {
                                    Log.d(TAG, "button_click(), active_call_merge, result: " + status);
                                }
                            });
                } else {
                    String message = getString(R.string.active_call_two_call_needed_for_merge);
                    Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                }
            } else
                if (view.getId() == R.id.activecall_activity_holdresume) {
                    Log.d(TAG, "button_click(), activecall_activity_holdresume, position: " + view.getTag());
                    Call call = mCalls.get((int) view.getTag());
                    if (call != null) {
                        // Active calls are put on hold. Held calls are resumed with Talk only when
                        // allowRetrieve is set. Any other state gets a message naming the
                        // translated state.
                        if (call.state.equals("Active")) {
                            BroadWorks.getInstance().CallCommand("Hold", call.userId, call.callId, null,
                                    new BroadWorks.DoneCallback() {
                                        @Override
                                        public void done(String status) {
                                            Log.d(TAG,
                                                    "button_click(), activecall_activity_holdresume, result:" + status);
                                        }
                                    });
                        } else if (call.state.equals("Held")) {
                            if (call.allowRetrieve) {
                                BroadWorks.getInstance().CallCommand("Talk", call.userId, call.callId, null,
                                        new BroadWorks.DoneCallback() {
                                            @Override
                                            public void done(String status) {
                                                Log.d(TAG,
                                                        "button_click(), activecall_activity_holdresume, result:"
                                                                + status);
                                            }
                                        });
                            } else {
                                String message = getString(R.string.error_allowRetrieve_missing);
                                Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_cannot_hold_resume_call_in_state)
                                    + CCBWUtil.getInstance().translate(call.state);
                            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(view, "call is null", Snackbar.LENGTH_LONG).show();
                    }
                } else

                    if (view.getId() == R.id.activecall_activity_endcall) {
                        Log.d(TAG, "button_click(), activecall_activity_endcall, position: " + view.getTag());
                        // Release ends only the call in this row; once the Calls singleton reports
                        // no calls, updateReceiver or updateListView closes the screen.
                        Call call = mCalls.get((int) view.getTag());
                        if (call != null) {
                            BroadWorks.getInstance().CallCommand("Release", call.userId, call.callId, null,
                                    new BroadWorks.DoneCallback() {
                                        @Override
                                        public void done(String status) {
                                            Log.d(TAG,
                                                    "button_click(), activecall_activity_holdresume, result:" + status);
                                        }
                                    });
                        } else {
                            Snackbar.make(view, "call is null", Snackbar.LENGTH_LONG).show();
                        }
                    } else
                        if (view.getId() == R.id.activecall_callrecording) {
                            Call call = mCalls.get((int) view.getTag());
                            if (call != null) {
                                Log.d(TAG, "button_click(), activecall_callrecording, position: " + view.getTag() + ", "
                                        + call.allowedRecordingControls);
                                Log.d(TAG, "button_click(), activecall_callrecording, call.toString(): " + call.toString());

                                // The allowed control picks the command: "pause" sends
                                // PauseRecording, "resume" sends ResumeRecording and "record"
                                // sends Record. Any other value, such as null or "none", leaves
                                // command null, and nothing is sent.
                                String command = null;
                                if ("pause".equals(call.allowedRecordingControls)) {
                                    command = "PauseRecording";
                                }
                                if ("resume".equals(call.allowedRecordingControls)) {
                                    command = "ResumeRecording";
                                }
                                if ("record".equals(call.allowedRecordingControls)) {
                                    command = "Record";
                                }
                                if ("resume".equals(call.allowedRecordingControls)) {
                                    command = "ResumeRecording";
                                }
                                if (command != null) {
                                    BroadWorks.getInstance().CallCommand(command, call.userId, call.callId, null,
                                            new BroadWorks.DoneCallback() {
                                                @Override
                                                public void done(String status) {
                                                    Log.d(TAG, "button_click(), activecall_activity_holdresume, done");
                                                }
                                            });
                                }
                            } else {
                                Log.d(TAG, "button_click(), activecall_callrecording, position: " + view.getTag());
                            }
                        } else {
                            Log.d(TAG, "button_click(), unhandled button...");
                        }
    }

    /**
     * Does nothing while there are no calls. INVISIBLE rather than GONE keeps the layout's
     * spacing. The status label is the inverse of the buttons and is visible only during a
     * conference.
     */
    void setButtonAvailability() {
        // hide Transfer and Merge buttons when a conference is in progress
        LinearLayout ll = (LinearLayout) findViewById(R.id.active_call_transfer);
        if (mCalls != null && mCalls.size() > 0) {
            if (ll != null) {
                ll.setVisibility(XSIEvents.getInstance(this).mInConference ? View.INVISIBLE : View.VISIBLE);
            }
            ll = (LinearLayout) findViewById(R.id.active_call_merge);
            if (ll != null) {
                ll.setVisibility(XSIEvents.getInstance(this).mInConference ? View.INVISIBLE : View.VISIBLE);
            }
            TextView tv = (TextView) findViewById(R.id.active_call_status_label);
            if (tv != null) {
                tv.setVisibility(XSIEvents.getInstance(this).mInConference ? View.VISIBLE : View.INVISIBLE);
            }
        }

    }

    /**
     * Builds one row per call from the activecall_activity_row layout. Rows are recycled, so each
     * branch below sets or clears every view state it touches; otherwise a row would keep the
     * previous call's icon, tint or text.
     */
    class ActiveCallActivityRowAdapter extends ArrayAdapter<Call> {
        public ActiveCallActivityRowAdapter(Context context, List<Call> objects) {
            super(context, R.layout.activecall_activity_row, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is given; a new row is inflated only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.activecall_activity_row, parent,
                        false);
            }
            Call call = getItem(position);

            ImageView imgView = (ImageView) convertView.findViewById(R.id.activecall_activity_row_photo);
            if (imgView != null) {
                // The contact photo is looked up only when the call has a remote address and
                // READ_CONTACTS is granted. Otherwise, or when no photo is found, a light-gray
                // account icon is shown, and clearColorFilter removes that tint from a recycled
                // row that gets a photo.
                RoundedBitmapDrawable bitmap = null;
                if (call.remoteParty_address != null) {
                    if (ActivityCompat.checkSelfPermission(getContext(),
                            Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        bitmap = ContactUtil.getInstance().loadContactPhoto(getContext(), call.remoteParty_address, 40);
                    }
                }
                if (bitmap != null) {
                    imgView.clearColorFilter();
                    imgView.setImageDrawable(bitmap);
                } else {
                    imgView.setColorFilter(Color.LTGRAY);
                    imgView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_account));
                }
            }
            Button button = (Button) convertView.findViewById(R.id.activecall_activity_holdresume);
            if (button != null) {
                // The button offers Resume for held calls and Hold for every other state, matching
                // the branches in button_click. Its tag records the position button_click uses to
                // find the call.
                if (call.state.equals("Held")) {
                    button.setText(getString(R.string.active_call_resume));
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_arrow_black_24dp, null);
                    button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    button.setText(getString(R.string.active_call_hold));
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_black_24dp, null);
                    button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
                button.setTag(position);
            }
            button = (Button) convertView.findViewById(R.id.activecall_activity_endcall);
            if (button != null) {
                button.setTag(position);
            }
            TextView tv = null;
            tv = (TextView) convertView.findViewById(R.id.activecall_activity_duration);
            if (tv != null) {
                // Active calls show the time elapsed since startTime, recomputed each time the
                // timer rebuilds the rows; other states show the translated state name.
                if (call.state.equals("Active"))
                    tv.setText(DateTimeUtils.calculateCallDurationFrom(call.startTime));
                else
                    tv.setText(Translator.getInstance().getString(call.state));
            }
            TextView tvaddr = null;
            TextView tvname = null;
            tvname = (TextView) convertView.findViewById(R.id.activecall_activity_row_name);
            tvaddr = (TextView) convertView.findViewById(R.id.activecall_activity_row_number);
            if (tvname != null && tvaddr != null) {
                // Without a name the address takes the name line, and the number line is cleared
                // so a recycled row keeps no old number.
                if (call.remoteParty_name == null) {
                    tvname.setText(call.remoteParty_address);
                    tvaddr.setText(null);
                } else {
                    tvname.setText(call.remoteParty_name);
                    tvaddr.setText(call.remoteParty_address);
                }
            }

            ImageButton ib = (ImageButton) convertView.findViewById(R.id.activecall_callrecording);
            if (ib != null) {
                // Shown when the preference is on and the call carries any recording data:
                // recorded is true, or allowedRecordingControls or recordingState is non-null. A
                // call with recorded false and both fields null hides the button.
                if (Preferences.getInstance(getContext()).shouldShowCallRecordingControls() && !(!call.recorded
                        && (call.allowedRecordingControls == null && call.recordingState == null))) {
                    ib.setTag(position);
                    ib.setVisibility(View.VISIBLE);
                    // The lit icon is used only for a recorded call in the Started state; every
                    // other case shows the gray-tinted off icon.
                    if (call.recorded && "Started".equals(call.recordingState)) {
                        ib.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_callrecording_on));
                        ib.clearColorFilter();
                    } else {
                        ib.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_callrecording_off));
                        ib.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
                    }
                    // The button works only when a control other than "none" is offered; otherwise
                    // it is disabled and drawn at alpha 0x5f, 95 of 255, about 37% opacity.
                    if (call.allowedRecordingControls != null && !"none".equals(call.allowedRecordingControls)) {
                        ib.setEnabled(true);
                        ib.setImageAlpha(0xff);
                    } else {
                        ib.setEnabled(false);
                        ib.setImageAlpha(0x5f);
                    }
                } else {
                    ib.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

}
