/*
 * Drives the app under Robolectric against a local SOTA server. Tests post spots and alerts there,
 * start MainActivity, run the sync it requested, and then check either the provider's tables
 * through column() or the texts of the tabs' list rows through rows(). Each test starts with
 * Device.newProcess, so cached statics and server contents from earlier tests do not carry over.
 * Push delivery is checked by passing RemoteMessages straight to the messaging service.
 */
package ro.valnedor.sotaspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ro.valnedor.sotaspotter.common.accounts.GenericAccountService;
import ro.valnedor.sotaspotter.firebase.FirebaseMessagingService_;
import ro.valnedor.sotaspotter.provider.AlertsFeedContract;
import ro.valnedor.sotaspotter.provider.SpotsFeedContract;
import standin.SotaServer;

/** J2 to J5: the spots and alerts feed, from the stand-in server to the two tabs, and the push. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * The same server is shared by every test and is fetched in setUp.
     */
    private SotaServer server;

    @Before
    public void setUp() throws Exception {
        // This must run before any activity is built, because it clears cached database helpers
        // and empties the server's spots and alerts.
        Device.newProcess();
        server = Device.server();
        // Stores the first-run answers so that MainActivity starts as it would for a returning
        // user.
        Device.pastFirstRun(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a spot in the form the server takes. A summit such as "YO/MM-001" splits into
     * association "YO" and summit "MM-001", while a summit without "/" throws
     * ArrayIndexOutOfBoundsException.
     */
    static Map<String, String> spot(String activator, String summit, String frequency, String mode) {
        Map<String, String> spot = new HashMap<>();
        spot.put("activatorCallsign", activator);
        spot.put("associationCode", summit.split("/")[0]);
        spot.put("summitCode", summit.split("/")[1]);
        spot.put("frequency", frequency);
        spot.put("mode", mode);
        spot.put("comments", "QRV now");
        return spot;
    }

    /**
     * This uses the same split as spot(). The dates here are dd/MM/yyyy, and an eta such as "0900"
     * later appears in the alerts tab as "09:00".
     */
    static Map<String, String> alert(String activator, String summit, String date, String eta) {
        Map<String, String> alert = new HashMap<>();
        alert.put("activatingCallsign", activator);
        alert.put("associationCode", summit.split("/")[0]);
        alert.put("summitCode", summit.split("/")[1]);
        alert.put("dateActivated", date);
        alert.put("eta", eta);
        alert.put("frequency", "7.032-cw");
        alert.put("comments", "weather permitting");
        return alert;
    }

    /**
     * Reads one column of every row through the content resolver, with no selection, so the list's
     * size is the table's row count.
     */
    private static List<String> column(android.net.Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {column}, null, null, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    /**
     * Tab 0 matches the SpotListFragment and any other tab matches the other ListFragment. The
     * method returns null if that fragment has not been created.
     */
    private static ListView list(MainActivity main, int tab) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ListFragment && (tab == 0) == (f instanceof SpotListFragment)) return ((ListFragment) f).getListView();
        return null;
    }

    /** The rows a tab's list shows, each as the texts of its card's views. */
    private static List<String> rows(MainActivity main, int tab) throws InterruptedException {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(tab);
        ShadowLooper.idleMainLooper();
        ListView list = list(main, tab);
        // The tab's CursorLoader reloads on a background thread: wait until it shows what the provider holds.
        int stored = column(tab == 0 ? SpotsFeedContract.Item.CONTENT_URI : AlertsFeedContract.Item.CONTENT_URI, "_id").size();
        Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == stored);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder text = new StringBuilder();
            // With a null convertView, getView builds a fresh row for each position, so no row
            // carries another row's texts.
            collect(list.getAdapter().getView(i, null, list), text);
            rows.add(text.toString());
        }
        return rows;
    }

    /**
     * Walks the views depth first, in child order, and appends the text of each TextView that is
     * not GONE, followed by "|". INVISIBLE views still count, and a row showing summit then
     * callsign gives "HB/BE-101|HB9BBB/P|".
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() != View.GONE)
            text.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    /**
     * Checks that the last sync MainActivity requested was a manual, expedited spots sync, then
     * runs it. If no sync was requested, getStatus returns null and the test fails here with a
     * NullPointerException.
     */
    private static MainActivity resume(ActivityController<MainActivity> controller) throws Exception {
        Account account = GenericAccountService.GetAccount(SyncUtils.ACCOUNT_TYPE);
        Bundle extras = ShadowContentResolver.getStatus(account, "ro.valnedor.sotaspotter").syncExtras;
        assertTrue(extras.getBoolean("sync_spots"));
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        Device.runRequestedSync(controller.get());
        return controller.get();
    }

    @Test
    public void syncInsertsUpdatesAndDeletesTheFeedRows() throws Exception {
        server.postSpot(spot("YO9AAA/P", "YO/MM-001", "14.062", "cw"));
        Map<String, String> second = server.postSpot(spot("HB9BBB/P", "HB/BE-101", "7.118", "ssb"));
        server.postAlert(alert("YO9AAA/P", "YO/MM-002", "20/12/2030", "0900"));
        server.postAlert(alert("HB9BBB/P", "HB/BE-102", "21/12/2030", "1030"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        resume(controller);
        assertEquals(2, column(SpotsFeedContract.Item.CONTENT_URI, "activatorcallsign").size());
        assertEquals(2, column(AlertsFeedContract.Item.CONTENT_URI, "summitcode").size());

        // Deleted on the server, changed on the server: the next resume's sync deletes and updates the rows.
        server.deleteSpot(second.get("id"));
        Map<String, String> changed = spot("YO9AAA/P", "YO/MM-001", "14.285", "ssb");
        // Reusing the remaining spot's server id makes postSpot replace that spot, as the single
        // frequency asserted below shows.
        changed.put("id", server.spots(1).get(0).get("id"));
        server.postSpot(changed);
        // Pausing and resuming makes the activity request a new sync, which resume(controller)
        // then checks and runs.
        controller.pause().resume();
        resume(controller);
        assertEquals(Arrays.asList("14.285"), column(SpotsFeedContract.Item.CONTENT_URI, "frequency"));
        assertEquals(2, column(AlertsFeedContract.Item.CONTENT_URI, "summitcode").size());
    }

    /** Rows left in the table from earlier feeds: copies of the first row under ids the feed no longer has. */
    private static void staleRows(android.net.Uri uri, int n) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            // This assumes the table already has at least one row, which the earlier sync
            // inserted.
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, row);
        }
        // The local _id is dropped so the provider assigns a new one. The ids starting at 900000
        // are not used by the feed, so these rows are ones the next sync finds stale.
        row.remove("_id");
        for (int i = 0; i < n; i++) {
            row.put("id", String.valueOf(900000 + i));
            resolver.insert(uri, row);
        }
    }

    @Test
    public void syncTrimsToTheCapCountingOnlyTheRowsItKeeps() throws Exception {
        for (int i = 0; i < 30; i++) {
            server.postSpot(spot("YO9AAA/P", "YO/MM-001", "14.062", "cw"));
            server.postAlert(alert("YO9AAA/P", "YO/MM-002", "20/12/2030", "0900"));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        resume(controller);
        // After this step each table holds 30 feed rows and 15 stale ones.
        staleRows(SpotsFeedContract.Item.CONTENT_URI, 15);
        staleRows(AlertsFeedContract.Item.CONTENT_URI, 15);
        for (int i = 0; i < 10; i++) {
            server.postSpot(spot("HB9BBB/P", "HB/BE-101", "7.118", "ssb"));
            server.postAlert(alert("HB9BBB/P", "HB/BE-102", "21/12/2030", "1030"));
        }
        // 45 rows, 15 of them stale, and 10 new: the 40 of the feed fit under the cap of 50, and all stay.
        controller.pause().resume();
        resume(controller);
        assertEquals(40, column(SpotsFeedContract.Item.CONTENT_URI, "id").size());
        assertEquals(40, column(AlertsFeedContract.Item.CONTENT_URI, "id").size());
    }

    @Test
    public void spotsTabShowsAgeTextPointsAndExpands() throws Exception {
        server.postSpot(spot("YO9AAA/P", "YO/MM-001", "14.062", "cw"));
        server.postSpot(spot("HB9BBB/P", "HB/BE-101", "7.118", "ssb"));
        MainActivity main = resume(Robolectric.buildActivity(MainActivity.class).setup());
        List<String> spots = rows(main, 0);
        assertEquals(2, spots.size());
        String all = String.join("\n", spots);
        assertTrue(all, all.contains("|HB/BE-101|HB9BBB/P|") && all.contains("7.118 SSB")
                && all.contains("(just now)") && all.contains("|YO9AAA/P|") && all.contains("QRV now"));

        ListView list = list(main, 0);
        // The card is the row's first child. Its children are addressed by index: child 0 carries
        // the coloured background, child 7 toggles, and child 8 holds the details, so a reordering
        // of the row layout changes these indices.
        ViewGroup card = (ViewGroup) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
        assertEquals(main.getColor(android.R.color.holo_red_light),
                ((ColorDrawable) card.getChildAt(0).getBackground()).getColor());
        View details = card.getChildAt(8);
        assertEquals(View.GONE, details.getVisibility());
        // Two clicks on the same child show the details and then hide them again.
        card.getChildAt(7).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        card.getChildAt(7).performClick();
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void alertsTabShowsOneDayHeaderPerDay() throws Exception {
        server.postAlert(alert("YO9AAA/P", "YO/MM-002", "20/12/2030", "0900"));
        // Two alerts share 20 Dec, so only the first of them, at 09:00, carries the day header,
        // and the 14:00 row below it does not.
        server.postAlert(alert("YO9CCC/P", "YO/MM-001", "20/12/2030", "1400"));
        server.postAlert(alert("HB9BBB/P", "HB/BE-102", "21/12/2030", "1030"));
        MainActivity main = resume(Robolectric.buildActivity(MainActivity.class).setup());
        List<String> alerts = rows(main, 1);
        assertEquals(3, alerts.size());
        assertTrue(alerts.get(0), alerts.get(0).startsWith("20 Dec 2030|") && alerts.get(0).contains("09:00")
                && alerts.get(0).contains("YO/MM-002") && alerts.get(0).contains("YO9AAA/P"));
        assertTrue(alerts.get(1), !alerts.get(1).startsWith("20 Dec 2030|") && alerts.get(1).contains("14:00"));
        assertTrue(alerts.get(2), alerts.get(2).startsWith("21 Dec 2030|") && alerts.get(2).contains("HB9BBB/P"));
    }

    @Test
    public void rowsReusedWhileScrollingShowTheirOwnTexts() throws Exception {
        server.postSpot(spot("YO9AAA/P", "YO/MM-001", "14.062", "cw"));
        server.postSpot(spot("HB9BBB/P", "XX/NO-001", "7.118", "ssb"));
        server.postAlert(alert("YO9AAA/P", "YO/MM-001", "20/12/2030", "0900"));
        server.postAlert(alert("HB9BBB/P", "XX/NO-001", "21/12/2030", "1030"));
        MainActivity main = resume(Robolectric.buildActivity(MainActivity.class).setup());
        for (int tab = 0; tab < 2; tab++) {
            List<String> own = rows(main, tab);
            ListView list = list(main, tab);
            // The row scrolled in is bound into the view of the row scrolled out, either way round.
            for (int i = 0; i < 2; i++) {
                StringBuilder text = new StringBuilder();
                // Passing the other row's view as convertView makes the adapter rebind a used
                // view. Any field it leaves unset keeps the other row's text and no longer matches
                // own.
                collect(list.getAdapter().getView(i, list.getAdapter().getView(1 - i, null, list), list), text);
                assertEquals(own.get(i), text.toString());
            }
        }
    }

    @Test
    public void alertDayHeadersStayRightAfterAReloadWhileScrolled() throws Exception {
        // This posts four days with two etas each: 8 alerts dated 01/12/2030 to 04/12/2030.
        for (int day = 1; day <= 4; day++)
            for (String eta : new String[] {"0900", "1400"}) server.postAlert(alert("YO9AAA/P", "YO/MM-001", "0" + day + "/12/2030", eta));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        resume(controller);
        ListView list = list(controller.get(), 1);
        rows(controller.get(), 1);
        // Selecting row 6 and laying the list out only 300 high leaves it scrolled down, so the
        // reload below binds from row 6 on.
        list.setSelection(6);
        list.layout(0, 0, 1080, 300);
        // Paused and resumed at row 6: the sync reloads the list, which binds the rows from row 6 on.
        server.postAlert(alert("YO9AAA/P", "YO/MM-001", "05/12/2030", "0900"));
        controller.pause().resume();
        resume(controller);
        // The count reaches 9 once the fifth day's alert has been synced.
        Device.waitFor(() -> list.getAdapter().getCount() == 9);
        // Scrolling back up binds the rows above from the bottom up.
        String[] headers = new String[9];
        for (int i = 8; i >= 0; i--) {
            StringBuilder text = new StringBuilder();
            collect(list.getAdapter().getView(i, null, list), text);
            // A row that starts with a day header keeps its first 11 characters, such as "01 Dec
            // 2030", and any other row becomes "-". The expected list therefore alternates header
            // and "-", with the single 05 Dec row last.
            headers[i] = text.toString().matches("0\\d Dec 2030\\|.*") ? text.substring(0, 11) : "-";
        }
        assertEquals(Arrays.asList("01 Dec 2030", "-", "02 Dec 2030", "-", "03 Dec 2030", "-", "04 Dec 2030", "-", "05 Dec 2030"),
                Arrays.asList(headers));
    }

    @Test
    public void pushedSpotOnTheSpotsTopicAppearsInTheSpotsTab() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = resume(controller);
        assertEquals(0, rows(main, 0).size());

        // The copy gets the fields the push payload carries in addition to a posted spot, with the
        // timestamp in UTC, to the second, in ISO local date-time form.
        Map<String, String> data = new HashMap<>(spot("OE5CCC/P", "YO/EC-012", "10.118", "cw"));
        data.put("id", "9001");
        data.put("callsign", "YO9TST");
        data.put("timeStamp", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString());
        FirebaseMessagingService_ service = Robolectric.buildService(FirebaseMessagingService_.class).create().get();
        // The same data is sent on two topics, and the single row asserted below shows that the
        // message on /topics/other adds nothing.
        service.onMessageReceived(new RemoteMessage("/topics/sota_spots_2", data));
        service.onMessageReceived(new RemoteMessage("/topics/other", data));
        // Lets the work the service queued on the main looper finish before the provider is read.
        ShadowLooper.idleMainLooper();

        assertEquals(1, column(SpotsFeedContract.Item.CONTENT_URI, "activatorcallsign").size());
        List<String> spots = rows(main, 0);
        assertEquals(1, spots.size());
        assertTrue(spots.get(0), spots.get(0).contains("OE5CCC/P") && spots.get(0).contains("CW"));
    }
}
