/*
 * Robolectric tests of the summits database and the screens that read it: the database check and
 * update, the finders by association and nearby, the map, summit details and the spot form's
 * summit lookup. The DownloadService shadow leaves each enqueued download pending with an unknown
 * size. completeDownload then plays the download service: it fetches the request's URI itself and
 * marks the request successful, so the app's own import runs on real data. Tests that only need
 * data call importServerSummits, which feeds the server's CSV straight into rebuildFromCsv. Tests
 * that change the "sota.downloads.url" system property restore it in a finally block so later
 * tests use Device.server() again.
 */
package ro.valnedor.sotaspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;
import ro.valnedor.sotaspotter.net.SummitsDatabaseDownloader;
import ro.valnedor.sotaspotter.summits.SummitDetailsActivity;
import standin.SotaServer;

/** J13, J16-J21: the summits database, its update, the finders, the map and the summit details. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SummitsTest.DownloadService.class, SyncStateShadow.class})
public class SummitsTest {

    /** The download service's part at enqueue: a new download is pending, its size not yet known. */
    @Implements(DownloadManager.class)
    public static class DownloadService extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // A fresh request starts pending with size -1; pendingDownload finds requests by this
            // status, and the app sees an unknown size until completeDownload fills it in.
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            shadowOf(request).setTotalSize(-1);
            return super.enqueue(request);
        }

        /** Answers with every column the app reads, in the types it reads them. */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Rebuilds the shadow's rows with a fixed column order, so pendingDownload can read
            // the id at index 0 and the status at index 1; the reason column is always 0.
            MatrixCursor out = new MatrixCursor(new String[] {"_id", "status", "reason", "local_uri", "total_size",
                    "bytes_so_far"});
            // The shadow's cursor is closed here, and the copied rows live on in out.
            try (Cursor in = super.query(query)) {
                while (in.moveToNext())
                    out.addRow(new Object[] {in.getLong(in.getColumnIndex("_id")),
                            in.getInt(in.getColumnIndex("status")), 0, in.getString(in.getColumnIndex("local_uri")),
                            in.getLong(in.getColumnIndex("total_size")),
                            in.getLong(in.getColumnIndex("bytes_so_far"))});
            }
            return out;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        Device.newProcess();
        Device.pastFirstRun(app);
    }

    private DownloadManager dm() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The id of the pending download, or -1. */
    private long pendingDownload() {
        // Returns the first pending request found, so the tests assume at most one download is
        // waiting at a time.
        try (Cursor c = dm().query(new DownloadManager.Query())) {
            while (c.moveToNext())
                if (c.getInt(1) == DownloadManager.STATUS_PENDING) return c.getLong(0);
        }
        return -1;
    }

    private static void fetch(String url, File file) throws Exception {
        // Creates the destination's folders first; REPLACE_EXISTING lets a redownload overwrite an
        // earlier file.
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The download service's part: fetches the pending request's URI into its destination, reports it done. */
    private void completeDownload() throws Exception {
        // Waits until the app has enqueued its request, so the lookup below finds an id rather
        // than -1.
        Device.waitFor(() -> pendingDownload() >= 0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm()).getRequest(pendingDownload()));
        File file = new File(request.getDestination().getPath());
        fetch(request.getUri().toString(), file);
        // Total size and bytes so far both equal the file length, so the app's progress reads
        // 100%; the status is set last so the sizes are already there when the app sees success.
        request.setTotalSize(file.length());
        request.setBytesSoFar(file.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private int summitRows() {
        // Counts rows through the app's own helper, so 0 means the import left no summits.
        try (Cursor c = SotaDatabaseHelper.getHelper(app).query(app, new String[] {"_id"}, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static String text(Activity a, int... ids) {
        StringBuilder text = new StringBuilder();
        // Joins the texts with one space between them, for example "YO", "MM" and "001" give "YO
        // MM 001"; an empty first text adds no space before the second.
        for (int id : ids) text.append(text.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText());
        return text.toString();
    }

    private String status(Activity a) {
        return text(a, R.id.summits_database_check_status);
    }

    private ActivityController<SummitsDatabaseActivity> openDatabaseScreen(Intent intent) throws Exception {
        // Storage permissions are granted before setup, so the screen does not stop to ask for
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SummitsDatabaseActivity> controller =
                Robolectric.buildActivity(SummitsDatabaseActivity.class, intent).setup();
        SummitsDatabaseActivity screen = controller.get();
        // The check is finished once the update button becomes visible, and the tests read the
        // status only after that.
        Device.waitFor(() -> screen.findViewById(R.id.summits_database_update).getVisibility() == View.VISIBLE);
        return controller;
    }

    /** sota.db rebuilt by the app's import from the stand-in server's CSV, as an update leaves it. */
    private void importServerSummits() throws Exception {
        // The CSV goes into the app's external files folder, and its line count is passed to
        // rebuildFromCsv as the row total.
        File csv = new File(app.getExternalFilesDir(null), "summits.csv");
        fetch(Device.server().url() + "/SOTA-Spotter/summits.csv", csv);
        assertEquals(SotaDatabaseHelper.SotaDbUpdateError.ERROR_SUCCESS, SotaDatabaseHelper.getHelper(app)
                .rebuildFromCsv(app, Uri.fromFile(csv).toString(), Files.readAllLines(csv.toPath()).size(), null));
    }

    /** The device's location service: a fix from the provider the app asked for. */
    private static void fix(Activity activity, double latitude, double longitude) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The fix carries the provider name that getBestProvider reports for an empty Criteria,
        // which is what an app asking the same way would listen to.
        Location location = new Location(manager.getBestProvider(new Criteria(), false));
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(manager).simulateLocation(location);
        // Runs the location callbacks queued on the main looper before the caller reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent menu(AppCompatActivity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        // The menu is inflated into a RoboMenu and one item is selected; the result is the intent
        // that selection started, or null if it started none.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String markers(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Titles are listed in marker order, so the first entry is the first marker added.
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles.toString();
    }

    private GoogleMap openMap(Intent intent) {
        SummitsMapActivity map = Robolectric.buildActivity(SummitsMapActivity.class, intent).setup().get();
        // Idles the main looper so the map's setup and markers are done before the map is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static String row(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row view for the position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void findByAssociation() throws Exception {
        importServerSummits();
        FindSummitsActivity chooser = Robolectric.buildActivity(FindSummitsActivity.class).setup().get();
        // The second child of the content's first view is the button that opens the association
        // finder.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(1).performClick();
        FindSummitsByAssociationActivity screen = Robolectric.buildActivity(FindSummitsByAssociationActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();

        // Tapping the region area before choosing an association must show the selection error
        // toast.
        screen.findViewById(R.id.view_transparent_region).performClick();
        assertEquals(app.getString(R.string.find_summits_by_association_region_select_error), ((TextView)
                ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());

        Spinner associations = screen.findViewById(R.id.spinner_find_summits_by_association);
        Spinner regions = screen.findViewById(R.id.spinner_find_summits_by_region);
        ListView list = screen.findViewById(R.id.find_summit_by_association_summits_list);
        // Each spinner loads in the background: choosing association 1 loads its 2 regions, and
        // choosing region 1 loads its 3 summits.
        Device.waitFor(() -> associations.getAdapter() != null && associations.getAdapter().getCount() == 2);
        assertEquals("[HB] Switzerland", associations.getAdapter().getItem(0));
        associations.setSelection(1);
        Device.waitFor(() -> regions.getAdapter() != null && regions.getAdapter().getCount() == 2);
        assertEquals("[EC] Carpatii Orientali", regions.getAdapter().getItem(0));
        regions.setSelection(1);
        Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("[YO/MM-001] Varful Farcaul Mic 1812 m",
                row(list, 0, R.id.find_summit_by_association_summits_list_summit_reference) + " "
                + row(list, 0, R.id.find_summit_by_association_summits_list_summit_altitude));

        // Position 0 is YO/MM-001; the details screen is built from the intent the click sent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        SummitDetailsActivity summit = Robolectric.buildActivity(SummitDetailsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // Lets the details and the map marker fill before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("YO/MM-001 Varful Farcaul Mic Romania Maramures 1812 m 10 points +3 bonus 14 23/09/2023 by YO5TXR "
                + "47.7663° N, 24.4121° E KN27ES", text(summit, R.id.summit_details_summit_code_value,
                R.id.summit_details_summit_name_value, R.id.summit_details_association_value,
                R.id.summit_details_region_value, R.id.summit_details_altitude_value,
                R.id.summit_details_points_value, R.id.summit_details_bonus_points_value,
                R.id.summit_details_activation_count_value, R.id.summit_details_last_activation_value,
                R.id.summit_details_coordinates_value, R.id.summit_details_maidenhead_locator_value));
        MapView mapView = summit.findViewById(R.id.summit_map_view);
        assertEquals("[YO/MM-001 Varful Farcaul Mic]", markers(mapView.getMap()));

        GoogleMap map = openMap(menu(screen, R.id.menu_action_find_summits_by_association_view_on_map));
        // The map shows the current location first and then every summit of the region, 1 + 3
        // markers.
        assertEquals("[Current location, YO/MM-001 Varful Farcaul Mic, YO/MM-002 Varful Gutai Nord, "
                + "YO/MM-003 Dealul Ignis Sud]", markers(map));

        assertEquals("file:///android_asset/help/Findsummitsbyassociation.html",
                menu(screen, R.id.menu_action_find_summits_by_association_help).getStringExtra("url"));
    }

    /** The associations finish loading while the screen is stopped: they are there on return. */
    @Test
    public void associationsLoadedWhileAwayShowOnReturn() throws Exception {
        importServerSummits();
        // A one-element array lets the anonymous receiver set a flag that the wait lambda below
        // can read.
        boolean[] loaded = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                loaded[0] = true;
            }
        }, new IntentFilter("ro.valnedor.sotaspotter.associations.loaded"));
        ActivityController<FindSummitsByAssociationActivity> controller;
        // The load waits for the database, held here until the user has left the screen.
        synchronized (SotaDatabaseHelper.getHelper(app)) {
            controller = Robolectric.buildActivity(FindSummitsByAssociationActivity.class).setup().pause().stop();
        }
        Device.waitFor(() -> loaded[0]);
        // The receiver fired while the screen was stopped, and the spinner must still show both
        // associations after restart.
        controller.restart().resume();
        assertEquals(2, ((Spinner) controller.get().findViewById(R.id.spinner_find_summits_by_association)).getCount());
    }

    private static boolean shows(View view, String text) {
        // Searches the whole view tree depth-first for a TextView whose text matches exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** The permission dialog comes first, over the disclaimer: the device's part answers it. */
    private FindSummitsNearbyActivity openNearby(boolean grant, boolean accept) {
        FindSummitsNearbyActivity screen = Robolectric.buildActivity(FindSummitsNearbyActivity.class).setup().get();
        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        // The permission is granted before the result callback, so the activity finds it granted
        // if it checks again.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the permission answer directly to the activity, with the result array matching
        // the grant flag.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        disclaimer.getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the dialog click before the caller checks whether the screen is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void findNearby() throws Exception {
        importServerSummits();
        FindSummitsNearbyActivity screen = openNearby(true, true);
        assertFalse(screen.isFinishing());
        // From this fix the two summits lie 1.1 km NE and 44.6 km W, and the list keeps them in
        // that order.
        fix(screen, 47.76, 24.40);
        ListView list = screen.findViewById(R.id.find_summit_nearby_summits_list);
        Device.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        int reference = R.id.find_summit_nearby_summits_list_summit_reference;
        int distance = R.id.find_summit_nearby_summits_list_summit_distance_bearing;
        assertEquals("[YO/MM-001] Varful Farcaul Mic 1.1 km NE, [YO/MM-002] Varful Gutai Nord 44.6 km W",
                row(list, 0, reference) + " " + row(list, 0, distance) + ", "
                + row(list, 1, reference) + " " + row(list, 1, distance));

        // Position 1 is the second row, so the details must show YO/MM-002.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        SummitDetailsActivity summit = Robolectric.buildActivity(SummitDetailsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("YO/MM-002", text(summit, R.id.summit_details_summit_code_value));

        GoogleMap map = openMap(menu(screen, R.id.menu_action_find_summits_nearby_view_on_map));
        assertEquals("[Current location, YO/MM-001 Varful Farcaul Mic, YO/MM-002 Varful Gutai Nord]", markers(map));
        // The first marker is the current location, placed at the simulated fix's latitude.
        assertEquals(47.76, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("file:///android_asset/help/Findsummitsnearby.html",
                menu(screen, R.id.menu_action_find_summits_nearby_help).getStringExtra("url"));
    }

    @Test
    public void nearbyClosesOnRefusedDisclaimerOrPermission() {
        // Refusing the disclaimer closes the screen, and the default true means the preference
        // must be stored as false.
        assertTrue(openNearby(true, false).isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("location_disclaimer_accepted", true));
        // With the disclaimer accepted but the permission denied, the screen still closes.
        assertTrue(openNearby(false, true).isFinishing());
    }

    @Test
    public void summitDetailsFromSpotRowInImperialUnits() throws Exception {
        importServerSummits();
        // Automatic update is turned off so the sync below fetches spots without also starting a
        // summits download.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("list_preference_units", "Imperial")
                .putBoolean("checkbox_summits_database_automatic_update", false).apply();
        Device.server().postSpot(FeedTest.spot("YO5TXR", "YO/MM-001", "14.285", "ssb"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.runRequestedSync(main);
        ListView spots = main.findViewById(android.R.id.list);
        Device.waitFor(() -> spots.getChildCount() > 0);
        spots.performItemClick(spots.getChildAt(0), 0, spots.getItemIdAtPosition(0));
        Device.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<SummitDetailsActivity> details = Robolectric.buildActivity(SummitDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        SummitDetailsActivity summit = details.get();
        // 1812 m in Imperial units is 1812 / 0.3048 = 5944.9 ft, shown as 5945 ft.
        assertEquals("YO/MM-001 5945 ft",
                text(summit, R.id.summit_details_summit_code_value, R.id.summit_details_altitude_value));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        summit.findViewById(R.id.summit_details_show_my_location).performClick();
        // Same longitude as YO/MM-001 and 0.027° further south, about 3.0 km, so the summit lies
        // due north at about 1.9 mi, 0°.
        fix(summit, 47.7393, 24.4121);
        assertEquals("1.9 mi N (0°)",
                text(summit, R.id.summit_details_distance_value, R.id.summit_details_bearing_value));
        // Two markers: the summit and the user's location.
        assertEquals(2, ((MapView) summit.findViewById(R.id.summit_map_view)).getMap().getMarkers().size());
        LocationManager gps = (LocationManager) summit.getSystemService(Context.LOCATION_SERVICE);
        // Pausing must remove every location listener, and resuming must register one again.
        details.pause();
        assertTrue(shadowOf(gps).getRequestLocationUpdateListeners().isEmpty());
        details.resume();
        assertFalse(shadowOf(gps).getRequestLocationUpdateListeners().isEmpty());

        summit.findViewById(R.id.summit_details_new_spot).performClick();
        SendSpotActivity spotForm = Robolectric.buildActivity(SendSpotActivity.class,
                shadowOf(summit).getNextStartedActivity()).setup().get();
        // The reference YO/MM-001 is split into association, region and number on the new spot
        // form.
        assertEquals("YO MM 001",
                text(spotForm, R.id.send_spot_association, R.id.send_spot_region, R.id.send_spot_summit));
        summit.findViewById(R.id.summit_details_new_alert).performClick();
        SendAlertActivity alertForm = Robolectric.buildActivity(SendAlertActivity.class,
                shadowOf(summit).getNextStartedActivity()).setup().get();
        assertEquals("YO MM 001",
                text(alertForm, R.id.send_alert_association, R.id.send_alert_region, R.id.send_alert_summit));
    }

    @Test
    public void spotFormLocationFillsSummitWithin100m() throws Exception {
        importServerSummits();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SendSpotActivity form = Robolectric.buildActivity(SendSpotActivity.class).setup().get();
        View locate = form.findViewById(R.id.send_spot_get_summit_ref_button);
        locate.performClick();
        // 0.0004° south of YO/MM-001 is about 44 m, within 100 m, so the form fills in the summit.
        fix(form, 47.7667, 24.4121);
        Device.waitFor(() -> text(form, R.id.send_spot_summit).equals("001"));
        assertEquals("YO MM", text(form, R.id.send_spot_association, R.id.send_spot_region));
        Device.messageGone(form);

        ((TextView) form.findViewById(R.id.send_spot_summit)).setText("");
        locate.performClick();
        // 0.0037° south is about 411 m, beyond 100 m, so the too-far message must appear.
        fix(form, 47.7700, 24.4121);
        Device.waitFor(() -> shows(form.getWindow().getDecorView(), app.getString(R.string.send_spot_too_far_from_summit)));
        assertEquals("", text(form, R.id.send_spot_summit));
    }

    @Test
    public void databaseScreenUpdatesAndRedownloads() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("preference_summits_database").performClick();
        List<String> regions = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Keeps each region from the progress broadcasts once, in the order first seen.
                if (!regions.contains(i.getStringExtra("region"))) regions.add(i.getStringExtra("region"));
            }
        }, new IntentFilter("ro.valnedor.sotaspotter.summitsdb.update.progress.step"));

        ActivityController<SummitsDatabaseActivity> controller =
                openDatabaseScreen(shadowOf(settings).getNextStartedActivity());
        SummitsDatabaseActivity screen = controller.get();
        assertEquals(app.getString(R.string.summits_db_status_new_version_available), status(screen));
        assertEquals("Available database: 20241101", text(screen, R.id.summits_database_check_status_details));
        Button button = screen.findViewById(R.id.summits_database_update);
        assertEquals(app.getString(R.string.update), button.getText().toString());
        button.performClick();
        completeDownload();
        String complete = app.getString(R.string.summits_db_status_update_complete);
        Device.waitFor(() -> status(screen).equals(complete));
        assertEquals("100%", text(screen, R.id.summits_database_update_status));
        assertEquals("[YO/MM, YO/EC, HB/BE]", regions.toString());
        assertEquals(8, summitRows());
        // 12 is the version value the update stores, read back through the same preference key.
        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(app).getInt("summits_db_version", 0));

        // Pausing and resuming runs the check again, which must now report the installed database
        // as current.
        controller.pause().resume();
        Device.waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.summits_db_status_current), status(screen));
        assertEquals("Installed database: 20241101", text(screen, R.id.summits_database_check_status_details));
        assertEquals(app.getString(R.string.redownload), button.getText().toString());
        button.performClick();
        completeDownload();
        Device.waitFor(() -> status(screen).equals(complete));
        // Redownloading gives 8 rows again, so the import replaces the summits rather than adding
        // to them.
        assertEquals(8, summitRows());
    }

    @Test
    public void backDuringUpdateAsksToCancel() throws Exception {
        ActivityController<SummitsDatabaseActivity> controller =
                openDatabaseScreen(new Intent(app, SummitsDatabaseActivity.class));
        SummitsDatabaseActivity screen = controller.get();
        screen.findViewById(R.id.summits_database_update).performClick();
        Device.waitFor(() -> pendingDownload() >= 0);
        // Back while a download is pending must ask to cancel instead of closing at once.
        screen.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        controller.pause();
        // After the confirmed cancel and pause, the download request must be removed and nothing
        // imported.
        Device.waitFor(() -> shadowOf(dm()).getRequestCount() == 0);
        assertEquals(0, summitRows());
    }

    /** No downloads host: the check closes its dialog; a tap on update shows the failure; back leaves both. */
    @Test
    public void unreachableListFailsTheCheckAndTheUpdate() throws Exception {
        SummitsDatabaseActivity screen = openDatabaseScreen(new Intent(app, SummitsDatabaseActivity.class)).get();
        // The downloads URL is pointed at an address where the update cannot fetch anything.
        System.setProperty("sota.downloads.url", "http://127.0.0.1:1");
        try {
            screen.findViewById(R.id.summits_database_update).performClick();
            Device.waitFor(() -> status(screen).equals(app.getString(R.string.summits_db_status_update_failed)));
            // After the failure the keep-screen-on flag must be cleared; the bitwise AND is 0 only
            // when that flag is off.
            assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // After a failed update, back closes the screen without asking to cancel.
            screen.onBackPressed();
            assertTrue(screen.isFinishing());

            SummitsDatabaseActivity checking = Robolectric.buildActivity(SummitsDatabaseActivity.class).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A screen opened while the URL is unreachable must close its check dialog on its own.
            Device.waitFor(() -> !dialog.isShowing());
            checking.onBackPressed();
            assertTrue(checking.isFinishing());
        } finally {
            // Restored in finally so later tests reach Device.server() even when an assertion
            // fails.
            System.setProperty("sota.downloads.url", Device.server().url());
        }
    }

    @Test
    public void secondTapOnUpdateStartsNoSecondDownload() throws Exception {
        SummitsDatabaseActivity screen = openDatabaseScreen(new Intent(app, SummitsDatabaseActivity.class)).get();
        View button = screen.findViewById(R.id.summits_database_update);
        button.performClick();
        Device.waitFor(() -> pendingDownload() >= 0);
        long first = pendingDownload();
        button.performClick();
        completeDownload();
        Device.waitFor(() -> status(screen).equals(app.getString(R.string.summits_db_status_update_complete)));
        // The first request must still be there, so the second tap did not replace it.
        assertNotNull(shadowOf(dm()).getRequest(first));
    }

    /** Progress stays at 0 before initialize and while the size is unknown (-1) or 0. */
    @Test
    public void downloadProgressBeforeTheSizeIsKnown() {
        // A singleton is used, so its state is shared with any other use in the same process.
        SummitsDatabaseDownloader downloader = SummitsDatabaseDownloader.INSTANCE;
        assertEquals(0, downloader.getProgress());
        downloader.initialize(app);
        downloader.start(Device.server().url() + "/SOTA-Spotter/summits.csv", "summits.csv");
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm()).getRequest(pendingDownload()));
        // With the total still -1, 4096 bytes so far must still give 0.
        request.setBytesSoFar(4096);
        assertEquals(0, downloader.getProgress());
        // A total of 0 must also give progress 0.
        request.setTotalSize(0);
        request.setBytesSoFar(0);
        assertEquals(0, downloader.getProgress());
    }

    /** A stand-in server whose CSV starts with a column header line, which the import refuses. */
    @Test
    public void csvWithHeaderLineFailsTheUpdate() throws Exception {
        File data = Files.createTempDirectory("summits").toFile();
        List<String> csv = Files.readAllLines(new File("stubs/standin/data/summits.csv").toPath());
        // The header line is prepended to the same data the other tests import.
        csv.add(0, "SummitCode,AssociationName,RegionName,SummitName");
        Files.write(new File(data, "summits.csv").toPath(), csv);
        Files.copy(new File("stubs/standin/data/summitsdb.properties").toPath(),
                new File(data, "summitsdb.properties").toPath());
        // A separate server is started on this data with the same credentials as Device, so only
        // the CSV differs.
        SotaServer server = new SotaServer(0, Device.USER, Device.PASSWORD, data).start();
        System.setProperty("sota.downloads.url", server.url());
        try {
            SummitsDatabaseActivity screen = openDatabaseScreen(new Intent(app, SummitsDatabaseActivity.class)).get();
            screen.findViewById(R.id.summits_database_update).performClick();
            completeDownload();
            Device.waitFor(() -> status(screen).equals(app.getString(R.string.summits_db_status_update_failed)));
            // The failure details must quote the refused header line.
            assertTrue(text(screen, R.id.summits_database_check_status_details).contains("SummitCode,AssociationName"));
            // The update button stays visible, so the user can try again.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.summits_database_update).getVisibility());
            assertEquals(0, summitRows());
        } finally {
            System.setProperty("sota.downloads.url", Device.server().url());
            server.stop();
        }
    }

    @Test
    public void syncUpdatesDatabaseWithAutomaticUpdateOn() throws Exception {
        String setting = "checkbox_summits_database_automatic_update";
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(setting, false).apply();
        Device.runRequestedSync(app);
        // With automatic update off, the sync must enqueue no download.
        assertEquals(-1, pendingDownload());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(setting, true).apply();
        Device.runRequestedSync(app);
        completeDownload();
        // Waits for the stored version, which the import writes once the download completes.
        Device.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getInt("summits_db_version", 0) == 12);
        assertEquals(8, summitRows());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = app.getString(R.string.notification_summits_database_updated);
        // A notification with the database-updated text must have been posted after the background
        // update.
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> text.equals(String.valueOf(n.extras.getCharSequence("android.text")))));
    }
}
