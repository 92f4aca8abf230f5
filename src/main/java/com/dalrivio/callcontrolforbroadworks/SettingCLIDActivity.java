/*
 * Shows the caller-ID numbers a user can present on the fixed or mobile line, and lets them pick
 * one. onCreate builds two parallel lists, numbers and their type labels, from the shared
 * ONEAppConfig. onResume works out which row is current, and a broadcast receiver repeats that
 * work whenever server actions or events arrive. A row click writes the blocking state and/or the
 * chosen number through async tasks, then closes the screen. CLIDAdapter draws each row from the
 * same lists, with a checkmark on mSelectedNumber.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.util.ArrayList;
import java.util.List;

 /**
  * Acts as its own list click listener. Which rows exist depends on mIsMobile, on whether blocking
  * is assigned and on the config's change-allowed flags.
  */
 public class SettingCLIDActivity extends CCBWActivity implements AdapterView.OnItemClickListener {
	String TAG = "ccbw.SettingCLIDActivity";
	
	Context mContext = null;
	/**
	 * Holds the phone numbers in row order. The same index into mNumberTypes gives that row's type
	 * key, so both lists must always be appended together.
	 */
	List<String> mNumbers = null;
	List<String> mNumberTypes = null;
	/**
	 * Index of the row that matches the current caller ID, or -1 when none matches; getView
	 * compares each position against it.
	 */
	int mSelectedNumber = -1;
	CLIDAdapter mAdapter = null;
	boolean mIsMobile = false;
	/**
	 * Stays "" when no extras are passed, which gives the fixed screen: mIsMobile is false and
	 * onItemClick sends "FIXED".
	 */
	String mCLID_type = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tag is handed to the base activity before its onCreate runs, so the base class can
        // use it there.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;
        
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	// The extra may be absent, so the null check keeps mIsMobile false in that case.
        	mCLID_type = extras.getString("CLID_type");
        	if (mCLID_type != null) {
            	mIsMobile = mCLID_type.equals("CLID_Mobile");        		
        	}
        }
        Log.d(TAG, "onCreate(), mONEAppConfig: " + BroadworksSettings.getInstance().mONEAppConfig.toString());
        
        setContentView(R.layout.setting_clid);
        
        ActionBar actionBar = getSupportActionBar(); 
        actionBar.setDisplayHomeAsUpEnabled(true);      	
       
    	mNumbers = new ArrayList<String>();
    	mNumberTypes = new ArrayList<String>();
        // The private row is added first, so it is always index 0 when present; getView,
        // updateViewValues and onItemClick all rely on that position.
        if (!mIsMobile && BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking")) {
        	mNumbers.add("");
        	mNumberTypes.add(ONEAppConfig.A_private);    		
        }
        // The fixed number is added on both screens. For example, a fixed screen with blocking
        // assigned and group changes allowed gives rows ["", fixed, group] at 0, 1, 2.
        mNumbers.add(BroadworksSettings.getInstance().mONEAppConfig.VF_FixedNumber);
        mNumberTypes.add(ONEAppConfig.A_fixed);
        // Only the mobile screen offers the mobile number, and it never offers the private row.
        if (mIsMobile) {
        	mNumbers.add(BroadworksSettings.getInstance().mONEAppConfig.VF_MobileNumber);
        	mNumberTypes.add(ONEAppConfig.A_mobile);
        }
        // Group, department and enterprise numbers appear only when the config's matching
        // change-allowed flag is true.
        if (BroadworksSettings.getInstance().mONEAppConfig.VF_GrNumChangeAllowed) {
           	mNumbers.add(BroadworksSettings.getInstance().mONEAppConfig.VF_GroupNumber);
           	mNumberTypes.add(ONEAppConfig.A_VF_GroupNumber);
        }
        if (BroadworksSettings.getInstance().mONEAppConfig.VF_DepNumChangeAllowed) {
           	mNumbers.add(BroadworksSettings.getInstance().mONEAppConfig.VF_DepartmentNumber);
           	mNumberTypes.add(ONEAppConfig.A_VF_DepartmentNumber);
        }
        if (BroadworksSettings.getInstance().mONEAppConfig.VF_EntNumChangeAllowed) {
           	mNumbers.add(BroadworksSettings.getInstance().mONEAppConfig.VF_EnterpriseNumber);
           	mNumberTypes.add(ONEAppConfig.A_VF_EnterpriseNumber);
        }
        
		// Hide the Calling Line ID Delivery section since it will be added as ListView row
		Switch sw_cidb = (Switch) this.findViewById(R.id.setting_cidb_switch);		
		TextView cidb_prompt = (TextView) this.findViewById(R.id.setting_cidb_description);
		if (cidb_prompt != null) {
			cidb_prompt.setVisibility(View.GONE);
		}
		if (sw_cidb != null) {
			sw_cidb.setVisibility(View.GONE);
		}
        
        // The mobile screen replaces the title, description and header text; the fixed screen only
        // changes the title.
        if (mIsMobile) {
        	actionBar.setTitle(R.string.settings_clid_mobile);
            TextView description_for_clid = (TextView) this.findViewById(R.id.description_for_clid);
            if (description_for_clid != null) {
            	description_for_clid.setText(R.string.description_for_clid_mobile);
            }
            TextView settings_clid_header = (TextView) this.findViewById(R.id.settings_clid_header);
            if (settings_clid_header != null) {
            	settings_clid_header.setText(R.string.settings_clid_mobile);
            }
        } else {
        	actionBar.setTitle(R.string.settings_clid_fixed);
        }
        
        // The adapter is given mNumbers itself, and getView reads mNumberTypes by the same
        // position.
        mAdapter = new CLIDAdapter(this, mNumbers);
        
    	ListView selectList = (ListView) this.findViewById(android.R.id.list);
    	selectList.setAdapter(mAdapter);
    	selectList.setOnItemClickListener(this);
        
        TextView accountCopyright = (TextView) this.findViewById(R.id.account_copyright_notice);
        if (accountCopyright != null) {
        	accountCopyright.setText(Preferences.getInstance().getAppName());
        }		          
    }
    
    /**
     * Recomputes the selected row from server-side state and redraws the list. It runs on resume
     * and on each matching broadcast.
     */
    private void updateViewValues() {
    	// Turn off the switch change listener so it doesn't trigger setting change when the initial
    	// value is set
		Switch sw_cidb = (Switch) this.findViewById(R.id.setting_cidb_switch);
		// The switch is reset with its listener detached, so setting the stored value does not
		// fire a write back to the server.
		if (sw_cidb != null) {
			sw_cidb.setOnCheckedChangeListener(null);
			sw_cidb.setChecked(BroadworksSettings.getInstance().isActive("Calling Line ID Delivery Blocking"));
			sw_cidb.setOnCheckedChangeListener(switchCheckedChangeListener);			
		}		
    	    	
    	mSelectedNumber = -1;
        String callingLineIdPhoneNumber;
        if (mIsMobile) {
        	callingLineIdPhoneNumber = BroadworksSettings.getInstance().mONEAppConfig.getCallingLineIdPhoneNumber(this, "CLID_Mobile");
        } else {
        	callingLineIdPhoneNumber = BroadworksSettings.getInstance().mONEAppConfig.getCallingLineIdPhoneNumber(this, "CLID_Fixed");
        }
    	// On the fixed screen, active blocking selects the private row at 0 whatever the stored
    	// number is.
    	if (!mIsMobile && BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking") && BroadworksSettings.getInstance().isActive("Calling Line ID Delivery Blocking")) {
    		mSelectedNumber = 0;
    	} else if (callingLineIdPhoneNumber != null) {
	        // The search stops at the first match. If the fixed and group numbers were equal, the
	        // fixed row, which comes earlier, would get the checkmark.
	        for (int i = 0; i < mNumbers.size() && mSelectedNumber == -1; i++) {
	        	if (callingLineIdPhoneNumber.equals(mNumbers.get(i))) {
	        		mSelectedNumber = i;
	        	}
	        }    		
    	}
    	
		Log.d(TAG, "updateViewValues(), mIsMobile: " + mIsMobile);
		Log.d(TAG, "updateViewValues(), isAssigned(BroadWorksService.kCIDB): " + BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking"));
		if (BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking")) {
			Log.d(TAG, "updateViewValues(), isActive(BroadWorksService.kCIDB): " + BroadworksSettings.getInstance().isActive("Calling Line ID Delivery Blocking"));		
		}
		Log.d(TAG, "updateViewValues(), callingLineIdPhoneNumber: " + callingLineIdPhoneNumber + ", mSelectedPosition: " + mSelectedNumber);
		for (int i = 0; i < mNumbers.size(); i++) {
			Log.d(TAG, "updateViewValues(), mNumbers[" + i + "]: " + mNumbers.get(i) + "(" + mNumberTypes.get(i) + ")" + ((mSelectedNumber == i) ? " <--" : ""));
		}   
		
    	TextView description_for_clid = (TextView) this.findViewById(R.id.description_for_clid);
    	if (description_for_clid != null) {
    		// When no row matches the stored number, the description shows an error text instead
    		// of the screen title.
    		if (mSelectedNumber == -1) {
    			description_for_clid.setText(R.string.error_invalid_callingLineIdPhoneNumber);
    		} else {
    			description_for_clid.setText(mIsMobile? R.string.settings_clid_mobile : R.string.settings_clid_fixed);
    		}
    	}
    	// Redraws the rows so the checkmark follows the new mSelectedNumber.
    	mAdapter.notifyDataSetChanged();
    }	
    
    @Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
	    super.onResume();
	    
    	// State is refreshed before the receiver is registered, so the screen is current even if
    	// no broadcast arrives.
    	updateViewValues();	  
	    	
    	// One receiver handles both action results and pushed events.
    	IntentFilter filter = new IntentFilter("BroadcastFromXSIEvents");
		filter.addAction("BroadcastFromXSIActions");
	    registerReceiver(updateReceiver, filter);   		
    }  
    
    @Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
		// Pairs with the registration in onResume, so the receiver is only active while the screen
		// is in the foreground.
		unregisterReceiver(updateReceiver);
	}
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {   	    	
			String error = intent.getStringExtra("error");
	    	String intentName = intent.getAction();
	    	String event = intent.getStringExtra("EventType");
	    	String eventData = intent.getStringExtra("eventData");
	    	String userId = intent.getStringExtra("userId");
	    	
	    	// Spaces are stripped before the prefix test, so eventData such as "Personal Assistant
	    	// ..." also matches.
	    	if ("BroadcastFromXSIActions".equals(intentName) && eventData != null && eventData.replace(" ", "").startsWith("PersonalAssistant")) {	    		
				Log.d(TAG, "updateReceiver, " + intentName + ", event: " + event + ", userId: " + userId + ", error: " + error);
	    		updateViewValues();
	    	}
	    	// Events are acted on only when they concern the logged-in username.
	    	if ("BroadcastFromXSIEvents".equals(intentName) && Preferences.getInstance().getUsername().equals(userId)) {
				Log.d(TAG, "updateReceiver, " + intentName + ", event: " + event + ", userId: " + userId + ", error: " + error);
	    		updateViewValues();
	    	}
		}
	};
	
	
	CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			Log.d(TAG, "cidb_switch(), isChecked changed to: " + isChecked);
			String progress_message = getString(R.string.progress_setting_cidb_off);
			if (isChecked) {
				progress_message = getString(R.string.progress_setting_cidb_on);
			} 
			
			// The local active flag is changed first, and the write task is then run with the
			// service name.
			BroadworksSettings.getInstance().setIsActive("Calling Line ID Delivery Blocking", isChecked);
			// The dialog is kept in the shared mProgressDialog field so onPostExecute can dismiss
			// it and clear it.
			mProgressDialog = ProgressDialog.show(mContext, null, progress_message, true);
			new XSIActionsWriteSettingsTask() {
				@Override
				protected void onPostExecute(String errorDetail) {
					super.onPostExecute(errorDetail);
					mProgressDialog.dismiss();
					mProgressDialog = null;
					
					// On failure a snackbar is shown and refresh() is called; on success the
					// switch keeps its new state.
					if (errorDetail != null) {
						// failed
						Log.d(TAG, "error changing CIDB active: " + errorDetail);
						View parentLayout = findViewById(android.R.id.content);
						if (parentLayout != null) {
							Snackbar.make(parentLayout, getString(R.string.error_changing_clid_failed), Snackbar.LENGTH_LONG).show();
						}
						refresh(); 
					}
				}
			}.execute("Calling Line ID Delivery Blocking");
			
		}
	};	
	
	public void onItemClick(AdapterView<?> parent, View view, final int new_position, long id) {
    	Log.d(TAG, "Listview, onItemClick: " + new_position);
    	
    	// The blocking write happens only on the fixed screen with blocking assigned. Row 0 turns
    	// blocking on and any other row turns it off. No dialog is shown and the result is not
    	// handled.
    	if (!mIsMobile && BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking")) {
    		// update CIDB
        	BroadworksSettings.getInstance().setIsActive("Calling Line ID Delivery Blocking", (new_position == 0) ? true : false);
        	new XSIActionsWriteSettingsTask() {
			}.execute("Calling Line ID Delivery Blocking");
    	}
    	
    	// The number write runs for the mobile screen, for any row when blocking is not assigned,
    	// or for a non-private row when blocking is assigned. Every other click only closes the screen.
    	if (mIsMobile || !BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking") || new_position != 0) {
    		// update callingLineIdPhoneNumber
			String numberType = (mCLID_type.equals("CLID_Mobile")) ? "MOBILE" : "FIXED";
			// The dialog blocks further clicks until the put task ends; onPostExecute dismisses
			// it.
			mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.settings_clid_changing_clid_message), true);
			new ONEAppServicePutTask() {
				@Override
				protected void onPostExecute(String errorCode) {
					super.onPostExecute(errorCode);
					mProgressDialog.dismiss();
					mProgressDialog = null;
					
					// On failure the stored number is left unchanged and the screen stays open.
					if (errorCode != null) {
						// failed
						Log.d(TAG, "error changing CLID (" + numberType + "): " + errorCode);
						View parentLayout = findViewById(android.R.id.content);
						if (parentLayout != null) {
							Snackbar.make(parentLayout, getString(R.string.error_changing_clid_failed), Snackbar.LENGTH_LONG).show();
						}
						mAdapter.notifyDataSetChanged();
						refresh(); 
					} else {
						// success	
						Log.d(TAG, "callingLineIdPhoneNumber for " + mCLID_type + " is now: " + BroadworksSettings.getInstance().mONEAppConfig.getCallingLineIdPhoneNumber(mContext, mCLID_type));
						// The local number is saved only after the server accepts it, so the log
						// just above shows the previous value. The screen then closes.
						BroadworksSettings.getInstance().mONEAppConfig.setCallingLineIdPhoneNumber(mContext, mCLID_type, mNumbers.get(new_position));
						finish();
					}
				}
			}.execute(numberType, mNumbers.get(new_position));
    	} else {
    		// A click on the private row with blocking assigned runs only the blocking write above
    		// and closes the screen at once, without waiting for its result.
    		finish();
    	}
		
		mAdapter.notifyDataSetChanged();
	}   
	
	/**
	 * Builds rows from the activity's mNumbers and mNumberTypes by position, not from the
	 * adapter's own item lookup.
	 */
	public class CLIDAdapter extends ArrayAdapter<String> {
        public CLIDAdapter(Context context, List<String> items) {
            super(context, R.layout.contactdetail_presence_row, items);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String label = "";
        	// Row 0 with an empty number is labelled private. This also happens when blocking is
        	// unassigned but the fixed number in row 0 is "".
        	if (position == 0 && mNumbers.get(position).length() == 0) {
            	label = getString(R.string.settings_clid_private);
            } else {
            	// Other rows show the translated type followed by the number, for example the
            	// fixed label then " (number)".
            	label = Translator.getInstance().getString(mNumberTypes.get(position)) + " (" + mNumbers.get(position) + ")";
            }
        	
        	LayoutInflater inflater = LayoutInflater.from(getContext());
            View customView = convertView;
            // A recycled row view is reused, and a new one is inflated only when none is passed
            // in.
            if (customView == null) {
            	customView = inflater.inflate(R.layout.setting_commpilot_express_row, parent, false);
            }
           
            ImageView checkmark = (ImageView) customView.findViewById(R.id.setting_commpilot_express_checkmark);
            TextView rowName = (TextView) customView.findViewById(R.id.setting_commpilot_express_name);
            
            rowName.setText(label);
            
            // INVISIBLE rather than GONE keeps the checkmark's space, so row text stays aligned.
            if (mSelectedNumber == position) {
            	checkmark.setVisibility(View.VISIBLE);	
            } else {
            	checkmark.setVisibility(View.INVISIBLE);
            }
            
            return customView;
        }
    }
}
