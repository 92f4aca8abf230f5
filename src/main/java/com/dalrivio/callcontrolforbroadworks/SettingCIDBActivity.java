/*
 * Shows the Calling Line ID Delivery Blocking service as a single switch and lets the user turn it
 * on or off. The initial state is read from BroadworksSettings' cache as the BadgerFish boolean
 * "active", with false passed as the default. Toggling updates the cached setting and writes it to
 * the server behind a progress dialog; on error a snackbar shows the message and refresh reloads
 * the setting and re-applies it to the switch.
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

public class SettingCIDBActivity extends CCBWActivity {

	String TAG = "ccbw.SettingCIDBActivity";
	Context mContext = null;	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.TAG = TAG;
		super.onCreate(savedInstanceState);
		mContext = this;
	    Log.d(TAG, "onCreate()");
		setContentView(R.layout.setting_cidb);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle(R.string.service_CIDB);

	    JSONObject settingFromCache;
        // The same service name serves as the cache key here and in updateViewValues and as the
        // argument to both tasks, so all four must match.
        settingFromCache = BroadworksSettings.getInstance().getSettingsFromCacheFor("Calling Line ID Delivery Blocking");

		Switch switchView;		
		
		switchView = (Switch)findViewById(R.id.setting_cidb_switch);
		if (switchView != null) {
			
			switchView.setChecked(BroadworksSettings.getInstance().getBadgerFishBooleanIn(settingFromCache, "active", false));
			switchView.setOnCheckedChangeListener(switchCheckedChangeListener);

		}
		
		TextView v;
		v = (TextView)findViewById(R.id.account_copyright_notice);
		if (v!= null) {
			v.setText(Preferences.getInstance().getAppName());
		}
	}    
	    

	

	CompoundButton.OnCheckedChangeListener  switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener () {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // the isChecked will be
            // true if the switch is in the On position
        	Log.d(TAG, "cidb_switch(), isChecked changed to: " + isChecked);
            // The message starts as the "off" text and is replaced only when the switch was turned
            // on.
            String message = getString(R.string.progress_setting_cidb_off); 
            if (isChecked) {
                message = getString(R.string.progress_setting_cidb_on);
            }
            // The cache is changed before the write task runs so that task sends the new value;
            // after a failure, refresh reloads the server's value.
            BroadworksSettings.getInstance().setIsActive("Calling Line ID Delivery Blocking", isChecked);
            mProgressDialog = ProgressDialog.show(mContext, null, message , true);
            
    	    new XSIActionsWriteSettingsTask(){
    			@Override
    			protected void onPostExecute(String errorString) {
    				super.onPostExecute(errorString);
    				
    				mProgressDialog.dismiss();
    				mProgressDialog = null;

    				// A null errorString means success, and the switch keeps its new position.
    				if (errorString != null) {
    		            Log.d(TAG, "error changing CIDB active: " + errorString);
    					 /* This view is the content view.  We can use findViewById() to find items in the activity. */
    					View contentView = findViewById(android.R.id.content);
    					if (contentView != null) {
    						Snackbar.make(contentView, errorString, Snackbar.LENGTH_LONG).show();						
    					}
    					
                        // an error happen, refresh from server
                        refresh();     				
    				} 
    			}
    	    }.execute("Calling Line ID Delivery Blocking");
            
        }
    };
   


	@Override
	void refresh() {
        // Reloads the setting from the server, then updateViewValues re-reads the cache into the
        // switch.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.refreshing), true);
		new XSIActionsGetTask(){
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);
	            mProgressDialog.dismiss();
	            mProgressDialog = null;
				updateViewValues();
			}
		}.execute("Calling Line ID Delivery Blocking");
	}
	
	private void updateViewValues() {

		JSONObject settingFromCache;
        settingFromCache = BroadworksSettings.getInstance().getSettingsFromCacheFor("Calling Line ID Delivery Blocking");

		Switch view;		
		
		view = (Switch)findViewById(R.id.setting_cidb_switch);
		if (view != null) {
			// The listener is detached while the reloaded state is applied, so setChecked does not
			// start another server write.
			view.setOnCheckedChangeListener(null);
			view.setChecked(BroadworksSettings.getInstance().getBadgerFishBooleanIn(settingFromCache, "active", false));
			view.setOnCheckedChangeListener(switchCheckedChangeListener);
		}

	}	    
}
