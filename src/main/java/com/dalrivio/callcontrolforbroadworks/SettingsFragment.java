/*
 * Builds the settings screen as a list of service rows and keeps their status text current.
 * updateVisibleServiceItems rebuilds mServiceItems from the services BroadworksSettings reports as
 * assigned, filtered by Preferences flags. updatelistview then fills in each row's status from
 * cached settings, and ServiceItemAdapter picks a layout for each row type. onResume registers
 * updateReceiver and asks for all settings, so later broadcasts re-run updatelistview; onPause
 * unregisters the receiver. Tapping a row opens the matching settings activity by its name. Call
 * center rows carry a Switch whose change goes through setCallCenterAvailable and then
 * writeCallCenterAvailable, sometimes after a confirmation dialog.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

//
// This ListFragment shows all Settings
//
public class SettingsFragment extends ListFragment {

    /**
     * Log tag shared by every log line of this screen, so its output can be filtered as one
     * stream; it is an instance field rather than a static constant.
     */
    String TAG = "ccbw.SettingsFragment";

    /**
     * Row types decide what ServiceItemAdapter.getView builds. Section inflates a header, Normal
     * the icon/name/status row, and CC a row with a join Switch. CC_acd returns convertView as
     * given. Unknown, like any other value not tested there, falls through to the section header
     * branch.
     */
    private static final int kRowType_Unknown = 1;
    private static final int kRowType_Section = 2;
    private static final int kRowType_Normal = 3;
    private static final int kRowType_CC_acd = 4;
    private static final int kRowType_CC = 5;

    /**
     * Root view inflated in onCreateView; onActivityCreated looks up the swipe refresh layout
     * inside it, so it has to be set before that callback runs.
     */
    private View mView;

    /**
     * Caches the child views of a normal row and is stored as that row's tag, so a reused row can
     * skip the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView statusView;
        int row_type;
    }
    /**
     * One list entry. name also serves as the lookup key: for service rows it is the service name
     * passed to BroadworksSettings and matched in onListItemClick and updatelistview; for call
     * center rows it is the serviceUserId; for sections it is the header text.
     */
    public class ServiceItem {
        public String name;
        public Drawable icon;
        public String status;
        public int row_type;

        public ServiceItem( Drawable icon, String name, String status, int type) {
            this.icon = icon;
            this.name = name;
            this.status = status;
            this.row_type = type;
        }
    }

    /**
     * Adapter over mServiceItems. ArrayAdapter keeps a reference to the list it is given, and
     * updateVisibleServiceItems clears and refills that same list, so calling notifyDataSetChanged
     * is enough to show a rebuilt list.
     */
    public class ServiceItemAdapter extends ArrayAdapter<ServiceItem> {
        public ServiceItemAdapter(Context context, List<ServiceItem> items) {
            super(context, R.layout.settings_fragment_row, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row type picks the layout; each branch below either inflates a fresh view or
            // reuses convertView.
            ServiceItem item = getItem(position);

            if ( item.row_type == kRowType_CC) {
                // Call center rows are inflated anew on every call instead of being recycled, so
                // no listener or checked state from another row carries over to this switch.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_fragment_row_cc, parent, false);
                Switch mSwitch = (Switch) convertView.findViewById(R.id.setting_callcenter_row_switch);
                if ( mSwitch != null) {
                    // The listener is removed before setChecked so that this programmatic update
                    // does not fire switchCheckedChangeListener and start a join or leave write.
                    // It is attached again after the state is set.
                    mSwitch.setOnCheckedChangeListener(null);
                    mSwitch.setText(BroadWorks.getInstance(getContext()).getCCName(item.name));
                    BroadWorksCallCenterDetails details = BroadworksSettings.getInstance().getCallCenterDetails(item.name);
                    if ( details != null) {
                        mSwitch.setChecked(details.available);
                        mSwitch.setEnabled(details.isLogOffAllowed);
                        // The tag holds the serviceUserId that switchCheckedChangeListener reads
                        // back to find the call center that was toggled. When no details are
                        // found, the switch keeps its layout defaults and gets no tag.
                        mSwitch.setTag(details.serviceUserId);
                    }
                    mSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
                }
            } else if ( item.row_type == kRowType_CC_acd) {
                // ACD rows keep the given view

            } else if (item.row_type == kRowType_Normal) {
                ViewHolder viewHolder; // view lookup cache stored in tag
                // A recycled view is reused only when it passes this id check; otherwise a new row
                // is inflated and its ViewHolder is attached as its tag for later reuse.
                if ( (convertView != null)
                     &&
                     (convertView.getId() == R.layout.settings_fragment_row)
                ) {
                    viewHolder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_fragment_row, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.iconView = (ImageView) convertView.findViewById(R.id.settings_fragment_row_icon);
                    viewHolder.nameView = (TextView) convertView.findViewById(R.id.settings_fragment_row_servicename);
                    viewHolder.statusView = (TextView) convertView.findViewById(R.id.settings_fragment_row_status);
                    convertView.setTag(viewHolder);
                }
                viewHolder.iconView.setImageDrawable(item.icon);
                // Names are translated only for display; the raw name stays on the item as the key
                // for clicks and status lookups.
                viewHolder.nameView.setText( Translator.getInstance().getString(item.name));
                viewHolder.statusView.setText( item.status);
            } else {
                // Sections, and any row type not handled above, inflate the header layout, which
                // shows only the translated name.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_fragment_section, parent, false);
                TextView txt = (TextView) convertView.findViewById(R.id.settings_fragment_row_sectionname);
                txt.setText( Translator.getInstance().getString(item.name));

            }

            return convertView;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        Log.d( TAG, "setUserVisibleHint(" + isVisibleToUser + ")");
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d( TAG, "onAttach: ");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d( TAG, "onDetach: ");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d( TAG, "onResume: ");
        // The list is refreshed from cached settings first, so the screen shows current data at
        // once. Then the receiver is registered for the four actions below, and getAllSettings
        // requests fresh values from the server.
        updatelistview();
        IntentFilter filter = new IntentFilter("BroadcastFromXSIActions");
        filter.addAction("BroadcastFromXSIEvents");
        filter.addAction("BroadcastFromBroadWorks");
        filter.addAction("FromONEAppService");
        // Registration here is paired with unregisterReceiver in onPause. Unregistering a receiver
        // that is not registered throws IllegalArgumentException, so the two calls have to stay
        // matched.
        getActivity().registerReceiver(updateReceiver, filter);
        BroadWorks.getInstance(getContext()).getAllSettings();

        Preferences.getInstance().haveGoogleAnalytics();

    }
    @Override
    public void onPause() {
        super.onPause();

        Log.d( TAG, "onPause: ");
        // Matches the registration in onResume, so broadcasts update the list only while the
        // fragment is resumed.
        getActivity().unregisterReceiver(updateReceiver);
    }

    /**
     * XSIActions and ONE-app service broadcasts refresh the list every time. XSI event broadcasts
     * refresh it only for call center events (EventType kEventType_cc) or for events whose userId
     * equals the logged-in username; for example, a presence event for another user is ignored.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("error");
            String action = intent.getAction();
            String eventType = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");
            if ( "BroadcastFromXSIActions".equals(action) || "FromONEAppService".equals(action)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + userId + ", error: " + error);
                    updatelistview();
            }
            if ( "BroadcastFromXSIEvents".equals(action)) {
                // The call is written as username.equals(userId), so a missing userId extra is a
                // null argument and simply gives false.
                if (    ( "kEventType_cc".equals(eventType))
                        ||
                        ( Preferences.getInstance().getUsername().equals(userId))
                  ) {
                    Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + userId + ", error: " + error);
                    // The status of ACD has changed for this user...
                    updatelistview();
                }
            }
        }
    };

    /**
     * Backing list for the adapter, rebuilt in place by updateVisibleServiceItems. onListItemClick
     * indexes it by position, so its order has to match the order the list shows.
     */
    private List<ServiceItem> mServiceItems = new ArrayList<ServiceItem>();

    /**
     * Clears the list and rebuilds it in display order. It adds a settings header and one row for
     * each assigned service the preferences allow, then optional caller-ID rows, an optional call
     * center section and the fixed general section. Statuses set here are placeholders that
     * updatelistview overwrites. For example, if only Do Not Disturb and Call Waiting are assigned
     * and call waiting is shown, the rows are: header, Do Not Disturb, Call Waiting, general
     * header, Account Information, App settings, About.
     */
    private void updateVisibleServiceItems() {
        mServiceItems.clear();

        mServiceItems.add( new ServiceItem(null, getString(R.string.settings_section_settings), null, kRowType_Section));
        // Personal Assistant needs both the service assignment and the user preference; either one
        // alone hides the row.
        if ( BroadworksSettings.getInstance().isAssigned("Personal Assistant")
             &&
             Preferences.getInstance().shouldUsePersonalAssistant()
        ) {
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_pa), "Personal Assistant", getString(R.string.presence_is_null), kRowType_Normal));
        }
        if ( BroadworksSettings.getInstance().isAssigned("Do Not Disturb")) {
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_do_not_disturb), "Do Not Disturb", getString(R.string.off), kRowType_Normal));
        }
        // The Anywhere row is left out when the ONE-app flag in Preferences is set, even if the
        // service is assigned.
        if ( BroadworksSettings.getInstance().isAssigned("BroadWorks Anywhere")
             &&
             ( ! Preferences.getInstance().isVodafoneOne()) // BW anywhere is not shown for Vodafone ONE
             ) {
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_anywhere), "BroadWorks Anywhere", getString(R.string.off), kRowType_Normal));
        }
        if ( BroadworksSettings.getInstance().isAssigned("Remote Office")) {
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_remoteoffice), "Remote Office", getString(R.string.off), kRowType_Normal));
        }
        if ( BroadworksSettings.getInstance().isAssigned("Simultaneous Ring Personal")) {
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_sim_ring), "Simultaneous Ring Personal", getString(R.string.off), kRowType_Normal));
        }
        // The delivery blocking row appears only if no ONE-app configuration is loaded, or the
        // loaded one forbids changing the caller ID. When changes are allowed and the ONE-app flag
        // is set, the CLID_Mobile and CLID_Fixed rows below are shown instead.
        if ( BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking")
             &&
             (
               (   BroadworksSettings.getInstance().mONEAppConfig == null )
                 ||
               (( BroadworksSettings.getInstance().mONEAppConfig != null)
                 &&
                  ( ! BroadworksSettings.getInstance().mONEAppConfig.CALLER_ID_CHANGE_ALLOWED)
                 )
             )
        ) {
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_cidb), "Calling Line ID Delivery Blocking", getString(R.string.off), kRowType_Normal));
        }
        if ( BroadworksSettings.getInstance().isAssigned("Call Recording")) {
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_call_recording), "Call Recording", getString(R.string.off), kRowType_Normal));
        }
        if ( BroadworksSettings.getInstance().isAssigned("Voice Messaging User")
             &&
             (! Preferences.getInstance().isVodafoneOne())
        ) {
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_voicemail), "Voice Messaging User", getString(R.string.off), kRowType_Normal));
        }
        if ( BroadworksSettings.getInstance().isAssigned("Third-Party Voice Mail Support")
             &&
             Preferences.getInstance().shouldShowThirdPartyVoiceMailSupport()
        ) {
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_voicemail), "Third-Party Voice Mail Support", getString(R.string.off), kRowType_Normal));
        }
        if ( BroadworksSettings.getInstance().isAssigned("CommPilot Express")) {
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_commpilot), "CommPilot Express", getString(R.string.CommPilotExpress_None), kRowType_Normal));
        }
        if ( BroadworksSettings.getInstance().isAssigned("Call Waiting")
             &&
             Preferences.getInstance().shouldShowCallWaiting()
        ) {
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_callwaiting), "Call Waiting", getString(R.string.off), kRowType_Normal));
        }
        // One combined Call Forwarding row stands for all four forwarding variants. It appears
        // when any one of them is assigned, and updatelistview merges their states into its single
        // status.
        if ( BroadworksSettings.getInstance().isAssigned("Call Forwarding Always")
             ||
             BroadworksSettings.getInstance().isAssigned("Call Forwarding Busy")
             ||
             BroadworksSettings.getInstance().isAssigned("Call Forwarding No Answer")
             ||
             BroadworksSettings.getInstance().isAssigned("Call Forwarding Not Reachable")
        ) {
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_call_forwarding), "Call Forwarding", getString(R.string.off), kRowType_Normal));
        }
        // The caller-ID rows need the ONE-app flag, a loaded mONEAppConfig and
        // CALLER_ID_CHANGE_ALLOWED. The null check comes before the field read, so the
        // short-circuit && keeps the read from throwing NullPointerException.
        if (    ( Preferences.getInstance().isVodafoneOne() == true) // Vodafone ONE
                &&
                (   BroadworksSettings.getInstance().mONEAppConfig != null ) // Vodafone ONE - configuration is available
                &&
                (   BroadworksSettings.getInstance().mONEAppConfig.CALLER_ID_CHANGE_ALLOWED == true) // Vodafone ONE - client is allowed to change the Calling Line ID
                ) {
            // The mobile row is added only when the configuration has a mobile device; the fixed
            // row is added in every case that reaches here.
            if (BroadworksSettings.getInstance().mONEAppConfig.haveMobileDevice()) {
                mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_line_mobile_black), "CLID_Mobile", getString(R.string.settings_clid_status_not_available), kRowType_Normal));
            }
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_line_fixed_black), "CLID_Fixed", getString(R.string.settings_clid_status_not_available), kRowType_Normal));
        }

        // The call center section is a header, the agentACDState row and one kRowType_CC switch
        // row per entry in callCenterList, named by its serviceUserId. It also gets the
        // outgoing-call row when that preference is on and cc_dnis has entries. For example, two
        // call centers and no DNIS entries add four rows.
        if ( BroadworksSettings.getInstance().getNumberOfCallCenters() > 0
             &&
             Preferences.getInstance().shouldShowCCInSettings()
       ) {
            //
            // If the user is assigned to a CallCenter, show a Sub-Item for "ACD state" (to select/unselect status and reason) and one item for each of the CCs the user is assigned to
            //
            mServiceItems.add( new ServiceItem( null, getString(R.string.settings_section_callcenter), null, kRowType_Section));
            mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_settings_callcenter), "agentACDState", getString(R.string.settings_callcenter_callcenter_acd), kRowType_Normal));
            if ( BroadworksSettings.callCenter != null) {
                if (BroadworksSettings.callCenter.callCenterList != null) {
                    for (int i = 0; i < BroadworksSettings.callCenter.callCenterList.size(); i++) {
                        //
                        // Now, for each callCenter, add a Switch item to the ListView
                        //
                        mServiceItems.add(new ServiceItem(null, BroadworksSettings.callCenter.callCenterList.get(i).serviceUserId, getString(R.string.settings_callcenter_status_not_available), kRowType_CC));
                    }
                }
            }
            if ( Preferences.getInstance().shouldShowCCCLID() && (BroadworksSettings.cc_dnis.size() > 0)) {
                //
                // Add Item for making outgoing calls as CallCenter, if there are DNIS entries
                //
                mServiceItems.add( new ServiceItem( null, "makeOutgoingCallsAsCallCenter", getString(R.string.settings_callcenter_makeOutgoingCallsAsCallCenter), kRowType_Normal));
            }
        }

        // The general section is always appended, so the list is never empty: it holds at least
        // the two headers plus Account Information, App settings and About.
        mServiceItems.add( new ServiceItem(null, getString(R.string.settings_section_general), null, kRowType_Section));
        mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_account), "Account Information", Preferences.getInstance().getUsername(), kRowType_Normal));
        mServiceItems.add( new ServiceItem( ContextCompat.getDrawable(getContext(), R.drawable.ic_app_settings), "App settings", getString(R.string.dialmethod_callback), kRowType_Normal));
        mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_about), "About", getString(R.string.settings_about_description), kRowType_Normal));

    }

    /**
     * Static, so it is shared by every instance of this fragment and replaced each time
     * onActivityCreated runs. updatelistview and the dialog's cancel handler notify whichever
     * adapter was set last.
     */
    private static BaseAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    /**
     * Progress dialog shown while a call center join or leave write runs; onPostExecute of the
     * write task dismisses it and sets this field back to null.
     */
    private ProgressDialog mProgressDialog = null;
    private boolean mIsVisibleToUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d( TAG, "onCreateView: ");

        mView = inflater.inflate(R.layout.settings_fragment, container, false);
        TextView mCopyrightNotice = (TextView) mView.findViewById(R.id.account_copyright_notice);
        if ( mCopyrightNotice != null) {
            // Shows the app name from Preferences; the null check lets layouts without this view
            // still work.
            mCopyrightNotice.setText(Preferences.getInstance().getAppName());
        }
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The rows are built before the adapter is created, so the first draw has entries. Their
        // statuses stay placeholders until onResume calls updatelistview.
        updateVisibleServiceItems();
        adapter = new ServiceItemAdapter( getActivity(), mServiceItems);
        setListAdapter(adapter);
        // Makes the framework call onCreateOptionsMenu, which adds the refresh action.
        setHasOptionsMenu( true);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swiperefresh);
        if ( mSwipeRefreshLayout != null) {
            // Pull-to-refresh only requests a reload here. The spinner is stopped in
            // updatelistview, which runs when updateReceiver handles a broadcast.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                // Reload all settings from the server
                BroadWorks.getInstance(getContext()).getAllSettings();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if ( menu != null) {
            // The menu is cleared first, so the menu shows only the refresh action from this
            // fragment's resource and not items added before it.
            menu.clear();
        }
        inflater.inflate(R.menu.refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            Log.d( TAG, "onOptionsItemSelected: refresh");
            // The same reload as pull-to-refresh, confirmed with a short snackbar instead of the
            // spinner.
            BroadWorks.getInstance(getContext()).getAllSettings();
            Snackbar.make( getView(), R.string.refreshing, Snackbar.LENGTH_SHORT).show();
            return true;
        }
        Log.d( TAG, "onOptionsItemSelected: something else than refresh: "  + item.getItemId());

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes mServiceItems directly, which works because the adapter shows that
        // same list in the same order. Each name is tested by a separate if, so a row whose name
        // matches none of these strings does nothing when tapped.
        ServiceItem item = mServiceItems.get(position);
        Log.d( TAG, "onListItemClick: "+item.name);
        Intent i;

        if ( item.name != null) {
            if (item.name.equals("Third-Party Voice Mail Support")) {
                i = new Intent(getActivity(), SettingThirdPartyVoiceMailSupportActivity.class);
                startActivity(i);
            }
            if (item.name.equals("Call Waiting")) {
                i = new Intent(getActivity(), SettingCallWaitingActivity.class);
                startActivity(i);
            }
            if (item.name.equals( "Personal Assistant")) {
                i = new Intent(getActivity(), SettingPAActivity.class);
                startActivity(i);
            }
            // Call center screens open only when BroadworksSettings.callCenter is loaded;
            // otherwise the tap is ignored without any message.
            if (item.name.equals( "agentACDState") && (BroadworksSettings.callCenter != null)) {
                i = new Intent(getActivity(), SettingCallCenterACDActivity.class);
                startActivity(i);
            }
            if (item.name.equals( "makeOutgoingCallsAsCallCenter") && (BroadworksSettings.callCenter != null)) {
                i = new Intent(getActivity(), SettingCallCenterCLIDActivity.class);
                startActivity(i);
            }
            if (item.name.equals( "CLID_Fixed") || item.name.equals( "CLID_Mobile")) {
                i = new Intent( getActivity(), SettingCLIDActivity.class);
                // One activity serves both caller-ID rows; the CLID_type extra tells it which line
                // was tapped, either "CLID_Fixed" or "CLID_Mobile".
                i.putExtra( "CLID_type", item.name);
                startActivity(i);
            }
            if (item.name.equals( "BroadWorks Anywhere")) {
                i = new Intent(getActivity(), SettingAnywhereActivity.class);
                startActivity(i);
            }

            if (item.name.equals( "Remote Office")) {
                i = new Intent(getActivity(), SettingRemoteOfficeActivity.class);
                startActivity(i);
            }
            if (item.name.equals( "Do Not Disturb")) {
                i = new Intent(getActivity(), SettingDNDActivity.class);
                startActivity(i);
            }
            if (item.name.equals( "Calling Line ID Delivery Blocking")) {
                i = new Intent(getActivity(), SettingCIDBActivity.class);
                startActivity(i);
            }
            if (item.name.equals( "App settings")) {
                i = new Intent(getActivity(), SettingPreferencesActivity.class);
                startActivity(i);
            }
            if (item.name.equals( "Call Forwarding")) {
                i = new Intent(getActivity(), SettingCallForwardingActivity.class);
                startActivity(i);
            }
            if (item.name.equals( "Call Recording")) {
                i = new Intent(getActivity(), SettingCallRecordingActivity.class);
                startActivity(i);
            }
            if (item.name.equals( "Simultaneous Ring Personal")) {
                i = new Intent(getActivity(), SettingSimRingActivity.class);
                startActivity(i);
            }
            if (item.name.equals( "Voice Messaging User")) {
                // Voice messaging opens only once its settings object is loaded; until then a
                // snackbar reports that the settings are missing.
                if ( BroadworksSettings.getInstance().mVoiceMessaging != null) {
                    i = new Intent(getActivity(), SettingsVoiceMessagingActivity.class);
                    startActivity(i);
                } else {
                    Log.d( TAG, "onListItemClick: mVoiceMessaging is null - not showing vm settings...");
                    Snackbar.make( getView(), R.string.error_vm_settings_is_null, Snackbar.LENGTH_SHORT).show();
                }
            }
            if (item.name.equals( "CommPilot Express")) {
                i = new Intent(getActivity(), SettingCommPilotActivity.class);
                startActivity(i);
            }
            if (item.name.equals( "Account Information")) {
                i = new Intent(getActivity(), SettingAccountActivity.class);
                startActivity(i);
            }
            if (item.name.equals( "About")) {
                i = new Intent(getActivity(), SettingAboutActivity.class);
                startActivity(i);
            }
            if (item.name.equals("ShowIntroSliders3098")) {
                i = new Intent(getActivity(), IntroSlidesActivity.class);
                startActivity(i);
            }
        }

    }

    /**
     * Rebuilds the rows, then sets each row's status by switching on its name, using
     * BroadworksSettings, Preferences and call center state. Names without a case keep the
     * placeholder from updateVisibleServiceItems. Finally it posts notifyDataSetChanged and stops
     * the refresh spinner. It calls getString and getActivity(), so the fragment has to be
     * attached when it runs.
     */
    private void updatelistview() {

        updateVisibleServiceItems();

        for (int i=0; i<mServiceItems.size(); i++) {
            ServiceItem item = mServiceItems.get(i);
            // Cached settings JSON for this row's service; the Remote Office and Call Recording
            // cases read single values from it.
            JSONObject bfjo = BroadworksSettings.getInstance().getSettingsFromCacheFor(item.name);

            switch( item.name) {
                case "Call Waiting":
                case "Do Not Disturb":
                case "Calling Line ID Delivery Blocking":
                    // These plain on/off services read isActive by their own name and show the on
                    // or off string.
                    item.status = getString((BroadworksSettings.getInstance().isActive(item.name)) ? R.string.on : R.string.off);
                    break;
                // The states of active forwarding variants are joined with ", " in fixed order:
                // Always, Busy, No Answer, Not Reachable. For example, if Busy and Not Reachable
                // are active, the status is the busy text, a comma, then the not-reachable text.
                // If none is active, the off string is shown.
                case "Call Forwarding": // Now processing all 4 CF Services on one item...
                    if ( BroadworksSettings.getInstance().isAssigned("Call Forwarding Always") && BroadworksSettings.getInstance().isActive("Call Forwarding Always")) {
                        item.status = getString( R.string.settings_callforwarding_always_is_on);
                    } else {
                        item.status = "";
                    }
                    if ( BroadworksSettings.getInstance().isAssigned("Call Forwarding Busy") && BroadworksSettings.getInstance().isActive("Call Forwarding Busy")) {
                        if ( item.status.length() > 0) {
                            item.status = item.status + ", ";
                        }
                        item.status = item.status + getString( R.string.settings_callforwarding_busy_is_on);
                    }
                    if ( BroadworksSettings.getInstance().isAssigned("Call Forwarding No Answer") && BroadworksSettings.getInstance().isActive("Call Forwarding No Answer")) {
                        if ( item.status.length() > 0) {
                            item.status = item.status + ", ";
                        }
                        item.status = item.status + getString( R.string.settings_callforwarding_no_answer_is_on);
                    }
                    if ( BroadworksSettings.getInstance().isAssigned("Call Forwarding Not Reachable") && BroadworksSettings.getInstance().isActive("Call Forwarding Not Reachable")) {
                        if ( item.status.length() > 0) {
                            item.status = item.status + ", ";
                        }
                        item.status = item.status + getString( R.string.settings_callforwarding_not_reachable_is_on);
                    }
                    if ( item.status.length() == 0) {
                        item.status = getString( R.string.off);
                    }
                    break;
                case "App settings":
                    // Dial method values map to display text. An unknown value sets the status to
                    // null, which leaves the status view empty.
                    if ( Preferences.getInstance().getDialMethod().equals("Native")) {
                        item.status = getString( R.string.dialmethod_direct);
                    } else if ( Preferences.getInstance().getDialMethod().equals("Callback")) {
                        item.status = getString( R.string.dialmethod_callback);
                    } else if ( Preferences.getInstance().getDialMethod().equals("Callthrough")) {
                        item.status = getString(R.string.dialmethod_callthrough);
                    } else  {
                        item.status = null;
                    }
                    break;
                case "Account Information":
                    item.status = Preferences.getInstance().getUsername();
                    break;
                case "Remote Office":
                    // When the service is active, the status shows remoteOfficeNumber read from
                    // the cached JSON through getBadgerFishValueIn instead of "on".
                    if ( BroadworksSettings.getInstance().isActive(item.name)) {
                        item.status = BroadworksSettings.getInstance().getBadgerFishValueIn(bfjo, "remoteOfficeNumber");
                    } else {
                        item.status = getString(R.string.off);
                    }
                    break;
                case "Personal Assistant":
                    if ( (BroadworksSettings.getInstance().mPersonalAssistant != null)
                         &&
                         (BroadworksSettings.getInstance().mPersonalAssistant.presence != null)) {

                        //
                        // Prefer the PA presence stored in the local directory details
                        //
                        DirectoryDetails mDetails = CCBWDatabase.getInstance( MainActivity.getAppContext()).detailsDao().getDetailsFor( Preferences.getInstance().getUsername());
                        // Presence from the local database entry for the logged-in user is
                        // preferred over the value in mPersonalAssistant. The database query runs
                        // on the same thread as updatelistview.
                        if ( (mDetails != null) && (mDetails.pa_presence != null) ) {
                            item.status = Translator.getInstance().getPresenceString(mDetails.pa_presence);
                        } else {
                            item.status = Translator.getInstance().getPresenceString(BroadworksSettings.getInstance().mPersonalAssistant.presence);
                        }

                        // The expiration is appended only when a presence string exists, and the
                        // database value is again preferred. The settings value is used only when
                        // enableExpirationTime is set, which gives for example "<presence>,
                        // <available-in text>".
                        if (item.status != null)
                        {
                            if ( (mDetails != null) && (mDetails.pa_expirationTime != null) ) {
                                item.status = item.status + ", " + DateTimeUtils.getAvailableInString( mDetails.pa_expirationTime);
                            } else {
                                if (BroadworksSettings.getInstance().mPersonalAssistant.enableExpirationTime &&
                                        (BroadworksSettings.getInstance().mPersonalAssistant.expirationTime != null)) {
                                    item.status = item.status + ", " + DateTimeUtils.getAvailableInString(BroadworksSettings.getInstance().mPersonalAssistant.expirationTime);
                                }
                            }
                        }
                    } else {
                        item.status = getString( R.string.presence_is_null);
                    }
                    break;
                case "CommPilot Express":
                    if ( BroadworksSettings.getInstance().mCommPilotExpress != null) {
                        // Shows the translated profile name; while mCommPilotExpress is not
                        // loaded, the status is empty.
                        item.status = Translator.getInstance().getString(BroadworksSettings.getInstance().mCommPilotExpress.profile);
                    } else item.status = "";
                    break;
                case "BroadWorks Anywhere": {
                    if ((BroadworksSettings.getInstance().mAnywhere != null)) {
                        // Anywhere counts as on when at least one location is active: for example,
                        // 2 active locations show on, and 0 show off.
                        int activeLoc = BroadworksSettings.getInstance().mAnywhere.getActiveLocationsCount();
                        item.status = getString((activeLoc > 0) ? R.string.on : R.string.off);
                    } else {
                        item.status = "";
                    }
                    break;
                }
                case "Simultaneous Ring Personal": {
                    // While mSRP is not loaded, the placeholder from updateVisibleServiceItems
                    // stays in place.
                    if ((BroadworksSettings.getInstance().mSRP != null)) {
                        item.status = getString(  (BroadworksSettings.getInstance().mSRP.active) ? R.string.on : R.string.off );
                    }
                    break;
                }
                case "Voice Messaging User": {
                    if ((BroadworksSettings.getInstance().mVoiceMessaging != null)) {
                        item.status = getString( (BroadworksSettings.getInstance().mVoiceMessaging.active) ? R.string.on : R.string.off);
                    } else {
                        item.status = "";
                    }
                    break;
                }
                case "Third-Party Voice Mail Support": {
                    if ((BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport != null)) {
                        item.status = getString( (BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.active) ? R.string.on : R.string.off);
                    } else {
                        item.status = "";
                    }
                    break;
                }
                // Builds a summary of the ACD state followed by each call center's join state,
                // separated by commas. Entries without a serviceUserId are skipped. If no call
                // center list is loaded, the row shows the not-available string.
                case "Call Center": {
                    if ((BroadworksSettings.callCenter != null) && (BroadworksSettings.callCenter.callCenterList != null)) {
                        item.status = "";
                        if (BroadworksSettings.callCenter.agentACDState != null) {
                            item.status = getString(R.string.settings_callcenter_callcenter_acd) + ": " + Translator.getInstance().getString(BroadworksSettings.callCenter.agentACDState);
                        }
                        for (int i1 = 0; i1 < BroadworksSettings.callCenter.callCenterList.size(); i1++) {
                            BroadWorksCallCenterDetails ccd = BroadworksSettings.callCenter.callCenterList.get(i1);
                            if (ccd.serviceUserId != null) {
                                if (item.status.length() > 0) {
                                    item.status = item.status + ", ";
                                }
                                item.status = item.status + BroadWorks.getInstance(getContext()).getCCName(ccd.serviceUserId) + ": " + getString((ccd.available) ? R.string.settings_callcenter_joined : R.string.settings_callcenter_unjoined);
                            }
                        }
                    } else item.status = getString(R.string.settings_callcenter_status_not_available);
                    break;
                }
                case "Call Recording": {
                    // The recordingMode value read from the cached JSON is passed through
                    // Translator, and the result is shown as the status.
                    String status = BroadworksSettings.getInstance().getBadgerFishValueIn(bfjo, "recordingMode");
                    item.status = Translator.getInstance().getString( status);
                    break;
                }
                case "CLID_Mobile":
                case "CLID_Fixed":
                    // These items are processed differently
                    if ( BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking")
                         &&
                         BroadworksSettings.getInstance().isActive("Calling Line ID Delivery Blocking")
                         &&
                         item.name.equals("CLID_Fixed")
                        ) {
                        // With delivery blocking active, the "fixed" line is shown as private
                        item.status = getString(R.string.settings_clid_private);
                    } else
                    if ( (BroadworksSettings.getInstance().mONEAppConfig != null)
                        && (BroadworksSettings.getInstance().mONEAppConfig.getCallingLineIdPhoneNumber(getContext(),item.name) != null)
                    )
                    {
                        // The status is the label mONEAppConfig gives for the number set for this
                        // line type. The number is looked up twice, once in the null check and
                        // once here.
                        item.status = BroadworksSettings.getInstance().mONEAppConfig.getLabelFor(getContext(), BroadworksSettings.getInstance().mONEAppConfig.getCallingLineIdPhoneNumber(getContext(),item.name));
                    } else {
                        item.status = getString(R.string.settings_clid_status_not_available);
                    }
                    break;
                case "makeOutgoingCallsAsCallCenter": {
                    if ((BroadworksSettings.callCenter != null)
                            && BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter
                            && (BroadworksSettings.callCenter.outgoingCallDNIS_name != null)) {
                        // The chosen DNIS name is shown only when outgoing calls as call center
                        // are enabled and a name is set; otherwise the off string is shown.
                        item.status = BroadworksSettings.callCenter.outgoingCallDNIS_name;
                    } else {
                        item.status = getString(R.string.off);
                    }
                    break;
                }
                case "agentACDState": {
                    if ((BroadworksSettings.callCenter != null) &&
                            (BroadworksSettings.callCenter.agentACDState != null)) {
                        item.status = Translator.getInstance().getString(BroadworksSettings.callCenter.agentACDState);
                        // The unavailable code's description is appended in parentheses, for
                        // example "<state> (<description>)". This happens only when both a code
                        // and the code list are loaded.
                        if (BroadworksSettings.callCenter.agentUnavailableCode != null && (BroadWorks.getInstance().mACDAgentUnavailableCodes!= null)) {
                            item.status = item.status + " (" + BroadWorks.getInstance().mACDAgentUnavailableCodes.descriptionFor(BroadworksSettings.callCenter.agentUnavailableCode) + ")";
                        }
                    } else {
                        item.status = getString(R.string.settings_callcenter_status_not_available);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // runOnUiThread runs the notification at once when already on the UI thread, and otherwise
        // queues it there. The list itself was changed before this, on the calling thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        // Stop the refreshing indicator
        if ( mSwipeRefreshLayout != null) {
            // Ends the spinner started by a swipe; when no refresh is running, this has no visible
            // effect.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Called when a call center switch is flipped; the switch tag set in getView names the call
     * center. Turning a switch off while the last-agent warning preference is on opens a
     * confirmation dialog and changes nothing yet. Every other change updates local state and then
     * writes it to the server.
     */
    CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d( TAG, "onCheckedChanged(), isChecked changed to: "+isChecked+" for "+buttonView.getTag());
            BroadWorksCallCenterDetails d = BroadworksSettings.getInstance().getCallCenterDetails((String) buttonView.getTag());
            if ( (Preferences.getInstance().shouldShowLastAgentWarning() == true) && (isChecked == false) ) {
                // warn the user before leaving this call center
                show_lastAgentWarning( d.serviceUserId);
            } else {
                setCallCenterAvailable((String) buttonView.getTag(), isChecked);
                writeCallCenterAvailable((String) buttonView.getTag());
            }
        }
    };

    /**
     * Asks for confirmation before leaving a call center. Continue does the same update and write
     * as the switch listener. Cancel marks the details available again and redraws the list, so
     * the switch shows on again because getView reads details.available.
     */
    void show_lastAgentWarning( String serviceUserId) {

        AlertDialog builder = new AlertDialog.Builder( new ContextThemeWrapper(getContext(), R.style.Dialog)).create();
        builder.setTitle( R.string.settings_callcenter_last_agent_warning_title);
        // The warning text is formatted with the call center's display name from getCCName.
        String unjoinWarning = String.format( getString(R.string.settings_callcenter_unjoin_warning), BroadWorks.getInstance(getContext()).getCCName(serviceUserId));
        builder.setMessage(unjoinWarning);
        builder.setButton( AlertDialog.BUTTON_POSITIVE, getString(R.string.settings_callcenter_last_agent_warning_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which) {
                dialog.dismiss();
                setCallCenterAvailable( serviceUserId, false);
                writeCallCenterAvailable( serviceUserId);
            }
        });
        builder.setButton( AlertDialog.BUTTON_NEGATIVE, getString(R.string.settings_callcenter_last_agent_warning_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which) {
                // change back the switch: availability and the staffed-agent count were never
                // changed, so only the details are set again
                BroadworksSettings.getInstance().getCallCenterDetails( serviceUserId).available = true;
                dialog.dismiss();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        builder.show();
    }

    /**
     * Updates local state only: the details' available flag and, when the queue is known to
     * XSIEvents, its numAgentsStaffed counter. The counter goes up on join and down on leave; for
     * example, 3 staffed becomes 2 when the user leaves. Nothing is sent to the server here;
     * writeCallCenterAvailable does that from the updated details.
     */
    public void setCallCenterAvailable( String serviceUserId, boolean available) {
        //
        // Update the BroadworksSettings object with the new (requested) status
        //
        BroadWorksCallCenterDetails d = BroadworksSettings.getInstance().getCallCenterDetails(serviceUserId);
        Log.d( TAG, "setCallCenterAvailable(), serviceUserId: "+serviceUserId+", available: "+available);
        if ( d != null) {
            d.available = available;
        }
        //
        // Also update the XSIEvents object with the information that a new agent has joined (or left) this call center
        //
        if ( (XSIEvents.getInstance(getContext()).mCallCenterQueues != null) &&
                (XSIEvents.getInstance(getContext()).mCallCenterQueues.get( serviceUserId) != null)) {
            if ( available == true) {
                XSIEvents.getInstance(getContext()).mCallCenterQueues.get( serviceUserId).numAgentsStaffed ++;
            } else {
                XSIEvents.getInstance(getContext()).mCallCenterQueues.get( serviceUserId).numAgentsStaffed --;
            }
        }
    }

    /**
     * Sends the details' current available flag to XSI, so setCallCenterAvailable has to run
     * first. Only details with isLogOffAllowed are written. The progress text is picked from the
     * new state, then an XSIActionsWriteSettingsTask writes "Call Center". On error, a snackbar
     * shows the message and the call center settings are requested again from the server.
     */
    public void writeCallCenterAvailable( String serviceUserId) {
        //
        // Now, write new status to XSI
        //
        BroadWorksCallCenterDetails d = BroadworksSettings.getInstance().getCallCenterDetails(serviceUserId);
        if (    (d != null)
                &&
                (d.isLogOffAllowed == true)
                ) {
            Log.d(TAG, "writeCallCenterAvailable(), serviceUserId: " + serviceUserId);
            String s = String.format(getString(R.string.progress_unjoining_callcenter), BroadWorks.getInstance(getContext()).getCCName(serviceUserId));
            if (d.available) {
                // User have joined this callcenter
                s = String.format(getString(R.string.progress_joining_callcenter), BroadWorks.getInstance(getContext()).getCCName(serviceUserId));
            }
            // Indeterminate progress dialog; the reference is kept in mProgressDialog so
            // onPostExecute can dismiss it when the write ends.
            mProgressDialog = ProgressDialog.show( getContext(), null, s, true);

            new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String error) {
                    super.onPostExecute(error);
                    if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    mProgressDialog = null;
                    if (error != null) {
                        Log.d(TAG, "writeCallCenterAvailable() failed: " + error);
                        // getActivity() returns null once the fragment is detached, which can
                        // happen while the write runs, so the snackbar is skipped in that case.
                        View view = getActivity() != null ? getActivity().findViewById(android.R.id.content) : null;
                        if (view != null) {
                            Snackbar mySnackbar = Snackbar.make( view, error, Snackbar.LENGTH_LONG);
                            mySnackbar.show();
                        }
                        BroadWorks.getInstance(getContext()).getSettingsFor("Call Center", null);
                    }
                    // A screen left while the write ran has no list to redraw.
                    if (isAdded())
                        updatelistview();
                }
            }.execute("Call Center");
            // The list is redrawn at once with the requested state, and again in onPostExecute
            // when the write ends, if the screen is still there.
            updatelistview();
        } else {
            // Reached when no details exist for this id or logoff is not allowed; nothing is
            // written and no progress dialog is shown.
            Log.d( TAG, "writeCallCenterAvailable(), iznogood, no details for serviceUserId: "+serviceUserId);
        }
    }
}
