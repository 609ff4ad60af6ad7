/*
 * Inserts three products through the app's Room ProductoDao and reads them back by id, by a LIKE
 * pattern and by a raw query. It then empties the table and checks that nothing remains. Every DAO
 * call is wrapped in background.
 */
package py.com.mambo.quimfavademecum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static py.com.mambo.quimfavademecum.Device.background;

import androidx.sqlite.db.SimpleSQLiteQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import py.com.mambo.quimfavademecum.room.daos.ProductoDao;
import py.com.mambo.quimfavademecum.room.entities.Producto;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    /**
     * Sets only the id, the name and a fixed therapeutic action.
     */
    static Producto producto(int id, String nombre) {
        Producto p = new Producto();
        p.id = id;
        p.nombre = nombre;
        p.accion_terapeutica = "Antibiótico";
        return p;
    }

    @Test
    public void productsGoThroughTheAppsRoomDatabase() throws Exception {
        ProductoDao dao = new Ctx(Device.boot()).roomDb.productoDao();
        background(() -> {
            dao.insertAll(producto(1, "Amoxicilina 500"), producto(2, "Amoxicilina Jarabe"), producto(3, "Gastrol"));
            return null;
        });

        assertEquals("Gastrol", background(() -> dao.getWhereId("3")).nombre);
        // The pattern "%Amoxicilina%" matches ids 1 and 2 but not Gastrol.
        assertEquals(2, background(() -> dao.getWhereNombreLike("%Amoxicilina%")).size());
        assertEquals(1, background(() -> dao.getRaw(new SimpleSQLiteQuery("SELECT * FROM productos where nombre like '%Gas%'"))).size());

        background(() -> {
            dao.deleteTable();
            return null;
        });
        // After deleteTable, the lookup for id 3 yields null rather than the earlier row.
        assertNull(background(() -> dao.getWhereId("3")));
        assertEquals(0, background(dao::getAll).size());
    }
}
