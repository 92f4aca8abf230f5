/*
 * Lets the user view and edit the four CommPilot Express states (available in office, available
 * out of office, busy, unavailable) of the profile held by the BroadworksSettings singleton, then
 * write it to BroadWorks. Each onResume, the update_ methods fill the radio buttons, switches and
 * text fields from cpe. Radio clicks and switch changes write straight into cpe through onClick
 * and onCheckedChanged, while text fields are only copied into cpe by getTextValues when Save is
 * chosen. save then sends cpe with BroadWorks.write behind a progress dialog and, on success,
 * stores cpe back in the singleton.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;

public class SettingCommPilotDetailsActivity extends CCBWActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    String TAG = "ccbw.SettingCommPilotDetailsActivity";
    Context mContext = null;
    /**
     * The profile edited on this screen; the listeners and getTextValues change its fields in
     * place.
     */
    BroadWorksCommPilotExpress cpe;

    public SettingCommPilotDetailsActivity() {
        // Field assignment, so cpe refers to whatever object the singleton held when this activity
        // was constructed; if that was null, the update_ methods fail on their first field access.
        cpe = BroadworksSettings.getInstance().mCommPilotExpress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must come before super.onCreate so the base class already holds this activity's tag
        // while its own onCreate runs.
        super.TAG = this.TAG;

        super.onCreate(savedInstanceState);

        mContext = this;

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_commpilot_express_details);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.settings_CommPilotExpress_profilesettings_header);

        TextView text = (TextView) findViewById(R.id.account_copyright_notice);
        if(text != null) {
            text.setText( Preferences.getInstance().getAppName() );
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d(TAG, "onResume()");

        // Refills every view from cpe each time the activity comes forward, so the form shows the
        // profile's current values.
        update_views();
    }

    /**
     * Each section is filled independently; the order only matters in that all four must run
     * before the user can edit.
     */
    void update_views()
    {
        update_AvailableInOffice();
        update_AvailableOutOfOffice();
        update_Busy();
        update_Unavailable();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Save is handled here, but the item is still passed to the base class, which handles
        // anything else, such as the up button.
        if (id == R.id.action_save) {
            Log.d(TAG,"onOptionsItemSelected, save()");
            save();
        }

        return super.onOptionsItemSelected(item);
    }

    void save()
    {
        Log.d(TAG, "save()");

        // Text fields must be copied into cpe before the write, because unlike radio buttons and
        // switches they have no listener keeping cpe current.
        getTextValues();

        mProgressDialog = ProgressDialog.show(mContext,
                null,
                String.format(getString(R.string.progress_saving_cpe_profile), cpe.profile),
                true);

        // The callback gets null on success; any non-null string, even an empty one, counts as
        // failure.
        BroadWorks.getInstance().write(cpe, new BroadWorks.DoneCallback() {
            @Override
            public void done(String error) {
                Log.d(TAG, "button_click(), activecall_activity_holdresume, done");
                mProgressDialog.dismiss();
                mProgressDialog = null;

                View layout = findViewById(android.R.id.content);

                if(error != null) {
                    // An empty error string is treated as failure but shows no Snackbar, so the
                    // user gets no message and cpe is not stored.
                    if(layout != null && error.length() > 0) {
                        Snackbar snackbar = Snackbar.make(layout, error, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }
                else {
                    // Only on success is cpe put back into the singleton; on failure the edited
                    // values stay in cpe for this activity but are not stored there.
                    BroadworksSettings.getInstance().mCommPilotExpress = cpe;
                }
            }
        });
    }

    /**
     * Copies all 13 text fields into the matching cpe fields as plain strings; an empty field
     * becomes an empty string rather than null.
     */
    void getTextValues()
    {
        EditText editText = (EditText) findViewById(R.id.busySetting_forwardingAddress);
        cpe.availableInOffice.busySetting_forwardingAddress = editText.getText().toString();

        editText = (EditText) findViewById(R.id.noAnswerSetting_forwardingAddress);
        cpe.availableInOffice.noAnswerSetting_forwardingAddress = editText.getText().toString();

        editText = (EditText) findViewById(R.id.CommPilotExpress_additionalPhoneNumberToRing_editor);
        cpe.availableInOffice.additionalPhoneNumberToRing = editText.getText().toString();

        editText = (EditText) findViewById(R.id.incomingCalls_forwardingAddress);
        cpe.availableOutOfOffice.incomingCalls_forwardingAddress = editText.getText().toString();

        editText = (EditText) findViewById(R.id.CommPilotExpress_incomingCallNotify_editor);
        cpe.availableOutOfOffice.incomingCallNotify_emailAddress = editText.getText().toString();

        editText = (EditText) findViewById(R.id.CommPilotExpress_excludedAddress1_editor);
        cpe.busy.incomingCalls_excludedAddress1 = editText.getText().toString();

        editText = (EditText) findViewById(R.id.CommPilotExpress_excludedAddress2_editor);
        cpe.busy.incomingCalls_excludedAddress2 = editText.getText().toString();

        editText = (EditText) findViewById(R.id.CommPilotExpress_excludedAddress3_editor);
        cpe.busy.incomingCalls_excludedAddress3 = editText.getText().toString();

        editText = (EditText) findViewById(R.id.incomingCalls_forwardToAddress);
        cpe.busy.incomingCalls_forwardToAddress = editText.getText().toString();

        editText = (EditText) findViewById(R.id.CommPilotExpress_excludedAddress1_unavailable_editor);
        cpe.unavailable.incomingCalls_excludedAddress1 = editText.getText().toString();

        editText = (EditText) findViewById(R.id.CommPilotExpress_excludedAddress2_unavailable_editor);
        cpe.unavailable.incomingCalls_excludedAddress2 = editText.getText().toString();

        editText = (EditText) findViewById(R.id.CommPilotExpress_excludedAddress3_unavailable_editor);
        cpe.unavailable.incomingCalls_excludedAddress3 = editText.getText().toString();

        editText = (EditText) findViewById(R.id.incomingCalls_forwardToAddress_unavailable);
        cpe.unavailable.incomingCalls_forwardToAddress = editText.getText().toString();
    }

    /**
     * Shows the busy and no-answer actions as pairs of radio buttons: "Forward" checks the forward
     * button, any other value, including null, checks the voice mail button. For example,
     * busySetting_action "Transfer To Voice Mail" leaves the voice mail button checked and the
     * forward button unchecked.
     */
    void update_AvailableInOffice()
    {
        // Despite the variable names, the first button of each pair is the voice mail button and
        // the second is the forward button.
        RadioButton noAnswerSettingActionForwardChecked = (RadioButton) findViewById(R.id.button_busySetting_action_Transfer_To_Voice_Mail);
        RadioButton noAnswerSettingActionTransferChecked = (RadioButton) findViewById(R.id.button_busySetting_action_forward);

        if("Forward".equals(cpe.availableInOffice.busySetting_action)) {
            noAnswerSettingActionForwardChecked.setChecked(false);
            noAnswerSettingActionTransferChecked.setChecked(true);
        }
        else {
            noAnswerSettingActionForwardChecked.setChecked(true);
            noAnswerSettingActionTransferChecked.setChecked(false);
        }

        EditText editText = (EditText) findViewById(R.id.busySetting_forwardingAddress);
        editText.setText(cpe.availableInOffice.busySetting_forwardingAddress);

        // The same two variables are reused for the no-answer pair, following the same order:
        // voice mail button first, forward button second.
        noAnswerSettingActionForwardChecked = (RadioButton) findViewById(R.id.button_noAnswerSetting_action_transfer_To_Voice_Mail);
        noAnswerSettingActionTransferChecked = (RadioButton) findViewById(R.id.button_noAnswerSetting_action_forward);

        if("Forward".equals(cpe.availableInOffice.noAnswerSetting_action)) {
            noAnswerSettingActionForwardChecked.setChecked(false);
            noAnswerSettingActionTransferChecked.setChecked(true);
        }
        else {
            noAnswerSettingActionForwardChecked.setChecked(true);
            noAnswerSettingActionTransferChecked.setChecked(false);
        }

        editText = (EditText) findViewById(R.id.noAnswerSetting_forwardingAddress);
        editText.setText(cpe.availableInOffice.noAnswerSetting_forwardingAddress);

        editText = (EditText) findViewById(R.id.CommPilotExpress_additionalPhoneNumberToRing_editor);
        editText.setText(cpe.availableInOffice.additionalPhoneNumberToRing);
    }

    /**
     * The out-of-office incoming call action uses the same rule: only the exact string "Forward"
     * selects the forward button.
     */
    void update_AvailableOutOfOffice()
    {
        RadioButton radioButton1 = (RadioButton) findViewById(R.id.button_incomingCalls_action_Transfer_To_Voice_Mail);
        RadioButton radioButton2 = (RadioButton) findViewById(R.id.button_incomingCalls_action_forward);

        if("Forward".equals(cpe.availableOutOfOffice.incomingCalls_action)) {
            radioButton1.setChecked(false);
            radioButton2.setChecked(true);
        }
        else {
            radioButton1.setChecked(true);
            radioButton2.setChecked(false);
        }

        EditText editText = (EditText) findViewById(R.id.incomingCalls_forwardingAddress);
        editText.setText(cpe.availableOutOfOffice.incomingCalls_forwardingAddress);

        Switch switchCompat = (Switch) findViewById(R.id.incomingCallNotify_switch);
        // Removes the listener while setting the switch from cpe, so filling the view does not run
        // onCheckedChanged; the listener is then put back for user changes.
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked( cpe.availableOutOfOffice.incomingCallNotify_sendEmail);
        switchCompat.setOnCheckedChangeListener(this::onCheckedChanged);

        editText = (EditText) findViewById(R.id.CommPilotExpress_incomingCallNotify_editor);
        editText.setText(cpe.availableOutOfOffice.incomingCallNotify_emailAddress);
    }

    /**
     * The busy switch is set with its listener removed, as in update_AvailableOutOfOffice, then
     * the four address fields are filled.
     */
    void update_Busy()
    {
        Switch switchCompat = (Switch) findViewById(R.id.sendCallsToVoiceMailExceptExcludedAddresses_busy_switch);
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked( cpe.busy.incomingCalls_sendCallsToVoiceMailExceptExcludedAddresses);
        switchCompat.setOnCheckedChangeListener(this::onCheckedChanged);

        EditText editText = (EditText) findViewById(R.id.CommPilotExpress_excludedAddress1_editor);
        editText.setText(cpe.busy.incomingCalls_excludedAddress1);

        editText = (EditText) findViewById(R.id.CommPilotExpress_excludedAddress2_editor);
        editText.setText(cpe.busy.incomingCalls_excludedAddress2);

        editText = (EditText) findViewById(R.id.CommPilotExpress_excludedAddress3_editor);
        editText.setText(cpe.busy.incomingCalls_excludedAddress3);

        editText = (EditText) findViewById(R.id.incomingCalls_forwardToAddress);
        editText.setText(cpe.busy.incomingCalls_forwardToAddress);
    }

    /**
     * Same pattern as update_Busy, using the unavailable state's views and fields.
     */
    void update_Unavailable()
    {
        Switch switchCompat = (Switch) findViewById(R.id.sendCallsToVoiceMailExceptExcludedAddresses_unavailable_switch);
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked( cpe.unavailable.incomingCalls_sendCallsToVoiceMailExceptExcludedAddresses);
        switchCompat.setOnCheckedChangeListener(this::onCheckedChanged);

        EditText editText = (EditText) findViewById(R.id.CommPilotExpress_excludedAddress1_unavailable_editor);
        editText.setText(cpe.unavailable.incomingCalls_excludedAddress1);

        editText = (EditText) findViewById(R.id.CommPilotExpress_excludedAddress2_unavailable_editor);
        editText.setText(cpe.unavailable.incomingCalls_excludedAddress2);

        editText = (EditText) findViewById(R.id.CommPilotExpress_excludedAddress3_unavailable_editor);
        editText.setText(cpe.unavailable.incomingCalls_excludedAddress3);

        editText = (EditText) findViewById(R.id.incomingCalls_forwardToAddress_unavailable);
        editText.setText(cpe.unavailable.incomingCalls_forwardToAddress);
    }

    /**
     * Maps each radio button id to the action string stored in cpe; these exact strings are what
     * the update_ methods compare with "Forward". Clicks on any other view change nothing.
     */
    @Override
    public void onClick(View view)
    {
        Log.d(TAG, "onClick() " + view.getId());

        if(view.getId() == R.id.button_busySetting_action_forward) {
            cpe.availableInOffice.busySetting_action = "Forward";
        }
        else if(view.getId() == R.id.button_busySetting_action_Transfer_To_Voice_Mail) {
            cpe.availableInOffice.busySetting_action = "Transfer To Voice Mail";
        }
        else if(view.getId() == R.id.button_noAnswerSetting_action_forward) {
            cpe.availableInOffice.noAnswerSetting_action = "Forward";
        }
        else if(view.getId() == R.id.button_noAnswerSetting_action_transfer_To_Voice_Mail) {
            cpe.availableInOffice.noAnswerSetting_action = "Transfer To Voice Mail";
        }
        else if(view.getId() == R.id.button_incomingCalls_action_forward) {
            cpe.availableOutOfOffice.incomingCalls_action = "Forward";
        }
        else if(view.getId() == R.id.button_incomingCalls_action_Transfer_To_Voice_Mail) {
            cpe.availableOutOfOffice.incomingCalls_action = "Transfer To Voice Mail";
        }
    }

    /**
     * Stores each switch's new state in the matching boolean in cpe; unknown ids are ignored.
     * Nothing is sent to the server until save.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        Log.d(TAG, "onClick() " + buttonView.getId());

        if(buttonView.getId() == R.id.incomingCallNotify_switch) {
            cpe.availableOutOfOffice.incomingCallNotify_sendEmail = isChecked;
        }
        else if(buttonView.getId() == R.id.sendCallsToVoiceMailExceptExcludedAddresses_busy_switch) {
            cpe.busy.incomingCalls_sendCallsToVoiceMailExceptExcludedAddresses = isChecked;
        }
        else if(buttonView.getId() == R.id.sendCallsToVoiceMailExceptExcludedAddresses_unavailable_switch) {
            cpe.unavailable.incomingCalls_sendCallsToVoiceMailExceptExcludedAddresses = isChecked;
        }
    }
}
