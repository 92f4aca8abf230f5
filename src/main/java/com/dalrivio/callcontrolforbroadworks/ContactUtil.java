/*
 * Mirrors the device's contacts into the app's local directory database and back, and drives the
 * app's sync account. loadContacts reads phone, email and organization rows on a background
 * thread, merges them per contact into DirectoryDetails, swaps them in for the "phone" source rows
 * in CCBWDatabase, then broadcasts and calls back. The lookup helpers turn a dialled number into a
 * display name, contact id or round photo, checking the local database before the contacts
 * provider. Directory entries are written as raw contacts under the app's package-name account
 * type in one group, each tagged with a note so they can be found and deleted again. The static
 * helpers create and remove accounts of R.string.account_type and request, cancel or query syncs
 * on R.string.authority.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stateless apart from the eager singleton, so every method works only on the Context, resolver
 * and arguments it is given.
 */
public class ContactUtil {

    /**
     * Receives a short status message once loadContacts finishes, on the executor's background
     * thread rather than the caller's.
     */
    public interface DoneCallback {
        void done(String e);
    }

    /**
     * Log tag built from the app-wide prefix so this class's lines can be filtered together.
     */
    private final static String TAG = MainActivity.TAG_PREFIX+"ContactUtil";

    /**
     * Created eagerly at class load; the constructor is private, so getInstance is the only way to
     * reach the instance methods.
     */
    private static ContactUtil ourInstance = new ContactUtil();

    public static ContactUtil getInstance() {
        return ourInstance;
    }

    private ContactUtil() {
    }


    /**
     * Returns at once: the query, merge and database swap run on a fresh single-thread executor,
     * and completion is signalled by the broadcast and the callback. A null callback is allowed.
     */
    public void loadContacts(final Context context, final DoneCallback callback) {
        Log.d(TAG, "loadContacts()");

        String packageName = context.getPackageName();

        final String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Contactables.MIMETYPE,
                ContactsContract.CommonDataKinds.Contactables.CONTACT_ID,
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME_ALTERNATIVE,
                ContactsContract.CommonDataKinds.Contactables.DATA1,
                ContactsContract.CommonDataKinds.Contactables.DATA2,
        };




        // Same account type that get_group_id and add_contact stamp on the group and raw contacts
        // they write, so contacts this app copied into the address book are not read back in as
        // phone contacts.
        final  String strAccountType = packageName;
        // skip contacts of our own account type
        final String SELECTION =
                "(" + ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL OR " + ContactsContract.RawContacts.ACCOUNT_TYPE + "!=?) AND " +
                        ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " in (?, ?, ?)";

        // Order must match the placeholders: the account type fills "!=?" and the three MIME types
        // fill "in (?, ?, ?)".
        final String[] SELECTION_ARGS =
                new String[]{
                        strAccountType,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                };

        // shutdown() right after execute() lets the queued task run to completion and then ends
        // the thread, so each call leaves no idle executor behind.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long t0 = System.currentTimeMillis();
                // data is a cursor containing the all the CommonDataKinds.Contactables data as defined by SELECTION
                final  Cursor data = context.getContentResolver().query(ContactsContract.CommonDataKinds.Contactables.CONTENT_URI, projection, SELECTION, SELECTION_ARGS, ContactsContract.CommonDataKinds.Contactables.SORT_KEY_ALTERNATIVE);
                // A null cursor takes the else branch, which reports "error loading contacts"
                // through the callback without touching the database.
                if (data != null && (!data.isClosed())) {
                    int x = data.getCount();
                    // Progress-log step is one hundredth of the row count, clamped to 1..100.
                    // Example: 5000 rows gives 50; 300 rows gives 3; 50000 rows gives 500, clamped
                    // to 100.
                    int logDivideBy = x/100;
                    if (logDivideBy < 1) {
                        logDivideBy = 1;
                    }
                    if (logDivideBy > 100) {
                        logDivideBy = 100;
                    }
                    Log.d(TAG, "loadContacts().run(), data.getCount():"+x);

                    final HashMap<Long,DirectoryDetails> directoryDetailsHashMap = new HashMap<>();

                    int i = 0;
                    // Rows arrive one per data item, so a single contact usually spans several
                    // rows; they are merged by contact id through the map.
                    while (data.moveToNext()) {

                        final String displayName = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        final String displayNameAlt = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE));
                        final Long contact_id = data.getLong(data.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.CONTACT_ID));

                        String rowMimetype = data.getString(data.getColumnIndex(ContactsContract.Data.MIMETYPE));
                        String rowData = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DATA1));

                        int rowData2 = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DATA2));
                        // First row of a contact builds its DirectoryDetails; later rows of the
                        // same contact reuse it and only add their field.
                        DirectoryDetails directoryDetails = directoryDetailsHashMap.get(contact_id);
                        if (directoryDetails == null) {
                            directoryDetails = new DirectoryDetails();

                            directoryDetails.displayName = displayName;
                            // The contact id doubles as userId, which is also the key used for the
                            // favorite lookup below.
                            directoryDetails.userId = Long.toString(contact_id);
                            // Entries built here are tagged source "phone"; that tag is what
                            // clear("phone") and countUsers("phone") select on further down.
                            directoryDetails.isVirtualUser = true;
                            directoryDetails.source = "phone";
                            directoryDetails.phone_contact_id =  contact_id;
                            directoryDetails.concatenateSeearchableColumns();


                            // Only contacts with a display name go into the map; for a nameless
                            // contact each row fills an object that is never stored.
                            if (directoryDetails.displayName != null) {

                                directoryDetails.sortName = directoryDetails.displayName.toUpperCase();
                                directoryDetails.alternate_sortName = displayNameAlt.toUpperCase();
                                directoryDetails.favorite = Preferences.getInstance().isFavorite(directoryDetails.userId);
                                directoryDetailsHashMap.put(contact_id,directoryDetails);
                            }
                        }

                        // Each MIME type fills one field and a later row of the same type
                        // overwrites an earlier one, so the last row in sort order wins.
                        if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(rowMimetype)) {
                            directoryDetails.additionalDetails_department = rowData;
                        }

                        if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(rowMimetype)) {
                            directoryDetails.additionalDetails_emailAddress = rowData;
                        }
                        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(rowMimetype)) {
                            // DATA2 holds the phone type: mobile and work-mobile land in
                            // additionalDetails_mobile, main and work in number; any other type
                            // such as home is dropped.
                            switch (rowData2) {
                                case Phone.TYPE_MOBILE:
                                case Phone.TYPE_WORK_MOBILE:
                                    directoryDetails.additionalDetails_mobile = rowData;
                                    break;
                                case Phone.TYPE_MAIN:
                                case Phone.TYPE_WORK:
                                    directoryDetails.number = rowData;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Logs only when the step is above 20, i.e. for at least 2100 rows.
                        // Example: 5000 rows gives step 50, so a line is written whenever the map
                        // size is a multiple of 50, once per row while it stays there.
                        if (logDivideBy > 20 && ((directoryDetailsHashMap.size() % logDivideBy) == 0)){
                            Log.d(TAG, "loadContacts().run(), added "+directoryDetailsHashMap.size()+" phone contacts (looked at "+i+" rows)");
                        }

                        i++;
                    }
                    Log.d(TAG, "loadContacts().run(), found "+directoryDetailsHashMap.size()+" phone contacts in "+(System.currentTimeMillis() - t0)+"ms");

                    long t1 = System.currentTimeMillis();
                    // Old phone entries are cleared before the insert so deleted device contacts
                    // disappear; this happens even when the new map is empty, leaving no phone
                    // entries at all.
                    CCBWDatabase.getInstance(context).detailsDao().clear("phone");
                    Log.d(TAG, "loadContacts().run(), deleting old contacts took: "+(System.currentTimeMillis() - t1)+"ms)");
                    if (directoryDetailsHashMap.size() > 0) {
                        long t2 = System.currentTimeMillis();
                        // The map values are copied into a list because insertAll takes a list.
                        CCBWDatabase.getInstance(context).detailsDao().insertAll(new ArrayList<>(directoryDetailsHashMap.values()));
                        Log.d(TAG, "loadContacts().run(), insertAll() of "+directoryDetailsHashMap.size()+" took: "+(System.currentTimeMillis() - t2)+"ms");
                    }

                    // The cursor stays open through the whole database swap and is closed only
                    // after it.
                    data.close();

                    // Listeners learn of the new data through this broadcast before the callback
                    // runs.
                    CCBWBroadcast.sendBroadcast(context,TAG, "FromContactsUtil", "PhoneContactsUpdated", null, null, null);

                    // The logged count is read back from the database, so it shows what was stored
                    // rather than the map size.
                    Log.d(TAG, "loadContacts().run(), done (added "+CCBWDatabase.getInstance(context).detailsDao().countUsers("phone")+" phone contacts in "+(System.currentTimeMillis() - t0)+"ms)");
                    if (callback != null) {
                        callback.done("contacts loaded");
                    }

                } else {
                    Log.e(TAG, "loadContacts().run(), data is null");
                    if (callback != null) {
                        callback.done("error loading contacts");
                    }
                }
            }
        });
        executor.shutdown();




    }


    /**
     * Fills dd.number and dd.additionalDetails_mobile from the phone rows of one raw contact.
     * contactId is placed straight into the selection text, and all columns are returned because
     * null is passed as the projection.
     */
    public void getPhoneNumbers(String contactId, Context context, DirectoryDetails dd) {

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER, // 0 - NUMBER

                ContactsContract.CommonDataKinds.Phone.TYPE, // 1 - TYPE

                ContactsContract.CommonDataKinds.Phone._ID
        };

        final String SELECTION =
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = " + contactId    ;

        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, SELECTION, null, null);
        if (c != null) {

            while (c.moveToNext()) {

                int PHONE_TYPE = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                // Email.DATA1 names the generic data1 column, the same column that holds
                // Phone.NUMBER on phone rows.
                String phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                // As in loadContacts, work or main numbers go to number and mobile or work-mobile
                // ones to the mobile field; the last matching row overwrites earlier ones.
                switch (PHONE_TYPE) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                        dd.number = phoneNumber;
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        dd.additionalDetails_mobile = phoneNumber;
                        break;

                    default:
                        break;
                }
            }
            c.close();
        } else {
            // no phone numbers found
            Log.v(TAG, "getPhoneNumbers("+contactId+"): produced nada");
        }
    }

    /**
     * Picks one email for a raw contact with priority work, home, other, mobile, and returns null
     * when none of these types exist or the query yields no cursor.
     */
    public String getEmail(String contactId, ContentResolver cr) {
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DATA1, // 1 - emailAddress
                ContactsContract.CommonDataKinds.Email.DATA2, // 2 - TYPE
                ContactsContract.CommonDataKinds.Email.DATA3 // 3 - display name
        };

        final String SELECTION =
                ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = " + contactId ;

        Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, SELECTION, null, null);

        String workEmail = null;
        String homeEmail = null;
        String otherEmail = null;
        String mobileEmail = null;

        if (c != null) {

            // Scanning stops as soon as a work address is seen, since nothing can outrank it.
            // Example: rows home "a@x", mobile "b@x", work "c@x" return "c@x"; without the work
            // row "a@x" is returned.
            while (c.moveToNext() && workEmail == null) {
                int EMAIL_TYPE = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                String emailAddress = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                if (EMAIL_TYPE == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
                    workEmail = emailAddress;
                } else if (EMAIL_TYPE == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
                    homeEmail = emailAddress;
                } else if (EMAIL_TYPE == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE) {
                    mobileEmail = emailAddress;
                } else if (EMAIL_TYPE == ContactsContract.CommonDataKinds.Email.TYPE_OTHER) {
                    otherEmail = emailAddress;
                }

            }
            c.close();
        }

        if (workEmail != null) {
            return workEmail;
        } else if (homeEmail != null) {
            return homeEmail;
        } else if (otherEmail != null) {
            return otherEmail;
        } else if (mobileEmail != null) {
            return mobileEmail;
        }
        return null;
    }

    /**
     * Combines title and company from the first organization row of a raw contact into one display
     * string.
     */
    public String getCompanyName(String contactId, ContentResolver cr) {
        String companyName = null;
        String title = null;
        String columnToReturn = null;


        String WHERE = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "+ ContactsContract.Data.MIMETYPE + " = ?";


        final String[] SELECTION_ARGS = new String[] { contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

        Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null, WHERE, SELECTION_ARGS ,null);

        if (c.moveToFirst()) {
            title = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
            companyName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
        }
        c.close();

        // Both present gives "title, company", e.g. "Lead" and "Ops" give "Lead, Ops"; company
        // alone gives the company; otherwise the title is returned as is, which may be null or
        // empty.
        if (companyName != null && companyName.length() > 0 && title != null && title.length() > 0) {
            columnToReturn = title + ", " + companyName;
        } else if (companyName != null && companyName.length() > 0) {
            columnToReturn = companyName;
        } else {
            columnToReturn = title;
        }

        return columnToReturn;
    }



    /**
     * Looks up one aggregate contact by its _ID and returns its display name, or null when the
     * contact does not exist or no cursor comes back.
     */
    public String get_contact_name(Context context, long contact_id) {
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
        String name = null;
        Cursor cursor = context.getContentResolver().query(contact, new String[]{
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID
        }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Resolves a caller's number to a name in three stages: the private-number string for null or
     * empty input, then the app database by extension and by number, then the device's PhoneLookup
     * if READ_CONTACTS is granted. Returns null when every stage misses.
     */
    public String findContactName(Context context,String number) {


        String displayName = null;
        if (number == null || number.length() == 0) {
            displayName = context.getString(R.string.private_number);
        } else {
            //need to modify the number to standard
            String strippedNumber = PhoneNumberUtils.stripSeparators(number);

            if (strippedNumber.startsWith("0")) {
                // Only one leading zero is removed, and it is removed before the country-code
                // check below.
                strippedNumber = strippedNumber.substring(1);
            }
            // The returned instance is not used; only the static mProfile is read afterwards.
            BroadWorks.getInstance();
            String domestic_prefix = "";
            if (BroadWorks.mProfile != null && BroadWorks.mProfile.countryCode != null) {
                String plus = "+";
                domestic_prefix = plus + BroadWorks.mProfile.countryCode;
            }
            // Example: "+1 555-0100" with country code "1" strips to "+15550100", keeps it since
            // it has no leading zero, then loses "+1" and becomes "5550100". Without a profile
            // country code the prefix is empty and this step is skipped.
            if (domestic_prefix.length() > 0) {
                if (strippedNumber.startsWith(domestic_prefix)) {
                    strippedNumber = strippedNumber.substring(domestic_prefix.length());
                }
            }

            // Look in database for user matching EXTENSION

            DirectoryDetails mUserDetails = CCBWDatabase.getInstance(context).detailsDao().getDetailsForUserMatchingExtension(strippedNumber);
            // The extension match is tried first; the general number match runs only when that
            // finds no entry or one without a display name.
            if (mUserDetails != null && mUserDetails.displayName != null) {
                 displayName = mUserDetails.displayName;
            } else if ((mUserDetails = CCBWDatabase.getInstance(context).detailsDao().getDetailsForUserMatching(strippedNumber)) != null && mUserDetails.displayName != null){
                    displayName = mUserDetails.displayName;
            }


            // no luck in Database, try with phone contacts if we've been granted READ_CONTACTS
            if (displayName == null && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // The provider lookup uses the caller's original number with every "+" removed,
                // not the stripped form used for the database.
                String lookupNumber = number.replace("+", "");

                // The number is URI-encoded because it becomes a path segment of the filter URI.
                Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(lookupNumber));
                String[] projection = new String[]{
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts._ID
                };

                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

                if (cursor != null) {
                    // When several contacts share the number, the first row the provider returns
                    // supplies the name.
                    if (cursor.moveToFirst()) {
                        displayName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                    }
                    cursor.close();
                }
            }
        }

        return displayName;

    }

    /**
     * Builds a rounded 40 by 40 px drawable from a contact's stored photo. Returns null for a
     * non-positive id, without READ_CONTACTS, or when the contact has no photo.
     */
    public  static RoundedBitmapDrawable loadContactPhoto(Context context, Resources r, ContentResolver cr, long contactId) {
        int roundPx = 40;
        Bitmap bitmap = null;
        RoundedBitmapDrawable roundPhoto = null;
        if (contactId > 0 && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
            if (input != null) {
                bitmap = BitmapFactory.decodeStream(input);
                roundPhoto =
                        RoundedBitmapDrawableFactory.create(r, bitmap);
                // Corner radius is half the longer side; for a square photo this turns it into a
                // circle.
                float radius = Math.max(bitmap.getWidth(), bitmap.getHeight())/2.0f;
                roundPhoto.setCornerRadius(radius);

                roundPhoto.setBounds(0, 0,
                        roundPx, roundPx);
                roundPhoto.setAntiAlias(true);
            }
            else{
                Log.d(TAG,"loadContactPhoto("+contactId+"),input==null");


            }
        }
        return roundPhoto;
    }

    /**
     * Same as the id-based variant, but finds the contact from a number and scales the photo to a
     * pix by pix square first.
     */
    public static RoundedBitmapDrawable loadContactPhoto(Context context, String number, int pix) {
        // findContactId returns 0 when nothing matches or permission is missing, which the
        // contactId > 0 check then treats as no photo.
        long contactId = findContactId(context,number);

        RoundedBitmapDrawable roundPhoto = null;
        if (contactId > 0 && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
            if (input != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,pix,pix, true);

                roundPhoto =
                        RoundedBitmapDrawableFactory.create(context.getResources(), scaledBitmap);
                // corner radius is taken from the unscaled photo
                float radius = Math.max(bitmap.getWidth(), bitmap.getHeight())/2.0f;
                roundPhoto.setCornerRadius(radius);

                roundPhoto.setBounds(0, 0,
                        pix, pix);
                roundPhoto.setAntiAlias(true);
            }
            else{
                Log.d(TAG,"loadContactPhoto("+number+"),input==null");

            }
        }
        return roundPhoto;
    }

    /**
     * Returns the _ID of the first contact PhoneLookup finds for the number, or 0 without
     * READ_CONTACTS, without a cursor, or without a match.
     */
    private static long findContactId(Context context, String number) {
        long person_id = 0;


        String[] projection = new String[]{
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID
        };

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    person_id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                }
                cursor.close();
            }
        }
        return person_id;

    }

    /**
     * Finds a contact whose display name equals name exactly and returns its NAME_RAW_CONTACT_ID
     * as a string. The first row wins if several contacts share the name; null is returned without
     * READ_CONTACTS or a match.
     */
    @SuppressLint("Range")
    public static String findRawContactId(Context context, String groupId, String name) {
        Log.v(TAG,"findRawContactId("+name+")");
        String pickId = null;

        String[] projection = new String[]{
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.NAME_RAW_CONTACT_ID,
                ContactsContract.Contacts._ID
        };
        String selection = ContactsContract.Contacts.DISPLAY_NAME + "=?";

        String[] selectionArgs = new String[]{name};

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                    selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    pickId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.NAME_RAW_CONTACT_ID));
                }
                cursor.close();
            }
        }
        return pickId;
    }


    // Function to get Group Id from
    // a given Group name, creating the group if needed

    public String get_group_id(Context context, String groupName) {

        // Creates the group only when no non-deleted group with this title exists, so repeated
        // calls do not add duplicates.
        if (find_group_id(context,groupName) == null) {
            Log.d(TAG,"get_group_id(), "+groupName+" not found - creating it.");

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // The group is owned by the app's package-name account type and the logged-in
            // username, matching the raw contacts add_contact places in it.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI)
                    .withValue(ContactsContract.Groups.TITLE, groupName)
                    .withValue(ContactsContract.Groups.GROUP_VISIBLE, true)
                    .withValue(ContactsContract.Groups.SHOULD_SYNC, true)
                    .withValue(ContactsContract.Groups.ACCOUNT_TYPE, context.getPackageName())
                    .withValue(ContactsContract.Groups.ACCOUNT_NAME, Preferences.getInstance(context).getUsername())
                    .build());

            try
            {
                ContentProviderResult[] res = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                if(res !=null && res.length >0) {
                    for(int i=0; i<res.length;i++) {
                        Log.d(TAG,"get_group_id(), res["+i+"]: "+res[i].toString());
                    }
                } else {
                    Log.d(TAG,"get_group_id(), no res[] returned ");
                }

            }
            catch(Exception e)
            {
                // A failed insert is only printed; the final lookup then returns null.
                e.printStackTrace();
            }


        }


        // Returning the group id
        return find_group_id(context,groupName);
    }


    /**
     * Scans all groups not flagged deleted and returns the _ID of the first whose title equals
     * name, or null if none does.
     */
    @SuppressLint("Range")
    public String find_group_id(Context context, String name) {
        String id=null;

        String selection  = "deleted=?";
        String[] selectionArgs = new String[]{"0"};


        // Initialize content resolver
        ContentResolver cr = context.getContentResolver();

        // Query the groups that are not flagged as deleted
        Cursor cursor = cr.query(
                ContactsContract.Groups.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                null);



        cursor.moveToFirst();
        int count = cursor.getCount();
        for (int i = 0; i < count; i++)
        {
            // id is set for every row and reset to null on a mismatch, so only a matching row can
            // leave it set. Example: groups "A" id 3 and "B" id 7, name "B": id is 3 then null,
            // then 7 and the loop breaks.
            id = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.Groups._ID));

            // Checking if group name matches
            if (cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE)).equals(name)) {
                break;
            } else {
                id = null;
            }

            // Rows are walked by count rather than by moveToNext's return, so an empty cursor
            // simply skips the loop.
            cursor.moveToNext();

        }

        cursor.close();


        Log.d(TAG,"find_group_id("+name+"), id: "+id);

        // Returning the group id
        return id;
    }



    /**
     * Removes one group row by id. Parse and provider errors are caught and logged, so callers get
     * no failure signal.
     */
    public void delete_group_id(Context context, String id) {

        Log.d(TAG,"delete_group_id(), id: "+id);
        try {
            final ContentResolver resolver = context.getContentResolver();

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, Long.parseLong(id));

            // With CALLER_IS_SYNCADAPTER set, the contacts provider removes the group outright
            // rather than only marking it deleted, so it no longer shows up even as a deleted row.
            Uri syncUri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,    "true").build();

            ops.add(ContentProviderOperation.newDelete(syncUri).build());

            resolver.applyBatch(ContactsContract.AUTHORITY, ops);

        } catch (Exception e) {
            Log.d(TAG,"delete_group_id(), Exception :"+e.getMessage());
        }
    }

    /**
     * Deletes every raw contact that is a member of the given group, one provider call per member.
     */
    void delete_contacts_in_group(Context context, String groupId) {
        final String SELECTION =
                ContactsContract.CommonDataKinds.GroupMembership.DATA1 + "="+groupId + " AND " +
                        ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE +"='"+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'" ;


        // Selects group-membership rows whose group row id is groupId. Each member's raw contact
        // is deleted by its raw contact id.
        final Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, SELECTION, null, null);

        Log.d(TAG, "delete_contacts_in_group("+groupId+")"
                + " - c.getCount(): "+c.getCount() );
        int i = 0;
        while (c.moveToNext()) {

            // The membership row's RAW_CONTACT_ID gives the raw contact to delete, not the
            // aggregate contact.
            String id = c.getString(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

                final Uri uri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, id);
                try {
                    context.getContentResolver().delete(uri, null, null);
                } catch (IllegalStateException e) {
                    // if we've failed to delete a contact, log it and carry on
                    Log.d(TAG, "delete_contacts_in_group("+groupId+") IllegalStateException while at i="+i+" - getMessage(): "+e.getMessage());

                }
                // i counts attempts, so a member whose delete threw is still included in the final
                // tally.
                i++;
        }
        c.close();
        Log.d(TAG, "delete_contacts_in_group("+groupId+") - deleted  "+i+" contacts");

    }





    /**
     * Writes one DirectoryDetails as a new raw contact in the given group, as a single applyBatch
     * so the rows are built together from one list.
     */
    void add_contact(Context context, String group_id, DirectoryDetails directoryDetails) {


        String extcall_number = directoryDetails.number;
        String extcall_mobile = directoryDetails.additionalDetails_mobile;
        String extcall_extension = directoryDetails.extension;
        String extcall_name = directoryDetails.displayName;
        String aditionalDetails_emailAddress = directoryDetails.additionalDetails_emailAddress;
        String userId = directoryDetails.userId;
        String aditionalDetails_department = directoryDetails.additionalDetails_department;


        // Account name and the package-name account type must match those of the group from
        // get_group_id, and that type is what loadContacts excludes when reading contacts back.
        String account_name = Preferences.getInstance(context).getUsername();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // The raw contact insert has to stay at index 0: every later operation takes its raw
        // contact id from it with withValueBackReference(..., 0).
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, context.getPackageName())
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account_name)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, group_id)

                .build());


        // Optional fields add a data row only when non-null, so a contact may end up with just its
        // membership, note and relation rows.
        if (extcall_name != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, extcall_name)

                    .build());

        }

        // The directory number is stored as a work phone, the mobile as mobile and the extension
        // as other, so getPhoneNumbers and loadContacts map number and mobile back to the same
        // fields; the extension row is not read back by either.
        if (extcall_number != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, extcall_number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)

                    .build());
        }

        if (extcall_mobile != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, extcall_mobile)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)

                    .build());

        }

        if (extcall_extension != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, extcall_extension)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)

                    .build());
        }

        if (aditionalDetails_emailAddress != null) {
            // StructuredPostal.RAW_CONTACT_ID names the same raw_contact_id column as the other
            // back-references, so this row still attaches to the new raw contact.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA1, aditionalDetails_emailAddress)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }
        if (aditionalDetails_department != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, aditionalDetails_department)
                    .build());
        }

        // The directory userId is kept in the SIP address field.
        if (userId != null) {
            ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, userId)
                    .build());
        }

        // Every copied contact gets this note; remove_previously_copied_contacts finds and deletes
        // copied contacts by matching exactly this text.
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, context.getString(R.string.sync_enterprise_contacts_note))
                .build());

        // The relation row records where the entry came from, using directoryDetails.source.
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Relation.NAME, directoryDetails.source)
                .build());



        try
        {
            // Apply all queued up operations in a single batch
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch(Exception e)
        {

            // A failed batch is only logged; the caller cannot tell whether the contact was
            // written.
            Log.d(TAG,"add_contact(), Exception: "+e.getMessage());
        }


    }


    /**
     * Registers an account named after the logged-in username with the app's account type. The
     * Account object is returned whether or not adding it succeeded, and addAccountExplicitly also
     * returns false for an account that already exists.
     */
    public static Account createSyncAccount(Context context) {
        Log.d(TAG, "createSyncAccount()");
        Account acct = null;
        try {

            acct = new Account(
                    Preferences.getInstance().getUsername(),
                    context.getString(R.string.account_type));

            // Keep a handle to the AccountManager
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

            if (accountManager.addAccountExplicitly(acct, null, null)) {
                Log.d(TAG, "createSyncAccount() - account added.");
            } else {
                Log.e(TAG, "createSyncAccount() - addAccountExplicitly() failed.");
            }


        } catch (SecurityException e) {
            Log.e(TAG, "createSyncAccount(), SecurityException: " + e.getMessage());
        }


        return acct;
    }

    /**
     * Starts asynchronous removal of every account of the app's type; each result is only logged
     * in the callback, and the method returns before removal finishes.
     */
    public static void removeSyncAccount(Context context) {
        Log.d(TAG, "removeSyncAccount()");
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));
        for (Account account : accounts) {
            Log.d(TAG, "removeSyncAccount() - removing " + account.name);

            accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            try {
                                Log.d(TAG, "removeSyncAccount(), AccountManagerCallback - wasAccountDeleted: " + future.getResult());
                            } catch (OperationCanceledException e1) {
                                Log.e(TAG, "removeSyncAccount(), AccountManagerCallback - OperationCanceledException e: " + e1.getMessage());
                            } catch (AuthenticatorException e2) {
                                Log.e(TAG, "removeSyncAccount(), AccountManagerCallback - AuthenticatorException e: " + e2.getMessage());
                            } catch (IOException e3) {
                                Log.e(TAG, "removeSyncAccount(), AccountManagerCallback - IOException e: " + e3.getMessage());
                            }
                        }
                    }
                    , null);
        }

    }

    /**
     * Cancels any sync on the app's authority for every account of the app's type. The returned
     * flag is false on every path, and a SecurityException is logged rather than thrown.
     */
    public static boolean cancelSync(Context context) {

        boolean canceling = false;

        // Keep a handle to the AccountManager
        try {
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

            Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));
            if (accounts != null) {
                for (int i=0;i<accounts.length;i++) {
                    Log.i(TAG, "cancelSync() [" + i  +"], name: " + accounts[i].name);
                    ContentResolver.cancelSync(accounts[i],  context.getString(R.string.authority));
                }
            } else {
                Log.i(TAG, "cancelSync(), no accounts found");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "cancelSync(), SecurityException: " + e.getMessage());
        }

        return canceling;

    }


    /**
     * True when any account of the app's type has a sync pending or running on the app's
     * authority; the loop stops at the first such account.
     */
    public static boolean isSyncActive(Context context) {
        boolean active = false;
        // Keep a handle to the AccountManager
        try {
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

            Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));
            if (accounts != null) {
                for (int i = 0; i < accounts.length && active == false; i++) {
                    if (ContentResolver.isSyncPending(accounts[i], context.getString(R.string.authority)) || ContentResolver.isSyncActive(accounts[i], context.getString(R.string.authority))) {
                        active = true;
                    }
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "isSyncActive(), SecurityException: " + e.getMessage());
        }
        return active;
    }

    /**
     * Makes sure the sync account exists, cancels a pending or running sync for it, then queues a
     * fresh one.
     */
    public static void requestSync(Context context) {
        Log.i(TAG, "requestSync()");
        try {
            Account acct = createSyncAccount(context);

            if (ContentResolver.isSyncPending(acct, context.getString(R.string.authority))
                    || ContentResolver.isSyncActive(acct, context.getString(R.string.authority))) {
                Log.i(TAG, "requestSync(), found a SyncPending, doing a cancelSync()");
                ContentResolver.cancelSync(acct, context.getString(R.string.authority));
            }

            // Initiate a manual sync
            Bundle bundle = new Bundle();
            // MANUAL asks the framework to run the sync even when automatic sync is switched off,
            // and EXPEDITED places it ahead of other queued syncs.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            ContentResolver.requestSync(acct, context.getString(R.string.authority), bundle);
        } catch (SecurityException e) {
            Log.e(TAG, "requestSync(), SecurityException: " + e.getMessage());
        }

    }

    /**
     * Clears copies tagged with the current note text and with the older note text, so contacts
     * written under either remain removable.
     */
    public static  void remove_previously_copied_contacts(Context context) {


        remove_previously_copied_contacts(context,context.getString(R.string.sync_enterprise_contacts_note));
        remove_previously_copied_contacts(context,context.getString(R.string.old_sync_enterprise_contacts_note));

    }
    /**
     * Deletes every raw contact that carries a note equal to the given text, in up to three
     * passes, and removes the copy group after each pass.
     */
    static  void remove_previously_copied_contacts(Context context, String note) {


        int i = 0;
        boolean done = false;
        int delete_attempts = 0;

        // Single quotes are doubled so the note forms a valid SQL string literal. Example: It's
        // becomes NOTE='It''s'.
        final String SELECTION =
                ContactsContract.CommonDataKinds.Note.NOTE + "='"+ note.replace("'", "''") + "'";
        // Passes repeat until a query finds no matching rows or three attempts have run, so rows
        // that survive a pass get retried. A pass that throws still uses up an attempt.
        while (done == false && delete_attempts < 3) {
            delete_attempts++;
            try {

                final Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, SELECTION, null, null);
                if (c != null && c.getCount() > 0) {
                    Log.d(TAG, "remove_previously_copied_contacts()"
                            + ", attempt: " + delete_attempts
                            + ", c.getCount(): " + c.getCount());

                    // Progress step is one hundredth of the row count, at least 1. Example: 250
                    // rows give 2, so progress is logged at 1, 2, 4, 6 and so on.
                    int logDivideBy = c.getCount() / 100;
                    if (logDivideBy < 1) {
                        logDivideBy = 1;
                    }
                    if (c.moveToFirst()) {
                        do {
                                final String rawId = c.getString(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

                                // Only the raw contact carrying the note is deleted; raw contacts
                                // from other accounts joined to it stay.
                                final Uri uri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, rawId);

                                try {
                                    context.getContentResolver().delete(uri, null, null);
                                } catch (IllegalStateException e) {
                                    // if we've failed to delete a contact, log it and carry on
                                    Log.d(TAG, "remove_previously_copied_contacts()"
                                            + " IllegalStateException while at i=" + i
                                            + ": " + e.getMessage());

                                }
                                i++;
                                // i is never reset between passes, so the progress and final
                                // counts are totals over all attempts.
                                if (i == 1 || (i % logDivideBy == 0)) {
                                    Log.d(TAG, "remove_previously_copied_contacts(), progress, deleted " + i + " contacts.");
                                }
                        }
                        while (c.moveToNext());

                    }

                } else {
                    // No cursor or an empty one marks the work as done; the loop then ends after
                    // this pass.
                    done = true;
                }

                if (c != null) {
                    c.close();
                }

                // The group is looked up by its configured name and deleted on every pass,
                // including the final one that found no rows.
                String group_id = ContactUtil.getInstance().find_group_id(context,context.getString(R.string.sync_enterprise_contacts_group_name));
                if (group_id != null) {
                    ContactUtil.getInstance().delete_group_id(context, group_id);
                }


            } catch (IllegalStateException e) {
                    Log.d(TAG, "remove_previously_copied_contacts()"
                            + " IllegalStateException while at i=" + i
                            + ": " + e.getMessage());

            } catch (Exception e) {
                Log.d(TAG, "remove_previously_copied_contacts()"
                        + " Exception while at i=" + i
                        + ": " + e.getMessage());
            }
            finally {

                // Runs after every attempt, whether it succeeded or threw, so one call can log
                // several "done" lines.
                Log.d(TAG,"remove_previously_copied_contacts() done, deleted "+i+" contacts.");
            }


        }
    }


}
