/*
 * Lists the CommPilot Express profiles in five rows and puts a checkmark on the active one. The
 * active row comes from the profile string in the shared mCommPilotExpress object, matched against
 * mProfileValues in onCreate. A tap stores the new profile in that object, runs an
 * XSIActionsWriteSettingsTask and moves the checkmark at once. If the task returns error text, the
 * previous profile and row are restored, the error is shown in a Snackbar and refresh() is called.
 * updateProfileDetails builds text summaries of the forwarding rules, and button_click opens the
 * details screen.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

public class SettingCommPilotActivity extends CCBWActivity implements AdapterView.OnItemClickListener {
    String TAG = "ccbw.SettingCommPilotActivity";
    Context mContext = null;

    /**
     * Display labels whose positions match mProfileValues, so one list position indexes both
     * arrays.
     */
    String[] mProfiles = null;
    /**
     * Profile names compared with mCommPilotExpress.profile; index 0 is none.
     */
    String[] mProfileValues = { "none", "Available In Office", "Available Out Of Office", "Busy", "Unavailable" };
    /**
     * Row with the checkmark, read by the adapter's getView.
     */
    int mSelectedProfile = 0;
    CommPilotProfileAdapter mAdapter = null;
    LinearLayout settings_CommPilotExpress_profilesettings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;

        Log.d(TAG,"onCreate(), profile: "+BroadworksSettings.getInstance().mCommPilotExpress.profile);

        setContentView(R.layout.setting_commpilot_express);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.settings_CommPilotExpress_header);

        mProfiles = new String[5];
        mProfiles[0] = getString(R.string.CommPilotExpress_None);
        mProfiles[1] = getString(R.string.CommPilotExpress_Available);
        mProfiles[2] = getString(R.string.CommPilotExpress_AvailableOutOfOffice);
        mProfiles[3] = getString(R.string.CommPilotExpress_Busy);
        mProfiles[4] = getString(R.string.CommPilotExpress_Unavailable);

        if ( BroadworksSettings.getInstance().mCommPilotExpress.profile != null ) {
            // The loop stops as soon as a non-zero row is found. A profile of "Busy" sets row 3
            // and ends the search, while "none" or an unknown profile leaves row 0.
            for (int i=0; i<mProfileValues.length && mSelectedProfile == 0; i++) {
                if ( BroadworksSettings.getInstance().mCommPilotExpress.profile.equals( mProfileValues[i] ) ) {
                    mSelectedProfile = i;
                }
            }
        }

        mAdapter = new CommPilotProfileAdapter(this, mProfiles);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener( this );

        settings_CommPilotExpress_profilesettings = findViewById(R.id.settings_CommPilotExpress_profilesettings);
        // Either branch hides the per-profile settings section.
        if ( Preferences.getInstance().isVodafoneOne() ) {
            settings_CommPilotExpress_profilesettings.setVisibility( View.GONE );
        }else{
            settings_CommPilotExpress_profilesettings.setVisibility( View.GONE );
        }

        TextView tv = (TextView)findViewById(R.id.account_copyright_notice);
        if(tv != null)
            tv.setText( Preferences.getInstance().getAppName() );
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume()");

    }

    /**
     * Whichever header or description was clicked, SettingCommPilotDetailsActivity is opened; the
     * view id only changes the log line.
     */
    public void button_click(View v) {
        if ( v.getId() == R.id.description_for_CommPilotExpress_Available || v.getId() == R.id.header_for_CommPilotExpress_Available )
            Log.d(TAG,"button_click(), description_for_CommPilotExpress_Available" );
        else if ( v.getId() == R.id.description_for_CommPilotExpress_AvailableOutOfOffice || v.getId() == R.id.header_for_CommPilotExpress_AvailableOutOfOffice )
            Log.d(TAG,"button_click(), description_for_CommPilotExpress_AvailableOutOfOffice" );
        else if ( v.getId() == R.id.description_for_CommPilotExpress_Busy || v.getId() == R.id.header_for_CommPilotExpress_Busy )
            Log.d(TAG,"button_click(), description_for_CommPilotExpress_Busy" );
        else if ( v.getId() == R.id.description_for_CommPilotExpress_Unavailable || v.getId() == R.id.header_for_CommPilotExpress_Unavailable  )
            Log.d(TAG,"button_click(), description_for_CommPilotExpress_Unavailable" );
        else
            Log.d(TAG,"button_click(), somewhere else (" + v.getId() + ")" );

        Intent intent = new Intent( mContext, SettingCommPilotDetailsActivity.class);
        startActivity( intent );

    }

    void updateProfileDetails() {

        // All four summaries are read from the shared mCommPilotExpress object, so they show
        // whatever profile data it holds when this method runs.
        BroadWorksCommPilotExpress.AvailableInOffice inOffice = BroadworksSettings.getInstance().mCommPilotExpress.availableInOffice;
        BroadWorksCommPilotExpress.AvailableOutOfOffice outOfOffice = BroadworksSettings.getInstance().mCommPilotExpress.availableOutOfOffice;

        TextView profileDescriptions = (TextView) findViewById(R.id.description_for_CommPilotExpress_Available);
        String t = getString(R.string.CommPilotExpress_busySetting)+": ";
        // Any busy action other than "Forward", including null, is described as transfer to voice
        // mail; a forwarding address is shown only with Forward.
        if ( "Forward".equals(inOffice.busySetting_action) )
            t += getString(R.string.CommPilotExpress_action_forward) + " " + inOffice.busySetting_forwardingAddress;
        else
            t += getString(R.string.CommPilotExpress_action_Transfer_To_Voice_Mail);

        t += ", " + getString(R.string.CommPilotExpress_noAnswerSetting) + ": ";
        if ( "Forward".equals(inOffice.noAnswerSetting_action) )
            t += getString(R.string.CommPilotExpress_action_forward) + " " + inOffice.noAnswerSetting_forwardingAddress;
        else
            t += getString(R.string.CommPilotExpress_action_Transfer_To_Voice_Mail);

        // The extra number to ring is added only when it is present and not empty.
        if ( inOffice.additionalPhoneNumberToRing != null && inOffice.additionalPhoneNumberToRing.length() > 0 )
            t += ", " + getString(R.string.CommPilotExpress_additionalPhoneNumberToRing) + " " + inOffice.additionalPhoneNumberToRing;

        profileDescriptions.setText( t );


        profileDescriptions = (TextView) findViewById(R.id.description_for_CommPilotExpress_AvailableOutOfOffice);
        t = getString(R.string.CommPilotExpress_incomingCalls)+": ";
        if ( "Forward".equals(outOfOffice.incomingCalls_action) )
            t += getString(R.string.CommPilotExpress_action_forward) + " " + outOfOffice.incomingCalls_forwardingAddress;
        else
            t += getString(R.string.CommPilotExpress_action_Transfer_To_Voice_Mail);

        // The e-mail notice appears only when sending e-mail is turned on.
        if ( outOfOffice.incomingCallNotify_sendEmail )
            t += ", " + getString(R.string.CommPilotExpress_incomingCallNotify)+": "+outOfOffice.incomingCallNotify_emailAddress;

        profileDescriptions.setText( t );

        profileDescriptions = (TextView) findViewById(R.id.description_for_CommPilotExpress_Busy);
        BroadWorksCommPilotExpress.Busy busy = BroadworksSettings.getInstance().mCommPilotExpress.busy;
        // With exclusions on, the text lists the excluded addresses that are not null, joined by
        // commas, followed by the forward-to address; for example, addresses A, null and C give
        // "A, C". Otherwise only the plain voicemail text is shown.
        if ( busy.incomingCalls_sendCallsToVoiceMailExceptExcludedAddresses ) {
            String exclusions = addExclusionTo("", busy.incomingCalls_excludedAddress1);
            exclusions = addExclusionTo(exclusions, busy.incomingCalls_excludedAddress2);
            exclusions = addExclusionTo(exclusions, busy.incomingCalls_excludedAddress3);
            t = getString(R.string.CommPilotExpress_sendCallsToVoiceMailExceptExcludedAddresses) + ": " + exclusions;
            t += " " + getString(R.string.CommPilotExpress_forwardingAddress) + " " + busy.incomingCalls_forwardToAddress;
        }else
            t = getString(R.string.CommPilotExpress_sendCallsToVoiceMail);
        profileDescriptions.setText( t );

        profileDescriptions = (TextView) findViewById(R.id.description_for_CommPilotExpress_Unavailable);
        BroadWorksCommPilotExpress.Unavailable unavailable = BroadworksSettings.getInstance().mCommPilotExpress.unavailable;
        // Built the same way as the Busy summary, but from the Unavailable profile.
        if ( unavailable.incomingCalls_sendCallsToVoiceMailExceptExcludedAddresses ) {
            String exclusions = addExclusionTo("", unavailable.incomingCalls_excludedAddress1);
            exclusions = addExclusionTo(exclusions, unavailable.incomingCalls_excludedAddress2);
            exclusions = addExclusionTo(exclusions, unavailable.incomingCalls_excludedAddress3);
            t = getString(R.string.CommPilotExpress_sendCallsToVoiceMailExceptExcludedAddresses) + ": " + exclusions;
            t += " "+getString(R.string.CommPilotExpress_forwardingAddress)+" " + unavailable.incomingCalls_forwardToAddress;
        }else
            t = getString(R.string.CommPilotExpress_sendCallsToVoiceMail);
        profileDescriptions.setText( t );

    }

    // Appends an address to a comma separated list, skipping null addresses
    String addExclusionTo( String line, String address ) {
        // Starting from "", the addresses "A", null and "C" give "A", then "A" again, then "A, C".
        // An empty or null line returns the address alone, with no leading comma.
        if ( address == null )
            return line;
        if ( line != null && line.length() > 0 )
            return line+", "+address;

        return address;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.d(TAG, "Listview, onItemClick: " + position );
        if ( mSelectedProfile != position && position < mProfileValues.length ) {
            // The old row and profile are saved so that a failed write can put both back.
            final int previousSelection = mSelectedProfile;
            final String previousProfile = BroadworksSettings.getInstance().mCommPilotExpress.profile;
            // The new profile is placed in the shared object before the write task for CommPilot
            // Express runs.
            BroadworksSettings.getInstance().mCommPilotExpress.profile = mProfileValues[position];

            // The progress text names the chosen profile by its display label.
            mProgressDialog = ProgressDialog.show(mContext, null, String.format( getString(R.string.progress_saving_cpe_profile), mProfiles[position]), true);

            new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                    // Null means success; any other result is error text.
                    if ( result != null ) {
                        // Something went wrong
                        Log.d(TAG, "error changing CommPilotExpress profile: " + result);
                        // Restoring both saved values undoes the optimistic selection made once
                        // the task was started; refresh() then reloads the service.
                        BroadworksSettings.getInstance().mCommPilotExpress.profile = previousProfile;
                        mSelectedProfile = previousSelection;
                        mAdapter.notifyDataSetChanged();
                        View v = findViewById(android.R.id.content);
                        if ( v != null )
                            Snackbar.make(v, result, Snackbar.LENGTH_LONG).show();
                        refresh();
                    }

                }
            }.execute("CommPilot Express");
        }

        // The checkmark moves at once, without waiting for the write; tapping the row already
        // selected only redraws.
        mSelectedProfile = position;
        mAdapter.notifyDataSetChanged();

    }

    public class CommPilotProfileAdapter extends ArrayAdapter<String> {
        public CommPilotProfileAdapter(Context context, String[] profiles) {
            super(context, R.layout.contactdetail_presence_row, profiles);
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
            // Recycled rows are reused, so the text and checkmark visibility are set on every call
            // and a reused row keeps no state from before.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.setting_commpilot_express_row, parent, false);
            }

            ImageView mark = (ImageView) convertView.findViewById(R.id.setting_commpilot_express_checkmark);
            TextView note = (TextView) convertView.findViewById(R.id.setting_commpilot_express_name);
            note.setText(status);

            if ( mSelectedProfile == position )
                mark.setVisibility(View.VISIBLE);
            else
                mark.setVisibility(View.INVISIBLE);

            return convertView;
        }
    }

}
