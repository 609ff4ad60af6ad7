/*
 * Implements ProductoDao against the productos table of a RoomDatabase. The constructor prepares
 * one reusable insert adapter and one shared delete statement. Each read builds a query, runs it
 * through DBUtil and copies cursor rows into new Producto objects. Both writes run inside their
 * own transaction, so a failure leaves the table unchanged. getAll, getWhereNombreLike and
 * getWhereId require all eight columns by name, while getRaw maps whatever columns the caller's
 * query returns. Cursors and pooled queries are released in finally blocks, even when mapping
 * throws.
 */
package py.com.mambo.quimfavademecum.room.daos;

import android.database.Cursor;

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

import py.com.mambo.quimfavademecum.room.entities.Producto;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProductoDao_Impl implements ProductoDao {
  // Database that every query and transaction below runs against, supplied by the caller.
  private final RoomDatabase __db;

  // Holds the insert SQL and binding logic, reused for every Producto passed to insertAll.
  private final EntityInsertionAdapter<Producto> __insertionAdapterOfProducto;

  // Shared DELETE statement. Each acquire must be paired with a release so that later calls can
  // reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTable;

  // Only builds the two statement holders; no SQL runs until a DAO method is called.
  public ProductoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProducto = new EntityInsertionAdapter<Producto>(__db) {
      @Override
      public String createQuery() {
        // Columns and placeholders line up one-to-one with the bind indices below. nullif makes an
        // id of 0 go in as NULL rather than 0. OR ABORT makes a constraint conflict, such as a
        // duplicate id, throw instead of replacing the existing row.
        return "INSERT OR ABORT INTO `productos` (`id`,`nombre`,`principio_activo`,`presentacion`,`azucar`,`accion_terapeutica`,`especialidad`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Producto value) {
        // id is bound without a null check. Each string field is bound as NULL explicitly when it
        // is null, because Android's bindString rejects a null value.
        stmt.bindLong(1, value.id);
        if (value.nombre == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.nombre);
        }
        if (value.principio_activo == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.principio_activo);
        }
        if (value.presentacion == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.presentacion);
        }
        if (value.azucar == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.azucar);
        }
        if (value.accion_terapeutica == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.accion_terapeutica);
        }
        if (value.especialidad == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.especialidad);
        }
        if (value.updated_at == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.updated_at);
        }
      }
    };
    this.__preparedStmtOfDeleteTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM productos";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final Producto... productos) {
    __db.assertNotSuspendingTransaction();
    // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back the
    // whole batch. For example, if the third of five products conflicts, none of the five remain.
    __db.beginTransaction();
    try {
      __insertionAdapterOfProducto.insert(productos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTable() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in the finally after it ends, so the statement
    // returns to its shared slot even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTable.acquire();
    __db.beginTransaction();
    try {
      // Removes every row but keeps the table and its schema.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTable.release(_stmt);
    }
  }

  @Override
  public List<Producto> getAll() {
    final String _sql = "SELECT * FROM productos";
    // Takes a pooled query sized for zero arguments; the release in the finally returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once before the loop. getColumnIndexOrThrow fails at once if
      // any expected column is absent.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
      final int _cursorIndexOfPrincipioActivo = CursorUtil.getColumnIndexOrThrow(_cursor, "principio_activo");
      final int _cursorIndexOfPresentacion = CursorUtil.getColumnIndexOrThrow(_cursor, "presentacion");
      final int _cursorIndexOfAzucar = CursorUtil.getColumnIndexOrThrow(_cursor, "azucar");
      final int _cursorIndexOfAccionTerapeutica = CursorUtil.getColumnIndexOrThrow(_cursor, "accion_terapeutica");
      final int _cursorIndexOfEspecialidad = CursorUtil.getColumnIndexOrThrow(_cursor, "especialidad");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      // Presized to the row count. An empty table yields an empty list, never null.
      final List<Producto> _result = new ArrayList<Producto>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Producto _item;
        _item = new Producto();
        // id is read as a plain int. Each string column is checked with isNull first, so an SQL
        // NULL stays null on the field.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfNombre)) {
          _item.nombre = null;
        } else {
          _item.nombre = _cursor.getString(_cursorIndexOfNombre);
        }
        if (_cursor.isNull(_cursorIndexOfPrincipioActivo)) {
          _item.principio_activo = null;
        } else {
          _item.principio_activo = _cursor.getString(_cursorIndexOfPrincipioActivo);
        }
        if (_cursor.isNull(_cursorIndexOfPresentacion)) {
          _item.presentacion = null;
        } else {
          _item.presentacion = _cursor.getString(_cursorIndexOfPresentacion);
        }
        if (_cursor.isNull(_cursorIndexOfAzucar)) {
          _item.azucar = null;
        } else {
          _item.azucar = _cursor.getString(_cursorIndexOfAzucar);
        }
        if (_cursor.isNull(_cursorIndexOfAccionTerapeutica)) {
          _item.accion_terapeutica = null;
        } else {
          _item.accion_terapeutica = _cursor.getString(_cursorIndexOfAccionTerapeutica);
        }
        if (_cursor.isNull(_cursorIndexOfEspecialidad)) {
          _item.especialidad = null;
        } else {
          _item.especialidad = _cursor.getString(_cursorIndexOfEspecialidad);
        }
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _item.updated_at = null;
        } else {
          _item.updated_at = _cursor.getString(_cursorIndexOfUpdatedAt);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Producto> getWhereNombreLike(final String nombre) {
    // The argument is matched as given, so the caller must add any wildcards. "asp%" matches names
    // starting with asp, while "asp" alone matches only that whole name; SQLite's LIKE ignores
    // ASCII case. A null argument binds NULL, which matches no row and gives an empty list.
    final String _sql = "SELECT * FROM productos WHERE nombre LIKE ?";
    // One argument slot; the pooled query is released in the finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (nombre == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, nombre);
    }
    __db.assertNotSuspendingTransaction();
    // Row mapping matches getAll: all eight columns are required, and null string columns stay
    // null.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
      final int _cursorIndexOfPrincipioActivo = CursorUtil.getColumnIndexOrThrow(_cursor, "principio_activo");
      final int _cursorIndexOfPresentacion = CursorUtil.getColumnIndexOrThrow(_cursor, "presentacion");
      final int _cursorIndexOfAzucar = CursorUtil.getColumnIndexOrThrow(_cursor, "azucar");
      final int _cursorIndexOfAccionTerapeutica = CursorUtil.getColumnIndexOrThrow(_cursor, "accion_terapeutica");
      final int _cursorIndexOfEspecialidad = CursorUtil.getColumnIndexOrThrow(_cursor, "especialidad");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final List<Producto> _result = new ArrayList<Producto>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Producto _item;
        _item = new Producto();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfNombre)) {
          _item.nombre = null;
        } else {
          _item.nombre = _cursor.getString(_cursorIndexOfNombre);
        }
        if (_cursor.isNull(_cursorIndexOfPrincipioActivo)) {
          _item.principio_activo = null;
        } else {
          _item.principio_activo = _cursor.getString(_cursorIndexOfPrincipioActivo);
        }
        if (_cursor.isNull(_cursorIndexOfPresentacion)) {
          _item.presentacion = null;
        } else {
          _item.presentacion = _cursor.getString(_cursorIndexOfPresentacion);
        }
        if (_cursor.isNull(_cursorIndexOfAzucar)) {
          _item.azucar = null;
        } else {
          _item.azucar = _cursor.getString(_cursorIndexOfAzucar);
        }
        if (_cursor.isNull(_cursorIndexOfAccionTerapeutica)) {
          _item.accion_terapeutica = null;
        } else {
          _item.accion_terapeutica = _cursor.getString(_cursorIndexOfAccionTerapeutica);
        }
        if (_cursor.isNull(_cursorIndexOfEspecialidad)) {
          _item.especialidad = null;
        } else {
          _item.especialidad = _cursor.getString(_cursorIndexOfEspecialidad);
        }
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _item.updated_at = null;
        } else {
          _item.updated_at = _cursor.getString(_cursorIndexOfUpdatedAt);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Producto getWhereId(final String id) {
    // The id arrives as a string and is bound as text.
    final String _sql = "SELECT * FROM productos WHERE id= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
      final int _cursorIndexOfPrincipioActivo = CursorUtil.getColumnIndexOrThrow(_cursor, "principio_activo");
      final int _cursorIndexOfPresentacion = CursorUtil.getColumnIndexOrThrow(_cursor, "presentacion");
      final int _cursorIndexOfAzucar = CursorUtil.getColumnIndexOrThrow(_cursor, "azucar");
      final int _cursorIndexOfAccionTerapeutica = CursorUtil.getColumnIndexOrThrow(_cursor, "accion_terapeutica");
      final int _cursorIndexOfEspecialidad = CursorUtil.getColumnIndexOrThrow(_cursor, "especialidad");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final Producto _result;
      // Only the first matching row is mapped. No match returns null instead of throwing, so
      // callers must check the result.
      if(_cursor.moveToFirst()) {
        _result = new Producto();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfNombre)) {
          _result.nombre = null;
        } else {
          _result.nombre = _cursor.getString(_cursorIndexOfNombre);
        }
        if (_cursor.isNull(_cursorIndexOfPrincipioActivo)) {
          _result.principio_activo = null;
        } else {
          _result.principio_activo = _cursor.getString(_cursorIndexOfPrincipioActivo);
        }
        if (_cursor.isNull(_cursorIndexOfPresentacion)) {
          _result.presentacion = null;
        } else {
          _result.presentacion = _cursor.getString(_cursorIndexOfPresentacion);
        }
        if (_cursor.isNull(_cursorIndexOfAzucar)) {
          _result.azucar = null;
        } else {
          _result.azucar = _cursor.getString(_cursorIndexOfAzucar);
        }
        if (_cursor.isNull(_cursorIndexOfAccionTerapeutica)) {
          _result.accion_terapeutica = null;
        } else {
          _result.accion_terapeutica = _cursor.getString(_cursorIndexOfAccionTerapeutica);
        }
        if (_cursor.isNull(_cursorIndexOfEspecialidad)) {
          _result.especialidad = null;
        } else {
          _result.especialidad = _cursor.getString(_cursorIndexOfEspecialidad);
        }
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _result.updated_at = null;
        } else {
          _result.updated_at = _cursor.getString(_cursorIndexOfUpdatedAt);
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

  @Override
  public List<Producto> getRaw(final SupportSQLiteQuery query) {
    // The caller builds and owns this query, so it is not released here, unlike the fixed queries;
    // only the cursor is closed.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final List<Producto> _result = new ArrayList<Producto>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Producto _item;
        // Uses the lenient converter because a raw query may select only some columns. For
        // example, "SELECT id, nombre FROM productos" yields products whose other six fields keep
        // their defaults.
        _item = __entityCursorConverter_pyComMamboQuimfavademecumRoomEntitiesProducto(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  // An empty list means no TypeConverter classes are needed to read or write Producto.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Maps the cursor's current row without moving the cursor, so the caller must position it first.
  private Producto __entityCursorConverter_pyComMamboQuimfavademecumRoomEntitiesProducto(
      final Cursor cursor) {
    // getColumnIndex returns -1 for an absent column instead of throwing. Each field below is
    // assigned only when its index is not -1.
    final int _cursorIndexOfId = cursor.getColumnIndex("id");
    final int _cursorIndexOfNombre = cursor.getColumnIndex("nombre");
    final int _cursorIndexOfPrincipioActivo = cursor.getColumnIndex("principio_activo");
    final int _cursorIndexOfPresentacion = cursor.getColumnIndex("presentacion");
    final int _cursorIndexOfAzucar = cursor.getColumnIndex("azucar");
    final int _cursorIndexOfAccionTerapeutica = cursor.getColumnIndex("accion_terapeutica");
    final int _cursorIndexOfEspecialidad = cursor.getColumnIndex("especialidad");
    final int _cursorIndexOfUpdatedAt = cursor.getColumnIndex("updated_at");
    final Producto _entity;
    _entity = new Producto();
    if (_cursorIndexOfId != -1) {
      _entity.id = cursor.getInt(_cursorIndexOfId);
    }
    if (_cursorIndexOfNombre != -1) {
      if (cursor.isNull(_cursorIndexOfNombre)) {
        _entity.nombre = null;
      } else {
        _entity.nombre = cursor.getString(_cursorIndexOfNombre);
      }
    }
    if (_cursorIndexOfPrincipioActivo != -1) {
      if (cursor.isNull(_cursorIndexOfPrincipioActivo)) {
        _entity.principio_activo = null;
      } else {
        _entity.principio_activo = cursor.getString(_cursorIndexOfPrincipioActivo);
      }
    }
    if (_cursorIndexOfPresentacion != -1) {
      if (cursor.isNull(_cursorIndexOfPresentacion)) {
        _entity.presentacion = null;
      } else {
        _entity.presentacion = cursor.getString(_cursorIndexOfPresentacion);
      }
    }
    if (_cursorIndexOfAzucar != -1) {
      if (cursor.isNull(_cursorIndexOfAzucar)) {
        _entity.azucar = null;
      } else {
        _entity.azucar = cursor.getString(_cursorIndexOfAzucar);
      }
    }
    if (_cursorIndexOfAccionTerapeutica != -1) {
      if (cursor.isNull(_cursorIndexOfAccionTerapeutica)) {
        _entity.accion_terapeutica = null;
      } else {
        _entity.accion_terapeutica = cursor.getString(_cursorIndexOfAccionTerapeutica);
      }
    }
    if (_cursorIndexOfEspecialidad != -1) {
      if (cursor.isNull(_cursorIndexOfEspecialidad)) {
        _entity.especialidad = null;
      } else {
        _entity.especialidad = cursor.getString(_cursorIndexOfEspecialidad);
      }
    }
    if (_cursorIndexOfUpdatedAt != -1) {
      if (cursor.isNull(_cursorIndexOfUpdatedAt)) {
        _entity.updated_at = null;
      } else {
        _entity.updated_at = cursor.getString(_cursorIndexOfUpdatedAt);
      }
    }
    return _entity;
  }
}
