/*
 * Settings screen where the user picks how calls are dialed and toggles dial assist, common and
 * personal contacts, debug logging, group-id filtering and enterprise contact sync, and can send
 * the debug log. onCreate builds the dial-method list with two or three choices, depending on
 * whether call-through is offered, and wires each switch straight to Preferences. onResume sizes
 * the list, registers the sync receiver and refreshes the sync section; onPause unregisters the
 * receiver. The click handlers ask for the CALL_PHONE and WRITE_CONTACTS permissions, and
 * onRequestPermissionsResult handles the answers, which can put the dial method back to Callback
 * or turn sync off.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingPreferencesActivity extends CCBWActivity implements AdapterView.OnItemClickListener {
	String TAG = "ccbw.SettingPreferencesActivity";

	/**
	 * Request codes that let onRequestPermissionsResult tell which of the two permission requests
	 * a result belongs to.
	 */
	private final int kRequestCode_askContactsPermissions = 15;
	private final int kRequestCode_askDialPermission = 16;

    Context mContext = null;

    boolean mIsInitialized = false;

	/**
	 * Display labels, filled in onCreate with two or three entries. Row index i shows the label
	 * for mDialMethodValues[i], so both arrays must keep the same order.
	 */
	String[] mDialMethods = null;
	/**
	 * Values stored through Preferences.setDialMethod, indexed by list row: 0 Callback, 1 Native,
	 * 2 Callthrough.
	 */
	String[] mDialMethodValues = {
		"Callback",
		"Native",
		"Callthrough",
	};

	/**
	 * Index of the checked row. onCreate derives it from the stored dial method, and any stored
	 * value other than Callback or Native maps to 2.
	 */
	int mSelectedDialMethod = 0;
	DialMethodListdapter mAdapter = null;

	ProgressDialog mProgressDialog = null;

	/**
	 * Progress counters written by syncBroadcastReceiver and read by update_sync_option. Both
	 * start at 0, and equal counts hide the progress UI, so nothing shows until a broadcast
	 * reports a difference.
	 */
	int mSyncProgress_added_contacts = 0;
	int mSyncProgress_total_contacts = 0;

	/**
	 * Call-through identity candidates as (number, description) pairs: Anywhere locations first,
	 * then the Mobility primary number. Popup menu item ids are indices into this list.
	 */
	List<Pair<String, String>> mNumbers = new ArrayList<>();



	/**
	 * Renders each dial-method label with a checkmark on the row equal to mSelectedDialMethod. Any
	 * change to that field needs notifyDataSetChanged before the checkmark moves.
	 */
	public class DialMethodListdapter extends ArrayAdapter<String> {

		public DialMethodListdapter(Context context, String[] values) {
			super(context, R.layout.contactdetail_presence_row, values);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			// getItem returns the label from mDialMethods, and the label is run through Translator
			// before it is shown.
			String mode = Translator.getInstance().getString(getItem(position));
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// Recycled rows are reused and only a null convertView is inflated. The layout
			// inflated here, not the one passed to the constructor, decides what every row looks
			// like.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.setting_commpilot_express_row, parent, false);
			}
			ImageView checkmark = convertView.findViewById(R.id.setting_commpilot_express_checkmark);
			TextView title = convertView.findViewById(R.id.setting_commpilot_express_name);
			title.setText(mode);
			// INVISIBLE rather than GONE keeps the checkmark's space reserved, so titles line up
			// whether a row is checked or not.
			if (mSelectedDialMethod == position) checkmark.setVisibility(View.VISIBLE);
			else checkmark.setVisibility(View.INVISIBLE);
			return convertView;
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already in place while the base class's
		// onCreate runs.
		super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.setting_preferences);

		ActionBar app_actionBar = getSupportActionBar();
		app_actionBar.setDisplayHomeAsUpEnabled(true);
		app_actionBar.setTitle(R.string.service_app_settings);

        mIsInitialized = false;

		// Anywhere locations are collected only when the service is assigned and its data has
		// loaded; each null check skips the block instead of throwing.
		if (BroadworksSettings.getInstance().isAssigned("BroadWorks Anywhere")
				&& BroadworksSettings.mAnywhere != null
				&& BroadworksSettings.mAnywhere.locations != null) {
			for (BroadworksAnywhereLocation entry: BroadworksSettings.mAnywhere.locations) {
				mNumbers.add(new Pair<>(entry.phoneNumber, entry.description));
			}
		}
		// The Mobility number is appended after any Anywhere entries, with the service name as its
		// description.
		if (BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility")
				&& BroadworksSettings.mMobility != null
				&& BroadworksSettings.mMobility.primaryMobileIdentity != null
				&& BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber != null) {
			mNumbers.add(new Pair<>(BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber,
					"BroadWorks Mobility"));
		}

		ImageButton setting_callthrough_identity_more_button = findViewById(R.id.setting_callthrough_identity_more_button);
		final EditText setting_callthrough_identity = findViewById(R.id.setting_callthrough_identity);
		TextView setting_callthrough_identity_description = findViewById(R.id.setting_callthrough_identity_description);
		TextView setting_callthrough_identity_header = findViewById(R.id.setting_callthrough_identity_header);


		// The popup is rebuilt from mNumbers on every click. A selection stores the chosen number,
		// then reloads the field from BroadworksSettings.getCallThroughIdentity, so the field
		// shows what that getter returns rather than the raw pick.
		setting_callthrough_identity_more_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				PopupMenu contextMenu = new PopupMenu(v.getContext(), v);
				v.getContext();

				int i = 0;
				while (i < mNumbers.size()) {
					// Item id and order are both i, so item.getItemId() indexes straight back into
					// mNumbers. For example, the second entry has id 1, which selects
					// mNumbers.get(1).
					contextMenu.getMenu().add(Menu.NONE, i, i, mNumbers.get(i).first + " (" + mNumbers.get(i).second + ")");
					++i;
				}

				//registering popup with OnMenuItemClickListener
				contextMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						Log.d(TAG, "setting_callthrough_identity_more_button.onMenuItemClick(), item: " + item.toString());
						Log.d(TAG, "setting_callthrough_identity_more_button.onMenuItemClick(), id: " + item.getItemId());
						Preferences.getInstance().setCallThroughIdentity(mNumbers.get(item.getItemId()).first);
						setting_callthrough_identity.setText(BroadworksSettings.getInstance().getCallThroughIdentity());
						return true;
					}
				});

				contextMenu.show();
			}
		});



		// Call-through is offered only when Preferences allows it and Anywhere or Mobility is
		// assigned. Otherwise the list has two entries and the identity widgets are hidden.
		if (Preferences.getInstance().shouldShowCallthroughDialMethod()
                && (BroadworksSettings.getInstance().isAssigned("BroadWorks Anywhere") || BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility"))
        ) {
			mDialMethods = new String[]{
				getString(R.string.dialmethod_callback),
					getString(R.string.dialmethod_direct),
					getString(R.string.dialmethod_callthrough),
			};
            // The picker button appears only when there is at least one number to offer.
            setting_callthrough_identity_more_button.setVisibility((mNumbers.size() > 0) ? View.VISIBLE : View.GONE);
            setting_callthrough_identity.setVisibility(View.VISIBLE);
			setting_callthrough_identity_description.setVisibility(View.VISIBLE);
			setting_callthrough_identity_header.setVisibility(View.VISIBLE);
			setting_callthrough_identity.setText(BroadworksSettings.getInstance().getCallThroughIdentity());
			setting_callthrough_identity.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only Enter on key-down commits the typed identity, and text changed without
					// pressing Enter is not saved. Other keys return false so the EditText handles
					// them normally.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
						EditText x = (EditText) v;
						Log.d(TAG, "onKey(), ACTION_DOWN, KEYCODE_ENTER on " + x.getText());
						Preferences.getInstance().setCallThroughIdentity(x.getText().toString());
						setting_callthrough_identity.setText(BroadworksSettings.getInstance().getCallThroughIdentity());
						return true;
					}
					else return false;
				}
			});
		}
        else {
			mDialMethods = new String[]{
				getString(R.string.dialmethod_callback),
					getString(R.string.dialmethod_direct),
			};
        	setting_callthrough_identity_more_button.setVisibility(View.GONE);
        	setting_callthrough_identity.setVisibility(View.GONE);
			setting_callthrough_identity_description.setVisibility(View.GONE);
			setting_callthrough_identity_header.setVisibility(View.GONE);
		}

		mAdapter = new DialMethodListdapter(this, mDialMethods);
		ListView listView = findViewById(android.R.id.list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		// Maps the stored value to a row: "Callback" gives 0, "Native" gives 1, anything else
		// gives 2.
		if (Preferences.getInstance().getDialMethod().equals("Callback")) mSelectedDialMethod = 0;
		else if (Preferences.getInstance().getDialMethod().equals("Native")) mSelectedDialMethod = 1;
		else mSelectedDialMethod = 2;

		Switch dial_assist_switch = findViewById(R.id.setting_dial_assist_switch);
		// Each view is null-checked, so layouts without a given control simply skip that setting.
		if (dial_assist_switch != null) {
			dial_assist_switch.setChecked(Preferences.getInstance().useDialAssist());
			dial_assist_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean is_checked) {
					Log.d(TAG, "setOnCheckedChangeListener() for setting_dial_assist_switch - isChecked: " + is_checked);
					Preferences.getInstance().setUseDialAssist(is_checked);
				}
			});
		}
		TextView dial_assist_description = findViewById(R.id.setting_dial_assist_description);
		if (dial_assist_description != null) {
			// The description is filled only when a profile is loaded; the profile's country code
			// goes into the format string.
			if (BroadworksSettings.profile != null)
				dial_assist_description.setText(String.format(getString(R.string.description_for_dial_assist), BroadworksSettings.profile.countryCode));
		}

		Switch include_common_switch = findViewById(R.id.setting_include_common_contacts_switch);
		TextView description_for_include_groupcommon_contacts = findViewById(R.id.description_for_include_groupcommon_contacts);
		if (Preferences.getInstance().shouldShowIncludeCommonContacts() && include_common_switch != null && description_for_include_groupcommon_contacts != null) {
			include_common_switch.setVisibility(View.VISIBLE);
			description_for_include_groupcommon_contacts.setVisibility(View.VISIBLE);
			include_common_switch.setChecked(Preferences.getInstance().shouldIncludeCommonContacts());
			include_common_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean is_checked) {
					Log.d(TAG, "setOnCheckedChangeListener() for setting_include_common_contacts_switch - isChecked: " + is_checked);
					Preferences.getInstance().setShouldIncludeCommonContacts(is_checked);
					// Turning the switch on requests both common phone lists; turning it off
					// clears their rows from the local database instead.
					if (is_checked) {
						BroadWorks.getInstance(mContext).getPhoneList("EnterpriseCommon", null);
						BroadWorks.getInstance(mContext).getPhoneList("GroupCommon", null);
					}
					else {
						CCBWDatabase.getInstance(mContext).detailsDao().clear("EnterpriseCommon");
						CCBWDatabase.getInstance(mContext).detailsDao().clear("GroupCommon");
					}
				}
			});
		}

		Switch include_personal_switch = findViewById(R.id.setting_include_personal_contacts_switch);
		TextView description_for_include_personal_contacts = findViewById(R.id.description_for_include_personal_contacts);
		if (Preferences.getInstance().shouldShowIncludePersonalContacts() && include_personal_switch != null && description_for_include_personal_contacts != null) {
			include_personal_switch.setVisibility(View.VISIBLE);
			description_for_include_personal_contacts.setVisibility(View.VISIBLE);
			include_personal_switch.setChecked(Preferences.getInstance().shouldIncludePersonalContacts());
			include_personal_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean is_checked) {
					Log.d(TAG, "setOnCheckedChangeListener() for setting_include_common_contacts_switch - isChecked: " + is_checked);
					Preferences.getInstance().setShouldIncludePersonalContacts(is_checked);
					// Same pattern as the common contacts switch: fetch the Personal list on
					// enable, clear it locally on disable.
					if (is_checked) BroadWorks.getInstance(mContext).getPhoneList("Personal", null);
					else CCBWDatabase.getInstance(mContext).detailsDao().clear("Personal");
				}
			});
		}

		Switch debug_log_switch = findViewById(R.id.setting_debug_log_switch);
		if (debug_log_switch != null) {
			debug_log_switch.setChecked(Preferences.getInstance().enableDebugLogging());
			debug_log_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean is_checked) {
					Log.d(TAG, "setOnCheckedChangeListener() for setting_debug_log_switch - isChecked: " + is_checked);
					Preferences.getInstance().setEnableDebugLogging(is_checked);
					// Logging is re-initialised at once with the new flag, and the send button is
					// shown or hidden to match, so the change needs no restart.
					Log.init(MainActivity.getAppContext(), is_checked, is_checked);
					Button send_button = findViewById(R.id.setting_send_debug_log_button);
					if (send_button != null) {
						send_button.setVisibility(is_checked ? View.VISIBLE : View.GONE);
					}
				}
			});
		}

		Switch groupid_filter_switch = findViewById(R.id.setting_groupid_filter_switch);
		// The filter switch is set up only for isCCBW builds. Its label gets the group id appended
		// when the profile has one, e.g. "(label) (G1)".
		if (groupid_filter_switch != null && Preferences.getInstance().isCCBW()) {
			groupid_filter_switch.setChecked(Preferences.getInstance().shouldFilterContactsOnGroupId());
			groupid_filter_switch.setVisibility(View.VISIBLE);

			if (BroadWorks.mProfile != null && BroadWorks.mProfile.groupId != null)
			{
				groupid_filter_switch.setText(getText(R.string.filter_on_groupid) + " (" + BroadWorks.mProfile.groupId + ")");
			}
			groupid_filter_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean is_checked) {
					Log.d(TAG, "setOnCheckedChangeListener() for setting_groupid_filter_switch - isChecked: " + is_checked);
					Preferences.getInstance().setShouldFilterContactsOnGroupId(is_checked);
				}
			});
		}

		Button send_debug_log_button = findViewById(R.id.setting_send_debug_log_button);
		if (send_debug_log_button != null) {
			// The initial visibility follows the stored logging flag; after that the debug switch
			// listener toggles it.
			send_debug_log_button.setVisibility(Preferences.getInstance().enableDebugLogging()?View.VISIBLE:View.GONE);
			send_debug_log_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d(TAG, "setOnClickListener() for setting_send_debug_log_button");
					launchSendLogWithAttachment(getApplicationContext());
				}
			});
		}

		TextView copyright_notice = findViewById(R.id.account_copyright_notice);
		if (copyright_notice != null) {
			copyright_notice.setText(Preferences.getInstance().getAppName());
		}
	}

	@Override
	protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Sets the list height to fit all rows; this runs on each resume, after the adapter was
        // set in onCreate.
        setListViewHeightBasedOnChildren((ListView) findViewById(android.R.id.list));

		// Registered here and unregistered in onPause, so sync progress arrives only while the
		// screen is in the foreground. The following refresh picks up permission changes made
		// while the screen was away.
		registerReceiver(syncBroadcastReceiver, new IntentFilter("ACTION_SYNC_FINISHED"));
		registerReceiver(syncBroadcastReceiver, new IntentFilter("ACTION_SYNC_PROGRESS"));
		update_sync_option();
	}

	@Override
    protected void onPause() {
        super.onPause();
		Log.d(TAG, "onPause()");
        unregisterReceiver(syncBroadcastReceiver);
    }

	/**
	 * Measures row 0 once and multiplies by the number of dial methods, assuming every row has the
	 * same height. Example: a measured height of 48 plus padding 8 and 8 gives rowHeight 64, and 3
	 * methods give a height of 192.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		DialMethodListdapter listAdapter = (DialMethodListdapter) listView.getAdapter();
		// Returns without changes when no adapter has been set yet.
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		View dummy_view = listAdapter.getView(0, null, listView);
		if (dummy_view == null) return;
		dummy_view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int rowHeight = dummy_view.getMeasuredHeight();

		rowHeight += (dummy_view.getPaddingTop() + dummy_view.getPaddingBottom());

		int totalHeight = (mDialMethods.length) * rowHeight;
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		Log.d(TAG, "setListViewHeightBasedOnChildren(), changing height from " + params.height + " to " + totalHeight + " (rowHeight: " + rowHeight + ")");
		params.height = totalHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
		Log.d(TAG, "setListViewHeightBasedOnChildren() done (" + params.height + ")");
	}

	/**
	 * Posts update_sync_option to the UI thread, so it can be requested from callbacks that may
	 * not run there.
	 */
	void request_update_sync_option() {
		runOnUiThread(new Runnable() {
			public void run() {
				update_sync_option();
			}
		});
	}

	/**
	 * Rebuilds the sync section: a permission hint chosen by grant state and by whether access was
	 * asked for before, the switch state without firing its listener, and the progress bar.
	 */
	void update_sync_option() {
		Switch setting_sync_enterprise_contacts_switch = findViewById(R.id.setting_sync_enterprise_contacts_switch);
		TextView description_for_sync_enterprise_contacts_permission = findViewById(R.id.setting_sync_enterprise_contacts_permission_description);
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			description_for_sync_enterprise_contacts_permission.setVisibility(View.GONE);
			Log.d(TAG, "checkSelfPermission(WRITE_CONTACTS) :  PERMISSION_GRANTED");
		} else {
			Log.d(TAG, "checkSelfPermission(WRITE_CONTACTS) :  PERMISSION_DENIED"
                    + ", isContactsAccessRequested: " + Preferences.getInstance().isContactsAccessRequested());
			description_for_sync_enterprise_contacts_permission.setVisibility(View.VISIBLE);
			// Once access has been requested, the hint tells the user that writing contacts is
			// disabled rather than asking for permission again.
			if (Preferences.getInstance().isContactsAccessRequested()) {
                description_for_sync_enterprise_contacts_permission.setText(R.string.description_for_write_contacts_disabled);
            }
			else {
                description_for_sync_enterprise_contacts_permission.setText(R.string.description_for_sync_enterprise_contacts_permission);
            }
		}
		if (setting_sync_enterprise_contacts_switch != null) {
			// The listener is detached before setChecked, so this programmatic update does not run
			// the sync or permission logic below.
			setting_sync_enterprise_contacts_switch.setOnCheckedChangeListener(null);
			setting_sync_enterprise_contacts_switch.setChecked(Preferences.getInstance().synchronizeEnterpriseContacts());
			setting_sync_enterprise_contacts_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean is_checked) {
					Log.d(TAG, "setOnCheckedChangeListener() for setting_sync_enterprise_contacts_switch - isChecked: " + is_checked);
					// Ignores callbacks where the switch already matches the stored preference,
					// such as a state restored by the framework.
					if (is_checked != Preferences.getInstance().synchronizeEnterpriseContacts()) {
						Preferences.getInstance().setSynchronizeEnterpriseContacts(is_checked);
						// With the permission granted, enabling starts a sync, and disabling
						// cancels it and removes the sync account.
						if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
							if (is_checked) ContactUtil.requestSync(mContext);
							else {
								ContactUtil.cancelSync(mContext);
								ContactUtil.removeSyncAccount(mContext);
							}
						} else if (is_checked) {
							Log.d(TAG, "setOnCheckedChangeListener(), user wants to synchronize but checkSelfPermission() says no for WRITE_CONTACTS, so doing a requestPermissions()");
							ActivityCompat.requestPermissions((Activity)mContext, new String[]{ Manifest.permission.WRITE_CONTACTS }, kRequestCode_askContactsPermissions);
							// The permission dialog answers asynchronously, so this refresh only
							// reflects the state from before the answer.
							request_update_sync_option();

						} else
							Log.d(TAG, "setOnCheckedChangeListener(), user turned off synchronize");
					}
				}
			});
		}
		ProgressBar setting_sync_enterprise_contacts_progressbar = findViewById(R.id.setting_sync_enterprise_contacts_progressbar);
		TextView setting_sync_enterprise_contacts_progresstext = findViewById(R.id.setting_sync_enterprise_contacts_progresstext);
		if (setting_sync_enterprise_contacts_progresstext != null && setting_sync_enterprise_contacts_progressbar != null) {
			// The bar shows only when sync is enabled and active and the counts differ. For
			// example, 120 of 500 shows progress 120 with max 500; 500 of 500 hides the bar and
			// text.
			if (Preferences.getInstance().synchronizeEnterpriseContacts() && ContactUtil.isSyncActive(this) && mSyncProgress_added_contacts != mSyncProgress_total_contacts) {
				setting_sync_enterprise_contacts_progresstext.setVisibility(View.VISIBLE);
				setting_sync_enterprise_contacts_progressbar.setVisibility(View.VISIBLE);
				setting_sync_enterprise_contacts_progressbar.setProgress(mSyncProgress_added_contacts);
				setting_sync_enterprise_contacts_progressbar.setMax(mSyncProgress_total_contacts);
			} else {
				setting_sync_enterprise_contacts_progresstext.setVisibility(View.GONE);
				setting_sync_enterprise_contacts_progressbar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Copies both counts from the broadcast extras, with 0 when an extra is missing, then asks for
	 * a UI refresh. This works for both registered actions.
	 */
	private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mSyncProgress_added_contacts = intent.getIntExtra("kSyncProgress_added_contacts", 0);
			mSyncProgress_total_contacts = intent.getIntExtra("kSyncProgress_total_contacts", 0);
			Log.d(TAG, "onReceive(), action: " + intent.getAction() + " - " + mSyncProgress_added_contacts + "/" + mSyncProgress_total_contacts);
			request_update_sync_option();
		}
	};


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		int i = 0;
		while (i < permissions.length) {
			Log.d(TAG, "onRequestPermissionsResult(), [" + i + "] " + permissions[i] + " = " + grantResults[i]);
			++i;
		}
		if (requestCode == kRequestCode_askDialPermission) {
			int i2 = 0;
			while (i2 < permissions.length) {
				String permission = permissions[i2];
				int result = grantResults[i2];
				if (permission.equals(Manifest.permission.CALL_PHONE)) {
					// A denied CALL_PHONE puts the dial method back to Callback, moves the
					// checkmark to row 0 and explains why in a snackbar.
					if (result != PackageManager.PERMISSION_GRANTED) {
						Preferences.getInstance().setDialMethod("Callback");
						mSelectedDialMethod = 0;
						mAdapter.notifyDataSetChanged();
						View coordLayout = findViewById(android.R.id.content);
						if (coordLayout != null) {
							Snackbar.make(coordLayout, R.string.dialmethod_not_permitted, Snackbar.LENGTH_LONG).show();
						}
					}
				}
				++i2;
			}
		} else if (requestCode == kRequestCode_askContactsPermissions) {
			// Set before the results are read, so after any answer update_sync_option shows the
			// "disabled" hint instead of the request prompt.
			Preferences.getInstance().setIsContactsAccessRequested(true);
			int i2 = 0;
			while (i2 < permissions.length) {
				String permission = permissions[i2];
				int result = grantResults[i2];
				if (permission.equals(Manifest.permission.WRITE_CONTACTS)) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						Log.d(TAG, "onRequestPermissionsResult(), PERMISSION NOT GRANTED");
						Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_write_contacts_not_permitted), Snackbar.LENGTH_LONG).show();
						// On denial the stored sync flag is cleared and the switch is refreshed to
						// off.
						Preferences.getInstance().setSynchronizeEnterpriseContacts(false);
						request_update_sync_option();
					} else {
						Log.d(TAG, "onRequestPermissionsResult(), PERMISSION GRANTED");
						// On grant, sync starts only if the user still wants it enabled.
						if (Preferences.getInstance().synchronizeEnterpriseContacts()) {
							ContactUtil.requestSync(this);
						}
					}
				}
				++i2;
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu()");
		// Clears any items so the screen has no options menu entries; returning true still lets
		// the empty menu be created.
		if (menu != null) {
			menu.clear();
		}
        return true;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks beyond mDialMethodValues are only logged, and no dial method is stored for them.
		if (position < mDialMethodValues.length) Log.d(TAG, "DialMethod Listview, onItemClick: " + position + "(" + mDialMethodValues[position] + ")");
		else Log.d(TAG, "DialMethod Listview, onItemClick invalid position: " + position);
		// Clicking the row that is already selected stores nothing.
		if (mSelectedDialMethod != position && position < mDialMethodValues.length) {
			Preferences.getInstance().setDialMethod(mDialMethodValues[position]);
			// Native and Callthrough need CALL_PHONE. If a rationale should be shown, the choice
			// falls back to Callback at once; otherwise the permission is requested and the answer
			// is handled in onRequestPermissionsResult.
			if (Preferences.getInstance().getDialMethod().equals("Callthrough")
					|| Preferences.getInstance().getDialMethod().equals("Native")) {
				if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.CALL_PHONE)) {
					Log.d(TAG, "DialMethod Listview, onItemClick(), user wants to use dialmethod " + Preferences.getInstance().getDialMethod() + " but checkSelfPermission() says no for shouldShowRequestPermissionRationale() on CALL_PHONE permissions()");
					Preferences.getInstance().setDialMethod("Callback");
					// position is reset so the common code below checks row 0 rather than the row
					// the user tapped.
					position = 0;
					mSelectedDialMethod = position;
					Snackbar.make(findViewById(android.R.id.content), getString(R.string.dialmethod_not_permitted), Snackbar.LENGTH_LONG).show();
				} else {
					Log.d(TAG, "DialMethod Listview, onItemClick(), user wants to synchronize but checkSelfPermission() says no for CALL_PHONE, so doing a requestPermissions()");
					ActivityCompat.requestPermissions((Activity)mContext, new String[]{ Manifest.permission.CALL_PHONE }, kRequestCode_askDialPermission);
				}
			}
		}
		// Runs on every path: the checkmark moves to the final position (0 after a fallback) and
		// the list redraws.
		mSelectedDialMethod = position;
		mAdapter.notifyDataSetChanged();
	}

    /**
     * Shares the current log file through a chooser, using a content URI built from the package
     * name and a provider authority plus the log filename. Without a log filename a snackbar is
     * shown instead.
     */
    public void launchSendLogWithAttachment(Context context) {
        String appName = Preferences.getInstance().getAppName();

		String logFilename = Log.getLogFilename();

		if (logFilename != null) {
			// The existence and readability checks are only logged; the intent is built whatever
			// they report.
			File logFile = new File(MainActivity.getAppContext().getFilesDir(), logFilename);
			Log.d(TAG, "file:" + logFile.getAbsolutePath());
			Log.d(TAG, "exists?" + (logFile.exists() ? "true":"false"));
			Log.d(TAG, "canRead?" + (logFile.canRead() ? "true":"false"));

			Intent intent = new Intent(Intent.ACTION_SEND);
			Uri uri = Uri.parse("content://" + context.getPackageName() + ".voicemessagefileprovider/" + logFilename);
			// The read grant lets the receiving app open the content URI without its own file
			// access.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, "Attached is " + appName + " log file!");
			intent.putExtra(Intent.EXTRA_SUBJECT, appName + " log file");
			startActivity(Intent.createChooser(intent, getString(R.string.setting_send_debug_log_button)));
		}
		else {
			Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_debug_log_is_null), Snackbar.LENGTH_LONG).show();
		}
    }
}
