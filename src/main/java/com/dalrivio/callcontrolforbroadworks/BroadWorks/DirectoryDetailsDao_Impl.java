/*
 * Stores and reads directory entries in the SQLite table enterprise_directory through Room,
 * mapping each row to and from a DirectoryDetails object with thirty columns. Writes go through
 * three paths: an insertion adapter that writes whole objects, a deletion adapter keyed on userId,
 * and a set of shared prepared statements. Each shared statement is acquired, bound, run inside a
 * transaction and then released. Reads take a pooled RoomSQLiteQuery, walk a cursor into
 * DirectoryDetails objects, then close the cursor and return the query to its pool. Three reads
 * return LiveData that re-runs its query whenever enterprise_directory changes. Two reads accept a
 * query built by the caller and map it with a converter that tolerates missing columns.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements DirectoryDetailsDao against a single RoomDatabase. Every field is final and is set
 * once in the constructor. Each blocking method calls assertNotSuspendingTransaction before it
 * touches the database. Every statement taken from a shared statement or from the query pool is
 * handed back in a finally block, so a failed call does not keep it checked out.
 */
@SuppressWarnings("unchecked")
public final class DirectoryDetailsDao_Impl implements DirectoryDetailsDao {
    /**
     * The database that every statement and query in this class runs against. It also supplies the
     * transaction calls used by the writes and the invalidation tracker behind the LiveData reads.
     */
    private final RoomDatabase __db;

    /**
     * Writes one whole DirectoryDetails as a row. Both insert and insertAll use this adapter, so
     * both share the same OR REPLACE behaviour and the same column order.
     */
    private final EntityInsertionAdapter<DirectoryDetails> __insertionAdapterOfDirectoryDetails;

    /**
     * Declared with the delete-or-update adapter type, but the query it builds is a DELETE keyed
     * on userId. In this class it only ever removes rows.
     */
    private final EntityDeletionOrUpdateAdapter<DirectoryDetails> __deletionAdapterOfDirectoryDetails;

    /**
     * Shared statement behind clear. Each SharedSQLiteStatement field below wraps one fixed SQL
     * string. The method that owns a statement acquires it, binds its placeholders in SQL order,
     * runs it and releases it in a finally block.
     */
    private final SharedSQLiteStatement __preparedStmtOfClear;

    /**
     * Shared statement behind clearAllExcept. It deletes rows whose source differs from its one
     * argument.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearAllExcept;

    /**
     * Shared statement behind clearAllExceptSelf. It has two placeholders: source first, then the
     * userId to keep.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearAllExceptSelf;

    /**
     * Shared statement behind updateHookStatus. Placeholder 1 is the new status and placeholder 2
     * is the userId.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateHookStatus;

    /**
     * Shared statement behind clearAllHookStatusAndPresence. It has no placeholders and no WHERE
     * clause, so each run touches every row.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearAllHookStatusAndPresence;

    /**
     * Shared statement behind updateCallState. The value comes first and the userId second.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateCallState;

    /**
     * Shared statement behind updateDND. It binds the flag as 1 or 0, then the userId.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateDND;

    /**
     * Shared statement behind the two-argument updatePresence. It changes only pa_active.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdatePresence;

    /**
     * Shared statement behind the four-argument updatePresence overload. It sets pa_active,
     * pa_presence and pa_expirationTime in one statement, so the three values change together.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdatePresence_1;

    /**
     * Shared statement behind updateBlueCloudPresence. It writes bc_active as 1 or 0.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateBlueCloudPresence;

    /**
     * Shared statement behind updateBlueCloudBusyState. It writes the bc_BusyState text, or NULL.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateBlueCloudBusyState;

    /**
     * Shared statement behind updateFavorite. It writes favorite as 1 or 0, the encoding that
     * getFavorites and countFavorites test against.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateFavorite;

    /**
     * Shared statement behind updateIsVirtual. It writes isVirtualUser as 1 or 0, which
     * getFavorites filters on.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateIsVirtual;

    /**
     * Builds both adapters and every shared statement up front against the given database. Each
     * one only supplies its SQL string here. A statement is compiled when it is first acquired, so
     * an error in one of these strings shows up on the first call that uses it, not at
     * construction.
     */
    public DirectoryDetailsDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDirectoryDetails = new EntityInsertionAdapter<DirectoryDetails>(__db) {
            @Override
            protected String createQuery() {
                // Lists thirty columns and thirty placeholders, in the same order that bind fills
                // them. Adding or moving a column means changing this list, the placeholder count
                // and every index in bind together. OR REPLACE means a new row that clashes with
                // an existing one on the primary key or a unique column first removes the old row.
                // The new row then carries every value from the object, including favorite and the
                // presence flags.
                return "INSERT OR REPLACE INTO `enterprise_directory` (`userId`,`firstName`,`lastName`,`groupId`,`serviceProvider`,`number`,`extension`,`additionalDetails_mobile`,`additionalDetails_department`,`additionalDetails_emailAddress`,`additionalDetails_title`,`dnd`,`bc_active`,`bc_ContactId`,`bc_BusyState`,`pa_active`,`pa_presence`,`pa_expirationTime`,`hookStatus`,`callState`,`displayName`,`sortName`,`alternate_sortName`,`isVirtualUser`,`isVON`,`source`,`searchdata`,`nameLooksLikeAPhoneNumber`,`favorite`,`phone_contact_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, DirectoryDetails value) {
                // Each nullable text field is bound as SQL NULL when it is null and as its string
                // otherwise, so bindString only ever receives a real string. Placeholder 1 is
                // userId. The deletion adapter and every update statement in this class select
                // rows by this same column.
                if (value.userId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.userId);
                }
                if (value.firstName == null) {
                    stmt.bindNull(2);
                } else {
                    // firstName goes to placeholder 2 and lastName to 3. fetchAllUsersAsLiveData
                    // and fetchAllUsersAsList compare these two columns, and getAll sorts by them.
                    stmt.bindString(2, value.firstName);
                }
                if (value.lastName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.lastName);
                }
                if (value.groupId == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.groupId);
                }
                if (value.serviceProvider == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.serviceProvider);
                }
                // number goes to placeholder 6. getDetailsForUserMatching suffix-matches this
                // column. getAllDetailsForUserMatching tests it first and falls back to mobile
                // only when number is NULL.
                if (value.number == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.number);
                }
                // extension goes to placeholder 7. getDetailsForUserMatching and
                // getDetailsForUserMatchingExtension compare it for exact equality, so stray
                // spaces or leading zeros stop a match.
                if (value.extension == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.extension);
                }
                // additionalDetails_mobile goes to placeholder 8. It is the third alternative in
                // getDetailsForUserMatching and the COALESCE fallback in
                // getAllDetailsForUserMatching.
                if (value.additionalDetails_mobile == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.additionalDetails_mobile);
                }
                if (value.additionalDetails_department == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.additionalDetails_department);
                }
                if (value.additionalDetails_emailAddress == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.additionalDetails_emailAddress);
                }
                if (value.additionalDetails_title == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.additionalDetails_title);
                }
                final int _tmp;
                // Booleans are stored as integers: true becomes 1 and false becomes 0. For
                // example, dnd set to true binds 1 into placeholder 12.
                _tmp = value.dnd ? 1 : 0;
                stmt.bindLong(12, _tmp);
                final int _tmp_1;
                _tmp_1 = value.bc_active ? 1 : 0;
                // bc_active goes to placeholder 13 as 1 or 0. updateBlueCloudPresence writes this
                // same column later without touching the rest of the row.
                stmt.bindLong(13, _tmp_1);
                if (value.bc_ContactId == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.bc_ContactId);
                }
                // bc_BusyState goes to placeholder 15 as text or NULL.
                // clearAllHookStatusAndPresence sets it back to NULL for every row.
                if (value.bc_BusyState == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.bc_BusyState);
                }
                final int _tmp_2;
                _tmp_2 = value.pa_active ? 1 : 0;
                // pa_active goes to placeholder 16 as 1 or 0. Both updatePresence overloads write
                // this column.
                stmt.bindLong(16, _tmp_2);
                if (value.pa_presence == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.pa_presence);
                }
                // pa_expirationTime is stored as text at placeholder 18, not as a number. This row
                // keeps whatever string the object holds, and NULL when the field is null.
                if (value.pa_expirationTime == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.pa_expirationTime);
                }
                // hookStatus goes to placeholder 19. A later updateHookStatus overwrites only this
                // column, while a re-insert overwrites it along with the whole row.
                if (value.hookStatus == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.hookStatus);
                }
                if (value.callState == null) {
                    stmt.bindNull(20);
                } else {
                    // callState goes to placeholder 20. Among the status columns it is the only
                    // one that clearAllHookStatusAndPresence leaves alone.
                    stmt.bindString(20, value.callState);
                }
                if (value.displayName == null) {
                    stmt.bindNull(21);
                } else {
                    // displayName goes to placeholder 21. getDisplayName returns it directly, and
                    // getAll uses it as the third sort key.
                    stmt.bindString(21, value.displayName);
                }
                if (value.sortName == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.sortName);
                }
                if (value.alternate_sortName == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindString(23, value.alternate_sortName);
                }
                final int _tmp_3;
                _tmp_3 = value.isVirtualUser ? 1 : 0;
                // isVirtualUser goes to placeholder 24 as 1 or 0. getFavorites keeps only rows
                // where this is 0. isVON follows at 25.
                stmt.bindLong(24, _tmp_3);
                final int _tmp_4;
                _tmp_4 = value.isVON ? 1 : 0;
                stmt.bindLong(25, _tmp_4);
                if (value.source == null) {
                    stmt.bindNull(26);
                } else {
                    // source goes to placeholder 26. clear, clearAllExcept, clearAllExceptSelf,
                    // getAllExcept and countUsers(source) all select rows by this column, so a
                    // null source leaves the row outside all of them.
                    stmt.bindString(26, value.source);
                }
                if (value.searchdata == null) {
                    stmt.bindNull(27);
                } else {
                    stmt.bindString(27, value.searchdata);
                }
                final int _tmp_5;
                _tmp_5 = value.nameLooksLikeAPhoneNumber ? 1 : 0;
                stmt.bindLong(28, _tmp_5);
                final int _tmp_6;
                _tmp_6 = value.favorite ? 1 : 0;
                // favorite goes to placeholder 29. A true favorite lands as exactly 1, which is
                // the value that favorite=1 in getFavorites and countFavorites requires.
                stmt.bindLong(29, _tmp_6);
                // phone_contact_id is bound with no null branch, so the column always receives a
                // number.
                stmt.bindLong(30, value.phone_contact_id);
            }
        };
        // The deletion adapter matches on userId alone and ignores every other field of the passed
        // object. A DirectoryDetails that holds only the right userId deletes the same row as a
        // fully filled one.
        this.__deletionAdapterOfDirectoryDetails = new EntityDeletionOrUpdateAdapter<DirectoryDetails>(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `enterprise_directory` WHERE `userId` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, DirectoryDetails value) {
                // A null userId binds NULL. In SQL, userId = NULL is never true, so deleting an
                // object without a userId removes nothing.
                if (value.userId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.userId);
                }
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes every row from one source. With a null source the test source=NULL is
                // never true, so nothing is deleted.
                final String _query = "DELETE FROM enterprise_directory WHERE source=?";
                return _query;
            }
        };
        this.__preparedStmtOfClearAllExcept = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes rows whose source is not the given one. Rows whose source is NULL
                // survive, because NULL != 'x' is not true in SQL. A null argument deletes nothing
                // at all.
                final String _query = "DELETE FROM enterprise_directory WHERE source!=?";
                return _query;
            }
        };
        this.__preparedStmtOfClearAllExceptSelf = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Within one source, deletes every row except the one with the given userId.
                // Example: if source S holds users a, b and c and userId is b, only b remains in
                // S. Rows from other sources are untouched.
                final String _query = "DELETE FROM enterprise_directory WHERE source=? AND userId!=?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateHookStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The status is the first placeholder and userId the second. updateHookStatus
                // takes userId first, so it binds its arguments in the reverse of their parameter
                // order.
                final String _query = "UPDATE enterprise_directory SET hookStatus=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfClearAllHookStatusAndPresence = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so every row is reset. hookStatus, bc_BusyState and
                // pa_presence become NULL, and pa_active, bc_active and dnd become 0.
                // pa_expirationTime becomes an empty string rather than NULL, so readers see ''
                // there after a reset.
                final String _query = "UPDATE enterprise_directory SET hookStatus=null, bc_BusyState=null, pa_active=0, bc_active=0, dnd=0, pa_expirationTime='', pa_presence=null";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateCallState = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Writes callState for one user. A userId with no row matches nothing, and the
                // call quietly changes nothing.
                final String _query = "UPDATE enterprise_directory SET callState=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateDND = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // dnd is written as the integer the method derives from its boolean. Only the one
                // user's row changes.
                final String _query = "UPDATE enterprise_directory SET dnd=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdatePresence = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Writes only pa_active. pa_presence and pa_expirationTime keep their current
                // values.
                final String _query = "UPDATE enterprise_directory SET pa_active=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdatePresence_1 = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholder order is flag, presence, expiration time, then userId. The method's
                // own parameters come with userId first.
                final String _query = "UPDATE enterprise_directory SET pa_active=?, pa_presence=?, pa_expirationTime=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateBlueCloudPresence = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Writes only bc_active. bc_BusyState is written by a separate statement.
                final String _query = "UPDATE enterprise_directory SET bc_active=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateBlueCloudBusyState = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Stores the busy-state text exactly as given, or NULL.
                final String _query = "UPDATE enterprise_directory SET bc_BusyState=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateFavorite = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Writes favorite as 1 or 0 for one userId.
                final String _query = "UPDATE enterprise_directory SET favorite=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateIsVirtual = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Writes isVirtualUser as 1 or 0 for one userId. A row set to 1 drops out of
                // getFavorites.
                final String _query = "UPDATE enterprise_directory SET isVirtualUser=? WHERE userId=? ";
                return _query;
            }
        };
    }

    /**
     * Inserts every given user inside one transaction. If any single insert throws, none of them
     * are kept. Each element must be non-null, because bind reads its fields directly. An empty
     * array opens and commits an empty transaction.
     */
    @Override
    public void insert(DirectoryDetails... users) {
        // Throws when the current thread is inside a suspending transaction. This blocking write
        // path must not run there.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The adapter loops over the array and binds each element in turn. Rows that clash on
            // a key are replaced, as the OR REPLACE in the query requires.
            __insertionAdapterOfDirectoryDetails.insert(users);
            // Marks the transaction to commit. This line is reached only when every insert
            // succeeded; otherwise endTransaction in the finally block rolls all of them back.
            __db.setTransactionSuccessful();
        } finally {
            // Ends the transaction on every path. It commits if the transaction was marked
            // successful and rolls back otherwise.
            __db.endTransaction();
        }
    }

    /**
     * Behaves like insert but takes a List. The whole list lands in one transaction, so a failure
     * part way through leaves the table as it was before the call.
     */
    @Override
    public void insertAll(List<DirectoryDetails> users) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfDirectoryDetails.insert(users);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Deletes the row whose userId matches details.userId, inside a transaction. A missing row is
     * not an error; the table simply stays the same.
     */
    @Override
    public void delete(DirectoryDetails details) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns how many rows were deleted, but this method discards the count.
            __deletionAdapterOfDirectoryDetails.handle(details);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Removes every row whose source equals the argument, in one transaction.
     */
    @Override
    public void clear(String source) {
        __db.assertNotSuspendingTransaction();
        // acquire hands out the shared compiled statement when it is free, or a new one when
        // another call is holding it, so two calls do not overwrite each other's bindings.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        // Binding happens before the transaction opens. Placeholder 1 is the source.
        int _argIndex = 1;
        if (source == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, source);
        }
        try {
            __db.beginTransaction();
            try {
                // executeUpdateDelete returns the number of rows removed, which this method
                // discards. A caller that needs the count can ask countUsers(source) beforehand.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            // The release runs even if the delete fails, so the statement goes back to be shared
            // by the next call to clear.
            __preparedStmtOfClear.release(_stmt);
        }
    }

    /**
     * Keeps only the given source. Example: with rows from sources A and B plus one row whose
     * source is NULL, clearAllExcept(A) deletes the B rows and keeps both the A rows and the
     * NULL-source row.
     */
    @Override
    public void clearAllExcept(String source) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllExcept.acquire();
        int _argIndex = 1;
        if (source == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, source);
        }
        try {
            __db.beginTransaction();
            try {
                // Runs inside the transaction opened just above. If it throws,
                // setTransactionSuccessful is skipped and endTransaction rolls the delete back.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfClearAllExcept.release(_stmt);
        }
    }

    /**
     * Binds source to placeholder 1 and userId to placeholder 2, matching the SQL. If userId is
     * null, userId!=NULL is never true, so no row is deleted at all.
     */
    @Override
    public void clearAllExceptSelf(String source, String userId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllExceptSelf.acquire();
        int _argIndex = 1;
        if (source == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, source);
        }
        // _argIndex is set explicitly for each parameter, so each value lands on the placeholder
        // whose position matches the SQL.
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfClearAllExceptSelf.release(_stmt);
        }
    }

    /**
     * Overwrites hookStatus for one user. A userId with no row changes nothing and raises no
     * error. A null new_status stores NULL, the same value that clearAllHookStatusAndPresence
     * writes.
     */
    @Override
    public void updateHookStatus(String userId, String new_status) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateHookStatus.acquire();
        int _argIndex = 1;
        // Placeholder 1 takes the new status, not userId, even though userId is the first
        // parameter.
        if (new_status == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, new_status);
        }
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        try {
            // The transaction opens only after both values are bound. The inner finally ends it
            // and the outer finally releases the statement, in that order.
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdateHookStatus.release(_stmt);
        }
    }

    /**
     * Returns the number of rows the UPDATE touched. With no WHERE clause that is every row: a
     * table of 40 users returns 40, and an empty table returns 0.
     */
    @Override
    public int clearAllHookStatusAndPresence() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllHookStatusAndPresence.acquire();
        try {
            __db.beginTransaction();
            try {
                // The count is captured before the commit. Returning from inside try still runs
                // both finally blocks, so the transaction has ended and the statement is released
                // before the caller sees the value.
                final int _result = _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfClearAllHookStatusAndPresence.release(_stmt);
        }
    }

    /**
     * Writes callState only. The reset in clearAllHookStatusAndPresence leaves callState as it
     * was, so it can outlast that reset.
     */
    @Override
    public void updateCallState(String userId, String state) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCallState.acquire();
        int _argIndex = 1;
        // A null state binds NULL into placeholder 1, which clears the stored call state for that
        // user.
        if (state == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, state);
        }
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdateCallState.release(_stmt);
        }
    }

    /**
     * Sets dnd to 1 when state is true and to 0 when it is false. clearAllHookStatusAndPresence
     * forces the same column to 0 for every user.
     */
    @Override
    public void updateDND(String userId, boolean state) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDND.acquire();
        int _argIndex = 1;
        final int _tmp;
        _tmp = state ? 1 : 0;
        // The converted flag goes into placeholder 1, ahead of the userId.
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdateDND.release(_stmt);
        }
    }

    /**
     * Changes only pa_active for one user and leaves the presence text and expiration time
     * untouched. The four-argument overload changes all three together.
     */
    @Override
    public void updatePresence(String userId, boolean state) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePresence.acquire();
        int _argIndex = 1;
        final int _tmp;
        _tmp = state ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdatePresence.release(_stmt);
        }
    }

    /**
     * Writes the flag, presence text and expiration time for one user in a single UPDATE. Example:
     * updatePresence(u, true, p, t) binds 1, p, t and u, in that order.
     */
    @Override
    public void updatePresence(String userId, boolean state, String presence,
            String expiration_Time) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePresence_1.acquire();
        int _argIndex = 1;
        final int _tmp;
        _tmp = state ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (presence == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, presence);
        }
        _argIndex = 3;
        // A null expiration_Time stores NULL, while clearAllHookStatusAndPresence stores '' in the
        // same column, so readers may meet either form.
        if (expiration_Time == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, expiration_Time);
        }
        _argIndex = 4;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdatePresence_1.release(_stmt);
        }
    }

    /**
     * Sets bc_active to 1 or 0 for one user. The busy-state text is separate and is set by
     * updateBlueCloudBusyState.
     */
    @Override
    public void updateBlueCloudPresence(String userId, boolean state) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBlueCloudPresence.acquire();
        int _argIndex = 1;
        final int _tmp;
        _tmp = state ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdateBlueCloudPresence.release(_stmt);
        }
    }

    /**
     * Stores BusyState as given, or NULL when it is null. A userId with no row is ignored.
     */
    @Override
    public void updateBlueCloudBusyState(String userId, String BusyState) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBlueCloudBusyState.acquire();
        int _argIndex = 1;
        if (BusyState == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, BusyState);
        }
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdateBlueCloudBusyState.release(_stmt);
        }
    }

    /**
     * Marks or unmarks one user as a favorite. Only true becomes 1, which is what getFavorites and
     * countFavorites test. A later insert of the same user replaces this flag with the object's
     * own value.
     */
    @Override
    public void updateFavorite(String userId, boolean favorite) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFavorite.acquire();
        int _argIndex = 1;
        final int _tmp;
        _tmp = favorite ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdateFavorite.release(_stmt);
        }
    }

    /**
     * Sets isVirtualUser for one user. Setting it to true removes that user from getFavorites even
     * when favorite is 1.
     */
    @Override
    public void updateIsVirtual(String userId, boolean isVirtual) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIsVirtual.acquire();
        int _argIndex = 1;
        final int _tmp;
        _tmp = isVirtual ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdateIsVirtual.release(_stmt);
        }
    }

    /**
     * Returns every row, sorted by firstName, then lastName, then displayName. In SQLite NULLs
     * sort first, so entries without a first name lead the list. Runs on the calling thread
     * without a transaction and returns an empty list for an empty table.
     */
    @Override
    public List<DirectoryDetails> getAll() {
        final String _sql = "SELECT * FROM enterprise_directory ORDER BY firstName, lastName, displayName";
        // Takes a pooled query with room for zero arguments. It goes back to the pool through
        // release in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false turns off copying the cursor and null means no cancellation signal, so the rows
        // are read straight from the database cursor on this thread.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up once by name before the loop. getColumnIndexOrThrow
            // throws if the result lacks a column, so a missing column makes the read fail here
            // instead of leaving a field silently unset.
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfIsVON = CursorUtil.getColumnIndexOrThrow(_cursor, "isVON");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            // The list is sized to the row count up front, so it does not have to grow while it
            // fills.
            final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DirectoryDetails _item;
                _item = new DirectoryDetails();
                // A NULL column leaves the field null, and any text is copied as-is. The same null
                // test repeats for each text column below.
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _item.userId = null;
                } else {
                    _item.userId = _cursor.getString(_cursorIndexOfUserId);
                }
                if (_cursor.isNull(_cursorIndexOfFirstName)) {
                    _item.firstName = null;
                } else {
                    _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                }
                if (_cursor.isNull(_cursorIndexOfLastName)) {
                    _item.lastName = null;
                } else {
                    _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                }
                if (_cursor.isNull(_cursorIndexOfGroupId)) {
                    _item.groupId = null;
                } else {
                    _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                }
                if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
                    _item.serviceProvider = null;
                } else {
                    _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                if (_cursor.isNull(_cursorIndexOfExtension)) {
                    _item.extension = null;
                } else {
                    _item.extension = _cursor.getString(_cursorIndexOfExtension);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
                    _item.additionalDetails_mobile = null;
                } else {
                    _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
                    _item.additionalDetails_department = null;
                } else {
                    _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
                    _item.additionalDetails_emailAddress = null;
                } else {
                    _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
                    _item.additionalDetails_title = null;
                } else {
                    _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                }
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                // Any nonzero integer reads as true, so a stored 2 would also become true. A NULL
                // reads as 0 through getInt and becomes false.
                _item.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _item.bc_active = _tmp_1 != 0;
                if (_cursor.isNull(_cursorIndexOfBcContactId)) {
                    _item.bc_ContactId = null;
                } else {
                    _item.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                }
                if (_cursor.isNull(_cursorIndexOfBcBusyState)) {
                    _item.bc_BusyState = null;
                } else {
                    _item.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                }
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _item.pa_active = _tmp_2 != 0;
                if (_cursor.isNull(_cursorIndexOfPaPresence)) {
                    _item.pa_presence = null;
                } else {
                    _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                }
                if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
                    _item.pa_expirationTime = null;
                } else {
                    _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                }
                if (_cursor.isNull(_cursorIndexOfHookStatus)) {
                    _item.hookStatus = null;
                } else {
                    _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                }
                if (_cursor.isNull(_cursorIndexOfCallState)) {
                    _item.callState = null;
                } else {
                    _item.callState = _cursor.getString(_cursorIndexOfCallState);
                }
                if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                    _item.displayName = null;
                } else {
                    _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                }
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
                    _item.alternate_sortName = null;
                } else {
                    _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                }
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _item.isVirtualUser = _tmp_3 != 0;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsVON);
                _item.isVON = _tmp_4 != 0;
                if (_cursor.isNull(_cursorIndexOfSource)) {
                    _item.source = null;
                } else {
                    _item.source = _cursor.getString(_cursorIndexOfSource);
                }
                if (_cursor.isNull(_cursorIndexOfSearchdata)) {
                    _item.searchdata = null;
                } else {
                    _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                }
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _item.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfFavorite);
                _item.favorite = _tmp_6 != 0;
                // phone_contact_id is read with getLong. A NULL there reads as 0.
                _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released on every path, including when a column
            // lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns rows whose source differs from the argument. The query has no ORDER BY, so the order
     * is not defined. Rows whose source is NULL are left out, and a null argument returns an empty
     * list.
     */
    @Override
    public List<DirectoryDetails> getAllExcept(String source) {
        final String _sql = "SELECT * FROM enterprise_directory WHERE source!=?";
        // Pooled query sized for one argument, matching the single placeholder in the SQL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (source == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, source);
        }
        __db.assertNotSuspendingTransaction();
        // Runs on the calling thread, outside any transaction, like the other blocking reads.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfIsVON = CursorUtil.getColumnIndexOrThrow(_cursor, "isVON");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DirectoryDetails _item;
                _item = new DirectoryDetails();
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _item.userId = null;
                } else {
                    _item.userId = _cursor.getString(_cursorIndexOfUserId);
                }
                if (_cursor.isNull(_cursorIndexOfFirstName)) {
                    _item.firstName = null;
                } else {
                    _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                }
                if (_cursor.isNull(_cursorIndexOfLastName)) {
                    _item.lastName = null;
                } else {
                    _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                }
                if (_cursor.isNull(_cursorIndexOfGroupId)) {
                    _item.groupId = null;
                } else {
                    _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                }
                if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
                    _item.serviceProvider = null;
                } else {
                    _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                if (_cursor.isNull(_cursorIndexOfExtension)) {
                    _item.extension = null;
                } else {
                    _item.extension = _cursor.getString(_cursorIndexOfExtension);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
                    _item.additionalDetails_mobile = null;
                } else {
                    _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
                    _item.additionalDetails_department = null;
                } else {
                    _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
                    _item.additionalDetails_emailAddress = null;
                } else {
                    _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
                    _item.additionalDetails_title = null;
                } else {
                    _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                }
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                _item.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _item.bc_active = _tmp_1 != 0;
                if (_cursor.isNull(_cursorIndexOfBcContactId)) {
                    _item.bc_ContactId = null;
                } else {
                    _item.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                }
                if (_cursor.isNull(_cursorIndexOfBcBusyState)) {
                    _item.bc_BusyState = null;
                } else {
                    _item.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                }
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _item.pa_active = _tmp_2 != 0;
                if (_cursor.isNull(_cursorIndexOfPaPresence)) {
                    _item.pa_presence = null;
                } else {
                    _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                }
                // pa_expirationTime may come back as an empty string after a reset, as NULL after
                // a null update, or as the stored text.
                if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
                    _item.pa_expirationTime = null;
                } else {
                    _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                }
                if (_cursor.isNull(_cursorIndexOfHookStatus)) {
                    _item.hookStatus = null;
                } else {
                    _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                }
                if (_cursor.isNull(_cursorIndexOfCallState)) {
                    _item.callState = null;
                } else {
                    _item.callState = _cursor.getString(_cursorIndexOfCallState);
                }
                if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                    _item.displayName = null;
                } else {
                    _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                }
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
                    _item.alternate_sortName = null;
                } else {
                    _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                }
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _item.isVirtualUser = _tmp_3 != 0;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsVON);
                _item.isVON = _tmp_4 != 0;
                if (_cursor.isNull(_cursorIndexOfSource)) {
                    _item.source = null;
                } else {
                    _item.source = _cursor.getString(_cursorIndexOfSource);
                }
                if (_cursor.isNull(_cursorIndexOfSearchdata)) {
                    _item.searchdata = null;
                } else {
                    _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                }
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _item.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfFavorite);
                _item.favorite = _tmp_6 != 0;
                _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
                _result.add(_item);
            }
            // The caller gets a new list that is fully built from the cursor before the cursor
            // closes.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up one user by userId. Returns null when no row matches or when userId is null. If
     * several rows shared a userId, only the first row the cursor yields is used.
     */
    @Override
    public DirectoryDetails getDetailsFor(String userId) {
        final String _sql = "SELECT * from enterprise_directory where userId=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        __db.assertNotSuspendingTransaction();
        // Only one row is read below, but the query itself has no LIMIT, so the cursor may hold
        // more rows than that.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfIsVON = CursorUtil.getColumnIndexOrThrow(_cursor, "isVON");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            final DirectoryDetails _result;
            // moveToFirst is false for an empty result, which selects the null branch below.
            if (_cursor.moveToFirst()) {
                _result = new DirectoryDetails();
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _result.userId = null;
                } else {
                    _result.userId = _cursor.getString(_cursorIndexOfUserId);
                }
                if (_cursor.isNull(_cursorIndexOfFirstName)) {
                    _result.firstName = null;
                } else {
                    _result.firstName = _cursor.getString(_cursorIndexOfFirstName);
                }
                if (_cursor.isNull(_cursorIndexOfLastName)) {
                    _result.lastName = null;
                } else {
                    _result.lastName = _cursor.getString(_cursorIndexOfLastName);
                }
                if (_cursor.isNull(_cursorIndexOfGroupId)) {
                    _result.groupId = null;
                } else {
                    _result.groupId = _cursor.getString(_cursorIndexOfGroupId);
                }
                if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
                    _result.serviceProvider = null;
                } else {
                    _result.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _result.number = null;
                } else {
                    _result.number = _cursor.getString(_cursorIndexOfNumber);
                }
                if (_cursor.isNull(_cursorIndexOfExtension)) {
                    _result.extension = null;
                } else {
                    _result.extension = _cursor.getString(_cursorIndexOfExtension);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
                    _result.additionalDetails_mobile = null;
                } else {
                    _result.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
                    _result.additionalDetails_department = null;
                } else {
                    _result.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
                    _result.additionalDetails_emailAddress = null;
                } else {
                    _result.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
                    _result.additionalDetails_title = null;
                } else {
                    _result.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                }
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                _result.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _result.bc_active = _tmp_1 != 0;
                if (_cursor.isNull(_cursorIndexOfBcContactId)) {
                    _result.bc_ContactId = null;
                } else {
                    _result.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                }
                if (_cursor.isNull(_cursorIndexOfBcBusyState)) {
                    _result.bc_BusyState = null;
                } else {
                    _result.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                }
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _result.pa_active = _tmp_2 != 0;
                if (_cursor.isNull(_cursorIndexOfPaPresence)) {
                    _result.pa_presence = null;
                } else {
                    _result.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                }
                if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
                    _result.pa_expirationTime = null;
                } else {
                    _result.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                }
                // hookStatus reads as null for every user after clearAllHookStatusAndPresence,
                // until an update or a re-insert sets it.
                if (_cursor.isNull(_cursorIndexOfHookStatus)) {
                    _result.hookStatus = null;
                } else {
                    _result.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                }
                if (_cursor.isNull(_cursorIndexOfCallState)) {
                    _result.callState = null;
                } else {
                    _result.callState = _cursor.getString(_cursorIndexOfCallState);
                }
                if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                    _result.displayName = null;
                } else {
                    _result.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                }
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _result.sortName = null;
                } else {
                    _result.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
                    _result.alternate_sortName = null;
                } else {
                    _result.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                }
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _result.isVirtualUser = _tmp_3 != 0;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsVON);
                _result.isVON = _tmp_4 != 0;
                if (_cursor.isNull(_cursorIndexOfSource)) {
                    _result.source = null;
                } else {
                    _result.source = _cursor.getString(_cursorIndexOfSource);
                }
                if (_cursor.isNull(_cursorIndexOfSearchdata)) {
                    _result.searchdata = null;
                } else {
                    _result.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                }
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _result.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfFavorite);
                _result.favorite = _tmp_6 != 0;
                _result.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
            } else {
                // The method returns null rather than throwing, so callers must check the result
                // before they use it.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Finds a single entry for a phone number. A row matches if its extension equals rawNumber, or
     * if its number or mobile ends with rawNumber. Example: rawNumber 1234 matches extension 1234,
     * number +15551234 or mobile 5551234. The query has LIMIT 1 and no ORDER BY, so when several
     * rows match it does not say which one is returned.
     */
    @Override
    public DirectoryDetails getDetailsForUserMatching(String rawNumber) {
        // '%' || ? builds a LIKE pattern that ends in the argument, which makes the number and
        // mobile tests suffix matches. Any % or _ inside rawNumber acts as a wildcard, and LIKE
        // ignores ASCII letter case.
        final String _sql = "SELECT * from enterprise_directory WHERE extension=? OR number LIKE '%' || ?  OR additionalDetails_mobile LIKE '%' || ?  LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        // The same rawNumber is bound three times because the SQL has three separate placeholders.
        // A null binds NULL everywhere, every test fails, and the method returns null.
        int _argIndex = 1;
        if (rawNumber == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, rawNumber);
        }
        _argIndex = 2;
        if (rawNumber == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, rawNumber);
        }
        _argIndex = 3;
        if (rawNumber == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, rawNumber);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfIsVON = CursorUtil.getColumnIndexOrThrow(_cursor, "isVON");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            final DirectoryDetails _result;
            // An empty result takes the else branch, so a number that matches no entry yields
            // null.
            if (_cursor.moveToFirst()) {
                _result = new DirectoryDetails();
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _result.userId = null;
                } else {
                    _result.userId = _cursor.getString(_cursorIndexOfUserId);
                }
                if (_cursor.isNull(_cursorIndexOfFirstName)) {
                    _result.firstName = null;
                } else {
                    _result.firstName = _cursor.getString(_cursorIndexOfFirstName);
                }
                if (_cursor.isNull(_cursorIndexOfLastName)) {
                    _result.lastName = null;
                } else {
                    _result.lastName = _cursor.getString(_cursorIndexOfLastName);
                }
                if (_cursor.isNull(_cursorIndexOfGroupId)) {
                    _result.groupId = null;
                } else {
                    _result.groupId = _cursor.getString(_cursorIndexOfGroupId);
                }
                if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
                    _result.serviceProvider = null;
                } else {
                    _result.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                }
                // number is returned exactly as stored, even when the match came through the
                // mobile column or the extension.
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _result.number = null;
                } else {
                    _result.number = _cursor.getString(_cursorIndexOfNumber);
                }
                if (_cursor.isNull(_cursorIndexOfExtension)) {
                    _result.extension = null;
                } else {
                    _result.extension = _cursor.getString(_cursorIndexOfExtension);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
                    _result.additionalDetails_mobile = null;
                } else {
                    _result.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
                    _result.additionalDetails_department = null;
                } else {
                    _result.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
                    _result.additionalDetails_emailAddress = null;
                } else {
                    _result.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
                    _result.additionalDetails_title = null;
                } else {
                    _result.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                }
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                _result.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _result.bc_active = _tmp_1 != 0;
                if (_cursor.isNull(_cursorIndexOfBcContactId)) {
                    _result.bc_ContactId = null;
                } else {
                    _result.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                }
                if (_cursor.isNull(_cursorIndexOfBcBusyState)) {
                    _result.bc_BusyState = null;
                } else {
                    _result.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                }
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _result.pa_active = _tmp_2 != 0;
                if (_cursor.isNull(_cursorIndexOfPaPresence)) {
                    _result.pa_presence = null;
                } else {
                    _result.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                }
                if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
                    _result.pa_expirationTime = null;
                } else {
                    _result.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                }
                if (_cursor.isNull(_cursorIndexOfHookStatus)) {
                    _result.hookStatus = null;
                } else {
                    _result.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                }
                if (_cursor.isNull(_cursorIndexOfCallState)) {
                    _result.callState = null;
                } else {
                    _result.callState = _cursor.getString(_cursorIndexOfCallState);
                }
                if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                    _result.displayName = null;
                } else {
                    _result.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                }
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _result.sortName = null;
                } else {
                    _result.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
                    _result.alternate_sortName = null;
                } else {
                    _result.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                }
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _result.isVirtualUser = _tmp_3 != 0;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsVON);
                _result.isVON = _tmp_4 != 0;
                if (_cursor.isNull(_cursorIndexOfSource)) {
                    _result.source = null;
                } else {
                    _result.source = _cursor.getString(_cursorIndexOfSource);
                }
                if (_cursor.isNull(_cursorIndexOfSearchdata)) {
                    _result.searchdata = null;
                } else {
                    _result.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                }
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _result.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfFavorite);
                _result.favorite = _tmp_6 != 0;
                _result.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Matches extension exactly, with no suffix matching; for example, 1234 does not match a
     * stored 01234. Returns null when nothing matches. With LIMIT 1 and no ordering, which
     * duplicate is returned is not defined.
     */
    @Override
    public DirectoryDetails getDetailsForUserMatchingExtension(String extension) {
        final String _sql = "SELECT * from enterprise_directory WHERE extension=? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (extension == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, extension);
        }
        __db.assertNotSuspendingTransaction();
        // As with the other single-row reads, the cursor is read at most once.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfIsVON = CursorUtil.getColumnIndexOrThrow(_cursor, "isVON");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            final DirectoryDetails _result;
            if (_cursor.moveToFirst()) {
                _result = new DirectoryDetails();
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _result.userId = null;
                } else {
                    _result.userId = _cursor.getString(_cursorIndexOfUserId);
                }
                if (_cursor.isNull(_cursorIndexOfFirstName)) {
                    _result.firstName = null;
                } else {
                    _result.firstName = _cursor.getString(_cursorIndexOfFirstName);
                }
                if (_cursor.isNull(_cursorIndexOfLastName)) {
                    _result.lastName = null;
                } else {
                    _result.lastName = _cursor.getString(_cursorIndexOfLastName);
                }
                if (_cursor.isNull(_cursorIndexOfGroupId)) {
                    _result.groupId = null;
                } else {
                    _result.groupId = _cursor.getString(_cursorIndexOfGroupId);
                }
                if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
                    _result.serviceProvider = null;
                } else {
                    _result.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _result.number = null;
                } else {
                    _result.number = _cursor.getString(_cursorIndexOfNumber);
                }
                if (_cursor.isNull(_cursorIndexOfExtension)) {
                    _result.extension = null;
                } else {
                    _result.extension = _cursor.getString(_cursorIndexOfExtension);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
                    _result.additionalDetails_mobile = null;
                } else {
                    _result.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
                    _result.additionalDetails_department = null;
                } else {
                    _result.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
                    _result.additionalDetails_emailAddress = null;
                } else {
                    _result.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
                    _result.additionalDetails_title = null;
                } else {
                    _result.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                }
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                _result.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _result.bc_active = _tmp_1 != 0;
                if (_cursor.isNull(_cursorIndexOfBcContactId)) {
                    _result.bc_ContactId = null;
                } else {
                    _result.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                }
                if (_cursor.isNull(_cursorIndexOfBcBusyState)) {
                    _result.bc_BusyState = null;
                } else {
                    _result.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                }
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _result.pa_active = _tmp_2 != 0;
                if (_cursor.isNull(_cursorIndexOfPaPresence)) {
                    _result.pa_presence = null;
                } else {
                    _result.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                }
                if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
                    _result.pa_expirationTime = null;
                } else {
                    _result.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                }
                if (_cursor.isNull(_cursorIndexOfHookStatus)) {
                    _result.hookStatus = null;
                } else {
                    _result.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                }
                if (_cursor.isNull(_cursorIndexOfCallState)) {
                    _result.callState = null;
                } else {
                    _result.callState = _cursor.getString(_cursorIndexOfCallState);
                }
                if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                    _result.displayName = null;
                } else {
                    _result.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                }
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _result.sortName = null;
                } else {
                    _result.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
                    _result.alternate_sortName = null;
                } else {
                    _result.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                }
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _result.isVirtualUser = _tmp_3 != 0;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsVON);
                _result.isVON = _tmp_4 != 0;
                if (_cursor.isNull(_cursorIndexOfSource)) {
                    _result.source = null;
                } else {
                    _result.source = _cursor.getString(_cursorIndexOfSource);
                }
                if (_cursor.isNull(_cursorIndexOfSearchdata)) {
                    _result.searchdata = null;
                } else {
                    _result.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                }
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _result.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfFavorite);
                _result.favorite = _tmp_6 != 0;
                _result.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns LiveData holding up to five rows. A row matches when its number (or its mobile, when
     * number is NULL) matches the rawNumber LIKE pattern, or when its extension equals extension.
     * rawNumber is used as the whole pattern, so the caller adds any % wildcards; without them the
     * test acts as a case-insensitive equality.
     */
    @Override
    public LiveData<List<DirectoryDetails>> getAllDetailsForUserMatching(String rawNumber,
            String extension) {
        // COALESCE uses number and falls back to additionalDetails_mobile only when number is
        // NULL, so a row with a non-NULL number is never matched on its mobile here. Example: a
        // row with number NULL and mobile 5551234 matches the pattern %1234.
        final String _sql = "SELECT * from enterprise_directory WHERE (COALESCE(number,additionalDetails_mobile) like ?) OR extension=? LIMIT 5";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        // The arguments are bound once, now. Every later re-run of the query reuses these
        // bindings, so the LiveData always filters by the values passed to this call.
        int _argIndex = 1;
        if (rawNumber == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, rawNumber);
        }
        _argIndex = 2;
        if (extension == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, extension);
        }
        // createLiveData watches enterprise_directory. It runs the callable when the LiveData
        // gains an active observer and again after writes invalidate the table while it is active.
        // false means the query is not wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"enterprise_directory"}, false, new Callable<List<DirectoryDetails>>() {
            @Override
            public List<DirectoryDetails> call() throws Exception {
                // This callable runs on Room's query executor, not on the thread that called the
                // method.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
                    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
                    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
                    final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
                    final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
                    final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
                    final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
                    final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
                    final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
                    final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
                    final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
                    final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
                    final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
                    final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
                    final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
                    final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
                    final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
                    final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
                    final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
                    final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
                    final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
                    final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
                    final int _cursorIndexOfIsVON = CursorUtil.getColumnIndexOrThrow(_cursor, "isVON");
                    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
                    final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
                    final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
                    // Each run builds a new list, so observers never see an earlier result change
                    // in place.
                    final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DirectoryDetails _item;
                        _item = new DirectoryDetails();
                        if (_cursor.isNull(_cursorIndexOfUserId)) {
                            _item.userId = null;
                        } else {
                            _item.userId = _cursor.getString(_cursorIndexOfUserId);
                        }
                        if (_cursor.isNull(_cursorIndexOfFirstName)) {
                            _item.firstName = null;
                        } else {
                            _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                        }
                        if (_cursor.isNull(_cursorIndexOfLastName)) {
                            _item.lastName = null;
                        } else {
                            _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                        }
                        if (_cursor.isNull(_cursorIndexOfGroupId)) {
                            _item.groupId = null;
                        } else {
                            _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                        }
                        if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
                            _item.serviceProvider = null;
                        } else {
                            _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                        }
                        if (_cursor.isNull(_cursorIndexOfNumber)) {
                            _item.number = null;
                        } else {
                            _item.number = _cursor.getString(_cursorIndexOfNumber);
                        }
                        if (_cursor.isNull(_cursorIndexOfExtension)) {
                            _item.extension = null;
                        } else {
                            _item.extension = _cursor.getString(_cursorIndexOfExtension);
                        }
                        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
                            _item.additionalDetails_mobile = null;
                        } else {
                            _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                        }
                        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
                            _item.additionalDetails_department = null;
                        } else {
                            _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                        }
                        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
                            _item.additionalDetails_emailAddress = null;
                        } else {
                            _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                        }
                        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
                            _item.additionalDetails_title = null;
                        } else {
                            _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                        }
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDnd);
                        _item.dnd = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                        _item.bc_active = _tmp_1 != 0;
                        if (_cursor.isNull(_cursorIndexOfBcContactId)) {
                            _item.bc_ContactId = null;
                        } else {
                            _item.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                        }
                        if (_cursor.isNull(_cursorIndexOfBcBusyState)) {
                            _item.bc_BusyState = null;
                        } else {
                            _item.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                        }
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                        _item.pa_active = _tmp_2 != 0;
                        if (_cursor.isNull(_cursorIndexOfPaPresence)) {
                            _item.pa_presence = null;
                        } else {
                            _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                        }
                        if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
                            _item.pa_expirationTime = null;
                        } else {
                            _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                        }
                        if (_cursor.isNull(_cursorIndexOfHookStatus)) {
                            _item.hookStatus = null;
                        } else {
                            _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                        }
                        if (_cursor.isNull(_cursorIndexOfCallState)) {
                            _item.callState = null;
                        } else {
                            _item.callState = _cursor.getString(_cursorIndexOfCallState);
                        }
                        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                            _item.displayName = null;
                        } else {
                            _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                        }
                        if (_cursor.isNull(_cursorIndexOfSortName)) {
                            _item.sortName = null;
                        } else {
                            _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                        }
                        if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
                            _item.alternate_sortName = null;
                        } else {
                            _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                        }
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                        _item.isVirtualUser = _tmp_3 != 0;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfIsVON);
                        _item.isVON = _tmp_4 != 0;
                        if (_cursor.isNull(_cursorIndexOfSource)) {
                            _item.source = null;
                        } else {
                            _item.source = _cursor.getString(_cursorIndexOfSource);
                        }
                        if (_cursor.isNull(_cursorIndexOfSearchdata)) {
                            _item.searchdata = null;
                        } else {
                            _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                        }
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                        _item.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfFavorite);
                        _item.favorite = _tmp_6 != 0;
                        _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed after each run. The bound statement must stay
                    // alive for future re-runs.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled statement goes back to the pool only when the garbage collector
                // finalizes this callable, so it stays checked out at least as long as the
                // LiveData exists.
                _statement.release();
            }
        });
    }

    /**
     * Returns an observable list of rows whose source is the literal 'enterpriseDirectory' and
     * whose firstName differs from lastName, sorted by first name and then last name.
     */
    @Override
    public LiveData<List<DirectoryDetails>> fetchAllUsersAsLiveData() {
        // firstName!=lastName drops rows whose first and last names are identical. It also drops
        // any row where either name is NULL, since the comparison is then not true.
        final String _sql = "select * from enterprise_directory WHERE source = 'enterpriseDirectory' and (firstName!=lastName) ORDER BY firstName,lastName";
        // No arguments, so the pooled query is acquired with zero slots. The callable's finalize
        // releases it later.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return __db.getInvalidationTracker().createLiveData(new String[]{"enterprise_directory"}, false, new Callable<List<DirectoryDetails>>() {
            @Override
            public List<DirectoryDetails> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
                    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
                    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
                    final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
                    final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
                    final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
                    final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
                    final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
                    final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
                    final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
                    final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
                    final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
                    final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
                    final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
                    final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
                    final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
                    final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
                    final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
                    final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
                    final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
                    final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
                    final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
                    final int _cursorIndexOfIsVON = CursorUtil.getColumnIndexOrThrow(_cursor, "isVON");
                    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
                    final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
                    final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
                    final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
                    // Same row mapping as getAll, repeated on every refresh of the LiveData.
                    while(_cursor.moveToNext()) {
                        final DirectoryDetails _item;
                        _item = new DirectoryDetails();
                        if (_cursor.isNull(_cursorIndexOfUserId)) {
                            _item.userId = null;
                        } else {
                            _item.userId = _cursor.getString(_cursorIndexOfUserId);
                        }
                        if (_cursor.isNull(_cursorIndexOfFirstName)) {
                            _item.firstName = null;
                        } else {
                            _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                        }
                        if (_cursor.isNull(_cursorIndexOfLastName)) {
                            _item.lastName = null;
                        } else {
                            _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                        }
                        if (_cursor.isNull(_cursorIndexOfGroupId)) {
                            _item.groupId = null;
                        } else {
                            _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                        }
                        if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
                            _item.serviceProvider = null;
                        } else {
                            _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                        }
                        if (_cursor.isNull(_cursorIndexOfNumber)) {
                            _item.number = null;
                        } else {
                            _item.number = _cursor.getString(_cursorIndexOfNumber);
                        }
                        if (_cursor.isNull(_cursorIndexOfExtension)) {
                            _item.extension = null;
                        } else {
                            _item.extension = _cursor.getString(_cursorIndexOfExtension);
                        }
                        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
                            _item.additionalDetails_mobile = null;
                        } else {
                            _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                        }
                        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
                            _item.additionalDetails_department = null;
                        } else {
                            _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                        }
                        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
                            _item.additionalDetails_emailAddress = null;
                        } else {
                            _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                        }
                        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
                            _item.additionalDetails_title = null;
                        } else {
                            _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                        }
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDnd);
                        _item.dnd = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                        _item.bc_active = _tmp_1 != 0;
                        if (_cursor.isNull(_cursorIndexOfBcContactId)) {
                            _item.bc_ContactId = null;
                        } else {
                            _item.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                        }
                        if (_cursor.isNull(_cursorIndexOfBcBusyState)) {
                            _item.bc_BusyState = null;
                        } else {
                            _item.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                        }
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                        _item.pa_active = _tmp_2 != 0;
                        if (_cursor.isNull(_cursorIndexOfPaPresence)) {
                            _item.pa_presence = null;
                        } else {
                            _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                        }
                        if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
                            _item.pa_expirationTime = null;
                        } else {
                            _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                        }
                        if (_cursor.isNull(_cursorIndexOfHookStatus)) {
                            _item.hookStatus = null;
                        } else {
                            _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                        }
                        if (_cursor.isNull(_cursorIndexOfCallState)) {
                            _item.callState = null;
                        } else {
                            _item.callState = _cursor.getString(_cursorIndexOfCallState);
                        }
                        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                            _item.displayName = null;
                        } else {
                            _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                        }
                        if (_cursor.isNull(_cursorIndexOfSortName)) {
                            _item.sortName = null;
                        } else {
                            _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                        }
                        if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
                            _item.alternate_sortName = null;
                        } else {
                            _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                        }
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                        _item.isVirtualUser = _tmp_3 != 0;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfIsVON);
                        _item.isVON = _tmp_4 != 0;
                        if (_cursor.isNull(_cursorIndexOfSource)) {
                            _item.source = null;
                        } else {
                            _item.source = _cursor.getString(_cursorIndexOfSource);
                        }
                        if (_cursor.isNull(_cursorIndexOfSearchdata)) {
                            _item.searchdata = null;
                        } else {
                            _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                        }
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                        _item.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfFavorite);
                        _item.favorite = _tmp_6 != 0;
                        _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Blocking list with the same name filter as fetchAllUsersAsLiveData, but without its source
     * filter and without ordering. It returns every row from any source whose first and last names
     * are both non-NULL and differ.
     */
    @Override
    public List<DirectoryDetails> fetchAllUsersAsList() {
        // Because the name test is the only condition, rows from every source appear, in whatever
        // order the database yields them.
        final String _sql = "select * from enterprise_directory WHERE  (firstName!=lastName)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfIsVON = CursorUtil.getColumnIndexOrThrow(_cursor, "isVON");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DirectoryDetails _item;
                _item = new DirectoryDetails();
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _item.userId = null;
                } else {
                    _item.userId = _cursor.getString(_cursorIndexOfUserId);
                }
                if (_cursor.isNull(_cursorIndexOfFirstName)) {
                    _item.firstName = null;
                } else {
                    _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                }
                if (_cursor.isNull(_cursorIndexOfLastName)) {
                    _item.lastName = null;
                } else {
                    _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                }
                if (_cursor.isNull(_cursorIndexOfGroupId)) {
                    _item.groupId = null;
                } else {
                    _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                }
                if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
                    _item.serviceProvider = null;
                } else {
                    _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                if (_cursor.isNull(_cursorIndexOfExtension)) {
                    _item.extension = null;
                } else {
                    _item.extension = _cursor.getString(_cursorIndexOfExtension);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
                    _item.additionalDetails_mobile = null;
                } else {
                    _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
                    _item.additionalDetails_department = null;
                } else {
                    _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
                    _item.additionalDetails_emailAddress = null;
                } else {
                    _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
                    _item.additionalDetails_title = null;
                } else {
                    _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                }
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                _item.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _item.bc_active = _tmp_1 != 0;
                if (_cursor.isNull(_cursorIndexOfBcContactId)) {
                    _item.bc_ContactId = null;
                } else {
                    _item.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                }
                if (_cursor.isNull(_cursorIndexOfBcBusyState)) {
                    _item.bc_BusyState = null;
                } else {
                    _item.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                }
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _item.pa_active = _tmp_2 != 0;
                if (_cursor.isNull(_cursorIndexOfPaPresence)) {
                    _item.pa_presence = null;
                } else {
                    _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                }
                if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
                    _item.pa_expirationTime = null;
                } else {
                    _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                }
                if (_cursor.isNull(_cursorIndexOfHookStatus)) {
                    _item.hookStatus = null;
                } else {
                    _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                }
                if (_cursor.isNull(_cursorIndexOfCallState)) {
                    _item.callState = null;
                } else {
                    _item.callState = _cursor.getString(_cursorIndexOfCallState);
                }
                if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                    _item.displayName = null;
                } else {
                    _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                }
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
                    _item.alternate_sortName = null;
                } else {
                    _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                }
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _item.isVirtualUser = _tmp_3 != 0;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsVON);
                _item.isVON = _tmp_4 != 0;
                if (_cursor.isNull(_cursorIndexOfSource)) {
                    _item.source = null;
                } else {
                    _item.source = _cursor.getString(_cursorIndexOfSource);
                }
                if (_cursor.isNull(_cursorIndexOfSearchdata)) {
                    _item.searchdata = null;
                } else {
                    _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                }
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _item.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfFavorite);
                _item.favorite = _tmp_6 != 0;
                _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns favorites that are not virtual users and whose source is the literal 'Enterprise'.
     * favorite and isVirtualUser are compared against the 1/0 integers written by bind and the
     * update statements. The query has no ORDER BY, so the order is not defined.
     */
    @Override
    public List<DirectoryDetails> getFavorites() {
        // All three conditions must hold. A row whose source is NULL or spelled another way is
        // left out even when favorite is 1.
        final String _sql = "select * from enterprise_directory WHERE favorite=1 and isVirtualUser=0 and source='Enterprise'";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfIsVON = CursorUtil.getColumnIndexOrThrow(_cursor, "isVON");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DirectoryDetails _item;
                _item = new DirectoryDetails();
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _item.userId = null;
                } else {
                    _item.userId = _cursor.getString(_cursorIndexOfUserId);
                }
                if (_cursor.isNull(_cursorIndexOfFirstName)) {
                    _item.firstName = null;
                } else {
                    _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                }
                if (_cursor.isNull(_cursorIndexOfLastName)) {
                    _item.lastName = null;
                } else {
                    _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                }
                if (_cursor.isNull(_cursorIndexOfGroupId)) {
                    _item.groupId = null;
                } else {
                    _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                }
                if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
                    _item.serviceProvider = null;
                } else {
                    _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                if (_cursor.isNull(_cursorIndexOfExtension)) {
                    _item.extension = null;
                } else {
                    _item.extension = _cursor.getString(_cursorIndexOfExtension);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
                    _item.additionalDetails_mobile = null;
                } else {
                    _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
                    _item.additionalDetails_department = null;
                } else {
                    _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
                    _item.additionalDetails_emailAddress = null;
                } else {
                    _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                }
                if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
                    _item.additionalDetails_title = null;
                } else {
                    _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                }
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                _item.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _item.bc_active = _tmp_1 != 0;
                if (_cursor.isNull(_cursorIndexOfBcContactId)) {
                    _item.bc_ContactId = null;
                } else {
                    _item.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                }
                if (_cursor.isNull(_cursorIndexOfBcBusyState)) {
                    _item.bc_BusyState = null;
                } else {
                    _item.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                }
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _item.pa_active = _tmp_2 != 0;
                if (_cursor.isNull(_cursorIndexOfPaPresence)) {
                    _item.pa_presence = null;
                } else {
                    _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                }
                if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
                    _item.pa_expirationTime = null;
                } else {
                    _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                }
                if (_cursor.isNull(_cursorIndexOfHookStatus)) {
                    _item.hookStatus = null;
                } else {
                    _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                }
                if (_cursor.isNull(_cursorIndexOfCallState)) {
                    _item.callState = null;
                } else {
                    _item.callState = _cursor.getString(_cursorIndexOfCallState);
                }
                if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                    _item.displayName = null;
                } else {
                    _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                }
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
                    _item.alternate_sortName = null;
                } else {
                    _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                }
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _item.isVirtualUser = _tmp_3 != 0;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsVON);
                _item.isVON = _tmp_4 != 0;
                if (_cursor.isNull(_cursorIndexOfSource)) {
                    _item.source = null;
                } else {
                    _item.source = _cursor.getString(_cursorIndexOfSource);
                }
                if (_cursor.isNull(_cursorIndexOfSearchdata)) {
                    _item.searchdata = null;
                } else {
                    _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                }
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _item.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfFavorite);
                _item.favorite = _tmp_6 != 0;
                _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Counts every row in the table, whatever its source.
     */
    @Override
    public int countUsers() {
        final String _sql = "SELECT COUNT(*) from enterprise_directory";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) always yields one row, so moveToFirst succeeds. The else branch's 0 only
            // covers a cursor that unexpectedly has no rows.
            if (_cursor.moveToFirst()) {
                // Column 0 holds the single COUNT(*) value.
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Counts the rows of one source. A null source counts 0, because source=NULL is never true.
     */
    @Override
    public int countUsers(String source) {
        final String _sql = "SELECT COUNT(*) from enterprise_directory WHERE source=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (source == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, source);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Counts favorite=1 across every source and includes virtual users, so it can be larger than
     * the size of the list getFavorites returns.
     */
    @Override
    public int countFavorites() {
        final String _sql = "SELECT COUNT(*) from enterprise_directory WHERE favorite=1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the displayName for one userId. The result is null both when no row matches and when
     * the row's displayName is NULL, so the caller cannot tell these two cases apart.
     */
    @Override
    public String getDisplayName(String userId) {
        final String _sql = "SELECT displayName from enterprise_directory WHERE userId=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final String _result;
            if (_cursor.moveToFirst()) {
                // Column 0 is displayName, because the query selects only that column.
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getString(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Follows the same null rules as getDisplayName. After clearAllHookStatusAndPresence it
     * returns null for every user until updateHookStatus or an insert stores a value.
     */
    @Override
    public String getHookStatus(String userId) {
        final String _sql = "SELECT hookStatus from enterprise_directory WHERE userId=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final String _result;
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getString(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Runs a query built by the caller and runs it again whenever enterprise_directory changes.
     * Only that table is watched, so a query that also reads other tables does not refresh when
     * only those tables change. Rows go through the lenient converter, so the query may select
     * just some of the columns.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    @Override
    public LiveData<List<DirectoryDetails>> filterUsersAsLiveData(SupportSQLiteQuery query) {
        return __db.getInvalidationTracker().createLiveData(new String[]{"enterprise_directory"}, false, new Callable<List<DirectoryDetails>>() {
            @Override
            public List<DirectoryDetails> call() throws Exception {
                // The caller's query object is reused on every run and is never released here,
                // because it does not come from Room's pool.
                final Cursor _cursor = DBUtil.query(__db, query, false, null);
                try {
                    final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DirectoryDetails _item;
                        // The converter looks up column positions again for every row, unlike the
                        // fixed reads, which look them up once before the loop.
                        _item =  __entityCursorConverter_comDalrivioCallcontrolforbroadworksBroadWorksDirectoryDetails(_cursor);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    /**
     * Blocking counterpart of filterUsersAsLiveData. It runs the caller's query once on the
     * calling thread and maps each row leniently, so columns the query does not select are simply
     * skipped.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    @Override
    public List<DirectoryDetails> filterUsersAsList(SupportSQLiteQuery query) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DirectoryDetails _item;
                _item =  __entityCursorConverter_comDalrivioCallcontrolforbroadworksBroadWorksDirectoryDetails(_cursor);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Only the cursor is closed here, because the query belongs to the caller.
            _cursor.close();
        }
    }

    /**
     * Returns an empty list: this DAO declares no type converters. Every column maps directly to a
     * string, an integer-backed boolean or a number.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Maps the current cursor row to a new DirectoryDetails, setting only the fields whose column
     * is present. Example: for SELECT userId, displayName, only those two fields are set and every
     * other field keeps whatever a new DirectoryDetails holds. The cursor must already be
     * positioned on a row.
     */
    private DirectoryDetails __entityCursorConverter_comDalrivioCallcontrolforbroadworksBroadWorksDirectoryDetails(
            Cursor cursor) {
        // getColumnIndex returns -1 for a column missing from the result. The checks below use
        // that -1 to skip the field instead of throwing.
        final int _cursorIndexOfUserId = CursorUtil.getColumnIndex(cursor, "userId");
        final int _cursorIndexOfFirstName = CursorUtil.getColumnIndex(cursor, "firstName");
        final int _cursorIndexOfLastName = CursorUtil.getColumnIndex(cursor, "lastName");
        final int _cursorIndexOfGroupId = CursorUtil.getColumnIndex(cursor, "groupId");
        final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndex(cursor, "serviceProvider");
        final int _cursorIndexOfNumber = CursorUtil.getColumnIndex(cursor, "number");
        final int _cursorIndexOfExtension = CursorUtil.getColumnIndex(cursor, "extension");
        final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndex(cursor, "additionalDetails_mobile");
        final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndex(cursor, "additionalDetails_department");
        final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndex(cursor, "additionalDetails_emailAddress");
        final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndex(cursor, "additionalDetails_title");
        final int _cursorIndexOfDnd = CursorUtil.getColumnIndex(cursor, "dnd");
        final int _cursorIndexOfBcActive = CursorUtil.getColumnIndex(cursor, "bc_active");
        final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndex(cursor, "bc_ContactId");
        final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndex(cursor, "bc_BusyState");
        final int _cursorIndexOfPaActive = CursorUtil.getColumnIndex(cursor, "pa_active");
        final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndex(cursor, "pa_presence");
        final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndex(cursor, "pa_expirationTime");
        final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndex(cursor, "hookStatus");
        final int _cursorIndexOfCallState = CursorUtil.getColumnIndex(cursor, "callState");
        final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndex(cursor, "displayName");
        final int _cursorIndexOfSortName = CursorUtil.getColumnIndex(cursor, "sortName");
        final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndex(cursor, "alternate_sortName");
        final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndex(cursor, "isVirtualUser");
        final int _cursorIndexOfIsVON = CursorUtil.getColumnIndex(cursor, "isVON");
        final int _cursorIndexOfSource = CursorUtil.getColumnIndex(cursor, "source");
        final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndex(cursor, "searchdata");
        final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndex(cursor, "nameLooksLikeAPhoneNumber");
        final int _cursorIndexOfFavorite = CursorUtil.getColumnIndex(cursor, "favorite");
        final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndex(cursor, "phone_contact_id");
        final com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails _result;
        _result = new com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails();
        // Each field is guarded by its index, so a partial projection does not fail. A column that
        // is present but NULL still sets its field to null.
        if (_cursorIndexOfUserId != -1) {
            if (cursor.isNull(_cursorIndexOfUserId)) {
                _result.userId = null;
            } else {
                _result.userId = cursor.getString(_cursorIndexOfUserId);
            }
        }
        if (_cursorIndexOfFirstName != -1) {
            if (cursor.isNull(_cursorIndexOfFirstName)) {
                _result.firstName = null;
            } else {
                _result.firstName = cursor.getString(_cursorIndexOfFirstName);
            }
        }
        if (_cursorIndexOfLastName != -1) {
            if (cursor.isNull(_cursorIndexOfLastName)) {
                _result.lastName = null;
            } else {
                _result.lastName = cursor.getString(_cursorIndexOfLastName);
            }
        }
        if (_cursorIndexOfGroupId != -1) {
            if (cursor.isNull(_cursorIndexOfGroupId)) {
                _result.groupId = null;
            } else {
                _result.groupId = cursor.getString(_cursorIndexOfGroupId);
            }
        }
        if (_cursorIndexOfServiceProvider != -1) {
            if (cursor.isNull(_cursorIndexOfServiceProvider)) {
                _result.serviceProvider = null;
            } else {
                _result.serviceProvider = cursor.getString(_cursorIndexOfServiceProvider);
            }
        }
        if (_cursorIndexOfNumber != -1) {
            if (cursor.isNull(_cursorIndexOfNumber)) {
                _result.number = null;
            } else {
                _result.number = cursor.getString(_cursorIndexOfNumber);
            }
        }
        if (_cursorIndexOfExtension != -1) {
            if (cursor.isNull(_cursorIndexOfExtension)) {
                _result.extension = null;
            } else {
                _result.extension = cursor.getString(_cursorIndexOfExtension);
            }
        }
        if (_cursorIndexOfAdditionalDetailsMobile != -1) {
            if (cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
                _result.additionalDetails_mobile = null;
            } else {
                _result.additionalDetails_mobile = cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
            }
        }
        if (_cursorIndexOfAdditionalDetailsDepartment != -1) {
            if (cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
                _result.additionalDetails_department = null;
            } else {
                _result.additionalDetails_department = cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
            }
        }
        if (_cursorIndexOfAdditionalDetailsEmailAddress != -1) {
            if (cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
                _result.additionalDetails_emailAddress = null;
            } else {
                _result.additionalDetails_emailAddress = cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
            }
        }
        if (_cursorIndexOfAdditionalDetailsTitle != -1) {
            if (cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
                _result.additionalDetails_title = null;
            } else {
                _result.additionalDetails_title = cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
            }
        }
        if (_cursorIndexOfDnd != -1) {
            final int _tmp;
            _tmp = cursor.getInt(_cursorIndexOfDnd);
            // Booleans follow the same rule as in the fixed reads: nonzero is true, and 0 or NULL
            // is false.
            _result.dnd = _tmp != 0;
        }
        if (_cursorIndexOfBcActive != -1) {
            final int _tmp_1;
            _tmp_1 = cursor.getInt(_cursorIndexOfBcActive);
            _result.bc_active = _tmp_1 != 0;
        }
        if (_cursorIndexOfBcContactId != -1) {
            if (cursor.isNull(_cursorIndexOfBcContactId)) {
                _result.bc_ContactId = null;
            } else {
                _result.bc_ContactId = cursor.getString(_cursorIndexOfBcContactId);
            }
        }
        if (_cursorIndexOfBcBusyState != -1) {
            if (cursor.isNull(_cursorIndexOfBcBusyState)) {
                _result.bc_BusyState = null;
            } else {
                _result.bc_BusyState = cursor.getString(_cursorIndexOfBcBusyState);
            }
        }
        if (_cursorIndexOfPaActive != -1) {
            final int _tmp_2;
            _tmp_2 = cursor.getInt(_cursorIndexOfPaActive);
            _result.pa_active = _tmp_2 != 0;
        }
        if (_cursorIndexOfPaPresence != -1) {
            if (cursor.isNull(_cursorIndexOfPaPresence)) {
                _result.pa_presence = null;
            } else {
                _result.pa_presence = cursor.getString(_cursorIndexOfPaPresence);
            }
        }
        if (_cursorIndexOfPaExpirationTime != -1) {
            if (cursor.isNull(_cursorIndexOfPaExpirationTime)) {
                _result.pa_expirationTime = null;
            } else {
                _result.pa_expirationTime = cursor.getString(_cursorIndexOfPaExpirationTime);
            }
        }
        if (_cursorIndexOfHookStatus != -1) {
            if (cursor.isNull(_cursorIndexOfHookStatus)) {
                _result.hookStatus = null;
            } else {
                _result.hookStatus = cursor.getString(_cursorIndexOfHookStatus);
            }
        }
        if (_cursorIndexOfCallState != -1) {
            if (cursor.isNull(_cursorIndexOfCallState)) {
                _result.callState = null;
            } else {
                _result.callState = cursor.getString(_cursorIndexOfCallState);
            }
        }
        if (_cursorIndexOfDisplayName != -1) {
            if (cursor.isNull(_cursorIndexOfDisplayName)) {
                _result.displayName = null;
            } else {
                _result.displayName = cursor.getString(_cursorIndexOfDisplayName);
            }
        }
        if (_cursorIndexOfSortName != -1) {
            if (cursor.isNull(_cursorIndexOfSortName)) {
                _result.sortName = null;
            } else {
                _result.sortName = cursor.getString(_cursorIndexOfSortName);
            }
        }
        if (_cursorIndexOfAlternateSortName != -1) {
            if (cursor.isNull(_cursorIndexOfAlternateSortName)) {
                _result.alternate_sortName = null;
            } else {
                _result.alternate_sortName = cursor.getString(_cursorIndexOfAlternateSortName);
            }
        }
        if (_cursorIndexOfIsVirtualUser != -1) {
            final int _tmp_3;
            _tmp_3 = cursor.getInt(_cursorIndexOfIsVirtualUser);
            _result.isVirtualUser = _tmp_3 != 0;
        }
        if (_cursorIndexOfIsVON != -1) {
            final int _tmp_4;
            _tmp_4 = cursor.getInt(_cursorIndexOfIsVON);
            _result.isVON = _tmp_4 != 0;
        }
        if (_cursorIndexOfSource != -1) {
            if (cursor.isNull(_cursorIndexOfSource)) {
                _result.source = null;
            } else {
                _result.source = cursor.getString(_cursorIndexOfSource);
            }
        }
        if (_cursorIndexOfSearchdata != -1) {
            if (cursor.isNull(_cursorIndexOfSearchdata)) {
                _result.searchdata = null;
            } else {
                _result.searchdata = cursor.getString(_cursorIndexOfSearchdata);
            }
        }
        if (_cursorIndexOfNameLooksLikeAPhoneNumber != -1) {
            final int _tmp_5;
            _tmp_5 = cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
            _result.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
        }
        if (_cursorIndexOfFavorite != -1) {
            final int _tmp_6;
            _tmp_6 = cursor.getInt(_cursorIndexOfFavorite);
            _result.favorite = _tmp_6 != 0;
        }
        if (_cursorIndexOfPhoneContactId != -1) {
            // phone_contact_id is set only when the query selects it. A selected NULL reads as 0.
            _result.phone_contact_id = cursor.getLong(_cursorIndexOfPhoneContactId);
        }
        // Each call returns a new object, so no two rows ever share one instance.
        return _result;
    }
}
