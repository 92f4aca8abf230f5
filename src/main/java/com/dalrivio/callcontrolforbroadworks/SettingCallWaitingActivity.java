/*
 * Shows one switch that turns the Call Waiting service on or off. The switch is filled from the
 * cached "Call Waiting" settings in onCreate and again after each refresh. Toggling it marks the
 * cached service active or inactive, shows a progress dialog and runs an
 * XSIActionsWriteSettingsTask. A non-null result is shown as an error in a Snackbar, and refresh()
 * then reloads the service and resets the switch.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

public class SettingCallWaitingActivity extends CCBWActivity {
    String TAG = "ccbw.SettingCallWaitingActivity";
    Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class's TAG already holds this screen's tag while
        // its onCreate runs.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;

        Log.d(TAG,"onCreate()");

        setContentView(R.layout.setting_callwaiting);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_callwaiting);

        updateViewValues();

        TextView tv = (TextView)findViewById(R.id.account_copyright_notice);
        if(tv != null)
            tv.setText( Preferences.getInstance().getAppName() );
    }

    @Override
    void refresh() {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.refreshing), true);

        final XSIActionsGetTask doGetSettings = new XSIActionsGetTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);
                mProgressDialog.dismiss();
                mProgressDialog = null;
                updateViewValues();
            }
        };
        String[] params = { "Call Waiting" };
        doGetSettings.execute( params );
    }

    private void updateViewValues() {
        JSONObject callwaiting = BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Waiting");

        Switch callwaiting_switch = findViewById(R.id.setting_callwaiting_switch);
        if(callwaiting_switch != null) {
            // The listener is removed while the cached value is applied; otherwise setChecked
            // would fire it and write the same value back to the server.
            callwaiting_switch.setOnCheckedChangeListener(null);
            // A missing active flag reads as false, which leaves the switch off.
            callwaiting_switch.setChecked( BroadworksSettings.getInstance().getBadgerFishBooleanIn(callwaiting, "active", false) );
            callwaiting_switch.setOnCheckedChangeListener(switchCheckedChangeListener);
        }
    }

    CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton event, boolean isChecked) {
            Log.d(TAG, "callwaiting_switch(), isChecked changed to: "+isChecked );

            // The progress text matches the requested state: the off message by default, the on
            // message when the switch was turned on.
            String msg_in_progress = getString(R.string.progress_setting_callwaiting_off);
            if ( isChecked )
                msg_in_progress = getString(R.string.progress_setting_callwaiting_on);

            // The cached service is marked active or inactive before the write task for Call
            // Waiting runs.
            BroadworksSettings.getInstance().setIsActive("Call Waiting", isChecked);
            mProgressDialog = ProgressDialog.show(mContext, null, msg_in_progress, true);

            new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                    // Null means success. Any other result is error text, and refresh() reloads
                    // the service so the switch returns to the server's state.
                    if ( result != null ) {
                        Log.d(TAG, "error changing call waiting active: " + result);
                        View v = findViewById(android.R.id.content);
                        if ( v != null )
                            Snackbar.make(v, result, Snackbar.LENGTH_LONG).show();
                        refresh();
                    }

                }
            }.execute("Call Waiting");

        }
    };

}
