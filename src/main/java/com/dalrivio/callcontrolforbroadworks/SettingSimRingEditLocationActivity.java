/*
 * Edits one simultaneous-ring personal location, which is a number plus an answer-confirmation
 * flag. It either edits an existing entry of the shared BroadworksSettings simRingLocations list,
 * picked by an index in the intent extras, or appends a new entry on save. onCreate picks the mode
 * and copies the entry into mNumber and mAnswerConfirmationRequired, which update_view then shows.
 * The Save menu item, the switch and the Enter key all feed those fields and call save. save
 * changes the shared list first and then writes the whole service with
 * XSIActionsWriteSettingsTask; success closes the screen, while failure shows the message and
 * calls refresh, which reloads the service and redraws.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

public class SettingSimRingEditLocationActivity extends CCBWActivity
implements CompoundButton.OnCheckedChangeListener, View.OnKeyListener {

    String TAG = "ccbw.SettingSimRingEditLocationActivity";

    Context mContext = null;

    public final static String kBroadWorksSRPLocation = "BroadWorksSRPLocation";

    String mNumber = null;
    /**
     * Position of the edited entry in simRingLocations. It stays 0 when no extras arrive, and the
     * delete path moves it past the end for a while.
     */
    int mLocationIndex = 0;
    boolean mAnswerConfirmationRequired = false;
    /**
     * True only when the passed index named an existing entry. It decides whether save replaces or
     * appends, whether Delete is offered, and whether switch and Enter changes save at once.
     */
    boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the superclass field already holds this screen's tag while
        // that call runs.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);

        mContext = this;

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_simring_number);

        ActionBar a = getSupportActionBar();
        a.setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        if ( b != null ) {
            mLocationIndex = b.getInt(kBroadWorksSRPLocation);
            // A missing list, or an index at or beyond the list size, leaves editMode false, so
            // the screen creates a new entry instead; for example, index 3 with two entries leads
            // to an append.
            if ( (BroadworksSettings.getInstance().mSRP.simRingLocations != null)
            && (mLocationIndex < BroadworksSettings.getInstance().mSRP.simRingLocations.size()) ) {
                BroadWorksSRPLocation location = BroadworksSettings.getInstance().mSRP.simRingLocations.get(mLocationIndex);
                // A null entry still counts as edit mode, with the fields left at null and false.
                if ( location != null ) {
                    mAnswerConfirmationRequired = location.answerConfirmationRequired;
                    mNumber = location.address;
                }
                editMode = true;
            }
        }

        TextView v2 = (TextView) findViewById(R.id.account_copyright_notice);
        if (v2 != null) {
            v2.setText(Preferences.getInstance().getAppName());
        }

        Switch s = (Switch) findViewById(R.id.settings_srp_answerConfirmationRequired_switch);
        if (s != null) {
            s.setOnCheckedChangeListener(this);
        }

        EditText e = (EditText) findViewById(R.id.settings_srp_number);
        if (e != null) {
            e.setOnKeyListener(this);
        }

        TextView header = (TextView) findViewById(R.id.settings_srp_number_header);
        TextView description = (TextView) findViewById(R.id.settings_srp_number_description);
        if ( (header != null) && (description != null) ) {
            if ( editMode ) {
                header.setText(R.string.settings_srp_edit_number_header);
                description.setText(R.string.description_for_edit_simultaneous_ring_personal_number);
            } else {
                header.setText(R.string.settings_srp_new_number_header);
                description.setText(R.string.description_for_new_simultaneous_ring_personal_number);
            }
        }

        update_view();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Delete is offered only for an entry that already exists; Save is always shown.
        if ( editMode )
            getMenuInflater().inflate(R.menu.delete, menu);

        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        if ( item.getItemId() == R.id.action_save ) {

            // The typed text is read here and in onKey, so save sees the latest number.
            EditText e = (EditText) findViewById(R.id.settings_srp_number);
            if (e != null) {
                mNumber = e.getText().toString();
            }

            Log.d(TAG, "onOptionsItemSelected, save, mNumber: " + mNumber);

            save();
        }
        else
        if ( item.getItemId() == R.id.action_delete ) {

            Log.d(TAG, "onOptionsItemSelected, delete");

            int deletedIndex = mLocationIndex;
            // The entry leaves the shared list before anything is written, so the list that save
            // sends no longer contains it.
            BroadworksSettings.getInstance().mSRP.simRingLocations.remove(mLocationIndex);

            // point past the end so save() does not write the removed entry over the next one
            mLocationIndex = BroadworksSettings.getInstance().mSRP.simRingLocations.size();

            // save writes only when mNumber, still the deleted entry's number, is non-empty;
            // because the index now equals the list size, its replace branch is skipped.
            save();

            // the reload after a failed write restores the full list, so the index must match it
            if ( (mNumber != null) && (mNumber.length() > 0) )
                mLocationIndex = deletedIndex;
        }
        else {
            Log.d(TAG, "onOptionsItemSelected: item.getItemId(): " + item.getItemId());
        }

        return super.onOptionsItemSelected(item);
    }

    void update_view() {

        // The listener is detached while the switch is set, so the programmatic change never
        // reaches onCheckedChanged and never triggers a save.
        Switch s = (Switch) findViewById(R.id.settings_srp_answerConfirmationRequired_switch);
        if (s != null) {
            s.setOnCheckedChangeListener(null);
            s.setChecked(mAnswerConfirmationRequired);
            s.setOnCheckedChangeListener(this);
        }

        EditText e = (EditText) findViewById(R.id.settings_srp_number);
        if (e != null) {
            e.setText(mNumber);
        }
    }

    @Override
    void refresh() {

        super.refresh();

        // The blocking dialog stays up until the reload finishes, and update_view then redraws
        // from mNumber and mAnswerConfirmationRequired.
        mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.refreshing), true);

        // reload the settings for this service
        new XSIActionsGetTask() {
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor("+mService+"): " + result);

                if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;

                update_view();
            }
        }.execute("Simultaneous Ring Personal");
    }

    void save() {

        // A null or empty number is refused with a snackbar, and nothing in the list is changed or
        // written.
        if ( (mNumber != null) && (mNumber.length() > 0) ) {
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_updating_srp), true);

            BroadWorksSRPLocation location = new BroadWorksSRPLocation(mAnswerConfirmationRequired, mNumber);

            // Edit mode replaces the entry in place only while the index lies inside the list, so
            // after a delete (index equal to size) nothing is replaced; new mode appends.
            if ( editMode ) {
                if ( BroadworksSettings.getInstance().mSRP.simRingLocations.size() > mLocationIndex ) {
                    BroadworksSettings.getInstance().mSRP.simRingLocations.set(mLocationIndex, location);
                }
            } else {
                BroadworksSettings.getInstance().mSRP.simRingLocations.add(location);
            }

            // show error if anything wrong happens
            new XSIActionsWriteSettingsTask() {
                protected void onPostExecute(String result) {

                    super.onPostExecute(result);

                    if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    mProgressDialog = null;

                    if (result != null) {
                        Log.d(TAG, "error changing srp: " + result);

                        View v = findViewById(android.R.id.content);
                        if (v != null) {
                            Snackbar.make(v, result, Snackbar.LENGTH_LONG)
                                    .show();
                        }

                        // After a failed write the screen stays open and refresh reloads the
                        // service settings.
                        refresh();
                    } else {
                        // A successful write ends the screen, so in edit mode a switch change or
                        // Enter also closes it.
                        finish();
                    }
                }
            }.execute("Simultaneous Ring Personal");
        } else {

            View v = findViewById(android.R.id.content);
            if (v != null) {
                Snackbar.make(v, getString(R.string.error_srp_number_needed), Snackbar.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        Log.d(TAG, "onCheckedChanged(), mAnswerConfirmationRequired for "+ mNumber + " changed to: " + isChecked);

        // In new mode the value is only held until the user picks Save.
        mAnswerConfirmationRequired = isChecked;

        if ( editMode )
            save();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {

            // This listener is set only on the number field in onCreate, so the cast holds.
            EditText e = (EditText) v;
            Log.d(TAG, "onKey(), ACTION_DOWN, KEYCODE_ENTER on "+e.getText());

            mNumber = e.getText().toString();

            // Only edit mode saves on Enter; a new entry waits for the Save menu item.
            if ( editMode )
                save();

            // Returning true consumes Enter so the field does not handle it too; every other key
            // returns false and goes through normal handling.
            return true;
        }

        return false;
    }
}
