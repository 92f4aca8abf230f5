/*
 * Shows the "Simultaneous Ring Personal" service: an active switch, an "incoming calls" switch and
 * a list of ring location addresses, with toolbar items to refresh and to add a location. State
 * lives in the BroadworksSettings.mSRP object, and update_view copies it into the views on every
 * resume and after each refresh. Switch changes write into mSRP and, only when a value actually
 * differs, send it with an XSIActionsWriteSettingsTask; a non-null result is shown in a Snackbar
 * and triggers refresh. Tapping a row or the add item opens SettingSimRingEditLocationActivity.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class SettingSimRingActivity extends CCBWActivity implements CompoundButton.OnCheckedChangeListener,
    AdapterView.OnItemSelectedListener,
    AdapterView.OnItemClickListener {

  /**
   * Copied into super.TAG before super.onCreate, so the base class sees this tag during its own
   * setup.
   */
  String TAG = "ccbw.SettingSimRingActivity";
  /**
   * Keeps the activity for ProgressDialog.show calls made from anonymous task subclasses.
   */
  Context mContext = null;

  /**
   * Rebuilt on every update_view from mSimRingLocations, or from a one-row placeholder when that
   * list is empty.
   */
  ArrayAdapter<String> mAdapter;

  /**
   * False until the first onItemSelected call, which is swallowed so the selection made when the
   * view is first laid out does not trigger a write.
   */
  boolean mSpinnerIsInitialized = false;
  boolean mSwitchIsInitialized = false;

  /**
   * Addresses of the ring locations as displayed; onCheckedChanged also checks it to refuse
   * activation when no location exists.
   */
  ArrayList<String> mSimRingLocations = null;
  List<String> pendingLocations = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.TAG = TAG;
    super.onCreate(savedInstanceState);
    mContext = this;
    Log.d(TAG, "onCreate()");
    setContentView(R.layout.setting_simring);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.service_simultaneous_ring_personal);

    TextView copyright_notice = findViewById(R.id.account_copyright_notice);
    if (copyright_notice != null) {
      Preferences preferences = Preferences.getInstance();
      copyright_notice.setText(preferences.getAppName());
    }

    Switch isActiveSwitch = findViewById(R.id.settings_srp_isActive_switch);
    if (isActiveSwitch != null) {
      isActiveSwitch.setOnCheckedChangeListener(this);
    }

    Switch incomingCallsSwitch = findViewById(R.id.settings_srp_incomingCalls_switch);
    if (incomingCallsSwitch != null) {
      incomingCallsSwitch.setOnCheckedChangeListener(this);
    }

    // Created here because update_view, run from onResume, clears and refills this list and needs
    // it non-null.
    mSimRingLocations = new ArrayList<>();
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume: ");
    update_view();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Both menu resources inflate into the same menu, giving the refresh and add items handled
    // below.
    getMenuInflater().inflate(R.menu.refresh, menu);
    getMenuInflater().inflate(R.menu.add, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == R.id.action_refresh) {
      Log.d(TAG, "onOptionsItemSelected, refresh");
      refresh();
      return true;
    }

    if (item.getItemId() == R.id.action_add) {
      Log.d(TAG, "onOptionsItemSelected, add");
      // No "BroadWorksSRPLocation" extra is set here, unlike onItemClick, which passes the tapped
      // row position.
      Intent intent = new Intent(this, SettingSimRingEditLocationActivity.class);
      startActivity(intent);
      return true;
    }

    Log.d(TAG, "onOptionsItemSelected: item.getItemId(): " + item.getItemId());
    return super.onOptionsItemSelected(item);
  }

  /**
   * Redraws all views from mSRP; called from onResume and after each refresh completes.
   */
  void update_view() {
    Switch isActiveSwitch = findViewById(R.id.settings_srp_isActive_switch);
    if (isActiveSwitch != null) {
      // Listener removed while setChecked runs so copying mSRP into the switch is not taken as a
      // user change to write back.
      isActiveSwitch.setOnCheckedChangeListener(null);
      isActiveSwitch.setChecked(BroadworksSettings.getInstance().mSRP.active);
      isActiveSwitch.setOnCheckedChangeListener(this);
    }

    Switch incomingCallsSwitch = findViewById(R.id.settings_srp_incomingCalls_switch);
    if (incomingCallsSwitch != null) {
      incomingCallsSwitch.setOnCheckedChangeListener(null);
      // The switch is on only for the exact string "Do not Ring if on a Call"; any other value,
      // such as "Ring for all Incoming Calls", shows it off.
      incomingCallsSwitch.setChecked(BroadworksSettings.getInstance().mSRP.incomingCalls.equals("Do not Ring if on a Call"));
      incomingCallsSwitch.setOnCheckedChangeListener(this);
    }

    // Cleared first so repeated resumes do not append the same addresses again.
    mSimRingLocations.clear();
    if ((BroadworksSettings.getInstance().mSRP != null) && (BroadworksSettings.getInstance().mSRP.simRingLocations != null)) {
      for (int i = 0; i < BroadworksSettings.getInstance().mSRP.simRingLocations.size(); i++) {
        mSimRingLocations.add(BroadworksSettings.getInstance().mSRP.simRingLocations.get(i).address);
      }
    }

    if (mSimRingLocations.size() > 0) {
      mAdapter = new ArrayAdapter<>(this,
          android.R.layout.simple_list_item_1,
          mSimRingLocations
      );
    }
    else {
      // With no locations the list shows a single message row using its own layout instead of an
      // empty list.
      String[] emptyList = {getString(R.string.settings_srp_numberlist_empty)};
      mAdapter = new ArrayAdapter<>(this,
          R.layout.setting_simring_emptynumber_row,
          emptyList
      );
    }

    ListView listView = findViewById(R.id.settings_srp_numberlist);
    if (listView != null) {
      listView.setAdapter(mAdapter);
      listView.setOnItemClickListener(this);
    }
  }

  @Override
  void refresh() {
    // Runs the base refresh first, then reloads this service and redraws through update_view when
    // the task finishes.
    super.refresh();
    mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.refreshing), true);
    new XSIActionsGetTask() {
      @Override
      protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);
        // Guarded dismiss, since the dialog field is shared and another completed task may already
        // have cleared it.
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
          mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        update_view();
      }
    }.execute("Simultaneous Ring Personal");
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Log.d(TAG, "Listview, onItemClick: " + position);
    Intent intent = new Intent(this, SettingSimRingEditLocationActivity.class);
    intent.putExtra("BroadWorksSRPLocation", position);
    startActivity(intent);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    boolean updated = false;
    if (buttonView.getId() == R.id.settings_srp_incomingCalls_switch) {
      Log.d(TAG, "onCheckedChanged(), incomingCalls for Simultaneous Ring Personal changed to: " + isChecked);
      String incomingCalls;
      if (isChecked) {
        incomingCalls = "Do not Ring if on a Call";
      }
      else {
        incomingCalls = "Ring for all Incoming Calls";
      }
      // Comparing with the stored value skips the write when the switch merely reflects what mSRP
      // already holds.
      if (!incomingCalls.equals(BroadworksSettings.getInstance().mSRP.incomingCalls)) {
        BroadworksSettings.getInstance().mSRP.incomingCalls = incomingCalls;
        updated = true;
      }
    }
    else if (buttonView.getId() == R.id.settings_srp_isActive_switch) {
      // Activating with no ring locations is refused: mSRP.active stays unchanged, nothing is
      // sent, and only a Snackbar explains why.
      if (isChecked && (mSimRingLocations == null || mSimRingLocations.size() == 0)) {
        Log.d(TAG, "onCheckedChanged(), trying to activate fSimultaneous Ring Personal but no numbers are defined.");
        View container_view = findViewById(android.R.id.content);
        if (container_view != null) {
          Snackbar.make(container_view, R.string.error_this_service_requires_a_number, Snackbar.LENGTH_LONG).show();
        }
      }
      else {
        if (isChecked != BroadworksSettings.getInstance().mSRP.active) {
          BroadworksSettings.getInstance().mSRP.active = isChecked;
          updated = true;
        }
        Log.d(TAG, "onCheckedChanged(), isActive for Simultaneous Ring Personal changed to: " + isChecked);
      }
    }
    String progress_updating_srp = getString(R.string.progress_updating_srp);
    if (updated) {
      mProgressDialog = ProgressDialog.show(SettingSimRingActivity.this, null, progress_updating_srp, true);
      new XSIActionsWriteSettingsTask() {
        @Override
        protected void onPostExecute(String result) {
          super.onPostExecute(result);
          if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
          }
          mProgressDialog = null;
          // On failure refresh reloads the service, so the switches return to the values stored on
          // the server.
          if (result != null) {
            Log.d(TAG, "error changing srp: " + result);
            View container_view = findViewById(android.R.id.content);
            if (container_view != null) {
              Snackbar.make(container_view, result, Snackbar.LENGTH_LONG).show();
            }
            refresh();
          }
        }
      }.execute("Simultaneous Ring Personal");
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // The first call only flips mSpinnerIsInitialized; later calls map position 0 to "Do not Ring
    // if on a Call" and position 1 to "Ring for all Incoming Calls", e.g. position 1 stores the
    // latter in mSRP and sends it.
    if (mSpinnerIsInitialized) {
      String[] incomingCalls = {"Do not Ring if on a Call", "Ring for all Incoming Calls"};
      Log.d(TAG, "onItemSelected(), position: " + position + ", " + incomingCalls[position]);
      if (position < 2) {
        BroadworksSettings.getInstance().mSRP.incomingCalls = incomingCalls[position];
        mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_updating_srp), true);
        new XSIActionsWriteSettingsTask() {
          @Override
          protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
              mProgressDialog.dismiss();
            }
            mProgressDialog = null;
            if (result != null) {
              Log.d(TAG, "error changing srp incoming calls: " + result);
              View container_view = findViewById(android.R.id.content);
              if (container_view != null) {
                Snackbar.make(container_view, result, Snackbar.LENGTH_LONG).show();
              }
              // Reloading after an error puts mSRP and the views back in line with the server.
              refresh();
            }
          }
        }.execute("Simultaneous Ring Personal");
      }
    }
    else {
      mSpinnerIsInitialized = true;
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    Log.d(TAG, "onNothingSelected()");
  }
}
