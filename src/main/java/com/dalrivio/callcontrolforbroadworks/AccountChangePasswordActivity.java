/*
 * Lets the signed-in user change their portal password. onCreate fills the current-password field
 * from Preferences, wires the button and text watchers, and focuses the new-password field. On a
 * button press the input is checked in a fixed order: the current password must match the stored
 * one, the new password must be present, the confirmation must be equal, and the policy check must
 * pass; the first rule that fails is shown in the status text. When all pass, the new password is
 * parked in Preferences, a spinner is shown and changePortalPassword is called. Its callback
 * either shows the error and re-enables editing, or signs out, disconnects events, makes the
 * parked password the current one and closes the screen.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

public class AccountChangePasswordActivity extends CCBWActivity {
	String TAG = "ccbw.AccountChangePasswordActivity";
	
	Context mContext = null;

	EditText mCurrentPasswordEditor = null;
	EditText mNewPasswordEditor = null;
	EditText mConfirmNewPasswordEditor = null;

	Button mChangePasswordButton = null;
	
	private View.OnClickListener button_onClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			Log.e(TAG, "button_onClickListener.onClick()");
		}
	};
	
    protected void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate so that any base-class logging during creation already uses
    	// this activity's tag.
    	super.TAG = TAG;
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.account_change_password);

		// Kept as a field because the anonymous callbacks need a Context for the progress dialog
		// and the singletons.
		mContext = this;
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.account_change_password__button);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// App name in copyright at bottom of page
		TextView textView = (TextView) findViewById(R.id.account_copyright_notice);
		if (textView != null) {
			String app_name = Preferences.getInstance().getAppName();
			textView.setText(app_name);
		}

		mCurrentPasswordEditor = (EditText) findViewById(R.id.account_current_password);
		mNewPasswordEditor = (EditText) findViewById(R.id.account_new_password);
		mConfirmNewPasswordEditor = (EditText) findViewById(R.id.account_confirm_password);
		mChangePasswordButton = (Button) findViewById(R.id.account_change_password_button);
		
		if (mChangePasswordButton != null) {
			mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Log.v(TAG, "mChangePasswordButton.OnClickListener()");
					String currentPassword = mCurrentPasswordEditor.getText().toString();
					String newPassword = mNewPasswordEditor.getText().toString();
					String confirmNewPassword = mConfirmNewPasswordEditor.getText().toString();
					Log.v(TAG, "mChangePasswordButton.OnClickListener()" + 
							", currentPassword length: " + currentPassword.length() +
							" newPassword length: " + newPassword.length() +
							" confirmNewPassword length: " + confirmNewPassword.length());

					// The checks are nested so that only the first failing rule produces a status
					// message; a stored password that differs from the field, or an empty field,
					// stops here.
					if (currentPassword != null && currentPassword.length() != 0 && currentPassword.equals(Preferences.getInstance().getPassword())) {
						if (newPassword != null && newPassword.length() != 0) {
							if (confirmNewPassword != null && confirmNewPassword.length() != 0 && newPassword.equals(confirmNewPassword)) {
								if (checkPassword(confirmNewPassword)) {
									// Disabling input before the request blocks a second submit
									// while the callback is pending; the error branch re-enables
									// it.
									setEditorsEnabled(false);
									// The candidate is stored as the new password rather than
									// overwriting the current one, so a failed change leaves the
									// stored password as it was; only the success branch copies it
									// across.
									Preferences.getInstance().setNewPassword(confirmNewPassword);
									
									// Held in mProgressDialog so the callback can dismiss it and
									// then clear the reference.
									mProgressDialog = ProgressDialog.show( mContext, null, getString(R.string.change_password_changing), true);

									// Both notice flags are cleared so the one- and two-week
									// notices can be shown again after the change.
									Preferences.getInstance().setIsPasswordOneWeekNoticeShown(false);
									Preferences.getInstance().setIsPasswordTwoWeekNoticeShown(false);
									BroadWorks.getInstance(mContext).changePortalPassword(new BroadWorks.DoneCallback() {
										@Override
										public void done(String error) {
											// Hide the spinner
											mProgressDialog.dismiss();
											mProgressDialog = null;
											
											// A non-null error string means the change failed;
											// that same text is shown to the user in a Snackbar on
											// the content view.
											if (error != null) {
												Log.d(TAG, "error changing password: " + error);
												// Error changing password					
												View view = findViewById(android.R.id.content);
												if (view != null) {
									                Snackbar.make(view, error, Snackbar.LENGTH_LONG).show();
												}
												//Re-enable the fields so the user can try again.
												setEditorsEnabled(true);
											} else {
												// Password change successful. Need to log in again with the newly changed password.
												Preferences.getInstance(mContext).setSignedIn(false);
												// Shut down the XSI interface
												XSIEvents.getInstance(mContext).disconnect();
												// Store the new password as the current one
												Preferences.getInstance().setPassword(Preferences.getInstance().getNewPassword());
												// Tell the user the change succeeded
												Toast.makeText(getBaseContext(), getString(R.string.change_password_password_changed_successfully), Toast.LENGTH_SHORT).show();
												
												// The screen closes only on success; on failure it
												// stays open with the editors enabled for another
												// try.
												finish();
											}
										}
									});
								} else {
									// Invalid password
							    	Toast.makeText(getBaseContext(), getString(R.string.password_policy), Toast.LENGTH_SHORT).show();
								}
							} else {
								// Mismatch in the new password
								updateStatus(getResources().getString(R.string.change_password_confirm_new_password));
							}
						} else {
							// New password missing
							updateStatus(getResources().getString(R.string.change_password_enter_new_password));
						}
					} else {
						// Error of the Current password
						updateStatus(getResources().getString(R.string.change_password_enter_current_password));
					}
				}
			});
		}
		
		if (mCurrentPasswordEditor != null) {
			// Prefilled from Preferences, and setEditorsEnabled keeps this field disabled, so the
			// user does not type the current password.
			mCurrentPasswordEditor.setText(Preferences.getInstance().getPassword());
			mCurrentPasswordEditor.addTextChangedListener(generalTextWatcher);
		}
		
		// Passing true turns on the new and confirm editors and the button, while the
		// current-password editor stays off.
		setEditorsEnabled(true);

		mNewPasswordEditor.addTextChangedListener(newPasswordTextWatcher);
		mConfirmNewPasswordEditor.addTextChangedListener(confirmPasswordTextWatcher);
		
		// requestFocus returns false when the view cannot take focus, and in that case the soft
		// keyboard is not forced open.
		boolean hasFocus = mNewPasswordEditor.requestFocus();
		if (hasFocus) {
			Window wind = getWindow();
			wind.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		updateStatus("");
    }
    
	// The current password editor always stays disabled
	private void setEditorsEnabled(boolean enabled) {
		if (mCurrentPasswordEditor != null)
			mCurrentPasswordEditor.setEnabled(false);
		if (mNewPasswordEditor != null)
			mNewPasswordEditor.setEnabled(enabled);
		if (mConfirmNewPasswordEditor != null)
			mConfirmNewPasswordEditor.setEnabled(enabled);
		if (mChangePasswordButton != null)
			mChangePasswordButton.setEnabled(enabled);
	}

	/**
	 * Finds an ImageView by id and sets its visibility; if the id is not in this layout, nothing
	 * happens.
	 */
	void setCheckmarkVisibility(int id, int visibility) {
		ImageView iv = (ImageView) findViewById(id);
		if (iv != null)
			iv.setVisibility(visibility);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The Up arrow in the action bar acts like Back, and every other item is passed to the
	    // superclass.
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	        	onBackPressed();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
    /**
     * Returns true only for a non-empty password of 6 to 60 characters that has a digit, a
     * lower-case letter, an upper-case letter and a listed special character, and that does not
     * contain the username. For example, "Abc1!x" passes the pattern, but it fails if the username
     * is "Abc" because the password contains it.
     */
    boolean checkPassword(String password) {
    	boolean validAccessCode = false;
    	if (password != null && password.length() > 0) {
			// digit, lower and upper case letter, special character, 6 to 60 characters
			validAccessCode = password.matches("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&*()_+=\\[{\\]};:<>|./?,\\'\"-]).{6,60})");
		}
    	//make sure password doesn't contain username
    	if (validAccessCode && password.contains(Preferences.getInstance().getUsername())) {
    		validAccessCode = false;
    	}

		return validAccessCode;
    }
    
    // Show a status message below the editors
  	private void updateStatus(String status) {
  		TextView statusTextView = (TextView)findViewById(R.id.account_status_textview);
		// A null status is ignored, so callers pass "" to clear the message.
		if (statusTextView != null && status != null)
			statusTextView.setText(status);
  	}
  
  	// TextWatcher to watch state of the new password
	private TextWatcher newPasswordTextWatcher = new TextWatcher() {

		// clear the status on every change
		public void onTextChanged(CharSequence c, int start, int before, int count) {
			updateStatus("");
		}

		public void beforeTextChanged(CharSequence c, int start, int count, int after) {
		}

		public void afterTextChanged(Editable edited) {
			// Runs the same policy check used on submit each time the new-password text changes.
			boolean isVisible = checkPassword(edited.toString());
			
			if (isVisible) {
				if (mConfirmNewPasswordEditor != null && mConfirmNewPasswordEditor.getText() != null) {
					String  value = mConfirmNewPasswordEditor.getText().toString();
				}
			}
		}
	};

	// TextWatcher to watch state of the confirmed new password
	private TextWatcher confirmPasswordTextWatcher = new TextWatcher() {

		// clear the status on every change
		public void onTextChanged(CharSequence c, int start, int before, int count) {
			updateStatus("");
		}

		public void beforeTextChanged(CharSequence c, int start, int count, int after) {
		}

		public void afterTextChanged(Editable edited) {
			// Reads the new-password text after each change to the confirmation field.
			if (mNewPasswordEditor != null && mNewPasswordEditor.getText() != null) {
				String  value = mNewPasswordEditor.getText().toString();
			}
		}
	};

	// TextWatcher to watch state of the current password
	private TextWatcher generalTextWatcher = new TextWatcher() {

		// clear the status on every change
		public void onTextChanged(CharSequence c, int start, int before, int count) {
			updateStatus("");
		}

		public void beforeTextChanged(CharSequence c, int start, int count, int after) {
		}

		public void afterTextChanged(Editable edited) {
		}
	};
}
