/*
 * Before each test an archive.txt is written with tab-separated section, title, date and document
 * path, and BoardSite serves it. MainActivity then opens on its Archives tab, and setup waits for
 * the search button. search sets the section spinner and the keyword, clicks, and waits for the
 * progress dialog to close before results reads the list. The last test calls Parse and
 * RequestUtil directly against the search page.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.confirm;
import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.downloads;
import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.idleUntil;
import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import in.co.briretor.rafaqatrasool.jkssbnotifier.PostUtil.Parse;
import in.co.briretor.rafaqatrasool.jkssbnotifier.PostUtil.RequestUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubsite.BoardSite;

/**
 * The archive search and its downloads, from MainActivity's Archives section on the stand-in site,
 * whose archive here holds 13 notifications and 101 selections.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {

    private static final String SEARCH_PAGE = "http://www.jkssb.nic.in/Pages/Applicant/search.aspx";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BoardSite site;
    private MainActivity activity;

    @Before
    public void openArchives() throws Exception {
        StringBuilder archive = new StringBuilder();
        // The day is i % 9 + 1 with a leading 0: i = 1 gives day 02, i = 2 gives day 03 and i = 9
        // gives day 01.
        for (int i = 1; i <= 12; i++) {
            archive.append("radioNotification\tPosts of Clerk ").append(i).append("\t0").append(i % 9 + 1)
                    .append("/01/2017\tDocs/Clerk-").append(i).append(".pdf\n");
        }
        // The & and + in this title check that the search keyword is encoded.
        archive.append("radioNotification\tPosts of A & B + C\t15/02/2017\tDocs/ABC.pdf\n");
        // 101 selections are enough for a search of that section to get the too-many-records
        // answer.
        for (int i = 1; i <= 101; i++) {
            archive.append("radioSelection\tSelection ").append(i).append("\t01/03/2016\tDocs/S").append(i).append(".pdf\n");
        }
        Files.write(new File(folder.getRoot(), "archive.txt").toPath(), archive.toString().getBytes());
        site = BoardSite.start(folder.getRoot());
        // Tab index 4 is Archives in MainActivity's SECTIONS.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
        idleUntil(() -> activity.findViewById(R.id.search_button) != null);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Section 0 searches notifications and section 1 searches selections, which matches the record
     * counts the tests expect.
     */
    private void search(int section, String keyword) throws InterruptedException {
        ((Spinner) activity.findViewById(R.id.option_spinner)).setSelection(section);
        ((EditText) activity.findViewById(R.id.searchTitleEditText)).setText(keyword);
        activity.findViewById(R.id.search_button).performClick();
        // This wait relies on the search showing a dialog while it runs; with no dialog,
        // getLatestDialog gives null.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private ListView results() {
        return (ListView) activity.findViewById(R.id.archive_results_listView);
    }

    @Test
    public void aSearchFindingOver10RecordsListsThemAll() throws Exception {
        search(0, "");

        // All thirteen records, more than 10, are listed. Row 0's relative "Docs/Clerk-1.pdf"
        // comes back as an absolute link.
        assertEquals(13, results().getAdapter().getCount());
        HashMap<?, ?> first = (HashMap<?, ?>) results().getAdapter().getItem(0);
        assertEquals("Posts of Clerk 1", first.get("notification"));
        assertEquals("02/01/2017", first.get("date"));
        assertEquals("http://www.jkssb.nic.in/Docs/Clerk-1.pdf", first.get("link"));
    }

    @Test
    public void noRecordsTooManyRecordsOrNoConnectionListNothing() throws Exception {
        // When nothing matches, the adapter is left unset and a toast appears instead of an empty
        // list.
        search(0, "Engineer");
        assertNull(results().getAdapter());
        assertEquals("No Record Found", ShadowToast.getTextOfLatestToast());

        search(1, "");
        assertNull(results().getAdapter());
        assertEquals("Too many records! Please refine your search.", ShadowToast.getTextOfLatestToast());

        // Offline, the click shows the "No connection" alert without searching, so no wait is
        // needed.
        setOnline(false);
        activity.findViewById(R.id.search_button).performClick();
        assertEquals("No connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void downloadingAResultAsksForThePermissionOnceThenEnqueuesIt() throws Exception {
        search(0, "");
        ListView results = results();

        // The first tap asks for confirmation, then requests the storage permission and enqueues
        // nothing.
        results.performItemClick(null, 0, 0);
        confirm();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(downloads().isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission enqueues the first download that was waiting; the next tap
        // enqueues directly, which makes 2 requests.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        results.performItemClick(null, 1, 1);
        confirm();

        assertEquals(2, downloads().size());
        assertEquals("http://www.jkssb.nic.in/Docs/Clerk-1.pdf", downloads().get(0).getUri().toString());
        // The file name is JKSSB_Archive followed by the row's date with each "/" changed to "-".
        assertEquals("JKSSB_Archive02-01-2017.pdf", downloads().get(0).getDestination().getLastPathSegment());
        assertEquals("JKSSB_Archive03-01-2017.pdf", downloads().get(1).getDestination().getLastPathSegment());
    }

    @Test
    public void theSearchPostsCarryThePageHiddenFieldsAndEncodedValues() throws Exception {
        // The session cookie and hidden fields read from the page are what each search post has to
        // carry.
        HashMap<String, String> fields = new Parse().getValidationData(SEARCH_PAGE);
        assertTrue(fields.get("COOKIE").startsWith("ASP.NET_SessionId="));
        assertEquals("CA0B0334", fields.get("__VIEWSTATEGENERATOR"));
        assertTrue(fields.get("CAPTCHAURL").startsWith("http://www.jkssb.nic.in/CaptchaImage.axd?guid="));

        RequestUtil requestUtil = new RequestUtil();
        // The lower-case keyword "a & b + c" finds exactly one record, which checks both the
        // encoding of & and + and that case does not matter.
        Map<String, String> args = requestUtil.getPostArgs10results(fields, "radioNotification", "a & b + c", "", "");
        assertTrue(requestUtil.Post(fields, args, SEARCH_PAGE).contains("Total Records: 1<"));
        // A post that cannot connect returns an empty string instead of throwing.
        assertEquals("", requestUtil.Post(fields, args, "http://localhost:1/"));
    }
}
