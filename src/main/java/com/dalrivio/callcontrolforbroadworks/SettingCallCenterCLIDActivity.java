/*
 * Lets the user choose whether outgoing calls are made as a call center and, if so, which call
 * center's DNIS identifies them. The list holds the localized "off" at position 0, followed by the
 * cc_dnis keys sorted case-insensitively. mSelectedPosition marks the checked row and is shared by
 * the adapter and the click handler. A click on a different row updates
 * BroadworksSettings.callCenter and writes it through an XSIActionsWriteSettingsTask. The screen
 * closes when the write succeeds; when it fails the error is shown and refresh() is called.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SettingCallCenterCLIDActivity extends CCBWActivity implements AdapterView.OnItemClickListener {
	String TAG = "ccbw.SettingCallCenterCLIDActivity";

	Context mContext = null;

	/**
	 * -1 means no row is checked. This happens when call centers exist, calling as a call center
	 * is on, and no DNIS name matches outgoingCallDNIS_name.
	 */
	int mSelectedPosition = -1;
	/**
	 * Row labels and lookup keys: position 0 is the localized off string, and later positions are
	 * cc_dnis keys.
	 */
	List<String> mPositions = null;

	CLIDAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.TAG = TAG;
		super.onCreate(savedInstanceState);

		mContext = this;

		Log.d(TAG, "onCreate(), callCenter: " +  BroadworksSettings.callCenter.toString());

		setContentView(R.layout.setting_callcenter_outgoing_calls_as_callcenter);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		mPositions = new ArrayList<>();
		mPositions.add(getString(R.string.off));

		// index counts the sorted keys from 1, because position 0 is off. Example: keys B and a
		// give the list [off, a, B], and a match under key B selects 2.
		int index=1;
		if( BroadworksSettings.getInstance().cc_dnis.size() > 0 )
		{
			Set<String> cc_set = BroadworksSettings.getInstance().cc_dnis.keySet();
			List<String> cc_list = new ArrayList<>(cc_set);
			Collections.sort(cc_list, String.CASE_INSENSITIVE_ORDER);
			for (String cc : cc_list)
			{
				BroadWorksDNISInfo dnis = BroadworksSettings.getInstance().cc_dnis.get(cc);
				if( null != dnis )
				{
					mPositions.add(cc);

					if(null != BroadworksSettings.callCenter.outgoingCallDNIS_name && BroadworksSettings.callCenter.outgoingCallDNIS_name.equals(dnis.name))
						mSelectedPosition = index;
				}

				index++;
			}
		}
		else
			mSelectedPosition = 0; // no call centers: select 'off'

		// Calling as a call center being turned off always wins over a name match and selects off.
		if(!BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter)
			mSelectedPosition = 0;

		Log.d(TAG, "onCreate(), mSelectedPosition: " +  mSelectedPosition);
		Log.d(TAG, "onCreate(), mPositions: " +  mPositions.toString());

		TextView tv = (TextView) findViewById(R.id.settings_callcenter_outgoing_calls_as_callcenter_description);
		if(tv != null)
			tv.setVisibility(View.GONE);

		mAdapter = new CLIDAdapter(this, mPositions);
		ListView listview = (ListView) findViewById(android.R.id.list);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(this);

		TextView copyright_notice = (TextView) findViewById(R.id.account_copyright_notice);
		if(copyright_notice != null)
			copyright_notice.setText(Preferences.getInstance().getAppName());
	}

	private void updateViewValues()
	{
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Redraws the list each time the screen returns to the foreground, so the checkmark reflects
	 * mSelectedPosition.
	 */
	@Override
	protected void onResume()
	{
		Log.d(TAG, "onResume()");

		super.onResume();

		updateViewValues();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Log.d(TAG, "onPause()");
	}

	public class CLIDAdapter extends ArrayAdapter<String> {
		public CLIDAdapter(Context context, List<String> arrayitems)
		{
			super(context, R.layout.contactdetail_presence_row, arrayitems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			if(convertView == null)
				convertView = inflater.inflate( R.layout.setting_commpilot_express_row, parent, false);

			ImageView iv = (ImageView) convertView.findViewById(R.id.setting_commpilot_express_checkmark);
			TextView tv = (TextView) convertView.findViewById(R.id.setting_commpilot_express_name);

			// Row text comes from the DNIS entry when the key has one with a name, with the phone
			// number in parentheses, or the extension if there is no phone number. A text that is
			// not a key of cc_dnis, or whose entry has no name, is shown as it is.
			BroadWorksDNISInfo dnis = BroadworksSettings.cc_dnis.get(getItem(position));

			if( null != dnis && null != dnis.name)
			{
				if(null != dnis.phoneNumber)
					tv.setText(dnis.name + " (" + dnis.phoneNumber + ")");
				else if(null != dnis.extension )
					tv.setText(dnis.name + " (" + dnis.extension + ")");
				else
					tv.setText(dnis.name);
			}
			else
				tv.setText(getItem(position));

			if(mSelectedPosition == position)
				iv.setVisibility(View.VISIBLE);
			else
				iv.setVisibility(View.INVISIBLE);

			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id)
	{
		// Clicking the row that is already checked does nothing, so no write is sent.
		if( mSelectedPosition != position )
		{
			mSelectedPosition = position;

			if( 0 == position )
			{
				Log.d(TAG, "Listview, onItemClick, position=0, setting makeOutgoingCallsAsCallCenter to false ");
				BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter = false;
			}
			else
			{
				BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter = true;
				BroadWorksDNISInfo dnis_info = BroadworksSettings.cc_dnis.get(mPositions.get(position));
				// When the DNIS entry is incomplete, the previous name and serviceUserId stay as
				// they were, although the flag has already been set to true.
				if(dnis_info != null && dnis_info.name != null && dnis_info.serviceUserId != null)
				{
					BroadworksSettings.callCenter.outgoingCallDNIS_name = dnis_info.name;
					BroadworksSettings.callCenter.outgoingCallDNIS_serviceUserId = dnis_info.serviceUserId;
				}
				else
					Log.d(TAG, "Listview, onItemClick, could not get dnisInfo for position " + position);

				Log.d(TAG, "Listview, onItemClick, position=" + position + "(" + mPositions.get(position) + "), setting makeOutgoingCallsAsCallCenter to false; callCenter is now: " + BroadworksSettings.callCenter.toString() );
			}

			writeCallCenterOutgoingCallDNIS();

			mAdapter.notifyDataSetChanged();
		}
	}

	// Outgoing call DNIS changed by user, update server
	private void writeCallCenterOutgoingCallDNIS()
	{
		Log.d(TAG, "writeCallCenterOutgoingCallDNIS(), makeOutgoingCallsAsCallCenter: " + BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter + ", outgoingCallDNIS_name: " + BroadworksSettings.callCenter.outgoingCallDNIS_name);
		// The progress message names the chosen DNIS, or off when calls are not made as a call
		// center.
		mProgressDialog = ProgressDialog.show(SettingCallCenterCLIDActivity.this, null,
				String.format(getString(R.string.progress_changing_callcenter_outgoingCallDNIS_name), (BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter ? BroadworksSettings.callCenter.outgoingCallDNIS_name : getString(R.string.off))), true);
		// A null result means success and closes the screen. Otherwise the result is an error text
		// that is shown in a Snackbar before refresh() is called.
		XSIActionsWriteSettingsTask task = new XSIActionsWriteSettingsTask() {
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);

				if( mProgressDialog != null && mProgressDialog.isShowing() )
					mProgressDialog.dismiss();
				mProgressDialog = null;

				if( result != null )
				{
					Log.d(TAG, "writeCallCenterOutgoingCallDNIS() failed: " + result);
					View view = findViewById(android.R.id.content);
					if(view != null)
						Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
					refresh();
				}
				else
					finish();
			}
		};
		task.execute("Call Center");
	}

}
