/*
 * Serves files from the app's private files directory to other apps through content URIs,
 * read-only. onCreate registers one pattern, with the package name plus kAUthority as the
 * authority and a single path segment, and openFile resolves that segment against getFilesDir. The
 * query, insert, update, delete and getType methods do nothing and return null or 0.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class VoiceMessageProvider extends ContentProvider
{
    public static final String kAUthority = ".voicemessagefileprovider";
    private static final String TAG = "VoiceMessageProvider";
    private UriMatcher mUriMatcher;


    @Override
    public boolean onCreate()
    {
        this.mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        //URI in the format of "content://<package name>.voicemessagefileprovider/*"
        Log.d(TAG, "onCreate(), uri: " + getContext().getPackageName() + kAUthority);
        // The * wildcard matches exactly one path segment, so a URI with nested segments gets
        // NO_MATCH and openFile rejects it with the (1) message.
        this.mUriMatcher.addURI(getContext().getPackageName() + kAUthority,"*", 1);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        Log.d(TAG, "ParcelFileDescriptor(), uri: " + uri);
        Log.d(TAG, "ParcelFileDescriptor(), uri.getLastPathSegment(): " + uri.getLastPathSegment());

        if (mUriMatcher.match(uri) == 1)
        {
            // The requested mode is ignored and the file is always opened read-only; a failed
            // open, such as for a missing file, is reported as FileNotFoundException with the (2)
            // message.
            File file = new File(getContext().getFilesDir() + "/" + uri.getLastPathSegment());
            Log.d(TAG, "ParcelFileDescriptor() file.exists() " + file.exists() + ", " + file.getAbsolutePath());

            try
            {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            catch (Exception e)
            {
                Log.d(TAG, "ParcelFileDescriptor(), ParcelFileDescriptor.open() exception: " + e.getMessage());
                throw new FileNotFoundException("Unsupported (2) uri: " + uri.toString());
            }
        }
        else
        {
            Log.d(TAG, "ParcelFileDescriptor(), Unsupported (1) uri: '" + uri + "'.");
            throw new FileNotFoundException("Unsupported (1) uri: " + uri.toString());
        }
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sort)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri url, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs)
    {
        return 0;
    }
}
