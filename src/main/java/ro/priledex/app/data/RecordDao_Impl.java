/*
 * Implements RecordDao on a Room database, keeping StoredRecord rows in the records table with
 * kind, id, a JSON text payload and an updatedAt number. put, delete and deleteAll are suspending
 * writes that DBUtil.performSuspending runs inside a transaction. get is a suspending read-only
 * lookup of one row. observe returns a Flow that reruns its query whenever the records table
 * changes. Reads find columns by name, and nullable text columns turn SQL NULL into Java null.
 */
package ro.priledex.app.data;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RecordDao_Impl implements RecordDao {
  // Every query and write here runs on connections from this database, and observe tracks changes
  // to its records table.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by put for each insert.
  private final EntityInsertAdapter<StoredRecord> __insertAdapter;

  public RecordDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapter = new EntityInsertAdapter<StoredRecord>() {
      @Override
      protected String createQuery() {
        // OR REPLACE turns put into an upsert: a row that breaks a uniqueness constraint of
        // records is replaced instead of making the insert fail.
        return "INSERT OR REPLACE INTO `records` (`kind`,`id`,`json`,`updatedAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final StoredRecord entity) {
        // Placeholders are numbered from 1 in column-list order (kind 1, id 2, json 3, updatedAt
        // 4), and null text is bound as SQL NULL instead of being passed to bindText.
        if (entity.getKind() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getKind());
        }
        if (entity.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getId());
        }
        if (entity.getJson() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getJson());
        }
        // updatedAt is a primitive long, so it needs no null check.
        statement.bindLong(4, entity.getUpdatedAt());
      }
    };
  }

  @Override
  public Object put(final StoredRecord record, final Continuation<? super Unit> $completion) {
    // A null record is rejected before any database work starts.
    if (record == null) throw new NullPointerException();
    // The arguments false, true ask for a writable connection inside a transaction, so the insert
    // commits or rolls back as a unit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapter.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<StoredRecord>> observe(final String kind) {
    // Newest first: rows are sorted by updatedAt in descending order.
    final String _sql = "SELECT * FROM records WHERE kind = ? ORDER BY updatedAt DESC";
    // Naming records as the observed table makes the Flow run this block again and emit a new list
    // after each change to that table, including writes made by put, delete and deleteAll.
    return FlowUtil.createFlow(__db, false, new String[] {"records"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        // A null kind binds NULL, and since kind = NULL is never true in SQL, the query then
        // returns an empty list, not the rows whose kind is null.
        if (kind == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, kind);
        }
        // Column positions are looked up by name once per run, before stepping; a missing column
        // throws instead of reading the wrong slot.
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "json");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final List<StoredRecord> _result = new ArrayList<StoredRecord>();
        // Each step moves to the next row, and the loop ends when step returns false, so a query
        // with no matches gives an empty, non-null list.
        while (_stmt.step()) {
          final StoredRecord _item;
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpJson;
          if (_stmt.isNull(_columnIndexOfJson)) {
            _tmpJson = null;
          } else {
            _tmpJson = _stmt.getText(_columnIndexOfJson);
          }
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _item = new StoredRecord(_tmpKind,_tmpId,_tmpJson,_tmpUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when binding or reading throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object get(final String kind, final String id,
      final Continuation<? super StoredRecord> $completion) {
    // LIMIT 1 stops at the first match, so at most one record comes back.
    final String _sql = "SELECT * FROM records WHERE kind = ? AND id = ? LIMIT 1";
    // The arguments true, false ask for a read-only connection and no transaction, since the block
    // only reads.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (kind == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, kind);
        }
        // The second placeholder takes id.
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "json");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final StoredRecord _result;
        // One step is enough: true means a row was found, and false leaves the result null, which
        // is how an absent kind and id pair is reported.
        if (_stmt.step()) {
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpJson;
          if (_stmt.isNull(_columnIndexOfJson)) {
            _tmpJson = null;
          } else {
            _tmpJson = _stmt.getText(_columnIndexOfJson);
          }
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result = new StoredRecord(_tmpKind,_tmpId,_tmpJson,_tmpUpdatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object delete(final String kind, final String id,
      final Continuation<? super Unit> $completion) {
    // Removes rows that match both kind and id. No match is not an error, because the statement
    // just changes nothing.
    final String _sql = "DELETE FROM records WHERE kind = ? AND id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (kind == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, kind);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // One step runs the DELETE to completion, and its boolean result is not needed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // No WHERE clause: every row of records is removed, but the table itself stays.
    final String _sql = "DELETE FROM records";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // The list is empty because every column maps straight to text or long without a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
