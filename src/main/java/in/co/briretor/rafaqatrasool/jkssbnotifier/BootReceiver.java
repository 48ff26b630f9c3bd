package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms the repeating check after the device boots. It is enabled only while the alarm is armed
 * (AlarmReceiver.setAlarm enables it, cancelAlarm disables it).
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot broadcast re-arms the alarm; any other intent delivered to this receiver
        // is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new AlarmReceiver().setAlarm(context);
        }
    }
}
