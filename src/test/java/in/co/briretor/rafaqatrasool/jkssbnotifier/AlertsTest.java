/*
 * Each test writes a home page listing "Old notice" into a fresh folder, serves it with BoardSite,
 * and rewrites the page between checks to add notices. runCheck runs SchedulingService on the test
 * thread. unsent reads the notifications table directly. Each step is judged by what was posted
 * and by the marks stored in the table.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.idleUntil;
import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.setOnline;
import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.writeHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import stubsite.BoardSite;

/**
 * The background check: the alarm that starts it, the boot receiver that re-arms it, the
 * notification it posts for new notices on the stand-in site, and the Alerts item that silences it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private BoardSite site;

    @Before
    public void startSite() throws Exception {
        // The first check stores every notice already on the page as old and sent, so only notices
        // added to the page later count as new.
        writeHome(folder.getRoot(), "Old notice");
        site = BoardSite.start(folder.getRoot());
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * onHandleIntent is called directly, so the check finishes before this returns, with no alarm
     * or worker thread involved.
     */
    private void runCheck() {
        Intent intent = new Intent(app, SchedulingService.class);
        Robolectric.buildIntentService(SchedulingService.class, intent).create().get().onHandleIntent(intent);
    }

    private int unsent() throws Exception {
        DbManage db = new DbManage(app);
        db.open();
        // Counts rows with both marks "no": notices that are stored as new but have not yet been
        // announced by a notification.
        int count = db.getNotifications("no", "no", "notifications").size();
        db.close();
        return count;
    }

    @Test
    public void startingTheAppArmsTheCheckWhichRunsUnderAWakeLockAndBootRearmsIt() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ComponentName bootReceiver = new ComponentName(app, BootReceiver.class);

        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 30 * 60 * 1000 is 1,800,000 ms, a repeat every 30 minutes that wakes the device.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(bootReceiver));

        // Firing the alarm must start SchedulingService while a wake lock is held.
        alarms.fireAlarm(alarm);
        idleUntil(() -> true);
        assertEquals(SchedulingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Cancelling removes the alarm and disables BootReceiver. The boot broadcast below is
        // addressed to that component and sets the same 30-minute alarm again.
        new AlarmReceiver().cancelAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(bootReceiver));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(bootReceiver));
        idleUntil(() -> true);
        assertEquals(30 * 60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void theCheckPostsOneNotificationForTheNewNoticesOnlyOnce() throws Exception {
        // Only "Old notice" is on the page, so nothing is new and nothing is posted.
        runCheck();
        assertEquals(0, shadowOf(notifications).size());

        writeHome(folder.getRoot(), "First new notice", "Old notice");
        // While offline, the check posts nothing and stores no unsent row, so the new notice is
        // only picked up by the online check that follows.
        setOnline(false);
        runCheck();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, unsent());
        setOnline(true);
        runCheck();
        // One new notice gives a single notification under NOTIFICATION_ID whose big text names
        // the section and the notice; tapping it opens MainActivity.
        Notification single = shadowOf(notifications).getNotification(SchedulingService.NOTIFICATION_ID);
        assertEquals("NOTIFICATIONS -First new notice", shadowOf(single).getBigText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(single.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing the shade and checking again posts nothing, because the notice is already
        // marked sent.
        notifications.cancelAll();
        runCheck();
        assertEquals(0, shadowOf(notifications).size());

        writeHome(folder.getRoot(), "Second new notice", "Third new notice", "First new notice", "Old notice");
        // Two more new notices replace the notification under the same id with a "2 new alerts"
        // summary and one line per notice.
        runCheck();
        Notification several = shadowOf(notifications).getNotification(SchedulingService.NOTIFICATION_ID);
        assertEquals("2 new alerts", shadowOf(several).getContentText().toString());
        assertEquals(2, shadowOf(several).getTextLines().size());
    }

    @Test
    public void withTheAlertsItemOffNothingIsPostedUntilItIsOnAgain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One row in the list means the Notifications section has loaded and stored "Old notice".
        idleUntil(() -> ((ListView) activity.findViewById(R.id.fragment_screen_list)).getCount() == 1);
        // A PopupMenu supplies a real Menu for the activity to inflate its items into.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        MenuItem alerts = menu.findItem(R.id.action_alerts);
        assertTrue(alerts.isChecked());

        // With Alerts off, the check stores the new notice but posts nothing, so the notice stays
        // unsent.
        activity.onOptionsItemSelected(alerts);
        assertFalse(alerts.isChecked());
        writeHome(folder.getRoot(), "New notice", "Old notice");
        runCheck();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, unsent());

        // With Alerts back on, the next check posts the notice that was waiting and marks it sent.
        activity.onOptionsItemSelected(alerts);
        runCheck();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(0, unsent());
    }
}
