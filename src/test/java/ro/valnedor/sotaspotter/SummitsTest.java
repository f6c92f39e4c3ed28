package ro.valnedor.sotaspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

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
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;
import ro.valnedor.sotaspotter.net.SummitsDatabaseDownloader;
import ro.valnedor.sotaspotter.summits.SummitUtils;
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
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            shadowOf(request).setTotalSize(-1);
            return super.enqueue(request);
        }

        /** Answers with every column the app reads, in the types it reads them. */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            String[] columns = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                    DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
            MatrixCursor out = new MatrixCursor(columns);
            try (Cursor in = super.query(query)) {
                while (in.moveToNext())
                    out.addRow(new Object[] {in.getLong(in.getColumnIndex(columns[0])), in.getInt(in.getColumnIndex(columns[1])),
                            0, in.getString(in.getColumnIndex(columns[3])), in.getLong(in.getColumnIndex(columns[4])),
                            in.getLong(in.getColumnIndex(columns[5]))});
            }
            return out;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test is a new start of the app's process: its static state begins empty. */
    @Before
    public void newProcess() throws Exception {
        Device.server();
        Device.pastFirstRun(app);
        for (Class<?> c : new Class<?>[] {SotaDatabaseHelper.class, FindSummitsByAssociationActivity.class,
                FindSummitsNearbyActivity.class, SendSpotActivity.class, SpotListFragment.class,
                AlertListFragment.class})
            for (Field f : c.getDeclaredFields())
                if (f.getType() == SotaDatabaseHelper.class && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        for (String name : new String[] {"dm", "downloadId"}) {
            Field f = SummitsDatabaseDownloader.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(SummitsDatabaseDownloader.INSTANCE, name.equals("dm") ? null : -1L);
        }
        SummitUtils.mSummits.clear();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DownloadManager downloads() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The id of the download that is pending, or -1. */
    private long pendingDownload() {
        try (Cursor c = downloads().query(new DownloadManager.Query())) {
            while (c.moveToNext())
                if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_PENDING)
                    return c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        return -1;
    }

    /** The download service's part: fetches the pending request's URI into its destination, reports it done. */
    private void completeDownload() throws Exception {
        waitFor(() -> pendingDownload() >= 0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads()).getRequest(pendingDownload()));
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setTotalSize(file.length());
        request.setBytesSoFar(file.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private int summitRows(String selection, String... args) {
        try (Cursor c = SotaDatabaseHelper.getHelper(app).query(app, new String[] {"_id", "AssociationName"},
                selection, args.length == 0 ? null : args, null, null)) {
            return c.getCount();
        }
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ActivityController<SummitsDatabaseActivity> openDatabaseScreen(Intent intent) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SummitsDatabaseActivity> controller =
                Robolectric.buildActivity(SummitsDatabaseActivity.class, intent).setup();
        SummitsDatabaseActivity screen = controller.get();
        waitFor(() -> screen.findViewById(R.id.summits_database_update).getVisibility() == View.VISIBLE);
        return controller;
    }

    @Test
    public void databaseScreenFromSettingsUpdatesFromServerAndRedownloads() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        Preference entry = fragment.findPreference("preference_summits_database");
        entry.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SummitsDatabaseActivity.class.getName(), intent.getComponent().getClassName());

        List<String> regions = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                if (!regions.contains(i.getStringExtra("region"))) regions.add(i.getStringExtra("region"));
            }
        }, new IntentFilter("ro.valnedor.sotaspotter.summitsdb.update.progress.step"));

        ActivityController<SummitsDatabaseActivity> controller = openDatabaseScreen(intent);
        SummitsDatabaseActivity screen = controller.get();
        assertEquals(app.getString(R.string.summits_db_status_new_version_available),
                text(screen, R.id.summits_database_check_status));
        assertEquals("Available database: 20241101", text(screen, R.id.summits_database_check_status_details));
        Button button = screen.findViewById(R.id.summits_database_update);
        assertEquals(app.getString(R.string.update), button.getText().toString());

        button.performClick();
        completeDownload();
        waitFor(() -> text(screen, R.id.summits_database_check_status)
                .equals(app.getString(R.string.summits_db_status_update_complete)));
        assertEquals("100%", text(screen, R.id.summits_database_update_status));
        assertEquals("[YO/MM, YO/EC, HB/BE]", regions.toString());
        assertEquals(8, summitRows(null));
        assertEquals(3, summitRows("AssociationName=?", "Switzerland"));
        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(app).getInt("summits_db_version", 0));

        controller.pause().resume();
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.summits_db_status_current), text(screen, R.id.summits_database_check_status));
        assertEquals("Installed database: 20241101", text(screen, R.id.summits_database_check_status_details));
        assertEquals(app.getString(R.string.redownload), button.getText().toString());
        button.performClick();
        completeDownload();
        waitFor(() -> text(screen, R.id.summits_database_check_status)
                .equals(app.getString(R.string.summits_db_status_update_complete)));
        assertEquals(8, summitRows(null));
    }

    @Test
    public void backDuringUpdateAsksAndCancelsTheDownload() throws Exception {
        ActivityController<SummitsDatabaseActivity> controller = openDatabaseScreen(new Intent(app, SummitsDatabaseActivity.class));
        SummitsDatabaseActivity screen = controller.get();
        screen.findViewById(R.id.summits_database_update).performClick();
        waitFor(() -> pendingDownload() >= 0);

        screen.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        controller.pause();
        waitFor(() -> shadowOf(downloads()).getRequestCount() == 0);
        assertEquals(0, summitRows(null));
    }

    @Test
    public void csvWithHeaderLineFailsAndKeepsTheOldTable() throws Exception {
        File data = Files.createTempDirectory("summits").toFile();
        List<String> csv = new ArrayList<>(Files.readAllLines(new File("stubs/standin/data/summits.csv").toPath()));
        csv.add(0, "SummitCode,AssociationName,RegionName,SummitName");
        Files.write(new File(data, "summits.csv").toPath(), csv);
        Files.copy(new File("stubs/standin/data/summitsdb.properties").toPath(), new File(data, "summitsdb.properties").toPath());
        SotaServer server = new SotaServer(0, Device.USER, Device.PASSWORD, data).start();
        System.setProperty("sota.downloads.url", server.url());
        try {
            SummitsDatabaseActivity screen = openDatabaseScreen(new Intent(app, SummitsDatabaseActivity.class)).get();
            screen.findViewById(R.id.summits_database_update).performClick();
            completeDownload();
            waitFor(() -> text(screen, R.id.summits_database_check_status)
                    .equals(app.getString(R.string.summits_db_status_update_failed)));
            assertTrue(text(screen, R.id.summits_database_check_status_details).contains("SummitCode,AssociationName"));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.summits_database_update).getVisibility());
            assertEquals(0, summitRows(null));
            assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("summits_db_version", 0));
        } finally {
            System.setProperty("sota.downloads.url", Device.server().url());
            server.stop();
        }
    }

    @Test
    public void syncUpdatesTheDatabaseOnlyWithAutomaticUpdateOn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("checkbox_summits_database_automatic_update", false).apply();
        // The device's sync manager starts a sync as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertNotNull(Device.runRequestedSync(app));
        assertEquals(-1, pendingDownload());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("checkbox_summits_database_automatic_update", true).apply();
        assertNotNull(Device.runRequestedSync(app));
        completeDownload();
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getInt("summits_db_version", 0) == 12);
        assertEquals(8, summitRows(null));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> app.getString(
                R.string.notification_summits_database_updated).equals(String.valueOf(n.extras.getCharSequence("android.text")))));
    }
}
