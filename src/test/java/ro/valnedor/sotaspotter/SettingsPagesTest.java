/*
 * Drives the settings screen and the help, about, terms and privacy pages through Robolectric,
 * tapping rows and menu items as a user would. Each test checks what lands in the default shared
 * preferences, which activity is started next, and what that activity then shows. Most tests open
 * settings from the main screen's options menu. Started activities are followed by rebuilding the
 * target class from the exact intent that was captured. Helpers idle the main looper before
 * reading views, so the preference list and its dialogs are bound before they are inspected.
 */
package ro.valnedor.sotaspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.filters.FiltersActivity;
import ro.valnedor.sotaspotter.notifications.Notification;
import ro.valnedor.sotaspotter.notifications.NotificationsActivity;
import ro.valnedor.sotaspotter.provider.SpotsFeedContract;
import ro.valnedor.sotaspotter.smsgateways.GatewaysActivity;
import ro.valnedor.sotaspotter.summits.Summit;
import ro.valnedor.sotaspotter.summits.SummitDetailsActivity;
import ro.valnedor.sotaspotter.summits.SummitUtils;

/** J27 settings, J28 help pages, J29 about, J30 privacy policy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class SettingsPagesTest {
    private Application app;
    /**
     * Default shared preferences of the application; the tests read back from this store what a
     * tap on the settings screen saved.
     */
    private SharedPreferences prefs;

    @Before
    public void pastFirstRun() throws Exception {
        // Called before the application and preferences are fetched, so both reflect the state
        // Device.newProcess leaves for each test.
        Device.newProcess();
        app = RuntimeEnvironment.getApplication();
        Device.pastFirstRun(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Pops the next activity start recorded on from's shadow and fails unless it targets cls. It
     * then builds and sets up cls with that same intent, so extras carry over. Each call consumes
     * one recorded start, so calls must follow the order in which the starts happened. If nothing
     * was started, the null intent makes getComponent throw.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Simulates choosing an options-menu item without a real action bar: the activity's menu is
     * built into a RoboMenu, and the item found by id is handed to onOptionsItemSelected.
     */
    private static void menu(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    private static SettingsActivity openSettings(MainActivity main) {
        // Settings is reached only through the main menu, so the returned activity is built from
        // the intent that main actually issued.
        menu(main, R.id.menu_action_settings);
        return next(main, SettingsActivity.class);
    }

    /** The preference's row on the screen, as the user sees and taps it. */
    private static View row(SettingsActivity settings, String key) {
        // Lets the fragment commit and the RecyclerView lay out before view holders are looked up;
        // idling for 100 ms also runs messages posted with short delays.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        RecyclerView list = fragment.getListView();
        // Maps the key to its adapter position and then to the bound row. The 3000dp-tall window
        // from @Config lays out every row, so findViewHolderForAdapterPosition does not return
        // null for entries far down the list.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static CharSequence summary(SettingsActivity settings, String key) {
        // Reads the standard summary view inside the row, so the result is what the preference
        // currently displays, not the stored value.
        return ((TextView) row(settings, key).findViewById(android.R.id.summary)).getText();
    }

    /** Taps a list setting and picks the entry at index. */
    private static void pick(SettingsActivity settings, String key, int index) {
        // The click opens the list dialog, and idling lets it show before getLatestDialog picks it
        // up. index is passed as both position and id. The second idle lets the choice be saved
        // and the dialog dismissed before callers assert.
        row(settings, key).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    private static int colorPrimary(Activity activity) {
        // Resolves colorPrimary from the activity's current theme, which shows the theme the
        // activity was created with; the value is 0 if the attribute is absent.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    @Test
    public void themeAndFontSizeRestartTheAppIntoThem() {
        // Starts in the light theme. Picking entry 2 of the theme list must store Dark, update the
        // summary and relaunch MainActivity with CLEAR_TOP, and the relaunched activity must
        // resolve the dark colorPrimary.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getColor(R.color.light_primary), colorPrimary(main));
        SettingsActivity settings = openSettings(main);

        pick(settings, "list_preference_theme", 2);
        assertEquals("Dark", prefs.getString("list_preference_theme", ""));
        assertEquals("Dark", summary(settings, "list_preference_theme").toString());
        // The restart is read from the settings activity's shadow, not main's, so the relaunch
        // must be issued by the settings screen itself.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, restart.getAction());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(app.getColor(R.color.dark_primary), colorPrimary(restarted));

        pick(settings, "list_preference_font_size", 2);
        restart = shadowOf(settings).getNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TypedArray a = restarted.getTheme().obtainStyledAttributes(new int[] {android.R.attr.textSize});
        // textSize resolves in pixels, so entry 2 is expected to be 18sp converted with
        // scaledDensity; for example, at scaledDensity 1.5 the value must be 27.0, within 0.01.
        assertEquals(18 * app.getResources().getDisplayMetrics().scaledDensity, a.getDimension(0, 0), 0.01);
        a.recycle();
        // The Dark choice made earlier must survive the font-size restart.
        assertEquals(app.getColor(R.color.dark_primary), colorPrimary(restarted));
    }

    @Test
    public void backgroundSyncSubscribesAndUnsubscribesThePushTopic() {
        // The subscribed-topic set is static, so it is cleared first and the assertions see only
        // subscriptions made during this test.
        FirebaseMessaging.getSubscribedTopics().clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = openSettings(main);
        // Opening settings with background sync at its default must already leave the topic
        // subscribed.
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains("sota_spots_2"));

        // Each tap toggles the checkbox: the first turns sync off and must drop the subscription,
        // and the second turns it back on and must add it again.
        row(settings, "checkbox_background_sync").performClick();
        assertFalse(prefs.getBoolean("checkbox_background_sync", true));
        assertFalse(FirebaseMessaging.getSubscribedTopics().contains("sota_spots_2"));
        row(settings, "checkbox_background_sync").performClick();
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains("sota_spots_2"));
    }

    @Test
    public void spotAgesColourTheSpotsTab() {
        // Timestamps are written without a zone suffix, so the formatter is pinned to UTC, and to
        // Locale.US for ASCII digits, to match the stored feed format.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues spot = new ContentValues();
        spot.put("id", "1");
        // The spot is 30 minutes old; with the default age settings, its age cell must be orange.
        spot.put("timestamp", format.format(System.currentTimeMillis() - 30 * 60 * 1000));
        spot.put("callsign", Device.USER);
        spot.put("associationcode", "YO");
        spot.put("summitcode", "MM-001");
        spot.put("activatorcallsign", "YO9ABC");
        spot.put("frequency", "7.032");
        spot.put("mode", "cw");
        app.getContentResolver().insert(SpotsFeedContract.Item.CONTENT_URI, spot);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getColor(android.R.color.holo_orange_light), ageColour(main));

        SettingsActivity settings = openSettings(main);
        View latest = row(settings, "list_preference_spots_latest_age");
        SeekBar bar = latest.findViewById(R.id.seekbar);
        // Each DPAD_RIGHT press steps the seekbar once. The loop stops when the stored value, read
        // with 15 as default, reaches 35, or after 60 presses, so it cannot spin forever if the
        // bar stops moving.
        for (int i = 0; i < 60 && prefs.getInt("list_preference_spots_latest_age", 15) < 35; i++)
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // A fresh MainActivity reads the changed age setting, and the same 30-minute-old spot must
        // now be coloured red.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getColor(android.R.color.holo_red_light), ageColour(main));
    }


    @Test
    public void credentialsAreStoredAndThePasswordMasked() {
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        type(settings, "edittext_sotawatch_username", Device.USER);
        EditText password = type(settings, "edittext_sotawatch_password", Device.PASSWORD);
        // The dialog field must use the password variation, so typed characters are masked while
        // editing.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals(Device.USER, prefs.getString("edittext_sotawatch_username", ""));
        assertEquals(Device.PASSWORD, prefs.getString("edittext_sotawatch_password", ""));
        assertEquals(Device.USER, summary(settings, "edittext_sotawatch_username").toString());
        // The password summary shows eight asterisks instead of the stored value, while the
        // username summary shows the plain text.
        assertEquals("********", summary(settings, "edittext_sotawatch_password").toString());
    }

    /** Taps a text setting, types the text and presses OK; returns the dialog's field. */
    private static EditText type(SettingsActivity settings, String key, String text) {
        // Same flow as pick, but for a text preference: the field is found by the standard edit
        // id, and pressing the positive button commits the text. The field is returned so callers
        // can inspect its input type after the dialog closes.
        row(settings, key).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(android.R.id.edit);
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return field;
    }

    @Test
    public void summitsDatabaseAutoUpdateAsksForStorageAndUnchecksWhenRefused() {
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        String key = "checkbox_summits_database_automatic_update";
        // The setting starts checked. The first tap unchecks it without a prompt, and the second
        // checks it again and must trigger a permission request with code 3.
        row(settings, key).performClick();
        assertFalse(prefs.getBoolean(key, true));
        row(settings, key).performClick();
        assertTrue(prefs.getBoolean(key, false));
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        // Reporting every requested permission as denied must revert both the stored value and the
        // visible checkbox to unchecked.
        settings.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean(key, true));
        assertFalse(((CheckBox) row(settings, key).findViewById(android.R.id.checkbox)).isChecked());
    }

    @Test
    public void ringtonePickerStoresTheChosenSound() {
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        row(settings, "notification_ringtone").performClick();
        // The tap must start the system ringtone picker for a result, limited to notification
        // sounds.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        Uri chosen = Settings.System.DEFAULT_NOTIFICATION_URI;
        // Returning a picked URI stores its string form; the same sound must then appear on the
        // notification channel used for spots.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        assertEquals(chosen.toString(), prefs.getString("notification_ringtone", null));
        // The channel id actually used is read back from current_spots_notification_channel_id
        // after posting a spot notification that asks for sound.
        Utils.showSpotNotification(app, "YO9ABC", "YO/MM-001", "7.032 cw",
                EnumSet.of(Notification.NotificationType.NT_SOUND), "spots_notification_channel", 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(chosen, notifications.getNotificationChannel(
                prefs.getString("current_spots_notification_channel_id", "")).getSound());

        row(settings, "notification_ringtone").performClick();
        picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Reopening the picker must preselect the stored sound. A result with no picked URI stores
        // an empty string, not null.
        assertEquals(chosen, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("", prefs.getString("notification_ringtone", null));
    }

    @Test
    public void entriesAndHelpOpenTheirScreens() {
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        row(settings, "preference_filters").performClick();
        assertEquals(FiltersActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        row(settings, "preference_notifications").performClick();
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        row(settings, "preference_summits_database").performClick();
        assertEquals(SummitsDatabaseActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        menu(settings, R.id.menu_action_settings_help);
        assertEquals("file:///android_asset/help/Settings.html", loaded(next(settings, HelpActivity.class), R.id.helpView));
    }

    /**
     * Returns the URL last loaded into the WebView with this id, as recorded by its Robolectric
     * shadow.
     */
    private static String loaded(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void unitsShowSummitAltitude() {
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Entry 1 of the units list is Imperial, so the summit details screen must then show the
        // altitude in feet with an ft suffix.
        pick(settings, "list_preference_units", 1);
        assertEquals("Imperial", summary(settings, "list_preference_units").toString());

        Summit summit = new Summit();
        summit.mSummitCode = "YO/MM-001";
        summit.mSummitName = "Peak";
        summit.mAltitudeMeters = "2544";
        summit.mAltitudeFeet = "8346";
        summit.mLatitude = "45.6";
        summit.mLongitude = "24.6";
        summit.mPoints = "10";
        summit.mBonusPoints = "0";
        summit.mActivationCount = "1";
        summit.mActivationDate = "";
        summit.mActivationCall = "";
        summit.mAssociationName = "Romania";
        summit.mRegionName = "Fagaras";
        // The summit list is static and shared, so it is cleared first; position 0 in the intent
        // extra then refers to the summit added here.
        SummitUtils.mSummits.clear();
        SummitUtils.mSummits.add(summit);
        SummitDetailsActivity details = Robolectric.buildActivity(SummitDetailsActivity.class,
                new Intent(app, SummitDetailsActivity.class).putExtra("position", 0)).setup().get();
        assertEquals("8346 ft", text(details, R.id.summit_details_altitude_value));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void defaultFilterOffDropsSpotsThatMatchNoFilter() throws Exception {
        // One spot is posted before the sync. With the default filter switched off and no filters
        // set up in this test, the sync must store no spots.
        Device.server().postSpot(FeedTest.spot("YO9ABC", "YO/MM-001", "7.032", "cw"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = openSettings(main);
        row(settings, "switch_default_filter").performClick();
        assertFalse(prefs.getBoolean("switch_default_filter", true));
        Device.runRequestedSync(main);
        Cursor spots = app.getContentResolver().query(SpotsFeedContract.Item.CONTENT_URI, null, null, null, null);
        assertEquals(0, spots.getCount());
        spots.close();
    }

    @Test
    public void mainHelpAndEachScreensHelpOpenTheirPages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main, R.id.menu_action_help);
        String url = loaded(next(main, HelpActivity.class), R.id.helpView);
        assertEquals("file:///android_asset/help/SOTA Spotter Help.html", url);
        // Opening the asset throws if the page is missing, so this checks that the file exists,
        // not just that the URL was built.
        app.getAssets().open(url.substring("file:///android_asset/".length())).close();

        // The three arrays are parallel: screens[i] is opened, its help item items[i] is chosen,
        // and the loaded page must be pages[i].html.
        @SuppressWarnings("unchecked") Class<? extends Activity>[] screens = new Class[] {FiltersActivity.class, NotificationsActivity.class, GatewaysActivity.class,
                FindSummitsNearbyActivity.class, FindSummitsByAssociationActivity.class};
        int[] items = {R.id.menu_action_filters_help, R.id.menu_action_notifications_help,
                R.id.menu_action_smsgateways_help, R.id.menu_action_find_summits_nearby_help,
                R.id.menu_action_find_summits_by_association_help};
        String[] pages = {"Filters", "Notifications", "SMSgateways", "Findsummitsnearby", "Findsummitsbyassociation"};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = Robolectric.buildActivity(screens[i]).setup().get();
            menu(screen, items[i]);
            url = loaded(next(screen, HelpActivity.class), R.id.helpView);
            assertEquals("file:///android_asset/help/" + pages[i] + ".html", url);
            app.getAssets().open("help/" + pages[i] + ".html").close();
        }
    }

    @Test
    public void aboutShowsVersionLinksTermsAndPrivacyPolicy() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main, R.id.menu_action_about);
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals("SOTA Spotter 2.4.557", text(about, R.id.about_app_name_and_version));
        // getUrls returns the URL spans in the text, so at least one span means the link and the
        // disclaimer are clickable.
        assertTrue(((TextView) about.findViewById(R.id.about_url)).getUrls().length > 0);
        assertTrue(((TextView) about.findViewById(R.id.about_disclaimer)).getUrls().length > 0);

        clickText(about, R.string.layout_b_about_terms_and_conditions);
        TermsAndConditionsActivity terms = next(about, TermsAndConditionsActivity.class);
        assertEquals("file:///android_asset/TermsAndConditions.html", loaded(terms, R.id.terms_and_conditions_view));
        // When opened from About, the terms page is read-only: its accept button and its timer
        // must not be visible.
        assertTrue(terms.findViewById(R.id.terms_and_conditions_accept).getVisibility() != View.VISIBLE);
        assertTrue(terms.findViewById(R.id.terms_and_conditions_timer).getVisibility() != View.VISIBLE);

        clickText(about, R.string.layout_b_about_privacy_policy);
        String url = loaded(next(about, PrivacyPolicyActivity.class), R.id.privacy_policy_view);
        assertEquals(about.getString(R.string.about_privacy_policy_url), url);
        // The privacy policy URL comes from a string resource and must point into the app's
        // assets, since the file is opened from there.
        app.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    /**
     * Finds views under the decor view whose text matches the string resource and clicks the first
     * match; get(0) throws when nothing matches.
     */
    private static void clickText(Activity activity, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Finds the spot-list fragment among main's fragments, takes its first visible row and returns
     * the solid colour behind the age cell. Fails if the row is missing or no such fragment
     * exists, and the cast needs the background to be a ColorDrawable.
     */
    private static int ageColour(MainActivity main) {
        ShadowLooper.idleMainLooper();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SpotListFragment) {
                ListView list = ((SpotListFragment) f).getListView();
                View row = list.getChildAt(0);
                assertNotNull(row);
                return ((ColorDrawable) row.findViewById(R.id.layout_a_spots_row_age).getBackground()).getColor();
            }
        throw new AssertionError("no Spots tab");
    }
}
