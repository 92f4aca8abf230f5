/*
 * Rebuilds this app's account contacts on the device from a BroadWorks enterprise directory,
 * running as an Android sync adapter. onPerformSync first deletes the account's existing raw
 * contacts and calls ContactUtil.remove_previously_copied_contacts. It then has
 * getEnterpriseDirectory download one page over XSI, blocking on a Volley future, and parse it.
 * The parsed list goes to add_contacts, which writes each entry using the insert operations built
 * by add_contact. Further pages are fetched by recursion until the reported total is reached, with
 * a progress broadcast per page and a finish broadcast at the end. A volatile cancel flag set by
 * onSyncCanceled is checked between contacts and between pages; when it is set, the contacts added
 * so far are removed again.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.EnterpriseDirectory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.xmlpull.v1.XmlPullParserException;

public class EnterpriseDirectorySyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "ccbw.SyncAdapter";
    /**
     * Broadcast action sent after a page when more records remain; its extras use the two
     * kSyncProgress keys below.
     */
    public static final String ACTION_SYNC_PROGRESS = "ACTION_SYNC_PROGRESS";
    public static final String kSyncProgress_total_contacts = "kSyncProgress_total_contacts";
    public static final String kSyncProgress_added_contacts = "kSyncProgress_added_contacts";
    /**
     * Broadcast action sent once paging stops, with both count extras set to the server's total
     * record count.
     */
    public static final String ACTION_SYNC_FINISHED = "ACTION_SYNC_FINISHED";

    private RequestQueue mRequestQueue;
    Context mContext;
    /**
     * Volatile because the framework calls onSyncCanceled on a different thread from the sync
     * thread that reads this flag.
     */
    private volatile boolean mCancelSignalReceived = false; //we set this to true when receiving a cancel signal, so we know to delete all added contacts if we were canceled in the middle of syncing contacts.
    /**
     * Kept from the current onPerformSync call so getEnterpriseDirectory can record I/O failures
     * on it; null before the first sync.
     */
    private SyncResult mSyncResult;


    public EnterpriseDirectorySyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        Log.d(TAG, "EnterpriseDirectorySyncAdapter()");
    }

    @SuppressLint("NewApi")
    public EnterpriseDirectorySyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContext = context;
        Log.d(TAG, "EnterpriseDirectorySyncAdapter(), allowParallelSyncs: " + allowParallelSyncs);
    }


    @Override
    public void onSecurityException(Account account, Bundle extras, String authority, SyncResult syncResult) {
        super.onSecurityException(account, extras, authority, syncResult);
        Log.e(TAG, "onSecurityException(), account: " + account.toString());
        Log.e(TAG, "onSecurityException(), authority: " + authority);
        Log.e(TAG, "onSecurityException(), authority: " + syncResult.toDebugString());
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        Log.d(TAG, "onSyncCanceled()");
        // Only raises the flag; the contact loop in add_contacts and the page recursion see it at
        // their next check.
        mCancelSignalReceived = true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onUnsyncableAccount() {
        Log.d(TAG, "onUnsyncableAccount()");
        return super.onUnsyncableAccount();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        Log.d(TAG, "onPerformSync(), authority: " + authority);
        Log.d(TAG, "onPerformSync(), extras: " + extras);
        Log.d(TAG, "onPerformSync(), account.name: " + account.name);

        // Reset at the start of every sync, otherwise a cancel from an earlier run would abort
        // this one at once.
        mCancelSignalReceived = false;
        mSyncResult = syncResult;

        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }

        //0 - delete all contacts in group
        delete_contacts_in_group();

        long start_time = System.currentTimeMillis();

        //1 - remove previously copied enterprise contacts
        ContactUtil.remove_previously_copied_contacts(mContext);

        //2 - download directory and add to contacts
        getEnterpriseDirectory(1);

        // getEnterpriseDirectory blocks and recurses through every page, so this line runs only
        // after the whole download has finished, failed or been canceled.
        Log.d(TAG, "onPerformSync() done, elapsted time: " + (System.currentTimeMillis()-start_time) + "ms");
    }

    /**
     * Fetches one page starting at startIndex (first called with 1) and, while records remain and
     * no cancel arrived, calls itself with the next start. Example: a total of 120 in pages of 50
     * gives calls with 1, 51 and 101; the last returns 20 records, 101+20=121 is not below 120, so
     * the finish broadcast is sent. future.get() blocks the calling thread for each page.
     */
    public void getEnterpriseDirectory(final int startIndex) {

        // One-element array so the raw response is still reachable in the XML parse error handler
        // for logging.
        final String[] xml = new String[1];
        String urlPrefix = Preferences.getInstance(mContext).getRedirectedToHostname() + "/com.broadsoft.xsi-actions";
        String urlPostfix = BroadWorks.getInstance(mContext).getUriFor("Enterprise");
        String filterOnDomain = "";
        String domain_for_filter = null;


        // If getDefaultDomain returns null, encode throws NullPointerException, which is caught
        // and leaves domain_for_filter null.
        try {
            domain_for_filter = URLEncoder.encode(Preferences.getInstance(mContext).getDefaultDomain(), "utf-8");
        } catch (NullPointerException e) {
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ") - NullPointerException " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ") - UnsupportedEncodingException " + e.getMessage());
        }

        // some providers need the directory filtered on the user's domain
        if (Preferences.getInstance(mContext).isTDCA()) {
            if (Preferences.getInstance(mContext).getUsername().contains("ab123456")) {
                filterOnDomain = "?userId=m*/i";
            } else {
                filterOnDomain = "?userId=" + "*" + domain_for_filter + "*/i";
            }
        } else if (Preferences.getInstance(mContext).isTele2HostedVoice() || Preferences.getInstance(mContext).getUsername().endsWith("tele2.nl")) {
            filterOnDomain = "?userId=" + "*" + domain_for_filter + "*/i";
        } else {
            // A bare '?' still lets '&start=' be appended, giving a URL ending in ?&start=1.
            filterOnDomain = "?";
        }

        String getEnterpriseDirectory_url = urlPrefix + urlPostfix + filterOnDomain + "&start=" + startIndex;
        Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ") - calling " + getEnterpriseDirectory_url);

        // The future acts as both the success and the error listener; get() below blocks until
        // Volley delivers either, and a Volley error comes back as ExecutionException.
        RequestFuture<String> future = RequestFuture.newFuture();

        StringRequest request = new StringRequest(StringRequest.Method.GET, getEnterpriseDirectory_url, future, future) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String credentials = Preferences.getInstance(mContext).getUsername() + ":" + Preferences.getInstance(mContext).getPassword();
                credentials = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                credentials = credentials.replace("\n", "");
                headers.put("Authorization", credentials);
                headers.put("Content-Type", "application/xml;charset=UTF-8");
                headers.put("Accept", "application/xml");
                return headers;
            }
        };

        // The tag lets Volley cancel all queued requests carrying TAG in one call.
        request.setTag(TAG);

        // Add the request to the RequestQueue.
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);


    try {
        xml[0] = future.get();
        // A parse failure throws XmlPullParserException or IOException, both caught below, which
        // ends the page chain without any broadcast.
        EnterpriseDirectory enterpriseDirectory = new EnterpriseDirectory().new XmlParser().parse(xml[0]);

        Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").onSuccessResponse, totalAvailableRecords: " + enterpriseDirectory.totalAvailableRecords);
        Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").onSuccessResponse, startIndex: " + enterpriseDirectory.startIndex);
        Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").onSuccessResponse, numberOfRecords: " + enterpriseDirectory.numberOfRecords);

        add_contacts(enterpriseDirectory.enterpriseDirectory, enterpriseDirectory.startIndex, enterpriseDirectory.numberOfRecords);

        // The next start is the page's own start plus its record count, both taken from the server
        // response rather than from the requested startIndex.
        int add_start = enterpriseDirectory.startIndex + enterpriseDirectory.numberOfRecords;
        // Recursion stops when the next index reaches the total or a cancel has arrived, so a
        // canceled run also ends in the finish broadcast.
        if (add_start < enterpriseDirectory.totalAvailableRecords && !mCancelSignalReceived) {
            Intent intent = new Intent(ACTION_SYNC_PROGRESS);
            intent.putExtra(kSyncProgress_total_contacts, enterpriseDirectory.totalAvailableRecords);
            intent.putExtra(kSyncProgress_added_contacts, startIndex);
            mContext.sendBroadcast(intent);

            Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").onSuccessResponse(), calling getEnterpriseDirectory(" + add_start + ") ");
            // Each further page adds a stack frame, so the recursion depth equals the number of
            // pages.
            getEnterpriseDirectory(add_start);
        } else {
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").onSuccessResponse(), done.");
            Intent intent = new Intent(ACTION_SYNC_FINISHED);
            intent.putExtra(kSyncProgress_total_contacts, enterpriseDirectory.totalAvailableRecords);
            intent.putExtra(kSyncProgress_added_contacts, enterpriseDirectory.totalAvailableRecords);
            mContext.sendBroadcast(intent);
        }
    } catch (XmlPullParserException ex) {
        Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").XmlPullParserException: " + ex.getMessage());
        Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").XmlPullParserException, xml: " + xml[0]);
    } catch (IOException ex) {
        Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").IOException: " + ex.getMessage());
    } catch (InterruptedException e) {
        Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ") InterruptedException: " + e.getMessage());
    } catch (ExecutionException e) {
        Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ") InterruptedException: " + e.getMessage());
        // Counting an I/O exception marks this SyncResult with a soft error for the sync
        // framework; the other caught exceptions leave the stats unchanged.
        if (mSyncResult != null) {
            mSyncResult.stats.numIoExceptions++;
        }
    }

    }

    /**
     * Deletes every raw contact stored under this app's account type and the current username;
     * without WRITE_CONTACTS it returns without doing anything.
     */
    void delete_contacts_in_group() {

        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            //its ok


        } else {
            Log.d(TAG, "delete_contacts_in_group() - aborted - we do not have write access to contexts");
            return;
        }

        int nbrRecord = 0;
        // CALLER_IS_SYNCADAPTER=true makes the provider remove the rows outright instead of only
        // flagging them as deleted, and the account parameters limit the delete to this account;
        // the null selection means all of its rows.
        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, mContext.getPackageName())
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, Preferences.getInstance(mContext).getUsername())
                .build();

        try {
            // IllegalStateException is caught, so a failed delete leaves nbrRecord at 0 and the
            // sync goes on to add contacts.
            nbrRecord = mContext.getContentResolver().delete(rawContactUri, null, null);
        } catch (IllegalStateException e2) {
            Log.d(TAG, "delete_contacts_in_group() IllegalStateException, getMessage(): " + e2.getMessage());
        }

        Log.d(TAG, "delete_contacts_in_group() - deleted  " + nbrRecord + " contacts");
    }

    /**
     * Writes one page of directory entries, skipping some by lastName rules, and on cancel undoes
     * the whole sync; startIndex and numberOfRecords are used only in the log.
     */
    void add_contacts(List<DirectoryDetails> contacts, int startIndex, int numberOfRecords) {

        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            //its ok


        } else {
            Log.d(TAG, "add_contacts() - aborted - we do not have write access to contexts");
            return;
        }


        // A null or empty page is only logged, and getEnterpriseDirectory still moves on to the
        // next page.
        if (contacts != null && contacts.size() > 0) {



            int added_contacts_count = 0;
            int skipped_count = 0;

            try {

                int max = contacts.size() / 100;

                ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
                for (int i = 0; i < contacts.size(); i ++){
                    // Checked before each contact, so a cancel stops the loop within one entry;
                    // the finally block then does the cleanup.
                    if (mCancelSignalReceived)
                        break;

                    // Entries whose lastName starts with an underscore are not copied.
                    if (contacts.get(i).lastName != null && contacts.get(i).lastName.startsWith("_")) {
                        skipped_count++;
                        Log.d(TAG, "add_contacts(), skipping()  " + i + " - " + contacts.get(i).toString());
                    } else if (contacts.get(i).lastName != null && contacts.get(i).lastName.startsWith("45") && contacts.get(i).lastName.equals(contacts.get(i).firstName)) {
                        skipped_count++;
                        Log.d(TAG, "add_contacts(), skipping()  " + i + " - " + contacts.get(i).toString());
                    } else {
                        // Each contact is built and applied as its own batch and the list is then
                        // cleared, so add_contact always starts from an empty list and its
                        // back-reference index 0 points at this contact's raw contact row.
                        add_contact(contacts.get(i), operationList);
                        mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
                        added_contacts_count++;
                        operationList.clear();

                        if (operationList.size() > 300) {

                            ContentProviderResult[] srs = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);

                            if (srs != null) {
                                for (ContentProviderResult result : srs) {
                                    Log.d(TAG, "ContentProviderResult:, uri: " + result.uri + ", count: " + result.count);   // Prints the details from each element of the list
                                }
                            }

                            Log.d(TAG, "add_contacts(), applyBatch() done, added " + i + " of " + contacts.size() + " contacts");
                            operationList.clear();
                        }
                    }

                }

                if (operationList.size() > 0) {
                    mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);

                }

            } catch (Exception e) {
                // Any failure, such as a RemoteException or OperationApplicationException from
                // applyBatch, stops the rest of this page; contacts already applied stay in place.
                Log.e(TAG, "add_contacts() Exception: " + e.getMessage());
            } finally {
                // Runs after both a normal end and an exception, so the cancel cleanup happens
                // even if applyBatch failed.
                if (mCancelSignalReceived) {
                    //we were canceled in the middle of syncing contacts, so the sync isn't complete and we remove all contacts again.
                    Log.e(TAG, "add_contacts(), aborted due to cancel signal received - removing already sync'ed contacts  (" + added_contacts_count + " contacts of  " + contacts.size() + ")");
                    // Turns the synchronize-enterprise-contacts preference off, so a canceled sync
                    // also leaves that setting disabled before the synced and copied contacts are
                    // deleted.
                    Preferences.getInstance(mContext).setSynchronizeEnterpriseContacts(false);
                    delete_contacts_in_group();
                    ContactUtil.remove_previously_copied_contacts(mContext);
                } else {
                    Log.d(TAG, "add_contacts(), added " + added_contacts_count + " of " + contacts.size() + " contacts (skipped: " + skipped_count + "), startIndex: " + startIndex + "(" + numberOfRecords + ")");
                }
            }
        } else {
            Log.e(TAG, "add_contacts() aborted, no contacts from DB");
        }
    }

    /**
     * Appends the insert operations for one directory entry: a raw contact row for this app's
     * account, then data rows that point back to it.
     */
    void add_contact(DirectoryDetails contact, ArrayList<ContentProviderOperation> operationList) {

        String contactNumber = contact.number;
        String fon_mobile = contact.additionalDetails_mobile;
        String fon_extension = contact.extension;
        String displayName = contact.displayName;
        String email_address_work = contact.additionalDetails_emailAddress;
        String department = contact.additionalDetails_department;


        // Position of the raw contact insert within operationList; withValueBackReference resolves
        // it to the new row id when the batch is applied, so the caller must pass an empty list.
        int rawContactInsertIndex = 0;
        // This account type and name pair is what delete_contacts_in_group later selects on to
        // remove these rows.
        operationList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .build())
                .withValue(RawContacts.ACCOUNT_TYPE, MainActivity.getAppContext().getPackageName())
                .withValue(RawContacts.ACCOUNT_NAME, Preferences.getInstance(mContext).getUsername())
                .build());

        // Each data row is added only when its field is non-null; an entry with every field null
        // still gets a raw contact and the note.
        if (displayName != null) {
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(StructuredName.RAW_CONTACT_ID,rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                    .build());
        }

        // The directory number is stored as a work phone, the mobile as mobile and the extension
        // as other, so one contact can hold up to three phone rows.
        if (contactNumber != null) {
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, contactNumber)
                    .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_WORK)
                    .build());
        }

        if (fon_mobile != null){{
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, fon_mobile)
                    .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE)
                    .build()); }
        }

        if (fon_extension != null){{
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, fon_extension)
                    .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_OTHER)
                    .build()); }
        }

        if (email_address_work != null) {
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.DATA, email_address_work)
                    .withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }

        if (department != null) {
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.DEPARTMENT, department)
                    .build());
        }


         // Every contact gets this note, set from a fixed string resource and added as the last
         // operation; withYieldAllowed marks a point where the provider may yield the database to
         // other transactions during the batch.
         operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                 .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,rawContactInsertIndex)
                 .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                 .withValue(CommonDataKinds.Note.NOTE, MainActivity.getAppContext().getString(R.string.sync_enterprise_contacts_note))
                 .withYieldAllowed(true)
                 .build());
    }
}
