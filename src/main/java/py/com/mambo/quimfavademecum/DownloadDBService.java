/*
 * Unbound background service whose onCreate builds a Ctx, connects its database and calls
 * updateDB(0, this), so the update runs once per service instance, not once per start command.
 * onStartCommand only stores the intent and returns START_STICKY, so the system may restart the
 * service after killing it. onDestroy broadcasts com.android.ServiceStopped.
 */
package py.com.mambo.quimfavademecum;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DownloadDBService extends Service
{
    Ctx ctx;
    private static final String TAG = "DBUPDATE";
    private AlarmManager alarmManager = null;
    Intent startIntent;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.e(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        startIntent = intent;
        return Service.START_STICKY;
    }

    @Override
    public void onCreate()
    {
        ctx = new Ctx(getApplicationContext());
        ctx.connectDb();
        ctx.updateDB(0,DownloadDBService.this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        sendBroadcast(new Intent("com.android.ServiceStopped"));
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }
}
