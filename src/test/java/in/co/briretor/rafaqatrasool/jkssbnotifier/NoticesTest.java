/*
 * Each test starts BoardSite on a folder, builds MainActivity, waits until the Notifications list
 * has rows, and reads those rows through the adapter. open sends the intent a row tap produces to
 * a new NotificationDetailActivity. That lets the notice screen's download, share and view actions
 * be checked through the shadows. Tests that need stored rows write them with DbManage first, and
 * writeHome rewrites the home page to change what the next load sees.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.confirm;
import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.downloads;
import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.idleUntil;
import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.rows;
import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.setOnline;
import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.withText;
import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.writeHome;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import stubsite.BoardSite;

/**
 * The four notice lists and the notice screen, from MainActivity on the stand-in site.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    /**
     * The first notice on the default root's home page and the document link it points to.
     */
    private static final String FIRST_NOTICE = "Notification No. 05 of 2017: Posts of Junior Assistant";
    private static final String FIRST_LINK = "https://jkssb.nic.in/Docs/Notification-05-2017.pdf";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BoardSite site;

    /**
     * site stays null in the offline test, which never starts it.
     */
    @After
    public void stopSite() {
        if (site != null) {
            site.stop();
        }
    }

    private MainActivity startOn(File siteFolder) throws Exception {
        site = BoardSite.start(siteFolder);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list fills only after the section's load finishes, so this wait must come before any
        // row is read.
        idleUntil(() -> list(activity).getCount() > 0);
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.fragment_screen_list);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row, so each call shows the adapter's
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static TextView notice(View row) {
        return (TextView) row.findViewById(R.id.notification_textView);
    }

    private static int icon(View row) {
        // Compares the resource id the drawable was built from.
        return shadowOf(((ImageView) row.findViewById(R.id.notification_icon)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a row of the open section and starts the notice screen with the intent the tap gave. */
    private static NotificationDetailActivity open(MainActivity activity, int position) {
        ListView list = list(activity);
        // The position is passed as both the position and the id.
        list.performItemClick(row(list, position), position, position);
        // Robolectric only records the started intent, so the detail activity is built from it by
        // hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(NotificationDetailActivity.class, intent).setup().get();
    }

    @Test
    public void openingASectionScrapesTheSiteAndListsItsNoticesAsSeen() throws Exception {
        MainActivity activity = startOn(BoardSite.DEFAULT_ROOT);

        ListView list = list(activity);
        assertEquals(3, list.getCount());
        View first = row(list, 0);
        assertEquals(FIRST_NOTICE, notice(first).getText().toString());
        // On a first load every notice counts as seen: regular typeface, the seen icon, and "0
        // minutes ago", because it was just stored and TimeUtil works in minutes.
        assertSame(Typeface.DEFAULT, notice(first).getTypeface());
        assertEquals(R.drawable.ic_action_seen, icon(first));
        assertEquals("0 minutes ago", ((TextView) first.findViewById(R.id.date_textView)).getText().toString());
    }

    @Test
    public void pullToRefreshPutsNewNoticesFirstAndDropsThoseThatLeft() throws Exception {
        writeHome(folder.getRoot(), "Kept notice", "Dropped notice");
        MainActivity activity = startOn(folder.getRoot());
        // The page is rewritten after the first load, so the refresh sees one new notice, one kept
        // and one dropped.
        writeHome(folder.getRoot(), "New notice", "Kept notice");

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh);
        // The fragment's refresh listener is read from the private field and called the way a
        // swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set to true first, so the false checked below shows that the fragment ends
        // the refresh itself.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idleUntil(() -> notice(row(list(activity), 0)).getText().toString().equals("New notice"));

        ListView list = list(activity);
        assertEquals(2, list.getCount());
        // New notices show bold with the new icon; kept notices stay regular.
        assertSame(Typeface.DEFAULT_BOLD, notice(row(list, 0)).getTypeface());
        assertEquals(R.drawable.ic_action_new, icon(row(list, 0)));
        assertEquals("Kept notice", notice(row(list, 1)).getText().toString());
        assertSame(Typeface.DEFAULT, notice(row(list, 1)).getTypeface());
        assertFalse(refresh.isRefreshing());
        HashMap<String, String> stored = ((HashMap<String, String>) list.getItemAtPosition(0));
        // A notice shown by the refresh is marked sent, so the background check will not announce
        // it again.
        assertEquals("yes", stored.get("sent_status"));
    }

    @Test
    public void offlineTheStoredNoticesShowWithAWarning() throws Exception {
        // The row is stored before anything is served; no site is started, so stopSite skips the
        // stop.
        DbManage db = new DbManage(RuntimeEnvironment.getApplication());
        db.open();
        db.updateDb("notifications", rows("Stored notice"));
        db.close();
        setOnline(false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> true);

        assertEquals(1, list(activity).getCount());
        // While offline, the stored rows are listed together with this warning.
        assertNotNull(withText(activity.getWindow().getDecorView(), "No internet connection. Showing offline data"));
    }

    @Test
    public void openingAnUnreadNoticeShowsItMarksItReadAndLowersItsSectionCount() throws Exception {
        DbManage db = new DbManage(RuntimeEnvironment.getApplication());
        db.open();
        db.updateDb("selections", rows("Old selection"));
        // Leaves "New selection" and "Other selection" unread and "Old selection" kept, which
        // gives "Selections (2)".
        db.updateDb("selections", rows("New selection", "Other selection", "Old selection"));
        db.close();
        MainActivity activity = startOn(BoardSite.DEFAULT_ROOT);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals("Selections (2)", tabs.getTabAt(1).getText().toString());

        tabs.getTabAt(1).select();
        idleUntil(() -> list(activity).getCount() == 3);
        // Opening the first row goes through readCount and lowers the label to "Selections (1)".
        NotificationDetailActivity detail = open(activity, 0);

        assertEquals("Selections (1)", tabs.getTabAt(1).getText().toString());
        HashMap<?, ?> shown = (HashMap<?, ?>) detail.getIntent().getSerializableExtra("data");
        assertEquals("New selection", ((TextView) detail.findViewById(R.id.notification_text)).getText().toString());
        // The notice screen shows received_date as a short date and time in the default locale.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                        .format(Long.valueOf((String) shown.get("received_date"))),
                ((TextView) detail.findViewById(R.id.notification_date_time)).getText().toString());
        db.open();
        // The read mark is stored, so the table's unread count drops as well.
        assertEquals(1, db.getNotificationsCount("no", "selections"));
        db.close();
    }

    @Test
    public void downloadNeedsAConnectionAndTheStoragePermissionThenEnqueuesTheDocument() throws Exception {
        NotificationDetailActivity detail = open(startOn(BoardSite.DEFAULT_ROOT), 0);
        ShadowActivity shadowDetail = shadowOf(detail);

        setOnline(false);
        // Offline, a confirmed download only shows a toast and requests no permission.
        withText(detail.getWindow().getDecorView(), "Download").performClick();
        confirm();
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowDetail.getLastRequestedPermission());

        setOnline(true);
        withText(detail.getWindow().getDecorView(), "Download").performClick();
        confirm();
        // Online, the storage permission is requested first, and nothing is enqueued until it is
        // granted.
        ShadowActivity.PermissionsRequest request = shadowDetail.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertTrue(downloads().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(1, downloads().size());
        assertEquals(FIRST_LINK, downloads().get(0).getUri().toString());
        String date = ((TextView) detail.findViewById(R.id.notification_date_time)).getText().toString();
        // The file name is JKSSB_, then the shown date and time with each "/" and ":" changed to
        // "-", then ".pdf".
        assertEquals("JKSSB_" + date.replace("/", "-").replace(":", "-") + ".pdf",
                downloads().get(0).getDestination().getLastPathSegment());
    }

    @Test
    public void aFinishedDownloadOffersToViewThePdfAndAFailedOneSaysSo() throws Exception {
        NotificationDetailActivity detail = open(startOn(BoardSite.DEFAULT_ROOT), 0);
        // The permission is granted beforehand, so the confirmed download is enqueued straight
        // away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        withText(detail.getWindow().getDecorView(), "Download").performClick();
        confirm();
        ShadowDownloadManager.ShadowRequest enqueued = downloads().get(0);
        // The completion broadcast carries the enqueued id; the same intent is sent again after
        // the status changes.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, enqueued.getId());

        // On success, a "Download complete" prompt offers View.
        enqueued.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        detail.sendBroadcast(complete);
        idleUntil(() -> withText(detail.getWindow().getDecorView(), "View") != null);
        assertNotNull(withText(detail.getWindow().getDecorView(), "Download complete"));
        withText(detail.getWindow().getDecorView(), "View").performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The flags must match exactly: no history, plus read access to the file's URI.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());

        // A failed status gives a toast that starts with "DOWNLOAD_FAILED".
        enqueued.setStatus(DownloadManager.STATUS_FAILED);
        detail.sendBroadcast(complete);
        idleUntil(() -> true);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DOWNLOAD_FAILED"));
    }

    @Test
    public void shareSendsTheNoticeAndItsLinkThroughAChooser() throws Exception {
        NotificationDetailActivity detail = open(startOn(BoardSite.DEFAULT_ROOT), 0);

        withText(detail.getWindow().getDecorView(), "Share").performClick();

        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // startsWith leaves room for more text after the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(FIRST_NOTICE + "\nLink: " + FIRST_LINK));
    }
}
