/*
 * Shows and edits the BroadWorks "Remote Office" service as an on/off switch plus a phone number
 * field, both filled from the cached settings JSON in BroadworksSettings. Toggling the switch
 * stores both the active flag and the current number in that cache, and pressing Enter in the
 * field stores the number; either path then sends the service through an
 * XSIActionsWriteSettingsTask behind a blocking progress dialog. A non-null task result is an
 * error message, shown in a Snackbar, after which refresh reloads the service with
 * XSIActionsGetTask and updateViewValues rewrites both views. Every async path sets and clears the
 * shared mProgressDialog.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

public class SettingRemoteOfficeActivity extends CCBWActivity implements View.OnKeyListener {
  /**
   * Copied into super.TAG before super.onCreate runs, so the base class already sees this tag
   * during its own onCreate.
   */
  String TAG = "ccbw.SettingRemoteOfficeActivity";
  /**
   * Holds the activity so the anonymous listener and key handler can pass it to
   * ProgressDialog.show, where a bare this would be the listener object.
   */
  Context mContext = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.TAG = TAG;
    super.onCreate(savedInstanceState);
    mContext = this;
    Log.d(TAG, "onCreate()");
    setContentView(R.layout.setting_remoteoffice);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.service_remote_office);

    // The settings are BadgerFish-style JSON, read through helper getters; a missing "active"
    // entry falls back to false.
    JSONObject settings = BroadworksSettings.getInstance().getSettingsFromCacheFor("Remote Office");
    Switch remoteOfficeOnOffSwitch = findViewById(R.id.settings_remoteoffice_fragment_switch);
    if (remoteOfficeOnOffSwitch != null) {
      boolean current_setting = BroadworksSettings.getInstance().getBadgerFishBooleanIn(settings, "active", false);
      remoteOfficeOnOffSwitch.setChecked(current_setting);
      // The listener is attached only after setChecked, so filling in the cached state does not
      // fire a write back to the server.
      remoteOfficeOnOffSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
    }

    EditText phoneNumber = findViewById(R.id.settings_remoteoffice_fragment_phonenumber);
    if (phoneNumber != null) {
      String current_setting = BroadworksSettings.getInstance().getBadgerFishValueIn(settings, "remoteOfficeNumber");
      phoneNumber.setText(current_setting);
      // Enter in this field commits the number through onKey; typing alone changes nothing in the
      // cache.
      phoneNumber.setOnKeyListener(this);
    }

    TextView copyright_notice = findViewById(R.id.account_copyright_notice);
    if (copyright_notice != null) {
      Preferences preferences = Preferences.getInstance();
      copyright_notice.setText(preferences.getAppName());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume()");

    // move the focus onto the switch
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        View fragment_switch = findViewById(R.id.settings_remoteoffice_fragment_switch);
        fragment_switch.requestFocusFromTouch();
      }
    });
  }

  /**
   * The number is sent together with the flag, so any unsaved text in the field is committed when
   * the switch is toggled.
   */
  CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
      Log.d(TAG, "remoteoffice_switch(), isChecked changed to: " + isChecked);
      final String progress_updating_setting_off = getString(R.string.progress_setting_remoteoffice_off);
      String progress_updating_setting = progress_updating_setting_off;
      if (isChecked) {
        progress_updating_setting = getString(R.string.progress_setting_remoteoffice_on);
      }

      // Both values go into the cache before the task starts, because the write task is given only
      // the service name and sends whatever the cache holds.
      BroadworksSettings.getInstance().setIsActive("Remote Office", isChecked);
      EditText phoneNumber = findViewById(R.id.settings_remoteoffice_fragment_phonenumber);
      BroadworksSettings.getInstance().setAttribute("Remote Office", "remoteOfficeNumber", phoneNumber.getText().toString());

      // Indeterminate dialog; onPostExecute below dismisses it and clears the shared field.
      mProgressDialog = ProgressDialog.show(mContext, null, progress_updating_setting, true);
      new XSIActionsWriteSettingsTask() {
        @Override
        protected void onPostExecute(String result) {
          super.onPostExecute(result);
          mProgressDialog.dismiss();
          mProgressDialog = null;
          // A null result means the write succeeded and the views already match; otherwise the
          // message is shown.
          if (result != null) {
            Log.d(TAG, "error changing remoteoffice active: " + result);
            View container_view = findViewById(android.R.id.content);
            if (container_view != null) {
              Snackbar.make(container_view, result, Snackbar.LENGTH_LONG).show();
            }
            // Reloading from the server puts the switch and number back to the values actually
            // stored there after a failed write.
            refresh();
          }
        }
      }.execute("Remote Office");
    }
  };

  @Override
  void refresh() {
    mProgressDialog = ProgressDialog.show(this, null, getString(R.string.refreshing), true);
    new XSIActionsGetTask() {
      @Override
      protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);
        mProgressDialog.dismiss();
        mProgressDialog = null;
        updateViewValues();
      }
    }.execute("Remote Office");
  }

  /**
   * Shared by refresh to copy the cached number and active flag back into the views.
   */
  private void updateViewValues() {
    JSONObject settings = BroadworksSettings.getInstance().getSettingsFromCacheFor("Remote Office");

    EditText phoneNumber = findViewById(R.id.settings_remoteoffice_fragment_phonenumber);
    if (phoneNumber != null) {
      String current_setting = BroadworksSettings.getInstance().getBadgerFishValueIn(settings, "remoteOfficeNumber");
      phoneNumber.setText(current_setting);
    }

    Switch remoteOfficeOnOffSwitch = findViewById(R.id.settings_remoteoffice_fragment_switch);
    if (remoteOfficeOnOffSwitch != null) {
      // Detached during setChecked so restoring the server value does not start another write;
      // reattached right after.
      remoteOfficeOnOffSwitch.setOnCheckedChangeListener(null);
      boolean current_setting = BroadworksSettings.getInstance().getBadgerFishBooleanIn(settings, "active", false);
      remoteOfficeOnOffSwitch.setChecked(current_setting);
      remoteOfficeOnOffSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
    }
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
      if (keyCode == KeyEvent.KEYCODE_ENTER) {
        // This listener is registered only on the number field, so the cast holds for the views
        // wired up in this class.
        EditText phoneNumber = (EditText) v;
        Log.d(TAG, "onKey(), ACTION_DOWN, KEYCODE_ENTER on " + phoneNumber.getText());

        BroadworksSettings.getInstance().setAttribute("Remote Office", "remoteOfficeNumber", phoneNumber.getText().toString());

        mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_setting_remoteoffice_number), true);
        new XSIActionsWriteSettingsTask() {
          @Override
          protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
            mProgressDialog = null;
            if (result != null) {
              Log.d(TAG, "error changing remoteoffice number: " + result);
              View container_view = findViewById(android.R.id.content);
              if (container_view != null) {
                Snackbar.make(container_view, result, Snackbar.LENGTH_LONG).show();
              }
              refresh();
            }
          }
        }.execute("Remote Office");

        return true;
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
  }
}
