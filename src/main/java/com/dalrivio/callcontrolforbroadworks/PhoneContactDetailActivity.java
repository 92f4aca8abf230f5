package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen for one device contact, identified by the contacts ID passed in the kID extra. It
 * shows name, company, phone numbers and email addresses, and rebuilds them when a matching
 * broadcast arrives while the screen is resumed.
 */
public class PhoneContactDetailActivity extends CCBWActivity {
	String TAG = "ccbw.PhoneContactDetailActivity";
	public static final String kID = "id";
	long mId = 0;
	private static int kRequestCode_askPermissions = 11;
	Context mContext = null;
	ContactDetailFragmentRowAdapter mAdapter = null;
	private List<ContactDetailFragmentRow> mContactDetailRows;

	/**
	 * Receives only between onResume and onPause. Any error text that is non-empty and not "OK" is
	 * shown in a snackbar, whatever the action.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String errorMessage = intent.getStringExtra("error");
			String action = intent.getAction();
			String eventType = intent.getStringExtra("EventType");
			String userId = intent.getStringExtra("userId");

			if ("BroadcastFromXSIActions".equals(action)) {
				Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + userId + ", error: " + errorMessage);
				updateListView();
			}

			// The constant is compared first, so a null event type is harmless. A null userId
			// simply fails the username match.
			if ("BroadcastFromXSIEvents".equals(action) && ("kEventType_cc".equals(eventType) || Preferences.getInstance().getUsername().equals(userId))) {
				Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + userId + ", error: " + errorMessage);
				updateListView();
			}

			// "OK" counts as success, so only other non-empty messages reach the user.
			if (!"BroadcastFromCalls".equals(action) && errorMessage != null && errorMessage.length() > 0 && !errorMessage.equals("OK")) {
				View v = findViewById(android.R.id.content);
				if (v != null) {
					Snackbar.make(v, errorMessage, Snackbar.LENGTH_LONG).show();
				}
			}

			if ("BroadcastFromCalls".equals(action)) {
				// Set to null so a later broadcast does not dismiss the same dialog again.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				updateListView();
				if (errorMessage != null && errorMessage.length() > 0 && !errorMessage.equals("OK")) {
					View v = findViewById(android.R.id.content);
					if (v != null) {
						Snackbar.make(v, errorMessage, Snackbar.LENGTH_LONG).show();
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.phone_contact_detail_activity);
		mContext = this;
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setTitle(null);
		}

		/* pick up parameters from calling Intent */
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getLong returns 0 when the extra is missing, so mId stays 0 in that case.
			mId = extras.getLong(PhoneContactDetailActivity.kID);
		}

		mContactDetailRows = new ArrayList<ContactDetailFragmentRow>();
		// The adapter holds this same list instance. updateListView clears and refills it in
		// place, so the field must not be reassigned or the adapter would keep showing the old
		// rows.
		mAdapter = new ContactDetailFragmentRowAdapter(
				this,
				mContactDetailRows,
				null,
				mOnClickListener,
				null,
				null,
				mId
		);
		ListView mListView = (ListView)findViewById(android.R.id.list);
		if (mListView != null) {
			mListView.setDividerHeight(0);  /* remove the dividers that would otherwise show between rows */
			mListView.setOnItemClickListener(onItemClickListener);
			mListView.setAdapter(mAdapter);
		}

		/* Display Copyright notice */
		TextView copyright_notice = (TextView)findViewById(R.id.account_copyright_notice);
		if (copyright_notice != null) {
			copyright_notice.setText(Preferences.getInstance().getAppName());
		}
	}

    /**
     * Removing the child and re-adding it at index 0 makes it the first drawn in its parent, so
     * its siblings draw on top of it. Does nothing for a view without a parent.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

	/**
	 * Cleared first because invalidateOptionsMenu calls this again with the same menu. Without
	 * clearing, the favorite item would be added twice.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu()");

		/* empty existing menu (e.g.: rebuild a new menu on refresh) */
		if (menu != null) {
			menu.clear();
		}

		/* Add the favorite toggle if favorites are shown */
		if (Preferences.getInstance().shouldShowFavorites()) {
			// Favorites are keyed by the contact ID as a decimal string, e.g. mId 42 is stored as
			// "42".
			if (Preferences.getInstance(this).isFavorite(Long.toString(mId))) {
				getMenuInflater().inflate(R.menu.favorite_on, menu);
			} else {
				getMenuInflater().inflate(R.menu.favorite_off, menu);
			}
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// action_favorite_on is the item shown while the contact is a favorite, so pressing it
		// removes the favorite. invalidateOptionsMenu then rebuilds the menu with the opposite
		// item.
		if (item.getItemId() == R.id.action_favorite_on) {
			Log.d(TAG, "onOptionsItemSelected(), action_favorite_on pressed");
			Preferences.getInstance(this).removeFavorite(Long.toString(mId));
			invalidateOptionsMenu();
			return true;
		} else if (item.getItemId() == R.id.action_favorite_off) {
			Log.d(TAG, "onOptionsItemSelected(), action_favorite_off pressed");
			Preferences.getInstance(this).addFavorite(Long.toString(mId));
			invalidateOptionsMenu();
			return true;
		} else {
			Log.d(TAG, "onOptionsItemSelected: something else than refresh: " + item.getItemId());
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Must stay paired with the registration in onResume. Unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		super.onPause();
		Log.d(TAG, "onPause()");
		/* Stop listening for updates while paused */
		unregisterReceiver(updateReceiver);
	}

	@Override
	protected void onResume() {
		// Set before super.onResume so the base class logs under this screen's tag.
		super.TAG = TAG;
		super.onResume();
		// Refreshes before registering, so changes made while paused, such as a call ending, show
		// without waiting for a broadcast.
		updateListView();
		/* Register to receive messages.
		 *    We are registering an observer (updateReceiver) to receive Intents
		 *    with actions named "BroadcastFromCalls", "BroadcastFromBroadWorks" and "BroadcastFromXSIEvents".
		 */
		IntentFilter intentFilter = new IntentFilter("BroadcastFromCalls");
		intentFilter.addAction("BroadcastFromBroadWorks");
		intentFilter.addAction("BroadcastFromXSIEvents");
		registerReceiver(updateReceiver, intentFilter);
	}

	/**
	 * Get and set the various rows of information that we want for the drill down in the fragment
	 */
	void updateListView() {
		// The list is rebuilt from scratch each time. row_counter gives each row its position,
		// starting at 0 for the name row.
		mContactDetailRows.clear();
		int row_counter = 0;

		mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kAndroidNameRow, row_counter++, R.layout.contactdetail_fragment_name_row, getCompanyName(), getDisplayName()));

		mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_details_header), row_counter++, R.layout.contactdetail_fragment_section_header_row));

		/* We need a separate layout if a call is in progress, as the outgoing call/transfer/etc.. options are not available there */
		int row_layout;
		// Chosen once, so every number row in this refresh uses the same layout.
		if (Calls.getInstance().getCallCount() > 0) {
			row_layout = R.layout.contactdetail_fragment_number_row_inacall;
		} else {
			row_layout = R.layout.contactdetail_fragment_number_row;
		}

		Cursor cursor = getPhoneNumbersForContact(mId);
		while (cursor.moveToNext()) {
			// For phone rows DATA1, DATA2 and DATA3 hold the number, type and custom label. Type 0
			// is the custom type and keeps the stored label or the "Phone" fallback; any other
			// type gets the platform label for that type. The last row argument is true only for
			// mobile numbers.
			Integer type = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
			String label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
			String number = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));

			if (label == null) {
				label = "Phone";
			}
			if (type > 0) {
				label = "" + ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, label);
			}
			/* Row layout is determined across all phone numbers based on whether there is a call in progress, see above */
			mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kAndroidNumberRow, row_counter++, row_layout, label, number, type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
		}
		cursor.close();

		/* now look for email addresses and add them to the list */
		cursor = getEmailsForContact(mId);
		if (cursor != null) {
			// The email header is added only when there is at least one address, so a contact
			// without email shows no empty section.
			if (cursor.getCount() > 0) {
				mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_email_header), row_counter++, R.layout.contactdetail_fragment_section_header_row));
				while (cursor.moveToNext()) {
					Integer type = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
					String label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
					String email = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));

					if (label == null) {
						label = "Email";
					}
					if (type > 0) {
						label = "" + ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), type, label);
					}
					// Same DATA1/DATA2/DATA3 meaning as for phones. The last argument is true only
					// for work addresses.
					mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kAndroidEmailRow, row_counter++, R.layout.contactdetail_fragment_email_row, label, email, type == ContactsContract.CommonDataKinds.Email.TYPE_WORK));
				}
			}
			cursor.close();
		}

		/* Make sure we show all this */
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * get the phone numbers for the given contact with the given ID
	 *
	 * @param contactId ID of contact to get the phone numbers for
	 * @return cursor with all the phone numbers
	 */
	private Cursor getPhoneNumbersForContact(long contactId)  {
		// defines the columns (the information) we want to get from the phone numbers. "phone numbers" in this case
		// means contact information, mobile, home, work, fax, all numbers.
		final String[] PHONES_PROJECTION = new String[] {
				ContactsContract.CommonDataKinds.Phone.NUMBER, // actual number
				ContactsContract.CommonDataKinds.Phone.TYPE,   // is it mobile, main, work etc
				ContactsContract.CommonDataKinds.Phone.LABEL,  // extended type information about type
				ContactsContract.CommonDataKinds.Phone._ID
		};

		// define which contact we want to get the numbers for (return other data for other contacts)
		String specification = ContactsContract.Data.CONTACT_ID + " = " + contactId;
		// The contact ID is a long concatenated into the selection, so it needs no quoting. The
		// result has one row per phone number of the contact.
		Log.v(TAG, "specification: " + specification);

		// get a cursor for this using the specification for this contact
		Cursor cursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PHONES_PROJECTION,
				ContactsContract.Data.CONTACT_ID + " = " + contactId,
				null,
				null);

		return cursor;
	}

	/**
	 * get the display name for a particular contact with ID: mId
	 *
	 * @return Name of this contact if found
	 */
	private String getDisplayName()  {
		// Looks up the contact by appending mId to the contacts URI. Returns null when the query
		// gives no cursor or no row.
		Uri contentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId);
		String[] PHONES_PROJECTION = new String[] {
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Data._ID
		};

		Cursor cursor = getContentResolver().query(contentUri, PHONES_PROJECTION, null, null, null);

		// only get the first one of them
		String displayName = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
			cursor.close();
		}

		return displayName;
	}

	/**
	 * get company name for contact with contact ID: mId
	 *
	 * @return Title and company of the contact, joined with a comma, if found
	 */
	private String getCompanyName()  {
		// Restricts the query to organization rows of this contact, and only the first such row is
		// used.
		String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] orgWhereParams = new String[]{ Long.toString(mId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

		Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);

		String companyName = null;
		if (cursor.moveToFirst()) {
			companyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
			String company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));

			if (company != null && company.length() > 0) {
				if (companyName != null && companyName.length() > 0) {
					// For example, title "Manager" and company "Example" give "Manager, Example".
					// With an empty title only the company is returned, and with no company the
					// title is returned as it is.
					companyName = companyName + ", " + company;
				} else {
					companyName = company;
				}
			}
		}
		cursor.close();
		return companyName;
	}

	/**
	 * Get all the email addresses for a particular contact with ID: mId
	 *
	 * @return Cursor pointing to the contact details
	 */
	private Cursor getEmailsForContact(long contactId)  {
		// defines the columns (the information) we want to get from the email addresses
		final String[] EMAILS_PROJECTION = new String[] {
				ContactsContract.CommonDataKinds.Email._ID,
				ContactsContract.CommonDataKinds.Email.DATA, // this is the email address
				ContactsContract.CommonDataKinds.Email.TYPE, // is it mobile, mail, work etc
				ContactsContract.CommonDataKinds.Email.LABEL, // and additional label for type
		};

		// define which contact we want to get the addresses for (return other data for other contacts)
		String specification = ContactsContract.Data.CONTACT_ID + " = " + contactId;
		// One row per email address. The caller treats a null cursor as having no addresses.
		Log.v(TAG, "specification: " + specification);

		// get a cursor for this using the specification for this contact
		Cursor cursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				EMAILS_PROJECTION,
				ContactsContract.Data.CONTACT_ID + " = " + contactId,
				null,
				null);

		return cursor;
	}

	/**
	 * Click callback code, for rows in the list. Clicking a number places an outgoing call,
	 * clicking an email address opens a mail app.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			final ContactDetailFragmentRow row = mContactDetailRows.get(position);
			Log.d(TAG, "onClick(), name: " + row.name + ", row.number: " + row.number);
			// A tap is handled only on the plain number-row and email-row layouts.
			if (row.layout == R.layout.contactdetail_fragment_number_row || row.layout == R.layout.contactdetail_fragment_email_row) {

				/* Is it an email we're clicking on */
				if (mContactDetailRows.get(position).name.equals(ContactDetailFragmentRow.kAndroidEmailRow)) {
					Log.d(TAG, "onClick(), mailto: " + row.number);
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					emailIntent.setData(Uri.parse("mailto:" + row.number)); // only email apps should handle this
					emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(emailIntent);
				} else {
					/* We clicked on a number, so dial it */
					String number = row.number;
					if (number != null) {
						// Separators are removed, so "+1 555-010 2000" becomes "+15550102000".
						number = PhoneNumberUtils.stripSeparators(number);    // remove spaces, dashes etc...
					}

					if (number != null && number.length() > 0) {
						// With native dialing and no CALL_PHONE permission, the tap is only logged
						// and no call is placed.
						if (Calls.getInstance().useNativeDialing() && ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
							Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
						} else {
							Calls.getInstance().call(number, mContext);
						}
					}
				}
			}
		}
	};

	/**
	 * Handles the transfer, SMS and dial buttons of the number rows; the number is carried in the view's tag
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		// Each button reads its number from the view's tag and strips separators first. The
		// transfer-introduction button takes the same call path as the dial button.
		public void onClick(View v) {
			if (v.getTag() != null) {
				/* remove spaces, dashes etc... */
				String numToCall = PhoneNumberUtils.stripSeparators(v.getTag().toString());

				if (v.getId() == R.id.contactdetail_fragment_row_number_transfer_direct) {
					Log.d(TAG, "onClick(), contactdetail_fragment_row_number_transfer_direct, v.getTag().toString(): " + numToCall + ", calls.size(): " + Calls.getInstance().getCallCount());

					if (numToCall != null && numToCall.length() > 0) {
						Calls.getInstance().transfer(numToCall, mContext);
					}
				} else if (v.getId() == R.id.contactdetail_fragment_row_number_sms) {
					Log.d(TAG, "onClick(), sms, v.getTag().toString(): " + numToCall);
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					// The "sms:" URI opens a messaging app addressed to the number.
					emailIntent.setData(Uri.parse("sms:" + numToCall));
					emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(emailIntent);

				} else if (v.getId() == R.id.contactdetail_fragment_row_number_dial) {
					Log.d(TAG, "onClick(), dial, v.getTag().toString(): " + numToCall);

					if (numToCall != null && numToCall.length() > 0) {
						/* Check whether we have permission to use the native dialer */
						if (Calls.getInstance().useNativeDialing() && ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
							Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
						} else {
							Calls.getInstance().call(numToCall, mContext);
						}
					}
				} else if (v.getId() == R.id.contactdetail_fragment_row_number_transfer_introduction) {
					Log.d(TAG, "onClick(), dial, v.getTag().toString(): " + numToCall);
					if (numToCall != null && numToCall.length() > 0) {
						/* Check whether we have permission to use the native dialer */
						if (Calls.getInstance().useNativeDialing() && ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
							Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
						} else {
							Calls.getInstance().call(numToCall, mContext);
						}
					}
				}
			} else {
				Log.d(TAG, "onClick(), v.getTag() is empty");
			}
		}
	};
}
