/*
 * Runs the two-tab main screen: ViewPager page 0 lists spots, page 1 lists alerts, and a floating
 * button opens the posting screen for the current page. onCreate may first open the terms screen,
 * then asks about crash reporting until it is answered, and runs doStuffAtStartup once an answer
 * exists. doStuffAtStartup shows a one-time tip and may request storage access; a denial turns off
 * automatic summit database updates. Two threads, started in onCreate and interrupted in
 * onDestroy, retitle the window with the UTC time every second and notify the spots content URI
 * every minute. Public row click handlers either toggle a row's details or forward the view to the
 * current page's fragment.
 */
package ro.valnedor.sotaspotter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.accounts.GenericAccountService;
import ro.valnedor.sotaspotter.permissions.Permissions;
import ro.valnedor.sotaspotter.provider.SpotsFeedContract;
import ro.valnedor.sotaspotter.ui.main.SectionsPagerAdapter;

public class MainActivity
        extends AppCompatActivity
{
    private static final String TAG = "MainListActivity";

    /**
     * Preference keys recording that each one-time tooltip has been shown; once a key is true, its
     * tip is skipped on every later call.
     */
    private static final String KEY_TIPS_POST_SPOT_DONE = "tips_post_spot_done";
    private static final String KEY_TIPS_POST_ALERT_DONE = "tips_post_alert_done";

    /**
     * Default shared preferences, set at the start of onCreate and set again in onPause; the
     * tooltip methods skip their work while it is null.
     */
    private SharedPreferences preferences = null;

    /**
     * Kept so the row click handlers can fetch the spot or alert fragment by page index; those
     * handlers do nothing while it is null.
     */
    private SectionsPagerAdapter sectionsPagerAdapter;
    /**
     * Both launches the posting screens and serves as the anchor for both tooltips.
     */
    private FloatingActionButton fabPostSpotOrAlert;
    /**
     * Thread references are held only so onDestroy can interrupt them.
     */
    private Thread clockThread;
    private Thread refreshThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1) Initialize shared preferences and show Terms & Conditions
        //    activity if user didn't accept T&C yet
        preferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // startActivity does not block, so onCreate still builds the main screen below the terms
        // screen, and the user returns to it after leaving the terms screen.
        if (!preferences.getBoolean("terms_and_conditions_accepted", false)) {
            Intent intent =
                    new Intent(this, TermsAndConditionsActivity.class);
            startActivity(intent);
        }

        // 2) SOTA Spotter spots and alerts ViewPager
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));
        // setTheme runs before setContentView so the layout inflates with the theme chosen in
        // settings.
        setContentView(R.layout.activity_main);
        sectionsPagerAdapter =
                new SectionsPagerAdapter(this, getSupportFragmentManager());
        final ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        // Only page selection is handled: landing on page 1, the alerts tab, shows the one-time
        // post-alert tip. The post-spot tip comes from doStuffAtStartup instead.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                if (position == 1)
                    showPostAlertToolTip();
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // 3) Add an event handler for the fab post spot / post alert bottom button.
        //    Depending on the current tab, start the newSpotIntent or newAlertIntent.
        fabPostSpotOrAlert =
                findViewById(R.id.fab_post_spot_or_alert);
        // The page is read at click time, so the button follows tab swipes: index 0 opens the spot
        // form, 1 the alert form, and any other index does nothing.
        fabPostSpotOrAlert.setOnClickListener(view -> {
            int current = viewPager.getCurrentItem();
            switch (current) {
                case 0:
                    Intent newSpotIntent =
                            new Intent(this, SendSpotActivity.class);
                    startActivity(newSpotIntent);
                    break;
                case 1:
                    Intent newAlertIntent =
                            new Intent(this, SendAlertActivity.class);
                    startActivity(newAlertIntent);
                    break;
                default:
                    break;
            }
        });

        // Either button saves both the choice and the answered flag, so later launches take the
        // else branch. Crash collection is switched on here only by Enable, and on later launches
        // only from the stored accepted flag.
        if (!preferences.getBoolean("crash_reports_prominent_disclosure_answered", false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.prominent_disclosure_crash_reports_title)
                    .setMessage(Html.fromHtml(getApplicationContext()
                            .getText(R.string.prominent_disclosure_crash_reports_text)
                            .toString()))
                    .setIcon(R.drawable.ic_baseline_info_24px)
                    .setPositiveButton(R.string.enable, (dialog, which) -> {
                        preferences.edit()
                                .putBoolean("crash_reports_prominent_disclosure_accepted", true)
                                .apply();
                        preferences.edit()
                                .putBoolean("crash_reports_prominent_disclosure_answered", true)
                                .apply();
                        FirebaseCrashlytics.getInstance()
                                .setCrashlyticsCollectionEnabled(true);
                        // onResume is called directly, repeating its sync trigger, notification
                        // clearing and push enabling, and then the startup tasks run; this branch
                        // held them back until the user chose.
                        onResume();
                        doStuffAtStartup();
                    })
                    .setNegativeButton(R.string.leave_disabled, (dialog, which) -> {
                        preferences.edit()
                                .putBoolean("crash_reports_prominent_disclosure_accepted", false)
                                .apply();
                        preferences.edit()
                                .putBoolean("crash_reports_prominent_disclosure_answered", true)
                                .apply();
                        onResume();
                        doStuffAtStartup();
                    })
                    .create()
                    .show();

        } else {
            // The disclosure was answered earlier: restore collection from the saved choice and
            // run the startup tasks right away.
            if (preferences.getBoolean("crash_reports_prominent_disclosure_accepted", false))
                FirebaseCrashlytics.getInstance()
                        .setCrashlyticsCollectionEnabled(true);
            doStuffAtStartup();
        }

        // 4) Start the clock runner and refresh runner
        ClockRunner clockRunner = new ClockRunner();
        // Both runners loop until their thread is interrupted, which onDestroy does. The clock
        // updates every 1000 ms and the list refresh fires every 60000 ms.
        clockThread = new Thread(clockRunner);
        clockThread.start();

        RefreshRunner refreshRunner = new RefreshRunner();
        refreshThread = new Thread(refreshRunner);
        refreshThread.start();
    }

    @Override
    protected void onDestroy() {
        // Interrupting ends both loops: the pending sleep throws, the runner sets the interrupt
        // flag again, and its while condition then stops.
        clockThread.interrupt();
        refreshThread.interrupt();
        super.onDestroy();
    }

    /**
     * Runs on every return to this screen, and also directly from the crash-report dialog buttons.
     */
    @Override
    protected void onResume() {
        Utils.LogV(getApplicationContext(), TAG, "onResume()");

        super.onResume();

        // Make sure Google Play Services is enabled, then trigger sync
        if (Utils.checkGooglePlayServices(getApplicationContext(), this)) {
            Utils.LogV(getApplicationContext(), TAG, "Google Play services available; "
                    + "attempting to trigger network sync");

            // Cancel a running spots sync first, then trigger a refresh
            if (SyncUtils.IsSyncingSpots(getApplicationContext()))
                SyncUtils.CancelSpotsSync(getApplicationContext());
            SyncUtils.TriggerSpotsRefresh(getApplicationContext());
        }

        // Cancel all notifications
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, so cancelAll is guarded; clearing every notification
        // means nothing stays posted while the user is looking at the lists.
        if (notificationManager != null) notificationManager.cancelAll();

        GenericAccountService.GetAccount("ro.valnedor.sotaspotter.account");
        // Push is turned on unconditionally while the screen is visible; onPause sets it back to
        // the user's background-sync setting.
        SyncUtils.EnableSpotsPush(getApplicationContext(), true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Enable or disable spots push based on user configuration
        preferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // If the user never changed the setting, the default of true keeps push on after the
        // screen is left.
        SyncUtils.EnableSpotsPush(getApplicationContext(),
                preferences.getBoolean("checkbox_background_sync", true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Each known item opens its screen and returns true to mark the event handled; any other
        // id goes to the superclass.
        if (id == R.id.menu_action_find_summit) {
            Intent intent =
                    new Intent(this, FindSummitsActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.menu_action_settings) {
            Intent intent =
                    new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.menu_action_help) {
            Intent intent =
                    new Intent(this, HelpActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.menu_action_about) {
            Intent intent =
                    new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the post-spot tip above the floating button at most once. The done flag is saved
     * before the tip is built, so a tip that is dismissed or cut short still never returns. A null
     * preferences object skips the tip silently.
     */
    private void showPostSpotToolTip() {
        if (preferences != null) {
            if (!preferences.getBoolean(KEY_TIPS_POST_SPOT_DONE, false)) {
                preferences.edit()
                        .putBoolean(KEY_TIPS_POST_SPOT_DONE, true)
                        .apply();
                int backgroundColor =
                        Utils.getTooltipBackgroundColor(this);
                int textColor =
                        Utils.getTooltipTextColor(this);
                SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
                        .anchorView(fabPostSpotOrAlert)
                        .text(R.string.tip_post_spot)
                        .backgroundColor(backgroundColor)
                        .arrowColor(backgroundColor)
                        .textColor(textColor)
                        .gravity(Gravity.TOP)
                        .animated(true)
                        .overlayOffset(50.f)
                        .transparentOverlay(false)
                        .build();
                tooltip.show();
            }
        }
    }

    /**
     * Same one-time logic as showPostSpotToolTip for the alert tip, with its own key, reached when
     * the alerts page is selected.
     */
    private void showPostAlertToolTip() {
        if (preferences != null) {
            if (!preferences.getBoolean(KEY_TIPS_POST_ALERT_DONE, false)) {
                preferences.edit()
                        .putBoolean(KEY_TIPS_POST_ALERT_DONE, true)
                        .apply();
                int backgroundColor =
                        Utils.getTooltipBackgroundColor(this);
                int textColor =
                        Utils.getTooltipTextColor(this);
                SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
                        .anchorView(fabPostSpotOrAlert)
                        .text(R.string.tip_post_alert)
                        .backgroundColor(backgroundColor)
                        .arrowColor(backgroundColor)
                        .textColor(textColor)
                        .gravity(Gravity.TOP)
                        .animated(true)
                        .overlayOffset(50.f)
                        .transparentOverlay(false)
                        .build();
                tooltip.show();
            }
        }
    }

    /**
     * Called from the clock thread, so it posts to the UI thread, where setTitle must run. The
     * time is formatted as 24-hour HH:mm in UTC, giving for example the app name followed by " -
     * 14:05 UTC". Any exception is logged rather than thrown on the UI thread.
     */
    private void updateClock(final String title) {
        runOnUiThread(() -> {
            try {
                final SimpleDateFormat sdf =
                        new SimpleDateFormat("HH:mm", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                setTitle(title + " - " + sdf.format(new Date()) + " UTC");
            } catch (Exception e) {
                Utils.LogE(getApplicationContext(), TAG,
                        "Exception: " + e.getMessage());
            }
        });
    }

    /**
     * Built in onCreate; the title is read once there, so each tick only appends the current time
     * to the same base string.
     */
    private class ClockRunner implements Runnable {
        private static final String TAG = "ClockRunner";

        private final String title;

        private ClockRunner() {
            this.title = (String) getText(R.string.app_name);
        }

        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateClock(title);

                    // One tick per 1000 ms, so the shown minute can lag the real change by up to a
                    // second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Utils.LogE(getApplicationContext(), TAG,
                            "Interrupted exception: " + e.getMessage());
                    // sleep clears the interrupt flag when it throws, so it is set again here;
                    // otherwise the while condition would keep looping after onDestroy.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    // Any other failure is only logged, and the loop goes on to the next tick.
                    Utils.LogE(getApplicationContext(), TAG,
                            "Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Fires once as soon as the thread starts and then every 60 s. notifyChange with a null
     * observer and syncToNetwork false alerts every observer registered on the spots URI without
     * asking for a network sync.
     */
    private class RefreshRunner implements Runnable {
        private static final String TAG = "RefreshRunner";

        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Refresh SpotListFragment every 60 seconds
                    getApplicationContext()
                            .getContentResolver()
                            .notifyChange(SpotsFeedContract.Item.CONTENT_URI,
                                    null, false);

                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    Utils.LogE(getApplicationContext(), TAG,
                            "Interrupted exception: " + e.getMessage());
                    // Same reason as in ClockRunner: restoring the interrupt flag lets the while
                    // condition end the loop.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    Utils.LogE(getApplicationContext(), TAG,
                            "Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * v must be the clickable ConstraintLayout whose first child is the arrow icon, and its parent
     * must be the row whose children sit at SpotListFragment's index constants. The current
     * visibility of the details panel decides the direction. When the panel is GONE it is shown,
     * the three text views switch to endless marquee (selected so the marquee runs, repeat -1) and
     * the arrow points up. Otherwise the panel is hidden, the text goes back to end ellipsis and
     * the arrow points down.
     */
    public void onExpandSpotClicked(View v) {
        ConstraintLayout root = (ConstraintLayout) v;
        ConstraintLayout spots_item_with_details =
                (ConstraintLayout) v.getParent();
        ConstraintLayout item_extra =
                (ConstraintLayout) spots_item_with_details.getChildAt(SpotListFragment.SPOT_ROW_DETAILS_INDEX);
        TextView tv_frequency_and_mode =
                (TextView) spots_item_with_details.getChildAt(SpotListFragment.SPOT_ROW_FREQUENCY_AND_MODE_INDEX);
        TextView tv_summit_reference =
                (TextView) spots_item_with_details.getChildAt(SpotListFragment.SPOT_ROW_SUMMIT_REFERENCE_INDEX);
        TextView tv_spot_comments =
                (TextView) spots_item_with_details.getChildAt(SpotListFragment.SPOT_ROW_COMMENTS_INDEX);

        if (item_extra.getVisibility() == View.GONE) {
            item_extra.setVisibility(View.VISIBLE);

            tv_frequency_and_mode.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv_frequency_and_mode.setSelected(true);
            tv_frequency_and_mode.setMarqueeRepeatLimit(-1);
            tv_summit_reference.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv_summit_reference.setSelected(true);
            tv_summit_reference.setMarqueeRepeatLimit(-1);
            tv_spot_comments.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv_spot_comments.setSelected(true);
            tv_spot_comments.setMarqueeRepeatLimit(-1);

            ImageView iv_expand = (ImageView) root.getChildAt(0);
            iv_expand.setImageDrawable(AppCompatResources.getDrawable(v.getContext(),
                    R.drawable.ic_baseline_expand_less_24px));
        } else {
            // Only the ellipsis is reset; the selected state set on expand is left as is, and with
            // END ellipsis no marquee runs.
            item_extra.setVisibility(View.GONE);

            tv_frequency_and_mode.setEllipsize(TextUtils.TruncateAt.END);
            tv_summit_reference.setEllipsize(TextUtils.TruncateAt.END);
            tv_spot_comments.setEllipsize(TextUtils.TruncateAt.END);

            ImageView iv_expand = (ImageView) root.getChildAt(0);
            iv_expand.setImageDrawable(AppCompatResources.getDrawable(v.getContext(),
                    R.drawable.ic_baseline_expand_more_24px));
        }
    }

    /**
     * Same toggle as onExpandSpotClicked, for an alert row laid out by AlertListFragment's index
     * constants.
     */
    public void onExpandAlertClicked(View v) {
        ConstraintLayout root = (ConstraintLayout) v;
        ConstraintLayout alerts_item = (ConstraintLayout) v.getParent();
        ConstraintLayout item_extra = (ConstraintLayout) alerts_item.getChildAt(AlertListFragment.ALERT_ROW_DETAILS_INDEX);
        TextView tv_frequency_and_mode = (TextView) alerts_item.getChildAt(AlertListFragment.ALERT_ROW_FREQUENCY_AND_MODE_INDEX);
        TextView tv_summit_reference = (TextView) alerts_item.getChildAt(AlertListFragment.ALERT_ROW_SUMMIT_REFERENCE_INDEX);
        TextView tv_alert_comments = (TextView) alerts_item.getChildAt(AlertListFragment.ALERT_ROW_COMMENTS_INDEX);

        if (item_extra.getVisibility() == View.GONE) {
            item_extra.setVisibility(View.VISIBLE);

            tv_frequency_and_mode.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv_frequency_and_mode.setSelected(true);
            tv_frequency_and_mode.setMarqueeRepeatLimit(-1);
            tv_summit_reference.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv_summit_reference.setSelected(true);
            tv_summit_reference.setMarqueeRepeatLimit(-1);
            tv_alert_comments.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv_alert_comments.setSelected(true);
            tv_alert_comments.setMarqueeRepeatLimit(-1);

            ImageView iv_expand = (ImageView) root.getChildAt(0);
            iv_expand.setImageDrawable(AppCompatResources.getDrawable(v.getContext(),
                    R.drawable.ic_baseline_expand_less_24px));
        } else {
            item_extra.setVisibility(View.GONE);

            tv_frequency_and_mode.setEllipsize(TextUtils.TruncateAt.END);
            tv_summit_reference.setEllipsize(TextUtils.TruncateAt.END);
            tv_alert_comments.setEllipsize(TextUtils.TruncateAt.END);

            ImageView iv_expand = (ImageView) root.getChildAt(0);
            iv_expand.setImageDrawable(AppCompatResources.getDrawable(v.getContext(),
                    R.drawable.ic_baseline_expand_more_24px));
        }
    }

    /**
     * Forwards to the fragment of the page on screen. The casts require the adapter to return a
     * SpotListFragment at index 0 and an AlertListFragment at index 1; any other index does
     * nothing.
     */
    public void onSummitDetailsClicked(View v) {
        if (sectionsPagerAdapter != null) {
            ViewPager viewPager = findViewById(R.id.view_pager);
            int currentIndex = viewPager.getCurrentItem();
            switch (currentIndex) {
                case 0:
                    SpotListFragment spotListFragment =
                            (SpotListFragment) sectionsPagerAdapter.getItem(0);
                    spotListFragment.onSummitDetailsClicked(v);
                    break;
                case 1:
                    AlertListFragment alertListFragment =
                            (AlertListFragment) sectionsPagerAdapter.getItem(1);
                    alertListFragment.onSummitDetailsClicked(v);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same routing as onSummitDetailsClicked, calling each fragment's edit handler.
     */
    public void onEditClicked(View v) {
        if (sectionsPagerAdapter != null) {
            ViewPager viewPager = findViewById(R.id.view_pager);
            int currentIndex = viewPager.getCurrentItem();
            switch (currentIndex) {
                case 0:
                    SpotListFragment spotListFragment =
                            (SpotListFragment) sectionsPagerAdapter.getItem(0);
                    spotListFragment.onEditSpotClicked(v);
                    break;
                case 1:
                    AlertListFragment alertListFragment =
                            (AlertListFragment) sectionsPagerAdapter.getItem(1);
                    alertListFragment.onEditAlertClicked(v);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same routing as onSummitDetailsClicked, calling each fragment's delete handler.
     */
    public void onDeleteClicked(View v) {
        if (sectionsPagerAdapter != null) {
            ViewPager viewPager = findViewById(R.id.view_pager);
            int currentIndex = viewPager.getCurrentItem();
            switch (currentIndex) {
                case 0:
                    SpotListFragment spotListFragment =
                            (SpotListFragment) sectionsPagerAdapter.getItem(0);
                    spotListFragment.onDeleteSpotClicked(v);
                    break;
                case 1:
                    AlertListFragment alertListFragment =
                            (AlertListFragment) sectionsPagerAdapter.getItem(1);
                    alertListFragment.onDeleteAlertClicked(v);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Whatever tasks need to be performed upon startup
     */
    private void doStuffAtStartup() {
        // 1) Show startup tips when needed
        showPostSpotToolTip();

        // 2) Request needed permissions
        if (preferences.getBoolean("checkbox_summits_database_automatic_update", true)) {
            // Storage access is requested only while automatic summit database updates are on,
            // which is the default. A denial in onRequestPermissionsResult turns that setting off,
            // so later launches stop asking.
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
            Permissions.checkAndRequestPermissions(getApplicationContext(), this, permissions,
                    Permissions.PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Callback from permissions modal box
     *
     * @param requestCode  Request code
     * @param permissions  Permissions
     * @param grantResults Grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Stays true only when the request code matches and every result is granted; other request
        // codes leave the preference untouched.
        boolean allPermissionsGranted = true;

        if (requestCode == Permissions.PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE) {
            // An empty result array, or a denied first permission, counts as a full denial.
            // Otherwise each result is checked, and any single denial clears allPermissionsGranted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Example: results GRANTED then DENIED log one grant and one denial, clear the
                // flag, and turn automatic updates off.
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Utils.LogI(getApplicationContext(), TAG, "Permission " + permissions[i] + " granted");
                    } else {
                        Utils.LogI(getApplicationContext(), TAG, "Permission " + permissions[i] + " denied");
                        allPermissionsGranted = false;
                    }
                }
            } else {
                allPermissionsGranted = false;
                // Logs from the permissions array, because grantResults may be empty when the
                // request was cancelled.
                for (String permission : permissions) {
                    Utils.LogI(getApplicationContext(), TAG, "Permission " + permission + " denied");
                }
            }

            // Without storage permissions, turn off automatic summits database updates
            if (!allPermissionsGranted) {
                preferences.edit()
                        .putBoolean("checkbox_summits_database_automatic_update", false)
                        .apply();
            }
        }
    }
}
