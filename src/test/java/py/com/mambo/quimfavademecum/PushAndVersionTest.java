/*
 * Runs the app's main activity under Robolectric against a local HTTPS server to check three
 * behaviours. The push token is posted once, with platform "android", and the registration is
 * remembered. When Play services report missing, no token is posted and a toast says so. The store
 * version check prompts only for a newer version. Before each test, setUp clears the server's
 * recorded tokens. After each test, restore resets Play services to SUCCESS and rereads
 * productos.json and version.txt, so a changed availability or latestVersion cannot leak into the
 * next test.
 */
package py.com.mambo.quimfavademecum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.VademecumServer;

@RunWith(RobolectricTestRunner.class)
public class PushAndVersionTest {

    VademecumServer server;

    @Before
    public void setUp() throws Exception {
        server = Device.server();
        Device.boot();
        // Cleared so that every count below covers only the posts made during this test.
        server.tokens.clear();
    }

    @After
    public void restore() throws Exception {
        GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
        // load rereads version.txt, which undoes the latestVersion set in
        // theSameVersionOrNoAnswerShowsNoPrompt.
        server.load();
    }

    @Test
    public void withPlayServicesTheTokenIsPostedOnceAndRegistrationRemembered() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to ten seconds for the registrado_fcm preference to turn true, which marks the
        // registration as remembered.
        assertTrue(Device.idleUntil(() -> home.ctx.preferences.getBoolean("registrado_fcm", false), 10000));
        assertEquals(1, server.tokens.size());
        JsonObject posted = server.tokens.get(0);
        // getToken makes its token once per process, so the posted token must equal the one read
        // here.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), posted.get("token").getAsString());
        assertEquals("android", posted.get("platform").getAsString());

        // A second synced home start must not post again, so the count stays at 1.
        HomeSyncTest.homeSynced(server.productos.size());
        Device.idleUntil(() -> false, 1000);
        assertEquals(1, server.tokens.size());
    }

    @Test
    public void withoutPlayServicesNotificationsAreNotActivated() throws Exception {
        // Stays in effect for the whole test, until restore sets SUCCESS again.
        GoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_MISSING);
        MainActivity home = HomeSyncTest.homeSynced(server.productos.size());

        assertEquals("Notificaciones no activadas", ShadowToast.getTextOfLatestToast());
        assertFalse(home.ctx.preferences.getBoolean("registrado_fcm", false));
        assertEquals(0, server.tokens.size());
    }

    @Test
    public void aNewerStoreVersionPromptsAndOkOpensTheMarket() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Relies on the loaded version.txt holding a newer version than the app's, so the check
        // opens a dialog.
        assertTrue(Device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=py.com.mambo.quimfavademecum", market.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theSameVersionOrNoAnswerShowsNoPrompt() throws Exception {
        // Treated as the app's own version, so no prompt is expected.
        server.latestVersion = "1.8.7";
        HomeSyncTest.homeSynced(server.productos.size());
        Device.idleUntil(() -> false, 1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        server.stop();
        // The finally block restarts the server on port 443 even if an assertion fails, so later
        // tests still find it.
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(Device.idleUntil(() -> "Sin Internet".equals(ShadowToast.getTextOfLatestToast()), 30000));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            server.start(443);
        }
    }
}
