/*
 * Drives the filters and notifications screens through Robolectric the way a user would, then
 * checks what the saved rules do to spots that arrive by sync or by push message. The user-side
 * helpers open a screen from Settings or from a list's menu, click views and idle the main looper,
 * so work posted by one step runs before the next assertion. The server-side helpers hand a push
 * message to the messaging service and read the stored spots back through the content provider.
 * The setup method runs before each test, so each test starts from a new process state that is
 * already past the first run.
 */
package ro.valnedor.sotaspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;
import ro.valnedor.sotaspotter.filters.FilterPropertiesActivity;
import ro.valnedor.sotaspotter.filters.FiltersActivity;
import ro.valnedor.sotaspotter.firebase.FirebaseMessagingService_;
import ro.valnedor.sotaspotter.notifications.NotificationsActivity;
import ro.valnedor.sotaspotter.provider.SpotsFeedContract;
import ro.valnedor.sotaspotter.common.Utils;

/** J22-J26: the filters and notifications screens, their editor, and what they do to incoming spots. */
@RunWith(RobolectricTestRunner.class)
public class FiltersNotificationsTest {
    /**
     * The application under test; its content resolver, notification service and default
     * preferences hold the state the tests write and check.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.newProcess();
        Device.pastFirstRun(app);
    }

    // ---- the user's part ----

    /** The list screen as Settings opens it. */
    private static <T extends Activity> ActivityController<T> fromSettings(Class<T> screen, String key) {
        // Builds the real Settings screen and clicks the preference with the given key. The
        // started activity is checked to be the expected screen, then built from that same intent,
        // so the list opens with whatever extras Settings put on it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference(key).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Fills a Robolectric menu through the activity's own onCreateOptionsMenu and selects the
     * item, so the item's real handler runs. The editor is then built from the intent that handler
     * started.
     */
    private static ActivityController<FilterPropertiesActivity> openFromMenu(Activity list, int itemId) {
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.findItem(itemId));
        return Robolectric.buildActivity(FilterPropertiesActivity.class, shadowOf(list).getNextStartedActivity())
                .setup();
    }

    /**
     * Clicks each id in order, then idles the main looper once so work posted by the clicks runs
     * before the caller checks anything; with no ids it only idles.
     */
    private static void click(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Adds a rule through the list's add item: by call and/or one band, then the given switches. */
    private static void addRule(ActivityController<? extends Activity> list, int addId, String call, int band,
                                int... switches) {
        // A null call leaves the call switch off, and a band of 0 leaves the band switch off.
        // Otherwise the call switch is turned on before the text is typed, and the band switch is
        // turned on before the band's toggle is clicked.
        Activity editor = openFromMenu(list.get(), addId).get();
        if (call != null) {
            click(editor, R.id.switchFilterByCall);
            ((TextView) editor.findViewById(R.id.editTextFilterByCall)).setText(call);
        }
        if (band != 0) click(editor, R.id.switchFilterByBand, band);
        click(editor, switches);
        // Saving finishes the editor only when the rule passes the editor's checks, so the next
        // assertion fails the test on a rejected rule.
        click(editor, R.id.filterPropertiesSave);
        assertTrue(editor.isFinishing());
        // Pausing and resuming the list makes it show the new rule before the next add or
        // assertion.
        list.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the summary strings the list's adapter holds, one per rule, in list order.
     */
    private static List<String> rows(Activity list, int listId) {
        ListView lv = list.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) names.add((String) lv.getItemAtPosition(i));
        return names;
    }

    /**
     * Searches the view tree depth first for a text view showing exactly the given text, so an
     * error message is found wherever the screen puts it.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Clicks the delete button inside the laid-out child at that index, then Yes on the
     * confirmation dialog. Child indices match list positions only while the list is scrolled to
     * the top.
     */
    private static void deleteRow(ListView lv, int row, int buttonId) {
        lv.getChildAt(row).findViewById(buttonId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks that the list's help item starts the help screen with a url extra that names the
     * given page in the app's help assets.
     */
    private static void helpOpens(Activity list, int itemId, String page) {
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.findItem(itemId));
        Intent help = shadowOf(list).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("file:///android_asset/help/" + page, help.getStringExtra("url"));
    }

    /**
     * Sends one touch event at x 20 and the given y, then recycles it. Down time and event time
     * are the same instant, so a long press has to come from idling the looper between calls.
     */
    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 20, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    // ---- the server's and the network's part ----

    private void push(String id, Map<String, String> spot) {
        // The copy keeps the caller's map unchanged when the message id is added.
        Map<String, String> data = new HashMap<>(spot);
        data.put("id", id);
        // Creates a new service instance for each message and hands it a message addressed to the
        // spots topic.
        FirebaseMessagingService_ service = Robolectric.buildService(FirebaseMessagingService_.class).create().get();
        service.onMessageReceived(new RemoteMessage("/topics/" + FirebaseMessagingService_.SPOTS_TOPIC_NAME, data));
        // Lets anything the service posts to the main looper run before the caller's assertions.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Call signs of every spot in the provider's feed table.
     */
    private List<String> storedSpots() {
        List<String> calls = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(SpotsFeedContract.Item.CONTENT_URI,
                new String[] {"activatorcallsign"}, null, null, null)) {
            while (c.moveToNext()) calls.add(c.getString(0));
        }
        // Sorted so that tests compare the calls without depending on the order they were stored
        // in.
        java.util.Collections.sort(calls);
        return calls;
    }

    // ---- J22 ----

    @Test
    public void filtersScreenAddsEditsReordersDeletes() {
        ActivityController<FiltersActivity> list = fromSettings(FiltersActivity.class, "preference_filters");
        ListView lv = list.get().findViewById(R.id.filterslistview);
        // Before any rule is added, the empty list shows its no-filters view.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.no_filters).getVisibility());
        addRule(list, R.id.menu_action_add_filter, "yo9aaa", 0);
        // The second rule also turns on the action switch. Its summary does not show this, but the
        // editor below does.
        addRule(list, R.id.menu_action_add_filter, null, R.id.toggleButtonFilterByBand20m, R.id.switchFilterAction);
        // The first call was typed in lower case and is listed in upper case.
        assertEquals(List.of("[Call sign: YO9AAA] ", "[Band: 20 m] "), rows(list.get(), R.id.filterslistview));

        // A row opens the editor on that filter.
        lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
        // Clicking the second row starts the editor with that row's list position, 1, as an extra.
        Intent edit = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("position", -1));
        Activity editor = Robolectric.buildActivity(FilterPropertiesActivity.class, edit).setup().get();
        assertTrue(((Switch) editor.findViewById(R.id.switchFilterByBand)).isChecked());
        assertTrue(((ToggleButton) editor.findViewById(R.id.toggleButtonFilterByBand20m)).isChecked());
        assertTrue(((Switch) editor.findViewById(R.id.switchFilterAction)).isChecked());

        // Long press on the first row, drag it below the second, lift: the order is kept.
        touch(lv, MotionEvent.ACTION_DOWN, 28);
        // Idling one second of looper time after the down event lets the long press start the
        // drag. The move then lands 10 pixels past the first row's height below the start point,
        // inside the second row.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(lv, MotionEvent.ACTION_MOVE, 28 + lv.getChildAt(0).getHeight() + 10);
        touch(lv, MotionEvent.ACTION_UP, 28 + lv.getChildAt(0).getHeight() + 10);
        // After a pause and resume the list is shown again, so the swapped order checked below is
        // the order kept, not only the order drawn.
        list.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("[Band: 20 m] ", "[Call sign: YO9AAA] "), rows(list.get(), R.id.filterslistview));

        // Deletes the row that is now first, the band rule, which leaves the call rule.
        deleteRow(lv, 0, R.id.imageButtonDeleteFilter);
        list.pause().resume();
        assertEquals(List.of("[Call sign: YO9AAA] "), rows(list.get(), R.id.filterslistview));
        helpOpens(list.get(), R.id.menu_action_filters_help, "Filters.html");
    }

    // ---- J23 ----

    private static int row(ListView lv, String prefix) {
        // Returns the position of the first entry that starts with the prefix, and fails the test
        // if none does.
        for (int i = 0; i < lv.getCount(); i++) if (((String) lv.getItemAtPosition(i)).startsWith(prefix)) return i;
        throw new AssertionError(prefix + " not listed");
    }

    /**
     * Clicks the row as a user would. In a multiple-choice list this toggles its check, so a
     * second click on the same row clears it.
     */
    private static void check(ListView lv, String prefix) {
        int i = row(lv, prefix);
        lv.performItemClick(null, i, i);
    }

    @Test
    public void editorSavesSummitCascadeAndShowsSaveErrors() throws Exception {
        SotaDatabaseHelper summits = SotaDatabaseHelper.getHelper(app);
        // Inserts four summits: three under the first association, two of those in one region, and
        // one under a second association.
        for (String[] s : new String[][] {{"YO/MM-001", "Romania", "Maramures", "Varful Farcaul Mic"},
                {"YO/MM-002", "Romania", "Maramures", "Varful Gutai Nord"},
                {"YO/EC-012", "Romania", "Carpatii Orientali", "Varful Ciuhaia"},
                {"HB/BE-101", "Switzerland", "Bern", "Gantrisch Hinterhorn"}}) {
            ContentValues cv = new ContentValues();
            cv.put("SummitCode", s[0]);
            cv.put("AssociationName", s[1]);
            cv.put("RegionName", s[2]);
            cv.put("SummitName", s[3]);
            summits.insert(cv);
        }
        ActivityController<FiltersActivity> list = Robolectric.buildActivity(FiltersActivity.class).setup();
        ActivityController<FilterPropertiesActivity> opened = openFromMenu(list.get(), R.id.menu_action_add_filter);
        Activity editor = opened.get();
        View screen = editor.getWindow().getDecorView();
        // Saving with no filter type turned on is rejected with a message of its own.
        click(editor, R.id.filterPropertiesSave);
        assertTrue(shows(screen, editor.getString(R.string.filter_save_error_no_filter_type)));
        Device.messageGone(editor);
        // Band turned on with no band chosen is rejected, and the editor stays open.
        click(editor, R.id.switchFilterByBand, R.id.filterPropertiesSave);
        assertTrue(shows(screen, editor.getString(R.string.filter_save_error_no_band)));
        assertFalse(editor.isFinishing());
        // Turns the band switch back off so that it does not become part of the saved rule.
        click(editor, R.id.switchFilterByBand);

        ListView associations = editor.findViewById(R.id.listViewFilterByAssociation);
        // The user leaves the screen while the list loads; it is filled when the user is back.
        editor.findViewById(R.id.switchFilterByAssociation).performClick();
        // The pause comes before the association list has loaded, and the resume after the adapter
        // has rows. The list must still hold the loaded result: two entries, one for each
        // association of the four summits.
        opened.pause();
        Device.waitFor(() -> associations.getCount() > 0);
        opened.resume();
        assertEquals(2, associations.getCount());
        check(associations, "[YO] Romania");
        check(associations, "[HB] Switzerland");
        Switch region = editor.findViewById(R.id.switchFilterByRegion);
        Device.messageGone(editor);
        // With two associations checked, the region switch refuses to turn on and shows the second
        // region error.
        click(editor, R.id.switchFilterByRegion);
        assertFalse(region.isChecked());
        assertTrue(shows(screen, editor.getString(R.string.filter_region_enable_error_2)));
        // A second click clears the second association, leaving one, after which the region switch
        // turns on and its list loads.
        check(associations, "[HB] Switzerland");
        click(editor, R.id.switchFilterByRegion);
        ListView regions = editor.findViewById(R.id.listViewFilterByRegion);
        Device.waitFor(() -> regions.getCount() > 0);
        check(regions, "[MM] Maramures");
        click(editor, R.id.switchFilterBySummit);
        ListView summitList = editor.findViewById(R.id.listViewFilterBySummit);
        Device.waitFor(() -> summitList.getCount() > 0);
        // Only the two summits of the checked region are offered.
        assertEquals(2, summitList.getCount());
        check(summitList, "[001] ");
        click(editor, R.id.filterPropertiesSave);
        assertTrue(editor.isFinishing());

        list.pause().resume();
        // The summary lists the association, region and summit by their codes.
        assertEquals(List.of("[Association: [YO]] [Region: [MM]] [Summit: [001]] "),
                rows(list.get(), R.id.filterslistview));
        // Editing it restores the three lists with their checks.
        ListView lv = list.get().findViewById(R.id.filterslistview);
        // Opening the saved rule again must restore the summit list with only the chosen summit
        // checked, once the list has loaded.
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        editor = Robolectric.buildActivity(FilterPropertiesActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        ListView restored = editor.findViewById(R.id.listViewFilterBySummit);
        Device.waitFor(() -> restored.getCount() > 0);
        assertTrue(((Switch) editor.findViewById(R.id.switchFilterBySummit)).isChecked());
        assertTrue(restored.isItemChecked(row(restored, "[001] ")));
        assertFalse(restored.isItemChecked(row(restored, "[002] ")));
    }

    // ---- J24 ----

    @Test
    public void firstMatchingFilterDecidesAndDefaultTakesTheRest() throws Exception {
        // Rule one matches by call and keeps the action switch as it opened. Rule two matches the
        // 20 m band with the action switch turned on. The default is then turned off.
        standin.SotaServer server = Device.server();
        ActivityController<FiltersActivity> list = Robolectric.buildActivity(FiltersActivity.class).setup();
        addRule(list, R.id.menu_action_add_filter, "YO9AAA", 0);
        addRule(list, R.id.menu_action_add_filter, null, R.id.toggleButtonFilterByBand20m, R.id.switchFilterAction);
        list.pause();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("switch_default_filter", false).apply();

        // Trace: the first spot matches rule one and is dropped, although its 14.062 frequency
        // also falls in 20 m, so the first matching rule decides. The second spot, at 14.285,
        // matches only rule two and is kept. The third, at 7.032, matches neither and falls to the
        // default, which is off.
        server.postSpot(FeedTest.spot("YO9AAA", "YO/MM-001", "14.062", "CW"));
        server.postSpot(FeedTest.spot("YO9BBB", "YO/MM-002", "14.285", "SSB"));
        server.postSpot(FeedTest.spot("YO9CCC", "YO/EC-012", "7.032", "CW"));
        SyncUtils.TriggerSpotsRefresh(app);
        // The sync manager calls the adapter as the system: from Android 12 the adapter ignores other callers.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Device.runRequestedSync(app);
        assertEquals(List.of("YO9BBB"), storedSpots());

        // With the default on, a pushed spot that matches no rule is stored. A pushed spot
        // matching rule one is still dropped, so the store grows by exactly one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("switch_default_filter", true).apply();
        push("9001", FeedTest.spot("YO9DDD", "YO/EC-012", "7.032", "CW"));
        push("9002", FeedTest.spot("YO9AAA", "YO/MM-001", "14.062", "CW"));
        assertEquals(List.of("YO9BBB", "YO9DDD"), storedSpots());
    }

    // ---- J25 ----

    @Test
    public void notificationsScreenKeepsAnEditedRuleInPlace() {
        ActivityController<NotificationsActivity> list = fromSettings(NotificationsActivity.class, "preference_notifications");
        // Adds one rule by call with vibration and LED, and one by the 20 m band with sound and
        // read aloud. Each summary lists the notification kinds after the match.
        addRule(list, R.id.menu_action_add_notification, "YO9AAA", 0,
                R.id.switchNotificationVibrate, R.id.switchNotificationLED);
        addRule(list, R.id.menu_action_add_notification, null, R.id.toggleButtonFilterByBand20m,
                R.id.switchNotificationRingtone, R.id.switchNotificationReadAloud);
        assertEquals(List.of("[Call sign: YO9AAA] [Vibration] [LED] ", "[Band: 20 m] [Sound] [Read aloud] "),
                rows(list.get(), R.id.notificationslistview));

        ListView lv = list.get().findViewById(R.id.notificationslistview);
        // Editing the first rule opens the shared editor as notification properties, with the
        // notification rows shown and LED on.
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        Activity editor = Robolectric.buildActivity(FilterPropertiesActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        assertEquals(editor.getString(R.string.title_activity_notification_properties), editor.getTitle().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.notificationPropertiesRow_1).getVisibility());
        assertTrue(((Switch) editor.findViewById(R.id.switchNotificationLED)).isChecked());
        // Turning LED off and saving changes the first summary where it stands; the rule stays
        // first rather than moving to the end.
        click(editor, R.id.switchNotificationLED, R.id.filterPropertiesSave);
        list.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("[Call sign: YO9AAA] [Vibration] ", "[Band: 20 m] [Sound] [Read aloud] "),
                rows(list.get(), R.id.notificationslistview));

        // Deletes the second row, the band rule.
        deleteRow(lv, 1, R.id.imageButtonDeleteNotification);
        list.pause().resume();
        assertEquals(List.of("[Call sign: YO9AAA] [Vibration] "), rows(list.get(), R.id.notificationslistview));
        helpOpens(list.get(), R.id.menu_action_notifications_help, "Notifications.html");
    }

    // ---- J26 ----

    @Test
    public void matchingRulePostsItsKindsAndReadsAloud() {
        ActivityController<NotificationsActivity> list = Robolectric.buildActivity(NotificationsActivity.class).setup();
        addRule(list, R.id.menu_action_add_notification, "YO9AAA", 0,
                R.id.switchNotificationVibrate, R.id.switchNotificationLED);
        addRule(list, R.id.menu_action_add_notification, null, R.id.toggleButtonFilterByBand20m,
                R.id.switchNotificationReadAloud);
        list.pause();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // The first spot matches the call rule. Its notification is found under the push's id and
        // uses a channel ending in vib_led, and no speech engine is created for it.
        push("9101", FeedTest.spot("YO9AAA", "YO/MM-001", "14.062", "CW"));
        assertEquals("spots_notification_channel__vib_led", shadowOf(nm).getNotification(9101).getChannelId());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // The second spot matches only the band rule, whose one kind is read aloud. Its channel id
        // has nothing after the underscores, and a speech engine is created.
        push("9102", FeedTest.spot("YO9BBB", "YO/MM-002", "14.285", "SSB"));
        assertEquals("spots_notification_channel___", shadowOf(nm).getNotification(9102).getChannelId());
        // The speech engine reports it is ready, as the device's does once bound.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech is checked only after init reports success; the spoken text ends with the spot's
        // frequency and mode.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(tts.getLastSpokenText().endsWith("; 14.285 SSB"));

        // A 7.032 spot matches neither rule, so nothing is posted and the manager still holds just
        // the two earlier notifications.
        push("9103", FeedTest.spot("YO9CCC", "YO/EC-012", "7.032", "CW"));
        assertNull(shadowOf(nm).getNotification(9103));
        assertEquals(2, shadowOf(nm).size());
    }
}
