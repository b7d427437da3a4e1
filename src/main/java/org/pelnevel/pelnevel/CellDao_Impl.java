/*
 * Implements CellDao on a Room database with SQL against the `Cell` table. Two adapters built in
 * the constructor hold the insert and delete statements and bind a Cell's fields to them, and each
 * write method runs its adapter inside its own transaction. find binds its arguments to a pooled
 * query, maps at most one cursor row back to a new Cell, then releases both the cursor and the
 * statement. The tech and signalStrength fields are neither written nor read.
 */
package org.pelnevel.pelnevel;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class CellDao_Impl implements CellDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Cell> __insertionAdapterOfCell;

  private final EntityDeletionOrUpdateAdapter<Cell> __deletionAdapterOfCell;

  public CellDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCell = new EntityInsertionAdapter<Cell>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL instead of storing 0. OR ABORT makes a constraint
        // conflict throw and abort the statement.
        return "INSERT OR ABORT INTO `Cell` (`uid`,`mcc`,`mnc`,`cell_id`,`location_area_code`,`latitude`,`longitude`,`accuracy`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Cell value) {
        // Parameters are bound in the column order of the query above, so changing either one
        // requires changing the other.
        stmt.bindLong(1, value.uid);
        if (value.mcc == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.mcc);
        }
        if (value.mnc == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.mnc);
        }
        stmt.bindLong(4, value.cellId);
        stmt.bindLong(5, value.locationAreaCode);
        stmt.bindDouble(6, value.latitude);
        stmt.bindDouble(7, value.longitude);
        stmt.bindDouble(8, value.accuracy);
        stmt.bindLong(9, value.timestamp);
      }
    };
    // Deletion matches on uid alone, so a Cell still holding uid 0 only deletes a row whose uid is
    // 0.
    this.__deletionAdapterOfCell = new EntityDeletionOrUpdateAdapter<Cell>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Cell` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Cell value) {
        stmt.bindLong(1, value.uid);
      }
    };
  }

  @Override
  public void insert(final Cell cell) {
    // Room checks that this blocking call is not made inside a suspending transaction. The finally
    // block always ends the transaction, so an insert that throws is rolled back because
    // setTransactionSuccessful is skipped.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCell.insert(cell);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final Cell... CellPoints) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All cells go in one transaction, so a failure on any one of them rolls back the whole
      // batch.
      __insertionAdapterOfCell.insert(CellPoints);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Cell CellPoint) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the delete and returns the number of rows removed, which is discarded here.
      __deletionAdapterOfCell.handle(CellPoint);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Cell find(final String mcc, final String mnc, final long cell_id, final int lac) {
    // LIKE makes the mcc and mnc comparisons pattern matches. A null code binds NULL, and LIKE
    // NULL is never true, so no row is found. LIMIT 1 keeps only the first row when several match.
    final String _sql = "SELECT * FROM cell WHERE mcc LIKE ? AND mnc LIKE ? AND cell_id = ? AND location_area_code = ? LIMIT 1";
    // Takes a four-argument statement from Room's pool, and release() in the finally block returns
    // it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (mcc == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mcc);
    }
    _argIndex = 2;
    if (mnc == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mnc);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, cell_id);
    _argIndex = 4;
    _statement.bindLong(_argIndex, lac);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name once before reading, and a missing column throws.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mcc");
      final int _cursorIndexOfMnc = CursorUtil.getColumnIndexOrThrow(_cursor, "mnc");
      final int _cursorIndexOfCellId = CursorUtil.getColumnIndexOrThrow(_cursor, "cell_id");
      final int _cursorIndexOfLocationAreaCode = CursorUtil.getColumnIndexOrThrow(_cursor, "location_area_code");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final Cell _result;
      if (_cursor.moveToFirst()) {
        final String _tmpMcc;
        if (_cursor.isNull(_cursorIndexOfMcc)) {
          _tmpMcc = null;
        } else {
          _tmpMcc = _cursor.getString(_cursorIndexOfMcc);
        }
        final String _tmpMnc;
        if (_cursor.isNull(_cursorIndexOfMnc)) {
          _tmpMnc = null;
        } else {
          _tmpMnc = _cursor.getString(_cursorIndexOfMnc);
        }
        final long _tmpCellId;
        _tmpCellId = _cursor.getLong(_cursorIndexOfCellId);
        final int _tmpLocationAreaCode;
        _tmpLocationAreaCode = _cursor.getInt(_cursorIndexOfLocationAreaCode);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpAccuracy;
        _tmpAccuracy = _cursor.getDouble(_cursorIndexOfAccuracy);
        // The constructor sets timestamp to the current time, so the stored uid and timestamp are
        // assigned afterwards to match the row.
        _result = new Cell(_tmpMcc,_tmpMnc,_tmpCellId,_tmpLocationAreaCode,_tmpLatitude,_tmpLongitude,_tmpAccuracy);
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released on every path, including when mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
