/*
 * Implements the contact DAO over a RoomDatabase: an insert-or-replace in one transaction, a full
 * delete through a reused statement, a row count, and a lookup by ScaleUserId. Because contacts
 * are keyed by ScaleUserId alone, the lookup returns at most one entity, or null. The four
 * presence flags are stored as integers and turned back into booleans on read. Every query
 * releases its cursor and statement in a finally block.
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

@SuppressWarnings("unchecked")
public final class BlueCloudContactDao_Impl implements BlueCloudContactDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BlueCloudContact> __insertionAdapterOfBlueCloudContact;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public BlueCloudContactDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // ScaleUserId binds first, as the primary key column listed first in the INSERT. A contact
    // whose ScaleUserId already exists replaces the earlier row.
    this.__insertionAdapterOfBlueCloudContact = new EntityInsertionAdapter<BlueCloudContact>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `BlueCloudContact` (`ScaleUserId`,`Id`,`CalendarPresence`,`CallPresence`,`ExtendedPresence`,`JobPrivatePresence`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final BlueCloudContact value) {
        if (value.ScaleUserId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.ScaleUserId);
        }
        if (value.Id == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.Id);
        }
        final int _tmp;
        // true binds as 1 and false as 0. Reads treat any non-zero value as true.
        _tmp = value.CalendarPresence ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.CallPresence ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.ExtendedPresence ? 1 : 0;
        statement.bindLong(5, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.JobPrivatePresence ? 1 : 0;
        statement.bindLong(6, _tmp_3);
      }
    };
    // A shared statement, so repeated clears reuse one compiled DELETE.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BlueCloudContact";
        return _query;
      }
    };
  }

  @Override
  public void insert(final BlueCloudContact... contacts) {
    __db.assertNotSuspendingTransaction();
    // All contacts of one call are written in a single transaction and are kept only if every
    // insert succeeds.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBlueCloudContact.insert(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The statement is released even when the delete throws.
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
  public int count() {
    final String _sql = "SELECT count(*) FROM BlueCloudContact";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) returns a single row holding the total.
      if(_cursor.moveToFirst()) {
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

  @Override
  public BlueCloudContact getBlueCloudContact(final String scaleUserId) {
    // Column names match case-insensitively in SQLite. A null argument compares as NULL, matches
    // no row, and so yields null.
    final String _sql = "SELECT * FROM BlueCloudContact WHERE scaleUserId == ?";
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
      final int _cursorIndexOfScaleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ScaleUserId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfCalendarPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "CalendarPresence");
      final int _cursorIndexOfCallPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "CallPresence");
      final int _cursorIndexOfExtendedPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "ExtendedPresence");
      final int _cursorIndexOfJobPrivatePresence = CursorUtil.getColumnIndexOrThrow(_cursor, "JobPrivatePresence");
      final BlueCloudContact _result;
      // Only the first row is read, which is enough because the key allows at most one matching
      // row.
      if(_cursor.moveToFirst()) {
        final String _tmpScaleUserId;
        if (_cursor.isNull(_cursorIndexOfScaleUserId)) {
          _tmpScaleUserId = null;
        } else {
          _tmpScaleUserId = _cursor.getString(_cursorIndexOfScaleUserId);
        }
        // The String constructor sets the key, and the remaining columns are assigned straight to
        // the fields.
        _result = new BlueCloudContact(_tmpScaleUserId);
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.Id = null;
        } else {
          _result.Id = _cursor.getString(_cursorIndexOfId);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCalendarPresence);
        _result.CalendarPresence = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfCallPresence);
        _result.CallPresence = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfExtendedPresence);
        _result.ExtendedPresence = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfJobPrivatePresence);
        _result.JobPrivatePresence = _tmp_3 != 0;
      } else {
        // No matching row yields null rather than an empty contact, so callers need a null check.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed, because the columns are strings or integers.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
