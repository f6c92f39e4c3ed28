/*
 * Follows the SMS gateway list from sync to use. A sync stores the fetched gateways in the config
 * provider, or merges them by name when the stored list version matches. The gateways screen lets
 * the user choose one into shared preferences and open its details and help. The send-spot form
 * then fills the chosen gateway's template and hands the text to an SMS app through ACTION_SENDTO.
 * sync() and stored() are shared by the tests, so gateway ids, numbers and formats can be compared
 * across syncs.
 */
package ro.valnedor.sotaspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ro.valnedor.sotaspotter.provider.ConfigContract;
import ro.valnedor.sotaspotter.smsgateways.GatewayPropertiesActivity;
import ro.valnedor.sotaspotter.smsgateways.GatewaysActivity;

/** J14 the gateway list update during sync, J15 the SMS gateways screen, J12 spotting through a gateway. */
@RunWith(RobolectricTestRunner.class)
public class SmsGatewaysTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri gateways = ConfigContract.SmsGateway.CONTENT_URI;

    @Before
    public void newProcess() throws Exception {
        Device.newProcess();
    }

    /** The device's sync manager runs a sync; the summits update is left out. */
    private void sync() throws Exception {
        // Turns the summits auto-update off first, so the sync only touches the gateway list.
        // apply() updates the in-memory preferences at once, so the sync sees the change.
        // assertNotNull fails the test if no sync ran.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("checkbox_summits_database_automatic_update", false).apply();
        assertNotNull(Device.runRequestedSync(app));
    }

    /** name -> {_id, number, format} of the stored gateways. */
    private Map<String, String[]> stored() {
        // Rows are keyed by name, so rows that share a name collapse into the last one read. Each
        // value holds columns 0, 2 and 3 of the projection.
        Map<String, String[]> rows = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(gateways,
                new String[] {"_id", "name", "number", "format"}, null, null, null)) {
            while (c.moveToNext())
                rows.put(c.getString(1), new String[] {c.getString(0), c.getString(2), c.getString(3)});
        }
        return rows;
    }

    private List<Notification> notifications() {
        // Every notification posted so far, as recorded by the NotificationManager shadow.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void syncFetchesNewListOnceAnIntervalAndNotifies() throws Exception {
        // The first sync must fetch version 3 with three gateways and post exactly one update
        // notification.
        sync();
        Map<String, String[]> rows = stored();
        assertEquals(3, rows.size());
        assertEquals("+40700900456", rows.get("SOTA SMS EU")[1]);
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("sms_gateways_list_version", 0));
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.notification_sms_gateways_updated),
                notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Within the interval the list is not fetched again.
        app.getContentResolver().delete(gateways, null, null);
        // A fetch here would bring the three rows back, so an empty table shows that the second
        // sync skipped it.
        sync();
        assertTrue(stored().isEmpty());
    }

    @Test
    public void sameVersionMergesByNameUpdatingInPlace() throws Exception {
        // The stored version already equals 3, so the sync merges by name. The EU row must keep
        // its _id but take the new number and format, the gateway absent from the list must be
        // removed, and no notification may be posted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sms_gateways_list_version", 3).apply();
        ContentResolver resolver = app.getContentResolver();
        ContentValues eu = new ContentValues();
        eu.put("name", "SOTA SMS EU");
        eu.put("number", "+40700000000");
        eu.put("format", "old %callsign%");
        resolver.insert(gateways, eu);
        ContentValues gone = new ContentValues();
        gone.put("name", "Closed gateway");
        gone.put("number", "+10000000000");
        resolver.insert(gateways, gone);
        String euId = stored().get("SOTA SMS EU")[0];

        sync();
        Map<String, String[]> rows = stored();
        assertEquals(3, rows.size());
        assertFalse(rows.containsKey("Closed gateway"));
        assertEquals(euId, rows.get("SOTA SMS EU")[0]);
        assertEquals("+40700900456", rows.get("SOTA SMS EU")[1]);
        assertTrue(rows.get("SOTA SMS EU")[2].contains("%frequency_khz_1%"));
        assertTrue(notifications().isEmpty());
    }

    private static View row(ListView list, int position) {
        ShadowLooper.idleMainLooper();
        // Converts an adapter position to a child index, because ListView only has children for
        // visible rows; idling first lets the list lay out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void gatewaysScreenChoosesShowsDetailsAndHelp() throws Exception {
        sync();
        Device.pastFirstRun(app);
        ActivityController<SendSpotActivity> form = Robolectric.buildActivity(SendSpotActivity.class).setup();
        TextView info = form.get().findViewById(R.id.send_spot_sms_gateway_info);
        // With no gateway chosen, the form shows a red prompt, and tapping the prompt opens the
        // gateways screen.
        assertEquals(app.getString(R.string.send_spot_via_sms_no_gateway_selected), info.getText().toString());
        assertEquals(Color.RED, info.getCurrentTextColor());
        info.performClick();
        Intent open = shadowOf(form.get()).getNextStartedActivity();
        assertEquals(GatewaysActivity.class.getName(), open.getComponent().getClassName());

        GatewaysActivity screen = Robolectric.buildActivity(GatewaysActivity.class, open).setup().get();
        ListView list = screen.findViewById(R.id.smsgatewayslistview);
        assertEquals(3, list.getAdapter().getCount());
        // The test does not assume the list order; it finds the UK row's position by its name.
        int uk = -1;
        for (int i = 0; i < 3; i++)
            if (((TextView) row(list, i).findViewById(R.id.textViewSmsGatewayName)).getText().toString().equals("SOTA SMS UK"))
                uk = i;
        assertEquals("+447700900123",
                ((TextView) row(list, uk).findViewById(R.id.textViewSmsGatewayNumber)).getText().toString());
        // Tapping the selection icon, not the row, makes the gateway active and stores its name
        // and number; the icon must then show the checked radio drawable.
        row(list, uk).findViewById(R.id.imageViewSmsGatewaySelectionStatus).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("SOTA SMS UK", prefs.getString("active_sms_gateway_name", null));
        assertEquals("+447700900123", prefs.getString("active_sms_gateway_number", null));
        assertEquals(R.drawable.ic_baseline_radio_button_checked_24px, shadowOf(((android.widget.ImageView)
                row(list, uk).findViewById(R.id.imageViewSmsGatewaySelectionStatus)).getDrawable()).getCreatedFromResId());

        // Clicking the row itself opens that gateway's properties screen instead.
        list.performItemClick(row(list, uk), uk, list.getAdapter().getItemId(uk));
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(GatewayPropertiesActivity.class.getName(), details.getComponent().getClassName());
        GatewayPropertiesActivity props = Robolectric.buildActivity(GatewayPropertiesActivity.class, details).setup().get();
        assertEquals("SOTA SMS UK", props.getTitle().toString());
        assertEquals("United Kingdom", ((TextView) props.findViewById(R.id.sms_gw_properties_gw_country_value)).getText().toString());
        assertEquals("https://gateways.example/uk", ((TextView) props.findViewById(R.id.sms_gw_properties_gw_url_value)).getText().toString());

        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.menu_action_smsgateways_help));
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("file:///android_asset/help/SMSgateways.html", help.getStringExtra("url"));
        app.getAssets().open("help/SMSgateways.html").close();

        // Pausing and resuming makes the form re-read the chosen gateway. After the dark theme is
        // stored, the info text must turn light grey on the next resume.
        form.pause().resume();
        assertEquals("SOTA SMS UK\n+447700900123 (Any United Kingdom)", info.getText().toString());
        prefs.edit().putString("list_preference_theme", "Dark").putString("list_preference_font_size", "Large").apply();
        form.pause().resume();
        assertEquals(Color.LTGRAY, info.getCurrentTextColor());
    }

    private SendSpotActivity smsForm() {
        // Builds a complete spot with the SMS gateway route chosen. The mode spinner is set to
        // entry 1, and the tests read its text back rather than assume it.
        Device.pastFirstRun(app);
        SendSpotActivity form = Robolectric.buildActivity(SendSpotActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.send_spot_spotted_call)).setText("YO9ABC");
        ((EditText) form.findViewById(R.id.send_spot_association)).setText("YO");
        ((EditText) form.findViewById(R.id.send_spot_region)).setText("MM");
        ((EditText) form.findViewById(R.id.send_spot_summit)).setText("001");
        ((EditText) form.findViewById(R.id.send_spot_frequency)).setText("14.062");
        ((android.widget.Spinner) form.findViewById(R.id.send_spot_mode)).setSelection(1);
        ((EditText) form.findViewById(R.id.send_spot_comments)).setText("QRV");
        ((RadioButton) form.findViewById(R.id.send_spot_radio_via_sms_gateway)).setChecked(true);
        return form;
    }

    @Test
    public void sendViaSmsHandsTheFilledTemplateToTheSmsApp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("edittext_sotawatch_username", Device.USER)
                .putString("edittext_sotawatch_password", Device.PASSWORD)
                .putString("active_sms_gateway_name", "SOTA SMS UK")
                .putString("active_sms_gateway_number", "+447700900123")
                .putString("active_sms_gateway_format",
                        "SM %sotawatch_username% %sotawatch_password% %callsign% %association%/%summit% %frequency_mhz% %frequency_khz% %frequency_khz_1% %mode% %comments%")
                .apply();
        // The device's SMS app.
        ComponentName smsApp = new ComponentName("device.sms", "device.sms.Compose");
        // Registers an activity that accepts ACTION_SENDTO with the smsto scheme, so the form's
        // intent resolves to an SMS app.
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        smsto.addDataScheme("smsto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(smsApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(smsApp, smsto);

        SendSpotActivity form = smsForm();
        // 7.0321 x 1000 is 7032.099999999999 in binary floating point.
        ((EditText) form.findViewById(R.id.send_spot_frequency)).setText("7.0321");
        // The expected body uses the spinner text in lower case, so the assertion does not depend
        // on the contents of the mode list.
        String mode = ((android.widget.Spinner) form.findViewById(R.id.send_spot_mode)).getSelectedItem().toString().toLowerCase();
        form.findViewById(R.id.send_spot_button_send).performClick();
        // The start is polled with Device.waitFor rather than read straight after the click.
        Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals("smsto:+447700900123", started.getDataString());
        // Each placeholder is filled in order. For 7.0321 MHz, both kHz placeholders must read
        // 7032.1, so the floating-point error is rounded away. The body ends with a fixed
        // signature.
        assertEquals("SM " + Device.USER + " " + Device.PASSWORD + " YO9ABC YO/MM-001 7.0321 7032.1 7032.1 " + mode
                + " QRV [SOTA Spotter]", started.getStringExtra("sms_body"));
        // Once the text has been handed off, the form must finish.
        Device.waitFor(form::isFinishing);
    }

    /**
     * Depth-first search for a TextView with exactly this text. A hidden match returns false for
     * its branch, and the loop then keeps searching, so the result is true only if some matching
     * view is shown.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void sendViaSmsWithNoGatewayShowsMessageAndStays() throws Exception {
        SendSpotActivity form = smsForm();
        Device.messageGone(form);
        form.findViewById(R.id.send_spot_button_send).performClick();
        ShadowLooper.idleMainLooper();
        // Without an active gateway, the error must be shown in the form, the form must stay open,
        // and no activity may be started.
        assertTrue(shows(form.getWindow().getDecorView(),
                app.getString(R.string.send_spot_via_sms_error_no_gateway_selected)));
        assertFalse(form.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
