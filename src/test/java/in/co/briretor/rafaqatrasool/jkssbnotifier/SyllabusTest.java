package in.co.briretor.rafaqatrasool.jkssbnotifier;

import static in.co.briretor.rafaqatrasool.jkssbnotifier.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubsite.BoardSite;

/**
 * The syllabus list, from MainActivity's Syllabus section, with the stand-in site up and down.
 */
@RunWith(RobolectricTestRunner.class)
public class SyllabusTest {

    /**
     * setup() takes the activity from create through resume before the tab is selected, and the
     * caller waits for the load that follows.
     */
    private static MainActivity openSyllabus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(5).select();
        return activity;
    }

    @Test
    public void theSyllabusListsTheSiteLinksAndATapOpensOne() throws Exception {
        BoardSite site = BoardSite.start(BoardSite.DEFAULT_ROOT);
        try {
            MainActivity activity = openSyllabus();
            idleUntil(() -> activity.findViewById(R.id.syllabus_list) != null
                    && ((ListView) activity.findViewById(R.id.syllabus_list)).getCount() == 2);

            ((ListView) activity.findViewById(R.id.syllabus_list)).performItemClick(null, 1, 1);

            // performItemClick at position 1 picks the second entry, so the started intent must
            // carry that entry's link.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("http://jkssb.nic.in/Docs/Syllabus-Naib-Tehsildar.pdf", opened.getDataString());
        } finally {
            site.stop();
        }
    }

    @Test
    public void leavingTheScreenBeforeTheSyllabusLoadsEndsTheLoadQuietly() throws Exception {
        BoardSite site = BoardSite.start(BoardSite.DEFAULT_ROOT);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            List<Runnable> held = new ArrayList<>();
            // Every AsyncTask started from here is captured in held instead of running, so the
            // load stays pending while the activity is paused, stopped and destroyed.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(5).select();
            idleUntil(() -> !held.isEmpty());
            controller.pause().stop().destroy();

            // The held tasks then run after the activity is gone, and the test passes if this and
            // draining the looper throw nothing.
            held.forEach(Runnable::run);
            idleUntil(() -> true);
        } finally {
            site.stop();
        }
    }

    @Test
    public void withTheSiteDownTheSyllabusShowsItsErrorMessage() throws Exception {
        // No BoardSite is started here, so nothing answers the load's request.
        MainActivity activity = openSyllabus();

        idleUntil(() -> activity.findViewById(R.id.syllabus_list) != null
                && activity.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) activity.findViewById(R.id.syllabus_list)).getCount());
    }
}
