/*
 * Shows and edits four call forwarding services (Always, Busy, No Answer, Not Reachable), each
 * with a forward-to number, an on/off switch and, for No Answer, a ring count spinner. Values are
 * read from the cache in BroadworksSettings to fill the views; refresh reloads them from the
 * server with XSIActionsGetTask and then redraws. Each user edit first stores the new value in
 * BroadworksSettings, then runs an XSIActionsWriteSettingsTask behind a progress dialog. On a
 * write error, the task's message is shown in a Snackbar and that service is reloaded. The
 * inherited mProgressDialog is the one dialog shared by every task.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

/**
 * The activity is the listener for every field, switch and spinner in the layout, so each handler
 * works out which service an event belongs to by comparing the view id with the four known ids.
 */
public class SettingCallForwardingActivity extends CCBWActivity implements View.OnKeyListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
    String TAG = "ccbw.SettingCallForwardingActivity";
    /**
     * Set to this activity in onCreate; used as the owner of progress dialogs shown from listeners
     * and task callbacks.
     */
    Context mContext = null;
    /**
     * Starts false and is set true by the first onItemSelected call; nothing here sets it back to
     * false.
     */
    boolean mSpinnerIsInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tag is copied to the base class before super.onCreate runs, so logging in the base
        // class during creation already uses this activity's tag.
        super.TAG = this.TAG;
        super.onCreate(savedInstanceState);
        mContext = this;

        Log.d(TAG, "onCreate()");
        setContentView(R.layout.setting_callforwarding);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_callforwarding);

        TextView tv = findViewById(R.id.account_copyright_notice);
        if (tv != null) {
            // The notice view, when the layout has one, shows the application name from
            // Preferences.
            tv.setText(Preferences.getInstance().getAppName());
        }

        // Used to keep keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume()");
        // Draws from the cached settings only; no server request is made here, so what shows is
        // whatever BroadworksSettings last held.
        update_view();
    }

    /**
     * Reloads a single service from the server, but only if it is assigned; otherwise nothing
     * happens and no callback runs.
     */
    void refresh(String service) {
        Log.d(TAG, "refresh("+service+")");
        if (BroadworksSettings.getInstance().isAssigned(service)) {
            new XSIActionsGetTask() {
                @Override
                protected void onPostExecute(String ret) {
                    super.onPostExecute(ret);
                    Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + ret);
                    if (SettingCallForwardingActivity.this.mProgressDialog != null && SettingCallForwardingActivity.this.mProgressDialog.isShowing()) {
                        SettingCallForwardingActivity.this.mProgressDialog.dismiss();
                    }
                    // Cleared so later callbacks and handlers see no dialog to dismiss.
                    SettingCallForwardingActivity.this.mProgressDialog = null;

                    // Redraws all four sections, not only the one just reloaded, so each finished
                    // task repaints the whole screen from the cache.
                    SettingCallForwardingActivity.this.update_view();
                }
            }.execute(service);
        }
    }

    /**
     * Reloads every assigned call forwarding service, showing a single progress dialog while the
     * requests run.
     */
    @Override
    void refresh() {
        Log.d(TAG, "refresh()");
        // An older dialog is closed before the field is replaced, since after the reassignment
        // nothing could reach it to dismiss it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The dialog is shown only when at least one service is assigned; with none assigned, no
        // task starts and nothing would close it.
        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Always")
                || BroadworksSettings.getInstance().isAssigned("Call Forwarding Busy")
                || BroadworksSettings.getInstance().isAssigned("Call Forwarding No Answer")
                || BroadworksSettings.getInstance().isAssigned("Call Forwarding Not Reachable")) {
            mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.refreshing), true);
        }

        // Up to four get tasks run at once against one dialog: the first to finish dismisses it
        // and sets the field to null, and the later ones then find nothing to dismiss.
        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Always")) {
            refresh("Call Forwarding Always");
        }
        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Busy")) {
            refresh("Call Forwarding Busy");
        }
        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding No Answer")) {
            refresh("Call Forwarding No Answer");
        }
        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Not Reachable")) {
            refresh("Call Forwarding Not Reachable");
        }
    }

    /**
     * For each service, an assigned one has its number, switch and (for No Answer) spinner filled
     * from the cache, and an unassigned one has its whole section set to GONE. Nothing here makes
     * a hidden section visible again.
     */
    void update_view() {
        Log.d(TAG, "update_view()");
        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Always")) {
            JSONObject jo = BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Forwarding Always");

            EditText edit = findViewById(R.id.settings_callforwarding_always_phonenumber);
            if (edit != null) {
                // Listeners are detached around each programmatic change and attached again
                // afterwards, so filling the views is not treated as a user edit that would send a
                // write.
                edit.setOnKeyListener(null);

                String data = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, "forwardToPhoneNumber");
                edit.setText(data);

                edit.setOnKeyListener(this);
            }

            Switch sw = findViewById(R.id.settings_callforwarding_always_switch);
            if (sw != null) {
                // With the listener attached, setChecked would call onCheckedChanged and could
                // start a write for the cached value.
                sw.setOnCheckedChangeListener(null);

                boolean isActive = BroadworksSettings.getInstance().isActive("Call Forwarding Always");
                sw.setChecked(isActive);

                sw.setOnCheckedChangeListener(this);
            }
        } else {
            // An unassigned service has no settings to show, so its section is removed from the
            // layout.
            LinearLayout layout = findViewById(R.id.setting_callforwarding_always);
            if (layout != null)
                layout.setVisibility(View.GONE);
        }

        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Busy")) {
            JSONObject jo = BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Forwarding Busy");

            EditText edit = findViewById(R.id.settings_callforwarding_busy_phonenumber);
            if (edit != null) {
                edit.setOnKeyListener(null);

                String data = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, "forwardToPhoneNumber");
                edit.setText(data);

                edit.setOnKeyListener(this);
            }

            Switch sw = findViewById(R.id.settings_callforwarding_busy_switch);
            if (sw != null) {
                sw.setOnCheckedChangeListener(null);

                boolean isActive = BroadworksSettings.getInstance().isActive("Call Forwarding Busy");
                sw.setChecked(isActive);

                sw.setOnCheckedChangeListener(this);
            }
        } else {
            LinearLayout layout = findViewById(R.id.setting_callforwarding_busy);
            if (layout != null)
                layout.setVisibility(View.GONE);
        }

        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding No Answer")) {
            JSONObject jo = BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Forwarding No Answer");

            EditText edit = findViewById(R.id.settings_callforwarding_no_answer_phonenumber);
            if (edit != null) {
                edit.setOnKeyListener(null);

                String data = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, "forwardToPhoneNumber");
                edit.setText(data);

                edit.setOnKeyListener(this);
            }

            Switch sw = findViewById(R.id.settings_callforwarding_no_answer_switch);
            if (sw != null) {
                sw.setOnCheckedChangeListener(null);

                boolean isActive = BroadworksSettings.getInstance().isActive("Call Forwarding No Answer");
                sw.setChecked(isActive);

                sw.setOnCheckedChangeListener(this);
            }

            // The spinner is detached like the other views, because setSelection can report a
            // selection to the listener.
            Spinner sp = findViewById(R.id.settings_callforwarding_no_answer_spinner);
            if (sp != null) {
                sp.setOnItemSelectedListener(null);

                String data = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, "numberOfRings");
                // When numberOfRings is missing or empty, the spinner keeps its current selection.
                if (data != null &&  data.length() > 0) {
                    // A value that is not an integer makes parseInt throw NumberFormatException.
                    int newPosInt = Integer.parseInt(data);
                    // Ring counts outside 2 to 15 fall back to 2.
                    if (newPosInt < 2 || newPosInt > 15) {
                        newPosInt = 2;
                    }

                    // Position is the ring count minus 2: a count of 5 selects position 3, and the
                    // fallback of 2 selects position 0.
                    int pos = newPosInt - 2;
                    sp.setSelection(pos);
                }

                sp.setOnItemSelectedListener(this);
            }
        } else {
            LinearLayout layout = findViewById(R.id.setting_callforwarding_no_answer);
            if (layout != null)
                layout.setVisibility(View.GONE);
        }

        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Not Reachable")) {
            JSONObject jo = BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Forwarding Not Reachable");

            EditText edit = findViewById(R.id.settings_callforwarding_not_reachable_phonenumber);
            if (edit != null) {
                edit.setOnKeyListener(null);

                String data = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, "forwardToPhoneNumber");
                edit.setText(data);

                edit.setOnKeyListener(this);
            }

            Switch sw = findViewById(R.id.settings_callforwarding_not_reachable_switch);
            if (sw != null) {
                sw.setOnCheckedChangeListener(null);

                boolean isActive = BroadworksSettings.getInstance().isActive("Call Forwarding Not Reachable");
                sw.setChecked(isActive);

                sw.setOnCheckedChangeListener(this);
            }
        } else {
            LinearLayout layout = findViewById(R.id.setting_callforwarding_not_reachable);
            if (layout != null)
                layout.setVisibility(View.GONE);
        }
    }

    // begin: View.OnKeyListener Interface
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Stays false for every key except Enter pressed down, so those other keys go on to the
        // EditText as usual.
        boolean ret = false;

        // Only the down event of Enter starts a save; the matching up event is not handled here.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            EditText edit = (EditText)view;
            String service = null;

            Switch sw = null;
            // Each number field is matched to its service name; the switch lookups are not used
            // later in this method.
            if (view.getId() == R.id.settings_callforwarding_always_phonenumber) {
                sw = findViewById(R.id.settings_callforwarding_always_switch);
                service = "Call Forwarding Always";
            } else if (view.getId() == R.id.settings_callforwarding_busy_phonenumber) {
                sw = findViewById(R.id.settings_callforwarding_busy_switch);
                service = "Call Forwarding Busy";
            } else if (view.getId() == R.id.settings_callforwarding_no_answer_phonenumber) {
                sw = findViewById(R.id.settings_callforwarding_no_answer_switch);
                service = "Call Forwarding No Answer";
            } else if (view.getId() == R.id.settings_callforwarding_not_reachable_phonenumber) {
                sw = findViewById(R.id.settings_callforwarding_not_reachable_switch);
                service = "Call Forwarding Not Reachable";
            }

            // this hides soft keyboard when pressing Enter
            hideSoftKeyBoard();
            // shift focus to main window, which prevents keyboard from popping up immediately as well
            View focusView = findViewById(android.R.id.content);
            // Moving focus to the content view takes it away from the EditText.
            focusView.requestFocus();

            Log.d(TAG, "onKey(), ACTION_DOWN, KEYCODE_ENTER on " + edit.getText() + " for " + service);

            // Service is null only when the view is none of the four number fields; then nothing
            // is saved but Enter is still consumed.
            if (service != null) {
                // The new number goes into the cache before the write starts; the task itself is
                // given only the service name.
                BroadworksSettings.getInstance().setAttribute(service, "forwardToPhoneNumber", edit.getText().toString());

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // The progress message puts the translated service name into the format string.
                mProgressDialog = ProgressDialog.show(mContext, null, String.format(getString(R.string.progress_setting_callforwarding_number), Translator.getInstance().getString(service)), true);

                new XSIActionsWriteSettingsTask() {
                    @Override
                    protected void onPostExecute(String ret) {
                        super.onPostExecute(ret);

                        if (SettingCallForwardingActivity.this.mProgressDialog != null && SettingCallForwardingActivity.this.mProgressDialog.isShowing()) {
                            SettingCallForwardingActivity.this.mProgressDialog.dismiss();
                        }
                        SettingCallForwardingActivity.this.mProgressDialog = null;

                        // A null result counts as success; any other value is an error text, and
                        // that text is shown to the user.
                        if (ret != null) {
                            Log.d(TAG, "error changing callforwarding number: " + ret);
                            View v = findViewById(android.R.id.content);
                            if (v != null) {
                                Snackbar.make(v, ret, Snackbar.LENGTH_LONG).show();
                            }

                            // There was an error, reset the views
                            SettingCallForwardingActivity.this.refresh(mService);
                        }
                    }
                }.execute(service);
            }

            // The Enter press is consumed even when no service matched.
            ret = true;
        }

        return ret;
    }

    /**
     * Closes the soft keyboard for the view that has focus, if there is one.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hiding needs a window token from the focused view; with no focused view, or no input
        // being accepted, it only logs.
        if(imm.isAcceptingText() && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } else {
            Log.d(TAG, "hideSoftKeyBoard(), nothing to hide");
        }
    }
    // end: View.OnKeyListener Interface

    // begin: CompoundButton.OnCheckedChangeListener Interface
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Runs when the user flips a switch, and also when refresh or an error redraw sets a
        // switch while its listener is attached.
        EditText edit = null;
        String service = null;

        if (compoundButton.getId() == R.id.settings_callforwarding_always_switch) {
            edit = findViewById(R.id.settings_callforwarding_always_phonenumber);
            service = "Call Forwarding Always";
        } else if (compoundButton.getId() == R.id.settings_callforwarding_busy_switch) {
            edit = findViewById(R.id.settings_callforwarding_busy_phonenumber);
            service = "Call Forwarding Busy";
        } else if (compoundButton.getId() == R.id.settings_callforwarding_no_answer_switch) {
            edit = findViewById(R.id.settings_callforwarding_no_answer_phonenumber);
            service = "Call Forwarding No Answer";
        } else if (compoundButton.getId() == R.id.settings_callforwarding_not_reachable_switch) {
            edit = findViewById(R.id.settings_callforwarding_not_reachable_phonenumber);
            service = "Call Forwarding Not Reachable";
        }

        // Acts only when the switch disagrees with the cached active state, so a switch set to the
        // value already stored does not start a write.
        if (isChecked != BroadworksSettings.getInstance().isActive(service)) {
            String number = edit.getText().toString();

            // A service cannot be turned on or off without a forward-to number; with an empty
            // field, nothing is written.
            if (number != null && !number.isEmpty()) {
                Log.d(TAG, "onCheckedChanged(), isActive for " + service + " changed to: " + isChecked + ". number is: " + number);

                // The off message is the default and is replaced by the on message when the switch
                // was turned on.
                String message = String.format(getString(R.string.progress_setting_callforwarding_off), Translator.getInstance().getString(service));
                if (isChecked) {
                    message = String.format(getString(R.string.progress_setting_callforwarding_on), Translator.getInstance().getString(service));
                }

                // Both the active flag and the number now showing in the field are stored in the
                // cache before the write task starts.
                BroadworksSettings.getInstance().setIsActive(service, isChecked);
                BroadworksSettings.getInstance().setAttribute(service, "forwardToPhoneNumber", edit.getText().toString());

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // This is the same activity that mContext refers to.
                mProgressDialog = ProgressDialog.show(this, null, message, true);

                new XSIActionsWriteSettingsTask() {
                    @Override
                    protected void onPostExecute(String ret) {
                        super.onPostExecute(ret);

                        if (SettingCallForwardingActivity.this.mProgressDialog != null && SettingCallForwardingActivity.this.mProgressDialog.isShowing()) {
                            SettingCallForwardingActivity.this.mProgressDialog.dismiss();
                        }
                        SettingCallForwardingActivity.this.mProgressDialog = null;

                        if (ret != null) {
                            Log.d(TAG, "error changing call forwarding: " + ret);
                            View v = findViewById(android.R.id.content);
                            if (v != null) {
                                Snackbar.make(v, ret, Snackbar.LENGTH_LONG).show();
                            }

                            // There was an error, reset the views
                            SettingCallForwardingActivity.this.refresh(mService);
                        }
                    }
                }.execute(service);
            } else {
                Log.d(TAG, "onCheckedChanged(), isActive for " + service + " changed to: " + isChecked + ", but number is: " + number);

                View v = findViewById(android.R.id.content);
                if (v != null) {
                    Snackbar.make(v, R.string.error_this_service_requires_a_number, Snackbar.LENGTH_LONG).show();
                }

                // Force an update to set the switch back to its stored state
                refresh(service);
            }
        } else {
            // Reached when the switch already matches the cached state, for example after a redraw
            // sets it to its stored value.
            Log.d(TAG, "onCheckedChanged(), isChecked for " + service + " changed to: " + isChecked + ", but isActive is already " + BroadworksSettings.getInstance().isActive(service));
        }
    }
    // end: CompoundButton.OnCheckedChangeListener Interface

    // begin: AdapterView.OnItemSelectedListener Interface
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // The values array is indexed by spinner position, so its entries have to be in the same
        // order as the spinner's items.
        String[] rings = getResources().getStringArray(R.array.settings_callforwarding_no_answer_rings_spinner_values);

        // The value is read here before the length check further down.
        String ring = rings[position];
        Log.d(TAG, "onItemSelected(), position: " + position + ", " + ring + "(" + mSpinnerIsInitialized + ")");
        // the first selection event comes from initializing the spinner and is ignored
        if (mSpinnerIsInitialized) {
            // A selection inside the array stores that entry's text as numberOfRings in the cache,
            // then writes the No Answer service.
            if (position < rings.length) {
                BroadworksSettings.getInstance().setAttribute("Call Forwarding No Answer", "numberOfRings", rings[position]);

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Any earlier dialog is closed before a new one replaces it.
                mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_setting_callforwarding_number_of_rings), true);

                new XSIActionsWriteSettingsTask() {
                    @Override
                    protected void onPostExecute(String ret) {
                        super.onPostExecute(ret);

                        if (SettingCallForwardingActivity.this.mProgressDialog != null && SettingCallForwardingActivity.this.mProgressDialog.isShowing()) {
                            SettingCallForwardingActivity.this.mProgressDialog.dismiss();
                        }
                        SettingCallForwardingActivity.this.mProgressDialog = null;

                        // On error, the ring count is reloaded from the server, and the redraw
                        // puts the spinner back to the stored value.
                        if (ret != null) {
                            Log.d(TAG, "error changing Call Forwarding No Answer  number of rings: " + ret);
                            View v = findViewById(android.R.id.content);
                            if (v != null) {
                                Snackbar.make(v, ret, Snackbar.LENGTH_LONG).show();
                            }

                            // There was an error, reset the views
                            SettingCallForwardingActivity.this.refresh(mService);
                        }
                    }
                }.execute("Call Forwarding No Answer");
            }
        } else {
            // Only the first selection event after creation is skipped; every later one, whatever
            // its source, is saved.
            mSpinnerIsInitialized = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Nothing is changed when the selection is cleared; the event is only logged.
        Log.d(TAG, "onNothingSelected()");
    }
    // end: AdapterView.OnItemSelectedListener Interface
}
