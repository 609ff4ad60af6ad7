/*
 * Drives MainActivity's home sync against the server replacement and checks what lands in Room.
 * The cases are a full fill, an empty list that keeps the existing rows, a product missing a field
 * that is skipped, and the no-internet toast when the server is down. Tests that edit the server's
 * products or stop it rely on restoreServer reloading the data after each test, and on a finally
 * block restarting the port.
 */
package py.com.mambo.quimfavademecum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import py.com.mambo.quimfavademecum.room.entities.Producto;
import stubserver.VademecumServer;

@RunWith(RobolectricTestRunner.class)
public class HomeSyncTest {

    VademecumServer server;

    @Before
    public void setUp() throws Exception {
        server = Device.server();
        Device.boot();
    }

    @After
    public void restoreServer() throws Exception {
        // Reloads the server's data, so that a test's edits to productos do not leak into the next
        // one.
        server.load();
    }

    /** Waits for the Room tasks the app has queued on AsyncTask's serial executor. */
    static void drainAsyncTasks() throws InterruptedException {
        // AsyncTask.execute queues on the serial executor, so this countdown runs after every task
        // queued before it; passing the latch means those tasks are done.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static MainActivity homeSynced(int expected) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until Room holds the expected number of rows, then drains the pending tasks so
        // that later reads see settled state.
        assertTrue(Device.idleUntil(() -> Device.rows(home.ctx).size() == expected, 20000));
        drainAsyncTasks();
        return home;
    }

    @Test
    public void homeSyncFillsRoomWithTheServersProducts() throws Exception {
        MainActivity home = homeSynced(server.productos.size());

        Producto p = Device.background(() -> home.ctx.roomDb.productoDao().getWhereId("3"));
        assertEquals("Cardiotens 10", p.nombre);
        assertEquals("Enalapril", p.principio_activo);
        assertEquals("CARDIOLOGIA", p.especialidad);
        assertEquals("0", p.azucar);
        assertEquals("2026-10-02 08:30:00", p.updated_at);
    }

    @Test
    public void anEmptyProductListLeavesTheTableAsItWas() throws Exception {
        MainActivity home = homeSynced(server.productos.size());

        // Calls the listener directly: data holds the product list as a JSON string, here with no
        // products, and the rows already stored must stay.
        home.successListener.onResponse(new JSONObject().put("data", "{\"productos\": []}"));
        drainAsyncTasks();

        assertEquals(server.productos.size(), Device.rows(home.ctx).size());
    }

    @Test
    public void aProductMissingAFieldIsSkippedWhileTheOthersLand() throws Exception {
        // deepCopy leaves the loaded list intact; the third product loses presentacion before the
        // server serves the copy.
        JsonArray productos = server.productos.deepCopy();
        JsonObject incomplete = productos.get(2).getAsJsonObject();
        incomplete.remove("presentacion");
        server.productos = productos;

        // One row fewer lands: with 7 products served, 6 are expected.
        MainActivity home = homeSynced(productos.size() - 1);

        assertNull(Device.background(() -> home.ctx.roomDb.productoDao().getWhereId(incomplete.get("id").getAsString())));
    }

    @Test
    public void withTheServerDownSinInternetAfterTheRetries() throws Exception {
        // With the server stopped, the app's requests fail; the finally block restarts it on 443
        // so that later tests keep a server even if an assertion fails.
        server.stop();
        try {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The app shows Sin Internet once its retries are used up; 30 s leaves room for them,
            // and Room must stay empty.
            assertTrue(Device.idleUntil(() -> "Sin Internet".equals(ShadowToast.getTextOfLatestToast()), 30000));
            assertEquals(0, Device.rows(home.ctx).size());
        } finally {
            server.start(443);
        }
    }
}
