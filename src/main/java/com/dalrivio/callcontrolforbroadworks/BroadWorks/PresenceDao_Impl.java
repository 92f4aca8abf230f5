/*
 * Stores and reads Presence rows in the Room database handed to the constructor. Writes go through
 * an insertion adapter that binds each object's eleven fields into an INSERT OR REPLACE statement.
 * A shared DELETE statement empties the table, and both kinds of write run inside a transaction.
 * Reads look a row up by userId, map its columns back onto a new Presence, and return null when
 * nothing matches.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class PresenceDao_Impl implements PresenceDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert call.
  private final EntityInsertionAdapter<Presence> __insertionAdapterOfPresence;

  // Compiled DELETE statement shared across clear calls; each acquire must be paired with a
  // release.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public PresenceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPresence = new EntityInsertionAdapter<Presence>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes 1 to 11 used below. With OR REPLACE, a row
        // that clashes on a key or unique constraint is deleted and the new one written, so
        // re-inserting overwrites instead of failing.
        return "INSERT OR REPLACE INTO `Presence` (`userId`,`presence`,`expirationTime`,`active`,`error`,`enableExpirationTime`,`enableTransferToAttendant`,`attendantNumber`,`ringSplash`,`alertMeFirst`,`numberOfRings`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Presence value) {
        // Nullable strings are bound as SQL NULL rather than passing null to bindString.
        if (value.userId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.userId);
        }
        if (value.presence == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.presence);
        }
        if (value.expirationTime == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.expirationTime);
        }
        final int _tmp;
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false;
        // getPresenceFor reads any non-zero value back as true.
        _tmp = value.active ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.error == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.error);
        }
        final int _tmp_1;
        _tmp_1 = value.enableExpirationTime ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.enableTransferToAttendant ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        if (value.attendantNumber == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.attendantNumber);
        }
        final int _tmp_3;
        _tmp_3 = value.ringSplash ? 1 : 0;
        stmt.bindLong(9, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.alertMeFirst ? 1 : 0;
        stmt.bindLong(10, _tmp_4);
        stmt.bindLong(11, value.numberOfRings);
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Presence";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Presence... presence) {
    // This Room guard throws if the call is made while a coroutine-based transaction is open.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All given objects are written in one transaction. If any insert throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back every row. An empty
      // argument list commits an empty transaction.
      __insertionAdapterOfPresence.insert(presence);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. The outer finally releases it even when the
    // delete fails, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    try {
      __db.beginTransaction();
      try {
        // Deletes every row in the table; the returned row count is not used.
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
  public Presence getPresenceFor(final String userId) {
    // A null userId is bound as NULL. Since userId=NULL is never true in SQL, that lookup matches
    // nothing and returns null.
    final String _sql = "SELECT * from Presence where userId=?";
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
      // Columns are located by name, so the column order of SELECT * does not matter; a missing
      // column throws IllegalArgumentException.
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "presence");
      final int _cursorIndexOfExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expirationTime");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
      final int _cursorIndexOfEnableExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "enableExpirationTime");
      final int _cursorIndexOfEnableTransferToAttendant = CursorUtil.getColumnIndexOrThrow(_cursor, "enableTransferToAttendant");
      final int _cursorIndexOfAttendantNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "attendantNumber");
      final int _cursorIndexOfRingSplash = CursorUtil.getColumnIndexOrThrow(_cursor, "ringSplash");
      final int _cursorIndexOfAlertMeFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "alertMeFirst");
      final int _cursorIndexOfNumberOfRings = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfRings");
      final Presence _result;
      // Only the first matching row is mapped and any further rows are ignored. With no rows the
      // method returns null.
      if (_cursor.moveToFirst()) {
        _result = new Presence();
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _result.userId = null;
        } else {
          _result.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursor.isNull(_cursorIndexOfPresence)) {
          _result.presence = null;
        } else {
          _result.presence = _cursor.getString(_cursorIndexOfPresence);
        }
        if (_cursor.isNull(_cursorIndexOfExpirationTime)) {
          _result.expirationTime = null;
        } else {
          _result.expirationTime = _cursor.getString(_cursorIndexOfExpirationTime);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        // Any non-zero stored value becomes true: 1 or 2 both read as true, and only 0 reads as
        // false.
        _result.active = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfError)) {
          _result.error = null;
        } else {
          _result.error = _cursor.getString(_cursorIndexOfError);
        }
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfEnableExpirationTime);
        _result.enableExpirationTime = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfEnableTransferToAttendant);
        _result.enableTransferToAttendant = _tmp_2 != 0;
        if (_cursor.isNull(_cursorIndexOfAttendantNumber)) {
          _result.attendantNumber = null;
        } else {
          _result.attendantNumber = _cursor.getString(_cursorIndexOfAttendantNumber);
        }
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfRingSplash);
        _result.ringSplash = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfAlertMeFirst);
        _result.alertMeFirst = _tmp_4 != 0;
        _result.numberOfRings = _cursor.getInt(_cursorIndexOfNumberOfRings);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are both released on every exit path, including an
      // exception thrown while mapping.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no type converters, since every column is read and written inline above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
