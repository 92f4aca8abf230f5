/*
 * Shows and edits the Third-Party Voice Mail Support settings held in
 * BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport. These are an active flag, three
 * redirect-to-voicemail flags and the number of rings before a no-answer redirect. update_view
 * copies the model into four switches and a spinner with their listeners detached, so only user
 * changes reach the handlers. Each handler puts the new value into the shared model first and then
 * calls write, which sends the service with XSIActionsWriteSettingsTask behind a progress dialog.
 * A failed write shows the error and calls refresh; a successful one leaves the screen open with
 * the model already updated.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

public class SettingThirdPartyVoiceMailSupportActivity extends CCBWActivity
implements AdapterView.OnItemSelectedListener {

    String TAG = "ccbw.SettingThirdPartyVoiceMailSupportActivity";

    Context mContext = null;

    /**
     * Lets onItemSelected ignore its first call: a Spinner reports its initial selection once it
     * is laid out, which is not a user choice, and writing then would resend the unchanged
     * settings.
     */
    boolean mSpinnerIsInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the superclass field holds this tag during that call.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);

        mContext = this;

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_thirdpartyvoicemailsupport);

        ActionBar a = getSupportActionBar();
        a.setDisplayHomeAsUpEnabled(true);
        a.setTitle(R.string.service_ThirdPartyVoiceMailSupport);

        // update_view both fills the controls and attaches their listeners, so the assignments
        // below set the same listener again.
        update_view();

        Switch s;
        s = (Switch) findViewById(R.id.setting_voicemessaging_active_switch);
        if (s != null) {
            s.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        Switch s_alwaysVoiceMail = (Switch) findViewById(R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch);
        if (s_alwaysVoiceMail != null) {

            s_alwaysVoiceMail.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        Switch s_busyVoiceMail = (Switch) findViewById(R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch);
        if (s_busyVoiceMail != null) {

            s_busyVoiceMail.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        Switch s_noAnswerVoiceMail = (Switch) findViewById(R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch);
        if (s_noAnswerVoiceMail != null) {

            s_noAnswerVoiceMail.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        TextView v2 = (TextView) findViewById(R.id.account_copyright_notice);
        if (v2 != null) {
            v2.setText(Preferences.getInstance().getAppName());
        }

        boolean isAssigned = BroadworksSettings.getInstance().haveVisualVoicemail();

        if ( isAssigned ) {
            BroadworksSettings.getInstance().isAssigned("MWI Delivery to Mobile Endpoint");
        }
    }

    /**
     * One listener serves all four switches and picks the model field by view id.
     */
    CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Each branch also requires the stored value to differ from isChecked, so a callback
            // matching the model writes nothing and falls through to the final log.
            if ( (buttonView.getId() == R.id.setting_voicemessaging_active_switch)
            && (BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.active != isChecked) ) {

                // The shared model is changed before write, because write passes only the service
                // name to the task.
                BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.active = isChecked;

                Log.d(TAG, "switch active isChecked changed to: " + isChecked);

                write();
            } else
            if ( (buttonView.getId() == R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch)
            && (BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail != isChecked) ) {

                BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail = isChecked;

                Log.d(TAG, "switch alwaysRedirectToVoiceMail isChecked changed to: " + isChecked);

                write();
            } else
            if ( (buttonView.getId() == R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch)
            && (BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail != isChecked) ) {

                BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail = isChecked;

                Log.d(TAG, "switch busyRedirectToVoiceMail isChecked changed to: " + isChecked);

                write();
            } else
            if ( (buttonView.getId() == R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch)
            && (BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail != isChecked) ) {

                BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail = isChecked;

                Log.d(TAG, "switch noAnswerRedirectToVoiceMail isChecked changed to: " + isChecked);

                write();
            } else {
                // Reached for an unknown switch id or for a value equal to the stored one.
                Log.d(TAG, "switch "+buttonView.getId()+" isChecked changed to: " + isChecked);
            }
        }
    };

    void update_view() {

        Switch s;

        s = (Switch) findViewById(R.id.setting_voicemessaging_active_switch);
        if (s != null) {
            // Detaching around setChecked keeps programmatic changes away from the handler; the
            // same pattern repeats for each switch below.
            s.setOnCheckedChangeListener(null);
            s.setChecked(BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.active);
            s.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        s = (Switch) findViewById(R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch);
        if ( s != null ) {
            s.setOnCheckedChangeListener(null);
            s.setChecked(BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail);
            s.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        s = (Switch) findViewById(R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch);
        if ( s != null ) {
            s.setOnCheckedChangeListener(null);
            s.setChecked(BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail);
            s.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        s = (Switch) findViewById(R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch);
        if ( s != null ) {
            s.setOnCheckedChangeListener(null);
            s.setChecked(BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail);
            s.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        Spinner sp = (Spinner) findViewById(R.id.settings_voicemessaging_rings_spinner);
        if ( sp != null ) {

            if (BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport != null) {

                // Spinner positions 0 to 13 stand for 2 to 15 rings, and a stored value outside
                // that range shows as 2. For example, 5 rings selects position 3, while 0 or 20
                // selects position 0.
                int i = BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerNumberOfRings;
                if ( (i < 2) || (i > 15) )
                    i = 2;

                sp.setOnItemSelectedListener(null);
                sp.setSelection(i - 2);
                sp.setOnItemSelectedListener(this);

            } else {
                Log.d(TAG, "update_view(), BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport is null");
            }

        } else {
            Log.d(TAG, "update_view(), settings_voicemessaging_rings_spinner not found");
        }
    }

    void write() {

        // A dialog still showing from an earlier write is closed before a new one opens, so quick
        // successive changes don't stack dialogs.
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_saving_voicemessaging), true);

        // show error if anything wrong happens
        new XSIActionsWriteSettingsTask() {
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                // The field is cleared so the next write does not find a stale dialog.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                // A null result means success; the screen stays open and the model already holds
                // the new value.
                if (result != null) {
                    Log.d(TAG, "error changing ThirdPartyVoiceMailSupport : " + result);

                    View v = findViewById(android.R.id.content);
                    if (v != null) {
                        Snackbar.make(v, result, Snackbar.LENGTH_LONG)
                                .show();
                    }

                    // The edited model value is not rolled back here; refresh is called after the
                    // error is shown.
                    refresh();
                }
            }
        }.execute("Third-Party Voice Mail Support");
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

        // The values array serves only the log and the length check; the ring count comes from the
        // position.
        String[] ringValues = this.getResources().getStringArray(R.array.settings_callforwarding_no_answer_rings_spinner_values);

        Log.d(TAG, "onItemSelected(), position: " + position + ", value:" + ringValues[position]);

        // Position p is stored as p + 2 rings, so position 3 writes 5; the first call after
        // creation is skipped.
        if ( (mSpinnerIsInitialized) && (position < ringValues.length) ) {

            BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerNumberOfRings = position + 2;

            write();
        }

        // Set after the check, so exactly the first callback is ignored, whatever its position.
        mSpinnerIsInitialized = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

        // Nothing in the model changes when the selection clears.
        Log.d(TAG, "onNothingSelected()");
    }
}
