/*
 * Room database implementation for one `records` table, which holds JSON text keyed by kind and
 * id, with an update timestamp. The open delegate creates or drops that table and writes Room's
 * identity hash to room_master_table. It starts invalidation tracking whenever a connection opens
 * and checks that the live table matches the expected columns. records() lazily creates a single
 * RecordDao_Impl, which is then reused for every later call.
 */
package ro.priledex.app.data;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NavDatabase_Impl extends NavDatabase {
  /**
   * Marked volatile so that the unlocked null check in records() sees a DAO that another thread
   * has fully published.
   */
  private volatile RecordDao _recordDao;

  @Override
  protected RoomOpenDelegate createOpenDelegate() {
    // The schema version is 1. The first hash must match the one written to room_master_table in
    // createAllTables, or Room treats the stored schema as different.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "b9b5d7974264653e149748bafae85e0d", "688ec1fe27cc966ffb3c5ad6aa2fd855") {
      @Override
      public void createAllTables(final SQLiteConnection connection) {
        // The composite primary key (kind, id) makes a second row with the same pair a conflict,
        // and no column may hold null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `records` (`kind` TEXT NOT NULL, `id` TEXT NOT NULL, `json` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`kind`, `id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id, even if table creation runs
        // more than once.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b9b5d7974264653e149748bafae85e0d')");
      }

      @Override
      public void dropAllTables(final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `records`");
      }

      @Override
      public void onCreate(final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(final SQLiteConnection connection) {
        // Change tracking starts on every opened connection, so observers of `records` can be told
        // about writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(final SQLiteConnection connection) {
      }

      @Override
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsRecords = new HashMap<String, TableInfo.Column>(4);
        // The fourth argument is the column's position in the primary key: kind is 1, id is 2 and
        // non-key columns are 0. The boolean marks NOT NULL. A table keyed as (id, kind) would
        // give 2 and 1 here and fail the comparison.
        _columnsRecords.put("kind", new TableInfo.Column("kind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRecords = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecords = new TableInfo("records", _columnsRecords, _foreignKeysRecords, _indicesRecords);
        final TableInfo _existingRecords = TableInfo.read(connection, "records");
        // Any difference in columns, types, nullability, key positions, foreign keys or indices
        // yields an invalid result. That result carries both table descriptions, and Room raises
        // it as an error on open.
        if (!_infoRecords.equals(_existingRecords)) {
          return new RoomOpenDelegate.ValidationResult(false, "records(ro.priledex.app.data.StoredRecord).\n"
                  + " Expected:\n" + _infoRecords + "\n"
                  + " Found:\n" + _existingRecords);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // `records` is the only table watched for changes; no shadow tables or views map onto it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "records");
  }

  @Override
  public void clearAllTables() {
    // false tells Room that there are no foreign keys to defer while every row of `records` is
    // deleted.
    super.performClear(false, "records");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converters the DAO needs are looked up from RecordDao_Impl, so Room can check at build
    // time that they were supplied.
    _typeConvertersMap.put(RecordDao.class, RecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public RecordDao records() {
    // Double-checked locking: once the DAO exists, callers return without taking the lock. The
    // second check inside the lock stops two racing threads from each creating a DAO.
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new RecordDao_Impl(this);
        }
        return _recordDao;
      }
    }
  }
}
