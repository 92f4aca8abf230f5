/*
 * Displays and edits the logged-in user's Personal Assistant settings. It shows presence,
 * attendant number, ring splash, transfer-to-attendant, exclusion numbers and assignable call-to
 * numbers. update_view copies the cached directory details and the shared static
 * BroadworksSettings fields into the widgets. User edits arrive through the listener interfaces
 * the activity implements, change those shared settings in place, and start an XSI write task.
 * When a task finishes, a successful write re-renders the screen and a failed one triggers a full
 * refresh. A broadcast receiver, registered only between onResume and onPause, re-renders the
 * screen when a matching XSI event or action arrives.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself is the listener for the switches, both list views and the attendant-number
 * editor. The handlers therefore tell sources apart by view id or by adapter identity.
 */
public class SettingPAActivity extends CCBWActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    /**
     * onCreate copies this tag into the base class before calling super.onCreate, so the base
     * activity's log lines carry the same tag.
     */
    String TAG = "ccbw.SettingPAActivity";
    /**
     * Holds this activity once onCreate has run; the anonymous click listener and the task
     * callbacks use it where a plain this would refer to the inner object.
     */
    Context mContext = null;
    boolean mSpinnerIsInitialized = false;
    boolean mSwitchIsInitialized = false;
    /**
     * Rebuilt on every update_view from the shared exclusion list, holding only the numbers. It is
     * the backing data for the exclusion ListView and decides between the real adapter and the
     * one-row placeholder.
     */
    ArrayList<String> mExclusionNumberList = null;
    ArrayList<BroadWorksPersonalAssistantCallToNumber> mCallToNumbers = null;
    List<String> in = null;
    /**
     * onItemClick compares the clicked list's adapter against this reference, so it must be the
     * exact instance set on the exclusion ListView.
     */
    ArrayAdapter<String> mExclusionNumberListAdapter;
    /**
     * Stays null while there are no call-to numbers, so a tap on the placeholder row never matches
     * it in onItemClick.
     */
    ArrayAdapter<BroadWorksPersonalAssistantCallToNumber> mCallToNumbersAdapter;


    /**
     * Re-renders the screen for two broadcast actions. For "BroadcastFromXSIActions" it reacts
     * only when eventData concerns the Personal Assistant service. For "BroadcastFromXSIEvents" it
     * reacts only when the event's userId is the logged-in username.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String Error = intent.getStringExtra("error");
            String Action = intent.getAction();
            String EventType = intent.getStringExtra("EventType");
            String EventData = intent.getStringExtra("eventData");
            String userId = intent.getStringExtra("userId");

            // Action broadcasts are not user-scoped here; only the service named in eventData
            // decides whether this screen cares.
            if ("BroadcastFromXSIActions".equals(Action)) {
                // Spaces are removed before the prefix test, so an eventData of "Personal
                // Assistant ..." matches "PersonalAssistant" just as the unspaced form does. A
                // null eventData is ignored.
                if (EventData != null && EventData.replace(" ", "").startsWith("PersonalAssistant")) {
                    Log.d(TAG, "updateReceiver, " + Action + ", event: " + EventType + ", userId: " + userId + ", error: " + Error);
                    update_view();
                }
            }

            // Event broadcasts are filtered by user instead, so events for other users leave the
            // screen untouched.
            if ("BroadcastFromXSIEvents".equals(Action)) {
                if (Preferences.getInstance().getUsername().equals(userId)) {
                    Log.d(TAG, "updateReceiver, " + Action + ", event: " + EventType + ", userId: " + userId + ", error: " + Error);
                    update_view();
                }
            }
        }
    };

    //region onCreate()
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tag must be set before super.onCreate so that logging done during the base class's
        // creation already uses it.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.setting_pa);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.service_personal_assistant);

        TextView copr_notice = (TextView) findViewById(R.id.account_copyright_notice);
        if (copr_notice != null) {
            copr_notice.setText(Preferences.getInstance().getAppName());
        }

        // Both lists are created here because update_view, first called from onResume, clears and
        // fills mExclusionNumberList without a null check.
        mExclusionNumberList = new ArrayList<String>();
        mCallToNumbers = new ArrayList<BroadWorksPersonalAssistantCallToNumber>();

        // Tapping the presence row opens the presence editor only when cached presence data
        // exists. Otherwise it shows a "refreshing" snackbar and stays on this screen.
        View presence_row = findViewById(R.id.contactdetail_fragment_presence_row);
        if (presence_row != null) {
            presence_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick(presence_row)");

                    // Looks up the cached directory details for the current username. Either no
                    // row or a row without pa_presence means there is nothing to edit yet.
                    DirectoryDetails details = CCBWDatabase.getInstance(mContext).detailsDao().getDetailsFor(Preferences.getInstance().getUsername());
                    if (details == null || details.pa_presence == null) {
                        View view = findViewById(android.R.id.content);
                        if (view != null) {
                            Snackbar.make(view, R.string.refreshing, Snackbar.LENGTH_LONG).show();
                        }
                        return;
                    }

                    Intent i = new Intent(mContext, SettingPAPresenceActivity.class);
                    startActivity(i);
                }
            });
            presence_row.requestFocus();
        }

    }
    //endregion onCreate()


    //region onResume()
    @Override
    public void onResume() {
        // The screen is redrawn before the receiver is registered, so the data shown is current as
        // of resume. Later changes then arrive as broadcasts.
        super.onResume();
        Log.d(TAG, "onResume: ");
        update_view();
        IntentFilter filter = new IntentFilter("BroadcastFromXSIEvents");
        filter.addAction("BroadcastFromXSIActions");
        // Registered here and unregistered in onPause, so the receiver only calls update_view
        // while the activity is in the foreground.
        registerReceiver(updateReceiver, filter);
    }
    //endregion onResume()


    //region onPause()
    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that was
        // never registered throws.
        unregisterReceiver(updateReceiver);
    }
    //endregion onPause()


    //region onCreateOptionsMenu()
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Two menu resources are merged into one options menu, giving the refresh and add actions
        // handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.refresh, menu);
        getMenuInflater().inflate(R.menu.add, menu);
        return true;
    }
    //endregion onCreateOptionsMenu()


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected, refresh");
            refresh();
            return true;
        } else if (item.getItemId() == R.id.action_add) {
            Log.d(TAG, "onOptionsItemSelected, add");
            // Adding opens the exception editor without the "BroadWorksPAExclusion" extra. Editing
            // an existing entry from onItemClick passes its list position instead.
            Intent i = new Intent(this, SettingPAEditExceptionActivity.class);
            startActivity(i);
            return true;
        } else {
            Log.d(TAG, "onOptionsItemSelected: item.getItemId(): " + item.getItemId());
        }

        // Items that are neither refresh nor add, such as the up arrow enabled in onCreate, go to
        // the base class.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Rebuilds every section from the shared state: presence from the database, switches and
     * attendant number from mPersonalAssistant, and both lists from the static exclusion and
     * call-to-number lists. It can run repeatedly, from onResume, broadcasts and task completions,
     * so it detaches listeners before setting values.
     */
    void update_view() {

        final CCBWDatabase db = CCBWDatabase.getInstance(mContext);
        DirectoryDetails details = db.detailsDao().getDetailsFor(Preferences.getInstance().getUsername());


        TextView presence_details = findViewById(R.id.contactdetail_fragment_presence_row_details);
        TextView presence_status = findViewById(R.id.contactdetail_fragment_presence_row_status);
        ImageView presence_icon = findViewById(R.id.contactdetail_fragment_presence_row_icon);
        // The presence section is left as it is when no cached details or presence exist. Its text
        // and icon then keep whatever they showed before.
        if (details != null && details.pa_presence != null) {
            Log.d(TAG, "update_view: presence: " + details.pa_presence + ", getAvailableInString(): " + DateTimeUtils.getAvailableInString(details.pa_expirationTime));

            presence_status.setText(Translator.getInstance().getPresenceString(details.pa_presence));
            presence_details.setText(DateTimeUtils.getAvailableInString(details.pa_expirationTime));
            // A pa_presence of "None" shows the available icon; any other value shows the
            // not-available icon.
            if (details.pa_presence.equals("None")) {
                presence_icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_available_yes));
            } else {
                presence_icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_available_no));
            }
        }

        // attendantnumber
        if (BroadworksSettings.getInstance().mPersonalAssistant != null) {
            EditText e = (EditText) findViewById(R.id.settings_pa_attendantNumber);
            if (e != null) {
                // Listeners are detached before setText and the editor-action listener is attached
                // afterward. This keeps the programmatic update from being handled as user input.
                e.setOnKeyListener(null);
                e.setOnFocusChangeListener(null);
                e.setText(BroadworksSettings.getInstance().mPersonalAssistant.attendantNumber);
                e.setOnEditorActionListener(this);
            }

            Switch ringSplash = (Switch) findViewById(R.id.settings_pa_ringSplash_switch);
            if (ringSplash != null) {
                // Without removing the listener first, setChecked would call onCheckedChanged,
                // which writes the setting back to the server and calls update_view again.
                ringSplash.setOnCheckedChangeListener(null);
                ringSplash.setChecked(BroadworksSettings.getInstance().mPersonalAssistant.ringSplash);
                ringSplash.setOnCheckedChangeListener(this);
            }

            Switch sendToPA = (Switch) findViewById(R.id.settings_pa_TransferToAttendant_switch);
            if (sendToPA != null) {
                sendToPA.setOnCheckedChangeListener(null);
                sendToPA.setChecked(BroadworksSettings.getInstance().mPersonalAssistant.enableTransferToAttendant);
                sendToPA.setOnCheckedChangeListener(this);
            }
        }

        // Clearing first keeps numbers from piling up as duplicates across repeated update_view
        // calls.
        mExclusionNumberList.clear();

        if (BroadworksSettings.mPersonalAssistantExclusionNumberList != null &&
                BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList != null) {
            for (int i = 0; i < BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.size(); i++) {
                mExclusionNumberList.add(BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.get(i).number);
            }
        }
        // With at least one number, the rows come from the shared entry list. Otherwise a single
        // placeholder row with the "empty" string is shown.
        if (mExclusionNumberList.size() > 0) {
            mExclusionNumberListAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1,
                    mExclusionNumberList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    //Use super class to create the View
                    View v = super.getView(position, convertView, parent);

                    // The row label is taken from the shared entry at the same position, so its
                    // description can be shown along with the number. Positions past the end of
                    // that list keep the plain number the superclass already set.
                    BroadWorksPersonalAssistantExclusionNumberEntry e = null;
                    if (BroadworksSettings.mPersonalAssistantExclusionNumberList != null &&
                            BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList != null &&
                            position < BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.size()) {
                        e = BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.get(position);
                    }
                    if (e != null) {
                        // For example, description "Office" and number "1234" give "Office
                        // (1234)". A null or empty description gives just "1234".
                        String s = e.description;
                        if (s == null || s.length() == 0) {
                            s = e.number;
                        } else {
                            s = s + " (" + e.number + ")";
                        }
                        TextView tv = (TextView) v.findViewById(android.R.id.text1);
                        tv.setText(s);
                    }
                    return v;
                }
            };
        } else {
            mExclusionNumberListAdapter = new ArrayAdapter<String>(this,
                    R.layout.setting_pa_emptynumber_row,
                    new String[]{getString(R.string.settings_pa_emptynumber_row)});
        }

        ListView lvn = (ListView) findViewById(R.id.settings_pa_ExclusionNumberList);
        if (lvn != null) {
            lvn.setAdapter(mExclusionNumberListAdapter);
            lvn.setOnItemClickListener(this);
            lvn.requestFocus();
            // Sizes the list to its row count, but never below one row. With 0 or 1 numbers it is
            // one row tall; with 4 numbers it is four rows tall.
            setListViewHeightBasedOnChildren(lvn, mExclusionNumberList.size() > 1 ? mExclusionNumberList.size() : 1);
        }

        ListView lvc = (ListView) findViewById(R.id.settings_pa_callToNumbers);
        // The real adapter is used only when the shared call-to list has at least one entry.
        // Otherwise a one-row placeholder is shown and mCallToNumbersAdapter is cleared.
        if (BroadworksSettings.mPersonalAssistantAvailableCallToNumbers != null &&
                BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers != null &&
                BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.size() > 0) {
            // The adapter is given the shared list itself, so toggles made to its entries
            // elsewhere show up on the next redraw.
            mCallToNumbersAdapter = new CallToNumberAdapter(this,
                    BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers);
            lvc.setAdapter(mCallToNumbersAdapter);
            setListViewHeightBasedOnChildren(lvc, BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.size());
        } else {
            lvc.setAdapter(new ArrayAdapter<String>(this,
                    R.layout.setting_pa_emptynumber_row,
                    new String[]{getString(R.string.settings_pa_empty_calltonumbers)}));
            mCallToNumbersAdapter = null;
            setListViewHeightBasedOnChildren(lvc, 1);
        }
        // Set in both branches. A tap on the placeholder falls through to the log-only branch of
        // onItemClick, because its adapter is not mCallToNumbersAdapter.
        lvc.setOnItemClickListener(this);

    }

    @Override
    void refresh() {
        // The base refresh runs first; this override then shows a blocking progress dialog and
        // fetches the Personal Assistant settings again.
        super.refresh();

        mProgressDialog = ProgressDialog.show(
                mContext, null,
                getString(R.string.refreshing),
                true);
        (new XSIActionsGetTask() {
            // Runs when the fetch finishes, whether or not an error string is returned. It always
            // dismisses the dialog and redraws from whatever the shared state now holds.
            @Override
            protected void onPostExecute(String error) {

                super.onPostExecute(error);

                Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + error);

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Cleared so that a later write or refresh does not try to dismiss a dialog that
                // is already gone.
                mProgressDialog = null;
                update_view();
            }
        }).execute("Personal Assistant");
    }

    //region ListView.OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter reference tells the two lists apart, because both call this one listener.
        if (parent.getAdapter() == mExclusionNumberListAdapter) {
            Log.d(TAG, "ExclusionNumberList, onItemClick: " + position);

            Intent i = new Intent(this, SettingPAEditExceptionActivity.class);
            // The list position is the only thing passed. The editor is expected to find the same
            // entry in the shared exclusion list by that index.
            i.putExtra("BroadWorksPAExclusion", position);
            startActivity(i);
        } else if (parent.getAdapter() == mCallToNumbersAdapter) {
            Log.d(TAG, "CallToNumbers, onItemClick: " + position);

            // The bounds check guards against the shared list having shrunk since the row was
            // drawn.
            if (BroadworksSettings.mPersonalAssistantAvailableCallToNumbers != null &&
                    BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers != null &&
                    position < BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.size()) {
                // Flips the assigned flag in the shared list in place. It then sends all assigned
                // numbers to the server, whose result either redraws or refreshes.
                BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(position).assigned = !
                        BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(position).assigned;
                write_pa_assigned_numbers();
            }

        } else {
            Log.d(TAG, "Listview, onItemClick: " + position);
        }
    }

    //endRegion ListView.OnItemClickListener


    //region CompoundButton.OnCheckedChangeListener

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The two service switches store the switch's current state and write the whole Personal
        // Assistant setting, which also picks up the attendant number typed in the editor.
        if (buttonView.getId() == R.id.settings_pa_TransferToAttendant_switch) {
            Log.d(TAG, "CallToNumbers, onCheckedChanged: enableTransferToAttendant is now " + isChecked);
            BroadworksSettings.getInstance().mPersonalAssistant.enableTransferToAttendant = buttonView.isChecked();
            write_pa();
        } else if (buttonView.getId() == R.id.settings_pa_ringSplash_switch) {
            Log.d(TAG, "CallToNumbers, onCheckedChanged: ringSplash is now " + isChecked);
            BroadworksSettings.getInstance().mPersonalAssistant.ringSplash = buttonView.isChecked();
            write_pa();
        } else if (buttonView.getId() == R.id.settings_pa_callToNumber_switch) {
            // The row position was stored as the switch's tag in CallToNumberAdapter.getView; the
            // cast assumes that tag is an Integer.
            int position = (Integer) buttonView.getTag();
            if (BroadworksSettings.mPersonalAssistantAvailableCallToNumbers != null &&
                    BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers != null &&
                    position < BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.size()) {
                // The stored flag is flipped rather than set to isChecked. This relies on getView
                // having set the switch from that same flag, so a flip matches the new switch
                // state.
                BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(position).assigned = !
                        BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(position).assigned;
                Log.d(TAG, "CallToNumbers, onCheckedChanged: " +
                        BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(position).type +
                        "(" + BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(position).number + ") " +
                        isChecked);
                write_pa_assigned_numbers();
            } else {
                Log.d(TAG, "CallToNumbers, onCheckedChanged, position " + position + " not a valid CallToNumber!");
            }

        }
    }

    //endRegion CompoundButton.OnCheckedChangeListener


    private void write_pa() {

        // attendantnumber


        EditText e = (EditText) findViewById(R.id.settings_pa_attendantNumber);
        // The typed attendant number is copied into the shared settings before the write, so both
        // switch changes and the editor's done action send it.
        if (e != null && e.getText() != null) {
            BroadworksSettings.mPersonalAssistant.attendantNumber = e.getText().toString();
        }


        // The progress dialog blocks further input until the write task reports back in
        // onPostExecute.
        mProgressDialog = ProgressDialog.show(
                this, null,
                getString(R.string.progress_updating_pa),
                true);

        (new XSIActionsWriteSettingsTask() {
            @Override
            protected void onPostExecute(String error) {
                super.onPostExecute(error);

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
                // After a failed write, the error is shown in a snackbar and everything is fetched
                // again. This puts the widgets back in line with the server instead of showing the
                // local edit that was not saved.
                if (error != null) {
                    Log.d(TAG, "error changing pa: " + error);
                    View view = findViewById(android.R.id.content);
                    if (view != null) {
                        Snackbar.make(view, error, Snackbar.LENGTH_LONG).show();
                    }
                    // This calls refresh, whose own callback redraws the screen, so no update_view
                    // call is needed on this path.
                    refresh();
                } else {
                    update_view();
                }


            }
        }).execute("Personal Assistant");

    }


    /**
     * Sends the assigned flags of the shared call-to-number list. Any toggle, from a row tap or a
     * row switch, must change that list before this is called.
     */
    private void write_pa_assigned_numbers() {

        mProgressDialog = ProgressDialog.show(
                this, null,
                getString(R.string.progress_updating_pa),
                true);

        (new XSIActionsWritePAAssignedCallToNumbersTask() {
            @Override
            protected void onPostExecute(String error) {
                super.onPostExecute(error);

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
                if (error != null) {
                    Log.d(TAG, "error changing pa: " + error);
                    View view = findViewById(android.R.id.content);
                    if (view != null) {
                        Snackbar.make(view, error, Snackbar.LENGTH_LONG).show();
                    }
                    refresh();
                } else {
                    update_view();
                }

            }
        }).execute("Personal Assistant");

    }

    //region TextView.OnEditorActionListener

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Hardware keys give a non-null event while soft-keyboard actions may give null, so both
        // cases are logged.
        if (event != null) {

            Log.d(TAG, "onKey(), event: " + event.toString() + ", actionId: " + actionId);

        } else {
            Log.d(TAG, "onKey(), event: null, actionId: " + actionId);

        }

        // Only the Done action saves the attendant number; other editor actions just fall through.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Log.d(TAG, "onKey(), actionId == IME_ACTION_DONE");

            write_pa();
        }

        // Returning false reports the action as unhandled, so the framework's default handling of
        // it still runs after the save starts.
        return false;
    }

    //endRegion TextView.OnEditorActionListener

    // sizes the list to show the given number of rows, based on the height of the first row
    private void setListViewHeightBasedOnChildren(ListView listView, int childcount) {
        // Gives the list a fixed height: one measured row times the count. The list is meant to
        // sit fully expanded rather than scroll on its own.
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            return;
        }

        // Only row 0 is measured, so every row is assumed to be as tall as the first one. The
        // method quietly returns when there is no adapter or no row view.
        View mView = listAdapter.getView(0, null, listView);

        if (mView == null) {
            return;
        }

        // Passing 0 for both measure specs means UNSPECIFIED, so the row reports its natural size.
        mView.measure(0, 0);

        // For example, a measured height of 48 with top and bottom padding of 8 each gives 64 per
        // row. With childcount 3 that makes 192.
        int height = (mView.getMeasuredHeight() + (mView.getPaddingTop() + mView.getPaddingBottom()));
        height = height * childcount;

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }


    /**
     * Draws each call-to number as a row with a switch labelled by its type and number. The switch
     * is checked from the entry's assigned flag and reports back to the activity's
     * onCheckedChanged.
     */
    public class CallToNumberAdapter extends ArrayAdapter<BroadWorksPersonalAssistantCallToNumber> {

        public CallToNumberAdapter(Context context, List<BroadWorksPersonalAssistantCallToNumber> objects) {
            // The layout passed to super is not used for rows, because getView inflates
            // setting_pa_calltonumber_row itself.
            super(context, R.layout.contactdetail_presence_row, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused; only a missing row is inflated. Every field set below is
            // therefore set again on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.setting_pa_calltonumber_row, parent, false);
            }

            Switch sw = (Switch) convertView.findViewById(R.id.settings_pa_callToNumber_switch);
            if (sw != null) {
                BroadWorksPersonalAssistantCallToNumber r = null;
                // The entry is read straight from the shared list by position, the same list
                // update_view passed to the constructor.
                r = BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(position);

                // The label defaults to the translated type name. When isTele2HostedVoice() is
                // true, "Primary" and "Mobility" are replaced by fixed and mobile identity
                // strings.
                String name = Translator.getInstance().getString(r.type);
                if (Preferences.getInstance().isTele2HostedVoice()) {
                    if (r.type.equals("Primary")) {
                        name = getString(R.string.contactdetail_fragment_row_identity_fixed);
                    } else if (r.type.equals("Mobility")) {
                        name = getString(R.string.contactdetail_fragment_row_identity_mobile);
                    }
                }

                String s = name + " (" + r.number + ")";
                // For example, type label "Mobile" and number "5551234" give "Mobile (5551234)".
                // When isFOFT() is true, only "5551234" is shown.
                if (Preferences.getInstance().isFOFT()) {
                    // no name for FOFT
                    s = r.number;
                }

                // The tag lets onCheckedChanged find this row's entry in the shared list, since
                // one listener serves every row.
                sw.setTag(position);
                sw.setText(s);
                // The checked state is set while the previous listener is still attached. On a
                // recycled row whose old state differs, this already calls onCheckedChanged for
                // the position stored in the tag just above.
                sw.setChecked(r.assigned);
                sw.setOnCheckedChangeListener(SettingPAActivity.this);
            }

            // Return the completed view to render on screen
            return convertView;

        }

    }

}
