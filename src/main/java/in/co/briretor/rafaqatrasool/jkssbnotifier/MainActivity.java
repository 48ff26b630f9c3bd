/*
 * Builds the section tabs and puts the unread count from DbManage on each of the four notice tabs.
 * Selecting a tab swaps its fragment into the container. SECTIONS, DIV_IDS, TABLE_NAMES and
 * unreadCounts line up by index for positions 0 to 3, so they must be reordered together.
 * NotificationsFragment calls readCount to lower a count, and the menu flips the stored
 * "prefAlert" flag.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * The app's start: a tab for each section, each shown alone in one container, since the fragments
 * find their lists through the activity's views. The four notice tabs show their unread counts.
 * It arms the background check and holds the Alerts setting that SchedulingService reads.
 */
public class MainActivity extends ActionBarActivity implements NotificationsFragment.readCounterListener {

    /**
     * Positions 0 to 3 are notice sections; after them, showSection picks Archives by name and
     * anything else gets Syllabus.
     */
    private static final String[] SECTIONS = {"Notifications", "Selections", "Recommendations",
            "Office Orders", "Archives", "Syllabus"};
    private static final String[] DIV_IDS = {SchedulingService.notificationsDivId,
            SchedulingService.selectionDivId, SchedulingService.releaseRecommendationDivId,
            SchedulingService.officeOrdersDivId};
    private static final String[] TABLE_NAMES = {"notifications", "selections",
            "releaseRecommendations", "officeOrders"};

    /**
     * Indexed like TABLE_NAMES; filled once in onCreate and after that only lowered by readCount.
     */
    private final int[] unreadCounts = new int[TABLE_NAMES.length];
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        for (String section : SECTIONS) {
            // Tabs are added unselected so that no selection fires before the counts and the
            // listener are in place.
            tabLayout.addTab(tabLayout.newTab().setText(section), false);
        }
        DbManage db = new DbManage(this);
        try {
            db.open();
            // If open or a count throws SQLException, the loop stops there and the tabs it has not
            // reached keep their bare names with a count of 0.
            for (int i = 0; i < TABLE_NAMES.length; i++) {
                unreadCounts[i] = db.getNotificationsCount("no", TABLE_NAMES[i]);
                labelTab(i);
            }
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showSection(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Every tab was added unselected, so this call fires onTabSelected and shows the
        // Notifications list; it only works after the listener is attached.
        tabLayout.getTabAt(0).select();

        // Runs on each creation of the activity; AlertsTest shows it arms a 30-minute wake-up
        // alarm and enables BootReceiver.
        new AlarmReceiver().setAlarm(this);
    }

    private void showSection(int position) {
        Fragment fragment;
        if (position < TABLE_NAMES.length) {
            Bundle args = new Bundle();
            args.putString("div_id", DIV_IDS[position]);
            args.putString("table_name", TABLE_NAMES[position]);
            fragment = new NotificationsFragment();
            fragment.setArguments(args);
        } else if (SECTIONS[position].equals("Archives")) {
            fragment = new ArchivesFragment();
        } else {
            fragment = new SyllabusFragment();
        }
        // replace leaves one fragment in the container; the commit runs later, so the fragment's
        // views do not exist yet when this returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void labelTab(int index) {
        String label = SECTIONS[index];
        // A count of 2 at index 1 gives "Selections (2)"; a count of zero or below shows the bare
        // name.
        if (unreadCounts[index] > 0) {
            label += " (" + unreadCounts[index] + ")";
        }
        tabLayout.getTabAt(index).setText(label);
    }

    @Override
    public void readCount(int counter, String table_name) {
        // table_name must be one of TABLE_NAMES; any other name gives -1 here and the array access
        // below throws.
        int index = Arrays.asList(TABLE_NAMES).indexOf(table_name);
        // Reading one unread selection passes 1, which turns "Selections (2)" into "Selections
        // (1)".
        unreadCounts[index] -= counter;
        labelTab(index);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A preference that was never set reads as true, so alerts start enabled.
        menu.findItem(R.id.action_alerts).setChecked(sharedPref.getBoolean("prefAlert", true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_alerts) {
            // The check state is flipped here and then stored with apply, which writes in the
            // background; returning true consumes the click.
            item.setChecked(!item.isChecked());
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("prefAlert", item.isChecked()).apply();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
