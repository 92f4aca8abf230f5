/*
 * Android ViewModel that holds the directory LiveData for the UI, backed by the Room DAO of the
 * CCBWDatabase singleton. The constructor starts from the full, sorted directory. Each query
 * method builds SQL, asks the DAO for a fresh LiveData and stores it in the one shared field.
 * getEnterpriseDirectory() and size() then read whichever LiveData was assigned last. Observers
 * attached to an earlier LiveData keep receiving that earlier query's results.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.app.Application;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.dalrivio.callcontrolforbroadworks.CCBWDatabase;
import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;

import java.util.List;

public class DirectoryDetailsViewModel extends AndroidViewModel {

    private static final String TAG = MainActivity.TAG_PREFIX + DirectoryDetailsViewModel.class.getSimpleName();
    private CCBWDatabase mDB;
    /**
     * Replaced by every query method, so it reflects only the most recent query.
     */
    private LiveData<List<DirectoryDetails>> enterpriseDirectory;

    private IdCallback mCallback;

    public interface IdCallback {
        void onUserUpdated(String userId);
    }



    public DirectoryDetailsViewModel(@NonNull Application application) {
        super(application);
        Log.d(TAG, "init()");

        mDB = CCBWDatabase.getInstance(application.getApplicationContext());
        enterpriseDirectory = mDB.detailsDao().fetchAllUsersAsLiveData();

    }

    /**
     * criteria is pasted as raw SQL straight after WHERE and must be a complete boolean
     * expression, because the exclusion clauses follow it with AND. "Firstname, LastName" selects
     * sortName and any other value selects alternate_SortName. The Java string '\\_%' reaches
     * SQLite as '\_%' with '\' as the escape character, so rows whose lastName starts with an
     * underscore are dropped. Rows flagged nameLooksLikeAPhoneNumber are also dropped.
     */
    public LiveData<List<DirectoryDetails>> getEnterpriseDirectory(String criteria, String alternateDisplayOrder ) {
        String nameField = "Firstname, LastName".equals(alternateDisplayOrder) ? "sortName" : "alternate_SortName";
        String criteriaLikeAPhoneNumber =
                "AND (" +
                "lastName is null OR " +
                "lastName NOT LIKE '\\_%' ESCAPE '\\')" +

                // Exclude records whose name looks like a phone number
                " AND ( nameLooksLikeAPhoneNumber=0 )" +

                "  ";
        String sortOrder = "ORDER BY "+nameField+" COLLATE NOCASE ASC";
        String queryString = "SELECT * from enterprise_directory WHERE " + criteria
                + " " + criteriaLikeAPhoneNumber + " "
                + sortOrder;

        Log.d(TAG, "getEnterpriseDirectory(" + criteria + ") -> " + queryString );
        // When SQLite rejects the built query, the error is only logged and the previous LiveData
        // is returned unchanged.
        try {
            enterpriseDirectory = mDB.detailsDao().filterUsersAsLiveData(new SimpleSQLiteQuery(queryString));
        } catch (SQLiteException e) {
            Log.e(TAG, "getEnterpriseDirectory(" + criteria + ") -> SQLiteException: " + e.getMessage() );
        } catch (SQLException e) {
            Log.e(TAG, "getEnterpriseDirectory(" + criteria + ") -> SQLException: " + e.getMessage() );
        }

        return enterpriseDirectory;
    }

    public LiveData<List<DirectoryDetails>> getAllDetailsForUserMatching(String theUserNumber) {

        // Input of three characters or fewer, or null, is matched only as an exact extension. For
        // example, "123" checks extension only, while "1234" also matches as a substring of the
        // number or the mobile. Values are bound as arguments, and at most 5 rows come back.
        String queryString = "SELECT * from enterprise_directory WHERE extension=? LIMIT 5";
        Object[] queryArgs = new Object[]{theUserNumber};
        if (theUserNumber!= null && theUserNumber.length() > 3) {
            queryString = "SELECT * from enterprise_directory WHERE (COALESCE(number,additionalDetails_mobile) like '%' || ? || '%') OR extension=? LIMIT 5";
            queryArgs = new Object[]{theUserNumber, theUserNumber};
        }

        Log.d(TAG, "getAllDetailsForUserMatching(" + theUserNumber + ") -> " + queryString );
        enterpriseDirectory = mDB.detailsDao().filterUsersAsLiveData(new SimpleSQLiteQuery(queryString, queryArgs));


        return enterpriseDirectory;
    }

    /**
     * Counts only the value the LiveData has already delivered, so it is 0 until the first query
     * result arrives.
     */
    public int size() {
        int tmp = 0;
        if (enterpriseDirectory!= null && enterpriseDirectory.getValue() != null) {
            tmp = enterpriseDirectory.getValue().size();
        }

        return tmp;
    }

    public LiveData<List<DirectoryDetails>> getEnterpriseDirectory() {
        Log.d(TAG, "getEnterpriseDirectory()" );
        return enterpriseDirectory;
    }
}
