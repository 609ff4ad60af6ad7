/*
 * Schedules a repeating wake-up broadcast back to this same receiver, and on each broadcast starts
 * DownloadDBService unless it is already running. setAlarm registers the alarm and enables
 * DownloadReceiverBoot, and cancelAlarm removes the alarm and disables that boot receiver again,
 * so the two calls work as a pair. The alarmMgr and alarmIntent fields hold values only on the
 * instance where setAlarm ran, and any other instance rebuilds the matching PendingIntent instead.
 */
package py.com.mambo.quimfavademecum;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;

public class DownloadReceiver extends BroadcastReceiver {

    private static final String TAG = "UPDATEDB";
    static Context context;
    /**
     * Set by setAlarm and read by cancelAlarm; it is null on a fresh instance, which sends
     * cancelAlarm down its rebuild branch.
     */
    AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG,"Alarm for update db...");

        Log.d("conter", context.toString());

        Intent updateServiceIntent = new Intent(context, DownloadDBService.class);

        // Skips startService when the service is already listed as running, so an alarm that fires
        // during a download does not deliver a second start.
        if (!isMyServiceRunning(DownloadDBService.class, context)){
            Log.d("update db service", "servicio iniciado");
            context.startService(updateServiceIntent);
        }else{
            Log.d("update db service", "servicio ya estaba luego iniciado");
        }

    }

    /**
     Setear una alarma repetitiva cada timeInMinutes minutos para que se conecte a internet
     a ver si hay datos nuevos
     */
    public void setAlarm(Context context, int timeInMinutes) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, DownloadReceiver.class);
        // cancelAlarm recreates this same explicit intent and request code 0, so the two
        // PendingIntents match.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        /* La alarma empieza a partir de ahora */
        Calendar calendar = Calendar.getInstance();
        // The interval below is in milliseconds, 1000*60*timeInMinutes, so 1440 minutes gives
        // 86,400,000 ms, which is one day. RTC_WAKEUP with the current time makes the first alarm
        // fire right away and wake the device.
        calendar.setTimeInMillis(System.currentTimeMillis());

        /* Programamos la hora inicial y cada cuanto tiempo quiero que se vuelva a repetir */
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 1000*60*timeInMinutes , alarmIntent);
        Log.d("alarma seteada", "para 1 minutos de prueba");

        /* Habilitamos el DownloadReceiverBoot para que cuando se inicie el celular se active la alarma */
        ComponentName receiver = new ComponentName(context, DownloadReceiverBoot.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void cancelAlarm(Context context) {
        if (alarmMgr!= null) {
            alarmMgr.cancel(alarmIntent);
            Log.d("alarmMGs","alarma cancelada");
        } else {

            // Cancel alarm
            Intent intent = new Intent(context, DownloadReceiver.class);
            // An equal intent with the same request code yields a PendingIntent that matches the
            // one setAlarm registered, and AlarmManager.cancel needs that match to find the alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            try {
                alarmManager.cancel(sender);
            } catch (Exception e) {
                Log.e("alarm cancel", "AlarmManager update was not canceled. " + e.toString());
            }
        }
        //decirle al BootReceiver que no haga nada, para luego reactivar
        ComponentName receiver = new ComponentName(context, DownloadReceiverBoot.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names against every running service the system reports,
        // and returns false if none match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
