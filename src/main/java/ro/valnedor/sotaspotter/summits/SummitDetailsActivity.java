/*
 * Shows one summit, taken from the shared SummitUtils.mSummits list at the index given by the
 * "position" intent extra, as detail labels and a Google map with a coloured marker. The MapView
 * gets its lifecycle calls from this activity's callbacks, except that onStart and onResume skip
 * it until onMapReady has run, and onMapReady then resumes it. The directions button first checks
 * the fine-location permission, then requests location updates. Each fix in onLocationChanged
 * computes distance and bearing, fills two labels, moves a current-location marker and fits both
 * points in view. Once a distance is shown, onResume restarts updates and onPause stops them.
 */
package ro.valnedor.sotaspotter.summits;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.Locale;

import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.SendAlertActivity;
import ro.valnedor.sotaspotter.SendSpotActivity;
import ro.valnedor.sotaspotter.common.Coordinates;
import ro.valnedor.sotaspotter.common.Distance;
import ro.valnedor.sotaspotter.common.MaidenheadGrid;
import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.permissions.Permissions;

public class SummitDetailsActivity extends AppCompatActivity implements LocationListener, OnMapReadyCallback {
    private static final String TAG = "SummitDetailsActivity";
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    private static final String KEY_TIPS_SUMMIT_DETAILS_CLICK_TO_NAVIGATE_DONE = "tips_summit_details_click_to_navigate_done";
    private static final String KEY_TIPS_SUMMIT_DETAILS_CLICK_SUMMIT_DONE = "tips_summit_details_click_summit_done";

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * True between onResume and onPause; onProviderDisabled prompts for location settings only
     * while it is true.
     */
    private boolean activityVisible = false;
    /**
     * Index into SummitUtils.mSummits. It stays -1 when the intent has no "position" extra, so
     * every lookup by it throws IndexOutOfBoundsException, which is caught.
     */
    private int showingItemAt = -1;
    private Summit mSummit;
    /**
     * Created on the first onResume and reused afterwards. It is shown while waiting for a fix,
     * hidden on each fix and dismissed in onPause.
     */
    private ProgressDialog progressDialogLocation = null;
    private LocationManager locationManager;
    /**
     * Cached after the first getBestProvider call and never reset, so later requests keep using
     * the first provider chosen.
     */
    private String provider;
    private MapView mapView;
    @Nullable
    private GoogleMap googleMap;
    private TextView tvDistance;
    private TextView tvBearing;
    private SharedPreferences preferences = null;
    @Nullable
    private Marker currentLocationMarker;
    /**
     * Lets the progress dialog's cancel listener pass this activity to removeUpdates as the
     * registered LocationListener.
     */
    private AppCompatActivity activity;

    @SuppressLint("ApplySharedPref")
    protected void onCreate(Bundle savedInstanceState) {
        Utils.LogV(getApplicationContext(), TAG, "onCreate");
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summit_details);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Map state saved under MAP_VIEW_BUNDLE_KEY by onSaveInstanceState is handed back to
        // MapView.onCreate; on a first launch it stays null.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        mapView = findViewById(R.id.summit_map_view);
        if (mapView == null) {
            Utils.LogE(getApplicationContext(), TAG, "mapView is null");
        } else {
            mapView.onCreate(mapViewBundle);
            // onMapReady is called back later and reads mSummit, which is assigned further down in
            // this method.
            mapView.getMapAsync(this);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        tvDistance = findViewById(R.id.summit_details_distance_value);
        tvBearing = findViewById(R.id.summit_details_bearing_value);

        Intent intent = getIntent();
        // Without a "position" extra, showingItemAt keeps -1 and the lookup below fails.
        if (intent.getExtras() != null) {
            if (intent.hasExtra("position")) {
                showingItemAt = intent.getExtras().getInt("position");
                Utils.LogD(getApplicationContext(), TAG, "Showing summit at position " + showingItemAt);
            }
        }

        // An out-of-range index returns early: mSummit stays null, the labels stay empty and the
        // spot and alert buttons get no listeners. onMapReady and onLocationChanged check for the
        // null summit.
        try {
            mSummit = SummitUtils.mSummits.get(showingItemAt);
        } catch (IndexOutOfBoundsException e) {
            Utils.LogE(getApplicationContext(), TAG, "Index Out Of Bounds Exception exception: "+e.toString());
            return;
        }

        // Buttons
        Button btNewSpot = findViewById(R.id.summit_details_new_spot);
        btNewSpot.setOnClickListener(this::onNewSpotClicked);
        Button btNewAlert = findViewById(R.id.summit_details_new_alert);
        btNewAlert.setOnClickListener(this::onNewAlertClicked);

        // Summit code
        TextView tvSummitCode = findViewById(R.id.summit_details_summit_code_value);
        tvSummitCode.setText(mSummit.mSummitCode);

        // Association
        TextView tvAssociation = findViewById(R.id.summit_details_association_value);
        tvAssociation.setText(mSummit.mAssociationName);

        // Region
        TextView tvRegionName = findViewById(R.id.summit_details_region_value);
        tvRegionName.setText(mSummit.mRegionName);

        // Bonus points
        TextView tvBonusPoints = findViewById(R.id.summit_details_bonus_points_value);
        // mBonusPoints is a string parsed as an integer. For example, "3" shows "+3 bonus", while
        // "0" or a negative value leaves the label empty.
        if (Integer.parseInt(mSummit.mBonusPoints) > 0) {
            tvBonusPoints.setText(String.format(Locale.ENGLISH, "+%s bonus", mSummit.mBonusPoints));
        } else {
            tvBonusPoints.setText("");
        }

        // Activation count
        TextView tvActivationCount = findViewById(R.id.summit_details_activation_count_value);
        tvActivationCount.setText(mSummit.mActivationCount);

        // Last activation
        TextView tvLastActivation = findViewById(R.id.summit_details_last_activation_value);
        // The last activation is shown only when both the date and the callsign are present; if
        // either is empty the label reads "N/A".
        if (mSummit.mActivationDate.isEmpty() || mSummit.mActivationCall.isEmpty()) {
            tvLastActivation.setText("N/A");
        } else {
            tvLastActivation.setText(String.format(Locale.ENGLISH, "%s by %s", mSummit.mActivationDate, mSummit.mActivationCall));
        }

        // Summit name
        TextView tvSummitName = findViewById(R.id.summit_details_summit_name_value);
        tvSummitName.setText(mSummit.mSummitName);

        // Altitude
        TextView tvAltitude = findViewById(R.id.summit_details_altitude_value);
        // The altitude stored for the chosen unit system is printed as it is, with no conversion.
        // Only METRIC and IMPERIAL set the label.
        switch (Utils.getCurrentUnitsSystem(getApplicationContext())) {
            case METRIC:
                tvAltitude.setText(String.format(Locale.ENGLISH, "%s %s", mSummit.mAltitudeMeters, getResources().getString(R.string.meters)));
                break;
            case IMPERIAL:
                tvAltitude.setText(String.format(Locale.ENGLISH, "%s %s", mSummit.mAltitudeFeet, getResources().getString(R.string.feet)));
                break;
        }

        // Coordinates
        Coordinates coordinates = new Coordinates(Double.parseDouble(mSummit.mLatitude), Double.parseDouble(mSummit.mLongitude));
        TextView tvCoordinates = findViewById(R.id.summit_details_coordinates_value);
        tvCoordinates.setText(coordinates.toString());

        // Maidenhead Locator
        MaidenheadGrid maidenheadGrid = new MaidenheadGrid(Double.parseDouble(mSummit.mLatitude), Double.parseDouble(mSummit.mLongitude));
        TextView tvMaidenheadLocator = findViewById(R.id.summit_details_maidenhead_locator_value);
        tvMaidenheadLocator.setText(maidenheadGrid.toString());

        TextView tvPoints = findViewById(R.id.summit_details_points_value);
        tvPoints.setText(SummitUtils.GetSummitPointsText(getApplicationContext(), mSummit, getResources()));
        // The cast expects the points label's background to be a GradientDrawable; its fill is
        // recoloured to match the summit's points.
        GradientDrawable pointsBackground = (GradientDrawable) tvPoints.getBackground();
        pointsBackground.setColor(SummitUtils.GetSummitPointsColor(getApplicationContext(), mSummit));

        ImageButton buttonDirections = findViewById(R.id.summit_details_show_my_location);
        // This starts the permission check and then the location updates in
        // onShowDirectionsClicked.
        buttonDirections.setOnClickListener(this::onShowDirectionsClicked);

        // Firebase analytics
        if(mFirebaseAnalytics!=null){
            mFirebaseAnalytics.logEvent("ss_summit_details", null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.LogV(getApplicationContext(), TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // A bundle already stored under the key is reused; otherwise a new one is registered, and
        // then the MapView writes its state into it for onCreate to read back.
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }
        // mapView is normally set in onCreate; looking it up again covers the case where the field
        // is still null.
        if (mapView == null) {
            mapView = findViewById(R.id.summit_map_view);
        }
        if (mapView == null) {
            Utils.LogE(getApplicationContext(), TAG, "mapView is null");
        } else {
            mapView.onSaveInstanceState(mapViewBundle);
        }
    }

    protected void onPause() {
        Utils.LogV(getApplicationContext(), TAG, "onPause");
        // Cleared first, so a provider being disabled while the activity is paused does not open
        // the location prompt.
        activityVisible = false;
        if (mapView == null) {
            mapView = findViewById(R.id.summit_map_view);
        }
        if (mapView == null) {
            Utils.LogE(getApplicationContext(), TAG, "mapView is null");
        } else {
            mapView.onPause();
        }
        // Dismissing takes a pending wait off screen. The dialog object is kept, and onResume
        // reuses it because createProgressDialogLocation only builds one when the field is null.
        if (progressDialogLocation != null) {
            progressDialogLocation.dismiss();
        }
        // Stopped while paused; onResume starts them again once a fix has been shown, before that
        // the directions button does.
        getLocationManager().removeUpdates(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        Utils.LogV(getApplicationContext(), TAG, "onResume");
        super.onResume();
        activity = this; // used in progress dialog listeners
        createProgressDialogLocation();

        // The button is shown only while both labels are empty, that is, before the first fix.
        // After a fix such as "1.2 km", the button stays hidden and updates restart with no
        // permission prompt; a SecurityException from that request is caught and logged.
        showDirectionsButton(tvDistance.getText().length() <= 0 && tvBearing.getText().length() <= 0);
        if (tvDistance.getText().length() > 0) {
            requestLocationUpdates();
        }
        activityVisible = true;
        // Before the map is ready this returns without resuming mapView, and onMapReady calls
        // mapView.onResume itself.
        if (googleMap == null) {
            Utils.LogE(getApplicationContext(), TAG, "googleMap is null");
            return;
        }

        if (mapView == null) {
            mapView = findViewById(R.id.summit_map_view);
        }
        if (mapView == null) {
            Utils.LogE(getApplicationContext(), TAG, "mapView is null");
        } else {
            mapView.onResume();
        }
    }

    @Override
    protected void onStart() {
        Utils.LogV(getApplicationContext(), TAG, "onStart");
        super.onStart();
        // While googleMap is null, mapView.onStart is skipped.
        if (googleMap == null) {
            Utils.LogE(getApplicationContext(), TAG, "googleMap is null");
            return;
        }

        if (mapView == null) {
            mapView = findViewById(R.id.summit_map_view);
        }
        if (mapView == null) {
            Utils.LogE(getApplicationContext(), TAG, "mapView is null");
        } else {
            mapView.onStart();
        }
    }

    @Override
    protected void onStop() {
        Utils.LogV(getApplicationContext(), TAG, "onStop");
        if (mapView == null) {
            mapView = findViewById(R.id.summit_map_view);
        }
        if (mapView == null) {
            Utils.LogE(getApplicationContext(), TAG, "mapView is null");
        } else {
            // Stops the map so it no longer draws while the activity is stopped.
            mapView.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Utils.LogV(getApplicationContext(), TAG, "onDestroy");
        if (mapView == null) {
            mapView = findViewById(R.id.summit_map_view);
        }
        if (mapView == null) {
            Utils.LogE(getApplicationContext(), TAG, "mapView is null");
        } else {
            // Releases the map's resources before the activity is torn down.
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Utils.LogV(getApplicationContext(), TAG, "onLowMemory");
        super.onLowMemory();
        if (mapView == null) {
            mapView = findViewById(R.id.summit_map_view);
        }
        if (mapView == null) {
            Utils.LogE(getApplicationContext(), TAG, "mapView is null");
        } else {
            // Passes the low-memory signal on to the map.
            mapView.onLowMemory();
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Utils.LogV(getApplicationContext(), TAG, "onMapReady");
        this.googleMap = googleMap;
        // When onCreate returned early, the map is still resumed and a snackbar reports the
        // problem, but no marker, camera position or tips are set.
        if (mSummit == null) {
            Utils.LogE(getApplicationContext(), TAG, "The summit is null");
            mapView.onResume();
            Utils.showSnack(mapView, getString(R.string.summit_details_something_went_wrong_summit_info));
            return;
        }

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setIndoorLevelPickerEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setMapToolbarEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(true);

        double lat = Double.parseDouble(mSummit.mLatitude);
        double lng = Double.parseDouble(mSummit.mLongitude);
        LatLng coordinates = new LatLng(lat, lng);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(coordinates);
        // The marker hue comes from the summit's points, the same way the points label gets its
        // colour from the summit.
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(
                SummitUtils.GetSummitPointsColorHue(getApplicationContext(), mSummit.mPoints)));
        markerOptions.title(mSummit.mSummitCode + " " + mSummit.mSummitName);
        final Marker marker = this.googleMap.addMarker(markerOptions);

        CameraPosition.Builder cameraPositionBuilder = CameraPosition.builder();
        cameraPositionBuilder.target(coordinates);
        // Starts centred on the summit at zoom 15. The first location fix replaces this with a
        // view that fits both the summit and the user.
        cameraPositionBuilder.zoom(15);
        CameraPosition cameraPosition = cameraPositionBuilder.build();
        this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // The listener returns false on every path, so the map still performs its default marker
        // behaviour, such as showing the info window, after any tip.
        this.googleMap.setOnMarkerClickListener(clickedMarker -> {
            if (marker == null) {
                Utils.LogE(getApplicationContext(), TAG, "marker is null");
                return false;
            }

            // Only the summit marker triggers the navigate tip; taps on the current-location
            // marker do not.
            if (clickedMarker.getId().equals(marker.getId())) {
                if (preferences != null && !preferences.getBoolean(KEY_TIPS_SUMMIT_DETAILS_CLICK_TO_NAVIGATE_DONE, false)) {
                    // The flag is saved before the tip is shown, so the tip appears only once
                    // while the preference keeps its value.
                    preferences.edit().putBoolean(KEY_TIPS_SUMMIT_DETAILS_CLICK_TO_NAVIGATE_DONE, true).apply();
                    int backgroundColor = Utils.getTooltipBackgroundColor(this);
                    int textColor = Utils.getTooltipTextColor(this);
                    View anchor = findViewById(R.id.summit_details_navigate_tooltip_anchor);
                    new SimpleTooltip.Builder(this)
                            .anchorView(anchor)
                            .text(R.string.tip_click_to_navigate)
                            .backgroundColor(backgroundColor)
                            .arrowColor(backgroundColor)
                            .textColor(textColor)
                            .gravity(Gravity.TOP)
                            .animated(true)
                            .transparentOverlay(false)
                            .build()
                            .show();
                }
            }
            return false;
        });

        // The click-summit tip appears on the first map load only; later loads find the flag
        // already set.
        if (preferences != null && !preferences.getBoolean(KEY_TIPS_SUMMIT_DETAILS_CLICK_SUMMIT_DONE, false)) {
            preferences.edit().putBoolean(KEY_TIPS_SUMMIT_DETAILS_CLICK_SUMMIT_DONE, true).apply();
            int backgroundColor = Utils.getTooltipBackgroundColor(this);
            int textColor = Utils.getTooltipTextColor(this);
            View anchor = findViewById(R.id.summit_details_click_summit_tooltip_anchor);
            new SimpleTooltip.Builder(this)
                    .anchorView(anchor)
                    .text(R.string.tip_click_summit)
                    .backgroundColor(backgroundColor)
                    .arrowColor(backgroundColor)
                    .textColor(textColor)
                    .gravity(Gravity.TOP)
                    .animated(true)
                    .transparentOverlay(false)
                    .overlayOffset(100)
                    .build()
                    .show();
        }

        // Resumes the map here because onResume skipped it while googleMap was still null.
        mapView.onResume();
    }

    public void onNewSpotClicked(View view) {
        Utils.LogV(getApplicationContext(), TAG, "onNewSpotClicked");
        // The summit is looked up again from the shared list by showingItemAt. An out-of-range
        // index logs an error and starts nothing.
        Summit summit;
        try {
            summit = SummitUtils.mSummits.get(showingItemAt);
        } catch (IndexOutOfBoundsException e) {
            Utils.LogE(getApplicationContext(), TAG, "Index Out Of Bounds Exception exception: "+e.toString());
            return;
        }

        Intent intent = new Intent(this, SendSpotActivity.class);
        // The flag and the summit code travel to the spot screen as intent extras.
        intent.putExtra("spotthissummit", true);
        intent.putExtra("summitcode", summit.mSummitCode);
        startActivity(intent);
    }

    public void onNewAlertClicked(View view) {
        Utils.LogV(getApplicationContext(), TAG, "onNewAlertClicked");
        Summit summit;
        try {
            summit = SummitUtils.mSummits.get(showingItemAt);
        } catch (IndexOutOfBoundsException e) {
            Utils.LogE(getApplicationContext(), TAG, "Index Out Of Bounds Exception exception: "+e.toString());
            return;
        }

        Intent intent = new Intent(this, SendAlertActivity.class);
        // The flag and the summit code travel to the alert screen as intent extras.
        intent.putExtra("alertthissummit", true);
        intent.putExtra("summitcode", summit.mSummitCode);
        startActivity(intent);
    }

    public void onShowDirectionsClicked(View view) {
        Utils.LogV(getApplicationContext(), TAG, "onShowDirectionsClicked");
        // The request code must match onRequestPermissionsResult; when the permission is missing,
        // directions start from that callback instead of here.
        if (!Permissions.checkAndRequestPermission(getApplicationContext(), this, Manifest.permission.ACCESS_FINE_LOCATION, Permissions.PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) {
            return;
        }
        startShowingDirections();
    }

    /**
     * Called by LocationManager for each fix after requestLocationUpdates registered this
     * activity; the first fix also ends the waiting dialog.
     */
    public void onLocationChanged(Location location) {
        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();

        // Hiding rather than dismissing keeps the dialog for the next directions request.
        if (progressDialogLocation != null) progressDialogLocation.hide();
        if (mSummit == null) {
            Utils.LogE(getApplicationContext(), TAG, "Summit is null; skipping location data processing");
            return;
        }

        try {
            double summitLatitude = Double.parseDouble(mSummit.mLatitude);
            double summitLongitude = Double.parseDouble(mSummit.mLongitude);
            // distanceBetween writes the distance in metres to index 0 and the initial bearing in
            // degrees to index 1; index 2 is filled but not read.
            float[] result = new float[3];
            Location.distanceBetween(currentLatitude, currentLongitude, summitLatitude, summitLongitude, result);
            mSummit.mDistance = result[0];
            mSummit.mBearing = result[1];
            mSummit.mBearingString = Distance.bearingString(mSummit.mBearing);
        } catch (NumberFormatException e) {
            Utils.LogE(getApplicationContext(), TAG, "Number format exception: "+e.getMessage());
        }

        String distanceText = "";
        switch (Utils.getCurrentUnitsSystem(getApplicationContext())) {
            case METRIC:
                // For example, 850 m shows "850 m", and 12345 m shows "12.3 km".
                if (mSummit.mDistance < 1000) {
                    distanceText = String.format(Locale.US, "%.0f m", mSummit.mDistance);
                } else {
                    distanceText = String.format(Locale.US, "%.1f km", mSummit.mDistance / 1000);
                }
                break;
            case IMPERIAL:
                // Converts metres to feet; 5280 feet make a mile. For example, 1000 m is 3280.84
                // ft and shows "3281 ft", while 2000 m is 6561.68 ft and shows "1.2 mi".
                double distanceFeet = mSummit.mDistance * 3.28084;
                if (distanceFeet < 5280) {
                    distanceText = String.format(Locale.US, "%.0f ft", distanceFeet);
                } else {
                    distanceText = String.format(Locale.US, "%.1f mi", distanceFeet / 5280);
                }
                break;
        }

        tvDistance.setText(distanceText);
        // Shows the bearing text from Distance.bearingString followed by the bearing rounded to
        // whole degrees in brackets.
        tvBearing.setText(String.format(Locale.ENGLISH,"%s (%.0f\u00b0)", mSummit.mBearingString, mSummit.mBearing));

        if (googleMap != null) {
            LatLng currentPosition = new LatLng(currentLatitude, currentLongitude);
            // The marker is added on the first fix and only moved afterwards.
            if (currentLocationMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(currentPosition);
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                markerOptions.title("Current location");
                currentLocationMarker = googleMap.addMarker(markerOptions);
            } else {
                currentLocationMarker.setPosition(currentPosition);
            }

            double lat = Double.parseDouble(mSummit.mLatitude);
            double lng = Double.parseDouble(mSummit.mLongitude);
            LatLng summitPosition = new LatLng(lat, lng);

            LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
            latLngBoundsBuilder.include(summitPosition);
            latLngBoundsBuilder.include(currentPosition);
            LatLngBounds latLngBounds = latLngBoundsBuilder.build();

            // Every fix refits the camera so that both points are in view, with 60 px padding. Any
            // zoom or pan the user made is lost.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 60));
        }
        // After a fix the button is hidden; onResume then sees non-empty labels and restarts
        // updates by itself.
        showDirectionsButton(false);
    }

    private void createProgressDialogLocation() {
        // onResume calls this every time, but the dialog is built only once.
        if (progressDialogLocation == null) {
            progressDialogLocation = new ProgressDialog(this);
            progressDialogLocation.setCancelable(true);
            progressDialogLocation.setIndeterminate(true);
            progressDialogLocation.setMessage(getString(R.string.please_wait_location));
            // Cancelling the wait stops the updates and brings the directions button back, so the
            // user can try again.
            progressDialogLocation.setOnCancelListener(dialog -> {
                getLocationManager().removeUpdates((LocationListener) activity);
                showDirectionsButton(true);
            });
        }
    }

    public void onProviderEnabled(String provider) {}

    public void onProviderDisabled(String provider) {
        // Prompts only while the activity is visible, between onResume and onPause.
        if (activityVisible) Utils.promptForLocation(this);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {}

    private LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager;
    }

    /**
     * The Criteria sets no requirements, and enabledOnly is false, so the chosen provider may be
     * switched off.
     */
    private String getProvider() {
        if (provider == null) {
            Criteria criteria = new Criteria();
            provider = getLocationManager().getBestProvider(criteria, false);
        }
        return provider;
    }

    /**
     * Hides the button, registers for updates and then shows the waiting dialog. Cancelling the
     * dialog undoes the first two steps.
     */
    private void startShowingDirections() {
        if(mFirebaseAnalytics!=null){
            mFirebaseAnalytics.logEvent("ss_summit_details_directions", null);
        }
        showDirectionsButton(false);
        // A SecurityException is logged and the dialog is still shown.
        requestLocationUpdates();
        if (progressDialogLocation != null) {
            progressDialogLocation.show();
        }
    }

    /** Updates come at most every 10000 ms (10 s) and only after 2 m of movement. */
    private void requestLocationUpdates() {
        try {
            getLocationManager().requestLocationUpdates(getProvider(), 10000, 2, this);
        } catch (SecurityException e) {
            Utils.LogE(getApplicationContext(), TAG, "Security exception: "+e.getMessage());
        }
    }

    private void showDirectionsButton(boolean show) {
        // Both views are looked up on each call; this method is called from onResume, the dialog's
        // cancel listener and each fix.
        ImageButton buttonDirections = findViewById(R.id.summit_details_show_my_location);
        View divider = findViewById(R.id.summit_details_divider_3_1);
        // Showing the button sets the divider's end margin to 42 dp to leave room for it. Hiding
        // uses GONE and narrows the margin to 4 dp.
        if (show) {
            buttonDirections.setEnabled(true);
            buttonDirections.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) divider.getLayoutParams();
            layoutParams.setMarginEnd((int) Utils.convertDpToPx(getApplicationContext(), 42));
            divider.setLayoutParams(layoutParams);
        } else {
            buttonDirections.setEnabled(false);
            buttonDirections.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) divider.getLayoutParams();
            layoutParams.setMarginEnd((int) Utils.convertDpToPx(getApplicationContext(), 4));
            divider.setLayoutParams(layoutParams);
        }
    }

    @SuppressLint("InlinedApi")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fine-location request is handled; results for other request codes are passed to
        // super and otherwise ignored.
        if (requestCode == Permissions.PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            boolean permissionGranted = false;
            // Access counts as granted only if the first result is granted and every result is
            // granted. For example, [GRANTED, DENIED] gives false, and an empty result array
            // counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Utils.LogI(getApplicationContext(), TAG, "Permission " + permissions[i] + " granted");
                    } else {
                        Utils.LogI(getApplicationContext(), TAG, "Permission " + permissions[i] + " denied");
                        permissionGranted = false;
                    }
                }
            } else {
                for (String permission : permissions) {
                    Utils.LogI(getApplicationContext(), TAG, "Permission " + permission + " denied");
                }
            }
            if (permissionGranted) {
                // On grant, directions start just as if the button had been pressed with the
                // permission already held.
                startShowingDirections();
            }
        }
    }
}
