/*
 * Shows the BroadWorks call log as a tappable list. onResume draws the cached entries, registers
 * for three broadcasts and, when "Basic Call Logs" is assigned, asks BroadWorks for fresh logs;
 * matching broadcasts then rebuild the list. updatelistview copies BroadWorks' mCalllogs into
 * mCalllog, turning placed, received and missed entries into icon rows, and notifies the adapter,
 * which binds each LogEntry through a ViewHolder. Tapping a row dials its dialstring through
 * Calls, first asking for CALL_PHONE when native dialing is on. onCreateView must run before
 * updatelistview, because it creates mCalllog and the adapter.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CallLog;

import java.util.ArrayList;
import java.util.List;

public class CalllogFragment extends ListFragment {
    static String TAG = "ccbw.CalllogFragment";

    private boolean mIsVisibleToUser = false;   // set from setUserVisibleHint()

    /**
     * Rows currently shown. This exact list object is handed to the adapter, so updatelistview
     * clears and refills it in place instead of replacing it.
     */
    private List<LogEntry> mCalllog;

    /**
     * Static, so it is held at class level; each onCreateView replaces it with an adapter over
     * that instance's mCalllog.
     */
    private static BaseAdapter adapter;
    /**
     * Dismissed and set to null when a BroadcastFromCalls arrives and again on every resume.
     */
    ProgressDialog mProgressDialog = null;
    /**
     * Root view kept so updateProgressBar can look up the progress bar and empty-text widgets
     * later.
     */
    private View mView;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint(),  isVisibleToUser: " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        // The list is only rebuilt once the fragment is attached, since updatelistview needs the
        // activity and context, and only when the page becomes visible.
        if (isAdded() && isVisibleToUser) {
            updatelistview();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView: ");

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        mView = inflater.inflate(R.layout.calllog_fragment, container, false);

        getActivity().getResources();

        mCalllog = new ArrayList<>();

        adapter = new LogEntryAdapter(getActivity(), mCalllog);

        setListAdapter(adapter);

        // Without this, onCreateOptionsMenu is never called and the refresh button does not
        // appear.
        setHasOptionsMenu(true);

        return mView;
    }

    /**
     * Handles the three actions registered in onResume. BroadWorks broadcasts always rebuild the
     * list, XSI events only sometimes, and a BroadcastFromCalls also closes the progress dialog. A
     * non-empty "error" extra other than "OK" is shown in a Snackbar exactly once per broadcast.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String reason = intent.getStringExtra("error");

            String intentAction = intent.getAction();
            String eventType = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");

            // if one occurs because BroadWorks data changed..
            if ("BroadcastFromBroadWorks".equals(intentAction)) {
                Log.d(TAG, "updateReceiver, " + intentAction + ", event: " + eventType + ", userId: " + userId + ", error: " + reason);
                updatelistview();
            }

            // if one occurs because of activity by this user..
            else if ("BroadcastFromXSIEvents".equals(intentAction)) {
                // Call-control events rebuild the list for anyone; any other XSI event only does
                // so when its userId matches the configured username. For example, an event for
                // another user with type "kEventType_other" is ignored here, but its error can
                // still be shown below.
                if ("kEventType_cc".equals(eventType) || Preferences.getInstance().getUsername().equals(userId)) {
                    Log.d(TAG, "updateReceiver, " + intentAction + ", event: " + eventType + ", userId: " + userId + ", error: " + reason);
                    updatelistview();
                }
            }

            // do show any errors that occur..
            if (!"BroadcastFromCalls".equals(intentAction) && reason != null && reason.length() > 0 && !reason.equals("OK")) {
                View view = getActivity().findViewById(android.R.id.content);
                if (view != null)
                    Snackbar.make(view, reason, Snackbar.LENGTH_LONG).show();
            }


            // after we have done to update of the calllog, we refresh ourselves..
            if ("BroadcastFromCalls".equals(intentAction)) {

                // if this goes on, we're done..
                if (mProgressDialog != null) {
                    // The dialog is dismissed before the list is rebuilt, and the field is cleared
                    // so onResume does not dismiss it a second time.
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                updatelistview();


                // do show any errors that occur..
                if (reason != null && reason.length() > 0 && !reason.equals("OK")) {
                    View view = getActivity().findViewById(android.R.id.content);
                    if (view != null)
                        Snackbar.make(view, reason, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    };


    /**
     * Matched in onRequestPermissionsResult to pick out the CALL_PHONE request made in
     * onListItemClick.
     */
    private static int kRequestCode_askPermissions = 10;

    // on resume, render what we have and request fresh call logs..
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Cached data is drawn right away, so the list is not empty while the fresh fetch is
        // running.
        updatelistview();

        IntentFilter filter = new IntentFilter("BroadcastFromCalls");
        filter.addAction("BroadcastFromBroadWorks");
        filter.addAction("BroadcastFromXSIEvents");
        // Registered here and unregistered in onPause, so the two calls stay paired and updates
        // only arrive while the fragment is resumed.
        getActivity().registerReceiver(updateReceiver, filter);

        // dismiss any leftover progress dialog..
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;

        // try to refresh the calllog on each resume..
        if (BroadWorks.getInstance(getContext()).isAssigned("Basic Call Logs"))
            BroadWorks.getInstance(getContext()).getCallLogs(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // position indexes mCalllog directly, which works because the adapter wraps that same
        // list.
        LogEntry clicked = mCalllog.get(position);

        Log.d(TAG, "onListItemClick: " + clicked.name + ", " + clicked.number + ", dialstring: " + clicked.dialstring);

        // if there definitely is a number available, it is simple to proceed..
        if (clicked.dialstring != null && Util.isDialable(clicked.dialstring)) {

            if (Calls.getInstance().useNativeDialing()) {
                // Only native dialing needs CALL_PHONE. If it is missing, the permission is
                // requested and the method returns, so the user has to tap the row again once it
                // is granted.
                if (ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, kRequestCode_askPermissions);
                    Log.d(TAG, "onListItemClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
                    return;
                }
            }

            Calls.getInstance().call(clicked.dialstring, getContext());
        }

        // if not, just log it..
        else {
            Log.d(TAG, "onListItemClick(), isDialable() says no for dialstring: " + clicked.dialstring);
        }



    }


    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == kRequestCode_askPermissions) {

            // permissions and grantResults are parallel arrays. A denial of CALL_PHONE shows a
            // Snackbar; a grant shows nothing.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.CALL_PHONE)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        View view = getActivity().findViewById(android.R.id.content);
                        if (view != null)
                            Snackbar.make(view, R.string.dialing_not_permitted, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // hides the progress bar and shows the empty / not assigned text where needed..

    public void updateProgressBar() {

        // Skipped while the fragment is not visible, so widget lookups only happen on a live,
        // shown view.
        if (this.isVisible()) {
            Log.d(TAG, "updateProgressBar()");

            TextView emptyText = null;
            ProgressBar progressBar = null;
            TextView progressBarText = null;

            if (mView != null) {
                progressBar = mView.findViewById(R.id.progressBar);
                progressBarText = mView.findViewById(R.id.progressBar_text);
                emptyText = mView.findViewById(R.id.empty_text);
            }

            // we now have the widget references, and we can display the right thing..
            if (progressBar != null && emptyText != null && progressBarText != null) {

                // The progress bar and its text are hidden on every call, whatever state follows.
                progressBar.setVisibility(View.GONE);
                progressBarText.setVisibility(View.GONE);

                // There are three outcomes. If the service is not assigned, the "not assigned"
                // text is shown. If it is assigned with zero entries, the "empty" text is shown.
                // If it is assigned with entries, the empty text is hidden.
                if (!BroadWorks.getInstance(getContext()).isAssigned("Basic Call Logs")) {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.calllog_fragment_not_assigned);
                }

                // the service is assigned, but there is no data..
                else if (BroadWorks.getInstance(getContext()).mCalllogs.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.calllog_fragment_empty);
                }
                // service is assigned, and we already have data, so proceed..
                else {
                    emptyText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches the call logs again and updates the list when done.
     */
    void refresh() {

        updateProgressBar();

        // fetch the call logs, then update the list
        if (BroadWorks.getInstance(getContext()).isAssigned("Basic Call Logs")) {
            // err is ignored, so the list is rebuilt whether the fetch succeeded or failed.
            BroadWorks.getInstance(getContext()).getCallLogs(new BroadWorks.DoneCallback() {
                @Override
                public void done(String err) {
                    updatelistview();
                }
            });
        }

    }

    public void updatelistview() {

        updateProgressBar();

        // The shared BroadWorks list is read directly, so rows reflect whatever it holds at this
        // moment.
        final List<CallLog.Entry> entries = BroadWorks.getInstance(getContext()).mCalllogs;

        // if no effective resources, we're not ready to proceed..
        if (getActivity() == null || getActivity().getResources() == null || getContext() == null) {
            Log.d(TAG, "updatelistview() aborted - could not getRessources()");
            return;
        }

        getActivity().getResources();

        // ok, if we have the resources, our work is cut out for us..
        mCalllog.clear();

        // Types are matched exactly. An entry of any other type is skipped, so mCalllog can end up
        // shorter than mCalllogs.
        for (int i = 0; i < entries.size(); i++) {

            CallLog.Entry entry = entries.get(i);

            // outgoing call..
            if (entry.type.equals("placed")) {
                mCalllog.add(new LogEntry(ContextCompat.getDrawable(getContext(), R.drawable.ic_call_made_black_24dp), entry.name, entry.phoneNumber, DateTimeUtils.formatTimestamp(entry.time), entry.dialstring));

            }

            // incoming call, but accepted..
            else if (entry.type.equals("received")) {
                mCalllog.add(new LogEntry(ContextCompat.getDrawable(getContext(), R.drawable.ic_call_received_black_24dp), entry.name, entry.phoneNumber, DateTimeUtils.formatTimestamp(entry.time), entry.dialstring));
            }

            // a missed call..
            else if (entry.type.equals("missed")) {
                mCalllog.add(new LogEntry(ContextCompat.getDrawable(getContext(), R.drawable.ic_call_missed_black_24dp), entry.name, entry.phoneNumber, DateTimeUtils.formatTimestamp(entry.time), entry.dialstring));
            }
        }
        Log.d(TAG, "updatelistview(), mCalllog.size():" + mCalllog.size());
        // Tells the adapter its backing list changed so the ListView redraws.
        adapter.notifyDataSetChanged();
    }


    /**
     * One display row. The constructor may replace a placeholder name with a contact name or with
     * the number itself.
     */
    public class LogEntry {

        public final Drawable icon;
        public final String name;
        public final String number;
        public final String timestamp;
        public final String dialstring;

        public LogEntry(Drawable icon, String calleeName, String calleeNumber, String timestamp, String dialstring) {

            this.icon = icon;
            this.timestamp = timestamp;
            this.dialstring = dialstring;

            // so we also try to use the 'better' name if available..
            if (calleeNumber != null && calleeName != null && (calleeName.equals("Unavailable") || calleeName.contains(calleeNumber))) {

                // getContext() here is the enclosing fragment's, which is why LogEntry is a
                // non-static inner class.
                final String host = ContactUtil.getInstance().findContactName(getContext(), calleeNumber);
                if (host != null) {
                    this.name = host;
                    this.number = calleeNumber;
                } else {
                    this.name = calleeNumber;
                    this.number = null; // name equals the number already...
                }
            } else {
                this.name = calleeName;
                this.number = calleeNumber;
            }
        }
    }

    public class LogEntryAdapter extends ArrayAdapter<LogEntry> {

        public LogEntryAdapter(Context context, List<LogEntry> entries) {
            super(context, R.layout.calllog_fragment_row, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LogEntry entry = getItem(position);
            ViewHolder viewHolder;

            // A new row is inflated and its child views are cached in a ViewHolder tag unless
            // convertView passes this check; otherwise the holder is taken from the tag.
            if (convertView == null || convertView.getId() != R.layout.calllog_fragment_row) {

                LayoutInflater ll = LayoutInflater.from(getContext());

                convertView = ll.inflate(R.layout.calllog_fragment_row, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.calllog_fragment_row_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.calllog_fragment_row_name);
                viewHolder.number = (TextView) convertView.findViewById(R.id.calllog_fragment_row_number);
                viewHolder.timestamp = (TextView) convertView.findViewById(R.id.calllog_fragment_row_timestamp);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.icon.setImageDrawable(entry.icon);
            viewHolder.name.setText(entry.name);
            // number may be null (see LogEntry), which leaves this text view empty.
            viewHolder.number.setText(entry.number);
            viewHolder.timestamp.setText(entry.timestamp);


            return convertView;
        }
    }


    /**
     * Holds a row's child views so binding does not repeat findViewById for every row.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView number;
        TextView timestamp;
    }


    /*
     * a Fragment can have its own menu and command handler..
     *
     * In this case, we use it for the refresh button.
     *
     */

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Any existing items are cleared first, so the menu ends up holding only the refresh
        // menu's items.
        if (menu != null) {
            menu.clear();
        }

        inflater.inflate(R.menu.refresh, menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items

        // if it is the android 'BACK' something, then handle this as (almost) equivalent of a 'CANCEL' on the dialog
        if (item.getItemId() == android.R.id.home) {

            Log.d(TAG, "onOptionsItemSelected(), home pressed");
            getActivity().onBackPressed();

            return true;
        } else if (item.getItemId() == R.id.action_refresh) {
            // refresh only fetches when the service is assigned, and it rebuilds the list in the
            // fetch callback.
            refresh();

            Log.d(TAG, "onOptionsItemSelected: refresh");

            return true;
        } else {

            Log.d(TAG, "onOptionsItemSelected: something else than refresh: " + item.getItemId());

            return super.onOptionsItemSelected(item);
        }
    }
}
