/*
 * Opens the app's DbManage before each test and closes it after. Each test loads rows built by
 * TestSupport.rows through updateDb and reads the table back with getData. table shows each row as
 * its notice and three marks, and id finds the row id that updateReadStatus needs. The tests fix
 * which marks new, kept, old and dropped rows receive.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the notice tables that the lists and the background check rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DbManageTest {

    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private final DbManage db = new DbManage(RuntimeEnvironment.getApplication());

    @Before
    public void open() throws Exception {
        db.open();
    }

    @After
    public void close() {
        db.close();
    }

    /** Each row of the table as notice, status, sent and read marks, e.g. "A no/no/no". */
    private List<String> table(String table) {
        List<String> rows = new ArrayList<>();
        for (HashMap<String, String> row : db.getData(table)) {
            rows.add(row.get("notification") + " " + row.get("status") + "/" + row.get("sent_status") + "/"
                    + row.get("read_status"));
        }
        return rows;
    }

    /**
     * Returns the id of the first row whose notice matches; a notice that is absent fails the test
     * with its text.
     */
    private String id(String table, String notice) {
        for (HashMap<String, String> row : db.getData(table)) {
            if (row.get("notification").equals(notice)) {
                return row.get("id");
            }
        }
        throw new AssertionError(notice);
    }

    @Test
    public void updateDbWritesNothingWhenNoLinkIsNew() {
        // The first load stores A and B with "yes" on all three marks. A later load with nothing
        // new leaves the table as it is, so B stays even though it is no longer listed.
        db.updateDb("notifications", rows("A", "B"));
        db.updateDb("notifications", rows("A"));

        assertEquals(List.of("A yes/yes/yes", "B yes/yes/yes"), table("notifications"));
    }

    @Test
    public void keptRowsKeepTheirReadMarkAndTurnOldAfter48Hours() {
        db.updateDb("notifications", rows("A", "B"));
        // With C new, C is stored first with every mark "no". Kept rows change status to "no" but
        // keep sent and read at "yes".
        db.updateDb("notifications", rows("C", "A", "B"));
        assertEquals(List.of("C no/no/no", "A no/yes/yes", "B no/yes/yes"), table("notifications"));

        // Backdates A by 49 hours by writing straight to the database file.
        ContentValues received = new ContentValues();
        received.put("received_date", System.currentTimeMillis() - 49 * HOUR);
        SQLiteDatabase file = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("JKSSBnotifier").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        file.update("notifications", received, "notification=?", new String[]{"A"});
        file.close();
        db.updateReadStatus("notifications", id("notifications", "C"));
        // D is new and C keeps its read mark. A is older than 48 hours, so its status goes back to
        // "yes". B is no longer listed and is dropped.
        db.updateDb("notifications", rows("D", "C", "A"));

        assertEquals(List.of("D no/no/no", "C no/yes/yes", "A yes/yes/yes"), table("notifications"));
        // A notice stored 48 h 59 min ago still counts as new; one stored 49 h ago does not.
        assertTrue(db.isNew(System.currentTimeMillis() - 48 * HOUR - 59 * 60 * 1000));
        assertFalse(db.isNew(System.currentTimeMillis() - 49 * HOUR));
    }

    @Test
    public void sentAndReadMarksDriveTheQueriesAndTheUnreadCount() {
        db.updateDb("notifications", rows("A"));
        // After the second load, only B is unsent and unread.
        db.updateDb("notifications", rows("B", "A"));
        db.updateDb("selections", rows("S"));
        db.updateDb("selections", rows("T", "S"));
        assertEquals("B", db.getNotifications("no", "no", "notifications").get(0).get("notification"));
        assertEquals(1, db.getNotifications("no", "no", "notifications").size());
        assertEquals(1, db.getNotificationsCount("no", "notifications"));

        // Marks only the named table as sent; the form with no argument covers selections as well.
        db.updateSentStatus("notifications");
        assertTrue(db.getNotifications("no", "no", "notifications").isEmpty());
        assertEquals(1, db.getNotifications("no", "no", "selections").size());
        db.updateSentStatus();
        assertTrue(db.getNotifications("no", "no", "selections").isEmpty());

        db.updateReadStatus("notifications", id("notifications", "B"));
        assertEquals(0, db.getNotificationsCount("no", "notifications"));
        assertEquals(1, db.getNotificationsCount("no", "selections"));
    }
}
