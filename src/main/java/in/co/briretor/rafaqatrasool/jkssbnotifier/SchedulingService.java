/*
 * Background check run for each intent on a worker thread. When the device is online it downloads
 * the site's home page and parses four sections into four database tables. It then gathers the
 * rows the "no","no" query returns as labelled lines and, if alerts are enabled, posts one
 * notification and calls updateSentStatus. Online or not, it ends by releasing the receiver's wake
 * lock.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.nodes.Document;

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SchedulingService extends IntentService {

    /**
     * A fixed id, so each new alert notification replaces the previous one rather than stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String notificationsTableName = "notifications";
    private static final String RRTableName = "releaseRecommendations";

    /**
     * Jsoup selectors for the page sections; onHandleIntent pairs each with one table.
     */
    public static final String selectionDivId = "#selection";
    public static final String releaseRecommendationDivId = "#selection1";
    public static final String notificationsDivId = "#notifications";
    public static final String officeOrdersDivId = "#order";

    public static final String URL = "https://jkssb.nic.in/Static/Home.htm";

    /**
     * Kept as a field, so if a later intent handled by this same instance fails to fetch, the
     * earlier page is still non-null and is parsed and stored again.
     */
    Document document;

    Parser parser = new Parser();

    private static final String officeOrdersTableName = "officeOrders";
    private static final String selectionTableName = "selections";

    public SchedulingService() {
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<String> notificationList = new ArrayList<>();
        if (ConnectionUtils.isOnline(this)) {
            Log.d("INTERNET CHECK--", "CONNECTION IS ON");
        try {
            document = parser.getDoc(URL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            DbManage db = new DbManage(this);
            db.open();
            // Without a page the tables are not refreshed, but rows already waiting in them are
            // still gathered below.
            if (document != null) {
                db.updateDb(notificationsTableName, parser.fetchData(document, notificationsDivId));
                db.updateDb(selectionTableName, parser.fetchData(document, selectionDivId));
                db.updateDb(RRTableName, parser.fetchData(document, releaseRecommendationDivId));
                db.updateDb(officeOrdersTableName, parser.fetchData(document, officeOrdersDivId));
            }
            // Here and in the three blocks below, the list is queried again for the check, for
            // each loop test and for each item: n waiting rows cost 2n+2 queries, e.g. 8 for 3
            // rows.
            if (!db.getNotifications("no", "no", notificationsTableName).isEmpty()) {
                for (int i = 0; i < db.getNotifications("no", "no", notificationsTableName).size(); i++) {
                    // Lines keep table order: notifications, selections, release recommendations
                    // labelled ARCHIVE, office orders labelled ADVERTISEMENT.
                    notificationList.add("NOTIFICATIONS -"
                            + db.getNotifications("no", "no", notificationsTableName).get(i).get("notification"));
                }
            }
            if (!db.getNotifications("no", "no", selectionTableName).isEmpty()) {
                for (int i = 0; i < db.getNotifications("no", "no", selectionTableName).size(); i++) {
                    notificationList.add("SELECTIONS -"
                            + db.getNotifications("no", "no", selectionTableName).get(i).get("notification"));
                }
            }
            if (!db.getNotifications("no", "no", RRTableName).isEmpty()) {
                for (int i = 0; i < db.getNotifications("no", "no", RRTableName).size(); i++) {
                    notificationList.add("ARCHIVE -"
                            + db.getNotifications("no", "no", RRTableName).get(i).get("notification"));
                }
            }
            if (!db.getNotifications("no", "no", officeOrdersTableName).isEmpty()) {
                for (int i = 0; i < db.getNotifications("no", "no", officeOrdersTableName).size(); i++) {
                    notificationList.add("ADVERTISEMENT -"
                            + db.getNotifications("no", "no", officeOrdersTableName).get(i).get("notification"));
                }
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The alert preference counts as on when unset; when it is off nothing is posted and
            // updateSentStatus is not called.
            if (!notificationList.isEmpty() && sharedPref.getBoolean("prefAlert", true)) {
                sendNotification(notificationList, notificationList.size());
                db.updateSentStatus();
            }
            db.close();
        } catch (final SQLException e) {
            e.printStackTrace();
            // The toast is shown from the main thread; this worker's looper ends with the service.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        } else {Log.d("ALERT--", "Not checking cuz no internet :-(");}

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        AlarmReceiver.completeWakefulIntent(intent);
    }

    // Post a notification listing the new alerts.
    private void sendNotification(ArrayList<String> listData, int size) {
        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder mBuilder;
        // More than one alert gives an inbox-style notification with one line each and a count,
        // e.g. 3 alerts read "3 new alerts"; exactly one gives big-text style with that line; an
        // empty list would fail at get(0), which the caller rules out.
        if (listData.size() > 1) {
             mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_action_new)
                        .setContentTitle(getString(R.string.jkssb_alert))
                         .setNumber(listData.size())
                         .setAutoCancel(true)
                        .setContentText(listData.size() +" new alerts");
            NotificationCompat.InboxStyle inboxStyle =
                    new NotificationCompat.InboxStyle();
            for (int i = 0; i < listData.size(); i++) {
                inboxStyle.addLine(listData.get(i));
            }
            inboxStyle.setSummaryText(listData.size() +" new alerts");
            mBuilder.setStyle(inboxStyle);

        } else {
             mBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_action_new)
            .setContentTitle(getString(R.string.jkssb_alert))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(listData.get(0)))
                    .setAutoCancel(true)
                    .setContentText(listData.get(0));}
        // Vibration pattern: no delay, 300 ms on, 100 ms off, 300 ms on.
        mBuilder.setVibrate(new long[] { 0, 300, 100, 300 });
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
