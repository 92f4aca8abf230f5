/*
 * Shows and edits the BroadWorks Anywhere settings held in
 * BroadworksSettings.getInstance().mAnywhere: two alert-all-locations switches and a list of
 * locations. update_view redraws everything from that shared object. It runs on resume, again
 * after the fetch started in onResume, and after refresh(). Toggling a switch writes the new value
 * into the shared object and starts an XSIActionsWriteSettingsTask. An error reply from that task
 * is shown in a snackbar and triggers refresh(). The add menu item and row taps both open
 * SettingAnywhereEditLocationActivity, the latter passing the tapped row's position.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;

import java.util.ArrayList;
import java.util.List;

public class SettingAnywhereActivity extends CCBWActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    String TAG = "ccbw.SettingAnywhereActivity";
    /**
     * Set in onCreate and used by refresh() as the context for its progress dialog.
     */
    Context mContext = null;

    boolean mSwitchIsInitialized = false;
    ArrayList<String> mAnywhereLocations = null;

    List<String> in = null;

    ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_anywhere);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_broadworks_anywhere);

        TextView mTextView = findViewById(R.id.account_copyright_notice);
        if(mTextView != null) {
            mTextView.setText(Preferences.getInstance().getAppName());
        }

        // Created once here; update_view, which runs from onResume after this, only clears and
        // refills it.
        mAnywhereLocations = new ArrayList<String>();

    }

    @Override
    public void onResume(){
        super.onResume();

        Log.d(TAG, "onResume: ");

        // The first call draws whatever is already cached; the callback redraws once
        // getSettingsFor finishes, whatever error_message holds.
        update_view();

        BroadWorks brs = BroadWorks.getInstance(this);
        brs.getSettingsFor("BroadWorks Anywhere", new BroadWorks.DoneCallback() {
            @Override
            public void done(String error_message) {
                update_view();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        getMenuInflater().inflate(R.menu.add, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected, refresh");

            refresh();

            return true;
        }
        else if (item.getItemId() == R.id.action_add) {
            Log.d(TAG, "onOptionsItemSelected, add");

            // launch activity
            Intent intent = new Intent(this, SettingAnywhereEditLocationActivity.class);
            // Started without the "BroadWorksAnywhereLocation" extra that onItemClick adds for an
            // existing row.
            startActivity(intent);  // no response needed...

            return true;
        }
        else {
            Log.d(TAG, "onOptionsItemSelected: item.getItemId(): "+ item.getItemId());

            // Pass on for handling by the super class
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps no state beyond mAnywhereLocations and mAdapter, so it can be rerun after any change
     * to mAnywhere to bring switches and list back in line with it.
     */
    void update_view(){

        Switch mSwitch = findViewById(R.id.settings_anywhere_alertAllLocationsForClickToDialCalls_switch);
        if(mSwitch != null){
            mSwitch.setOnCheckedChangeListener(null); // Avoid triggering the listener while setting the state.
            mSwitch.setChecked(BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForClickToDialCalls);
            // Re-attached only after setChecked, so onCheckedChanged sees user taps alone and does
            // not start a write for a value that just came from the stored settings.
            mSwitch.setOnCheckedChangeListener(this);
        }

        mSwitch = findViewById(R.id.settings_anywhere_alertAllLocationsForGroupPagingCalls_switch);
        if(mSwitch != null){
            mSwitch.setOnCheckedChangeListener(null); // Avoid triggering the listener while setting the state.
            mSwitch.setChecked(BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForGroupPagingCalls);
            mSwitch.setOnCheckedChangeListener(this);
        }

        // List
        mAnywhereLocations.clear();
        if(BroadworksSettings.getInstance().mAnywhere != null) {
            if(BroadworksSettings.getInstance().mAnywhere.locations != null) {
                for (int i = 0; i < BroadworksSettings.getInstance().mAnywhere.locations.size(); i++) {
                    // Only phone numbers go into the adapter's list; getView looks up the full
                    // location at the same position for its description and on/off state.
                    mAnywhereLocations.add(BroadworksSettings.getInstance().mAnywhere.locations.get(i).phoneNumber);
                }
            }
        }

        // Populate view
        if(mAnywhereLocations.size() > 0) {
            // text1 is the adapter's text field, so super.getView fills it with the phone number,
            // which the override below may then replace with the description.
            mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mAnywhereLocations){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Get the Item from ListView
                    View view = super.getView(position, convertView, parent);

                    BroadworksAnywhereLocation location = null;
                    if(BroadworksSettings.getInstance().mAnywhere != null){
                        if(BroadworksSettings.getInstance().mAnywhere.locations != null) {
                            // mAnywhere is read live on each call and may differ from when this
                            // adapter was built; when the position is out of range, the row keeps
                            // the plain phone number.
                            if(position < BroadworksSettings.getInstance().mAnywhere.locations.size()){
                                location = BroadworksSettings.getInstance().mAnywhere.locations.get(position);
                            }
                        }
                    }

                    if(location != null) {
                        // Set onoff-status
                        String onoff_status = getString(R.string.off);
                        if(location.active){
                            onoff_status = getString(R.string.on);
                        }

                        // Initialize values
                        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                        TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                        // Example: description "Office", active, number 100 gives text1 "Office"
                        // and text2 the on string plus ", 100"; with no description, text1 is
                        // "100" and text2 only the on string.
                        if(location.description != null && location.description.length() > 0){
                            text1.setText(location.description);
                            onoff_status = onoff_status + ", "+ location.phoneNumber;
                        }
                        else{
                            text1.setText(location.phoneNumber);
                        }
                        text2.setText(onoff_status);
                        text2.setTextColor(Color.DKGRAY);
                    }

                    return view;
                }
            };
        }
        else{
            // With no locations the list shows a single placeholder row from
            // settings_anywhere_locations_empty.
            mAdapter = new ArrayAdapter<String>(this, R.layout.setting_simring_emptynumber_row, new String[] { getString(R.string.settings_anywhere_locations_empty) });
        }
        ListView mListView = (ListView)findViewById(R.id.settings_anywhere_location_list);
        if(mListView != null) {
            mListView.setAdapter(mAdapter);
            // The click listener is attached for both adapters and is handled by this activity's
            // onItemClick.
            mListView.setOnItemClickListener(this);
        }
    }

    /**
     * Blocks the screen with an indeterminate progress dialog, reloads the Anywhere settings
     * through an XSIActionsGetTask and redraws once it completes.
     */
    @Override
    void refresh(){
        super.refresh();

        // Progress dialog
        mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.refreshing), true);

        XSIActionsGetTask task = new XSIActionsGetTask() {
            @Override
            protected void onPostExecute(String str_response){
                super.onPostExecute(str_response);

                Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor("+ this.mService +"): "+ str_response);

                // Update end screen
                if(mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
                // Cleared so the shared mProgressDialog field does not keep pointing at a
                // dismissed dialog.
                mProgressDialog = null;

                // The response is only logged; update_view reads from BroadworksSettings, not from
                // str_response.
                update_view();
            }
        };
        task.execute("BroadWorks Anywhere");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        Log.d(TAG, "Listview, onItemClick: "+ position);

        Intent intent = new Intent(this, SettingAnywhereEditLocationActivity.class);
        // The row position serves as the location index, matching the order of mAnywhere.locations
        // used to build the list.
        intent.putExtra("BroadWorksAnywhereLocation", position);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stays false when the switch already matches the stored value, so no write is sent for an
        // unchanged setting.
        boolean bChanged = false;
        if(buttonView.getId() == R.id.settings_anywhere_alertAllLocationsForClickToDialCalls_switch){
            if(isChecked != BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForClickToDialCalls){
                // The shared object is updated before the write task starts, so mAnywhere holds
                // the new value while the write runs.
                BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForClickToDialCalls = isChecked;
                bChanged = true;
            }

            Log.d(TAG, "onCheckedChanged(), alertAllLocationsForClickToDialCalls for BroadWorks Anywhere changed to: "+ isChecked);
        }

        if(buttonView.getId() == R.id.settings_anywhere_alertAllLocationsForGroupPagingCalls_switch){
            if(isChecked != BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForGroupPagingCalls){
                BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForGroupPagingCalls = isChecked;
                bChanged = true;
            }

            Log.d(TAG, "onCheckedChanged(), alertAllLocationsForGroupPagingCalls for BroadWorks Anywhere changed to: "+ isChecked);
        }

        final String mServiceToShow = getString(R.string.progress_updating_anywhere);
        // Each call comes from one switch, so at most one write task starts here.
        if(bChanged) {
            // Progress dialog
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_updating_anywhere), true);

            XSIActionsWriteSettingsTask task = new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String str_response) {
                    super.onPostExecute(str_response);

                    // Update progress dialog
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                    mProgressDialog = null;

                    // show result
                    if (str_response != null) {
                        // Reached for a non-null response, which is treated as an error text: it
                        // is shown in a snackbar and refresh() redraws the screen from a fresh
                        // fetch. A null response counts as success and needs no reload, since
                        // mAnywhere already holds the new value.
                        Log.d(TAG, "error changing anywhere: " + str_response);

                        View mainView = findViewById(android.R.id.content);

                        if (mainView != null) {
                            // Show snackbar
                            Snackbar mSnackbar = Snackbar.make(mainView, str_response, Snackbar.LENGTH_LONG);
                            mSnackbar.show();
                        }

                        // refresh data
                        SettingAnywhereActivity.this.refresh();
                    }
                }
            };
            task.execute("BroadWorks Anywhere");

        }
    }
}
