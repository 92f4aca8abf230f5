package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

//
// Scrollable list of personal assistant presences
//
public class SettingPAPresenceActivity extends CCBWActivity implements AdapterView.OnItemClickListener {
    // Debugging
    String TAG = "ccbw.SettingPAPresenceActivity";
    Context mContext = null;

    /**
     * The order must match the cases in durationDialogListener: index 0 is 15 minutes, and index 6
     * means no end.
     */
    String[] mDurations = null;
    /**
     * These strings are compared with the server's presence value and sent back unchanged. Index
     * 0, "None", is treated as available throughout.
     */
    String[] mPresences = {"None",
            "Business Trip",
            "Gone for the Day",
            "Lunch",
            "Meeting",
            "Out Of Office",
            "Temporarily Out",
            "Training",
            "Unavailable",
            "Vacation"};
    int mSelectedPresence = 0;
    // Index of the presence last known to be saved on the server
    int mSavedPresence = 0;

    // Associate the presences to a custom array adapter for the list view
    PresencesAdapter mAdapter = null;

    // Specific contact in the list view
    String mContactId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        Log.d(TAG, "onCreate(), mContactId: " + mContactId);

        setContentView(R.layout.contactdetail_presence);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.settings_pa_presence);

        mDurations = new String[]{getString(R.string.contactdetail_presence_duration_15min),
                getString(R.string.contactdetail_presence_duration_30min),
                getString(R.string.contactdetail_presence_duration_one_hour),
                getString(R.string.contactdetail_presence_duration_two_hours),
                getString(R.string.contactdetail_presence_duration_one_day),
                getString(R.string.contactdetail_presence_duration_one_week),
                getString(R.string.contactdetail_presence_duration_no_end)};

        // All presences are setup in arrays and not based on the contact, so we check which one is currently selected
        mSelectedPresence = 0;

        // A null or unmatched server presence leaves "None" selected.
        if ((BroadworksSettings.mPersonalAssistant != null) && (BroadworksSettings.mPersonalAssistant.presence != null)) {
            // The loop stops at the first match. A match on "None" keeps the index at 0 and so
            // keeps scanning, with the same result.
            for (int i = 0; i < mPresences.length && mSelectedPresence == 0; i++) {
                if (BroadworksSettings.mPersonalAssistant.presence.equals(mPresences[i])) {
                    mSelectedPresence = i;
                }
            }
        }
        mSavedPresence = mSelectedPresence;

        // Associate the presences to a custom array adapter for the list view
        mAdapter = new PresencesAdapter(this,
                mPresences);

        // Associate the array adapter to the custom list view
        final ListView mListView = (ListView) findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Set the description
        final TextView description = (TextView) findViewById(R.id.contactdetail_presence_description);

        if (description != null) {
            description.setText(R.string.description_for_personal_assistant_presences);
        }

        final TextView tv = (TextView) findViewById(R.id.account_copyright_notice);
        if (tv != null) {
            tv.setText(Preferences.getInstance().getAppName());
        }
    }

    void setPresence(final String presence, final Date end) {
        // Let user know something is going on...
        mProgressDialog = ProgressDialog.show(mContext,
                null,
                getString(R.string.progress_updating_pa),
                true);

        final String oldPresence = BroadworksSettings.mPersonalAssistant.presence;
        final String oldExpirationTime = BroadworksSettings.mPersonalAssistant.expirationTime;
        final Boolean oldEnableExpirationTime = BroadworksSettings.mPersonalAssistant.enableExpirationTime;

        // Save user presence
        BroadworksSettings.mPersonalAssistant.presence = presence;

        // Save to XSP
        if (end != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            // This zone gives a zero offset, so the "Z" pattern letter prints "+0000".
            sdf.setTimeZone(TimeZone.getTimeZone("Zulu"));
            BroadworksSettings.mPersonalAssistant.expirationTime = sdf.format(end);

            // Splitting off the last two characters and inserting a colon turns "+0000" into
            // "+00:00", giving "...T14:30:00.000+00:00".
            String timeStr = sdf.format(end);
            String first = timeStr.substring(0, timeStr.length() - 2);
            String last = timeStr.substring(timeStr.length() - 2);

            BroadworksSettings.mPersonalAssistant.expirationTime = first + ":" + last;
            // The expiration time and its enable flag are always set together.
            BroadworksSettings.mPersonalAssistant.enableExpirationTime = true;
        } else {
            // Remove end time
            BroadworksSettings.mPersonalAssistant.expirationTime = null;
            BroadworksSettings.mPersonalAssistant.enableExpirationTime = false;
        }

        new XSIActionsWriteSettingsTask() {
            @Override
            protected void onPostExecute(final String errorMessage) {
                super.onPostExecute(errorMessage);

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                // If there was an issue showing details, then don't show the "user updated" UI
                if ((errorMessage != null) && (errorMessage.length() > 0) && (!errorMessage.equals("OK"))) {
                    // Restore the values still held by the server
                    BroadworksSettings.mPersonalAssistant.presence = oldPresence;
                    BroadworksSettings.mPersonalAssistant.expirationTime = oldExpirationTime;
                    BroadworksSettings.mPersonalAssistant.enableExpirationTime = oldEnableExpirationTime;
                    mSelectedPresence = mSavedPresence;
                    mAdapter.notifyDataSetChanged();

                    // Show a popup with the error
                    View rootView = findViewById(android.R.id.content);
                    if (rootView != null) {
                        Snackbar.make(rootView, errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // Update the database and let the detail screen refresh from the database
                    CCBWDatabase.getInstance(getApplicationContext()).detailsDao().updatePresence(Preferences.getInstance().getUsername(),
                            ("None".equals(BroadworksSettings.mPersonalAssistant.presence)),
                            BroadworksSettings.mPersonalAssistant.presence,
                            BroadworksSettings.mPersonalAssistant.expirationTime);
                    // The screen closes only on success. After an error the user stays here to
                    // retry.
                    finish();
                }
            }
        }.execute("Personal Assistant");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Log.d(TAG, "Listview, onItemClick: " + position);

        // If the selected presence changes, then update the UI and save the new presence
        if (mSelectedPresence != position) {
            // "Gone for the Day" skips the duration dialog because its end is computed. "None"
            // needs no end at all.
            if (!mPresences[position].equals("Gone for the Day")) {
                if (position == 0) {
                    setPresence(mPresences[position], null);
                } else {
                    AlertDialog.Builder durationDialog = new AlertDialog.Builder(this);

                    // The dialog title uses the translated name, while the stored value stays the
                    // English string.
                    durationDialog.setTitle(String.format(getString(R.string.contactdetail_presence_duration_header), Translator.getInstance().getPresenceString(mPresences[position])));

                    durationDialog.setItems(mDurations, durationDialogListener);
                    durationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mSelectedPresence = mSavedPresence;
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    durationDialog.create().show();
                }
            } else {
                // Handle "Gone for the Day" by setting the presence with an end of the day
                // The end of the day is the next local midnight
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                Date endDate = cal.getTime();

                setPresence(mPresences[position], endDate);
            }
        }

        // Update the selected (in the list) and redraw the adapter
        mSelectedPresence = position;
        mAdapter.notifyDataSetChanged();
    }

    //
    // Ask the user how long to be in this presence
    //
    DialogInterface.OnClickListener durationDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
            Log.d(TAG, "durationDialogListener, onItemClick: " + item);

            Date endDate = null;
            Date now = new Date();

            // The cases follow the order of mDurations. Case 6 leaves endDate null, which removes
            // the expiration.
            switch (item) {
                case 0: // 15 minutes
                    endDate = new Date(now.getTime() + 15 * DateUtils.MINUTE_IN_MILLIS);
                    break;
                case 1: // 30 minutes
                    endDate = new Date(now.getTime() + 30 * DateUtils.MINUTE_IN_MILLIS);
                    break;
                case 2: // 1 hour
                    endDate = new Date(now.getTime() + DateUtils.HOUR_IN_MILLIS);
                    break;
                case 3: // 2 hours
                    endDate = new Date(now.getTime() + 2 * DateUtils.HOUR_IN_MILLIS);
                    break;
                case 4: // 1 day
                    endDate = new Date(now.getTime() + DateUtils.DAY_IN_MILLIS);
                    break;
                case 5: // 1 week
                    endDate = new Date(now.getTime() + DateUtils.WEEK_IN_MILLIS);
                    break;
                case 6: // No end time
                    break;
            }

            dialog.dismiss();

            // Uses the index stored in onItemClick, because the dialog only returns the chosen
            // duration.
            setPresence(mPresences[mSelectedPresence], endDate);
        }
    };

    //
    // Create the options menu
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu()");

        if (menu != null) {
            // The menu is emptied, so this screen shows no action items.
            menu.clear();
        }
        return true;
    }

    //
    // Override the ArrayAdapter and associate to a view for each list row created
    //
    public class PresencesAdapter extends ArrayAdapter<String> {
        public PresencesAdapter(Context context, String[] presences) {
            super(context, R.layout.contactdetail_presence_row, presences);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            String presence = getItem(position);
            String presenceName = Translator.getInstance().getPresenceString(presence);

            // Check if an existing view is being reused, otherwise inflate the view
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Recycled rows are reused. Every field below is reset on each call so no stale state
            // carries over.
            if (convertView == null) { convertView = inflater.inflate(R.layout.contactdetail_presence_row, parent, false); }

            // Lookup view for data population
            ImageView icon = convertView.findViewById(R.id.contactdetail_presence_row_icon);
            ImageView checkmark = convertView.findViewById(R.id.contactdetail_presence_row_checkmark);

            TextView name = convertView.findViewById(R.id.contactdetail_presence_row_name);

            // Populate the data into the template view using the data object
            name.setText(presenceName);

            // Only "None" gets the available icon. Every other presence is shown as unavailable.
            if (position == 0) {
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
            } else {
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));
            }

            // Mark the selected presence with a checkmark
            if (mSelectedPresence == position) {
                // Show checkmark
                checkmark.setVisibility(View.VISIBLE);
            } else {
                // Hide checkmark
                checkmark.setVisibility(View.INVISIBLE);
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
