/*
 * Shows the Call Recording service settings: a three-row list that picks the recording mode, and a
 * switch for the start/stop announcement. Both controls are filled from the cached "Call
 * Recording" settings by updateViewValues, which runs on every resume and after each refresh. A
 * user change is first written into the cache with setAttribute and then sent by an
 * XSIActionsWriteSettingsTask. A non-null task result is treated as error text: it is shown in a
 * Snackbar and followed by refresh(), which reloads the service and redraws the controls. A
 * progress dialog still showing is dismissed before another one is opened in the inherited
 * mProgressDialog field.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import org.json.JSONObject;

public class SettingCallRecordingActivity extends CCBWActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    String TAG = "ccbw.SettingCallRecordingActivity";
    Context mContext = null;

    List<String> recordingOptions = null;
    /**
     * Display labels, filled in onCreate in the same order as mRecordingOptionValues, so one list
     * position indexes both arrays.
     */
    String[] mRecordingOptions = null;
    /**
     * Values stored under recordingMode; the position of a value here is the row that gets the
     * checkmark.
     */
    String[] mRecordingOptionValues = { "never", "always", "on-demand" };
    /**
     * Row of the current mode, read by the adapter's getView to place the checkmark; 0 stands for
     * never.
     */
    int mSelectedRecordingOption = 0;
    RecordingOptionsListdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        mContext = this;

        Log.d(TAG,"onCreate()");

        setContentView(R.layout.setting_callrecording);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.service_call_recording);

        JSONObject settings = BroadworksSettings.getInstance().getSettingsFromCacheFor( "Call Recording" );

        mRecordingOptions = new String[3];
        mRecordingOptions[0] = getString(R.string.recordingOption_Never);
        mRecordingOptions[1] = getString(R.string.recordingOption_Always);
        mRecordingOptions[2] = getString(R.string.recordingOption_OnDemand);

        // The adapter reads mSelectedRecordingOption when it draws, so later changes only need
        // notifyDataSetChanged.
        mAdapter = new RecordingOptionsListdapter(this, mRecordingOptions);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        TextView tv = (TextView)findViewById(R.id.account_copyright_notice);
        if(tv != null)
            tv.setText(Preferences.getInstance().getAppName() );
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // Redrawing on every resume, not once in onCreate, makes the controls match whatever the
        // cache holds when the screen comes back to the foreground.
        updateViewValues();
    }

    void updateViewValues() {
        Log.d(TAG,"updateViewValues()");

        JSONObject settings = BroadworksSettings.getInstance().getSettingsFromCacheFor( "Call Recording" );
        String mode = BroadworksSettings.getInstance().getBadgerFishValueIn(settings, "recordingMode");
        if ( mode != null ) {
            // Maps the stored mode to its row: "on-demand" gives 2 and "always" gives 1. A value
            // not in the array gives -1, which the next check turns into row 0 (never); a missing
            // mode also gives row 0.
            mSelectedRecordingOption = java.util.Arrays.asList(mRecordingOptionValues).indexOf(mode);
            if ( mSelectedRecordingOption < 0 )
                mSelectedRecordingOption = 0;
        } else
            mSelectedRecordingOption = 0;
        // Makes the list redraw its rows so the checkmark moves to the new index.
        mAdapter.notifyDataSetChanged();

        Switch callRecordingStartStopAnnouncement_switch = findViewById(R.id.setting_callrecording_switch);
        if(callRecordingStartStopAnnouncement_switch != null) {
            // Detach the listener so showing the cached value does not write it back
            callRecordingStartStopAnnouncement_switch.setOnCheckedChangeListener(null);
            // A missing announcement flag reads as false, which leaves the switch off.
            callRecordingStartStopAnnouncement_switch.setChecked( BroadworksSettings.getInstance().getBadgerFishBooleanIn(settings, "playCallRecordingStartStopAnnouncement", false) );
            callRecordingStartStopAnnouncement_switch.setOnCheckedChangeListener(this);
        }
    }

    @Override
    void refresh() {
        // Closing a dialog that is still up keeps only one on screen, because the field can hold
        // only one reference.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.refreshing), true);

        final XSIActionsGetTask doGetSettings = new XSIActionsGetTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                mProgressDialog = null;
                // Once the read has finished and the dialog is gone, both controls are redrawn
                // from the cache.
                updateViewValues();
            }
        };
        String[] params = { "Call Recording" };
        doGetSettings.execute( params );
    }


    @Override
    public void onCheckedChanged(CompoundButton switchWidget, boolean switchState) {
        Log.d(TAG, "playCallRecordingStartStopAnnouncement_switch(), isChecked changed to: "+switchState );

        // The cache already holds the new flag when the write task for Call Recording starts.
        BroadworksSettings.getInstance().setAttribute( "Call Recording", "playCallRecordingStartStopAnnouncement", switchState ? "true" : "false" );

        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_setting_callrecording), true);

        final XSIActionsWriteSettingsTask doPutSettings = new XSIActionsWriteSettingsTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                mProgressDialog = null;

                // A null result means the write succeeded and nothing more happens. Any other
                // value is error text for the user, and refresh() then reloads the service so the
                // controls show its state again.
                if ( result != null ) {
                    Log.d(TAG, "error changing Call Recording option: " + result);
                    View v = findViewById(android.R.id.content);
                    if ( v != null )
                        Snackbar.make(v, result, Snackbar.LENGTH_LONG).show();
                    refresh();
                }
            }
        };
        String[] params = { "Call Recording" };
        doPutSettings.execute( params );

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "Listview, onItemClick: " + position );
        // Tapping the row that is already selected sends nothing; the bounds check keeps the
        // lookup within the three values.
        if ( mSelectedRecordingOption != position && position < mRecordingOptionValues.length ) {
            // Same order as for the switch: the cached attribute is updated first, then the write
            // task for Call Recording runs.
            BroadworksSettings.getInstance().setAttribute( "Call Recording", "recordingMode", mRecordingOptionValues[position] );

            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_setting_callrecording), true);

            final XSIActionsWriteSettingsTask doPutSettings = new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    mProgressDialog = null;

                    if ( result != null ) {
                        Log.d(TAG, "error changing Call Recording option: " + result);
                        View v = findViewById(android.R.id.content);
                        if ( v != null )
                            Snackbar.make(v, result, Snackbar.LENGTH_LONG).show();
                        refresh();
                    }
                }
            };
            String[] params = { "Call Recording" };
            doPutSettings.execute( params );

        }
        // The checkmark moves at once, before the write completes; on failure it is reset through
        // refresh() and updateViewValues.
        mSelectedRecordingOption = position;
        mAdapter.notifyDataSetChanged();
    }

    public class RecordingOptionsListdapter extends ArrayAdapter<String> {
        public RecordingOptionsListdapter(Context context, String[] options) {
            super(context, R.layout.contactdetail_presence_row, options);
        }

        /**
         * getView inflates setting_commpilot_express_row itself for new rows instead of using the
         * layout passed to the constructor.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row label goes through Translator before it is displayed.
            String presenceStatus = getItem(position);

            Translator translator = Translator.getInstance();
            String status = translator.getString(presenceStatus);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A recycled row is reused as it is, so both the text and the checkmark visibility are
            // set again on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.setting_commpilot_express_row, parent, false);
            }

            ImageView mark = (ImageView) convertView.findViewById(R.id.setting_commpilot_express_checkmark);
            TextView note = (TextView) convertView.findViewById(R.id.setting_commpilot_express_name);
            note.setText(status);

            if ( mSelectedRecordingOption == position )
                mark.setVisibility(View.VISIBLE);
            else
                mark.setVisibility(View.INVISIBLE);
            return convertView;
        }
    }
}
