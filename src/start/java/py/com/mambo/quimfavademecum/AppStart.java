/*
 * Runs one launch of the app and prints its outcome instead of asserting it. Device supplies the
 * server and the device setup, and the intent that Splash starts becomes the intent MainActivity
 * is built with. The run then advances the main looper until the product sync and the lastUpdate
 * preference have landed. Only after that does it read Room, the alarm, the push state and any
 * open dialog.
 */
package py.com.mambo.quimfavademecum;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import py.com.mambo.quimfavademecum.room.entities.Producto;

/**
 * The app's start, with Robolectric as its host: starts the server replacement, does what the
 * device does, launches Splash from the launcher, follows into the MainActivity it opens, lets the
 * home sync land and prints what the home screen holds.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Starting the server before boot means the app's first requests already find it
        // listening.
        Device.server();
        Application app = Device.boot();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives create, start and resume; the launcher intent is the one the package
        // manager would send.
        Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        // Splash finishes itself once it has opened the next screen, so its finishing marks the
        // moment to read the started intent.
        Device.idleUntil(splash::isFinishing, 5000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash opened " + next.getComponent().getShortClassName());

        // Robolectric records the next activity but does not start it, so MainActivity is built by
        // hand from that intent.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        int served = Device.server().productos.size();
        // Stops once Room holds as many rows as the server serves, or earlier when any toast
        // appears; the result of the wait is not checked, so a timeout only ends the wait.
        Device.idleUntil(() -> Device.rows(home.ctx).size() == served || ShadowToast.getLatestToast() != null, 30000);
        // the other start-up jobs (push, version check, background update) end shortly after
        Device.idleUntil(() -> home.ctx.preferences.contains("lastUpdate"), 10000);

        List<Producto> products = Device.rows(home.ctx);
        System.out.println("Home screen: products in Room: " + products.size());
        for (Producto p : products) {
            System.out.println("  " + p.id + "  " + p.nombre + " | " + p.accion_terapeutica + " | " + p.especialidad);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Expects an alarm to be scheduled by now; for a daily alarm 86,400,000 ms / 60000 gives
        // 1440 min.
        System.out.println("Daily update: alarm every " + shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs() / 60000
                + " min; local database copy holds " + home.ctx.queryList("SELECT * FROM productos").size()
                + " products; lastUpdate " + home.ctx.preferences.getString("lastUpdate", "none"));
        System.out.println("Push: registrado_fcm=" + home.ctx.preferences.getBoolean("registrado_fcm", false)
                + ", tokens on the server: " + Device.server().tokens.size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing is printed.
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " " + message.getText());
        }
    }
}
