/*
 * Shows the contact directory as a tabbed, searchable list whose rows come from a LiveData query
 * on the local database. Each tab maps to a SQL filter kept in mSourceQuery, and the search box
 * plus an optional group restriction build mSearchQuery. requeryLiveData joins the two strings and
 * swaps the observed LiveData so that the adapter receives the matching rows. A refresh either
 * reloads phone contacts or clears cached presence data and refetches the enterprise directory,
 * while a broadcast receiver registered between onResume and onPause requeries when phone contacts
 * or the user's profile arrive. Tapping a row opens a detail screen chosen by the row's source.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsViewModel;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;
import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class ContactsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = MainActivity.TAG_PREFIX + "ContactsFragment";

    /**
     * Set in onAttach from the host activity and cleared in onDetach, so it is only non-null while
     * the fragment is attached.
     */
    private OnListFragmentInteractionListener mListener;
    private LinearLayout mDataView;
    /**
     * The list view found inside the swipe container; its adapter is created in onCreateView once
     * the view chain resolves to this type.
     */
    public FastScrollRecyclerView mRecyclerView;
    private TextView mEmptyView;
    private LinearLayout mContactsView;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private final int kRequestCode_read_contacts = 11;
    private AppCompatButton mContactPermissionsButton;
    private TabLayout mTabLayout;
    /**
     * Holds one filter string per tab, in the same order the tabs are added, so indexOf(filter)
     * gives that filter's tab position. A filter that was never added yields -1, which no tab
     * position equals, so its branch in the listener is skipped.
     */
    private List<String> mTabPositions = new ArrayList<>();

    /**
     * SQL WHERE fragment for the selected tab, such as "(favorite=1) "; it always comes first when
     * joined with mSearchQuery.
     */
    private String mSourceQuery;
    /**
     * Suffix appended after mSourceQuery: an optional group clause followed by one LIKE term per
     * search word, each starting with " AND ".
     */
    private String mSearchQuery;
    private LiveData<List<DirectoryDetails>> mLiveData;
    private DirectoryDetailsViewModel mViewModel;
    private ContactsFragmentRecyclerViewAdapter mRecyclerViewAdapter;
    private String[] mSortOrders;
    /**
     * Index into mSortOrders: 0 means first name first, 1 means last name first, matching the two
     * preference strings used in the dialog.
     */
    private int mSelectedSortOrder = 0;
    /**
     * The observer currently attached to mLiveData; set to null whenever it is detached, so the
     * null checks below can tell whether one exists.
     */
    private Observer mObserver;
    private SearchView mSearchView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ContactsFragment() {
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        // The menu is cleared before inflating so that items already in it, including those from
        // an earlier inflate, are not listed twice.
        if(menu != null) {
            menu.clear();
        }
        inflater.inflate(R.menu.menu_enterprise_contacts, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        // The search item's action view is the SearchView; every text change goes through
        // onQueryTextListener, so filtering is live and the submit button is not needed.
        mSearchView = (SearchView) item.getActionView();
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setOnQueryTextListener(onQueryTextListener);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected()");
        if(item.getItemId() == R.id.action_sortorder) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(getString(R.string.action_sortorder));
            builder.setIcon(R.drawable.ic_sort_black_24dp);
            // The selection is reloaded from the stored preference each time the dialog opens, so
            // a choice that was not saved is discarded. Any value other than "Firstname, LastName"
            // maps to 1.
            mSelectedSortOrder = (Preferences.getInstance().getSortOrder().equals("Firstname, LastName") ? 0 : 1);
            // The item listener only records the tapped index in mSelectedSortOrder; nothing is
            // stored until the positive button is pressed.
            builder.setSingleChoiceItems(mSortOrders, mSelectedSortOrder,sortOrderDialogListener);

            builder.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Saves the sort preference first, because requeryLiveData reads it when it
                    // builds the new LiveData; the filters stay the same, so only the ordering
                    // changes.
                    Preferences.getInstance().setSortOrder(mSelectedSortOrder == 0 ? "Firstname, LastName" : "LastName, FirstName");
                    requeryLiveData(mSourceQuery + mSearchQuery);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
        else if(item.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected(), action == topbar_action_refresh");
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void contactsAreUpdated() {
        Log.d(TAG, "contactsAreUpdated()");
    }

    /**
     * Shows the refresh spinner and reloads data for the current tab. The phone tab reloads device
     * contacts; every other tab refetches from the server. The spinner is stopped from a callback
     * that is marshalled onto the UI thread.
     */
    public void refresh() {
        Log.d(TAG, "refresh()");
        mSwipeRefreshLayout.setRefreshing(true);

        // Phone contacts can only be reloaded with READ_CONTACTS granted. Without it the spinner
        // is turned off at once and the list is left as it is.
        if (mTabLayout.getSelectedTabPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_phone)) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // delete contacts from the database that are local phone contacts
                CCBWDatabase.getInstance(getContext()).detailsDao().clear("phone");

                // The application context is passed so that the loader does not hold this
                // fragment's activity.
                ContactUtil.getInstance().loadContacts(getContext().getApplicationContext(), new ContactUtil.DoneCallback() {
                    @Override
                    public void done(final String error) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } else {
            // Clears hook status held in memory and in the database, plus the presence and
            // calendar tables, before the enterprise directory is fetched again.
            XSIEvents.getInstance(getContext()).mHookStatus.clear();
            CCBWDatabase.getInstance(getContext()).detailsDao().clearAllHookStatusAndPresence();
            CCBWDatabase.getInstance(getContext()).blueCloudPresenceDao().clear();
            CCBWDatabase.getInstance(getContext()).blueCloudCalendarAppointmentDao().clear();
            // Fetches the signed-in user's own directory entry, announces it through a
            // "kEventType_cc" broadcast, and then requests the full directory with no callback.
            // The spinner therefore stops once the user's own entry has returned.
            BroadWorks.getInstance(getContext()).getEnterpriseDirectoryEntryFor(Preferences.getInstance(getContext()).getUsername(), new BroadWorks.DoneCallback() {
                @Override
                public void done(final String error) {
                    Log.d(TAG, "getEnterpriseDirectoryEntryFor(" + Preferences.getInstance(getContext()).getUsername() + ").onSuccessResponse()");
                    CCBWBroadcast.sendBroadcast(getContext(), TAG, "BroadcastFromXSIActions", "kEventType_cc", Preferences.getInstance(getContext()).getUsername(), null, null);
                    Log.d(TAG, "getEnterpriseDirectoryEntryFor(" + Preferences.getInstance(getContext()).getUsername() + ").onSuccessResponse() - getting the entire directory now...");
                    BroadWorks.getInstance(getContext()).getEnterpriseDirectory(null);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate() savedInstanceState = " + savedInstanceState.toString());
        } else {
            Log.d(TAG, "onCreate()");
        }
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

    }

    /**
     * Builds the tab bar, chooses the starting filter and wires the list to its LiveData. The root
     * view is narrowed step by step: the root LinearLayout, then the swipe container, then the
     * recycler view. Each later step depends on the earlier type check passing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.contacts_fragment, container, false);
        Log.d(TAG, "onCreateView()");

        mSearchQuery = "";
        // When the app restricts contacts to the user's group and a profile is loaded, every query
        // gets a group clause. For example, groupId Sales becomes " AND groupId = 'Sales'", with
        // sqlEscapeString adding the quotes.
        if (Preferences.getInstance().isCCBW() && Preferences.getInstance().shouldFilterContactsOnGroupId() && BroadWorks.mProfile != null) {
            if (BroadWorks.mProfile.groupId != null) {
                mSearchQuery = " AND groupId = " + DatabaseUtils.sqlEscapeString(BroadWorks.mProfile.groupId);
            }
        }
        mSortOrders = new String[]{
                getString(R.string.sort_order_firstname_first),
                getString(R.string.sort_order_lastname_first)
        };
        mSelectedSortOrder = (Preferences.getInstance().getSortOrder().equals("Firstname, LastName") ? 0 : 1);

        if (view instanceof LinearLayout) {
            mContactsView = (LinearLayout)view;
            mTabLayout = mContactsView.findViewById(R.id.tablayout);
            mEmptyView = mContactsView.findViewById(R.id.empty_view);
            mDataView = mContactsView.findViewById(R.id.data_view);
            mContactPermissionsButton = mContactsView.findViewById(R.id.contact_permission_button);
            view = mContactsView.findViewById(R.id.swipe_container);

            // Tabs are added in a fixed order: favorites (optional), enterprise, personal
            // (optional), phone, all. With both optional tabs off, the list is [enterprise, phone,
            // "source is not null"], at positions 0, 1 and 2.
            mTabPositions.clear();
            if(Preferences.getInstance().shouldShowFavorites()) {
                mTabPositions.add("favorite=1");
                mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.contacts_favorites)));
            }
            mTabPositions.add(DirectoryDetails.AV_filter_enterprise);
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.contacts_enterprise)));

            if (Preferences.getInstance(getContext()).isQSC() && Preferences.getInstance(getContext()).shouldShowPersonalDirectory()) {
                mTabPositions.add(DirectoryDetails.AV_filter_personal);
                mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.contacts_personal)));
            }
            mTabPositions.add(DirectoryDetails.AV_filter_phone);
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.contacts_phone)));
            mTabPositions.add("source is not null");
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.contacts_all)));

            // The listener is added after the tabs, so the automatic selection of the first added
            // tab does not reach it.
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    String tabTitle = null;
                    mEmptyView.setVisibility(View.GONE);
                    mDataView.setVisibility(View.VISIBLE);
                    mContactPermissionsButton.setVisibility(View.GONE);
                    // Rebuilds the source filter from scratch for the chosen tab, wrapped in
                    // parentheses so that the OR terms of the enterprise tab stay grouped before
                    // the " AND " clauses of mSearchQuery. For example, an enterprise tab with
                    // common contacts included gives "(" + enterprise + " OR " + group + ") ".
                    mSourceQuery = "(";
                    if(tab.getPosition() == mTabPositions.indexOf("source is not null")) {
                        mSourceQuery += "source is not null";
                        tabTitle = "contacts_tab_all";
                    }
                    if (tab.getPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_enterprise)) {
                        mSourceQuery += DirectoryDetails.AV_filter_enterprise;
                        // One branch of the configuration folds the group filter in
                        // unconditionally; the other adds personal and common contacts only when
                        // their preferences are on.
                        if (Preferences.getInstance(getContext()).isQSC()) {
                            mSourceQuery += (" OR " + DirectoryDetails.AV_filter_group);
                        } else {
                            if (Preferences.getInstance(getContext()).shouldIncludePersonalContacts()) {
                                mSourceQuery += (" OR " + DirectoryDetails.AV_filter_personal);
                            }
                            if (Preferences.getInstance(getContext()).shouldIncludeCommonContacts()) {
                                mSourceQuery += (" OR " + DirectoryDetails.AV_filter_group);
                            }
                        }
                        tabTitle = "contacts_tab_enterprise";
                    }
                    if(tab.getPosition() == mTabPositions.indexOf("favorite=1")) {
                        mSourceQuery += "favorite=1";
                        tabTitle = "contacts_tab_favorites";
                    }
                    if (tab.getPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_phone)) {
                        mSourceQuery += DirectoryDetails.AV_filter_phone;
                        // The row count is checked when the tab is shown. With no phone rows, the
                        // list is hidden and the empty view explains why: either there are no
                        // contacts, or permission is missing and a button to request it is shown.
                        int count = CCBWDatabase.getInstance(getContext()).detailsDao().countUsers("phone");
                        if(count == 0) {
                            mEmptyView.setVisibility(View.VISIBLE);
                            mDataView.setVisibility(View.GONE);
                            if (ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.READ_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                mEmptyView.setText(R.string.contact_fragment_empty);
                            } else {
                                // The rationale answer is only logged here; the same message and
                                // button are shown either way.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                                    android.util.Log.v(TAG, "shouldShowRequestPermissionRationale says yes for READ_CONTACTS");
                                }
                                mEmptyView.setText(R.string.contact_fragment_phone_contacts_access_not_permitted);
                                mContactPermissionsButton.setVisibility(View.VISIBLE);
                                mContactPermissionsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Log.v(TAG, "mContactPermissionsButton.onClick(), doing a requestPermissions(), for READ_CONTACTS");
                                        requestPermissionLauncher.launch(Manifest.permission.READ_CONTACTS);
                                    }
                                });
                            }
                        }
                        tabTitle = "contacts_tab_phone";
                    }
                    if(tab.getPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_group)) {
                        mSourceQuery += DirectoryDetails.AV_filter_group;
                        tabTitle = "contacts_tab_group";
                    }
                    if(tab.getPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_personal)) {
                        mSourceQuery += DirectoryDetails.AV_filter_personal;
                        tabTitle = "contacts_tab_personal";
                    }

                    mSourceQuery += ") ";
                    Log.d(TAG, "mTabLayout.onTabSelected() " + tabTitle + ", mSourceQuery: " + mSourceQuery);
                    // While onCreateView is still running, the fragment is not yet visible, so
                    // this call does nothing; the first LiveData is then created further down in
                    // onCreateView.
                    requeryLiveData(mSourceQuery + mSearchQuery);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        // The favorites tab is preferred at start-up only if it exists and holds at least one row;
        // otherwise the enterprise tab is used.
        int count = CCBWDatabase.getInstance(getContext()).detailsDao().countFavorites();
        // only jump to favorites when that tab exists
        if(count > 0 && mTabPositions.contains("favorite=1")) {
            // mSourceQuery is assigned directly because select() on a tab that is already selected
            // fires onTabReselected, which does nothing here, instead of onTabSelected.
            mSourceQuery = "favorite=1";
            TabLayout.Tab tabAt = mTabLayout.getTabAt(mTabPositions.indexOf("favorite=1"));
            tabAt.select();
        }
        else {
            // Repeats the enterprise filter built in the tab listener, so that the starting query
            // matches what selecting that tab would produce.
            mSourceQuery = "(" + DirectoryDetails.AV_filter_enterprise;

            if (Preferences.getInstance(getContext()).isQSC()) {
                mSourceQuery += (" OR " + DirectoryDetails.AV_filter_group);
            } else {
                if (Preferences.getInstance(getContext()).shouldIncludePersonalContacts()) {
                    mSourceQuery += (" OR " + DirectoryDetails.AV_filter_personal);
                }
                if (Preferences.getInstance(getContext()).shouldIncludeCommonContacts()) {
                    mSourceQuery += (" OR " + DirectoryDetails.AV_filter_group);
                }
            }

            mSourceQuery += ") ";
            TabLayout.Tab tabAt = mTabLayout.getTabAt(mTabPositions.indexOf(DirectoryDetails.AV_filter_enterprise));
            tabAt.select();
        }


        if (view instanceof SwipeRefreshLayout) {
            mSwipeRefreshLayout = (SwipeRefreshLayout)view;
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
            mSwipeRefreshLayout.setRefreshing(false);
            // Disabling the layout turns off the pull-to-refresh gesture; the spinner is still
            // driven by refresh(), which is reached from the menu.
            mSwipeRefreshLayout.setEnabled(false);
            view = mSwipeRefreshLayout.findViewById(R.id.list);
        }
        if (view instanceof FastScrollRecyclerView) {
            Context context = view.getContext();
            mRecyclerView = (FastScrollRecyclerView) view;


            // The view model is scoped to this fragment, so it survives configuration changes
            // along with the fragment.
            mViewModel = new ViewModelProvider(this).get(DirectoryDetailsViewModel.class);
            // This first observer is not attached here; onResume attaches it, and then
            // requeryLiveData replaces it together with the LiveData.
            mObserver = new Observer<List<DirectoryDetails>>() {
                @Override
                public void onChanged(@Nullable final List<DirectoryDetails> directory) {
                    Log.d(TAG, "onCreateView(), onChanged() - directory.size(): " + directory.size());
                    mRecyclerViewAdapter.addItems(directory);
                }
            };
            mLiveData = mViewModel.getEnterpriseDirectory(mSourceQuery + mSearchQuery, Preferences.getInstance(getContext()).getSortOrder());
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mRecyclerViewAdapter = new ContactsFragmentRecyclerViewAdapter(getContext().getApplicationContext(), new ArrayList<DirectoryDetails>(), this, R.layout.contact_fragment_row);
            mRecyclerView.setAdapter(mRecyclerViewAdapter);

            mRecyclerView.setOnFastScrollStateChangeListener(new OnFastScrollStateChangeListener() {
                @Override
                public void onFastScrollStart() {
                    // The flag is only set on the adapter while the fast-scroll thumb is dragged.
                    // When the drag stops, every row is rebound so that all rows are drawn with
                    // the flag cleared.
                    mRecyclerViewAdapter.mIsScrolling = true;
                }

                @Override
                public void onFastScrollStop() {
                    mRecyclerViewAdapter.mIsScrolling = false;
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            });

        }
        return mContactsView;
    }

    /**
     * Row click handler, passed to the adapter as its listener. It expects the clicked view's tag
     * to be the row's DirectoryDetails. Phone contacts open the phone detail screen with their
     * device contact id; all other rows open the directory detail screen. Both receive the userId.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        DirectoryDetails details = (DirectoryDetails) view.getTag();
        Log.d(TAG, "onClick(), details = " + details.toString());
        Log.d(TAG, "onClick(), userId = " + details.userId);
        Log.d(TAG, "onClick(), source = " + details.source);

        Bundle bundle = new Bundle();
        if ("phone".equals(details.source)) {
            intent = new Intent(getActivity(), PhoneContactDetailActivity.class);
            bundle.putLong("id", details.phone_contact_id);
        } else {
            intent = new Intent(getActivity(), ContactDetailActivity.class);
        }
        bundle.putString("userId", details.userId);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * The host must implement OnListFragmentInteractionListener; attaching to any other context
     * throws a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DirectoryDetails item);
    }


    /**
     * Replaces the displayed query. It acts only while the fragment is added and visible, and
     * otherwise leaves the current LiveData in place. The old LiveData's observers are removed
     * first, so rows from the previous filter no longer reach the adapter. A new LiveData is then
     * obtained using the current sort preference, and each list it emits is passed to the
     * adapter's addItems.
     */
    void requeryLiveData(final String query) {
        Log.d(TAG, "requeryLiveData(), query: " + query);
        if (isAdded() && isVisible()) {
            if(mObserver != null) {
                mLiveData.removeObserver(mObserver);
            }
            mLiveData.removeObservers(this);
            Log.d(TAG, "requeryLiveData(), mLiveData.hasObservers(): " + mLiveData.hasObservers());
            mObserver = null;
            mLiveData = mViewModel.getEnterpriseDirectory(query, Preferences.getInstance(getContext()).getSortOrder());
            mObserver = new Observer<List<DirectoryDetails>>() {
                @Override
                public void onChanged(@Nullable final List<DirectoryDetails> directory) {
                    Log.d(TAG, "requeryLiveData(), onChanged() - query: " + query);
                    Log.d(TAG, "requeryLiveData(), onChanged() - directory.isEmpty(): " + directory.isEmpty());
                    Log.d(TAG, "requeryLiveData(), onChanged() - directory.size(): " + directory.size());
                    Log.d(TAG, "requeryLiveData(), onChanged() - mSearchView.isIconified: " + mSearchView.isIconified());

                    mRecyclerViewAdapter.addItems(directory);
                }
            };
            // Observing with this fragment as the lifecycle owner means updates stop while it is
            // not started, and the observer is removed when the fragment is destroyed.
            mLiveData.observe(this, mObserver);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    /**
     * Pairs with onResume. It detaches the observer and unregisters the receiver. The receiver
     * must have been registered in onResume, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause()");
        if(mSearchView != null) {
            mSearchView.clearFocus();
        }
        if(mObserver != null) {
            mLiveData.removeObserver(mObserver);
        }
        mLiveData.removeObservers(this);
        mObserver = null;
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Reattaches the stored observer, if any, before requeryLiveData replaces both it and the
        // LiveData. After a pause mObserver is null, so only the requery restores updates.
        if(mLiveData != null) {
            mLiveData.removeObservers(this);
        }
        if(mObserver != null && mLiveData != null) {
            mLiveData.observe(this, mObserver);
        }

        // The receiver listens for two actions: phone-contact loading results and server action
        // events.
        IntentFilter filter = new IntentFilter("FromContactsUtil");
        filter.addAction("BroadcastFromXSIActions");

        requeryLiveData(mSourceQuery + mSearchQuery);
        getActivity().registerReceiver(updateReceiver, filter);
    }

    /**
     * Reacts only while the fragment is visible and only for the tab that the event affects. UI
     * changes are posted to the UI thread, and the query is then rebuilt.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("error");
            String action = intent.getAction();
            String event = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");

            if("FromContactsUtil".equals(action)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", error: " + error);
                if (isVisible() && isAdded()) {
                    if (mTabLayout.getSelectedTabPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_phone)) {
                        // Sets the phone filter without the parentheses used by the tab listener;
                        // since it is a single term, the SQL means the same. The trailing space is
                        // added below before the requery.
                        mSourceQuery = DirectoryDetails.AV_filter_phone;
                        final int count = CCBWDatabase.getInstance(getContext()).detailsDao().countUsers("phone");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stuff that updates the UI
                                mEmptyView.setVisibility(View.GONE);
                                mDataView.setVisibility(View.GONE);
                                // The list view stays hidden when there are no phone rows;
                                // otherwise it is shown and the list is requeried so that the
                                // newly loaded contacts appear.
                                if (count == 0) {
                                    mEmptyView.setVisibility(View.VISIBLE);
                                    mEmptyView.setText(R.string.contact_fragment_empty);
                                } else {
                                    mEmptyView.setVisibility(View.GONE);
                                    mDataView.setVisibility(View.VISIBLE);
                                    mSourceQuery = mSourceQuery + " ";
                                    requeryLiveData(mSourceQuery + mSearchQuery);
                                }
                            }
                        });
                    }
                }
            }

            if("BroadcastFromXSIActions".equals(action)) {
                String service = intent.getStringExtra("eventData");
                Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", service: " + service);

                // Only a "get" event whose eventData is "Profile" triggers an update, and only on
                // the enterprise tab, because the group clause depends on the loaded profile.
                if("get".equals(event)) {
                    if(service != null && service.equals("Profile")) {
                        if (isVisible() && isAdded()) {
                            if (mTabLayout.getSelectedTabPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_enterprise)) {
                                Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + " - doing a requery()");
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stuff that updates the UI
                                        mEmptyView.setVisibility(View.GONE);
                                        mDataView.setVisibility(View.VISIBLE);
                                        mSourceQuery = mSourceQuery + " ";
                                        // Rebuilds the group clause now that the profile's groupId
                                        // may be known. If the profile or groupId is still null,
                                        // mSearchQuery is left unchanged.
                                        if (Preferences.getInstance().isCCBW() && Preferences.getInstance().shouldFilterContactsOnGroupId() && BroadWorks.mProfile != null) {
                                            if (BroadWorks.mProfile.groupId != null) {
                                                mSearchQuery  = (" AND groupId = " + DatabaseUtils.sqlEscapeString(BroadWorks.mProfile.groupId));
                                            }
                                        }
                                        requeryLiveData(mSourceQuery + mSearchQuery);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Stores the tapped sort option index; the positive button in onOptionsItemSelected persists
     * it.
     */
    DialogInterface.OnClickListener sortOrderDialogListener  = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Log.d(TAG, "sortOrderDialogListener, onItemClick: " + mSortOrders[i]);
            mSelectedSortOrder = i;
        }
    };

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is started. When permission is granted, the button is hidden and
     * contacts are loaded with no callback. When it is denied, the button stays visible with the
     * denied message.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean isGranted) {
            if (isGranted) {
                Log.v(TAG, "onPermissionResult(), isGranted==true");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mContactPermissionsButton.setVisibility(View.GONE);
                        mEmptyView.setText(R.string.contact_fragment_empty);
                    }
                });
                ContactUtil.getInstance().loadContacts(getContext(), null);
            } else {
                Log.v(TAG, "onPermissionResult(), isGranted==false");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mContactPermissionsButton.setVisibility(View.VISIBLE);
                        mEmptyView.setText(R.string.contact_fragment_phone_contacts_access_denied);
                    }
                });
            }
        }
    });
    /**
     * Rebuilds mSearchQuery on each keystroke: the group clause first, then one LIKE term per
     * word, all ANDed together. For example, "ann lee" gives " AND (searchdata like '%ann%' AND
     * searchdata like '%lee%')".
     */
    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            Log.d(TAG, "onQueryTextSubmit(), s = " + s);
            // Returning false leaves submit handling to the SearchView, since filtering already
            // happens in onQueryTextChange.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            Log.d(TAG, "onQueryTextChange(), s = " + s);
            mSearchQuery = "";
            if (Preferences.getInstance().isCCBW() && Preferences.getInstance().shouldFilterContactsOnGroupId() && BroadWorks.mProfile != null) {
                if (BroadWorks.mProfile.groupId != null) {
                    mSearchQuery = " AND groupId = " + DatabaseUtils.sqlEscapeString(BroadWorks.mProfile.groupId);
                }
            }
            if(s != null && s.length() > 0) {
                // The text is split on runs of non-word characters, so "ann-lee" also gives the
                // terms ann and lee. A leading separator produces an empty first term, which
                // becomes like '%%'. When the split yields no terms, the AND clause is skipped.
                String[] stringArray = s.split("\\W+");
                if(stringArray != null && stringArray.length > 0) {
                    mSearchQuery += (" AND ");
                    for(int i=0; i < stringArray.length; i++) {
                        mSearchQuery += (i==0 ? "(" : " AND ");

                        mSearchQuery += ("searchdata like '%" + stringArray[i] + "%'");
                    }
                    mSearchQuery += ")";
                }
            }
            // Returning true marks the change as handled after the list has been requeried with
            // the current tab filter.
            requeryLiveData(mSourceQuery + mSearchQuery);
            return true;
        }
    };
}
