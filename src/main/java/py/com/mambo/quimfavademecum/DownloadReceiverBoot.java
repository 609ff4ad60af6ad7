package py.com.mambo.quimfavademecum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Enabled by DownloadReceiver.setAlarm and disabled by cancelAlarm: after a reboot it sets the
 * daily database update alarm again, since the system drops alarms on boot.
 */
public class DownloadReceiverBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored and sets no alarm.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d("UPDATEDB", "Boot completed, alarm set again");
            // 1440 minutes is one day, the same interval the first start schedules, so a reboot
            // keeps the daily cadence.
            new DownloadReceiver().setAlarm(context, 1440);
        }
    }
}
