/*
 * Checks the daily database update path against the shared server replacement. A first
 * MainActivity start imports the bundled database once, lays the server's data over it, fetches
 * product files and schedules the daily alarm. The alarm's intent starts DownloadDBService unless
 * that service already runs, and a later service run refills the table and fetches missing files.
 * Cancelling the alarm disables the boot receiver, which sets the alarm again on boot. Each test
 * gets a fresh Robolectric application from setUp, while the server stays shared through Device.
 */
package py.com.mambo.quimfavademecum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {

    Application app;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        Device.server();
        app = Device.boot();
        // The alarm shadow lets tests read what was scheduled and with which intent.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    File asset(String name) {
        // Product files land in an assets folder under the app's data directory; tests look them
        // up by file name.
        return new File(app.getApplicationInfo().dataDir + "/assets/" + name);
    }

    int bootReceiver() {
        // Enabled state of DownloadReceiverBoot, which setAlarm enables and cancelAlarm disables.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, DownloadReceiverBoot.class));
    }

    void assertDailyAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, which is what setAlarm with
        // 1440 minutes schedules.
        assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        // The pending intent must name DownloadReceiver, so that the alarm reaches the receiver
        // that starts the update service.
        assertEquals(DownloadReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiver());
    }

    /** The first start: the bundled database once, the server's over it, the product files, the alarm. */
    MainActivity firstStart() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A start counts as done only once lastUpdate is stored and 7.png exists, so assertions
        // never see a half-finished start.
        assertTrue(Device.idleUntil(() -> home.ctx.preferences.contains("lastUpdate") && asset("7.png").isFile(), 30000));
        return home;
    }

    @Test
    public void theFirstStartImportsOnceUpdatesAndSchedulesTheDailyAlarm() {
        MainActivity home = firstStart();

        // The preference under key 1.8.7 turns to si once the bundled import has run; its default
        // of no would mean it never ran.
        assertEquals("si", home.ctx.preferences.getString("1.8.7", "no"));
        assertEquals(7, home.ctx.queryList("SELECT * FROM productos").size());
        assertTrue(asset("1.png").isFile());
        // Product 6 has no image on the server, so no file is written for it.
        assertFalse(asset("6.png").exists());
        assertDailyAlarm();
    }

    @Test
    public void aFreshInstallReadsTheBundledTableThroughItsFirstConnection() {
        Ctx ctx = new Ctx(app);
        // A fresh Ctx's first connection opens the bundled copy without any server data.
        ctx.connectDb();
        // The bundled copy holds the productos table and no rows until the server's replaces it.
        assertTrue(ctx.queryList("SELECT * FROM productos").isEmpty());
    }

    @Test
    public void theAlarmStartsTheUpdateServiceUnlessItIsStillRunning() {
        new DownloadReceiver().setAlarm(app, 1440);
        Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();

        new DownloadReceiver().onReceive(app, alarm);
        assertEquals(DownloadDBService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A RunningServiceInfo naming DownloadDBService makes the service look as if it is
        // running, so the second alarm must start nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadDBService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        new DownloadReceiver().onReceive(app, alarm);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aLaterDailyRunReplacesTheLocalDatabaseFetchesMissingFilesAndStops() {
        MainActivity home = firstStart();
        // Emptying the table, deleting one file and backdating lastUpdate give the service visible
        // work to redo, with each change checked below.
        home.ctx.db.executeQuery("DELETE FROM productos");
        assertTrue(asset("3.png").delete());
        String firstUpdate = "2026-01-01 00:00:00";
        home.ctx.preferences.edit().putString("lastUpdate", firstUpdate).commit();

        // startCommand(0, 1) delivers flags 0 and start id 1, as the system would on the first
        // start.
        DownloadDBService service = Robolectric.buildService(DownloadDBService.class).create().startCommand(0, 1).get();

        // The service stops itself when its work ends; the table is read only after that.
        assertTrue(Device.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 30000));
        assertEquals(7, service.ctx.queryList("SELECT * FROM productos").size());
        assertTrue(Device.idleUntil(() -> asset("3.png").isFile(), 10000));
        assertNotEquals(firstUpdate, home.ctx.preferences.getString("lastUpdate", firstUpdate));
    }

    @Test
    public void cancelAlarmUndoesItAndTheBootReceiverSetsItAgain() {
        new DownloadReceiver().setAlarm(app, 1440);
        new DownloadReceiver().cancelAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiver());

        new DownloadReceiverBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertDailyAlarm();
    }
}
