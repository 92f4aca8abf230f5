/*
 * Fragment shown during an active call that lets the user pick a directory contact or key in a
 * number, then either blind-transfers the call or places a new call, depending on mode. The
 * directory list is driven by a LiveData query whose filter is mSourceQuery (which sources, from
 * the selected tab and contact preferences) followed by mSearchQuery (clauses built from the
 * search box text); requeryLiveData swaps the observed LiveData whenever either part changes. A
 * bottom-sheet keypad builds mNumber digit by digit and, when mCall is set, also sends each key to
 * that call as DTMF. Tapping a contact row opens ContactDetailActivity in picker mode, and the
 * number it returns is transferred or called in onActivityResult. mode is read while the view is
 * created, so it has to be set before the fragment's view is built.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsViewModel;
import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener so the contact list adapter, which receives this fragment as its
 * listener, can route row taps to onClick.
 */
public class ActiveCallContactPicker extends Fragment implements View.OnClickListener {

    public String callId = null;
    /**
     * Call that keypad digits are sent to as DTMF tones; while null, keys only edit mNumber.
     */
    public Call mCall = null;
    /**
     * Compared against the ActiveCallNewActivity picker-mode constants; blind-transfer mode makes
     * the call key and contact picks transfer, and every other value places a call.
     */
    public int mode;
    /**
     * Number typed on the keypad, without separators; reset to empty each time the view is
     * created.
     */
    public String mNumber = "";

    private static final String TAG = MainActivity.TAG_PREFIX + "ActiveCallContactPicker";
    private DirectoryDetailsViewModel mViewModel;
    private SearchView mSearchView;
    private FloatingActionButton mFab;
    private TabLayout mTabLayout;
    private TextView keypad_number_label;
    private ActionBar mBar;

    private LiveData<List<DirectoryDetails>> mLiveData;
    private Observer mObserver;
    private ContactsFragmentRecyclerViewAdapter mRecyclerViewAdapter;
    public FastScrollRecyclerView mRecyclerView;

    /**
     * WHERE-clause suffix from the search box: empty when there is no usable text, otherwise
     * starting with " AND ".
     */
    private String mSearchQuery;
    /**
     * Source clause such as "(enterprise OR personal) " with a trailing space, so that appending
     * mSearchQuery always gives a valid filter string.
     */
    private String mSourceQuery;
    private LinearLayout activecall_keypad_sheet;
    /**
     * Kept in a field so the sheet callback and the FAB can change the keypad sheet's state after
     * onCreateView returns.
     */
    BottomSheetBehavior activecall_keypad_SheetBehavior;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG,"onClick()");
            mSearchView.requestFocus();
        }
    };

    /**
     * Replaces the observed directory LiveData with one for the given filter. Each call re-reads
     * the sort order preference, so a changed sort takes effect on the next tab switch, search
     * edit or resume.
     */
    void requeryLiveData(String query) {
        Log.d(TAG, "requeryLiveData(), query: " + query);

        // Queries made while the fragment is detached or hidden are dropped. The filter parts stay
        // in mSourceQuery and mSearchQuery, so the requery in onResume applies them later.
        if (!isAdded() || !isVisible())
            return;

        // Detaching the previous observer first means only the newest query feeds the adapter;
        // without it, results from an older filter could overwrite the current list.
        if (mObserver!=null)
            mLiveData.removeObserver(mObserver);

        mObserver = null;

        mLiveData = mViewModel.getEnterpriseDirectory(query, Preferences.getInstance(getContext()).getSortOrder());
        mObserver = new Observer<List<DirectoryDetails>>() {
            @Override
            public void onChanged(List<DirectoryDetails> directory) {
                Log.d(TAG, "requeryLiveData(), onChanged() - directory.isEmpty(): " + directory.isEmpty());
                Log.d(TAG, "requeryLiveData(), onChanged() - directory.isEmpty(): " + directory.size());

                Log.d(TAG, "requeryLiveData(), onChanged() - mSearchView.isIconified: " + mSearchView.isIconified());

                // The adapter's list is refilled from each emission, so an empty result clears the
                // shown contacts rather than leaving stale rows.
                mRecyclerViewAdapter.addItems(directory);
            }
        };

        // Bound to the fragment's lifecycle, so emissions arrive only while the fragment is at
        // least started.
        mLiveData.observe(this, mObserver);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.d(TAG,"onCreateView()");

        mNumber = "";

        View rootView = inflater.inflate(R.layout.activecall_contactpicker,
                container,
                false);

        // The digit keys are registered through their frames, while star and hash are registered
        // directly. keypad_click therefore accepts both the frame ids and the inner button ids.
        setButtonOnClickListener(rootView, R.id.keypad_one_button_frame);
        setButtonOnClickListener(rootView, R.id.keypad_two_button_frame);
        setButtonOnClickListener(rootView, R.id.keypad_three_button_frame);
        setButtonOnClickListener(rootView, R.id.keypad_four_button_frame);
        setButtonOnClickListener(rootView, R.id.keypad_five_button_frame);
        setButtonOnClickListener(rootView, R.id.keypad_six_button_frame);
        setButtonOnClickListener(rootView, R.id.keypad_seven_button_frame);
        setButtonOnClickListener(rootView, R.id.keypad_eight_button_frame);
        setButtonOnClickListener(rootView, R.id.keypad_nine_button_frame);
        setButtonOnClickListener(rootView, R.id.keypad_star_button);
        setButtonOnClickListener(rootView, R.id.keypad_zero_button_frame);
        setButtonOnClickListener(rootView, R.id.keypad_hash_button);

        keypad_number_label = (TextView) rootView.findViewById(R.id.keypad_number_label);

        if (keypad_number_label!=null) {
            keypad_number_label.setText(mNumber);
        }

        setButtonOnClickListener(rootView, R.id.keypad_call);
        setButtonOnClickListener(rootView, R.id.keypad_delete_button);

        // Assumes the host is an AppCompatActivity with a support action bar. The bar is shown
        // here and hidden again in onDestroy.
        mBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        mBar.show();

        // In blind-transfer mode the call key's icon becomes the forward drawable, so the same key
        // visibly performs a transfer instead of a call.
        if ( mode == ActiveCallNewActivity.PickerModeBlindTransfer) {
            mBar.setTitle(R.string.activecall_contactpicker_blind_transfer);
            ImageButton button = rootView.findViewById(R.id.keypad_call);
            if (button!=null) {
                Drawable icon = getResources().getDrawable(R.drawable.activecall_forward);
                button.setImageDrawable(icon);
            }
        }
        else if ( mode == ActiveCallNewActivity.PickerModeAddCall) {
            mBar.setTitle(R.string.activecall_contactpicker_add);
        }
        else if ( mode == ActiveCallNewActivity.PickerModeKeypad) {
            mBar.setTitle(R.string.activecall_contactpicker_add);
        }
        else {
            mBar.setTitle(R.string.app_name_in_footer);
        }

        setHasOptionsMenu(true);

        // get the bottom sheet view
        activecall_keypad_sheet = (LinearLayout) rootView.findViewById(R.id.activecall_keypad_sheet);

        if (activecall_keypad_sheet!=null) {
            activecall_keypad_SheetBehavior = BottomSheetBehavior.from(activecall_keypad_sheet);

            // Keypad mode opens with the sheet expanded; every other mode keeps it hidden until
            // the FAB is tapped.
            if (mode == ActiveCallNewActivity.PickerModeKeypad) {
                activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }

            activecall_keypad_SheetBehavior.setBottomSheetCallback(
                    new BottomSheetBehavior.BottomSheetCallback() {

                        @Override
                        public void onStateChanged(View bottomSheet, int newState) {
                            // A collapsed state is turned straight into hidden, so the sheet is
                            // only ever fully shown or fully gone. Dragging it down dismisses it
                            // rather than leaving a peeking strip.
                            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                Log.d(TAG, "onStateChanged(), newState: STATE_COLLAPSED (" + newState + ")");
                                activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                            } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                                Log.d(TAG, "onStateChanged(), newState: STATE_DRAGGING (" + newState + ")");
                            } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                Log.d(TAG, "onStateChanged(), newState: STATE_EXPANDED (" + newState + ")");

                            } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                Log.d(TAG, "onStateChanged(), newState: STATE_HIDDEN (" + newState + ")");
                            } else if (newState == BottomSheetBehavior.STATE_SETTLING) {
                                Log.d(TAG, "onStateChanged(), newState: STATE_SETTLING (" + newState + ")");
                            } else {
                                Log.d(TAG, "onStateChanged(), newState: " + newState);
                            }
                        }

                        @Override
                        public void onSlide(View bottomSheet, float slideOffset) {

                        }
                    });
        }

        // Tab Layout
        mTabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Tab selection rebuilds mSourceQuery and keeps the current search text, so switching tabs
        // re-filters the same search against different sources.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG,"onTabSelected(), position: " + tab.getPosition());

                mSourceQuery = "(";

                // Tab position 1 shows only the phone filter and ignores the personal and common
                // preferences. Any other position uses the enterprise filter plus whichever
                // optional sources the preferences enable.
                if (tab.getPosition() == 1) {
                    mSourceQuery += DirectoryDetails.AV_filter_phone;
                } else {
                    mSourceQuery += DirectoryDetails.AV_filter_enterprise;
                    if (Preferences.getInstance(getContext()).shouldIncludePersonalContacts())
                        mSourceQuery += " OR " + DirectoryDetails.AV_filter_personal;
                    if (Preferences.getInstance(getContext()).shouldIncludeCommonContacts())
                        mSourceQuery += " OR " + DirectoryDetails.AV_filter_group;
                }

                mSourceQuery += ") ";

                Log.d(TAG,"mTabLayout.onTabSelected() "  + tab.getText() + ", mSourceQuery: " + mSourceQuery);

                requeryLiveData(mSourceQuery + mSearchQuery);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG,"onTabUnselected(), position: " + tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d(TAG,"onTabReselected(), position: " + tab.getPosition());
            }
        });

        // The FAB is how the keypad sheet comes back after being hidden, including in modes where
        // it starts hidden.
        mFab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        if (mFab!=null) {
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activecall_keypad_SheetBehavior!=null) {
                        Log.d(TAG,"mFab.onClick(), showing keypad");
                        activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        Log.e(TAG,"mFab.onClick(), activecall_keypad_SheetBehavior is null!");
                    }
                }
            });
        }

        // Builds the same clause as tab 0. With both preferences on it becomes "(" + enterprise +
        // " OR " + personal + " OR " + group + ") ".
        mSourceQuery = "(";

        mSourceQuery += DirectoryDetails.AV_filter_enterprise;

        if (Preferences.getInstance(getContext()).shouldIncludePersonalContacts())
            mSourceQuery += " OR " + DirectoryDetails.AV_filter_personal;

        if (Preferences.getInstance(getContext()).shouldIncludeCommonContacts())
            mSourceQuery += " OR " + DirectoryDetails.AV_filter_group;

        mSourceQuery += ")";

        mSourceQuery += " ";

        mSearchQuery = "";

        // fill the recycler view
        final Context context = rootView.getContext();
        mRecyclerView = rootView.findViewById(R.id.list);

        // Scoped to the activity, so the ViewModel and its directory queries outlive this
        // fragment's view and are shared with other fragments of the same activity.
        mViewModel = ViewModelProviders.of(getActivity()).get(DirectoryDetailsViewModel.class);

        // This first observer is not attached here. onResume attaches it, and requeryLiveData then
        // replaces it when the fragment is visible.
        mObserver = new Observer<List<DirectoryDetails>>() {
            @Override
            public void onChanged(List<DirectoryDetails> directory) {
                Log.d(TAG,"onCreateView(), onChanged() - directory.size(): " + directory.size());
                mRecyclerViewAdapter.addItems(directory);
            }
        };

        mLiveData = mViewModel.getEnterpriseDirectory(mSourceQuery + mSearchQuery, Preferences.getInstance(getContext()).getSortOrder());

        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Starts with an empty list that the observers fill. Passing this makes row taps arrive in
        // onClick.
        mRecyclerViewAdapter = new ContactsFragmentRecyclerViewAdapter(getContext(), new ArrayList<DirectoryDetails>(), this, R.layout.contact_fragment_row);

        mRecyclerView.setAdapter(mRecyclerViewAdapter);

        // The adapter's mIsScrolling flag is raised while the fast-scroll thumb is dragged. When
        // the drag stops, a full rebind refreshes every row after the flag clears.
        mRecyclerView.setOnFastScrollStateChangeListener(new OnFastScrollStateChangeListener() {
            @Override
            public void onFastScrollStart() {
                mRecyclerViewAdapter.mIsScrolling = true;
            }

            @Override
            public void onFastScrollStop() {
                mRecyclerViewAdapter.mIsScrolling = false;
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        return rootView;
    }

    /**
     * Attaches keypad_click to the view with the given id when it is a Button, ImageButton or
     * FrameLayout. Other view types get no listener, and a missing id is only logged.
     */
    void setButtonOnClickListener(View rootView, int id) {

        if (rootView!=null) {
            View button = rootView.findViewById(id);
            if (button!=null) {
                if (button instanceof Button) {
                    ((Button) button).setOnClickListener(this::keypad_click);
                } else if (button instanceof ImageButton) {
                    ((ImageButton) button).setOnClickListener(this::keypad_click);
                } else if (button instanceof FrameLayout) {
                    ((FrameLayout) button).setOnClickListener(this::keypad_click);
                }
            } else {
                Log.e(TAG,"setButtonOnClickListener() - could not find id " + id);
            }
        }

    }

    /**
     * Handles every keypad key: digit, star and hash keys append to mNumber and set a
     * one-character DTMF value; delete trims; the call key acts on the whole number. For example,
     * pressing 5 with mNumber "12" gives "125", shows it and, if mCall is set, sends "5".
     */
    public void keypad_click (View button) {

        String dtmf = "";

        if ( (button.getId() == R.id.keypad_one_button) || (button.getId() == R.id.keypad_one_button_frame) ) {
            Log.d(TAG, "keypad_click(), keypad_one_button");
            dtmf = "1";
            mNumber += "1";
        } else if ((button.getId() == R.id.keypad_two_button) || (button.getId() == R.id.keypad_two_button_frame) ) {
            Log.d(TAG, "keypad_click(), keypad_two_button");
            dtmf = "2";
            mNumber += "2";
        } else if ((button.getId() == R.id.keypad_three_button) || (button.getId() == R.id.keypad_three_button_frame) ) {
            Log.d(TAG, "keypad_click(), keypad_three_button");
            dtmf = "3";
            mNumber += "3";
        } else if ((button.getId() == R.id.keypad_four_button) || (button.getId() == R.id.keypad_four_button_frame) ) {
            Log.d(TAG, "keypad_click(), keypad_four_button");
            dtmf = "4";
            mNumber += "4";
        } else if ((button.getId() == R.id.keypad_five_button) || (button.getId() == R.id.keypad_five_button_frame) ) {
            Log.d(TAG, "keypad_click(), keypad_five_button");
            dtmf = "5";
            mNumber += "5";
        } else if ((button.getId() == R.id.keypad_six_button) || (button.getId() == R.id.keypad_six_button_frame) ) {
            Log.d(TAG, "keypad_click(), keypad_six_button");
            dtmf = "6";
            mNumber += "6";
        } else if ((button.getId() == R.id.keypad_seven_button) || (button.getId() == R.id.keypad_seven_button_frame) ) {
            Log.d(TAG, "keypad_click(), keypad_seven_button");
            dtmf = "7";
            mNumber += "7";
        } else if ((button.getId() == R.id.keypad_eight_button) || (button.getId() == R.id.keypad_eight_button_frame) ) {
            Log.d(TAG, "keypad_click(), keypad_eight_button");
            dtmf = "8";
            mNumber += "8";
        } else if ((button.getId() == R.id.keypad_nine_button) || (button.getId() == R.id.keypad_nine_button_frame) ) {
            Log.d(TAG, "keypad_click(), keypad_nine_button");
            dtmf = "9";
            mNumber += "9";
        } else if ((button.getId() == R.id.keypad_zero_button) || (button.getId() == R.id.keypad_zero_button_frame) || (button.getId() == R.id.keypad_one_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_zero_button || view.getId() == R.id.keypad_one_button_frame");
            dtmf = "0";
            mNumber += "0";
        } else if (button.getId() == R.id.keypad_star_button) {
            Log.d(TAG, "keypad_click(), keypad_star_button");
            dtmf = "*";
            mNumber += "*";
        } else if ((button.getId() == R.id.keypad_hash_button) || (button.getId() == R.id.keypad_one_button_frame)) {
            Log.d(TAG,"keypad_click(), keypad_hash_button");
            dtmf = "#";
            mNumber += "#";
        } else if ((button.getId() == R.id.keypad_delete_button) || (button.getId() == R.id.keypad_one_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_delete_button");

            // Removes the last character; on an empty number delete does nothing.
            if (mNumber.length() > 0) {
                mNumber = mNumber.substring(0, mNumber.length() - 1);
            }

        } else if (button.getId() == R.id.keypad_call) {

            Log.d(TAG, "keypad_click(), keypad_call");

            // The call key places or transfers only a non-empty number; on an empty number it
            // instead recalls the last number, so a second press redials it.
            if (mNumber != null && mNumber.length() > 0) {

                if (mode == ActiveCallNewActivity.PickerModeBlindTransfer) {
                    Log.d(TAG, "keypad_click(), transferring to " + mNumber);
                    Calls.getInstance().transfer(mNumber, getActivity());
                } else {
                    Log.d(TAG, "keypad_click(), calling " + mNumber);
                    Calls.getInstance().call(mNumber, getActivity());
                }

                // Saved here so that an empty call-key press later can bring the number back.
                Preferences.getInstance().setLastCalledNumber(mNumber);

                // Leaves the picker once the call or transfer has been requested, returning to the
                // previous back-stack entry.
                getParentFragmentManager().popBackStack();

            } else {
                mNumber = Preferences.getInstance().getLastCalledNumber();
            }
        } else  {
            Log.d(TAG,"button_click(), unregistered button, id: " + button.getId() + ", tag: " + button.getTag());
        }

        // dtmf is reassigned across the branches, so it is not effectively final; this copy is
        // what lets the anonymous callback below capture it.
        final String finalDtmf = dtmf;

        // The label is refreshed after every key, including delete and the last-number recall.
        if (keypad_number_label!=null) {
            keypad_number_label.setText(mNumber);
        }

        // send the pressed key as DTMF to the active call
        if (finalDtmf.length()>0 && Preferences.getInstance().isVodafoneOne() && mCall!=null) {
            // Only keys that set dtmf (digits, star, hash) reach this point, and only when the
            // preference check passes and a call is set. The result is only logged, so a failed
            // send leaves mNumber unchanged.
            BroadWorks.getInstance().CallCommand("TransmitDTMF", mCall.userId, mCall.callId, finalDtmf, new BroadWorks.DoneCallback() {
                @Override
                public void done(String result) {
                    Log.d(TAG,"keypad_click(), dtmf: " + finalDtmf + ", result:" + result);
                }
            });
        }

    } // keypad_click(View)

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG,"onCreateOptionsMenu()");

        // Clearing first replaces any items the activity added with this fragment's own menu.
        if (menu!=null)
            menu.clear();

        inflater.inflate(R.menu.contactpicker, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        // mSearchView is assigned only here, so code that uses it relies on the options menu
        // having been created.
        mSearchView = (SearchView) searchMenuItem.getActionView();
        mSearchView.setOnQueryTextListener(onQueryTextListener);
        mSearchView.setOnQueryTextFocusChangeListener (new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG,"mSearchView.onFocusChange(), hasFocus: " + hasFocus );
                // Brings the FAB back whenever the search box loses focus, which onPause also
                // triggers through clearFocus.
                if (!hasFocus)
                    mFab.show();
            }
        });
    }

    /**
     * Turns search text into filter clauses on every keystroke. Submitting adds nothing, because
     * the list already follows the typed text.
     */
    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            Log.d(TAG,"onQueryTextListener.onQueryTextSubmit(), s = " + s);
            // Returning false leaves the submit to SearchView's default handling.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            Log.d(TAG,"onQueryTextListener.onQueryTextChange(), s = " + s);
            // Reset on each change, so deleting all text drops the search filter entirely.
            mSearchQuery = "";

            if (s != null && s.length() > 0) {
                // Splits on runs of non-word characters. For example, "ann smith" becomes " AND
                // (searchdata like '%ann%' AND searchdata like '%smith%')", which requires every
                // word to match. Text made only of separators gives an empty array, and the filter
                // stays empty.
                String[] tokens = s.split("\\W+");

                if (tokens!=null && tokens.length>0) {

                    mSearchQuery += " AND ";

                    for (int i = 0; i< tokens.length; i++) {
                        mSearchQuery += (i == 0) ? "(" : " AND ";
                        // SearchData is a named column within the database
                        mSearchQuery += "searchdata like '%" + tokens[i] + "%'";
                    }

                    mSearchQuery += ")";
                }
            }

            // Reuses the current source clause, so the search applies inside the selected tab.
            requeryLiveData(mSourceQuery + mSearchQuery);
            return true;
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG,"onResume()");

        // After onPause, mObserver is null, so this reattaches only on the first resume; the
        // requery below then installs a fresh observer whenever the fragment is visible.
        if (mObserver!=null && mLiveData!=null) {
            mLiveData.observe(this, mObserver);
        }

        // Rebuilds the query from the saved filter parts, which restores the list after a pause or
        // after a requery that was skipped while hidden.
        requeryLiveData(mSourceQuery + mSearchQuery);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG,"onPause()");

        // Dropping focus hides the soft keyboard state and brings the FAB back through the focus
        // listener.
        if (mSearchView!=null)
            mSearchView.clearFocus();

        // Stops list updates while paused. Because the observer is nulled as well, onResume has to
        // create a new one through requeryLiveData.
        if (mObserver != null)
            mLiveData.removeObserver(mObserver);

        mObserver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Undoes the mBar.show() from onCreateView, so the action bar stays hidden for the screen
        // underneath.
        mBar.hide();
    }

    @Override
    public void onClick(View v) {

        // Contact rows carry their DirectoryDetails as the view tag; any other clicked view is
        // only logged.
        if (v.getTag()!=null && v.getTag() instanceof DirectoryDetails) {

            DirectoryDetails details = (DirectoryDetails)v.getTag();

            Log.d(TAG, "onClick(), details = " + details.toString());
            Log.d(TAG, "onClick(), userId = " + details.userId);
            Log.d(TAG, "onClick(), source = " + details.source);

            Bundle b = new Bundle();
            Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
            b.putString("userId", details.userId);
            b.putBoolean("pickermode", true);
            b.putInt("pickeraction", mode);

            intent.putExtras(b);

            // The detail screen opens in picker mode with this fragment's mode as the action. Its
            // selected number comes back in onActivityResult under the "number" extra.
            startActivityForResult(intent, 0, b);
        } else if (v instanceof Button) {
            Button button = (Button) v;
            Log.d(TAG, "keypad_click() " + button.getText());
        } else {
            Log.d(TAG, "onClick() - unknown v");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (Activity.RESULT_OK == resultCode) {
            // Only a RESULT_OK with a "number" extra leads to a transfer or call; any other result
            // leaves the picker open.
            String number = (data!=null) ? data.getStringExtra ("number") : null;

            Log.d(TAG, "onActivityResult(), resultCode: OK (" + resultCode + "), number:" + number);

            // Follows the same rule as the keypad call key: blind-transfer mode transfers, and any
            // other mode places a new call.
            if ( mode == ActiveCallNewActivity.PickerModeBlindTransfer) {
                Calls.getInstance().transfer(number, getActivity());
            } else {
                Calls.getInstance().call(number, getActivity());
            }

            // Closes the picker after acting on the chosen number, just like the keypad call path.
            getParentFragmentManager().popBackStack();
        } else {
            Log.d(TAG, "onActivityResult(), resultCode: " + resultCode + ", doing nothing");
        }
    }
}
