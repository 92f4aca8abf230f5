/*
 * Shows a list of detail rows for one directory contact or for the signed-in user ("me" mode). In
 * picker mode it instead hands a chosen number back to the calling activity. onCreateView reads
 * the arguments, loads the DirectoryDetails from the local database and builds the adapter.
 * updateContactDetailRows then clears and refills the shared mContactDetailRows list from those
 * details, the BlueCloud contact, the settings singletons and preference flags, and updateListView
 * asks the adapter to redraw. Row and widget handlers dial, send SMS or mail, transfer, or start
 * asynchronous writes (call center, mobility identity, MEX zone) that share one ProgressDialog.
 * onResume registers a broadcast receiver and calls refresh; the broadcasts that follow reload
 * data and redraw, and onPause unregisters the receiver.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.ListFragment;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointment;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContact;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactDetailFragment extends ListFragment {
    static String TAG="ccbw.ContactDetailFragment";
    /**
     * Request code used by both dial paths when CALL_PHONE is missing; onRequestPermissionsResult
     * ignores results that carry any other code.
     */
    static private int kRequestCode_askPermissions=11;
    /**
     * Created once in onCreateView and handed to every adapter built here; updateContactDetailRows
     * clears and refills this same instance rather than replacing it, and onListItemClick indexes
     * it by list position.
     */
    private List<ContactDetailFragmentRow> mContactDetailRows;

    /**
     * Details of the shown user, loaded from the local database by userId; stays null until a
     * userId is known, and most methods skip their work while it is null.
     */
    DirectoryDetails mEnterpriseDirectoryDetails=null;
    /**
     * Per-user BlueCloud record whose ExtendedPresence, CalendarPresence and JobPrivatePresence
     * flags decide which sections and fetches appear; refreshed in initAdapter and setUserVisible.
     */
    BlueCloudContact mBlueCloudContact=null;
    /**
     * Appointments read from the database during each row rebuild; only its size is checked here,
     * to decide whether a second calendar row is added.
     */
    List<BlueCloudCalendarAppointment> mBlueCloudCalendar=null;
    /**
     * One dialog shared by every asynchronous write; each completion path, the broadcast receiver
     * and onResume dismiss it and set it back to null, so only the latest one is tracked.
     */
    ProgressDialog mProgressDialog=null;

    /**
     * True when the fragment shows the signed-in user; set from the kMe argument and read by
     * nearly every row-building branch.
     */
    boolean mIsMe=false;
    boolean mPickerMode=false;
    /**
     * Which picker flow started this screen; only used to choose the action bar title, and read
     * with getInt, so it becomes 0 when the argument is absent.
     */
    int mPickerAction=ActiveCallNewActivity.PickerModeAddCall;
    /**
     * Passed through unchanged to each adapter; not otherwise read here besides logging.
     */
    long mContactId=0;
    /**
     * Key for the directory and favorites lookups; comes from the "userId" argument or, in me
     * mode, from the BroadWorks profile or stored username.
     */
    String mUserId=null;

    /**
     * Argument keys read in onCreateView; the user id itself is read under the literal key
     * "userId".
     */
    public static final String kMe="me";
    public static final String kPickerMode="pickermode";
    public static final String kPickerAction="pickeraction";
    public static final String kID="id";


    /**
     * Rebuilds rows and redraws, but only while the fragment is visible and added, because row
     * building calls getString and getContext, which need an attached fragment. Asynchronous
     * callbacks and broadcasts call this and can arrive after the fragment has gone. Without an
     * adapter it falls back to initAdapter, which builds rows and sets an adapter only if details
     * are loaded.
     */
    void updateListView() {

        if (isVisible() && isAdded()) {
            Log.d(TAG, "updatelistview(), visible");

            ContactDetailFragmentRowAdapter rowAdapter;
            rowAdapter  = (ContactDetailFragmentRowAdapter)getListAdapter();
            if (rowAdapter!=null) {
                // Rows must be rebuilt before notifying, since the adapter reads the shared list
                // when it redraws.
                updateContactDetailRows();
                rowAdapter.notifyDataSetChanged();
            }
            else {
                Log.e(TAG, "updatelistview() adapter is null, so could not do a notifyDataSetChanged()");
                initAdapter();
            }
        }
        else {
            Log.d(TAG, "updatelistview() aborted - not visible");
        }
    }

    /**
     * Fills mContactDetailRows section by section in a fixed order: name, presence, calendar, MEX,
     * identity, call center, own profile details, directory numbers, then Android-contact numbers.
     * Each row receives the running index i, so in the sequence built here the row's index equals
     * its list position. The logging block at the top has no effect on which rows are added.
     */
    void updateContactDetailRows() {
        if (mEnterpriseDirectoryDetails!=null) {
            Log.d(TAG,"updateContactDetailRows() "+mEnterpriseDirectoryDetails.toString());
        }
        else {
            Log.e(TAG, "updateContactDetailRows(), mEnterpriseDirectoryDetails is null");
        }
        if (BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility")) {
            if (BroadworksSettings.getInstance().mMobility!=null) {
                Log.d(TAG, "updateContactDetailRows(), mMobility: "+BroadworksSettings.getInstance().mMobility.toString());
            }
            else {
                Log.d(TAG, "updateContactDetailRows(), user have BroadWorksMobility, but mMobility is null");
            }
        }
        if (BroadworksSettings.getInstance().isAssigned("Personal Assistant")) {
            if (BroadworksSettings.getInstance().mPersonalAssistant!=null) {
                Log.d(TAG, "updateContactDetailRows(), mPersonalAssistant: "+BroadworksSettings.getInstance().mPersonalAssistant.toString());
            }
            else {
                Log.d(TAG, "updateContactDetailRows(), user have PersonalAssistant, but mPersonalAssistant is null");
            }
        }
        if (Preferences.getInstance().isTDCA()) {
            if (mBlueCloudContact!=null) {
                Log.d(TAG, "updateContactDetailRows(), mBlueCloudContact: "+mBlueCloudContact.toString());
            }
            else {
                Log.e(TAG, "updateContactDetailRows(), mBlueCloudContact is null");
            }
        }

        // Running position; incremented once for every row added, so a list of n rows carries
        // positions 0 to n-1.
        int i=0;
        if (mContactDetailRows!=null) {
            // Cleared first, so repeated rebuilds from broadcasts never duplicate rows.
            mContactDetailRows.clear();

            // Me mode has no name row, so in me mode the presence header is the first row.
            if (!mIsMe) {
                mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kNameRow,i++,R.layout.contactdetail_fragment_name_row));
            }


            // The presence section is skipped only when details are known and mark a virtual user;
            // with unknown details it is still shown.
            if (mEnterpriseDirectoryDetails==null || !mEnterpriseDirectoryDetails.isVirtualUser) {

                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_presence_header), i++, R.layout.contactdetail_fragment_section_header_row));

                boolean haveNonDNDShown=false;
                // The last constructor argument becomes true only in me mode and only when the
                // BlueCloud contact has ExtendedPresence or Personal Assistant is assigned.
                if ((mBlueCloudContact!=null && mBlueCloudContact.ExtendedPresence) || BroadworksSettings.getInstance().isAssigned("Personal Assistant")) {
                    haveNonDNDShown=true;
                }
                mContactDetailRows.add(new ContactDetailFragmentRow("ExtendedPresence", i++, R.layout.contactdetail_fragment_presence_row, mIsMe && haveNonDNDShown));
            }


            // Calendar rows need the TDCA flag and a BlueCloud contact with CalendarPresence.
            // Example: 3 appointments give header, row 1 and row 2; 1 or 0 appointments give
            // header and row 1 only.
            if (Preferences.getInstance().isTDCA() && mBlueCloudContact!=null && mBlueCloudContact.CalendarPresence) {
                mBlueCloudCalendar= CCBWDatabase.getInstance(getContext()).blueCloudCalendarAppointmentDao().getBlueCloudCalendarAppointments(mEnterpriseDirectoryDetails.userId);
                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_calendar_header), i++, R.layout.contactdetail_fragment_section_header_row));
                mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kCalendarRow1, i++, R.layout.contactdetail_fragment_calendar_row,false));
                if (mBlueCloudCalendar!=null && mBlueCloudCalendar.size()>1 ) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kCalendarRow2, i++, R.layout.contactdetail_fragment_calendar_row,false));
                }
            }


            // Only the signed-in user can switch zones; the row names "Private" and "Job" are
            // exactly what onListItemClick compares against.
            if (Preferences.getInstance().isTDCA() && mIsMe && mBlueCloudContact!=null && mBlueCloudContact.JobPrivatePresence) {
                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_mex_header), i++, R.layout.contactdetail_fragment_section_header_row));
                mContactDetailRows.add(new ContactDetailFragmentRow("Private", i++, R.layout.contactdetail_fragment_mex_row));
                mContactDetailRows.add(new ContactDetailFragmentRow("Job", i++, R.layout.contactdetail_fragment_mex_row));
            }


            // Identity rows require an active Mobility service for the signed-in user;
            // onListItemClick identifies them by the names "BusinessIdentity" and
            // "PrivateIdentity".
            if (Preferences.getInstance().isTele2HostedVoice() && mIsMe && BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility") && BroadworksSettings.getInstance().mMobility!=null && BroadworksSettings.getInstance().mMobility.active) {
                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_identity_header), i++, R.layout.contactdetail_fragment_section_header_row));
                mContactDetailRows.add(new ContactDetailFragmentRow("BusinessIdentity", i++, R.layout.contactdetail_fragment_hv_identity_row));
                mContactDetailRows.add(new ContactDetailFragmentRow("PrivateIdentity", i++, R.layout.contactdetail_fragment_hv_identity_row));
                Log.d(TAG, "updateContactDetailRows(), mIsMe: "+mIsMe+", mMobility: "+BroadworksSettings.getInstance().mMobility.toString());
            }


            // Same identity rows as the branch above, but also gated on the profile's
            // serviceProvider equalling one of two fixed ids.
            if (Preferences.getInstance().isVodafoneOne() && mIsMe && BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility") && BroadworksSettings.getInstance().mMobility!=null && BroadworksSettings.getInstance().mMobility.active && BroadworksSettings.profile!=null &&
                    ("E000000018840".equals(BroadworksSettings.profile.serviceProvider) || "G000000179784".equals(BroadworksSettings.profile.serviceProvider))) {
                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_identity_header), i++, R.layout.contactdetail_fragment_section_header_row));
                mContactDetailRows.add(new ContactDetailFragmentRow("BusinessIdentity", i++, R.layout.contactdetail_fragment_hv_identity_row));
                mContactDetailRows.add(new ContactDetailFragmentRow("PrivateIdentity", i++, R.layout.contactdetail_fragment_hv_identity_row));
                Log.d(TAG, "updateContactDetailRows(), mIsMe: "+mIsMe+", mMobility: "+BroadworksSettings.getInstance().mMobility.toString());
            }



            // Call center section for the signed-in user with at least one call center, unless
            // preferences place call centers in settings instead; the ACD row is left out for the
            // isTDCA and isVodafoneOne variants.
            if (mIsMe && BroadworksSettings.getInstance().getNumberOfCallCenters()>0 && !Preferences.getInstance().shouldShowCCInSettings()) {
                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_callcenter_header), i++, R.layout.contactdetail_fragment_section_header_row));
                if (!Preferences.getInstance().isTDCA() && !Preferences.getInstance().isVodafoneOne()) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_callcenter_acd), i++, R.layout.contactdetail_fragment_callcenter_acd_row));
                }
                if (BroadworksSettings.callCenter!=null && BroadworksSettings.callCenter.callCenterList!=null) {
                    // Sorted before the loop so rows follow the sorted order; each row's name is
                    // the serviceUserId that the call-center handlers use as a lookup key.
                    BroadworksSettings.getInstance().sortCC();
                    for (int j = 0; j < BroadworksSettings.callCenter.callCenterList.size(); j++) {
                        mContactDetailRows.add(new ContactDetailFragmentRow(BroadworksSettings.callCenter.callCenterList.get(j).serviceUserId, i++, R.layout.contactdetail_fragment_callcenter_row, false));
                        Log.d(TAG, "updateContactDetailRows(), cc[" + j + "] - " + BroadworksSettings.callCenter.callCenterList.get(j).serviceUserId + ", isLogOffAllowed: " + BroadworksSettings.callCenter.callCenterList.get(j).isLogOffAllowed);
                    }
                }
                else {
                    Log.d(TAG, "updateContactDetailRows(), no cc");
                }
            }


            // Own profile details appear only when fewer than 3 rows exist so far, or always under
            // isTele2HostedVoice. Example: a non-virtual signed-in user with no calendar, MEX,
            // identity or call center rows has presence header plus presence row, that is 2 rows,
            // so details are shown; a call center section pushes the count to 3 or more and hides
            // them.
            if (mIsMe && (mContactDetailRows.size()<3 || Preferences.getInstance().isTele2HostedVoice()) && BroadworksSettings.profile!=null) {
                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_details_header), i++, R.layout.contactdetail_fragment_section_header_row));

                boolean showedNumberRow=false;
                // With mobile-first, the mobile row leads and showedNumberRow enables the
                // duplicate check on the number row below.
                if (Preferences.getInstance().shouldShowMobileFirst() && BroadworksSettings.profile.additionalDetails_mobile!=null && BroadworksSettings.profile.additionalDetails_mobile.length()>0) {
                    showedNumberRow=true;
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kProfileRow_Mobile, i, R.layout.contactdetail_fragment_number_row));
                    i++;
                }
                // skip the number row when it is the same as the mobile number already shown
                if (BroadworksSettings.profile.number!=null && BroadworksSettings.profile.number.length()>0 &&
                        (!showedNumberRow || (!BroadworksSettings.profile.number.endsWith(BroadworksSettings.profile.additionalDetails_mobile) && !BroadworksSettings.profile.additionalDetails_mobile.endsWith(BroadworksSettings.profile.number)))) {
                    // Example: number "+4512345678" and mobile "12345678" are shown mobile-first;
                    // number.endsWith(mobile) is true, so this row is not added. When the mobile
                    // row was not shown first, the suffix checks are never evaluated.
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kProfileRow_Number, i, R.layout.contactdetail_fragment_number_row));
                    i++;
                }

                // Outside isTele2HostedVoice the extension comes before a trailing mobile row; the
                // block further down places it after the mobile instead. Example, mobile-last:
                // Number, Extension, Mobile here versus Number, Mobile, Extension under
                // isTele2HostedVoice.
                if (BroadworksSettings.profile.extension!=null && BroadworksSettings.profile.extension.length()>0 && !Preferences.getInstance().isTele2HostedVoice()) {
                    ContactDetailFragmentRow contactDetailFragmentRow=new ContactDetailFragmentRow(ContactDetailFragmentRow.kProfileRow_Extension, i, R.layout.contactdetail_fragment_number_row);
                    i++;
                    // With isQSC and the "Native" dial method the extension row is added but
                    // marked disabled.
                    if (Preferences.getInstance().isQSC()) {
                        if ("Native".equals(Preferences.getInstance().getDialMethod())) {
                            contactDetailFragmentRow.enabled=false;
                        }
                    }
                    mContactDetailRows.add(contactDetailFragmentRow);
                }

                if (!Preferences.getInstance().shouldShowMobileFirst() && BroadworksSettings.profile.additionalDetails_mobile!=null && BroadworksSettings.profile.additionalDetails_mobile.length()>0) {
                    showedNumberRow=true;
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kProfileRow_Mobile, i, R.layout.contactdetail_fragment_number_row));
                    i++;
                }

                if (BroadworksSettings.profile.extension!=null && BroadworksSettings.profile.extension.length()>0 && Preferences.getInstance().isTele2HostedVoice()) {
                    ContactDetailFragmentRow contactDetailFragmentRow=new ContactDetailFragmentRow(ContactDetailFragmentRow.kProfileRow_Extension, i, R.layout.contactdetail_fragment_number_row);
                    i++;
                    if (Preferences.getInstance().isQSC()) {
                        if ("Native".equals(Preferences.getInstance().getDialMethod())) {
                            contactDetailFragmentRow.enabled=false;
                        }
                    }
                    mContactDetailRows.add(contactDetailFragmentRow);
                }

                // Email is always the last row of the profile section when an address is present.
                if (BroadworksSettings.profile.additionalDetails_emailAddress != null && BroadworksSettings.profile.additionalDetails_emailAddress.length() > 0) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kProfileRow_Email, i++, R.layout.contactdetail_fragment_email_row));
                }

            }

            // Directory contacts whose source is not "phone" show their numbers from the
            // DirectoryDetails fields; source must be non-null here because equals is called on
            // it.
            if (mEnterpriseDirectoryDetails!=null && !mIsMe && !mEnterpriseDirectoryDetails.source.equals("phone")) {
                Log.d(TAG, "updateContactDetailRows(), !mIsM, source: "+mEnterpriseDirectoryDetails.source);
                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_details_header), i++, R.layout.contactdetail_fragment_section_header_row));
                int layout=R.layout.contactdetail_fragment_number_row;
                // The in-a-call layout applies while any call exists, and picker mode overrides
                // both, so a picker screen always uses the picker layout.
                if (Calls.getInstance().getCallCount()>0 && !mIsMe) {
                    layout=R.layout.contactdetail_fragment_number_row_inacall;
                }
                if (mPickerMode) {
                    layout=R.layout.contactdetail_fragment_number_row_pickermode;
                }
                boolean showedNumberRow=false;
                if (Preferences.getInstance().shouldShowMobileFirst() && mEnterpriseDirectoryDetails.additionalDetails_mobile!=null && mEnterpriseDirectoryDetails.additionalDetails_mobile.length()>0) {
                    showedNumberRow=true;
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kNumberRow_Mobile, i++, layout));
                }
                // Same mobile-suffix duplicate rule as in the profile section, applied to the
                // directory entry's own number and mobile.
                if (mEnterpriseDirectoryDetails.number!=null && mEnterpriseDirectoryDetails.number.length()>0 && (!showedNumberRow ||
                        (!mEnterpriseDirectoryDetails.number.endsWith(mEnterpriseDirectoryDetails.additionalDetails_mobile) &&
                                !mEnterpriseDirectoryDetails.additionalDetails_mobile.endsWith(mEnterpriseDirectoryDetails.number)))) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kNumberRow_Number, i++, layout));
                }
                if (mEnterpriseDirectoryDetails.extension!=null && mEnterpriseDirectoryDetails.extension.length()>0) {
                    ContactDetailFragmentRow contactDetailFragmentRow=new ContactDetailFragmentRow(ContactDetailFragmentRow.kNumberRow_Extension, i++, layout);
                    if (Preferences.getInstance().isQSC()) {
                        if ("Native".equals(Preferences.getInstance().getDialMethod())) {
                            // Under isQSC and Native dialing the extension row is disabled and
                            // forced back to the plain number layout, even during a call or in
                            // picker mode.
                            contactDetailFragmentRow.enabled=false;
                            contactDetailFragmentRow.layout=R.layout.contactdetail_fragment_number_row;
                        }
                    }
                    mContactDetailRows.add(contactDetailFragmentRow);
                }
                if (!Preferences.getInstance().shouldShowMobileFirst() && mEnterpriseDirectoryDetails.additionalDetails_mobile!=null && mEnterpriseDirectoryDetails.additionalDetails_mobile.length()>0) {
                    showedNumberRow=true;
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kNumberRow_Mobile, i++, layout));
                }

                // Email is omitted in picker mode, where a row can only return a number.
                if (mEnterpriseDirectoryDetails.additionalDetails_emailAddress!=null && mEnterpriseDirectoryDetails.additionalDetails_emailAddress.length()>0 && !mPickerMode) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kNumberRow_Email, i++, R.layout.contactdetail_fragment_email_row));
                }
            }

            // Entries sourced from the Android phone book list every number stored for
            // phone_contact_id, read live from the contacts provider.
            if (mEnterpriseDirectoryDetails!=null && mEnterpriseDirectoryDetails.source.equals("phone")) {
                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_details_header), i++, R.layout.contactdetail_fragment_section_header_row));

                Log.d(TAG, "updateContactDetailRows(), !mIsM, source: "+mEnterpriseDirectoryDetails.source);
                Log.d(TAG, "updateContactDetailRows(), !mIsM, phone_contact_id: "+mEnterpriseDirectoryDetails.phone_contact_id);
                Log.d(TAG, "updateContactDetailRows(), !mIsM, mUserId: "+mUserId);
                Log.d(TAG, "updateContactDetailRows(), !mIsM, mContactId: "+mContactId);

                int layout=R.layout.contactdetail_fragment_number_row;
                if (Calls.getInstance().getCallCount()>0){
                    layout=R.layout.contactdetail_fragment_number_row_inacall;
                }
                if (mPickerMode) {
                    layout=R.layout.contactdetail_fragment_number_row_pickermode;
                }

                // Each cursor row holds number in DATA1, type code in DATA2 and custom label in
                // DATA3, in the order the projection requests them.
                Cursor cur = getPhoneNumbersForContact(mEnterpriseDirectoryDetails.phone_contact_id);
                while (cur.moveToNext()) {

                    String phoneLabel = null;
                    Integer phoneTypeInt = cur.getInt(cur.getColumnIndex(ContactsContract.Data.DATA2));
                    phoneLabel = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA3));
                    String strippedPhoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
                    // Label fallback: "Phone", then the custom label, then for a non-zero type
                    // code the provider's type label with the custom label as default. Example:
                    // type 2 (mobile) gives the localized "Mobile"; type 0 with label "Cabin"
                    // keeps "Cabin".
                    String phoneType = "Phone";
                    if (phoneLabel != null) {
                        phoneType = phoneLabel;
                    }
                    if (phoneTypeInt > 0) {
                        phoneType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), phoneTypeInt, phoneType).toString();
                    }
                    // The final flag is true only for mobile-type numbers outside picker mode.
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kAndroidNumberRow, i++, layout, phoneType, strippedPhoneNumber, phoneTypeInt == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE && !mPickerMode));
                    Log.d(TAG, "updateContactDetailRows(), label: " + phoneType + ", number: " + strippedPhoneNumber);

                }
                Log.d(TAG,"updateContactDetailRows(), added "+mContactDetailRows.size());
                // Closed after the loop; the cursor comes from getPhoneNumbersForContact, which
                // hands ownership to the caller.
                cur.close();
            }

            Log.d(TAG,"updateContactDetailRows(), added "+mContactDetailRows.size());
        }
        else {
            Log.e(TAG,"updateContactDetailRows(), mContactDetailRows is null");
        }

    }


    /**
     * Queries the Phone data table for every number row whose CONTACT_ID equals contact_id. The id
     * is a long concatenated into the selection, so no quoting or selection args are needed.
     * Returns the provider cursor unread; the caller must close it, and ContentResolver.query can
     * return null.
     */
    private Cursor getPhoneNumbersForContact(long contact_id){

        Cursor phones = null;

        String projection[] = new String[]{ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.Contacts._ID,};

        String specification = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contact_id;
        Log.v(TAG, "specification: " + specification);
        phones = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                specification,
                null,
                null);

        return phones;
    }



    /**
     * Reads the arguments, loads details, sets the picker title, chooses the layout, creates the
     * row list and adapter, and fills the source label. Details load only for a non-empty userId;
     * otherwise they stay null until setUserVisible or refresh finds them.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle b=getArguments();

        if (b!=null) {
            mUserId = b.getString("userId");
            mContactId = b.getLong(kID);
            if (mUserId!=null && mUserId.length()>0) {
                mEnterpriseDirectoryDetails=CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(mUserId);
            }
            mPickerMode = b.getBoolean(kPickerMode,false);
            mIsMe=b.getBoolean(kMe,false);
            mPickerAction=b.getInt(kPickerAction);
            Log.d(TAG,"onCreateView, mUserId: "+mUserId+", mIsMe: "+mIsMe+", mPickerMode: "+mPickerMode);
            // Picker mode assumes the host is an AppCompatActivity with a support action bar;
            // PickerModeKeypad shares the "add" title with PickerModeAddCall.
            if (mPickerMode) {
                final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
                if (mPickerAction==ActiveCallNewActivity.PickerModeBlindTransfer) {
                    actionBar.setTitle(R.string.activecall_contactpicker_blind_transfer);
                }
                else if (mPickerAction==ActiveCallNewActivity.PickerModeAddCall || mPickerAction==ActiveCallNewActivity.PickerModeKeypad) {
                    actionBar.setTitle(R.string.activecall_contactpicker_add);
                }
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        else {
            Log.d(TAG,"onCreateView, iznogood - no b");
        }

        View rootView=null;
        // Layout priority: picker first, then me, then ordinary contact.
        if (mPickerMode) {
            rootView= inflater.inflate(R.layout.contactdetail_pickerfragment, container, false);
        }
        else {
            if (mIsMe) {
                rootView = inflater.inflate(R.layout.me_fragment, container, false);
            }
            else {
                rootView = inflater.inflate(R.layout.contactdetail_fragment, container, false);
            }
        }

        // Must exist before initAdapter, since updateContactDetailRows does nothing while the list
        // is null.
        mContactDetailRows = new ArrayList<ContactDetailFragmentRow>();
        initAdapter();

        final ListView lv = (ListView) rootView.findViewById(android.R.id.list);
        if (lv!=null) {
            lv.setDividerHeight(0);
        }
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.d(TAG,"onItemClick(), v.getTag().toString(): "+v.getTag().toString());
            }

        });

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        // Only layouts containing this view show a source label; it is hidden in me mode, and an
        // unrecognized source leaves the text unchanged.
        TextView source=(TextView)rootView.findViewById(R.id.contacts_fragment_row_source);
        if (source!=null) {
            if (mIsMe) {
                source.setVisibility(View.GONE);
            }
            else {
                if (mEnterpriseDirectoryDetails!=null) {
                    if ("Enterprise".equals(mEnterpriseDirectoryDetails.source)) {
                        source.setText(getString(R.string.source_is_enterprise));
                    }
                    else if ("GroupCommon".equals(mEnterpriseDirectoryDetails.source)) {
                        source.setText(getString(R.string.source_is_group));
                    }
                    else if ("Personal".equals(mEnterpriseDirectoryDetails.source)) {
                        source.setText(getString(R.string.source_is_personal));
                    }
                    else if ("phone".equals(mEnterpriseDirectoryDetails.source)) {
                        source.setText(getString(R.string.source_is_phone));
                    }
                    else if ("EnterpriseCommon".equals(mEnterpriseDirectoryDetails.source)) {
                        source.setText(getString(R.string.source_is_enterprise_common));
                    }
                }
            }
        }
        return rootView;
    }

    /**
     * When details are known, loads the BlueCloud contact, builds rows, tries to load a contact
     * photo and installs a fresh adapter. For "Enterprise" sources with assigned services it also
     * starts an asynchronous directory lookup whose callback redraws via updateListView, so the
     * visibility guard there covers late arrival. With null details nothing happens and no adapter
     * is set.
     */
    void initAdapter() {
        Log.d(TAG,"initAdapter()");

        if (mEnterpriseDirectoryDetails!=null) {
            if (mEnterpriseDirectoryDetails!=null && "Enterprise".equals(mEnterpriseDirectoryDetails.source) && BroadWorks.getInstance(getContext()).mServices.size()>0) {
                BroadWorks.getInstance(getContext()).getEnterpriseDirectoryEntryFor(mEnterpriseDirectoryDetails.userId, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String id) {
                        Log.d(TAG,"initAdapter() - getEnterpriseDirectoryEntryFor(self) done, doing a updateListView()");
                        updateListView();
                    }
                });
            }

            // Loaded before the rows are built because the presence, calendar and MEX sections
            // read its flags.
            mBlueCloudContact=CCBWDatabase.getInstance(getContext()).blueCloudContactDao().getBlueCloudContact(mEnterpriseDirectoryDetails.userId);
            updateContactDetailRows();

            // Photos are looked up only for other contacts and only with READ_CONTACTS granted;
            // the directory number is tried first, then the mobile.
            if (!mIsMe && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                Bitmap bm=null;
                if (mEnterpriseDirectoryDetails.number !=null) {
                    bm = loadContactPhoto(getResources(), getActivity().getContentResolver(), mEnterpriseDirectoryDetails.number);
                }
                if (bm==null && mEnterpriseDirectoryDetails.additionalDetails_mobile!=null) {
                    bm = loadContactPhoto(getResources(), getActivity().getContentResolver(), mEnterpriseDirectoryDetails.additionalDetails_mobile);
                }
                if (bm!=null) {
                    BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
                    // Both targets are looked up in the activity's hierarchy; each is updated only
                    // if it exists there.
                    ImageView backgroundImage = (ImageView) getActivity().findViewById(R.id.toolbar_bg_image);
                    if (backgroundImage!=null) {
                        backgroundImage.setImageDrawable(bd);
                        // Moved to index 0 so the image is drawn beneath its siblings in the
                        // toolbar.
                        sendViewToBack(backgroundImage);
                    }
                    ImageButton contactdetail_fragment_name_row_photo = (ImageButton)getActivity().findViewById(R.id.contactdetail_fragment_name_row_photo);
                    if (contactdetail_fragment_name_row_photo!=null) {
                        contactdetail_fragment_name_row_photo.setImageDrawable(bd);
                    }
                }
            }

            // The adapter gets the shared row list plus the click, spinner and switch listeners
            // defined below, which is how row widgets reach this fragment.
            setListAdapter(new ContactDetailFragmentRowAdapter(getActivity(), mContactDetailRows,mUserId,mOnClickListener,mOnSpinnerItemSelectedListener,mOnCheckedChangeListener,mContactId));
        }
        else {
            Log.d(TAG,"initAdapter - iznogood -  mEnterpriseDirectoryDetails==null");
        }
    }

    /**
     * A ViewGroup draws children in index order by default, so removing the child and re-adding it
     * at index 0 draws it first, behind the others. A view without a parent is left alone.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    /**
     * Resolves the phone number to a contact id, then opens that contact's photo stream and
     * decodes it. Returns null when no contact matches (id 0), the contact has no photo, or
     * decoding fails; a failed close is only logged.
     */
    public Bitmap loadContactPhoto(Resources res, ContentResolver cr, String phone) {
        Log.d(TAG,"loadContactPhoto("+phone+")");
        long contactId=findContactId(cr,phone);
        Bitmap photo=null;
        if (contactId>0) {
            Log.d(TAG,"got an id: "+contactId);
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
            if (input == null) {
                Log.d(TAG, "loadContactPhoto(" + phone + "),input==null");
                return null;
            }
            photo=BitmapFactory.decodeStream(input);
            try {
                input.close();
            } catch (IOException e) {
                Log.d(TAG, "loadContactPhoto(" + phone + "), close failed");
            }
        }
        return photo;
    }


    /**
     * Looks the number up through PhoneLookup, which matches equivalent formattings of a number,
     * and returns the _ID of the first match. Returns 0 when nothing matches or the query returns
     * null. The number is URI-encoded because it becomes a path segment, where characters like '#'
     * would otherwise break it.
     */
    private static long findContactId(ContentResolver contentResolver, String phoneNumber) {
        Log.v(TAG, "findContact("+phoneNumber+")");
        String[] projection = new String[]{
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID,
        };
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        long contactId=0;
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            }
            cursor.close();
        }
        return contactId;
    }


    /**
     * Only the result of this fragment's own request is handled. A denied CALL_PHONE produces a
     * snackbar; the dial that triggered the request is not retried, so the user must tap again
     * after granting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode==kRequestCode_askPermissions) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.CALL_PHONE) &&
                        grantResult!=PackageManager.PERMISSION_GRANTED) {
                    View toastView = getActivity().findViewById(android.R.id.content);
                    if (toastView!=null) {
                        Snackbar snackbar=Snackbar.make(toastView, R.string.dialing_not_permitted, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }
            }
        }
    }

    /**
     * The menu is cleared first so items added elsewhere do not stay. Other contacts get a
     * favorite toggle whose icon shows the current state; me mode gets no items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        if (menu != null) {
            menu.clear();
        }

        if (!mIsMe && Preferences.getInstance().shouldShowFavorites()) {
            if (Preferences.getInstance(getContext()).isFavorite(mUserId)) {
                inflater.inflate(R.menu.favorite_on, menu);
            }
            else {
                inflater.inflate(R.menu.favorite_off, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_favorite_on is the item shown for a current favorite, so pressing it removes the
        // favorite. Preferences and the details table are updated together so the stored list and
        // the database stay in step; invalidateOptionsMenu re-runs onCreateOptionsMenu to swap the
        // icon.
        if (item.getItemId() == R.id.action_favorite_on) {
            Log.d(TAG,"onOptionsItemSelected(), action_favorite_on pressed");
            Preferences.getInstance(getContext()).removeFavorite(mUserId);
            CCBWDatabase.getInstance(getContext()).detailsDao().updateFavorite(mUserId,false);
            getActivity().invalidateOptionsMenu();
            return true;
        }
        else if (item.getItemId() == R.id.action_favorite_off) {
            Log.d(TAG,"onOptionsItemSelected(), action_favorite_off pressed");
            Preferences.getInstance(getContext()).addFavorite(mUserId);
            CCBWDatabase.getInstance(getContext()).detailsDao().updateFavorite(mUserId,true);
            getActivity().invalidateOptionsMenu();
            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected(), home pressed");
            getActivity().onBackPressed();
            return true;
        }
        else if (item.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected: refresh");
            refresh();
            return true;
        }
        else {
            Log.d(TAG,"onOptionsItemSelected: something else than refresh: "+item.getItemId());
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the agentACDState already set by the spinner listener. The spinner values array is
     * indexed by agentACDState_index() only to word the progress text. On failure a snackbar shows
     * the server error and refresh reloads settings from the server, replacing the local choice.
     * The immediate updateListView shows the local choice while the write runs.
     */
    public void writeCallCenterACDState() {
        String [] values = getResources().getStringArray(R.array.contactdetail_fragment_row_callcenter_acd_spinner_values);
        Log.d(TAG, "writeCallCenterACDState(), agentACDState: " + BroadworksSettings.callCenter.agentACDState+" ("+values[BroadworksSettings.callCenter.agentACDState_index()]+")");

        String message=String.format(getString(R.string.progress_changing_callcenter_acd),values[BroadworksSettings.callCenter.agentACDState_index()]);
        mProgressDialog=ProgressDialog.show(getContext(), null, message, true);

        XSIActionsWriteSettingsTask xsiActionsWriteSettingsTask=new XSIActionsWriteSettingsTask() {
            @Override
            protected void onPostExecute(String error) {
                super.onPostExecute(error);

                if (mProgressDialog!=null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog=null;

                if (error!=null) {
                    Log.d(TAG, "writeCallCenterACDState() failed: " + error);
                    View rootView = getActivity()!=null ? getActivity().findViewById(android.R.id.content) : null;
                    if (rootView != null) {
                        Snackbar snackbar=Snackbar.make(rootView, error, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                    refresh();
                }
                updateListView();
            }
        };
        xsiActionsWriteSettingsTask.execute("Call Center");

        updateListView();
    }

    /**
     * Changes only the cached availability flag; nothing is sent until writeCallCenterAvailable
     * runs, and an unknown serviceUserId is ignored.
     */
    public void setCallCenterAvailable(String serviceUserId, boolean value) {
        BroadWorksCallCenterDetails callCenterDetails=BroadworksSettings.getInstance().getCallCenterDetails(serviceUserId);
        Log.d(TAG, "setCallCenterAvailable(), serviceUserId: "+serviceUserId+", available: "+value);
        if (callCenterDetails!=null) {
            callCenterDetails.available=value;
        }
    }

    /**
     * Writes availability for one call center, but only when log-off is allowed. The message
     * wording depends on the flag already being set, so setCallCenterAvailable must run first, as
     * the switch listener does. The call center's stored display name replaces the raw
     * serviceUserId in the message when one exists.
     */
    public void writeCallCenterAvailable(final String serviceUserId) {
        final BroadWorksCallCenterDetails callCenterDetails=BroadworksSettings.getInstance().getCallCenterDetails(serviceUserId);
        if (callCenterDetails!=null && callCenterDetails.isLogOffAllowed) {
            Log.d(TAG, "writeCallCenterAvailable(), serviceUserId: "+serviceUserId);

            String nameForCallCenter=CCBWDatabase.getInstance(getContext()).ccNamesDao().getNameFor(serviceUserId);

            String prettyServiceUserId=serviceUserId;
            if (nameForCallCenter!=null && !nameForCallCenter.isEmpty()) {
                prettyServiceUserId=nameForCallCenter;
            }

            String message=String.format(getString(R.string.progress_unjoining_callcenter),prettyServiceUserId);
            if (callCenterDetails.available) {
                message=String.format(getString(R.string.progress_joining_callcenter),prettyServiceUserId);
            }
            mProgressDialog=ProgressDialog.show(getContext(), null, message, true);

            XSIActionsWriteSettingsTask xsiActionsWriteSettingsTask=new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String error) {
                    super.onPostExecute(error);

                    if (mProgressDialog!=null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    mProgressDialog=null;

                    if (error!=null) {
                        Log.d(TAG, "writeCallCenterAvailable() failed: " + error);
                        View rootView = getActivity()!=null ? getActivity().findViewById(android.R.id.content) : null;
                        if (rootView != null) {
                            Snackbar snackbar=Snackbar.make(rootView, error, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                        refresh();
                    }
                    updateListView();
                }
            };

            xsiActionsWriteSettingsTask.execute("Call Center");
        }
        else {
            Log.d(TAG, "writeCallCenterAvailable(), iznogood, no details for serviceUserId: "+serviceUserId);
        }

    }

    /**
     * Flips the cached flag and redraws without writing it to the server; a call center that
     * forbids log-off is left unchanged.
     */
    public void toggleCallCenterAvailable(String serviceUserId) {
        BroadWorksCallCenterDetails callCenterDetails=BroadworksSettings.getInstance().getCallCenterDetails(serviceUserId);
        if (callCenterDetails !=null && callCenterDetails.isLogOffAllowed) {
            Log.d(TAG, "toggleCallCenterAvailable(), serviceUserId: "+serviceUserId+"' available is now: "+callCenterDetails.available);
            callCenterDetails.available=!callCenterDetails.available;
            updateListView();
        }
        else {
            Log.d(TAG, "toggleCallCenterAvailable(), iznogood, no details for serviceUserId: "+serviceUserId);
        }
    }

    private AdapterView.OnItemSelectedListener mOnSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            // Calls matching the current index are ignored, since a Spinner also reports a
            // selection when it is laid out or set in code, and each redraw would otherwise send a
            // write. The range check keeps get() inside A_agentACDStates.
            if (pos!= BroadworksSettings.callCenter.agentACDState_index() && pos>=0 && pos<BroadWorksCallCenter.A_agentACDStates.size()) {
                BroadworksSettings.callCenter.agentACDState=BroadWorksCallCenter.A_agentACDStates.get(pos);
                Log.d(TAG, "acdspinner.onItemSelected(), pos: " + pos + " = " + BroadWorksCallCenter.A_agentACDStates.get(pos));

                writeCallCenterACDState();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG, "acdspinner.onNothingSelected()");
        }
    };

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            Log.d(TAG, "onCheckedChanged(), isChecked: "+isChecked);

            // The switch's tag carries the call center's serviceUserId; the local flag is set from
            // the switch state before the write, which reads that flag.
            if (v.getTag()!=null) {
                Switch s=(Switch)v;
                Log.d(TAG, "onCheckedChanged(), callcenter, v.getTag().toString(): "+v.getTag().toString()+"s.isChecked(): "+s.isChecked());

                setCallCenterAvailable(v.getTag().toString(),s.isChecked());
                writeCallCenterAvailable(v.getTag().toString());
            }
            else {
                Log.d(TAG,"onCheckedChanged(),callcenter, with no v.getTag()");
            }
        }
    };

    /**
     * Handles button taps inside number rows. The tag holds the number, stripped of separators so
     * "(555) 123-4567" becomes "5551234567". The view id selects SMS, direct transfer, or dial and
     * transfer-with-introduction; the latter two share the call path.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String dial=null;
            if (v.getTag()!=null) {
                dial=PhoneNumberUtils.stripSeparators(v.getTag().toString());
            }

            if (v.getId() == R.id.contactdetail_fragment_row_number_sms) {
                Log.d(TAG, "onClick(), sms, v.getTag().toString(): "+v.getTag().toString());
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("sms:"+dial));
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(sendIntent);
            }

            if (v.getId() == R.id.contactdetail_fragment_row_number_transfer_direct) {
                Log.d(TAG, "onClick(), contactdetail_fragment_row_number_transfer_direct, v.getTag().toString(): "+dial+", calls.size(): "+Calls.getInstance().getCallCount());
                if (dial!=null && dial.length()>0) {
                    Calls.getInstance().transfer(dial, getActivity());
                }
            }

            if (v.getId() == R.id.contactdetail_fragment_row_number_dial || v.getId() == R.id.contactdetail_fragment_row_number_transfer_introduction) {
                Log.d(TAG, "onClick(), dial/transfer_introduction, v.getTag().toString(): "+dial+", calls.size(): "+Calls.getInstance().getCallCount()+", pickermode: "+mPickerMode);
                // Dialing is suppressed in picker mode, where a tap must return the number
                // instead.
                if (dial!=null && dial.length()>0 && !mPickerMode) {
                    // Native dialing needs CALL_PHONE; without it the permission is requested and
                    // this tap ends, so no call starts until the user taps again.
                    if (Calls.getInstance().useNativeDialing()) {
                        if (ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, kRequestCode_askPermissions);
                            Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
                            return;
                        }
                    }
                    Calls.getInstance().call(dial,getContext());
                }
            }

            if (v.getId() == R.id.contactdetail_fragment_row_callcenter_switch) {
                if (v.getTag()!=null) {
                    Log.d(TAG, "onClick(), callcenter, v.getTag().toString(): "+v.getTag().toString());
                }
                else {
                    Log.d(TAG,"onClick(),callcenter, with no v.getTag()");
                }
            }


        }
    };

    /**
     * Dispatches on the tapped row's layout, which updateContactDetailRows chose, and on the row
     * name for rows that share a layout.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "onListItemClick(), position: "+position+", item.name: "+ mContactDetailRows.get(position).name);

        ContactDetailFragmentRow item;
        item= mContactDetailRows.get(position);
        if (item.layout ==R.layout.contactdetail_fragment_mex_row && BlueCloud.getInstance(getContext()).mMEX!=null) {

            String currentMEX=BlueCloud.getInstance(getContext()).mMEX.Zone;
            // Only a tap on the zone that is not already active starts a change; tapping the
            // current zone does nothing.
            String wantedMEX=null;

            if (item.name.equals("Private")) {
                if (!"Private".equals(currentMEX)) {
                    wantedMEX="Private";
                }
            }
            else if (item.name.equals("Job")) {
                if (!"Job".equals(currentMEX)) {
                    wantedMEX="Job";
                }
            }

            if (wantedMEX!=null) {
                // The message reads the old zone before the next line replaces it, so it names
                // both the old and the new zone.
                mProgressDialog=ProgressDialog.show(getContext(), null, String.format(getString(R.string.progress_changing_mex),Translator.getInstance().getString(BlueCloud.getInstance(getContext()).mMEX.Zone),Translator.getInstance().getString(wantedMEX)), true);

                // The local zone is set before the server call so the immediate redraw shows the
                // target; on error refresh fetches the server's MEX back.
                BlueCloud.getInstance(getContext()).mMEX.Zone=wantedMEX;
                BlueCloud.getInstance(getActivity()).putMEX(wantedMEX, new BlueCloud.Callback() {
                    @Override
                    public void done(String error) {
                        if (mProgressDialog!=null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        mProgressDialog=null;

                        if (error!=null) {
                            Log.d(TAG, "onListItemClick, putMEX() failed: " + error);
                            View rootView = getActivity().findViewById(android.R.id.content);
                            if (rootView != null) {
                                Snackbar snackbar=Snackbar.make(rootView, error, Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                            refresh();
                        }
                        updateListView();
                    }
                });
                updateListView();
            }
        }
        else if (item.layout==R.layout.contactdetail_fragment_hv_identity_row) {
            // Both mobility identities must exist before switching; otherwise the missing one is
            // only logged.
            if (BroadworksSettings.mMobility==null || BroadworksSettings.mMobility.profileIdentity==null || BroadworksSettings.mMobility.primaryMobileIdentity==null) {
                if (BroadworksSettings.mMobility!=null && BroadworksSettings.mMobility.profileIdentity==null) {
                    Log.d(TAG, "onListItemClick(), hv_identity_row, row.name: "+item.name+" but profileIdentity is null");
                }
                if (BroadworksSettings.mMobility!=null && BroadworksSettings.mMobility.primaryMobileIdentity==null) {
                    Log.d(TAG, "onListItemClick(), hv_identity_row, row.name: "+item.name+" but primaryMobileIdentity is null");
                }
            }
            else {
                Log.d(TAG, "onListItemClick(), hv_identity_row, row.name: " + item.name + ", mMobility: "+BroadworksSettings.mMobility.toString());
                // Choosing the private identity turns the mobility calling line id on. Example:
                // tapping PrivateIdentity while it is off sets profile ringing to Fixed, mobile
                // ringing to Mobile and the flag to true. Tapping BusinessIdentity while it is on
                // sets both to Both and the flag to false. Tapping the active identity writes
                // nothing.
                boolean newUseMobilityCallingLineID = item.name.equals("PrivateIdentity") ? true : false;
                if (newUseMobilityCallingLineID != BroadworksSettings.mMobility.primaryMobileIdentity.useMobilityCallingLineID) {
                    BroadworksSettings.mMobility.profileIdentity.devicesToRing = newUseMobilityCallingLineID ? BroadWorksMobility.AV_devicesToRing_Fixed : BroadWorksMobility.AV_devicesToRing_Both;
                    BroadworksSettings.mMobility.primaryMobileIdentity.devicesToRing = newUseMobilityCallingLineID ? BroadWorksMobility.AV_devicesToRing_Mobile : BroadWorksMobility.AV_devicesToRing_Both;
                    BroadworksSettings.mMobility.primaryMobileIdentity.useMobilityCallingLineID = newUseMobilityCallingLineID;

                    mProgressDialog = ProgressDialog.show(getContext(), null, getString(R.string.progress_changing_mobile_identity), true);

                    XSIActionsWriteMobilityTask xsiActionsWriteMobilityTask = new XSIActionsWriteMobilityTask() {
                        @Override
                        protected void onPostExecute(String error) {
                            super.onPostExecute(error);

                            if (mProgressDialog!=null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            mProgressDialog=null;

                            if (error != null) {
                                Log.d(TAG, "onListItemClick, setting BroadWorksMobility failed: " + error);
                                View rootView = getActivity().findViewById(android.R.id.content);
                                if (rootView != null) {
                                    Snackbar snackbar = Snackbar.make(rootView, error, Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                }
                                refresh();
                            }
                            updateListView();
                        }
                    };
                    // The server call runs asynchronously; the redraw right after shows the
                    // locally changed identity, and a failure triggers refresh to reload it.
                    xsiActionsWriteMobilityTask.execute("BroadWorks Mobility");
                    updateListView();
                }
                else {
                    Log.d(TAG, "onListItemClick() nothing to do");
                }
            }
        }
        else if (item.layout==R.layout.contactdetail_fragment_callcenter_acd_row) {
            Intent intent = new Intent(getActivity(),SettingCallCenterACDActivity.class);
            startActivity(intent);
        }
        else if (item.layout==R.layout.contactdetail_fragment_callcenter_row) {
            Log.d(TAG, "onListItemClick(), callcenter, row.name: " + item.name);

        }
        else if (item.layout ==R.layout.contactdetail_fragment_email_row) {
            // Only the directory email row opens a mail composer; the profile email row shares
            // this layout but is not handled here.
            if (mContactDetailRows.get(position).name.equals(ContactDetailFragmentRow.kNumberRow_Email)) {
                String email=null;
                if (v.getTag()!=null) {
                    email=v.getTag().toString();
                }
                Log.d(TAG, "onClick(), mailto: " + email);
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("mailto:"+email));
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(sendIntent);
            }

        } else if (item.layout ==R.layout.contactdetail_fragment_number_row_pickermode) {
            String dial=null;
            if (v.getTag()!=null) {
                dial=PhoneNumberUtils.stripSeparators(v.getTag().toString());
            }

            Log.d(TAG, "onListItemClick(), dial(pickermode), v.getTag().toString(): "+dial+", calls.size(): "+Calls.getInstance().getCallCount()+", mPickerAction: "+mPickerAction);
            // Picker mode returns the stripped number to the caller under the "number" extra with
            // RESULT_OK and closes the activity.
            if (dial!=null && dial.length()>0) {
                Intent results=new Intent();
                results.putExtra("number",dial);
                getActivity().setResult(Activity.RESULT_OK,results);
                getActivity().finish();
            }

        } else if (item.layout ==R.layout.contactdetail_fragment_number_row) {
            String dial=null;
            if (v.getTag()!=null) {
                dial=PhoneNumberUtils.stripSeparators(v.getTag().toString());
            }

            // This layout is also checked for the email row name, which opens a mail composer with
            // the tag as the address.
            if (mContactDetailRows.get(position).name.equals(ContactDetailFragmentRow.kNumberRow_Email)) {

                Log.d(TAG, "onClick(), mailto: " + dial);
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("mailto:"+dial));
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(sendIntent);
            }
            else {
                Log.d(TAG, "onListItemClick(), dial, v.getTag().toString(): " + dial + ", calls.size(): " + Calls.getInstance().getCallCount());

                // Dialing from the plain row happens only with no active call; during calls
                // updateContactDetailRows uses the in-call layout instead.
                if (dial != null && dial.length() > 0 && Calls.getInstance().getCallCount()==0) {
                    if (Calls.getInstance().useNativeDialing()) {
                        if (ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, kRequestCode_askPermissions);
                            Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
                            return;
                        }
                    }
                    Calls.getInstance().call(dial,getActivity());
                }

            }

        } else if (item.layout ==R.layout.contactdetail_fragment_presence_row) {
            // Personal Assistant settings take precedence; TDCA users without it get the BlueCloud
            // presence screen, and anyone else gets no action.
            if (BroadworksSettings.mPersonalAssistant!=null) {
                Intent intent = new Intent(getActivity(), SettingPAPresenceActivity.class);
                startActivity(intent);
            }
            else if (Preferences.getInstance().isTDCA()) {
                Intent intent = new Intent(getActivity(), ContactDetailPresenceActivity.class);
                startActivity(intent);
            }

        }
    }

    /**
     * Reacts to the five broadcasts registered in onResume, so it only runs while the fragment is
     * resumed. It dismisses the progress dialog on a put completion or any calls broadcast,
     * reloads details when the event concerns the shown user, redraws the list, and shows any
     * error text except "OK" in a snackbar.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String errorMessage = intent.getStringExtra("error");
            String action = intent.getAction();
            String eventType=intent.getStringExtra("EventType");
            String eventData=intent.getStringExtra("eventData");
            String eventUserId=intent.getStringExtra("userId");

            if (mProgressDialog!=null && ("kEventType_putCompleted".equals(eventType) || "BroadcastFromCalls".equals(action))) {
                if (mProgressDialog!=null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog=null;
            }

            if ("BroadcastFromXSIEvents".equals(action)) {
                // Details are reloaded for any event about the shown user before the event type is
                // examined, so the redraws below use fresh data.
                if (mUserId!=null && mUserId.equals(eventUserId)) {
                    mEnterpriseDirectoryDetails=CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(eventUserId);
                }

                if ("kEventType_cc".equals(eventType)) {
                    Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + eventUserId + ", error: " + errorMessage);
                    updateListView();
                }
                // Hook and presence changes redraw only for the shown user; TDCA users with
                // extended presence also request the BlueCloud presence, which arrives later as a
                // BlueCloud broadcast.
                if ("kEventType_hookStatus".equals(eventType) || "kEventType_presence".equals(eventType)) {
                    if (eventUserId!=null && mEnterpriseDirectoryDetails!=null && eventUserId.equals(mEnterpriseDirectoryDetails.userId)) {
                        Log.d(TAG,"updateReceiver, "+action+", event: "+eventType+", userId: "+eventUserId+", data: "+eventData+", error: "+errorMessage+", details: "+mEnterpriseDirectoryDetails.toString());
                        updateListView();

                        if (Preferences.getInstance().isTDCA() && mBlueCloudContact!=null && mBlueCloudContact.ExtendedPresence) {
                            BlueCloud.getInstance(getActivity()).getPresence(eventUserId,mBlueCloudContact.Id);
                        }
                    }
                }
            }

            if ("BroadcastFromBlueCloud".equals(action)) {
                Log.d(TAG,"updateReceiver, "+action+", event: "+eventType+", data: "+eventData+", error: "+errorMessage);
                updateListView();
            }

            if ("BroadcastFromXSIActions".equals(action) || "BroadcastFromBroadWorks".equals(action)) {

                Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + eventUserId + ", error: " + errorMessage);

                if (mUserId!=null && mUserId.equals(eventUserId)) {
                    mEnterpriseDirectoryDetails=CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(eventUserId);
                }
                updateListView();
            }

            if ("BroadcastFromCalls".equals(action)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + eventUserId + ", error: " + errorMessage);
            }

            if (errorMessage!=null && errorMessage.length()>0 && !errorMessage.equals("OK")) {
                View rootView = getActivity().findViewById(android.R.id.content);
                if (rootView != null) {
                    Snackbar snackbar=Snackbar.make(rootView, errorMessage, Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        }
    };

    /**
     * Unregisters the receiver registered in onResume; the two calls must stay paired, because
     * unregistering a receiver that is not registered throws.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause()");
        setUserVisible(false);
        if (mEnterpriseDirectoryDetails!=null) {
            Log.d(TAG, "onPause(), userId: "+ mEnterpriseDirectoryDetails.userId);
        }
        else {
            Log.d(TAG, "onPause(), mEnterpriseDirectoryDetails==null");
        }
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        if (mEnterpriseDirectoryDetails!=null) {
            Log.d(TAG, "onAttach(), userId: "+ mEnterpriseDirectoryDetails.userId);
        }
        else {
            Log.d(TAG, "onAttach(), mEnterpriseDirectoryDetails==null");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mEnterpriseDirectoryDetails!=null) {
            Log.d(TAG, "onDetach(), userId: "+ mEnterpriseDirectoryDetails.userId);
        }
        else {
            Log.d(TAG, "onDetach(), mEnterpriseDirectoryDetails==null");
        }
    }

    /**
     * setUserVisible runs first so me-mode details and the BlueCloud contact are loaded before
     * refresh uses them. A dialog left over from before the pause is dismissed, because its
     * completion may have been missed while the receiver was unregistered.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume()");
        setUserVisible(true);

        if (mProgressDialog!=null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog=null;

        IntentFilter filter = new IntentFilter("BroadcastFromCalls");
        filter.addAction("BroadcastFromXSIActions");
        filter.addAction("BroadcastFromXSIEvents");
        filter.addAction("BroadcastFromBlueCloud");
        filter.addAction("BroadcastFromBroadWorks");
        getActivity().registerReceiver(updateReceiver, filter);
        Log.d(TAG,"onResume(), doing a  refresh();");
        refresh();

        Preferences.getInstance().haveGoogleAnalytics();

        if (mEnterpriseDirectoryDetails!=null) {
            Log.d(TAG, "onResume(), mUserId: "+mUserId+", mEnterpriseDirectoryDetails.userId: "+mEnterpriseDirectoryDetails.userId);
        }
        else {
            Log.d(TAG, "onResume(), mUserId: "+mUserId+", mEnterpriseDirectoryDetails==null");
        }

    }

    /**
     * On becoming visible, resolves the user, reloads details and the BlueCloud contact, installs
     * a new adapter and redraws; becoming hidden does nothing. Me mode prefers the BroadWorks
     * profile's userId and falls back to the stored username only when a userId already exists.
     * With no userId at all nothing is built.
     */
    public void setUserVisible(boolean isVisibleToUser) {

        if (isVisibleToUser) {

            if (mIsMe) {
                if (BroadWorks.mProfile!=null && BroadWorks.mProfile.userId.length()>0) {
                    mUserId = BroadWorks.mProfile.userId;
                    mEnterpriseDirectoryDetails = CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(mUserId);
                }
            }

            if (mUserId!=null) {
                if (mIsMe) {

                    if (BroadWorks.mProfile!=null && BroadWorks.mProfile.userId.length()>0) {
                        mUserId=BroadWorks.mProfile.userId;
                    }
                    else {
                        mUserId = Preferences.getInstance().getUsername();
                    }
                    mEnterpriseDirectoryDetails = CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(mUserId);
                }
                if (Preferences.getInstance().isTDCA() && mEnterpriseDirectoryDetails !=null && mEnterpriseDirectoryDetails.userId!=null) {
                    mBlueCloudContact=CCBWDatabase.getInstance(getContext()).blueCloudContactDao().getBlueCloudContact(mEnterpriseDirectoryDetails.userId);
                    if (mBlueCloudContact!=null) {
                        Log.d(TAG, "setUserVisibleHint(), mUserId: " + mUserId + ", mBlueCloudContact.Id: " + mBlueCloudContact.Id);
                    }
                    else {
                        Log.d(TAG, "setUserVisibleHint(), mUserId: " + mUserId+" have no mBlueCloudContact");
                    }
                }
                else {
                    // The contact is cleared outside TDCA or without a userId, so stale BlueCloud
                    // sections are not shown.
                    mBlueCloudContact=null;
                }

                if (mEnterpriseDirectoryDetails!=null) {
                   Log.d(TAG, "setUserVisibleHint(), mUserId: "+mUserId+", mEnterpriseDirectoryDetails.userId: "+mEnterpriseDirectoryDetails.userId);

                    setListAdapter(new ContactDetailFragmentRowAdapter(getActivity(), mContactDetailRows, mUserId, mOnClickListener,mOnSpinnerItemSelectedListener,mOnCheckedChangeListener,mContactId));
                    updateListView();
                }
                else {
                    Log.d(TAG, "setUserVisibleHint(), mUserId: "+mUserId+", mEnterpriseDirectoryDetails==null");
                }
            }
            else {
                Log.d(TAG,"setUserVisibleHint(),  visible - but not initialzed yet (mUSerId==null)");
            }
        }
        else {
            Log.d(TAG,"setUserVisibleHint(), not visible - doing nada");
        }
    }

    /**
     * Loads details lazily if a userId is known, then requests fresh data whose results come back
     * as broadcasts to updateReceiver, which redraws. TDCA users get MEX (me only), calendar and
     * presence fetches according to their BlueCloud flags; call center settings are fetched
     * whenever any call center is present.
     */
    public void refresh() {
        if (mEnterpriseDirectoryDetails==null && mUserId!=null) {
            Log.d(TAG,"refresh(), doing a getDetailsFor("+mUserId+")");
            mEnterpriseDirectoryDetails=CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(mUserId);
        }
        if (mEnterpriseDirectoryDetails!=null) {
            Log.d(TAG,"refresh(), userId: "+mEnterpriseDirectoryDetails.userId);

            if (Preferences.getInstance().isTDCA() && mBlueCloudContact!=null) {
                if (mBlueCloudContact.JobPrivatePresence) {
                    if (mIsMe) {
                        BlueCloud.getInstance(getActivity()).getMEX(mBlueCloudContact.ScaleUserId, mBlueCloudContact.Id);
                    }
                }
                if (mBlueCloudContact.CalendarPresence) {
                    BlueCloud.getInstance(getActivity()).getCalendar(mBlueCloudContact.ScaleUserId, mBlueCloudContact.Id);
                }
                if (mBlueCloudContact.ExtendedPresence) {
                    BlueCloud.getInstance(getActivity()).getPresence(mBlueCloudContact.ScaleUserId, mBlueCloudContact.Id);
                }
            }

            if (BroadworksSettings.getInstance().have_callcenters()) {
                Log.d(TAG, "refresh(), doing a getSettingsFor(BroadWorksService.kCallCenter,null)");
                BroadWorks.getInstance(getContext()).getSettingsFor("Call Center", null);
            }
        }
        else {
            Log.d(TAG,"refresh(), mEnterpriseDirectoryDetails==null");
        }
    }
}
