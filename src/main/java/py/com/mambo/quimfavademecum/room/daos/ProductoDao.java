/*
 * Declares the operations on stored Producto rows: reading all, by name pattern, by id or through
 * a raw query, plus batch insert and deleting every row.
 */
package py.com.mambo.quimfavademecum.room.daos;

import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

import py.com.mambo.quimfavademecum.room.entities.Producto;

public interface ProductoDao {
    List<Producto> getAll();

    List<Producto> getWhereNombreLike(String nombre);

    Producto getWhereId(String id);

    void insertAll(Producto... productos);

    void deleteTable();


    List<Producto> getRaw(SupportSQLiteQuery query);


}
