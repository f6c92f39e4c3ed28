package ro.valnedor.sotaspotter;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ro.valnedor.sotaspotter.common.accounts.GenericAccountService;
import ro.valnedor.sotaspotter.net.SummitsDatabaseDownloader;
import ro.valnedor.sotaspotter.summits.SummitUtils;
import standin.SotaServer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the launcher: the stand-in server that the app is pointed at, and the
 * device's sync manager, which Robolectric only records.
 */
public final class Device {
    public static final String USER = "YO9TST";
    public static final String PASSWORD = "summit-pass";
    private static SotaServer server;

    private Device() { }

    /** Starts the stand-in server once and points the app's hosts at it, before the app's classes read them. */
    public static synchronized SotaServer server() {
        if (server == null) {
            try {
                server = new SotaServer(0, USER, PASSWORD, null).start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("sota.api.url", server.url());
            System.setProperty("sota.sso.url", server.url() + "/auth/realms/SOTA/protocol/openid-connect/token");
            System.setProperty("sota.downloads.url", server.url());
        }
        return server;
    }

    /**
     * Each test is a new run of the app, in new processes: the static state the app keeps for its process
     * (database helpers, the sync adapter, the speech engine, the loaded filters and notifications, the
     * download tracker, the listed summits, the snackbar queue) starts
     * empty, as Robolectric keeps the classes, and so their statics, from one test to the next. The stand-in
     * server starts the test with no spots and no alerts.
     */
    public static void newProcess() throws Exception {
        String[][] fields = {{"common.db.ConfigDatabaseHelper", "instance"}, {"common.db.SotaDatabaseHelper", "instance"},
                {"SyncService", "sSyncAdapter"}, {"common.Utils", "textToSpeech"},
                {"filters.FilterUtils", "cfgDbHelper"}, {"notifications.NotificationUtils", "cfgDbHelper"},
                {"smsgateways.GatewayUtils", "cfgDbHelper"}, {"net.SpotsFeedParser", "sotaDbHelper"},
                {"net.AlertsFeedParser", "sotaDbHelper"}, {"SpotListFragment", "sotaDbHelper"},
                {"AlertListFragment", "sotaDbHelper"}, {"SendSpotActivity", "sotaDbHelper"},
                {"filters.FilterPropertiesActivity", "sotaDbHelper"}, {"FindSummitsNearbyActivity", "sotaDbHelper"},
                {"FindSummitsByAssociationActivity", "sotaDbHelper"}};
        for (String[] f : fields) {
            Field field = Class.forName("ro.valnedor.sotaspotter." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (String[] m : new String[][] {{"filters.FilterUtils", "clearFilters"}, {"notifications.NotificationUtils", "clearNotifications"}}) {
            Method method = Class.forName("ro.valnedor.sotaspotter." + m[0]).getDeclaredMethod(m[1]);
            method.setAccessible(true);
            method.invoke(null);
        }
        for (String name : new String[] {"dm", "downloadId"}) {
            Field field = SummitsDatabaseDownloader.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(SummitsDatabaseDownloader.INSTANCE, name.equals("dm") ? null : -1L);
        }
        SummitUtils.mSummits.clear();
        // The snackbar queue is a static of the material library: an earlier test's snackbar, whose window is
        // gone, would stay current and hold back this test's snackbars for good.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        for (Map<String, String> spot : server().spots(Integer.MAX_VALUE)) server.deleteSpot(spot.get("id"));
        for (Map<String, String> alert : server.alerts()) server.deleteAlert(alert.get("id"));
    }

    /** What a user who has already gone through the first-run screens has stored. */
    public static void pastFirstRun(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("terms_and_conditions_accepted", true)
                .putBoolean("crash_reports_prominent_disclosure_answered", true)
                .putBoolean("tips_post_spot_done", true)
                .putBoolean("tips_post_alert_done", true)
                .apply();
    }

    /**
     * Waits, up to 20 s, until the condition holds, while time passes for the app as on a device: the
     * background threads run, and the main looper's clock moves on with them (animations, snackbars).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The user waits until the message shown has gone, before a step that shows the next one: a message that
     * comes while another is shown waits, on the app's clock, until the other has slid out.
     */
    public static void messageGone(Activity activity) {
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text));
    }

    /**
     * Runs the sync the app requested last, as the device's sync manager does: binds the app's sync
     * service and starts the sync through the adapter's binder, with the request's extras, then waits
     * until it has finished.
     */
    public static SyncResult runRequestedSync(Context context) throws Exception {
        Account account = GenericAccountService.GetAccount(SyncUtils.ACCOUNT_TYPE);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "ro.valnedor.sotaspotter");
        Bundle extras = status == null || status.syncExtras == null ? new Bundle() : status.syncExtras;
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        CountDownLatch done = new CountDownLatch(1);
        SyncResult[] result = new SyncResult[1];
        // The adapter takes sync requests only from the system, whose sync manager this plays.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() { }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                done.countDown();
            }
        }, "ro.valnedor.sotaspotter", account, extras);
        ShadowBinder.reset();
        long end = System.currentTimeMillis() + 60000;
        while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
