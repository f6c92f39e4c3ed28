/*
 * Robolectric tests of the first run, starting from Device.newProcess() before each test.
 * MainActivity first starts TermsAndConditionsActivity. Its accept button is enabled only after
 * the main looper clock moves on, and accepting stores a preference. After that comes a
 * crash-report question dialog, whose answer is also stored, and then the main screen with its
 * tabs, its menu and a button that opens SendSpotActivity. Declining finishes the terms screen
 * without storing acceptance. The last test checks that a destroyed main screen no longer rewrites
 * its title.
 */
package ro.valnedor.sotaspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** J1: the first run as a new user sees it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The first two tests expect the terms screen, so the state this leaves must have the terms
     * not yet accepted.
     */
    @Before
    public void newProcess() throws Exception {
        Device.newProcess();
    }

    private static TermsAndConditionsActivity openTerms(MainActivity main) {
        // getNextStartedActivity removes the intent it returns from the queue, so each started
        // activity can be taken only once.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built from the very intent MainActivity sent, so any extras it carries
        // reach the terms screen.
        return Robolectric.buildActivity(TermsAndConditionsActivity.class, next).setup().get();
    }

    @Test
    public void firstRunShowsTermsThenCrashQuestionThenMainScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TermsAndConditionsActivity terms = openTerms(main);
        View accept = terms.findViewById(R.id.terms_and_conditions_accept);
        assertFalse(accept.isEnabled());
        // Advances the main looper's clock by 6 seconds so the delayed work that enables the
        // accept button runs; before this the button must still be disabled.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(accept.isEnabled());
        accept.performClick();
        assertTrue(terms.isFinishing());
        // The default false means this passes only if accepting actually wrote true under this
        // key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main)
                .getBoolean("terms_and_conditions_accepted", false));

        // Once the terms screen finishes, the latest dialog is the crash-report question shown by
        // MainActivity.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // Even the negative answer must mark the question as answered, so it is not asked again.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click before the preference is read.
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main)
                .getBoolean("crash_reports_prominent_disclosure_answered", false));

        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_text_spots), tabs.getTabAt(0).getText().toString());
        assertEquals(main.getString(R.string.tab_text_alerts), tabs.getTabAt(1).getText().toString());
        // RoboMenu lets the options menu be inflated and searched without a real action bar.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int id : new int[] {R.id.menu_action_find_summit, R.id.menu_action_settings,
                R.id.menu_action_help, R.id.menu_action_about})
            assertTrue(menu.findItem(id) != null);
        main.findViewById(R.id.fab_post_spot_or_alert).performClick();
        assertEquals(SendSpotActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TermsAndConditionsActivity terms = openTerms(main);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        terms.findViewById(R.id.terms_and_conditions_decline).performClick();
        assertTrue(terms.isFinishing());
        // The default true means this passes only if the key is absent or stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main)
                .getBoolean("terms_and_conditions_accepted", true));
    }

    @Test
    public void closedMainScreenStopsItsClock() throws Exception {
        // Device.pastFirstRun is applied so this test opens the main screen directly, with no
        // terms intent to handle.
        Device.pastFirstRun(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Takes the screen through the full close sequence, so anything started in its lifecycle
        // should be stopped by now.
        controller.pause().stop().destroy();
        long closed = System.currentTimeMillis();
        // The 300 ms wait lets any update already in flight at close land before the marker title
        // is set.
        Device.waitFor(() -> System.currentTimeMillis() > closed + 300);
        controller.get().setTitle("closed");
        // If anything in MainActivity were still updating the title after destroy, "closed" would
        // be overwritten during these roughly 1.7 seconds and the assertion below would fail.
        Device.waitFor(() -> System.currentTimeMillis() > closed + 2000);
        assertEquals("closed", controller.get().getTitle().toString());
    }
}
