package py.com.mambo.quimfavademecum;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import py.com.mambo.quimfavademecum.room.entities.Producto;
import stubserver.VademecumServer;

/**
 * Plays the device around the app, for the start and the tests: the server replacement on this
 * machine, what Android does before the first screen, and time passing on the main thread.
 */
public final class Device {

    /**
     * One server per JVM, shared by the start and every test class.
     */
    private static VademecumServer server;
    /**
     * A single thread, so Room calls from tests run one at a time and never on the main thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** The server replacement, started once on port 443 (HTTPS): the app's URLs name no port. */
    public static synchronized VademecumServer server() throws IOException {
        // Started only on the first call. Later calls return the same running instance.
        if (server == null) {
            server = new VademecumServer(new File("stubs/data"), new File("target/tls/server.p12"));
            server.start(443);
        }
        return server;
    }

    /**
     * What the device does before the app's first screen: grants the install-time permissions,
     * creates the manifest's content provider, and gives the app's database folder.
     */
    public static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric grants nothing by default, and the app's network checks need both
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // This must happen before any screen loads an image through Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The path keeps a trailing slash, and it must be set before a screen opens the database.
        DBHandler.DB_PATH = app.getDatabasePath(DBHandler.DB_NAME).getParent() + "/";
        return app;
    }

    /** Room refuses the main thread, so the app, the start and the tests query it from another one. */
    public static <T> T background(Callable<T> call) throws Exception {
        // Blocks until the call finishes. A failure inside arrives wrapped in ExecutionException.
        return worker.submit(call).get();
    }

    /** The products in the app's Room table. */
    public static List<Producto> rows(Ctx ctx) {
        try {
            return background(() -> ctx.roomDb.productoDao().getAll());
        } catch (Exception e) {
            // Rethrown unchecked so rows can be used inside BooleanSupplier lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass on the main thread while background work lands, until done or timeout. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        // Each round advances the main looper by 50 ms and also sleeps 50 ms of real time, so
        // worker threads can progress. A 10000 ms timeout allows up to 200 rounds.
        for (long waited = 0; waited < timeoutMillis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller and reports the wait as not done.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last full idle runs anything already due before the final check.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
