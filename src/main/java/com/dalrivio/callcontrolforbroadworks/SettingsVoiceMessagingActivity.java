/*
 * Shows and edits the user's voice-messaging settings, which are held in the shared
 * BroadworksSettings singleton, along with the push-notification choice stored in Preferences.
 * onCreate inflates the layout and calls update_view to copy the stored values into the switches
 * and the rings spinner. It then attaches one shared listener, hides some controls, and shows the
 * MWI controls only when that service is assigned. When a control differs from the stored value,
 * the new value is written into the singleton and an XSIActionsWriteSettingsTask is run with a
 * service name. The inherited mProgressDialog stays up until the task's onPostExecute, and on
 * error a Snackbar is shown and refresh() is called. The push switch goes through BroadWorks
 * registerForPush/unregisterForPush instead of the settings task.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;

public class SettingsVoiceMessagingActivity extends CCBWActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * Handed to the superclass in onCreate, so the base class logs under this activity's tag.
	 */
	String TAG = "ccbw.SettingsVoiceMessagingActivity";

	/**
	 * The activity itself, set in onCreate; it is null until then and is used for progress dialogs
	 * and for BroadWorks.getInstance.
	 */
	Context mContext = null;

	/**
	 * Stays false until onItemSelected has run once, so the first selection callback is only
	 * logged and not written to the server.
	 */
	boolean mSpinnerIsInitialized = false;

	/**
	 * One listener serves every switch and picks its branch by view id. Each branch acts only when
	 * the checked state differs from the stored value. Because of that, re-syncing a switch to the
	 * singleton value triggers no write, even for switches whose listener is not detached in
	 * update_view.
	 */
	CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
			// This service name is passed to the write task; only the MWI Delivery branch replaces
			// it.
			String xsiservice = "Voice Messaging User";
			boolean networkUpdateNeeded = false;

			if (buttonView.getId() == R.id.setting_voicemessaging_active_switch &&
					BroadworksSettings.getInstance().mVoiceMessaging.active != isChecked) {
				networkUpdateNeeded = true;
				// The new value goes into the shared settings before the write starts. On failure
				// the value is not restored here; refresh() is called instead.
				BroadworksSettings.getInstance().mVoiceMessaging.active = isChecked;
				Log.d(TAG, "switch active isChecked changed to: " + isChecked);
			}
			else if (buttonView.getId() == R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch &&
					BroadworksSettings.getInstance().mVoiceMessaging.alwaysRedirectToVoiceMail != isChecked) {
				networkUpdateNeeded = true;
				BroadworksSettings.getInstance().mVoiceMessaging.alwaysRedirectToVoiceMail = isChecked;
				Log.d(TAG, "switch alwaysRedirectToVoiceMail isChecked changed to: " + isChecked);
			}
			else if (buttonView.getId() == R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch &&
					BroadworksSettings.getInstance().mVoiceMessaging.busyRedirectToVoiceMail != isChecked) {
				networkUpdateNeeded = true;
				BroadworksSettings.getInstance().mVoiceMessaging.busyRedirectToVoiceMail = isChecked;
				Log.d(TAG, "switch busyRedirectToVoiceMail isChecked changed to: " + isChecked);
			}
			else if (buttonView.getId() == R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch &&
					BroadworksSettings.getInstance().mVoiceMessaging.noAnswerRedirectToVoiceMail != isChecked) {
				networkUpdateNeeded = true;
				BroadworksSettings.getInstance().mVoiceMessaging.noAnswerRedirectToVoiceMail = isChecked;
				Log.d(TAG, "switch noAnswerRedirectToVoiceMail isChecked changed to: " + isChecked);
			}
			else if (buttonView.getId() == R.id.setting_voicemessaging_usePhoneMessageWaitingIndicator_switch &&
					BroadworksSettings.getInstance().mVoiceMessaging.usePhoneMessageWaitingIndicator != isChecked) {
				networkUpdateNeeded = true;
				BroadworksSettings.getInstance().mVoiceMessaging.usePhoneMessageWaitingIndicator = isChecked;
				Log.d(TAG, "switch  usePhoneMessageWaitingIndicator isChecked changed to: " + isChecked);
			}
			else if (buttonView.getId() == R.id.setting_voicemessaging_requestPushNotifications_switch &&
					Preferences.getInstance().getUsePushNotifications() != isChecked) {
				if (isChecked != Preferences.getInstance().getUsePushNotifications()) {
					// The preference is saved before registration is attempted. If registration
					// reports an error, the callback sets it back to false and redraws the switch.
					Preferences.getInstance().setUsePushNotifications(isChecked);
					Log.d(TAG, "switch  requestPushNotifications isChecked changed to: " + isChecked);

					// Without a device token, nothing is registered or unregistered, but the
					// preference keeps the value the user just chose.
					if (Preferences.getInstance().getDeviceTokenForPushNotifications() != null) {
						if (isChecked) {
							mProgressDialog = ProgressDialog.show(mContext, null,
								getString(R.string.progress_saving_voicemessaging), true);
							// A null error counts as success, and then only the dialog is
							// dismissed.
							BroadWorks.getInstance(mContext).registerForPush(new BroadWorks.DoneCallback() {
								public void done(String error) {
									if (mProgressDialog != null) mProgressDialog.dismiss();
									mProgressDialog = null;
									if (error != null) {
										Log.d(TAG, "error during RegisterForPushNotifications: " + error);
										View contextView = findViewById(android.R.id.content);
										Preferences.getInstance().setUsePushNotifications(false);
										if (contextView != null) {
											Snackbar snackbar = Snackbar.make(contextView, error, Snackbar.LENGTH_LONG);
											snackbar.show();
										}
										// update_view detaches this listener while it resets the
										// push switch, so switching it off after a failure does
										// not re-enter this branch.
										update_view();
									}
								}
							});
						} else {
							// A null callback is passed, so no progress dialog or error message is
							// shown for unregistering.
							BroadWorks.getInstance(mContext).unregisterForPush(null);
						}
					} else {
						Log.d(TAG, "getDeviceTokenForPushNotifications() returned null - cannot do anything (" +
							isChecked + ")");
					}
				}
			}
			else if (buttonView.getId() == R.id.setting_voicemessaging_MWIDeliveryToMobileEndpoint_switch &&
					BroadworksSettings.getInstance().mMWIDeliveryToMobileEndpoint.active != isChecked) {
				networkUpdateNeeded = true;
				// MWI delivery is a separate XSI service, so the write is sent under that name
				// instead of the voice-messaging one.
				xsiservice = "MWI Delivery to Mobile Endpoint";
				BroadworksSettings.getInstance().mMWIDeliveryToMobileEndpoint.active = isChecked;
				Log.d(TAG, "switch MWIDeliveryToMobileEndpoint isChecked changed to: " + isChecked);
			}
			else {
				Log.d(TAG, "switch " + buttonView.getId() +  " isChecked changed to: " + isChecked);
			}

			// At most one write is started per toggle. The push branch never sets this flag
			// because it does its own network call.
			if (networkUpdateNeeded) {
				mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_saving_voicemessaging), true);
				new XSIActionsWriteSettingsTask() {
					protected void onPostExecute(final String error) {
						super.onPostExecute(error);
						mProgressDialog.dismiss();
						mProgressDialog = null;
						if (error != null) {
							Log.d(TAG, "error changing VoiceMessagingUser : " + error);
							View contextView = findViewById(android.R.id.content);
							if (contextView != null) {
								Snackbar snackbar = Snackbar.make(contextView, error, Snackbar.LENGTH_LONG);
								snackbar.show();
							}
							// After a failed write the singleton still holds the value the user
							// picked, and refresh() is called instead of reverting it here.
							refresh();
						}
					}
				}.execute(xsiservice);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// TAG must be set before super.onCreate so that logging done during the base class's
		// onCreate uses this activity's tag.
		super.TAG = TAG;
		super.onCreate(savedInstanceState);

		mContext = this;

		Log.d(TAG, "onCreate()");

		setContentView(R.layout.setting_voicemessaging);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.service_voice_messaging_user);

		// update_view runs before the listener is attached to the first four switches, so their
		// initial setChecked calls cannot start a write.
		update_view();
		Switch settingVoicemessagingActiveSwitch = findViewById(R.id.setting_voicemessaging_active_switch);
		if (settingVoicemessagingActiveSwitch != null) {
			settingVoicemessagingActiveSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
		}

		Switch settingVoicemessagingAlwaysRedirectToVoiceMailSwitch = findViewById(R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch);
		if (settingVoicemessagingAlwaysRedirectToVoiceMailSwitch != null) {
			settingVoicemessagingAlwaysRedirectToVoiceMailSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
		}

		Switch settingVoicemessagingBusyRedirectToVoiceMailSwitch = findViewById(R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch);
		if (settingVoicemessagingBusyRedirectToVoiceMailSwitch != null) {
			settingVoicemessagingBusyRedirectToVoiceMailSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
		}

		Switch settingVoicemessagingNoAnswerRedirectToVoiceMailSwitch = findViewById(R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch);
		if (settingVoicemessagingNoAnswerRedirectToVoiceMailSwitch != null) {
			settingVoicemessagingNoAnswerRedirectToVoiceMailSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
		}

		// The delivery e-mail field is filled from the settings but hidden, together with its hint
		// below.
		EditText settingVoicemessagingVoiceMessageDeliveryEmailAddressEditText = findViewById(R.id.setting_voicemessaging_voiceMessageDeliveryEmailAddress);
		if (settingVoicemessagingVoiceMessageDeliveryEmailAddressEditText != null) {
			settingVoicemessagingVoiceMessageDeliveryEmailAddressEditText.setText(BroadworksSettings.getInstance().mVoiceMessaging.voiceMessageDeliveryEmailAddress);
			settingVoicemessagingVoiceMessageDeliveryEmailAddressEditText.setVisibility(View.GONE);
		}

		TextView settingVoicemessagingVoiceMessageDeliveryEmailAddressHint = findViewById(R.id.setting_voicemessaging_voiceMessageDeliveryEmailAddress_hint);
		if (settingVoicemessagingVoiceMessageDeliveryEmailAddressHint != null) {
			settingVoicemessagingVoiceMessageDeliveryEmailAddressHint.setVisibility(View.GONE);
		}

		TextView accountCopyrightNotice = findViewById(R.id.account_copyright_notice);
		if (accountCopyrightNotice != null) {
			accountCopyrightNotice.setText(Preferences.getInstance().getAppName());
		}

		// The MWI header, switch and description share this visibility. They are shown only when
		// the "MWI Delivery to Mobile Endpoint" service is assigned to the user.
		int mwi_visibility = View.GONE;
		if (BroadworksSettings.getInstance().isAssigned("MWI Delivery to Mobile Endpoint"))
			mwi_visibility = View.VISIBLE;

		TextView settingVoicemessagingMwiHeader = findViewById(R.id.setting_voicemessaging_mwi_header);
		if (settingVoicemessagingMwiHeader != null) {
			settingVoicemessagingMwiHeader.setVisibility(mwi_visibility);
		}

		Switch settingVoicemessagingUsePhoneMwiSwitch = findViewById(R.id.setting_voicemessaging_usePhoneMessageWaitingIndicator_switch);
		if (settingVoicemessagingUsePhoneMwiSwitch != null) {
			settingVoicemessagingUsePhoneMwiSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
			// The phone MWI switch keeps its listener but is hidden, as is the push switch below.
			settingVoicemessagingUsePhoneMwiSwitch.setVisibility(View.GONE);
		}

		Switch settingVoicemessagingRequestPushNotificationst_switch = findViewById(R.id.setting_voicemessaging_requestPushNotifications_switch);
		if (settingVoicemessagingRequestPushNotificationst_switch != null) {
			settingVoicemessagingRequestPushNotificationst_switch.setVisibility(View.GONE);
		}

		Switch settingVoicemessagingMWIDeliveryToMobileEndpointSwitch = findViewById(R.id.setting_voicemessaging_MWIDeliveryToMobileEndpoint_switch);
		if (settingVoicemessagingMWIDeliveryToMobileEndpointSwitch != null) {
			settingVoicemessagingMWIDeliveryToMobileEndpointSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
			settingVoicemessagingMWIDeliveryToMobileEndpointSwitch.setVisibility(mwi_visibility);
		}

		TextView descriptionForMWIDeliveryToMobileEndpoint = findViewById(R.id.description_for_MWI_Delivery_to_Mobile_Endpoint);
		if (descriptionForMWIDeliveryToMobileEndpoint != null) {
			descriptionForMWIDeliveryToMobileEndpoint.setVisibility(mwi_visibility);
		}
	}

	/**
	 * Copies the singleton's values into the controls. For the phone MWI, push and MWI delivery
	 * switches, and for the spinner, the listener is removed around setChecked/setSelection. The
	 * other switches rely on the listener's equal-value check to avoid writing.
	 */
	void update_view() {
		Switch settingVoicemessagingActiveSwitch = findViewById(R.id.setting_voicemessaging_active_switch);
		if (settingVoicemessagingActiveSwitch != null) {
			settingVoicemessagingActiveSwitch.setChecked(BroadworksSettings.getInstance().mVoiceMessaging.active);
		}

		Switch settingVoicemessagingUsePhoneMwiSwitch = findViewById(R.id.setting_voicemessaging_usePhoneMessageWaitingIndicator_switch);
		if (settingVoicemessagingUsePhoneMwiSwitch != null) {
			settingVoicemessagingUsePhoneMwiSwitch.setOnCheckedChangeListener(null);
			settingVoicemessagingUsePhoneMwiSwitch.setChecked(BroadworksSettings.getInstance().mVoiceMessaging.usePhoneMessageWaitingIndicator);
			settingVoicemessagingUsePhoneMwiSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
		}

		Switch settingVoicemessagingRequestPushNotificationst_switch = findViewById(R.id.setting_voicemessaging_requestPushNotifications_switch);
		if (settingVoicemessagingRequestPushNotificationst_switch != null) {
			settingVoicemessagingRequestPushNotificationst_switch.setOnCheckedChangeListener(null);
			settingVoicemessagingRequestPushNotificationst_switch.setChecked(Preferences.getInstance().getUsePushNotifications());
			settingVoicemessagingRequestPushNotificationst_switch.setOnCheckedChangeListener(switchCheckedChangeListener);
		}

		Switch settingVoicemessagingMWIDeliveryToMobileEndpointSwitch = findViewById(R.id.setting_voicemessaging_MWIDeliveryToMobileEndpoint_switch);
		if (settingVoicemessagingMWIDeliveryToMobileEndpointSwitch != null) {
			settingVoicemessagingMWIDeliveryToMobileEndpointSwitch.setOnCheckedChangeListener(null);
			// When the MWI delivery settings are null, the switch keeps whatever state it already
			// had.
			if (BroadworksSettings.getInstance().mMWIDeliveryToMobileEndpoint != null)
				settingVoicemessagingMWIDeliveryToMobileEndpointSwitch.setChecked(BroadworksSettings.getInstance().mMWIDeliveryToMobileEndpoint.active);
			settingVoicemessagingMWIDeliveryToMobileEndpointSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
		}

		Switch settingVoicemessagingAlwaysRedirectToVoiceMailSwitch = findViewById(R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch);
		if (settingVoicemessagingAlwaysRedirectToVoiceMailSwitch != null) {
			settingVoicemessagingAlwaysRedirectToVoiceMailSwitch.setChecked(BroadworksSettings.getInstance().mVoiceMessaging.alwaysRedirectToVoiceMail);
		}

		Switch settingVoicemessagingBusyRedirectToVoiceMailSwitch = findViewById(R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch);
		if (settingVoicemessagingBusyRedirectToVoiceMailSwitch != null) {
			settingVoicemessagingBusyRedirectToVoiceMailSwitch.setChecked(BroadworksSettings.getInstance().mVoiceMessaging.busyRedirectToVoiceMail);
		}

		Switch settingVoicemessagingNoAnswerRedirectToVoiceMailSwitch = findViewById(R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch);
		if (settingVoicemessagingNoAnswerRedirectToVoiceMailSwitch != null) {
			settingVoicemessagingNoAnswerRedirectToVoiceMailSwitch.setChecked(BroadworksSettings.getInstance().mVoiceMessaging.noAnswerRedirectToVoiceMail);
		}

		Spinner mSpinner = findViewById(R.id.settings_voicemessaging_rings_spinner);
		if (mSpinner != null) {
			if (BroadworksSettings.getInstance().mVoiceMessagingGreetings != null) {
				int number = BroadworksSettings.getInstance().mVoiceMessagingGreetings.noAnswerNumberOfRings;
				// Spinner positions map to ring counts 2 through 15 as position = rings − 2, and
				// anything outside that range falls back to 2. For example, 5 rings selects
				// position 3, while 20 rings becomes 2 and selects position 0.
				if (number < 2 || number > 15) number = 2;
				// The listener is removed while the selection is set, so syncing the spinner does
				// not go through onItemSelected's write path.
				mSpinner.setOnItemSelectedListener(null);
				mSpinner.setSelection(number - 2);
				mSpinner.setOnItemSelectedListener(this);
			} else {
				Log.d(TAG, "update_view(), BroadworksSettings.getInstance().mVoiceMessagingGreetings is null");
			}
		}
		else {
			Log.d(TAG, "update_view(), settings_voicemessaging_rings_spinner not found");
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The labels come from the call-forwarding rings array; position pos stands for pos + 2
		// rings, matching update_view.
		String [] values = getResources().getStringArray(R.array.settings_callforwarding_no_answer_rings_spinner_values);
		Log.d(TAG, "onItemSelected(), position: " + pos + ", value:" + values[pos]);

		// The first callback only marks the spinner as initialized. After that, a position must
		// fall inside the values array before it is written.
		if (mSpinnerIsInitialized && pos < values.length) {
			// This reverses the mapping in update_view; for example, position 3 stores 5 rings.
			BroadworksSettings.getInstance().mVoiceMessagingGreetings.noAnswerNumberOfRings = pos + 2;
			// Any dialog still showing from an earlier write is dismissed before a new one
			// replaces it, so mProgressDialog tracks only the newest.
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_saving_voicemessaging), true);
			new XSIActionsWriteSettingsTask() {
				protected void onPostExecute(final String error) {
					super.onPostExecute(error);
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					mProgressDialog = null;
					// On error the singleton keeps the new ring count, and refresh() is called
					// instead of restoring the old one here.
					if (error != null) {
						Log.d(TAG, "error changing voicemessaging number of rings: " + error);
						View contextView = findViewById(android.R.id.content);
						if (contextView != null) {
							Snackbar snackbar = Snackbar.make(contextView, error, Snackbar.LENGTH_LONG);
							snackbar.show();
						}

						refresh();
					}
				}
			}.execute("VoiceMessagingGreetings");
		}

		// This is set after every call, including the first, which is the one that is skipped
		// above.
		mSpinnerIsInitialized = true;
	}

	/**
	 * Only logs the event; the stored ring count stays as it was.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		Log.d(TAG, "onNothingSelected()");
	}
}
