/*
 * Room database base that exposes the ProductoDao accessor.
 */
package py.com.mambo.quimfavademecum.room;

import androidx.room.RoomDatabase;

import py.com.mambo.quimfavademecum.room.daos.ProductoDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract ProductoDao productoDao();

}
