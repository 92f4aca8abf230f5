/*
 * Implements the presence DAO on top of Room. The constructor builds one insertion adapter and two
 * shared, reusable SQL statements once, and the write methods use them, while each of the two
 * reads compiles a fresh query per call. Every write runs in its own transaction, which is
 * committed only when the statement finishes without throwing, so a failed insert of several
 * objects leaves none of them stored. Reads return null for an absent row and map columns by name
 * into a BlueCloudPresence built from its key.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class BlueCloudPresenceDao_Impl implements BlueCloudPresenceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BlueCloudPresence> __insertionAdapterOfBlueCloudPresence;

  private final SharedSQLiteStatement __preparedStmtOfSetBusyState;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public BlueCloudPresenceDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Binds the seven fields to the placeholders in the query's column order, 1 for ScaleUserId
    // through 7 for error; a null field is bound as SQL NULL instead of being passed to
    // bindString.
    this.__insertionAdapterOfBlueCloudPresence = new EntityInsertionAdapter<BlueCloudPresence>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes an insert with an existing ScaleUserId overwrite the whole stored row
        // instead of failing.
        return "INSERT OR REPLACE INTO `BlueCloudPresence` (`ScaleUserId`,`ContactId`,`BusyState`,`ExpectedIdleTime`,`Details`,`Source`,`error`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final BlueCloudPresence value) {
        if (value.ScaleUserId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.ScaleUserId);
        }
        if (value.ContactId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.ContactId);
        }
        if (value.BusyState == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.BusyState);
        }
        if (value.ExpectedIdleTime == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.ExpectedIdleTime);
        }
        if (value.Details == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.Details);
        }
        if (value.Source == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.Source);
        }
        if (value.error == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.error);
        }
      }
    };
    // Compiled once and shared between calls; the methods acquire the statement and hand it back
    // with release, which must run even when execution throws.
    this.__preparedStmtOfSetBusyState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE BlueCloudPresence SET BusyState=? WHERE ScaleUserId=? ";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BlueCloudPresence";
        return _query;
      }
    };
  }

  @Override
  public void insert(final BlueCloudPresence... objects) {
    // Room's check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBlueCloudPresence.insert(objects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setBusyState(final String scaleUserId, final String state) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetBusyState.acquire();
    int _argIndex = 1;
    // The new state goes to placeholder 1 and the key to placeholder 2, matching the order of
    // BusyState=? and ScaleUserId=? in the SQL.
    if (state == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, state);
    }
    _argIndex = 2;
    if (scaleUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, scaleUserId);
    }
    try {
      __db.beginTransaction();
      try {
        // If no row has this ScaleUserId, nothing changes; the update never inserts a row.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfSetBusyState.release(_stmt);
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    try {
      __db.beginTransaction();
      try {
        // Removes every row of the table in a single statement.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public BlueCloudPresence getBlueCloudPresence(final String scaleUserId) {
    // SQLite column names ignore case, so scaleUserId here matches the ScaleUserId column. Binding
    // a null key compares with = NULL, which matches no row, so the result is null.
    final String _sql = "SELECT * FROM BlueCloudPresence WHERE scaleUserId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (scaleUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, scaleUserId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if the table lacks the column, so a schema mismatch fails here before
      // any row is read.
      final int _cursorIndexOfScaleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ScaleUserId");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "ContactId");
      final int _cursorIndexOfBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "BusyState");
      final int _cursorIndexOfExpectedIdleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ExpectedIdleTime");
      final int _cursorIndexOfDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "Details");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "Source");
      final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
      final BlueCloudPresence _result;
      // Only the first row is read; with ScaleUserId as primary key there is at most one.
      if(_cursor.moveToFirst()) {
        final String _tmpScaleUserId;
        if (_cursor.isNull(_cursorIndexOfScaleUserId)) {
          _tmpScaleUserId = null;
        } else {
          _tmpScaleUserId = _cursor.getString(_cursorIndexOfScaleUserId);
        }
        // The key goes through the constructor, then each remaining column is copied, with SQL
        // NULL kept as Java null.
        _result = new BlueCloudPresence(_tmpScaleUserId);
        if (_cursor.isNull(_cursorIndexOfContactId)) {
          _result.ContactId = null;
        } else {
          _result.ContactId = _cursor.getString(_cursorIndexOfContactId);
        }
        if (_cursor.isNull(_cursorIndexOfBusyState)) {
          _result.BusyState = null;
        } else {
          _result.BusyState = _cursor.getString(_cursorIndexOfBusyState);
        }
        if (_cursor.isNull(_cursorIndexOfExpectedIdleTime)) {
          _result.ExpectedIdleTime = null;
        } else {
          _result.ExpectedIdleTime = _cursor.getString(_cursorIndexOfExpectedIdleTime);
        }
        if (_cursor.isNull(_cursorIndexOfDetails)) {
          _result.Details = null;
        } else {
          _result.Details = _cursor.getString(_cursorIndexOfDetails);
        }
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _result.Source = null;
        } else {
          _result.Source = _cursor.getString(_cursorIndexOfSource);
        }
        if (_cursor.isNull(_cursorIndexOfError)) {
          _result.error = null;
        } else {
          _result.error = _cursor.getString(_cursorIndexOfError);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released on every path, including when a column
      // lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getBusyState(final String scaleUserId) {
    final String _sql = "SELECT BusyState FROM BlueCloudPresence WHERE ScaleUserId=? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (scaleUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, scaleUserId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // Returns null both for a missing row and for a row whose BusyState is NULL, so callers
      // cannot tell those cases apart from the result.
      if(_cursor.moveToFirst()) {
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
   * No type converters are needed, since every column is stored as a plain string.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
