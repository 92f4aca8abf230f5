/*
 * Implements the appointment DAO over a RoomDatabase: a bulk insert-or-replace, a full-table
 * delete, a row count, and a lookup of all appointments for one ScaleUserId. The insertion adapter
 * and the DELETE statement are built once in the constructor and reused. Each query acquires a
 * RoomSQLiteQuery and releases it, together with its cursor, in a finally block. Writes commit
 * only if setTransactionSuccessful was reached. Rows read back are copied column by column into
 * blank entities, so timeofday and duration come back as stored rather than recomputed.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class BlueCloudCalendarAppointmentDao_Impl implements BlueCloudCalendarAppointmentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BlueCloudCalendarAppointment> __insertionAdapterOfBlueCloudCalendarAppointment;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public BlueCloudCalendarAppointmentDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Columns bind at positions 1 to 8 in the order of the INSERT list. Because of OR REPLACE, an
    // appointment with an existing TAG, ScaleUserId and StartTime overwrites the stored row
    // instead of failing.
    this.__insertionAdapterOfBlueCloudCalendarAppointment = new EntityInsertionAdapter<BlueCloudCalendarAppointment>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `BlueCloudCalendarAppointment` (`TAG`,`ScaleUserId`,`StartTime`,`EndTime`,`Subject`,`BusyState`,`duration`,`timeofday`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final BlueCloudCalendarAppointment value) {
        // Each nullable string binds SQL NULL when unset. BusyState is a primitive and is bound
        // directly at position 6.
        if (value.TAG == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.TAG);
        }
        if (value.ScaleUserId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.ScaleUserId);
        }
        if (value.StartTime == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.StartTime);
        }
        if (value.EndTime == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.EndTime);
        }
        if (value.Subject == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.Subject);
        }
        statement.bindLong(6, value.BusyState);
        if (value.duration == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.duration);
        }
        if (value.timeofday == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.timeofday);
        }
      }
    };
    // A shared statement, so repeated clears reuse one compiled DELETE.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BlueCloudCalendarAppointment";
        return _query;
      }
    };
  }

  @Override
  public void insert(final BlueCloudCalendarAppointment... appointments) {
    // This check runs before any database work, as it does in every method of this class.
    __db.assertNotSuspendingTransaction();
    // All rows of one call go into a single transaction. If any insert throws, endTransaction runs
    // without the success flag and none of those rows are kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBlueCloudCalendarAppointment.insert(appointments);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The acquired statement must be released even if the delete fails, hence the outer finally.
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
    final String _sql = "SELECT count(*) FROM BlueCloudCalendarAppointment";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) returns a single row, whose first column holds the total.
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
  public List<BlueCloudCalendarAppointment> getBlueCloudCalendarAppointments(final String scaleUserId) {
    // SQLite column names are case-insensitive, so scaleUserId matches the ScaleUserId column. A
    // null argument binds NULL, and because NULL == NULL is not true in SQL, the list comes back
    // empty.
    final String _sql = "SELECT * FROM BlueCloudCalendarAppointment WHERE scaleUserId == ?";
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
      // Column indexes are resolved once before the loop, and a missing column throws rather than
      // reading the wrong field.
      final int _cursorIndexOfTAG = CursorUtil.getColumnIndexOrThrow(_cursor, "TAG");
      final int _cursorIndexOfScaleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ScaleUserId");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "StartTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "EndTime");
      final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "Subject");
      final int _cursorIndexOfBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "BusyState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfTimeofday = CursorUtil.getColumnIndexOrThrow(_cursor, "timeofday");
      // Capacity is taken from the cursor's row count. No matching rows gives an empty list, not
      // null.
      final List<BlueCloudCalendarAppointment> _result = new ArrayList<BlueCloudCalendarAppointment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BlueCloudCalendarAppointment _item;
        _item = new BlueCloudCalendarAppointment();
        if (_cursor.isNull(_cursorIndexOfTAG)) {
          _item.TAG = null;
        } else {
          _item.TAG = _cursor.getString(_cursorIndexOfTAG);
        }
        if (_cursor.isNull(_cursorIndexOfScaleUserId)) {
          _item.ScaleUserId = null;
        } else {
          _item.ScaleUserId = _cursor.getString(_cursorIndexOfScaleUserId);
        }
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _item.StartTime = null;
        } else {
          _item.StartTime = _cursor.getString(_cursorIndexOfStartTime);
        }
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _item.EndTime = null;
        } else {
          _item.EndTime = _cursor.getString(_cursorIndexOfEndTime);
        }
        if (_cursor.isNull(_cursorIndexOfSubject)) {
          _item.Subject = null;
        } else {
          _item.Subject = _cursor.getString(_cursorIndexOfSubject);
        }
        // BusyState is read without a null check because the field is a primitive int.
        _item.BusyState = _cursor.getInt(_cursorIndexOfBusyState);
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _item.duration = null;
        } else {
          _item.duration = _cursor.getString(_cursorIndexOfDuration);
        }
        if (_cursor.isNull(_cursorIndexOfTimeofday)) {
          _item.timeofday = null;
        } else {
          _item.timeofday = _cursor.getString(_cursorIndexOfTimeofday);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed, because every column maps to a string or an integer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
