/*
 * Lists summits near the device's current position. Once the user has accepted a location
 * disclaimer (stored in shared preferences) and granted location permission, each resume requests
 * location updates and registers a broadcast receiver. Each location fix starts
 * LoadSummitsNearbyTask, and its result comes back as a "summits nearby loaded" broadcast that
 * fills the list. One progress dialog covers the wait for a fix and a second covers the wait for
 * the database result. onPause removes the updates and unregisters the receiver, so both are set
 * up again on the next resume.
 */
package ro.valnedor.sotaspotter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;
import ro.valnedor.sotaspotter.dbtasks.LoadSummitsNearbyTask;
import ro.valnedor.sotaspotter.permissions.Permissions;
import ro.valnedor.sotaspotter.summits.FindSummitNearbySummitsArrayAdapter;
import ro.valnedor.sotaspotter.summits.SummitDetailsActivity;
import ro.valnedor.sotaspotter.summits.SummitUtils;

public class FindSummitsNearbyActivity extends AppCompatActivity implements LocationListener {
    private static final String TAG = "FindSummitsNearbyActivity";

    /**
     * Static, so it is shared by every instance of this activity and created only once, from the
     * application context.
     */
    private static SotaDatabaseHelper sotaDbHelper = null;

    private FirebaseAnalytics mFirebaseAnalytics;
    private ProgressDialog progressDialogDB = null;
    private ProgressDialog progressDialogLocation = null;
    private AlertDialog adLocationDisclaimer = null;
    private LocationManager locationManager;
    private String provider;
    /**
     * Both stay 0.0 until the first fix arrives, and the map menu item passes them on as they are.
     */
    private double latitude, longitude;
    private ListView lvSummits;
    /**
     * Set true in startLocationUpdates and false in onPause; it decides whether a disabled
     * provider triggers the location prompt.
     */
    private boolean activityVisible = false;
    private SharedPreferences preferences = null;
    private static final String KEY_TIPS_FIND_SUMMITS_NEARBY_MAPS_DONE = "tips_find_summits_nearby_maps_done";

    private final IntentFilter intentFilter = new IntentFilter();

    /**
     * Receives the summits that LoadSummitsNearbyTask loaded for the latest fix and shows them in
     * the list.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.LogD(context, TAG, "Intent received: " + intent.getAction());
            if (intent.getAction() == null) {
                Utils.LogE(context, TAG, "Action is null");
                return;
            }
            // compareTo returning 0 means an exact string match; the action must equal the one
            // added to intentFilter in onCreate.
            if (intent.getAction().compareTo("ro.valnedor.sotaspotter.summits.nearby.loaded") == 0) {
                if (intent.getExtras() == null) {
                    Utils.LogE(context, TAG, "Extras is null");
                    return;
                }
                if (intent.getExtras().containsKey("summits")) {
                    // The raw list goes to the adapter together with SummitUtils.mSummits.
                    ArrayList summits = (ArrayList) intent.getExtras().get("summits");
                    if (summits != null) {
                        FindSummitNearbySummitsArrayAdapter adapter = new FindSummitNearbySummitsArrayAdapter(getApplicationContext(), R.layout.find_summit_nearby_summit_view, R.id.find_summit_nearby_summits_list, summits, SummitUtils.mSummits);
                        lvSummits.setAdapter(adapter);
                        lvSummits.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        lvSummits.setEmptyView(findViewById(R.id.no_summits));

                        //tips
                        if (preferences != null && !preferences.getBoolean(KEY_TIPS_FIND_SUMMITS_NEARBY_MAPS_DONE , false)) {
                            // The flag is written before the tooltip is built, so the tip appears
                            // at most once across launches even if showing it fails.
                            preferences.edit().putBoolean(KEY_TIPS_FIND_SUMMITS_NEARBY_MAPS_DONE, true).apply();

                            @ColorInt
                            int color = Utils.getTooltipBackgroundColor(context);
                            @ColorInt
                            int textColor = Utils.getTooltipTextColor(context);
                            // The tooltip anchors to the map action's view in the options menu, so
                            // the menu must already be inflated.
                            View mapsButtonView = findViewById(R.id.menu_action_find_summits_nearby_view_on_map);
                            new SimpleTooltip.Builder(context)
                                    .anchorView(mapsButtonView)
                                    .text(R.string.tip_view_summits_on_map)
                                    .backgroundColor(color)
                                    .arrowColor(color)
                                    .textColor(textColor)
                                    .gravity(Gravity.BOTTOM)
                                    .animated(true)
                                    .transparentOverlay(false)
                                    .overlayOffset(50f)
                                    .build()
                                    .show();
                        }
                    }
                    else {
                        Utils.LogE(context, TAG, "Invalid summits list");
                    }
                }

                // The DB dialog is hidden whenever extras are present, even if they lack
                // "summits"; a broadcast with no extras returns earlier and leaves the dialog
                // showing.
                if (progressDialogDB != null) {
                    progressDialogDB.hide();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The dialog is built before preferences is assigned, which is fine because the button
        // handlers read preferences only when clicked, after onCreate has finished.
        adLocationDisclaimer = new AlertDialog.Builder(this)
                .setTitle(R.string.location_services_disclaimer_title)
                .setMessage(Html.fromHtml(getApplicationContext().getText(R.string.location_services_disclaimer_text).toString()))
                .setIcon(R.drawable.ic_baseline_warning_24px)
                .setPositiveButton(R.string.i_understand, (dialog, which) -> {
                    preferences.edit().putBoolean("location_disclaimer_accepted", true).apply();
                    // Calling onResume directly reruns the permission check and starts updates
                    // right away, now that the accepted flag is true.
                    onResume();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    preferences.edit().putBoolean("location_disclaimer_accepted", false).apply();
                    finish();
                }).create();

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setContentView(R.layout.activity_find_summits_nearby);
        lvSummits = findViewById(R.id.find_summit_nearby_summits_list);
        lvSummits.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(FindSummitsNearbyActivity.this, SummitDetailsActivity.class);
            // The extra is the row index in the list as clicked.
            intent.putExtra("position", position);
            startActivity(intent);
        });

        intentFilter.addAction("ro.valnedor.sotaspotter.summits.nearby.loaded");

        if (sotaDbHelper == null) {
            sotaDbHelper = SotaDatabaseHelper.getHelper(getApplicationContext());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The disclaimer shows on every start until accepted. Its message view exists only after
        // show(), which is why the text size is set afterwards.
        if (!preferences.getBoolean("location_disclaimer_accepted", false)) {
            adLocationDisclaimer.show();
            ((TextView)adLocationDisclaimer.findViewById(android.R.id.message)).setTextSize(10);
        }
    }

    @Override
    protected void onStop() {
        // onStart shows it again while it is not accepted.
        adLocationDisclaimer.dismiss();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The request code must match onRequestPermissionsResult, which starts updates once the
        // request is answered.
        if (!Permissions.checkAndRequestPermission(getApplicationContext(), FindSummitsNearbyActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, Permissions.PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) {
            return;
        }

        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        activityVisible = false;

        // Without acceptance, startLocationUpdates returned before requesting updates or
        // registering the receiver, so there is nothing to undo.
        if (!preferences.getBoolean("location_disclaimer_accepted", false)) {
            super.onPause();
            return;
        }

        getLocationManager().removeUpdates(this);

        // The receiver is not registered when the permission check skipped registration, and
        // unregisterReceiver then throws.
        try {
            unregisterReceiver(intentReceiver);
        }
        catch (IllegalArgumentException e) {
            Utils.LogW(getApplicationContext(), TAG, "Intent receiver not registered");
        }

        if (progressDialogDB != null) {
            progressDialogDB.dismiss();
        }
        if (progressDialogLocation != null) {
            progressDialogLocation.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the stored position and starts a new query, so the list follows the
        // user as they move.
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        Utils.LogD(getApplicationContext(), TAG, "Location changed: " + latitude + " " + longitude);
        if (progressDialogLocation != null) {
            progressDialogLocation.hide();
        }
        if (progressDialogDB != null) {
            // The DB dialog exists only if startLocationUpdates got past its checks, which is also
            // the only path that requests fixes.
            progressDialogDB.show();
        }

        // The result does not come back here; it arrives through intentReceiver as a broadcast.
        new LoadSummitsNearbyTask(getApplicationContext()).execute(sotaDbHelper, latitude, longitude);
    }

    private void createProgressDialogDB() {
        if (progressDialogDB == null) {
            progressDialogDB = new ProgressDialog(FindSummitsNearbyActivity.this);
            // Not cancelable, so the user must wait for the query. The location dialog below can
            // be cancelled, and cancelling it closes the activity.
            progressDialogDB.setCancelable(false);
            progressDialogDB.setIndeterminate(true);
            progressDialogDB.setMessage(getString(R.string.please_wait_summits_db));
        }
    }

    private void createProgressDialogLocation() {
        if (progressDialogLocation == null) {
            progressDialogLocation = new ProgressDialog(FindSummitsNearbyActivity.this);
            progressDialogLocation.setCancelable(true);
            progressDialogLocation.setIndeterminate(true);
            progressDialogLocation.setMessage(getString(R.string.please_wait_location));
            progressDialogLocation.setOnCancelListener(dialog -> finish());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (activityVisible) {
            // The prompt appears only while updates are active for a visible activity, not after
            // onPause.
            Utils.promptForLocation(FindSummitsNearbyActivity.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.find_summits_nearby, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_action_find_summits_nearby_view_on_map) {
            Intent intent = new Intent(FindSummitsNearbyActivity.this, SummitsMapActivity.class);
            // If no fix has arrived yet, the map receives 0.0 for both coordinates.
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivity(intent);
            return true;
        }

        if (id == R.id.menu_action_find_summits_nearby_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            // HelpActivity loads this asset page instead of its general help page.
            intent.putExtra("url", "file:///android_asset/help/Findsummitsnearby.html");
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        return locationManager;
    }

    private String getProvider() {
        if (provider == null) {
            Criteria criteria = new Criteria();

            // An empty Criteria with enabledOnly false can return a provider that is currently
            // disabled. The result is cached for the life of this activity.
            provider = getLocationManager().getBestProvider(criteria, false);
        }

        return provider;
    }

    private void startLocationUpdates() {
        // Set before the checks below, so it is true even when updates are not started.
        activityVisible = true;

        if (!preferences.getBoolean("location_disclaimer_accepted", false)) {
            return;
        }

        // Either fine or coarse permission is enough to continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The minimum interval is 1000 * 60 = 60000 ms and the minimum distance is 50 m between
        // updates.
        getLocationManager().requestLocationUpdates(getProvider(), 1000 * 60, 50, this);
        // register for broadcast receiver after we request locations
        registerReceiver(intentReceiver, intentFilter);

        // Both dialogs are created once and reused on later resumes.
        createProgressDialogDB();
        createProgressDialogLocation();

        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent("ss_find_summits_nearby", null);
        }

        if (progressDialogLocation != null) {
            progressDialogLocation.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Permissions.PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            boolean granted = false;
            // Access counts as granted only when every entry is granted. An empty result array,
            // which the platform gives when the request is interrupted, counts as denied and
            // closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                granted = true;

                //Check for all possible permission if they have been granted
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Utils.LogI(getApplicationContext(), TAG, "Permission " + permissions[i] + " granted");
                    } else {
                        Utils.LogI(getApplicationContext(), TAG, "Permission " + permissions[i] + " denied");
                        granted = false;
                    }
                }

            } else {
                for (String permission : permissions) {
                    Utils.LogI(getApplicationContext(), TAG, "Permission " + permission + " denied");
                }
            }

            if (granted) {
                startLocationUpdates();
            } else {
                finish();
            }
        }
    }
}
