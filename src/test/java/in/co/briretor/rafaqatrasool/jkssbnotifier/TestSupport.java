package in.co.briretor.rafaqatrasool.jkssbnotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Shared steps of the tests: waiting on the main looper, finding shown text, and notices for the
 * stand-in site and the database.
 */
class TestSupport {

    /**
     * Held between setOnline(false) and setOnline(true); it is null until the first false, so an
     * early true leaves the device offline.
     */
    private static NetworkInfo network;

    /** Runs the main looper, letting background tasks finish, until the condition holds (20 s at most). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Background results are posted to the main looper, so it is idled on every pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a failed check, so a condition met late still
            // passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 20 s");
            }
            // Lets background threads progress; 50 ms a pass gives at most about 400 passes.
            Thread.sleep(50);
        }
    }

    /** Presses YES on the confirmation dialog that is showing. */
    static void confirm() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle pass lets the click's effects run.
        idleUntil(() -> true);
    }

    /** Takes the active network away, or gives back the one taken. */
    static void setOnline(boolean online) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (!online) {
            // Saved only when going offline; a second false in a row saves null, and true can no
            // longer restore the network.
            network = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    /** The view under root showing exactly this text, or null. */
    static TextView withText(View root, String text) {
        // Depth-first in child order; the first exact, case-sensitive match wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The download requests that the app has enqueued, oldest first. */
    static List<ShadowDownloadManager.ShadowRequest> downloads() {
        DownloadManager manager = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        List<ShadowDownloadManager.ShadowRequest> requests = new ArrayList<>();
        Cursor cursor = manager.query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            requests.add(shadowOf(shadowOf(manager).getRequest(id)));
        }
        return requests;
    }

    /** Writes the site's home page into folder with these notices in its #notifications section. */
    static void writeHome(File folder, String... notices) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><div id=\"notifications\"><ul>");
        for (String notice : notices) {
            // Spaces become hyphens, as in rows(): the notice Exam Notice links
            // ../Docs/Exam-Notice.pdf.
            page.append("<li><a href=\"../Docs/").append(notice.replace(' ', '-')).append(".pdf\">")
                    .append(notice).append("</a></li>");
        }
        new File(folder, "Static").mkdirs();
        Files.write(new File(folder, "Static/Home.htm").toPath(), page.append("</ul></div></body></html>").toString().getBytes());
    }

    /** Scraped rows, as Parser.fetchData gives them, for these notices. */
    static ArrayList<HashMap<String, String>> rows(String... notices) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (String notice : notices) {
            HashMap<String, String> row = new HashMap<>();
            row.put("notification", notice);
            row.put("link", "https://jkssb.nic.in/Docs/" + notice.replace(' ', '-') + ".pdf");
            rows.add(row);
        }
        return rows;
    }
}
