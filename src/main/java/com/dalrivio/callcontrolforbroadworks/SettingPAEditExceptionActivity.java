/*
 * Adds or edits one Personal Assistant exclusion number held in the shared exclusion list of the
 * BroadworksSettings singleton. onCreate reads a list index from the intent extras; if it names an
 * existing entry, the screen enters edit mode and works on a copy of that entry, otherwise it
 * starts from a new empty entry. Saving reads the edit boxes into mExclusion and runs an update
 * task (edit mode) or an add task, and deleting runs a delete task. Each task's callback dismisses
 * the shared mProgressDialog and treats a null result as success. On success the callback changes
 * the shared list; on failure it shows a Snackbar, and in edit mode it calls refresh to reload the
 * entry from the server.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

//
// Add/Edit exclusion, XSI call control: PA Screening, Exceptions
//
public class SettingPAEditExceptionActivity extends CCBWActivity
        implements View.OnKeyListener {
    /**
     * Intent extra key for the int list index of the entry to edit; getInt returns 0 when the key
     * is absent, so extras without it select the first entry.
     */
    public static final String kBroadWorksPAExclusion = "BroadWorksPAExclusion";

    // Debugging
    String TAG = "ccbw.SettingPAEditExceptionActivity";
    Context mContext = null;

    // PA exclusion currently being updated
    int mExclusionIndex = 0;
    /**
     * Set by save() and read in the success callbacks: true for the Save menu item, false for a
     * save triggered by the Enter key, so the screen stays open.
     */
    boolean mFinishWhenDone = false;

    // Edit mode
    boolean editMode = false;

    // BroadWorksPersonalAssistantExclusionNumberEntry
    BroadWorksPersonalAssistantExclusionNumberEntry mExclusion = null;

    /**
     * Picks edit or add mode from the extras and the current list contents, sets the header texts
     * to match, then fills the edit boxes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the base class already holds this activity's tag when
        // its own onCreate runs.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_pa_exception);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Find exclusion if editing
        Bundle extras = getIntent().getExtras();
        // Without extras the screen always opens in add mode.
        if (extras != null) {
            // Get the item that was clicked and edit the exclusion
            mExclusionIndex = extras.getInt(kBroadWorksPAExclusion);

            // The list or its inner list may be null before settings are loaded; either case falls
            // through to add mode.
            if (BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList != null) {
                if (BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList.exclusionNumberList != null) {
                    // Check this exclusion exists, so we behave defensively
                    if (mExclusionIndex < BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList.exclusionNumberList.size()) {
                        BroadWorksPersonalAssistantExclusionNumberEntry stored = BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList.exclusionNumberList.get(mExclusionIndex);
                        // Edits go to a copy, so the list keeps the saved values until a save succeeds
                        mExclusion = new BroadWorksPersonalAssistantExclusionNumberEntry(stored.number, stored.description);
                        // editMode is set only when the index is inside the list, so an
                        // out-of-range index silently gives add mode.
                        editMode = true;
                    }
                }
            }
        }

        // If not editing, then create a placeholder object for when the user hits "Save"
        if (mExclusion == null) {
            mExclusion = new BroadWorksPersonalAssistantExclusionNumberEntry();
        }

        actionBar.setTitle(R.string.settings_pa_exclusion);

        TextView tv = findViewById(R.id.account_copyright_notice);
        if (tv != null) {
            tv.setText(Preferences.getInstance().getAppName());
        }

        // Set the header
        TextView header = findViewById(R.id.settings_pa_edit_exclusion_header);
        TextView description = findViewById(R.id.description_for_edit_pa_exception);
        // Header and description are updated only when both views exist in the layout.
        if ((header != null) && (description != null)) {
            if (editMode) {
                header.setText(R.string.settings_pa_edit_exclusion_header);
                description.setText(R.string.description_for_edit_personal_assistant_exclusion);
            } else {
                header.setText(R.string.settings_pa_add_exclusion_header);
                description.setText(R.string.description_for_add_personal_assistant_exclusion);
            }
        }

        // Must run after mExclusion is non-null, since update_view reads its fields.
        update_view();
    }

    /**
     * In edit mode every resume reloads settings from the server, and the callback rewrites the
     * edit boxes, replacing text the user had typed but not saved.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");

        super.onResume();

        if (editMode) {
            refresh();
        }
    }

    //
    // Create the options menu
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        if (editMode) {
            // Delete is offered only in edit mode, because in add mode nothing exists on the
            // server yet.
            getMenuInflater().inflate(R.menu.delete, menu);
        }
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    //
    // Handles option selection
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saves or deletes the exclusion based on which option the user selected
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            Log.d(TAG, "onOptionsItemSelected, save, number: " + mExclusion.number);
            Log.d(TAG, "onOptionsItemSelected, save, description: " + mExclusion.description);

            // Passing true makes a successful save close the screen.
            save(true); // save first and then finish
        } else if (id == R.id.action_delete) {
            Log.d(TAG, "onOptionsItemSelected, delete, number: " + mExclusion.number);
            Log.d(TAG, "onOptionsItemSelected, delete, description: " + mExclusion.description);

            delete();
        } else {
            Log.d(TAG, "onOptionsItemSelected: " + "item.getItemId(): " + item.getItemId());
            Log.d(TAG, "onOptionsItemSelected: " + "item: " + item.toString());
        }

        // Every item, including Save and Delete, is also passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies mExclusion into the two edit boxes and attaches this activity as their key listener.
     */
    void update_view() {
        Log.d(TAG, "update_view()");

        EditText number = findViewById(R.id.settings_anywhere_location_number);
        if (number != null) {
            number.setText(mExclusion.number);
            number.setOnKeyListener(this);

            if (editMode) {
                // In edit mode only the description can change; the number box is disabled and
                // nothing here enables it again.
                number.setEnabled(false);
            }
        }

        EditText description = findViewById(R.id.settings_anywhere_location_description);
        if (description != null) {
            // A null description is shown as an empty box.
            if (mExclusion.description != null) {
                description.setText(mExclusion.description);
            } else {
                description.setText("");
            }
            description.setOnKeyListener(this);
        }
    }

    /**
     * Shows a progress dialog, fetches the Personal Assistant settings, then recopies the entry at
     * mExclusionIndex and redraws the boxes.
     */
    @Override
    void refresh() {
        super.refresh();

        // mProgressDialog is the one field that every task callback in this class dismisses and
        // clears.
        mProgressDialog = ProgressDialog.show(mContext,
                null,
                getString(R.string.refreshing),
                true);

        // Refresh settings
        new XSIActionsGetTask() {
            @Override
            protected void onPostExecute(final String result) {
                super.onPostExecute(result);
                // The dialog may already be gone, so it is dismissed only if it is still showing.
                if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;

                // mExclusion is copied again from the list entry, which only a successful save replaces.
                if (editMode
                        && (BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList != null)
                        && (BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList.exclusionNumberList != null)
                        && (mExclusionIndex < BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList.exclusionNumberList.size())) {
                    // If the list shrank and the index is out of range, mExclusion keeps its
                    // current values and update_view shows those instead.
                    BroadWorksPersonalAssistantExclusionNumberEntry stored = BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList.exclusionNumberList.get(mExclusionIndex);
                    mExclusion = new BroadWorksPersonalAssistantExclusionNumberEntry(stored.number, stored.description);
                }
                update_view();
            }
        }.execute("Personal Assistant");
    }

    /**
     * Deletes the entry on the server by its number; a null result means success and any other
     * result is the error text shown to the user.
     */
    void delete() {
        // Let user know something is going on...
        mProgressDialog = ProgressDialog.show(this,
                null,
                getString(R.string.progress_delete_pa_exclusion),
                true);

        new XSIActionsDeletePAExclusionTask() {
            @Override
            protected void onPostExecute(final String result) {
                super.onPostExecute(result);
                if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;

                // On failure the shared list is left untouched and refresh reloads it from the
                // server.
                if (result != null) {
                    // Report error deleting exclusion
                    Log.d(TAG, "error deleting exclusion: " + result);

                    // Show a popup with the error
                    View rootView = findViewById(android.R.id.content);
                    if (rootView != null) {
                        Snackbar.make(rootView, result, Snackbar.LENGTH_LONG).show();
                    }

                    // Restore previous settings
                    refresh();
                } else {
                    // Successfully deleted exclusion
                    BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.remove(mExclusionIndex);

                    // Success removes the entry at mExclusionIndex from the shared list before
                    // closing, so the caller's list no longer contains it.
                    finish();
                }
            }
        }.execute(mExclusion.number);
    }

    //
    // Hide soft keyboard
    //
    private void hideSoftKeyBoard() {
        // The keyboard is hidden only when an input method is currently accepting text.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Reads both edit boxes into mExclusion, which overrides values stored earlier by onKey, then
     * checks that the number is not empty and starts the update or add task.
     */
    void save(final boolean finish_when_done) {
        mFinishWhenDone = finish_when_done;

        // Hide the soft keyboard
        hideSoftKeyBoard();

        // Save updated settings from the edit boxes
        final EditText number = findViewById(R.id.settings_anywhere_location_number);

        if (number != null) {
            mExclusion.number = number.getText().toString();
        }

        final EditText description = findViewById(R.id.settings_anywhere_location_description);

        if (description != null) {
            mExclusion.description = description.getText().toString();
        }

        Log.d(TAG, "save(), phoneNumber: " + mExclusion.number);
        Log.d(TAG, "save(), description: " + mExclusion.description);

        // An empty number sends nothing to the server and shows the number-needed Snackbar
        // instead.
        if ((mExclusion.number != null) && (mExclusion.number.length() > 0)) {
            if (editMode) {
                // Let user know something is going on...
                mProgressDialog = ProgressDialog.show(this,
                        null,
                        getString(R.string.progress_save_pa_exclusion),
                        true);

                // The update callback reports failure through the Snackbar and reloads; on success
                // it replaces the list entry with a new copy, so later edits to mExclusion do not
                // change the list until the next successful save.
                new XSIActionsUpdatePAExclusionTask() {
                    @Override
                    protected void onPostExecute(final String result) {
                        super.onPostExecute(result);
                        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                            mProgressDialog.dismiss();
                        }
                        mProgressDialog = null;

                        if (result != null) {
                            // Report error saving exclusion
                            Log.d(TAG, "error saving exclusion: " + result);

                            // Show a popup with the error
                            View rootView = findViewById(android.R.id.content);
                            if (rootView != null) {
                                Snackbar.make(rootView, result, Snackbar.LENGTH_LONG).show();
                            }

                            // Restore previous settings
                            if (editMode) {
                                refresh();
                            }
                        } else {
                            // Successfully updated exclusion
                            BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.set(mExclusionIndex, new BroadWorksPersonalAssistantExclusionNumberEntry(mExclusion.number, mExclusion.description));

                            // An Enter-key save leaves the screen open after a successful update.
                            if (mFinishWhenDone) {
                                finish();
                            }
                        }
                    }
                }.execute(mExclusion);
            } else {
                // Let user know something is going on...
                mProgressDialog = ProgressDialog.show(this,
                        null,
                        getString(R.string.progress_save_pa_exclusion),
                        true);

                // The add callback appends the mExclusion object itself, so after success the list
                // entry and mExclusion are the same object.
                new XSIActionsAddPAExclusionTask() {
                    @Override
                    protected void onPostExecute(final String result) {
                        super.onPostExecute(result);
                        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                            mProgressDialog.dismiss();
                        }
                        mProgressDialog = null;

                        // A failed add keeps the typed values in the boxes and makes no refresh
                        // call, so the user can correct them and save again.
                        if (result != null) {
                            // Report error adding exclusion
                            Log.d(TAG, "error adding exclusion: " + result);

                            // Show a popup with the error
                            View rootView = findViewById(android.R.id.content);
                            if (rootView != null) {
                                Snackbar.make(rootView, result, Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            // Successfully added exclusion
                            BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.add(mExclusion);

                            // The add mode only reaches here through the Save menu item, because
                            // onKey saves only in edit mode.
                            if (mFinishWhenDone) {
                                finish();
                            }
                        }
                    }
                }.execute(mExclusion);
            }
        } else {
            // Show a popup with the error
            View rootView = findViewById(android.R.id.content);
            // This branch is reached only when the number box was empty or the number was null.
            if (rootView != null) {
                Snackbar.make(rootView, getString(R.string.error_anywhere_number_needed), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    //
    // When enter is pressed on the number or description edit boxes
    //
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter is handled and consumed, so the key-up and all other keys
        // pass on.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            final EditText editText = (EditText) v;

            Log.d(TAG, "onKey(), ACTION_DOWN, KEYCODE_ENTER on " + editText.getText());

            // The view's id decides which field of mExclusion takes the text.
            if (editText.getId() == R.id.settings_anywhere_location_number) {
                mExclusion.number = editText.getText().toString();
            } else if (editText.getId() == R.id.settings_anywhere_location_description) {
                mExclusion.description = editText.getText().toString();
            }

            // In add mode Enter only stores the text; the server is contacted only through the
            // Save menu item.
            if (editMode) {
                // When editing an exclusion, enter on the edit boxes does not dismiss the dialog
                save(false);
            }
            return true;
        }
        return false;    // Let the event go to the next receiver.
    }
}
