package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Starts SchedulingService under a wake lock each time the repeating alarm fires; setAlarm arms it
 * and cancelAlarm disarms it.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service_intent = new Intent(context, SchedulingService.class);
        // The wakeful start holds a wake lock until the service completes, so the device cannot
        // sleep between the broadcast and the service's work.
        startWakefulService(context, service_intent);
    }

    public void setAlarm(Context context) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmReceiver = new Intent(context, AlarmReceiver.class);
        // Request code 0 and the same explicit intent here and in cancelAlarm make both calls
        // resolve to the same PendingIntent, which is what lets cancel find this alarm.
        alarmIntent = PendingIntent.getBroadcast(context, 0, alarmReceiver, 0);

        // First run one minute after arming, then about every half hour; inexact, so the system
        // may batch it, and ELAPSED_REALTIME_WAKEUP wakes the device.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 60*1000,
                AlarmManager.INTERVAL_HALF_HOUR,
                alarmIntent);

        // Enable {@code boot receiver} to set alarm after reboot
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void cancelAlarm(Context context) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        // Cancels the scheduled alarm, then the PendingIntent itself, so a later getBroadcast
        // builds a fresh one.
        alarmMgr.cancel(alarmIntent);
        alarmIntent.cancel();

        // Disable {@code boot receiver} so the alarm is not set after reboot
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

    }
}
