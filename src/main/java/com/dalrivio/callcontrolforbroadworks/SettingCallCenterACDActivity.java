/*
 * Lets a call-center agent pick an ACD state, or an Unavailable state with a reason code when the
 * server has such codes enabled, from a list that onCreate builds from
 * BroadworksSettings.callCenter and the BroadWorks singleton's code list. The index mSelectedItem
 * is shared by the adapter, which draws a checkmark on that row, and by the click listener and the
 * warning dialog, which both change it. A click on a non-header row updates the shared callCenter
 * state, adjusts the locally cached staffed-agent counts and sends the change through an
 * XSIActionsWriteSettingsTask. Signing out while being the only staffed agent of a joined center
 * first asks for confirmation. When the write succeeds the screen closes; when it fails the error
 * is shown and refresh() is called.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.ACDAgentUnavailableCodes;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CallCenterMonitoringStatus;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.util.ArrayList;

public class SettingCallCenterACDActivity extends CCBWActivity {
	String TAG = "ccbw.SettingCallCenterACDActivity";

	Context mContext = null;

	/**
	 * Rows in display order: an optional section header, the five plain ACD states, then an
	 * optional second header and one row per unavailable code. Positions in this list are the same
	 * positions the ListView and the click handlers use.
	 */
	ArrayList<Item> items = new ArrayList<>();
	/**
	 * Index into items of the row that shows the checkmark; -1 means no row matches the current
	 * state, so getView shows no checkmark at all.
	 */
	int mSelectedItem = -1;

	ACDAdapter mACDAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.TAG = TAG;
		super.onCreate(savedInstanceState);

		mContext = this;

		if(BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.agentACDState != null)
		{
			Log.d(TAG, "onCreate(), agentACDState: " + BroadworksSettings.callCenter.agentACDState);
			Log.d(TAG, "onCreate(), agentUnavailableCode: " + BroadworksSettings.callCenter.agentUnavailableCode);
		}

		setContentView(R.layout.setting_callcenter_acd);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.settings_callcenter_callcenter_acd);

		// The first header is added only when unavailable codes are enabled, so with codes off
		// Sign-In sits at position 0 and with codes on it sits at position 1.
		if(BroadWorks.getInstance().mACDAgentUnavailableCodes != null && BroadWorks.getInstance().mACDAgentUnavailableCodes.enableAgentUnavailableCodes )
			items.add(new Item(getString(R.string.settings_callcenter_callcenter_acd)));

		// The second argument is the state string that is compared with agentACDState and written
		// back on click; the code is null for plain states.
		items.add(new Item(getString(R.string.settings_callcenter_agentACDstate_signin), "Sign-In", null, Type.agentACDState));

		items.add(new Item(getString(R.string.settings_callcenter_agentACDstate_signout), "Sign-Out", null, Type.agentACDState));

		items.add(new Item(getString(R.string.settings_callcenter_agentACDstate_available), "Available", null, Type.agentACDState));

		items.add(new Item(getString(R.string.settings_callcenter_agentACDstate_wrapup), "Wrap-Up", null, Type.agentACDState));

		items.add(new Item(getString(R.string.settings_callcenter_agentACDstate_unavailable), "Unavailable", null, Type.agentACDState));

		if(BroadWorks.getInstance().mACDAgentUnavailableCodes != null && BroadWorks.getInstance().mACDAgentUnavailableCodes.enableAgentUnavailableCodes )
		{
			items.add(new Item(getString(R.string.settings_callcenter_callcenter_acd_with_unavailablecode)));

			// Each code row carries the state Unavailable together with its code, so choosing it
			// sets both fields at once.
			for( ACDAgentUnavailableCodes.UnavailableCodeDetail uc : BroadWorks.getInstance().mACDAgentUnavailableCodes.unavailableCodes)
			{
				String text = getString(R.string.settings_callcenter_agentACDstate_unavailable) + " - " + uc.description;
				Item item = new Item(text, "Unavailable", uc.code, Type.agentUnavailableCode);
				if(BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.agentUnavailableCode != null && uc.code.equals(BroadworksSettings.callCenter.agentUnavailableCode) )
				{
					item.selected = true;
				}
				items.add(item);

				// A code match wins over the plain-state loop below, because that loop only
				// assigns while mSelectedItem is still -1. Example: with codes enabled (header 0,
				// states 1-5, header 6, codes from 7 on), a match on the second code selects 8. If
				// no code matches, the plain Unavailable row at 5 is selected instead. Headers
				// have a null state, so the loop never selects them.
				if(BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.agentUnavailableCode != null && uc.code.equals(BroadworksSettings.callCenter.agentUnavailableCode) )
				{
					mSelectedItem = items.indexOf(item);
				}
			}
		}

		// no unavailable code matched: select the item for the plain ACD state
		for(int i=0; i<items.size(); i++)
			if(mSelectedItem == -1 && BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.agentACDState != null && BroadworksSettings.callCenter.agentACDState.equals(items.get(i).state))
				mSelectedItem = i;

		mACDAdapter = new ACDAdapter(this, items);
		ListView listview = (ListView) findViewById(android.R.id.list);
		listview.setAdapter(mACDAdapter);
		listview.setOnItemClickListener(onACDAdapterItemClick);

		TextView copyright_notice = (TextView) findViewById(R.id.account_copyright_notice);
		if(copyright_notice != null)
			copyright_notice.setText(Preferences.getInstance().getAppName());
	}

	public class ACDAdapter extends ArrayAdapter<Item> {
		public ACDAdapter(Context context, ArrayList<Item> arrayitems)
		{
			super(context, R.layout.contactdetail_presence_row, arrayitems);
		}

		/**
		 * Two view types stop the ListView from handing a header view to a state row or the other
		 * way round. getView only inflates when convertView is null and otherwise reuses the view
		 * as it is.
		 */
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			return getItem(position).type == Type.section ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Item item = getItem(position);

			LayoutInflater inflater = LayoutInflater.from(getContext());
			if(convertView == null)
			{
				if (item.type == Type.section) {
					convertView = inflater.inflate(R.layout.acdstate_row_header, parent, false);
				}
				else
					convertView = inflater.inflate(R.layout.acdstate_row, parent, false);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.text);
			tv.setText(Translator.getInstance().getString(item.text));

			// Header layouts may lack the image, hence the null check. The checkmark is made
			// INVISIBLE rather than GONE so the row keeps its space for it.
			ImageView iv = (ImageView) convertView.findViewById(R.id.image);
			if(iv != null)
			{
				if(mSelectedItem == position)
					iv.setVisibility(View.VISIBLE);
				else
					iv.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}

	AdapterView.OnItemClickListener onACDAdapterItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id)
		{
			Item item = items.get(position);

			Log.d(TAG, "onACDAdapterItemClick: " + position + " " + item.text);

			if(item.type == Type.section)
			{
				return; // A section header was clicked, nothing to do
			}

			// Collects the quoted names of joined centers that would be left unstaffed, separated
			// by commas, e.g. "Sales", "Support". It stays empty for any click other than
			// Sign-Out.
			String cc_names = "";
			if( item.state.equals("Sign-Out") && null != BroadworksSettings.callCenter )
			{
				// The check applies only when leaving another state; clicking Sign-Out while
				// already signed out skips it.
				if( !"Sign-Out".equals(BroadworksSettings.callCenter.agentACDState) )
				{
					// we are about to sign out of the ACD, but this might be the last available agent for some call centers...
					ArrayList<BroadWorksCallCenterDetails> cc_list = BroadworksSettings.callCenter.callCenterList;
					if(null != cc_list) for( BroadWorksCallCenterDetails cc : cc_list)
					{
						// A center is counted only if the agent joined it as available, its queue
						// status is cached in XSIEvents, and exactly one agent is staffed there.
						if(cc.available)
						{
							CallCenterMonitoringStatus monitoringStatus = XSIEvents.getInstance(mContext).mCallCenterQueues.get(cc.serviceUserId);

							if (monitoringStatus != null)
							{
								if( 1 == monitoringStatus.numAgentsStaffed ) {
									if(!cc_names.isEmpty() ) cc_names += ", ";
									cc_names += "\"" + BroadWorks.getInstance(mContext).getCCName(cc.serviceUserId) + "\"";
								}
							}
						}
					}
					if(!cc_names.isEmpty())
					{
						Log.d(TAG, "onACDAdapterItemClick: Sign-Out would not mean no agent in these joined cc's:" + cc_names);

						// The dialog's continue button completes the sign-out on its own, so this
						// handler stops here.
						show_lastAgentWarning(cc_names, position);
						return;
					}
				}
			}

			{
				// Staffed counts change only on a move into or out of Sign-Out. Sign-Out to
				// Available adds 1 to each available center, Available to Sign-Out subtracts 1,
				// and Available to Wrap-Up changes nothing.
				Log.d(TAG, "onACDAdapterItemClick: Sign-Out would not impact any joined cc's " + cc_names);

				// agent signs in again from Sign-Out, count them as staffed
				if("Sign-Out".equals(BroadworksSettings.callCenter.agentACDState) && !item.state.equals("Sign-Out"))
					adjust_numAgentsStaffed(1);
				// agent signs out without the warning, count them as no longer staffed
				else if(!"Sign-Out".equals(BroadworksSettings.callCenter.agentACDState) && item.state.equals("Sign-Out"))
					adjust_numAgentsStaffed(-1);

				mSelectedItem = position;
				Log.d(TAG, "onACDAdapterItemClick: mSelectedItem is now: " + mSelectedItem + " " + item.text);

				// The shared settings are updated before the write, because
				// writeCallCenterACDState reads them for its log and progress message. item.code
				// is null for plain states, which clears any earlier code.
				BroadworksSettings.callCenter.agentACDState = item.state;
				BroadworksSettings.callCenter.agentUnavailableCode = item.code;
				Log.d(TAG, "onACDAdapterItemClick: new agentACDState: " + BroadworksSettings.callCenter.agentACDState);
				Log.d(TAG, "onACDAdapterItemClick: new agentUnavailableCode: " + BroadworksSettings.callCenter.agentUnavailableCode);

				writeCallCenterACDState();

				// Redraws the checkmark at the new position while the write is still running.
				mACDAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Adds delta to the cached staffed-agent count of every joined, available center with a known
	 * queue status, clamping at zero: 1 with -1 gives 0, and 0 with -1 also gives 0. The updated
	 * status is put back under the same serviceUserId.
	 */
	void adjust_numAgentsStaffed(int delta)
	{
		Log.d(TAG, "adjust_numAgentsStaffed:  with: " + delta);
		ArrayList<BroadWorksCallCenterDetails> cc_list = BroadworksSettings.callCenter.callCenterList;
		if(null != cc_list) {
			for( BroadWorksCallCenterDetails cc : cc_list) {
				CallCenterMonitoringStatus monitoringStatus = XSIEvents.getInstance(mContext).mCallCenterQueues.get(cc.serviceUserId);
				if (monitoringStatus != null && cc.available)
				{
					Log.d(TAG, "adjust_numAgentsStaffed:  monitoringStatus.numAgentsStaffed " + cc.serviceUserId + " primo: " + monitoringStatus.numAgentsStaffed);
					monitoringStatus.numAgentsStaffed += delta;
					if(monitoringStatus.numAgentsStaffed < 0 )
						monitoringStatus.numAgentsStaffed = 0;
					XSIEvents.getInstance(mContext).mCallCenterQueues.put(cc.serviceUserId, monitoringStatus);
					Log.d(TAG, "adjust_numAgentsStaffed:  monitoringStatus.numAgentsStaffed " + cc.serviceUserId + " ultimo: " + monitoringStatus.numAgentsStaffed);

				}
			}
		}
	}

	/**
	 * Asks for confirmation before signing out when cc_names lists centers that would have no
	 * staffed agent. position is the Sign-Out row that gets the checkmark if the user continues.
	 */
	void show_lastAgentWarning(String cc_names, final int position)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Dialog));
		AlertDialog alertDialog = builder.create();

		alertDialog.setTitle(R.string.settings_callcenter_last_agent_warning_title);
		alertDialog.setMessage(String.format(getString(R.string.settings_callcenter_last_agent_warning), cc_names));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.settings_callcenter_last_agent_warning_continue), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					dialog.dismiss();
					// Follows the normal click path for Sign-Out: the state is set, the code is
					// cleared, counts drop by one, and then the server write runs.
					BroadworksSettings.callCenter.agentACDState = "Sign-Out";
					BroadworksSettings.callCenter.agentUnavailableCode = null;
					adjust_numAgentsStaffed(-1);
					Log.d(TAG, "onACDAdapterItemClick: new agentACDState: " + BroadworksSettings.callCenter.agentACDState);
					Log.d(TAG, "onACDAdapterItemClick: new agentUnavailableCode: " + BroadworksSettings.callCenter.agentUnavailableCode);

					writeCallCenterACDState();
					mSelectedItem = position;

					mACDAdapter.notifyDataSetChanged();
			}});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.settings_callcenter_last_agent_warning_cancel), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					dialog.dismiss();
					// Cancel leaves mSelectedItem and the settings unchanged, so the redraw shows
					// the previous selection.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mACDAdapter.notifyDataSetChanged();
						}
					});
			}});

		alertDialog.show();
	}

	// Value of ACD state changed by user, update server
	private void writeCallCenterACDState()
	{
		// Display names of the ACD states, indexed by agentACDState_index() and used only for the
		// log and the progress message.
		String[] ACDstates = getResources().getStringArray(R.array.contactdetail_fragment_row_callcenter_acd_spinner_values);

		Log.d(TAG, "writeCallCenterACDState(), agentACDState: " + BroadworksSettings.callCenter.agentACDState + " (" + ACDstates[BroadworksSettings.callCenter.agentACDState_index()] + ")" );
		Log.d(TAG, "writeCallCenterACDState(), agentUnavailableCode: " + BroadworksSettings.callCenter.agentUnavailableCode);
		mProgressDialog = ProgressDialog.show(SettingCallCenterACDActivity.this, null,
				String.format(getString(R.string.progress_changing_callcenter_acd), ACDstates[BroadworksSettings.callCenter.agentACDState_index()]), true);
		// A null result means success and closes the screen. Any other result is an error text
		// that is shown in a Snackbar, after which refresh() is called.
		XSIActionsWriteSettingsTask task = new XSIActionsWriteSettingsTask() {
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);

				if(mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				mProgressDialog = null;

				if( result != null )
				{
					Log.d(TAG, "writeCallCenterACDState() failed: " + result );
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

	/**
	 * One list row. Section headers use the one-argument constructor and have a null state and
	 * code; selectable rows carry the state string and, for unavailable-code rows, the code as
	 * well.
	 */
	class Item {
		String text;
		String state;
		String code;
		boolean selected;
		Type type;

		public Item(String text, String state, String code, Type type)
		{
			this.text = text;
			this.state = state;
			this.code = code;
			this.type = type;
		}

		public Item(String text)
		{
			this.text = text;
			this.type = Type.section;
		}
	}

	/**
	 * section rows use the header layout and are ignored on click; agentUnavailableCode rows carry
	 * a code alongside the Unavailable state.
	 */
	public enum Type
	{
		agentACDState, agentUnavailableCode, section;
	}

}
