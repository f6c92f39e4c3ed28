/*
 * Exercises posting, editing and deleting of spots and alerts end to end. The forms send to a
 * local SOTA server object, and the main screen's lists are checked after the sync the app
 * requests. Valid credentials go into default preferences before each test; a wrong password
 * forces a 401 whose message must show in a snackbar while the server stays unchanged. Helpers
 * find list rows by their text after forcing layout, open a row's long-press menu, and read the
 * broadcasts of delete outcomes, so a test can check which row a delete was for.
 */
package ro.valnedor.sotaspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ro.valnedor.sotaspotter.provider.SpotsFeedContract;
import ro.valnedor.sotaspotter.sendtasks.DeleteAlertViaInternetTask;
import ro.valnedor.sotaspotter.sendtasks.DeleteSpotViaInternetTask;
import standin.SotaServer;

/** J6 to J11: posting, editing and deleting spots and alerts through the stand-in SOTA API. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {
    private SotaServer server;
    /**
     * Set by openMain, so next, list and snack on the main screen need openMain to have run first.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Device.newProcess();
        server = Device.server();
        Device.pastFirstRun(RuntimeEnvironment.getApplication());
        // Each test starts with the valid user and password; tests that check failures overwrite
        // them and put them back.
        credentials(Device.USER, Device.PASSWORD);
    }

    private static void credentials(String user, String password) {
        // commit writes synchronously, so a send started right after this call sees the new
        // values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("edittext_sotawatch_username", user)
                .putString("edittext_sotawatch_password", password).commit();
    }

    private static String snack(Activity activity) {
        // Idles first so that a snackbar shown by posted work is attached. Returns null when the
        // window has no snackbar text view.
        ShadowLooper.idleMainLooper();
        TextView text = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Uses the field names the server returns for a spot. The association is always YO, and the
     * comment already carries the app's suffix, as a spot sent by the app would.
     */
    private static Map<String, String> spot(String call, String summit, String frequency, String mode) {
        Map<String, String> spot = new HashMap<>();
        spot.put("activatorCallsign", call);
        spot.put("associationCode", "YO");
        spot.put("summitCode", summit);
        spot.put("frequency", frequency);
        spot.put("mode", mode);
        spot.put("comments", "QRV [SOTA Spotter]");
        return spot;
    }

    /**
     * The frequency and mode are one fixed string, and the comment is empty.
     */
    private static Map<String, String> alert(String call, String summit, String date) {
        Map<String, String> alert = new HashMap<>();
        alert.put("activatingCallsign", call);
        alert.put("associationCode", "YO");
        alert.put("summitCode", summit);
        alert.put("dateActivated", date);
        alert.put("frequency", "7.032-cw");
        alert.put("comments", "");
        return alert;
    }

    /** The main screen after the sync the app requests; tab 1 is the alerts list. */
    private ListView openMain(int tab) throws Exception {
        // Each call builds a new main activity and runs the sync it requests, so the lists show
        // what the server holds at that moment; tab 0 is spots.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        Device.runRequestedSync(main);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        return list(tab);
    }

    private ListView list(int tab) {
        // Finds the tab's list fragment by its type among the current fragments, not by pager
        // position.
        Class<?> type = tab == 0 ? SpotListFragment.class : AlertListFragment.class;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return ((ListFragment) fragment).getListView();
        throw new AssertionError("no list " + tab);
    }

    /** The row of the list that shows the given text, once the list has loaded it. */
    private static View row(ListView list, String shown) throws InterruptedException {
        // The one-element array lets the lambda hand the found view out. Each poll measures and
        // lays out the list at 720 by 4000 pixels, because a list that was never laid out has no
        // child views; the tall size leaves room for many rows at once.
        View[] found = new View[1];
        Device.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (find(list.getChildAt(i), shown) != null) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The view in the row that shows the given text (the row buttons are plain texts). */
    private static View find(View row, String shown) {
        // findViewsWithText matches text that contains the given string, ignoring case, and the
        // first match is used.
        ArrayList<View> found = new ArrayList<>();
        row.findViewsWithText(found, shown, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Expands the row, as its arrow does, and gives it back. */
    private static View expanded(View row, int arrow) {
        // Returns the same row so the caller can go on to look up a button that the expansion
        // shows.
        row.findViewById(arrow).performClick();
        return row;
    }

    private <T extends Activity> T next(Class<T> type) {
        // Takes the next activity the main screen started and checks its class before building it;
        // each call uses up one started intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Long-press menu of a row, as the list shows it; item 1 is Edit, 2 is Delete. */
    private static void contextMenu(ListView list, View row, int item) {
        // The menu shows as a dialog list. Clicking the adapter's view at the index runs the same
        // handler as a tap on that entry.
        assertTrue(list.showContextMenuForChild(row));
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        ShadowLooper.idleMainLooper();
    }

    /** The internal_id of each broadcast of a delete's outcome so far, in order. */
    private static List<String> deleted(String action) {
        // Keeps every recorded broadcast with the given action, so a failed delete and a later
        // successful one both appear, in sending order.
        List<String> ids = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(sent.getAction())) ids.add(sent.getStringExtra("internal_id"));
        return ids;
    }

    /**
     * Presses Yes on the newest dialog and idles so the work its handler posts runs.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void postSpotShowsErrorsThenSendsAndTheSpotShowsAfterSync() throws Exception {
        openMain(0);
        main.findViewById(R.id.fab_post_spot_or_alert).performClick();
        // The main screen is paused while the form is in front and resumed later, before its sync.
        mainController.pause();
        SendSpotActivity form = next(SendSpotActivity.class);

        type(form, R.id.send_spot_association, "YO");
        type(form, R.id.send_spot_region, "MM");
        type(form, R.id.send_spot_summit, "001");
        type(form, R.id.send_spot_frequency, "14.062");
        ((Spinner) form.findViewById(R.id.send_spot_mode)).setSelection(1);
        // Every other field is filled, so the only error shown is the missing call sign.
        form.findViewById(R.id.send_spot_button_send).performClick();
        assertEquals(form.getString(R.string.send_spot_error_mandatory_call_sign), snack(form));
        Device.messageGone(form);
        type(form, R.id.send_spot_spotted_call, "YO9ABC/P");
        type(form, R.id.send_spot_comments, "QRV now");
        // The rejected form sent nothing to the server.
        assertTrue(server.spots(10).isEmpty());

        // With a wrong password the server answers 401, and the form shows the status and stays
        // open.
        credentials(Device.USER, "wrong");
        form.findViewById(R.id.send_spot_button_send).performClick();
        Device.waitFor(() -> String.valueOf(snack(form)).contains("status 401"));
        assertFalse(form.isFinishing());
        assertTrue(server.spots(10).isEmpty());

        credentials(Device.USER, Device.PASSWORD);
        form.findViewById(R.id.send_spot_button_send).performClick();
        Device.waitFor(form::isFinishing);
        // Trace of the sent spot: region and number are joined into the summit code, the spinner's
        // second mode is sent in lower case, and the app's suffix is added to the comment.
        List<Map<String, String>> spots = server.spots(10);
        assertEquals(1, spots.size());
        assertEquals("YO9ABC/P", spots.get(0).get("activatorCallsign"));
        assertEquals("MM-001", spots.get(0).get("summitCode"));
        assertEquals("14.062", spots.get(0).get("frequency"));
        assertEquals("cw", spots.get(0).get("mode"));
        assertEquals("QRV now [SOTA Spotter]", spots.get(0).get("comments"));

        // A spot posted to the server by someone else shows beside the sent one after the resumed
        // screen syncs.
        server.postSpot(spot("YO9XYZ", "MM-002", "7.032", "cw"));
        mainController.resume();
        Device.runRequestedSync(main);
        row(list(0), "YO9ABC/P");
        row(list(0), "YO9XYZ");
    }

    @Test
    public void editSpotFromRowButtonAndLongPressReplacesItOnTheServer() throws Exception {
        String first = server.postSpot(spot("YO9AAA", "MM-001", "14.062", "cw")).get("id");
        String second = server.postSpot(spot("YO9BBB", "MM-002", "145.500", "fm")).get("id");
        ListView list = openMain(0);

        // Editing from the expanded row's button fills the form from the row: the summit code is
        // split back into region and number, and the comment shows without the app's suffix.
        expanded(row(list, "YO9BBB"), R.id.layout_a_spots_row_expand).findViewById(R.id.layout_a_spots_row_edit_button).performClick();
        SendSpotActivity form = next(SendSpotActivity.class);
        assertEquals(form.getString(R.string.title_activity_edit_spot), form.getTitle().toString());
        assertEquals("YO9BBB", text(form, R.id.send_spot_spotted_call));
        assertEquals("YO", text(form, R.id.send_spot_association));
        assertEquals("MM", text(form, R.id.send_spot_region));
        assertEquals("002", text(form, R.id.send_spot_summit));
        assertEquals("145.500", text(form, R.id.send_spot_frequency));
        assertEquals("FM", ((Spinner) form.findViewById(R.id.send_spot_mode)).getSelectedItem().toString());
        assertEquals("QRV", text(form, R.id.send_spot_comments));
        type(form, R.id.send_spot_frequency, "145.525");
        form.findViewById(R.id.send_spot_button_send).performClick();
        Device.waitFor(form::isFinishing);

        // The second edit goes through the long-press menu's Edit item.
        contextMenu(list, row(list, "YO9AAA"), 1);
        form = next(SendSpotActivity.class);
        assertEquals("YO9AAA", text(form, R.id.send_spot_spotted_call));
        type(form, R.id.send_spot_comments, "QRT");
        form.findViewById(R.id.send_spot_button_send).performClick();
        Device.waitFor(form::isFinishing);

        // Both edits replaced spots rather than adding them, so the count stays two and each id is
        // kept. The first edited spot keeps its comment with the suffix; the other gets its new
        // comment with the suffix added back.
        List<Map<String, String>> spots = server.spots(10);
        assertEquals(2, spots.size());
        assertEquals(second, spots.get(0).get("id"));
        assertEquals("145.525", spots.get(0).get("frequency"));
        assertEquals("QRV [SOTA Spotter]", spots.get(0).get("comments"));
        assertEquals(first, spots.get(1).get("id"));
        assertEquals("QRT [SOTA Spotter]", spots.get(1).get("comments"));
    }

    @Test
    public void deleteSpotAfterConfirmationRemovesServerCopyAndRow() throws Exception {
        server.postSpot(spot("YO9AAA", "MM-001", "14.062", "cw"));
        String second = server.postSpot(spot("YO9BBB", "MM-002", "145.500", "fm")).get("id");
        ListView list = openMain(0);

        // With a wrong password the confirmed delete fails with 401, and neither the server nor
        // the list loses a row.
        credentials(Device.USER, "wrong");
        contextMenu(list, row(list, "YO9AAA"), 2);
        confirm();
        Device.waitFor(() -> String.valueOf(snack(main)).contains("status 401"));
        assertEquals(2, server.spots(10).size());
        assertEquals(2, list.getAdapter().getCount());
        credentials(Device.USER, Device.PASSWORD);

        // The second try goes through the Delete text in the expanded row.
        find(expanded(row(list, "YO9AAA"), R.id.layout_a_spots_row_expand), main.getString(R.string.spots_list_context_menu_delete)).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.spots_list_delete_confirmation),
                shadowOf(confirmation).getMessage().toString());
        // The list's minute tick (MainActivity's RefreshRunner) reloads and redraws it before Yes.
        Object shown = ((CursorAdapter) list.getAdapter()).getCursor();
        // This notification makes the list reload. The wait ends once a new cursor is in place, so
        // Yes is pressed on a rebuilt list and must still delete the row the dialog was opened
        // for.
        main.getContentResolver().notifyChange(SpotsFeedContract.Item.CONTENT_URI, null, false);
        Device.waitFor(() -> ((CursorAdapter) list.getAdapter()).getCursor() != shown);
        row(list, "YO9BBB");
        confirm();
        Device.waitFor(() -> server.spots(10).size() == 1 && list.getAdapter().getCount() == 1);
        // Only the confirmed row was deleted; the other spot's id is the one left.
        assertEquals(second, server.spots(10).get(0).get("id"));
        row(list, "YO9BBB");

        // Deleting the last row empties both the server and the list.
        contextMenu(list, row(list, "YO9BBB"), 2);
        confirm();
        Device.waitFor(() -> server.spots(10).isEmpty() && list.getAdapter().getCount() == 0);
        // The failed delete names the row it was for, as the later one for the same row does.
        List<String> ids = deleted(DeleteSpotViaInternetTask.INTENT_REQUEST_COMPLETED);
        assertEquals(ids.get(1), ids.get(0));
    }

    @Test
    public void postEditAndDeleteAlert() throws Exception {
        server.postAlert(alert("YO9AAA", "MM-001", "20/01/2027"));
        openMain(1);
        main.findViewById(R.id.fab_post_spot_or_alert).performClick();
        SendAlertActivity form = next(SendAlertActivity.class);
        type(form, R.id.send_alert_activating_callsign, "YO9CCC");
        type(form, R.id.send_alert_association, "YO");
        type(form, R.id.send_alert_region, "MM");
        type(form, R.id.send_alert_summit, "003");
        type(form, R.id.send_alert_frequency_and_mode, "14.285-ssb");
        // Every field but the date is set, so the date error is the message shown.
        form.findViewById(R.id.send_alert_button_send).performClick();
        assertEquals(form.getString(R.string.send_alert_error_mandatory_activation_date), snack(form));
        form.findViewById(R.id.send_alert_activation_date).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 1 is shown as February. The chosen time is shown
        // as UTC.
        date.updateDate(2027, 1, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.send_alert_activation_time).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Wed, 3 Feb 2027", text(form, R.id.send_alert_activation_date));
        assertEquals("09:05 UTC", text(form, R.id.send_alert_activation_time));
        form.findViewById(R.id.send_alert_button_send).performClick();
        Device.waitFor(form::isFinishing);
        // Index 1 is the new alert, because one alert was posted before. The server receives date
        // and time joined into one value with zero seconds, and the frequency and mode text as
        // typed.
        Map<String, String> posted = server.alerts().get(1);
        assertEquals("YO9CCC", posted.get("activatingCallsign"));
        assertEquals("2027-02-03T09:05:00", posted.get("dateActivated"));
        assertEquals("14.285-ssb", posted.get("frequency"));

        // A pause and resume followed by a sync bring the new alert into the list.
        mainController.pause().resume();
        Device.runRequestedSync(main);
        ListView list = list(1);
        expanded(row(list, "YO9CCC"), R.id.layout_a_alerts_row_expand).findViewById(R.id.layout_a_alerts_row_edit_button).performClick();
        form = next(SendAlertActivity.class);
        assertEquals("Wed, 3 Feb 2027", text(form, R.id.send_alert_activation_date));
        assertEquals("09:05 UTC", text(form, R.id.send_alert_activation_time));
        assertEquals("003", text(form, R.id.send_alert_summit));
        type(form, R.id.send_alert_frequency_and_mode, "7.090-ssb");
        form.findViewById(R.id.send_alert_button_send).performClick();
        Device.waitFor(form::isFinishing);
        // Editing keeps the alert's id, date and time and changes only the frequency; the count
        // stays two.
        assertEquals(2, server.alerts().size());
        assertEquals(posted.get("id"), server.alerts().get(1).get("id"));
        assertEquals("7.090-ssb", server.alerts().get(1).get("frequency"));
        assertEquals("2027-02-03T09:05:00", server.alerts().get(1).get("dateActivated"));

        // As with spots, the first delete fails with 401. The second, through the row's Delete
        // text, is confirmed only after a new alert has arrived and the list has reloaded.
        credentials(Device.USER, "wrong");
        contextMenu(list, row(list, "YO9AAA"), 2);
        confirm();
        Device.waitFor(() -> String.valueOf(snack(main)).contains("status 401"));
        credentials(Device.USER, Device.PASSWORD);
        find(expanded(row(list, "YO9AAA"), R.id.layout_a_alerts_row_expand),
                main.getString(R.string.alerts_list_context_menu_delete)).performClick();
        Object shown = ((CursorAdapter) list.getAdapter()).getCursor();
        server.postAlert(alert("YO9DDD", "MM-004", "25/01/2027"));
        Device.runRequestedSync(main); // a new alert comes in before Yes
        Device.waitFor(() -> ((CursorAdapter) list.getAdapter()).getCursor() != shown);
        confirm();
        // Two alerts remain, the edited one and the newcomer, and none of them has the deleted
        // alert's call.
        Device.waitFor(() -> server.alerts().size() == 2 && list.getAdapter().getCount() == 2);
        for (Map<String, String> left : server.alerts())
            assertFalse(left.get("activatingCallsign").equals("YO9AAA"));
        List<String> ids = deleted(DeleteAlertViaInternetTask.INTENT_REQUEST_COMPLETED);
        assertEquals(ids.get(1), ids.get(0));
    }

    @Test
    public void withoutUserNameEditAndDeleteOnlyShowTheMessage() throws Exception {
        server.postSpot(spot("YO9AAA", "MM-001", "14.062", "cw"));
        server.postAlert(alert("YO9BBB", "MM-002", "20/01/2027"));
        // Runs with an empty user name and password.
        credentials("", "");
        ListView spots = openMain(0);
        String message = main.getString(R.string.send_spot_error_username_not_set);

        // Edit from the row's button only shows the missing user name message.
        expanded(row(spots, "YO9AAA"), R.id.layout_a_spots_row_expand).findViewById(R.id.layout_a_spots_row_edit_button).performClick();
        assertEquals(message, snack(main));
        Device.messageGone(main);
        // Delete from the long-press menu shows the same message and leaves no dialog showing.
        contextMenu(spots, row(spots, "YO9AAA"), 2);
        assertEquals(message, snack(main));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Device.messageGone(main);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        ListView alerts = list(1);
        find(expanded(row(alerts, "YO9BBB"), R.id.layout_a_alerts_row_expand),
                main.getString(R.string.alerts_list_context_menu_delete)).performClick();
        assertEquals(main.getString(R.string.send_alert_error_username_not_set), snack(main));
        // Goes through every started intent and checks that none of them is a Send form.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(started.getComponent()).contains(".Send"));
        // Nothing was sent: the server still holds its one spot and one alert.
        assertEquals(1, server.spots(10).size());
        assertEquals(1, server.alerts().size());
    }
}
