/*
 * Lets the user view, create, edit and delete one BroadWorks Anywhere location held in the shared
 * BroadworksSettings list. onCreate chooses edit mode when the intent carries an index inside the
 * cached location list; otherwise it starts from a blank location. update_view copies mLocation
 * into the switches and text fields. The switch and Enter-key handlers write changes back into
 * mLocation and, in edit mode only, save at once without closing the screen, while the save menu
 * item saves and then closes. Each server call runs as an async task behind a progress dialog, and
 * its callback updates the shared list, reloads the view or finishes the activity.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

public class SettingAnywhereEditLocationActivity extends CCBWActivity
implements CompoundButton.OnCheckedChangeListener, View.OnKeyListener {
	
	String TAG = "ccbw.SettingAnywhereEditLocationActivity";
	Context mContext = null;
	/**
	 * Position of the edited entry in the shared locations list; it is only meaningful when
	 * editMode is true.
	 */
	int mLocationIndex = 0;
	/**
	 * Read by the async save callback to decide whether to close the screen; every call to save
	 * overwrites it.
	 */
	boolean mFinishWhenDone = false;
	/**
	 * True only when onCreate found an existing location at mLocationIndex; it drives the header
	 * text, the delete item, reloading on resume and saving on each change.
	 */
	boolean editMode = false;
	
	BroadworksAnywhereLocation mLocation = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class logs with this screen's tag from its first
		// line.
		super.TAG = TAG;
		super.onCreate(savedInstanceState);
		mContext = this;

		Log.d(TAG, "onCreate()");
		setContentView(R.layout.setting_anywhere_location);

		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Bundle b = getIntent().getExtras();
		if ((b!=null) ) {
			// getInt returns 0 when the key is absent, so a bundle without it edits the first
			// cached location if there is one.
			mLocationIndex = b.getInt(kBroadWorksAnywhereLocation);
			if (BroadworksSettings.getInstance().mAnywhere.locations != null) {
				// Bounds check: with 2 cached locations, index 2 fails here, mLocation stays null
				// and a new location is created below.
				if (mLocationIndex < BroadworksSettings.getInstance().mAnywhere.locations.size()) {
					mLocation = BroadworksSettings.getInstance().mAnywhere.locations.get(mLocationIndex);
					editMode = true;
					
				}	
			}
		}
		
		if (mLocation == null) {
			mLocation = new BroadworksAnywhereLocation();
		}
		
		actionBar.setTitle(R.string.settings_anywhere_location);

		TextView v;
		v = (TextView)findViewById(R.id.account_copyright_notice);
		if (v!= null) {
			v.setText(Preferences.getInstance().getAppName());
		}

		TextView titleText = (TextView) findViewById(R.id.settings_anywhere_edit_location_header);
		TextView descriptionText = (TextView) findViewById(R.id.description_for_edit_anywhere_location);
		if (titleText != null && descriptionText != null) {
			if (editMode) {
				titleText.setText(R.string.settings_anywhere_edit_location_header);
				descriptionText.setText(R.string.description_for_edit_anywhere_location);				
				
			} else {
				titleText.setText(R.string.settings_anywhere_new_location_header);
				descriptionText.setText(R.string.description_for_new_anywhere_location);				
				
			}

		}
		

		update_view();	
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();		
		
		// A new location has no server copy to reload, so only existing ones are fetched again
		// each time the screen resumes.
		if (editMode) {
			refresh();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (editMode) {
			// Delete is offered only for an existing location; save is always added after it.
			getMenuInflater().inflate(R.menu.delete, menu);			
		}
		getMenuInflater().inflate(R.menu.save, menu);		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		item.getItemId();
		if (item.getItemId() == R.id.action_save) {
			Log.d(TAG, "onOptionsItemSelected, save, phoneNumber: " + mLocation.phoneNumber);
			Log.d(TAG, "onOptionsItemSelected, save, description: " + mLocation.description);
			// The menu save passes true so the screen closes once the write succeeds.
			save(true);
		} else if (item.getItemId() == R.id.action_delete) {
			Log.d(TAG, "onOptionsItemSelected, delete");
			delete();
		}  else {
			Log.d(TAG, "onOptionsItemSelected: item.getItemId(): " +item.getItemId());
		}
		// Every item, including home/up, is also passed on to the base class.
		return super.onOptionsItemSelected(item);
	}
    /**
     * Each widget lookup is null-checked, so a layout that lacks one of these views simply skips
     * it.
     */
    void update_view () {
    	View v;
    	Log.d(TAG, "update_view()");
    	
    	Switch switchView;
    	switchView = (Switch)findViewById(R.id.settings_anywhere_location_active_switch);
        if (switchView != null) {
        	// The listener is removed while the state is set so this programmatic setChecked does
        	// not fire onCheckedChanged and, in edit mode, start a save.
        	switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(mLocation.active);
            switchView.setOnCheckedChangeListener(this);
        }
    	
        switchView = (Switch)findViewById(R.id.settings_anywhere_location_useDiversionInhibitor_switch);
        if (switchView != null) {
        	switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(mLocation.useDiversionInhibitor);
            switchView.setOnCheckedChangeListener(this);
        }

    	
        switchView = (Switch)findViewById(R.id.settings_anywhere_location_broadworksCallControl_switch);        
        if (switchView != null) {
        	switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(mLocation.broadworksCallControl);
            switchView.setOnCheckedChangeListener(this);
            // The checked state is still applied when the switch is hidden; only its visibility
            // follows the preference.
            if (Preferences.getInstance().shouldShowBroadworksCallControl()) {
            	v = switchView;
            	v.setVisibility(View.VISIBLE);
            }
            else {
            	v = switchView;
            	v.setVisibility(View.GONE);
            }
        }
    	
        switchView = (Switch)findViewById(R.id.settings_anywhere_location_answerConfirmationRequired_switch);        
        if (switchView != null) {
        	switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(mLocation.answerConfirmationRequired);
            switchView.setOnCheckedChangeListener(this);
        }
    	
    	EditText editView;
    	editView = (EditText)findViewById(R.id.settings_anywhere_location_number);
    	if (editView != null) {
    		editView.setText(mLocation.phoneNumber);
    		editView.setOnKeyListener(this);
    	}

    	editView = (EditText)findViewById(R.id.settings_anywhere_location_description);
    	if (editView != null) {
    		// A null description is shown as empty text.
    		if (mLocation.description != null) {
    			editView.setText(mLocation.description);	
    		} else {
    			editView.setText("");
    		}
    		
    		editView.setOnKeyListener(this);    		
    	} 
    }	
    
    
    @Override
    void refresh() {
		super.refresh();  
		
	    mProgressDialog = ProgressDialog.show(mContext, null,
	    		getString(R.string.progress_reading_anywhere), true);
	    
		new XSIActionsGetTask()
		{   
			@Override
			protected void onPostExecute(String result) { 
				super.onPostExecute(result);	
			    //Hide the progress dialog
				if ((mProgressDialog != null) && (mProgressDialog.isShowing()) ) { 
			        mProgressDialog.dismiss();
			    }
			    mProgressDialog = null;
		
				//Use the response with updated information
				mLocation = BroadworksSettings.getInstance().mAnywhere.locations.get(mLocationIndex);			    
			    // mLocation was just replaced by whatever entry is now at mLocationIndex in the
			    // shared list, so any local edits not yet saved are dropped here.
			    update_view();
		
			}
		}.execute(kBroadWorksAnywhereLocation, mLocation.locationUri);
    }    
    
    /**
     * Deletes the location on the server by its URI; on error it shows the message and reloads,
     * and on success it drops the cached entry and closes.
     */
    void delete() {
	    mProgressDialog = ProgressDialog.show(this, null,
	    		getString(R.string.progress_delete_anywhere_location), true);
	    
		new XSIActionsDeleteAnywhereLocationTasks()
		{   
			@Override
			protected void onPostExecute(String errorString) { 
				super.onPostExecute(errorString);	
			    //Hide the progress dialog
				if ((mProgressDialog != null) && (mProgressDialog.isShowing()) ) { 
			        mProgressDialog.dismiss();
			    }
			    mProgressDialog = null;
		
				// A null errorString means the server call succeeded.
				if (errorString != null) {
					Log.d(TAG, "error changing anywhere: " + errorString);
					 /* This view is the content view.  We can use findViewById() to find items in the activity. */
					View contentView = findViewById(android.R.id.content);
					if (contentView != null) {
						Snackbar.make(contentView, errorString, Snackbar.LENGTH_LONG).show();						
					}
					
			        // an error happen, refresh from server
					refresh();
				} else {
					//Use the response with updated information
					BroadworksSettings.getInstance().mAnywhere.locations.remove(mLocationIndex);
					// The cached entry at mLocationIndex is removed only after the server reports
					// success, so the local list does not lose it on failure.
					finish();
				}
			}
		}.execute(mLocation.locationUri);    	
	    
    }
    /**
     * Hides the keyboard only while the input method reports it is accepting text, using the
     * focused view's window token.
     */
    private void hideSoftKeyBoard() {
        //Hide soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isAcceptingText()) { // verify if the soft keyboard is open 
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
    /**
     * Reads both text fields into mLocation first, so text typed without pressing Enter is
     * included, then writes the whole location to the server.
     */
    void save(boolean finishWhenDone) {

    	
    	mFinishWhenDone = finishWhenDone;
    	

	    EditText view;
	    
    	hideSoftKeyBoard();
    	
		view = (EditText) findViewById(R.id.settings_anywhere_location_number);
		if (view!=null) {
			mLocation.phoneNumber = view.getText().toString();
		}
		
		view = (EditText) findViewById(R.id.settings_anywhere_location_description);
		if (view!=null) {
			mLocation.description = view.getText().toString();
		}
		
		Log.d(TAG, "save(), phoneNumber: " + mLocation.phoneNumber);
		Log.d(TAG, "save(), description: " + mLocation.description);
		
		// An empty number field gives "" rather than null, so this length check is what stops the
		// request and shows the error snackbar instead.
		if ( (mLocation.phoneNumber != null) && (mLocation.phoneNumber.length() > 0 )){				


			mProgressDialog = ProgressDialog.show(this, null,
			          getString(R.string.progress_updating_anywhere), true);


				new XSIActionsWriteAnywhereLocationTasks()
				{   
					@Override
					protected void onPostExecute(String result) { 
						super.onPostExecute(result);		    
					    //Hide the progress dialog
						if ((mProgressDialog != null) && (mProgressDialog.isShowing()) ) { 
					        mProgressDialog.dismiss();
					    }
					    mProgressDialog = null;
					    
					    if (result != null) {
							Log.d(TAG, "error changing anywhere: " + result);
							 /* This view is the content view.  We can use findViewById() to find items in the activity. */
							View contentView = findViewById(android.R.id.content);
							if (contentView != null) {
								Snackbar.make(contentView, result, Snackbar.LENGTH_LONG).show();						
							}
					    	// A new location has no server copy to reload, so after a failed write
					    	// the screen just stays open with the entered values.
					    	if (editMode){
						        // an error happen, refresh from server
								refresh();
					    	}
					    } else if (mFinishWhenDone) {
							// Only menu saves close the screen; saves started by a switch or the
							// Enter key leave it open.
							finish();
					    }
					}
				}.execute(mLocation);   
		} else {
			View v = findViewById(android.R.id.content);
			if (v!=null) {
                Snackbar.make(v, getString(R.string.error_anywhere_number_needed), Snackbar.LENGTH_LONG).show();				
			}
		}
    }  
    /**
     * Intent extra key holding the location index; refresh also passes it as the first argument to
     * XSIActionsGetTask.
     */
    static final public String kBroadWorksAnywhereLocation = "BroadWorksAnywhereLocation";
    
    
    /* 
     * Implement OnCheckedChangeListener callbacks
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // the isChecked will be
        // true if the switch is in the On position
    	if (buttonView.getId() == R.id.settings_anywhere_location_active_switch) {
            // Each switch sets one boolean field of mLocation; for a new location the change stays
            // local until the user saves.
            Log.d(TAG, "onCheckedChanged(), active for " + mLocation.phoneNumber + " changed to: " + isChecked);            		
    		mLocation.active = isChecked;

    	} else if (buttonView.getId() == R.id.settings_anywhere_location_useDiversionInhibitor_switch) {
    		Log.d(TAG, "onCheckedChanged(), useDiversionInhibitor for " + mLocation.phoneNumber + " changed to: " + isChecked);
    		mLocation.useDiversionInhibitor = isChecked;

    	} else if (buttonView.getId() == R.id.settings_anywhere_location_broadworksCallControl_switch) {
    		Log.d(TAG, "onCheckedChanged(), broadworksCallControl for " + mLocation.phoneNumber + " changed to: " + isChecked);
    		mLocation.broadworksCallControl = isChecked;

    	} else if (buttonView.getId() == R.id.settings_anywhere_location_answerConfirmationRequired_switch) {
    		Log.d(TAG, "onCheckedChanged(), answerConfirmationRequired_ for " + mLocation.phoneNumber + " changed to: " + isChecked);
    		mLocation.answerConfirmationRequired = isChecked;

    	}
		// In edit mode every toggle writes at once with finishWhenDone false; since save re-reads
		// the text fields, any pending typed text is sent too.
		if (editMode){
			save(false);
		} 			
    	
    }

    
    
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-down of Enter is handled; every other key and all key-up events return
		// false so the EditText processes them normally.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			//consume return key and take over the edited value
			if( keyCode == KeyEvent.KEYCODE_ENTER ) {	
				// The cast holds because update_view attaches this listener only to the two
				// EditText fields.
				EditText editView = (EditText)v;
				Log.d(TAG, "onKey(), ACTION_DOWN, KEYCODE_ENTER on " + editView.getText());
				if (editView.getId() == R.id.settings_anywhere_location_number) {
					mLocation.phoneNumber = editView.getText().toString();	
				} else if (editView.getId() == R.id.settings_anywhere_location_description) {
					mLocation.description = editView.getText().toString();	
				}
				if (editMode){
					save(false);
				}
			    /* Return true if you have consumed the event, false if you haven't 
			     * The default implementation always returns false.
			     */
				return true;				
				

			} 
		}		
		return false;
	}    
     
}
