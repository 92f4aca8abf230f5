/*
 * Implements the CCName data access interface on a Room database. insert writes CCName rows
 * through a prepared INSERT OR REPLACE, clear deletes every row through a reusable DELETE
 * statement, and getNameFor reads the name stored for one serviceUserId. Both write paths run
 * inside a transaction that is marked successful only after the statement finishes, so an
 * exception rolls the work back. Both statement objects are built once in the constructor and
 * reused for the life of this object.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CCNamesDao_Impl implements CCNamesDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CCName> __insertionAdapterOfCCName;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public CCNamesDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // When a new row conflicts with a uniqueness constraint on CCName, OR REPLACE deletes the
    // clashing row and writes the new one instead of failing.
    this.__insertionAdapterOfCCName = new EntityInsertionAdapter<CCName>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `CCName` (`serviceUserId`,`name`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final CCName value) {
        // Placeholders are numbered from 1 in column order, serviceUserId first and then name.
        // Null fields are written as SQL NULL.
        if (value.serviceUserId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.serviceUserId);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM CCName";
        return _query;
      }
    };
  }

  @Override
  public void insert(final CCName... presence) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows in the varargs array share one transaction, so an exception on any row leaves
      // none of them written. An empty array writes nothing.
      __insertionAdapterOfCCName.insert(presence);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is released in the outer finally, so it is handed back even when
    // beginning or ending the transaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    try {
      __db.beginTransaction();
      try {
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
  public String getNameFor(final String serviceUserId) {
    // Returns the name from the first matching row, or null both when no row matches and when the
    // stored name is NULL. A null serviceUserId is bound as NULL, and an = NULL comparison is
    // never true in SQL, so that call always returns null.
    final String _sql = "SELECT name FROM CCName WHERE serviceUserId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serviceUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serviceUserId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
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
      // The cursor is closed and the pooled query is released on every path, including when
      // reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list, because this DAO uses no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
