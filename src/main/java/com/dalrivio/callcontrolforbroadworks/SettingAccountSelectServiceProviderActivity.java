/*
 * Lets the user pick a service provider from the providers held in BroadworksSettings plus a final
 * "other" entry, and stores the choice in Preferences. onCreate builds the name list and marks the
 * row of the stored provider. When the stored name is not listed, it marks "other" and saves that
 * instead. ServiceProviderAdapter draws a checkmark on the row whose index equals
 * mSelectedProviderIndex. A row tap saves the name and, for a listed provider, copies its host,
 * XSI prefixes, domain and group filter into Preferences; for "other" it clears the prefixes and
 * domain; either way it then closes the screen.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

public class SettingAccountSelectServiceProviderActivity extends CCBWActivity {
    /**
     * Copied into the base class's TAG before super.onCreate, so the base class already holds this
     * tag when its own onCreate runs.
     */
    String TAG = "ccbw.SettingAccountSelectServiceProviderActivity";

    ArrayAdapter<String> mAdapter;
    ArrayList<String> mServiceproviders = null;
    /**
     * Index of the row shown as checked; -1 until onCreate picks one, and because "other" is
     * always appended, the lookup there never leaves it below 0.
     */
    int mSelectedProviderIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.TAG = TAG;
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_serviceprovider);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.serviceprovider_list_header);

        // Names are added in the same order as mCCBWServiceProviders, so a row position is also an
        // index into that list for every row except the trailing "other".
        mServiceproviders = new ArrayList<String>();
        if(BroadworksSettings.getInstance().mCCBWServiceProviders != null) {
            for (int i = 0; i < BroadworksSettings.getInstance().mCCBWServiceProviders.size(); i++) {
                mServiceproviders.add(BroadworksSettings.getInstance().mCCBWServiceProviders.get(i).providername);

                if (Preferences.getInstance().getServiceProvider().equals(BroadworksSettings.getInstance().mCCBWServiceProviders.get(i).providername)) {
                    mSelectedProviderIndex = i;
                }
            }
        }
        // "Other" is always the last row, at an index equal to the number of listed providers.
        mServiceproviders.add(getString(R.string.serviceprovider_list_other));

        // Select the current provider in the list; if it is unknown, select "other".
        mSelectedProviderIndex = mServiceproviders.indexOf(Preferences.getInstance().getServiceProvider());
        if(mSelectedProviderIndex < 0){
            mSelectedProviderIndex = mServiceproviders.indexOf(getString(R.string.serviceprovider_list_other));

            // Saving "other" here makes the stored provider match the checked row even if the user
            // leaves without tapping anything.
            Preferences.getInstance().setServiceProvider(getString(R.string.serviceprovider_list_other));
        }
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, mServiceproviders);

        // This adapter replaces the plain one above and reads mSelectedProviderIndex on each
        // getView call to place the checkmark.
        mAdapter = new ServiceProviderAdapter(this, mServiceproviders);
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keep track of selected row manually.
                mSelectedProviderIndex = position;

                // The name is saved for every row, including "other", before the branch below
                // decides which connection settings go with it.
                Preferences.getInstance().setServiceProvider(mServiceproviders.get(mSelectedProviderIndex));

                // On Other: mCCBWServiceProviders.get(mSelectedProviderIndex) won't work
                if(BroadworksSettings.getInstance().mCCBWServiceProviders != null
                        && mSelectedProviderIndex < BroadworksSettings.getInstance().mCCBWServiceProviders.size()){
                    // Example: with three providers the list has four rows; tapping row 1 copies
                    // provider 1's URL, XSI prefixes and domain, while row 3 ("other") fails the
                    // size check and takes the else branch.
                    Preferences.getInstance().setHostname(BroadworksSettings.getInstance().mCCBWServiceProviders.get(mSelectedProviderIndex).BWXSPURL);
                    Preferences.getInstance().set_xsi_actions_prefix(BroadworksSettings.getInstance().mCCBWServiceProviders.get(mSelectedProviderIndex).xsi_actions);
                    Preferences.getInstance().set_xsi_events_prefix(BroadworksSettings.getInstance().mCCBWServiceProviders.get(mSelectedProviderIndex).xsi_events);
                    Preferences.getInstance().setDefaultDomain(BroadworksSettings.getInstance().mCCBWServiceProviders.get(mSelectedProviderIndex).domain);

                    Log.d(TAG, "setOnItemClickListener() - "+ Preferences.getInstance().getServiceProvider()+", "+
                            Preferences.getInstance().getDefaultDomain()+", "+ Preferences.getInstance().getHostname()+
                            ", groupfilter: "+ BroadworksSettings.getInstance().mCCBWServiceProviders.get(mSelectedProviderIndex).groupfilter
                    );

                    // set allowcertificates to false (e.g. disable trustall)
                    Preferences.getInstance().setAllowInvalidCertificates(false);
                    // Picking a listed provider always turns off invalid certificates, then that
                    // provider's groupfilter decides whether contacts are filtered on group ID.
                    Preferences.getInstance().setShouldFilterContactsOnGroupId(BroadworksSettings.getInstance().mCCBWServiceProviders.get(mSelectedProviderIndex).groupfilter);
                }
                else{
                    // For "other" only the XSI prefixes and default domain are reset to null; the
                    // hostname and certificate setting keep whatever was stored before.
                    Preferences.getInstance().set_xsi_actions_prefix(null);
                    Preferences.getInstance().set_xsi_events_prefix(null);
                    Preferences.getInstance().setDefaultDomain(null);
                }

                // Close this screen.
                finish();
            }
        });

        TextView mTextView = findViewById(R.id.account_copyright_notice);
        if(mTextView != null) {
            mTextView.setText(Preferences.getInstance().getAppName());
        }
    }

    public class ServiceProviderAdapter extends ArrayAdapter<String>{
        public ServiceProviderAdapter(Context context, ArrayList<String> providers) {
            super(context, R.layout.setting_serviceprovider_row, providers);
        }

        /**
         * Rows show the translated name while the list, and so the saved preference, keeps the
         * untranslated key; convertView is reused when Android passes one in.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            String provider_key = getItem(position);

            // translate
            provider_key = Translator.getInstance().getString(provider_key);

            // Check if an existing view is being reused, otherwise inflate the view
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.setting_serviceprovider_row, parent, false);
            }

            // Lookup view for data population
            ImageView mCheckMark = convertView.findViewById(R.id.setting_serviceprovider_row_checkmark);
            TextView mTextViewName = convertView.findViewById(R.id.setting_serviceprovider_row_name);

            // Populate the data into the template view using the data object
            mTextViewName.setText(provider_key);

            // INVISIBLE rather than GONE keeps the checkmark's space in the row, so the name sits
            // in the same place on checked and unchecked rows.
            if(mSelectedProviderIndex == position) {
                mCheckMark.setVisibility(View.VISIBLE);
            }else{
                mCheckMark.setVisibility(View.INVISIBLE);
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
