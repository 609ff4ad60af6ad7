/*
 * Builds and opens the SQLite database behind AppDatabase. createOpenHelper wraps a RoomOpenHelper
 * delegate that creates the productos table and the identity row on a fresh file, drops the table
 * on a destructive migration, and checks that the table on disk matches the expected columns. The
 * open helper itself comes from the configuration's factory, so the file name and the SQLite
 * backend are set by whoever builds the database. The one DAO is created lazily and shared by
 * every caller. clearAllTables empties productos inside a transaction, then checkpoints and
 * vacuums. The invalidation tracker watches productos alone.
 */
package py.com.mambo.quimfavademecum.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import py.com.mambo.quimfavademecum.room.daos.ProductoDao;
import py.com.mambo.quimfavademecum.room.daos.ProductoDao_Impl;

/**
 * Room-generated implementation of AppDatabase: version 1, one table productos from Producto.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached DAO; volatile so that the unlocked first read in productoDao sees an instance that
  // another thread has fully published.
  private volatile ProductoDao _productoDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 1 is the schema version, and the two identical hash strings are the identity hash
    // and its legacy form. RoomOpenHelper compares them with the value stored in
    // room_master_table, and a mismatch stops the open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // id is the only NOT NULL column and the sole primary key, so every other field may be
        // null in a row. IF NOT EXISTS leaves an existing table and its rows untouched.
        db.execSQL("CREATE TABLE IF NOT EXISTS `productos` (`id` INTEGER NOT NULL, `nombre` TEXT, `principio_activo` TEXT, `presentacion` TEXT, `especialidad` TEXT, `accion_terapeutica` TEXT, `azucar` TEXT, `updated_at` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 holds the schema identity hash; INSERT OR REPLACE keeps exactly one such row
        // however often creation runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd44eeff4b21bc67e2db59dc474488217')");
      }

      // Runs on a destructive migration: dropping productos loses every row, and each registered
      // callback is then told through onDestructiveMigration.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `productos`");
        // mCallbacks may be null when the builder registered none, hence the null check before
        // each loop in this delegate.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // mDatabase is set first, then the invalidation tracker is initialised on this same
      // connection, and user callbacks run last on a database that is already tracked.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Before any migration, FTS sync triggers are dropped so they cannot fire during schema
      // changes; with no FTS table here, none are found.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // After creation or migration, builds the expected TableInfo for productos and compares it
      // with what TableInfo.read finds on disk. Any difference in columns, types, nullability, key
      // position, foreign keys or indices fails validation, and the message shows both
      // descriptions.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsProductos = new HashMap<String, TableInfo.Column>(8);
        // Primary-key position 1 marks id as the first and only key column; 0 on the other columns
        // means they are not part of the key.
        _columnsProductos.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductos.put("nombre", new TableInfo.Column("nombre", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductos.put("principio_activo", new TableInfo.Column("principio_activo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductos.put("presentacion", new TableInfo.Column("presentacion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductos.put("especialidad", new TableInfo.Column("especialidad", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductos.put("accion_terapeutica", new TableInfo.Column("accion_terapeutica", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductos.put("azucar", new TableInfo.Column("azucar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductos.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProductos = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProductos = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProductos = new TableInfo("productos", _columnsProductos, _foreignKeysProductos, _indicesProductos);
        final TableInfo _existingProductos = TableInfo.read(db, "productos");
        if (!_infoProductos.equals(_existingProductos)) {
          return new RoomOpenHelper.ValidationResult(false, "productos(py.com.mambo.quimfavademecum.room.entities.Producto).\n"
                  + " Expected:\n" + _infoProductos + "\n"
                  + " Found:\n" + _existingProductos);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d44eeff4b21bc67e2db59dc474488217", "d44eeff4b21bc67e2db59dc474488217");
    // The file name comes from the configuration; a null name gives an in-memory database, per
    // SupportSQLiteOpenHelper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables and no views, so only changes to productos produce invalidation
    // notifications.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "productos");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since the delete and the vacuum below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a Room transaction, so either every row goes or none does.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `productos`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves the log into the main file; the
      // cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open; otherwise it shrinks the file.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the type converters it needs, so Room can check that the builder supplied
    // them.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ProductoDao.class, ProductoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returns an empty set, and getAutoMigrations an empty list: no auto-migrations or specs are
    // declared.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ProductoDao productoDao() {
    // Double-checked locking: the fast path returns the cached DAO without taking the lock, and
    // the synchronized block creates at most one ProductoDao_Impl bound to this database.
    if (_productoDao != null) {
      return _productoDao;
    } else {
      synchronized(this) {
        if(_productoDao == null) {
          _productoDao = new ProductoDao_Impl(this);
        }
        return _productoDao;
      }
    }
  }
}
