/*
 * Shows the Do Not Disturb state from the BroadworksSettings cache as a switch and, when
 * Preferences offers it, a second switch for a DND reminder notification. Both switches share one
 * listener. The reminder switch only changes a preference and the notification. The DND switch
 * updates the cached state at once, then writes it to the server in an
 * XSIActionsWriteSettingsTask. On a write error it shows a Snackbar and calls refresh, which
 * reloads through an XSIActionsGetTask and resets the switch from the cache with its listener
 * removed.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

public class SettingDNDActivity extends CCBWActivity
{
    String TAG = "ccbw.SettingDNDActivity";
    Context mContext = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the base class uses this activity's tag during its own
        // setup.
        super.TAG = this.TAG;

        super.onCreate(savedInstanceState);
        mContext = this;

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_dnd);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_do_not_disturb);

        BroadworksSettings bws = BroadworksSettings.getInstance();
        // Read once here to set the DND switch's starting state; refresh reads the cache again
        // later.
        JSONObject serviceSettings = bws.getSettingsFromCacheFor("Do Not Disturb");

        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.setting_dnd_reminder);
        if(switchCompat != null) {
            // The reminder switch and its description are shown or hidden together, both by the
            // same preference check.
            if(Preferences.getInstance(this).shouldOfferDNDReminder()) {
                switchCompat.setVisibility(View.VISIBLE);
                switchCompat.setChecked(Preferences.getInstance(this).showDNDReminder());
                switchCompat.setOnCheckedChangeListener(switchCheckedChangeListener);
            }
            else {
                switchCompat.setVisibility(View.GONE);
            }
        }

        TextView text = (TextView) findViewById(R.id.setting_dnd_reminder_description);
        if(text != null) {
            if(Preferences.getInstance(this).shouldOfferDNDReminder()) {
                text.setVisibility(View.VISIBLE);
            }
            else {
                text.setVisibility(View.GONE);
            }
        }

        switchCompat = (SwitchCompat) findViewById(R.id.setting_dnd_switch);
        if(switchCompat != null) {
            // The listener is attached only after setChecked, so setting the starting value does
            // not trigger a write to the server. If "active" cannot be read, the switch starts
            // off.
            switchCompat.setChecked(BroadworksSettings.getInstance().getBadgerFishBooleanIn(serviceSettings, "active", false));
            switchCompat.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        text = (TextView) findViewById(R.id.account_copyright_notice);
        if(text != null) {
            text.setText( Preferences.getInstance().getAppName() );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d(TAG, "onResume()");
    }

    /**
     * Reloads Do Not Disturb through an XSIActionsGetTask behind a progress dialog, then updates
     * the switch once the task finishes.
     */
    @Override
    void refresh()
    {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.refreshing), true);

        (new XSIActionsGetTask () {
            @Override
            protected void onPostExecute (String result)
            {
                super.onPostExecute(result);
                Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);

                mProgressDialog.dismiss();
                mProgressDialog = null;

                updateViewValues();
            }
        }).execute("Do Not Disturb");
    }

    /**
     * Resets the DND switch from the cache with its listener removed, so the change is not taken
     * as a user toggle and sent to the server again.
     */
    private void updateViewValues()
    {
        BroadworksSettings bws = BroadworksSettings.getInstance();
        JSONObject serviceSettings = bws.getSettingsFromCacheFor("Do Not Disturb");

        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.setting_dnd_switch);
        if(switchCompat != null) {
            switchCompat.setOnCheckedChangeListener(null);
            switchCompat.setChecked(BroadworksSettings.getInstance().getBadgerFishBooleanIn(serviceSettings, "active", false));
            switchCompat.setOnCheckedChangeListener(switchCheckedChangeListener);
        }
    }

    CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener () {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // The reminder switch only stores the preference and posts or clears the notification;
            // it never contacts the server.
            if(buttonView.getId() == R.id.setting_dnd_reminder) {
                Preferences.getInstance(mContext).setShowDNDReminder(isChecked);

                // The notification is posted only when the reminder is on and DND is active in the
                // cache; otherwise a null text clears it.
                if(isChecked && BroadworksSettings.getInstance().isActive("Do Not Disturb")) {
                    Log.d(TAG, "setting_dnd_reminder(), show icon now");
                    CCBWBroadcast.setNotification(TAG, mContext, "Do Not Disturb", getString(R.string.notification_dnd_is_on), R.drawable.ic_dnd);
                }
                else {
                    Log.d(TAG, "setting_dnd_reminder(), hide icon now");
                    CCBWBroadcast.setNotification(TAG, mContext, "Do Not Disturb", null, R.drawable.ic_dnd);
                }
            }
            else {
                Log.d(TAG, "dnd_switch(), isChecked changed to: " + isChecked);

                String progress_string = getString(R.string.progress_setting_dnd_off);

                if(isChecked) {
                    progress_string = getString(R.string.progress_setting_dnd_on);
                }

                // The cache is updated before the write, so the local state already shows the new
                // value while the write runs.
                BroadworksSettings.getInstance().setIsActive("Do Not Disturb", isChecked);

                mProgressDialog = ProgressDialog.show(
                        mContext,
                        null,
                        progress_string,
                        true);

                (new XSIActionsWriteSettingsTask() {
                    @Override
                    protected void onPostExecute (String error) {
                        super.onPostExecute(error);

                        mProgressDialog.dismiss();
                        mProgressDialog = null;

                        // Only a non-null error counts as failure; the Snackbar shows even for an
                        // empty message.
                        if(error != null) {
                            Log.d(TAG, "error changing DND active: " + error);

                            View layout = findViewById(android.R.id.content);
                            if(layout != null) {
                                Snackbar snackbar = Snackbar.make(layout, error, Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }

                            // After a failed write, reloads from the server so the switch and
                            // cache can return to the server's state instead of keeping the value
                            // that failed.
                            SettingDNDActivity.this.refresh();
                        }
                    }
                }).execute("Do Not Disturb");
            }
        }
    };
}
