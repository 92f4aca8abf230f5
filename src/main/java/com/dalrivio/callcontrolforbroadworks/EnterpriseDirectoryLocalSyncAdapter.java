/*
 * Copies rows from the app's local enterprise_directory table into the Android contacts provider
 * as raw contacts owned by this app's sync account. onPerformSync first deletes the contacts
 * already stored under that account and marks the account's ungrouped contacts visible. It then
 * builds a WHERE filter from the enterprise clause plus the optional personal and common clauses,
 * queries the Room database, and passes the sorted list to add_contacts. add_contacts turns each
 * kept entry into insert operations through add_contact, applies them in batches, and broadcasts
 * progress and completion intents. The cancel flag, set by onSyncCanceled and read by the insert
 * loop, lets a running import be stopped and rolled back.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EnterpriseDirectoryLocalSyncAdapter extends AbstractThreadedSyncAdapter {

  private static final String TAG = "ccbw.SyncAdapterLocal"; // tag for LogCat

  /**
   * Progress is broadcast about every 1% of the list; the finished action is broadcast once, after
   * the last batch has been applied.
   */
  public static final String ACTION_SYNC_PROGRESS  = "ACTION_SYNC_PROGRESS"; // intent notification
  public static final String ACTION_SYNC_FINISHED  = "ACTION_SYNC_FINISHED"; // intent notification

  /**
   * The "added" extra carries the loop index reached, not the count of inserted contacts, so it
   * includes skipped entries; the "total" extra is the list size.
   */
  public static final String kSyncProgress_total_contacts  = "kSyncProgress_total_contacts"; // intent value
  public static final String kSyncProgress_added_contacts  = "kSyncProgress_added_contacts"; // intent value

  Context mContext; // initialized in constructor
  /**
   * volatile because the framework calls onSyncCanceled from a thread other than the one running
   * onPerformSync, and add_contacts polls this flag on every iteration.
   */
  private volatile boolean mCancelSignalReceived = false; // set in onSyncCanceled()
  /**
   * Used only to compute elapsed times for log messages.
   */
  private long mOnPerformSyncStarttime = 0; // set in onPerformSync()

  /**
   * The stored context is used for permission checks, the content resolver, preferences and
   * broadcasts.
   */
  public EnterpriseDirectoryLocalSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
    mContext = context;

    Log.d(TAG, "EnterpriseDirectoryLocalSyncAdapter()");

  }



  /**
   * Whether or not parallel syncs are allowed, one adapter instance keeps a single cancel flag and
   * start time.
   */
  public EnterpriseDirectoryLocalSyncAdapter(Context context,
                                             boolean autoInitialize,
                                             boolean allowParallelSyncs) {
    super(context, autoInitialize, allowParallelSyncs);
    mContext = context;

    Log.d(TAG, "EnterpriseDirectorySyncAdapter(), allowParallelSyncs: " + allowParallelSyncs);
  }


  @Override
  public void onSecurityException(Account account,
                                  Bundle extras,
                                  String authority,
                                  SyncResult syncResult) {

    super.onSecurityException(account, extras, authority, syncResult);

    Log.e(TAG, "onSecurityException(), account: " + account.toString());
    Log.e(TAG, "onSecurityException(), authority: " + authority);
    Log.e(TAG, "onSecurityException(), authority: " + syncResult.toDebugString());

  }

  /**
   * The flag is only observed between entries in add_contacts, so the entry being processed
   * finishes first. The finally block there then disables the sync preference and deletes the
   * partial import.
   */
  @Override
  public void onSyncCanceled() {
    super.onSyncCanceled();

    Log.d(TAG, "onSyncCanceled(), runtime was " + (System.currentTimeMillis() - mOnPerformSyncStarttime) + "ms");

    mCancelSignalReceived = true;
  }

  @Override
  public boolean onUnsyncableAccount() {

    Log.d(TAG, "onUnsyncableAccount()");
    return (super.onUnsyncableAccount());
  }


  /**
   * Each sync is a full replace: deleting first keeps repeated syncs from duplicating contacts.
   * Example filter: with both preferences on it is "(E OR P OR G) ", with neither "(E) ", where E,
   * P and G are the DirectoryDetails clauses. The parentheses matter because
   * getEnterpriseDirectoryList appends AND conditions after it.
   */
  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    Log.d(TAG, "onPerformSync(), authority: " + authority);
    Log.d(TAG, "onPerformSync(), extras: " + extras);
    Log.d(TAG, "onPerformSync(), account.name: " + account.name);

    mOnPerformSyncStarttime = System.currentTimeMillis();
    // The adapter instance is reused across syncs, so a cancel left over from an earlier run would
    // otherwise end this run at its first iteration.
    mCancelSignalReceived = false;

    // The old contacts are removed even if the query below fails or returns nothing, which leaves
    // the account with no contacts.
    delete_contacts_in_group();
    setAccountContactsVisibility(mContext, account, true);

    // read list from system DB
    String filter = "(" + DirectoryDetails.AV_filter_enterprise;
    if (Preferences.getInstance(getContext()).shouldIncludePersonalContacts())
      filter += " OR " + DirectoryDetails.AV_filter_personal;
    if (Preferences.getInstance(getContext()).shouldIncludeCommonContacts())
      filter += " OR " + DirectoryDetails.AV_filter_group;
    filter += ") ";

    List<DirectoryDetails> list = this.getEnterpriseDirectoryList(filter);

    Log.d(TAG, "onPerformSync() list.size(): " + (list != null ? list.size() : 0));

    // The list is null when the query threw an SQL exception.
    if (list != null && list.size() > 0)
      this.add_contacts(list);

    Log.d(TAG, "onPerformSync() done, elapsted time: " + (System.currentTimeMillis() - mOnPerformSyncStarttime) +
                    "ms, mCancelSignalReceived: " + mCancelSignalReceived);

  }

  /**
   * whereFilter is pasted verbatim into the SQL, so it must be a complete boolean expression. Rows
   * come back ordered by sortName, ignoring case. The method returns null instead of throwing if
   * SQLite reports an error.
   */
  List<DirectoryDetails> getEnterpriseDirectoryList(String whereFilter) {
    List<DirectoryDetails> list = null;

    //noinspection StringBufferReplaceableByString
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT * from enterprise_directory WHERE ");
    sb.append(whereFilter);
    // In the Java string, "\\" is one backslash, so the SQL pattern '\_%' with ESCAPE '\' matches
    // a last name whose first character is a literal underscore. Rows with a null lastName are
    // kept.
    sb.append(" AND (lastName is null OR lastName NOT LIKE '\\_%' ESCAPE '\\')"); // TODO check if "\\" ESCAPE is 100% correct;
    // exclude contacts where the name looks like a phone number
    sb.append(" AND ( nameLooksLikeAPhoneNumber=0 ) ");
    sb.append("  ORDER BY sortName COLLATE NOCASE ASC");

    final String sqlStatement = sb.toString();
    Log.d(TAG, "getEnterpriseDirectoryList(" + whereFilter + ") -> " + sqlStatement);
    try {

      // Runs synchronously on the sync thread; the DAO executes the raw query as given.
      list =  CCBWDatabase.getInstance(mContext.getApplicationContext()).detailsDao().filterUsersAsList(new SimpleSQLiteQuery(sqlStatement));

    } catch (SQLiteException sqlException) {
      Log.e(TAG, "getEnterpriseDirectoryList(" + whereFilter + ")" + " -> SQLiteException: " + sqlException.getMessage());
    } catch (SQLException sqlException) {
      Log.e(TAG, "getEnterpriseDirectoryList(" + whereFilter + ")" + " -> SQLException: " + sqlException.getMessage());
    }

    return(list);
  }


  /**
   * Writes a ContactsContract.Settings row for the account; the literal column names are the
   * Settings contract's account_name, account_type and ungrouped_visible. For example,
   * visible=true stores 1, which makes contacts not in any group show up in contact apps. The
   * insert result is not checked.
   */
  public static void setAccountContactsVisibility(Context context, Account a, boolean visible) {
    final String ACCOUNTS_ACCOUNT_NAME = "account_name";
    final String ACCOUNTS_ACCOUNT_TYPE = "account_type";
    final String ACCOUNTS_UNGROUPED_VISIBLE = "ungrouped_visible";

    ContentValues values = new ContentValues();
    values.put(ACCOUNTS_ACCOUNT_NAME, a.name);
    values.put(ACCOUNTS_ACCOUNT_TYPE, a.type);
    values.put(ACCOUNTS_UNGROUPED_VISIBLE, (visible) ? 1 : 0);
    Uri uri = ContactsContract.Settings.CONTENT_URI;
    context.getContentResolver().insert(uri, values);
  }


  // delete contact entries from ourselves
  void delete_contacts_in_group() {

    // Without WRITE_CONTACTS the provider would reject the delete, so the method only logs and
    // returns.
    if (ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) { // YES

      // CALLER_IS_SYNCADAPTER=true makes the provider remove the rows outright instead of flagging
      // them as deleted. The account type and name must match those used in add_contact, or
      // earlier imports would survive. The name comes from Preferences, not from the Account
      // passed to onPerformSync.
      Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                      .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                      .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, mContext.getPackageName())
                      .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, Preferences.getInstance(mContext).getUsername())
                      .build();
      int deleted = 0;
      // If the resolver throws IllegalStateException, deleted stays 0 and the sync continues.
      try {
        deleted = mContext.getContentResolver().delete(rawContactUri, null, null);
      } catch (java.lang.IllegalStateException illegalStateException) {
        Log.e(TAG, "delete_contacts_in_group() IllegalStateException, getMessage(): " + illegalStateException.getMessage());
      }
      Log.d(TAG, "delete_contacts_in_group() - deleted  " + deleted + " contacts");

    } else {// NO
      Log.e(TAG, "delete_contacts_in_group() - aborted - we do not have write access to contexts");
    }
  }


  // add list of contacts into our group
  void add_contacts(List<DirectoryDetails> list) {
    if (ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) { // YES - we have write access to contacts

      // onPerformSync already filters empty lists; this guards other callers.
      if (list == null || list.size() <= 0) {
        Log.e(TAG, "add_contacts() aborted, no contacts from DB");
        return;
      }

      // Timestamp of the last periodic network request, checked against a 30-second interval
      // inside the loop.
      long progress_broadcast_timing = System.currentTimeMillis();

      // Declared outside the loop so the finished broadcast can report where the loop stopped:
      // list.size() after a full run, or a smaller index after a cancel.
      int i;
      int num_contacts_added = 0;
      int num_contacts_skipped = 0;
      try {

        int num_contacts_total = list.size();

        // Example: 1000 entries gives 10, 250 gives 2, and 50 gives 0, which is clamped to 1 so
        // every entry reports. Without the clamp, the modulo below would throw ArithmeticException
        // for lists under 100.
        int live_update_interval = num_contacts_total/100; // every 1%
        if (live_update_interval < 1)
          live_update_interval = 1;

        ArrayList<ContentProviderOperation> ops_queue = new ArrayList<>();

        for (i = 0; i < list.size() && mCancelSignalReceived == false; i++) {

          // filter - skip contacts that fulfill this criteria
          boolean skip = false;
          { // skip lastName that starts with "_"
            // The SQL query already excludes these names; this repeats the check on each loaded
            // row.
            if (skip == false && ((list.get(i).lastName != null && list.get(i).lastName.startsWith("_")))) {
              skip = true;
            }
          }
          { // skip also if the lastName contains a phone string (starting w/ 45) and firstName == lastName
            // Example: an entry whose firstName and lastName are the same string beginning with
            // "45" is skipped; differing names, or a lastName with another prefix, are kept.
            if (skip == false && list.get(i).lastName != null &&
                          list.get(i).lastName.startsWith("45") &&
                          list.get(i).lastName.equals(list.get(i).firstName)) {
              skip = true;
            }
          }
          if (skip) {
            num_contacts_skipped++;
            Log.d(TAG, "add_contacts(), skipping() " + " " + i + " - " + list.get(i).toString());
          } else {

            // The queue size at this moment becomes the index of the raw contact insert, because
            // add_contact appends that insert first. The data rows then back-reference it.
            // Clearing the queue after each batch resets the indices to 0, so they stay valid
            // within each batch.
            add_contact(ops_queue.size(), list.get(i), ops_queue);
            num_contacts_added++;


            // The check runs only after a whole contact has been queued, so one contact's
            // operations are never split across batches, which keeps back-references valid. A
            // contact adds at most 8 operations, so a batch holds at most 498.
            if (ops_queue.size() > 490) {

              Log.d(TAG, "add_contacts(), ops_queue.size(): " + ops_queue.size() + " - calling applyBatch()");
              mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops_queue);
              Log.d(TAG, "add_contacts(), applyBatch() done, added " + i + " of " + list.size() + " contacts");
              ops_queue.clear();
            }

          }


          // Uses the raw index, so the broadcast also fires at i=0 and counts skipped entries.
          if (i % live_update_interval == 0) {
            Intent intent = new Intent(ACTION_SYNC_PROGRESS);
            intent.putExtra(kSyncProgress_total_contacts, num_contacts_total);
            intent.putExtra(kSyncProgress_added_contacts, i);
            mContext.sendBroadcast(intent);

            Log.d(TAG, "add_contacts(), progress, i: " + i + ", added " + num_contacts_added + " of " + list.size() + " contacts (skipped: " + num_contacts_skipped + ")");
          }


          // At most every 30 seconds the loop makes a blocking HTTPS request through
          // network_request, which stalls the loop until it returns or fails.
          if (System.currentTimeMillis() - progress_broadcast_timing > 30000) {
            progress_broadcast_timing = System.currentTimeMillis();
            Log.d(TAG, "add_contacts(), dummy network activity");
            // small dummy network access
            network_request("https://cc.vendor.example/");
          }

        }

        // Also runs after a cancel, so queued operations are written and then removed by the
        // finally block.
        if (ops_queue.size() > 0) {
          Log.d(TAG, "add_contacts(), i: " + i + ", ops_queue.size(): " + ops_queue.size() + " - calling applyBatch()");
          mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops_queue);
        }

        {
          // Sent after a cancel as well, but skipped if an exception was thrown earlier in the try
          // block.
          Intent intent = new Intent(ACTION_SYNC_FINISHED);
          intent.putExtra(kSyncProgress_total_contacts, num_contacts_total);
          intent.putExtra(kSyncProgress_added_contacts, i);
          mContext.sendBroadcast(intent);
        }


      } catch (Exception e) {
          Log.e(TAG, "add_contacts() Exception: " + e.getMessage());
      } finally {
        // Only a cancel triggers rollback: sync is switched off in preferences and every contact
        // of the account is deleted, including any from before this run.
        if (mCancelSignalReceived) {
          Log.e(TAG, "add_contacts(), aborted due to cancel signal received - removing already sync'ed contacts  (" + num_contacts_added + " contacts of  " + list.size() + ")");
          Preferences.getInstance(mContext).setSynchronizeEnterpriseContacts(false);
          delete_contacts_in_group();
        } else
          Log.d(TAG, "add_contacts(), added " + num_contacts_added + " of " + list.size() + " contacts (skipped: " + num_contacts_skipped + ")");
      }

    } else {// NO
      Log.e(TAG, "add_contacts() - aborted - we do not have write access to contexts");
    }
  }


  void add_contactxx(int rawContactInsertIndex, DirectoryDetails directoryEntry,
                    ArrayList<ContentProviderOperation> ops) {

    ArrayList<ContentProviderOperation> contentProviderOperationsQueue = new ArrayList<ContentProviderOperation>();
    ContentValues values = new ContentValues();
  }


  /**
   * Nothing is applied here: the method only appends operations to ops. It queues one raw contact
   * insert, then one data insert per non-null field: name, work number, mobile, extension, email
   * and department. A note is always added, so a contact needs 2 to 8 operations.
   * rawContactInsertIndex must be the position in ops where the raw contact insert lands.
   */
  void add_contact(int rawContactInsertIndex, DirectoryDetails directoryEntry,
                   ArrayList<ContentProviderOperation> ops) {


    String phoneNumber = directoryEntry.number;
    String phoneNumberMobile = directoryEntry.additionalDetails_mobile;
    String phoneNumberExtension = directoryEntry.extension;
    String name = directoryEntry.displayName;
    String emailAddress = directoryEntry.additionalDetails_emailAddress;
    String note = directoryEntry.userId;
    String department = directoryEntry.additionalDetails_department;


    // Create a new raw contact
    { // raw contact operation
      // Allowing a yield only on each contact's first operation lets the provider commit between
      // contacts but never partway through one.
      ContentProviderOperation rawContactOperation = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                      .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
              .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, mContext.getPackageName())
              .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, Preferences.getInstance(mContext).getUsername())
              .withYieldAllowed(true).build();
      ops.add(rawContactOperation);
    }

    {
      // Only DISPLAY_NAME is supplied for the structured name.
      if (name != null) {
        // add name
        ContentProviderOperation nameOperation =
          ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                    rawContactInsertIndex)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
            .withYieldAllowed(false).build();
        ops.add(nameOperation);
      }
    }

    // The main directory number is stored as a work phone.
    if (phoneNumber != null) {
      { // add phone number
        ContentProviderOperation numberOperation =
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        .build();
        ops.add(numberOperation);
      }
    }

    // add phone number - mobile
    if (phoneNumberMobile != null) {
      ContentProviderOperation numberOperation =
              ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                      .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                      .withValue(ContactsContract.Data.MIMETYPE,
                              ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                      .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumberMobile)
                      .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                              ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)

                      .build();
      ops.add(numberOperation);
    }

    // add phone number - extension
    if (phoneNumberExtension != null) {
      ContentProviderOperation numberOperation =
              ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                      .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                      .withValue(ContactsContract.Data.MIMETYPE,
                              ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                      .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumberExtension)
                      .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                              ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                      .build();
      ops.add(numberOperation);
    }

    // add e-mail

    if (emailAddress != null) {
      ContentProviderOperation emailOperation =
              ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                      .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                      .withValue(ContactsContract.Data.MIMETYPE,
                              ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                      .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailAddress)
                      .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                              ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                      .build();
      ops.add(emailOperation);
    }

    {

      // add department
      if (department != null) {
        {
          ContentProviderOperation departmentOperation =
                  ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                          .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                          .withValue(ContactsContract.Data.MIMETYPE,
                                  ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                          .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department)
                          .build();
          ops.add(departmentOperation);
        }
      }
    }

    { // add note that explains what to do with those contacts
      // Every contact gets the same note text from the string resource.
      ContentProviderOperation noteOperation =
                      ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                              .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactInsertIndex)
                              .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                              .withValue(ContactsContract.CommonDataKinds.Note.NOTE, mContext.getString(R.string.sync_enterprise_contacts_note))
                              .withYieldAllowed(false)
                              .build();
      ops.add(noteOperation);
    }
  }


  /**
   * getResponseCode sends the request and waits for the response. On 200 the body is read one
   * character at a time until end of stream; the logged length counts decoded characters, not
   * bytes. Any other status, or an IOException, is logged. The connection is always disconnected
   * in finally.
   */
  void network_request(String urlString) {
    HttpURLConnection urlConnection = null;

    try {
      URL url = new URL(urlString);
      urlConnection = (HttpURLConnection) url.openConnection();
      if (urlConnection.getResponseCode() == 200) {
        InputStream in = urlConnection.getInputStream();
        InputStreamReader isw = new InputStreamReader(in);
        int data = isw.read();

        String result = "";
        while (data != -1) {
          char current = (char) data;
          data = isw.read();
          result += current;
        }

        Log.d(TAG, "network_request(" + urlString + "), got " + result.length() + " bytes");
      } else {
        Log.e(TAG, "network_request(" + urlString + ") -> urlConnection.getResponseCode(): " + urlConnection.getResponseCode());
      }

    } catch (IOException ioException) {
      Log.e(TAG, "network_request(" + urlString + ") -> IOException: " + ioException.getMessage());
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
  }
}
