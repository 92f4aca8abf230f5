/*
 * Runs a dial and in-call keypad screen. Digit keys build a static number string that is shown in
 * a label, sent as a tone to the active call when one exists, and used to query matching directory
 * entries through a ViewModel's LiveData for a fast-scroll list. The Call, direct-transfer and
 * introduction-transfer keys hand the number to the Calls singleton and store it in Preferences,
 * or refill an empty number from the value stored earlier. A broadcast receiver, live between
 * onResume and onPause, shows errors, closes the screen on call events and refreshes the transfer
 * keys. A clipboard listener, attached while the window has focus, keeps a paste button labelled
 * with the current plain-text clip.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsViewModel;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the long-click listener for the 0, 1 and delete keys, and as the click listener given
 * to the contacts adapter, so taps on directory rows arrive in onClick.
 */
public class KeypadActivity extends CCBWActivity implements View.OnLongClickListener, View.OnClickListener
{
    /**
     * LiveData of directory entries matching mNumber. It is replaced on each change to a non-empty
     * number and set to null, together with mObserver, when the number becomes empty.
     */
    private LiveData<List<DirectoryDetails>>                    mLiveData;
    String 														TAG 			= "ccbw.KeypadActivity";
    private Cursor                                              mCursor         = null;
    /**
     * Backing list given to the adapter when it is created.
     */
    private List<DirectoryDetails> 								mDirectory      = new ArrayList<>();
    /**
     * Observer currently attached to mLiveData, or null when no directory query is active. onPause
     * detaches it and onResume attaches it again.
     */
    private Observer                                            mObserver;
    private DirectoryDetailsViewModel                           mViewModel;
    private ContactsFragmentRecyclerViewAdapter                    			mAdapter;
    /**
     * Static, so the typed number outlives this activity instance and is shown again the next time
     * the screen opens. Each path that passes the number to Calls clears it, and so does a call
     * event broadcast.
     */
    public static String                                        mNumber         = "";
    /**
     * Request code used by every CALL_PHONE permission request here and checked in
     * onRequestPermissionsResult.
     */
    private static int                                          kRequestCode_askPermissions 				= 12;


    /**
     * Registered in onResume and unregistered in onPause, so it reacts only while the screen is in
     * the foreground.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String error = intent.getStringExtra("error");
            String action = intent.getAction();
            String eventType = intent.getStringExtra("EventType");
            String eventUserId = intent.getStringExtra("userId");

            Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + eventUserId + ", error: " + error + ", Calls: " + Calls.getInstance().getCallCount());

			// A non-empty error other than "OK" counts as a failure. A null, empty or "OK" error
			// takes the success branch.
			if ((error != null) && (error.length() > 0) && (! error.equals("OK")))
			{
                View coordinator = findViewById(android.R.id.content);
                if (coordinator != null)
                {
                    // We don't show any errors, if a BG ProgressDialog is being shown
					if (mProgressDialog == null)
					{
                        // Short Snackbar on the content root that shows the raw error text.
                        Snackbar.make(coordinator, error, Snackbar.LENGTH_SHORT).show();
                    }
                }
			}
			else // Things are good and hopefully we have something
			{
				// Any Calls broadcast that carries an event type closes the keypad. The static
				// number is cleared first so it does not reappear when the keypad next opens.
				if (("BroadcastFromCalls".equals(action)) && (eventType != null))
				{
					Log.d(TAG, "updateReceiver, Calls: " + Calls.getInstance().getCallCount() + " - closing keypad...");
                    mNumber = "";
					finish();
				}
			}

            // Tested separately from the error check, so a call update refreshes the transfer keys
            // even when an error was shown.
            if (("BroadcastFromXSIEvents".equals(action) && "kEventType_callUpdate".equals(eventType)))
            {
                setTransferButtonVisibility();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        setContentView(R.layout.keypad_activity);

        // The action bar is used without a null check, so the theme must provide one. Its home
        // button shows a close icon and acts as up navigation.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        actionBar.setTitle(null);

        TextView number_label = (TextView) findViewById(R.id.keypad_number_label);
        if (number_label != null)
        {
            // Restores the number held in the static field from an earlier visit.
            number_label.setText(mNumber);
        }

        // Setup the Paste button
        Button btn = (Button) findViewById(R.id.keypad_paste_button);
        // Stays hidden until updatePasteButtonVisibility finds plain text on the clipboard after
        // the window gains focus.
        btn.setVisibility(View.GONE);

        // Supplies the LiveData queried in button_click for entries matching the typed number.
        mViewModel = ViewModelProviders.of(this).get(DirectoryDetailsViewModel.class);

        // The activity is passed as the click listener, so tapping a row calls onClick, which
        // reads the row's tag and its number view.
        mAdapter =  new ContactsFragmentRecyclerViewAdapter(this, mDirectory, this, R.layout.keypad_activity_contact_row);

        FastScrollRecyclerView recyclerView = findViewById(R.id.list);
        if (recyclerView != null)
        {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(mAdapter);
        }
        else
        {
            Log.e(TAG, "onCreate() - could not find RecyclerView");
        }

        // Setup the OnLongClick listeners
        Button zero_btn = (Button) findViewById(R.id.keypad_zero_button);
        if (zero_btn != null)
        {
            zero_btn.setOnLongClickListener(this);
        }

        Button one_btn = (Button) findViewById(R.id.keypad_one_button);
        if (one_btn != null)
        {
            one_btn.setOnLongClickListener(this);
        }

        ImageButton delete_btn = (ImageButton) findViewById(R.id.keypad_delete_button);
        if (delete_btn != null)
        {
            delete_btn.setOnLongClickListener(this);
        }

        // Get the ClipboardManager
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Kept for the focus-driven clipboard listener and the paste-button checks. It must be set
        // before onWindowFocusChanged runs.
        mClipboardManager = clipboard;
    }

    @Override
    protected void onResume()
    {
        // Sets the superclass's TAG field before super.onResume, so the base class logs under this
        // activity's tag.
        super.TAG = TAG;
        super.onResume();

        Log.d(TAG, "onResume()");

        // Register to receive messages.
        IntentFilter filters = new IntentFilter("BroadcastFromCalls");
        filters.addAction("BroadcastFromXSIActions");
        filters.addAction("BroadcastFromXSIEvents");
        filters.addAction("BroadcastFromBlueCloud");
        filters.addAction("BroadcastFromBroadWorks");
        // The receiver gets only these five actions. Any of them can show an error, but only
        // "BroadcastFromCalls" and call updates on "BroadcastFromXSIEvents" trigger further
        // action.
        this.registerReceiver(updateReceiver, filters);

        // Call state may have changed while the screen was paused.
        setTransferButtonVisibility();


        // Attaches again the query that onPause detached, so results keep updating for the number
        // still shown.
        if (mObserver != null)
        {
            if (mLiveData != null)
            {
                mLiveData.observe(this, mObserver);
            }
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.d(TAG, "onPause()");

        unregisterReceiver(updateReceiver);

        if (mObserver != null)
        {
            // Detaches the query observer but keeps both references, so onResume can subscribe
            // again.
            mLiveData.removeObserver(mObserver);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        Log.d(TAG, "onWindowFocusChanged(), hasFocus: " + hasFocus);

        if (hasFocus)
        {
            // Listener to hook up if the clipboard content changes while the window is open
            mClipboardManager.addPrimaryClipChangedListener(listener);
            // Reads the clip right away because it may have changed while the window had no focus,
            // and the listener reports only later changes.
            updatePasteButtonVisibility(hasFocus);
        }
        else
        {
            // No point in listening for clipboard changes, if we don't have the window focus
            mClipboardManager.removePrimaryClipChangedListener(listener);
        }
    }

    // Shrinks the text until it fits the label's height in at most two lines
    void adjustTextSize(TextView tv)
    {
        // Needs a label that has already been measured, since the bounds come from its measured
        // size. It starts at the inner height minus 20 px and lowers the size by 0.1 px on each
        // pass until the measured height no longer exceeds the inner height. For example, with an
        // inner height of 100 px the first try is 80 px; if two lines at 80 px measure 110 px, it
        // tries 79.9, then 79.8, and so on.
        int view_width = tv.getMeasuredWidth() - tv.getPaddingLeft()
                - tv.getPaddingRight();
        int view_height = tv.getMeasuredHeight() - tv.getPaddingBottom()
                - tv.getPaddingTop();
        float biggest_text_size = view_height - 20;

        float ts = biggest_text_size;
        // Starting above any real height forces at least one measuring pass.
        int max_height = Integer.MAX_VALUE;
        while (max_height > view_height)
        {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
            tv.setMaxLines(2);
            // A height spec of 0 means UNSPECIFIED, so the text takes all the height it needs and
            // the measured height shows whether it fits.
            tv.measure(View.MeasureSpec.makeMeasureSpec(view_width,
                    View.MeasureSpec.EXACTLY), 0);

            max_height = tv.getMeasuredHeight();
            ts -= 0.1f;
        }
    }

    ClipboardManager mClipboardManager = null;
    /**
     * Registered only between gaining and losing window focus, so passing true matches the focus
     * state whenever it fires.
     */
    ClipboardManager.OnPrimaryClipChangedListener listener = new ClipboardManager.OnPrimaryClipChangedListener()
    {
        public void onPrimaryClipChanged()
        {
            Log.d(TAG, "onPrimaryClipChanged()");
            updatePasteButtonVisibility(true);
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Log.d(TAG, "onItemClick(), position: " + position + ", position: " + position);
        }
    };

    /**
     * Direct transfer is shown whenever Calls reports any call. Introduction transfer also needs
     * exactly one active call. INVISIBLE rather than GONE keeps the keys' space in the layout, so
     * nothing shifts when they hide.
     */
    void setTransferButtonVisibility()
    {
        boolean anyCall = (Calls.getInstance().getCallCount() > 0);

        // Setup the Transfer buttons
        ImageButton btn = (ImageButton) findViewById(R.id.keypad_transfer_direct);
        if (btn != null)
        {
            btn.setVisibility(anyCall == true? View.VISIBLE : View.INVISIBLE);
        }

        btn = (ImageButton) findViewById(R.id.keypad_transfer_introduction);
        if (btn != null)
        {
            btn.setVisibility((anyCall) && (Calls.getInstance().getActiveCallCount() == 1)? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shows the button, labelled with the first clip item's text, only when the window has focus
     * and the primary clip is plain text whose first item has non-empty text. In every other case,
     * including no focus, no clip or a non-text clip, the button is hidden.
     */
    private void updatePasteButtonVisibility(boolean hasFocus)
    {
        Log.d(TAG, "updatePasteButtonVisibility(hasFocus=" + hasFocus + ")");

        Button btn = (Button) findViewById(R.id.keypad_paste_button);
        // Stays empty unless every check passes, and whether it is empty alone decides visibility
        // below.
        String paste_text = "";

        if ((hasFocus) && mClipboardManager.hasPrimaryClip())
        {
            if (            (mClipboardManager.getPrimaryClipDescription().hasMimeType("text/plain"))
                    &&      (mClipboardManager.getPrimaryClip().getItemCount() > 0)
            )
            {
                ClipData.Item item = mClipboardManager.getPrimaryClip().getItemAt(0);
                if (item != null)
                {
                    if ((item.getText() != null) && (! item.getText().toString().isEmpty()))
                    {
                        paste_text += item.getText().toString();
                    }
                }
            }
        }

        if (paste_text.isEmpty())
        {
            btn.setVisibility(View.GONE);
        }
        else
        {
            btn.setVisibility(View.VISIBLE);
            btn.setText(paste_text);
        }

        Log.d(TAG, "updatePasteButtonVisibility(hasFocus=" + hasFocus + "), paste_text: " + paste_text);
    }


    /**
     * A long press on 1 sets the number to a fixed value when isTDCA is set, otherwise to the
     * profile's extension if one is known. A long press on 0 appends '+', and a long press on
     * delete clears the number. Unlike button_click, this only redraws the label: it does not
     * resize the text, send tones or refresh the directory query.
     */
    @Override
    public boolean onLongClick(View view)
    {
        Log.e(TAG, "onLongClick(), target.getId() = " + view.getId());

        boolean consumed = false;

        if (view.getId() == R.id.keypad_one_button)
        {
            if (Preferences.getInstance().isTDCA())
            {
                mNumber = "+4500000000";
            }
            else if(BroadworksSettings.profile != null && BroadworksSettings.profile.extension != null)
            {
                mNumber = BroadworksSettings.profile.extension;
            }
            // Consumed even if neither branch changed the number, so the short click that would
            // add the digit 1 does not follow.
            consumed = true;
        }
        else if (view.getId() == R.id.keypad_zero_button)
        {
            // Returning true stops the following short click, so a long press on 0 gives only "+",
            // not "+0".
            mNumber += "+";
            consumed = true;
        }
        else if (view.getId() == R.id.keypad_delete_button)
        {
            mNumber = "";
            consumed = true;
        }

        TextView number_label = (TextView) findViewById(R.id.keypad_number_label);
        if (number_label != null)
        {
            number_label.setText(mNumber);
        }

        // Returning true here indicates the call is consumed by the listener
        // so do not process further
        return consumed;
    }

    /**
     * Single click handler for all keypad keys, chosen by view id. The tone keys only set dtmf,
     * which is appended and possibly sent after the chain; the other keys edit or use mNumber
     * directly. Every path then redraws the label and either queries the directory again or drops
     * the query, to match the new number.
     */
    public void button_click(View button)
    {
        String dtmf = "";

        if (button.getId() == R.id.keypad_one_button)
        {
            Log.d(TAG, "button_click(), keypad_one_button");

            dtmf = "1";
        }
        else if (button.getId() == R.id.keypad_two_button)
        {
            Log.d(TAG, "button_click(), keypad_two_button");
            dtmf = "2";
        }
        else if (button.getId() == R.id.keypad_three_button)
        {
            Log.d(TAG, "button_click(), keypad_three_button");
            dtmf = "3";
        }
        else if (button.getId() == R.id.keypad_four_button)
        {
            Log.d(TAG, "button_click(), keypad_four_button");
            dtmf = "4";
        }
        else if (button.getId() == R.id.keypad_five_button)
        {
            Log.d(TAG, "button_click(), keypad_five_button");
            dtmf = "5";
        }
        else if (button.getId() == R.id.keypad_six_button)
        {
            Log.d(TAG, "button_click(), keypad_six_button");
            dtmf = "6";
        }
        else if (button.getId() == R.id.keypad_seven_button)
        {
            Log.d(TAG, "button_click(), keypad_seven_button");
            dtmf = "7";
        }
        else if (button.getId() == R.id.keypad_eight_button)
        {
            Log.d(TAG, "button_click(), keypad_eight_button");
            dtmf = "8";
        }
        else if (button.getId() == R.id.keypad_nine_button)
        {
            Log.d(TAG, "button_click(), keypad_nine_button");
            dtmf = "9";
        }
        else if (button.getId() == R.id.keypad_zero_button)
        {
            Log.d(TAG, "button_click(), keypad_zero_button");
            dtmf = "0";
        }
        else if (button.getId() == R.id.keypad_star_button)
        {
            Log.d(TAG, "button_click(), keypad_star_button");
            dtmf = "*";
        }
        else if (button.getId() == R.id.keypad_hash_button)
        {
            Log.d(TAG, "button_click(), keypad_hash_button");
            dtmf = "#";
        }
        else if (button.getId() == R.id.keypad_delete_button)
        {
            Log.d(TAG, "button_click(), keypad_delete_button");

            // Delete on an empty number does nothing.
            if (mNumber.length() > 0)
            {
                mNumber = mNumber.substring(0, mNumber.length() - 1);
            }
        }

        else if (button.getId() == R.id.keypad_transfer_direct)
        {
            Log.d(TAG, "button_click(), keypad_transfer_direct");

            // A non-empty number is transferred and remembered. An empty one is filled from the
            // last transfer target, so a second press transfers to that target.
            if ((mNumber != null) && (mNumber.length() > 0))
            {
                Calls.getInstance().transfer(mNumber, this);
                Preferences.getInstance().setLastTransferToNumber(mNumber);
                mNumber = "";
                // Nothing more to do here
            }
            else
            {
                // Nothing in the query (otherwise we would have done a transfer)
                // So pick up the last transfer we did
                mNumber = Preferences.getInstance().getLastTransferToNumber();
            }
        }
        else if (button.getId() == R.id.keypad_call)
        {
            Log.d(TAG, "button_click(), keypad_call");

            // With native dialing and no CALL_PHONE permission, only the permission request is
            // sent. The number stays typed, so the user can press Call again after granting it.
            if ((mNumber != null) && (mNumber.length() > 0))
            {
                if (   Calls.getInstance().useNativeDialing()
                    && ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                        )
                {
                    // Permission is not granted, so request the permission
                    ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CALL_PHONE}, kRequestCode_askPermissions);
                    Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
                }
                else
                {
                    Calls.getInstance().call(mNumber, this);
                    Preferences.getInstance().setLastCalledNumber(mNumber);
                    mNumber = "";
                    // Nothing more to do here
                }
            }
            else
            {
                // Nothing in the query (otherwise we would have called)
                // So pick up the last
                mNumber = Preferences.getInstance().getLastCalledNumber();
            }
        }
        else if (button.getId() == R.id.keypad_transfer_introduction)
        {
            Log.d(TAG, "button_click(), keypad_transfer_introduction");

            // Same flow as the Call key, but the number is stored as the last consulted-transfer
            // target, and an empty number is refilled from that target.
            if ((mNumber != null) && (mNumber.length() > 0))
            {
                if (   Calls.getInstance().useNativeDialing()
                    && ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                        )
                {
                    // Permission is not granted, so request the permission
                    ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CALL_PHONE}, kRequestCode_askPermissions);
                    Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
                }
                else
                {
                    // The consultation leg is started as an ordinary call through Calls.call.
                    Calls.getInstance().call(mNumber, this);
                    Preferences.getInstance().setLastConsultedTransferToNumber(mNumber);
                    mNumber = "";
                    // Nothing more to do here
                }
            }
            else
            {
                // Nothing in the query, so pick up the last consulted transfer number
                mNumber = Preferences.getInstance().getLastConsultedTransferToNumber();
            }
        }
        else if (button.getId() == R.id.keypad_paste_button)
        {
            // Also note, we allow pasting of a number with extra garbage in it
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Reads a freshly fetched clipboard and appends the clip after whatever is already
            // typed, so pasting twice doubles the text.
            String pasted_number = null;
            {
                if (      (clipboard.hasPrimaryClip())
                        &&(clipboard.getPrimaryClipDescription().hasMimeType("text/plain"))
                        &&(clipboard.getPrimaryClip().getItemCount() > 0)
                        )
                {
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    if ((item.getText() != null) && (! item.getText().toString().isEmpty()))
                    {
                        pasted_number = item.getText().toString();
                    }
                }
            }

            if ((pasted_number != null) && (!pasted_number.isEmpty()))
            {
                mNumber += pasted_number;
                Log.d(TAG, "button_click(), keypad_paste_button, pasted: " + pasted_number);
            }
            else
            {
                Log.d(TAG, "button_click(), keypad_paste_button - but nothing to paste");
            }
        }
        else
        {
            Log.d(TAG, "button_click(), unregistered button, id: " + button.getId() + ", tag: " + button.getTag());
        }

        // Only the twelve tone keys set dtmf, so this block is skipped for delete, paste and the
        // action keys.
        if (dtmf.length() > 0)
        {
            mNumber = mNumber + dtmf;

            // Without an active call, the digit only extends the number. With one, it is also sent
            // to that call as a tone.
            Call call = Calls.getInstance().getActiveCall();
            if (call != null)
            {
                // Must add a variable here because inside the done() method variables need to be final
                final String finalDtmf = dtmf;
                // Sends the single digit for the active call's user and call ids. The result
                // string passed to the callback is only logged.
                BroadWorks.getInstance().CallCommand("TransmitDTMF", call.userId, call.callId, dtmf, new BroadWorks.DoneCallback()
                {
                    @Override
                    public void done(String e)
                    {
                        Log.d(TAG, "button_click(), dtmf: " + finalDtmf + ", result:" + e + ", ActiveCallCount() " + Calls.getInstance().getActiveCallCount());
                        // With more than one active call, the typed number is cleared once the
                        // tone is sent, and the empty label is redrawn 300 ms later on the main
                        // thread. The directory query is not dropped on this path.
                        if (Calls.getInstance().getActiveCallCount() > 1)
                        {
                            mNumber = "";
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            TextView number_label =
                                                    (TextView) findViewById(R.id.keypad_number_label);
                                            if (number_label != null)
                                            {
                                                number_label.setText(mNumber);
                                                adjustTextSize(number_label);
                                            }

                                            Log.d(TAG, "button_click(), mNumber is now " + mNumber);
                                        }
                                    });
                                }
                            }, 300);
                        }
                    }
                });
            }
        }

        // Runs before the tone callback, so the digit appears at once even if the callback clears
        // the number later.
        TextView number_label = (TextView) findViewById(R.id.keypad_number_label);
        if (number_label != null)
        {
            number_label.setText(mNumber);
            adjustTextSize(number_label);
        }

        // Every change to a non-empty number creates a new observer and runs a fresh query. The
        // old observer is detached first so results for the previous number stop arriving.
        if (mNumber.length() > 0)
        {
            if (mObserver != null)
            {
                if (mLiveData != null)
                {
                    mLiveData.removeObserver(mObserver);
                }
            }

            mObserver = new Observer<List<DirectoryDetails>>()
            {
                @Override
                public void onChanged(final List<DirectoryDetails> items)
                {
                    // Update the adapter with the matching directory entries.
                    Log.d(TAG, "onCreateView(), onChanged() - directory.size(): " + items.size());
                    // Each emission, including the current value delivered when observing starts,
                    // is passed to the adapter.
                    mAdapter.addItems(items);
                }
            };

            // With this activity as lifecycle owner, results arrive only while it is at least
            // started.
            mLiveData = mViewModel.getAllDetailsForUserMatching(mNumber);
            mLiveData.observe(this, mObserver);

            Log.d(TAG, "button_click(), mNumber: " + mNumber + ", mDirectory.size(): " + mDirectory.size());
        }
        else
        {
            if (mObserver != null)
            {
                if (mLiveData != null)
                {
                    mLiveData.removeObserver(mObserver);
                }
            }
            // Setting both to null stops onResume from attaching again a query for a number that
            // is now empty.
            mObserver = null;
            mLiveData = null;
            Log.d(TAG, "button_click(), mNumber is empty");
        }
    }

    /**
     * The tapped row's tag is expected to hold its DirectoryDetails, but the number is read from
     * the row's number TextView. The number is shown, then either called at once or the permission
     * is requested, as with the Call key. It is stored as the last consulted-transfer target, and
     * the directory query is left as it was.
     */
    @Override
    public void onClick(View view)
    {
        DirectoryDetails details = (DirectoryDetails) view.getTag();
        Log.d(TAG, "onClick(), details = " + details.toString());

        // Rows without this view are ignored after the log line.
        TextView number_label = (TextView) view.findViewById(R.id.contact_fragment_row_number);
        if (number_label != null)
        {
            Log.d(TAG, "onClick(), number = " + number_label.getText());
            mNumber = number_label.getText().toString();

            TextView number_view = (TextView) findViewById(R.id.keypad_number_label);
            if (number_view != null)
            {
                number_view.setText(mNumber);
                adjustTextSize(number_view);
            }

            if (       Calls.getInstance().useNativeDialing()
                    && ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    )
            {
                // Permission is not granted, so request the permission
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CALL_PHONE}, kRequestCode_askPermissions);
                Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
            }
            else
            {
                Calls.getInstance().call(mNumber, this);
                Preferences.getInstance().setLastConsultedTransferToNumber(mNumber);
                mNumber = "";
                // Nothing more to do here
            }
        }
    }

    /**
     * Acts only on this activity's request code and only reports a denied CALL_PHONE. A grant
     * starts nothing, so the user presses the action again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Permission request results
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == kRequestCode_askPermissions)
        {
            // Walks permissions and grantResults together, since the framework returns them as
            // matching arrays.
            for (int i = 0; i< permissions.length; i++)
            {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(android.Manifest.permission.CALL_PHONE))
                {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        // The permission was denied - so show a warning why Phone Calls will not work
                        View coordinator = findViewById(android.R.id.content);
                        if (coordinator != null)
                        {
                            Snackbar.make(coordinator, R.string.dialing_not_permitted, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

}
