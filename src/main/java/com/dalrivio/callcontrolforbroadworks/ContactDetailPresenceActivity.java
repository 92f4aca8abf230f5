/*
 * Lets the user pick their own presence from a fixed list of nine states and sends the choice to
 * the server. onCreate loads the stored contact id and presence for the logged-in username, works
 * out which row gets the checkmark, and fills the list through PresencesAdapter. A tap on a
 * different row does one of three things: it opens a duration dialog whose listener later calls
 * setPresence with the remembered row, it calls setDND for the last row, or it calls setPresence
 * directly. Both write paths show a progress dialog in mProgressDialog and close the screen only
 * when their write reports success.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContact;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresence;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ContactDetailPresenceActivity extends CCBWActivity implements AdapterView.OnItemClickListener {
	String TAG = "ccbw.ContactDetailPresenceActivity";

	Context mContext = null;

	// The duration choices and the presence entries:
	String [] mDurations = null;
	/**
	 * Row order matters in three places: onItemClick maps rows by position (2, 3, 5 and 6 ask for
	 * a duration, 8 is DND, 1 and 4 get fixed end times), the row index is passed as sel to
	 * putPresence, and presenceCode matches stored Details strings against these exact keys, which
	 * Translator turns into display text.
	 */
	String [] mPresences = new String[]{"Idle", "Lunch", "Meeting", "ExternalMeeting",
			"Left", "CustomerVisit", "OnlyImportantInterruptions", "Sick", "Dnd"};

	/**
	 * Row showing the checkmark: 0 (Idle) unless the stored presence names another entry.
	 */
	int mSelectedPresence = 0;

	// The row waiting for a duration choice:
	int mPendingPresence = 0;

	// The adapter managing the list view:
	PresencesAdapter mAdapter = null;

	// The user's BlueCloud contact id and presence:
	String mContactId = null;
	BlueCloudPresence mPresence = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		// Initialize the user data to display:
		BlueCloudContact contact = CCBWDatabase.getInstance(this).blueCloudContactDao().getBlueCloudContact(
				Preferences.getInstance(this).getUsername());
		if ((contact != null) && ((contact.Id != null))) {
			mContactId = contact.Id;
		}

		mPresence = CCBWDatabase.getInstance(this).blueCloudPresenceDao().getBlueCloudPresence(Preferences.getInstance(this).getUsername());
		Log.d(TAG, "onCreate(), mContactId: " + mContactId);

		setContentView(R.layout.contactdetail_presence);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.contactdetail_fragment_row_presence_header);

		mDurations = new String[]{
				getString(R.string.contactdetail_presence_duration_15min),
				getString(R.string.contactdetail_presence_duration_30min),
				getString(R.string.contactdetail_presence_duration_one_hour),
				getString(R.string.contactdetail_presence_duration_two_hours),
				getString(R.string.contactdetail_presence_duration_one_day),
				getString(R.string.contactdetail_presence_duration_no_end)
		};

		// Update the current values for view:
		if ((mPresence != null) && (mPresence.Source != null)) {
			// An "Extended" source selects the row whose key equals Details, with unknown strings
			// falling back to 0 through presenceCode. A "DND" source selects the Dnd row, and any
			// other source leaves Idle checked.
			if (mPresence.Source.equals("Extended") && (mPresence.Details != null)) {
				mSelectedPresence = presenceCode(mPresence.Details);
			} else if ( mPresence.Source.equals("DND")) {
				mSelectedPresence = presenceCode("Dnd");
			}
		}

		// Construct the data source:
		mAdapter = new PresencesAdapter(this, mPresences);

		// Attach the adapter to a ListView
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(mAdapter);
		// Set the click listener:
		listView.setOnItemClickListener(this);

		TextView account_copyright_notice = (TextView) findViewById(R.id.account_copyright_notice);
		if (account_copyright_notice != null) {
			account_copyright_notice.setText(Preferences.getInstance().getAppName());
		}
	}

	/**
	 * Sets the local Do Not Disturb flag first, then writes only that setting. A null result means
	 * success and closes the screen. An error string is shown in a snackbar and the screen stays
	 * open, except when the content view can't be found, in which case it finishes anyway.
	 */
	void setDND(boolean active) {
		if (active == true) {
			mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_setting_dnd_on), true);
		} else {
			mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_setting_dnd_off), true);
		}

		BroadworksSettings.getInstance().setIsActive("Do Not Disturb", active);
		new XSIActionsWriteSettingsTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				if (result != null) {
					Log.d(TAG, "error changing DND active: " + result);
					View view = findViewById(android.R.id.content);
					if (view != null) {
						Snackbar.make(view,
								result,
								Snackbar.LENGTH_LONG).show();
					} else {
						finish();
					}
				} else {
					finish();
				}
			}

		}.execute(new String[] {"Do Not Disturb"});  // Only write the DND setting

	}

	/**
	 * Sends presence index sel with an optional end time. leaveUntil is formatted as
	 * month-day-year with 24-hour time in GMT, so the text does not depend on the device's time
	 * zone; a null leaveUntil sends no end.
	 */
	void setPresence(int sel, Date leaveUntil) {
		String confirmation;
		confirmation = String.format(
				getString(R.string.progress_changing_ExtendedPresence),
				Translator.getInstance().getString(mPresences[sel]));
		mProgressDialog = ProgressDialog.show(mContext, null, confirmation, true);

		String end = null;
		if (leaveUntil != null) {
			SimpleDateFormat fmt = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			end = fmt.format(leaveUntil);
		}

		// If DND is on, it is switched off by a separate write that runs alongside the presence
		// write. Errors from that write only show a snackbar; it never dismisses the progress
		// dialog or finishes, and leaves both to the putPresence callback.
		if (BroadworksSettings.getInstance().isActive("Do Not Disturb")) {
			BroadworksSettings.getInstance().setIsActive("Do Not Disturb", false);
			new XSIActionsWriteSettingsTask() {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);

					if (result != null) {
						Log.d(TAG, "error setting DND off: " + result);
						View view = findViewById(android.R.id.content);
						if (view != null) {
							Snackbar.make(view,
									result,
									Snackbar.LENGTH_LONG).show();
						}
					}
				}

			}.execute(new String[] {"Do Not Disturb"});  // Only write the DND setting
		}
		BlueCloud.getInstance(this).putPresence(sel, end, new BlueCloud.Callback() {
			@Override
			public void done(String result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// A null, empty or "OK" result counts as success and closes the screen. Any other
				// string is shown as an error and the screen stays open, so the user can choose
				// again.
				if ((result == null) || (result.length() <= 0) || result.equals("OK")) {
					finish();
				} else {
					View view = findViewById(android.R.id.content);
					if (view != null) {
						Snackbar.make(view,
								result,
								Snackbar.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		Log.d(TAG, "Listview, onItemClick: " + position);

		// Tapping the row that is already checked sends nothing.
		if (mSelectedPresence != position) {
			// Meeting, ExternalMeeting, CustomerVisit and OnlyImportantInterruptions ask how long.
			// The row is kept in mPendingPresence because the dialog listener receives only the
			// index of the chosen duration.
			if ((position == 2) || (position == 3) || (position == 5) || (position == 6)) {
				AlertDialog.Builder durationDialog = new AlertDialog.Builder(ContactDetailPresenceActivity.this);
				durationDialog.setTitle(String.format(
						getString(R.string.contactdetail_presence_duration_header),
						Translator.getInstance().getString(mPresences[position])));

				durationDialog.setItems(mDurations, durationDialogListener);

				AlertDialog durationDialogInstance = durationDialog.create();
				mPendingPresence = position;
				durationDialogInstance.show();
			} else if (position == 8) {
				// DND
				setDND(true);
			} else {
				Date leaveUntil = null;
				// Left lasts until the next midnight UTC. Epoch milliseconds modulo 86,400,000 is
				// the time since UTC midnight, so at 14:30 UTC 9.5 hours are added, landing on
				// 00:00 UTC.
				if (position == 4) {
					Date now = new Date();
					long milliseconds_for_tomorrow = (1000 * 60 * 60 * 24);
					long milliseconds_since_last_midnight = now.getTime() % milliseconds_for_tomorrow;
					long milliseconds_until_tomorrow = milliseconds_for_tomorrow - milliseconds_since_last_midnight;
					leaveUntil = new Date(now.getTime() + milliseconds_until_tomorrow);
				}
				// Lunch ends 30 minutes from now; Idle (0) and Sick (7) keep a null end.
				if (position == 1) {
					Date now = new Date();
					//      minutes      seconds   milliseconds
					leaveUntil = new Date(now.getTime() + (30 * 60 * 1000));
				}
				setPresence(position, leaveUntil);
			}
		}

		// The checkmark stays on the stored presence; the screen closes once a write succeeds.
		mAdapter.notifyDataSetChanged();
	}


	/**
	 * Duration choices map by index to 15 min, 30 min, 1 h, 2 h and 24 h from now. Index 5 (no
	 * end) and any other index send a null end; for example, index 2 picked at 10:00 sends 11:00.
	 */
	DialogInterface.OnClickListener durationDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface durationDialog, int which) {
			Log.d(TAG, "durationDialogListener, onItemClick: " + which);


			// Locate the date when the user wants to return:
			Date leaveUntil = null;
			Date now = new Date();
			switch (which) {
				case 0:
					leaveUntil = new Date(now.getTime() + (15 * 60 * 1000L));
					break;
				case 1:
					leaveUntil = new Date(now.getTime() + (30 * 60 * 1000L));
					break;
				case 2:
					leaveUntil = new Date(now.getTime() + (1 * 60 * 60 * 1000L));
					break;
				case 3:
					leaveUntil = new Date(now.getTime() + (2 * 60 * 60 * 1000L));
					break;
				case 4:
					leaveUntil = new Date(now.getTime() + (24 * 60 * 60 * 1000L));
					break;
				case 5:
					// No end
					break;
				default:
					break;
				}

				durationDialog.dismiss();
				setPresence(mPendingPresence, leaveUntil);
		}
	};


	// Index of the presence in mPresences, 0 when unknown:
	int presenceCode(String presence) {
		if (presence == null) {
			return 0;
		}
		boolean found = false;
		int index = 0;
		// The loop's ++index runs once more after a match, so the body steps the index back first.
		// For example, "Lunch" matches at 1, is lowered to 0, then incremented back to 1 as the
		// loop exits. Null or unmatched strings return 0, the Idle row.
		for (index = 0; (index < mPresences.length) && (found == false); ++index) {
			// code to know if we got the target word
			found = presence.equals(mPresences[index]);
			if (found) {
				--index;
			}
		}

		return found ? index : 0;
	}

	/**
	 * Clears the menu so this screen shows no options.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		Log.d(TAG, "onCreateOptionsMenu()");

		if (menu != null) {
			menu.clear();
		}

		return true;
	}


	/**
	 * Each row shows the translated presence key, the available icon for row 0 and the
	 * not-available icon for every other row, and a checkmark only on mSelectedPresence. Both the
	 * icon and the checkmark are set on every call, so recycled rows keep no stale state.
	 */
	public class PresencesAdapter extends ArrayAdapter<String> {
		public PresencesAdapter(Context context, String [] presences) {
			super(context, R.layout.contactdetail_presence_row, presences);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			String phoneNumber = getItem(position);
			String presenceString = Translator.getInstance().getString(phoneNumber);
			// Check if an existing view is being reused, otherwise inflate the view
			LayoutInflater inflater = LayoutInflater.from(getContext());
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contactdetail_presence_row, parent, false);
			}

			// Lookup views within item layout
			ImageView presence_icon = (ImageView) convertView.findViewById(R.id.contactdetail_presence_row_icon);
			ImageView checkmark = (ImageView) convertView.findViewById(R.id.contactdetail_presence_row_checkmark);
			TextView name = (TextView) convertView.findViewById(R.id.contactdetail_presence_row_name);
			// Populate the data into the template view using the data object
			name.setText(presenceString);
			if (position == 0) {
				presence_icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
			} else {
				presence_icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));

			}

			if (mSelectedPresence == position) {
				checkmark.setVisibility(View.VISIBLE);
			} else {
				checkmark.setVisibility(View.INVISIBLE);
			}
			// Return the completed view to render on screen
			return convertView;
		}
	}
}
