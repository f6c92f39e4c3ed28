/*
 * Shows every loaded summit on a map, each as a marker coloured by its points, together with a
 * blue marker at the latitude and longitude passed in the intent. onCreate requests the map only
 * when SummitUtils.mSummits has entries, and otherwise shows a snackbar. onMapReady sets the map
 * controls and adds the markers, and once the map has loaded it moves the camera to fit all summit
 * positions.
 */
package ro.valnedor.sotaspotter;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.summits.Summit;
import ro.valnedor.sotaspotter.summits.SummitUtils;

public class SummitsMapActivity extends FragmentActivity implements OnMapReadyCallback {

    private static final String TAG = "SummitsMapActivity";
    private GoogleMap mMap;
    private double latitude;
    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summits_map);
        
        // Both coordinates default to 0 when the extra is missing.
        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);

        // With an empty list the map is never requested, so onMapReady does not run.
        if (SummitUtils.mSummits.size() > 0) {
            // Obtain the SupportMapFragment and get notified when the map is ready to be used.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
            else {
                Utils.LogE(getApplicationContext(), TAG, "Could not get the SupportMapFragment");
            }
        }
        else {
            Utils.LogE(getApplicationContext(), TAG, "The summits list is empty");
            View parentLayout = findViewById(R.id.map);
            Utils.showSnack(parentLayout, getString(R.string.send_spot_no_summits_nearby));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Utils.LogV(getApplicationContext(), TAG, "onMapReady()");

        mMap = googleMap;

        UiSettings mapSettings = mMap.getUiSettings();
        mapSettings.setIndoorLevelPickerEnabled(true);
        mapSettings.setMyLocationButtonEnabled(true);
        mapSettings.setMapToolbarEnabled(true);
        mapSettings.setCompassEnabled(true);
        mapSettings.setZoomControlsEnabled(true);

        if (SummitUtils.mSummits.size() > 0) {
            // The bounds collect only summit positions, not the user's location, so the camera
            // frames the summits.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // Add a marker for the user location
            LatLng myLocation = new LatLng(latitude, longitude);
            mMap.addMarker(new MarkerOptions()
                    .position(myLocation)
                    .title("Current location")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
            );

            for (int i = 0; i < SummitUtils.mSummits.size(); i++) {
                Summit summit = SummitUtils.mSummits.get(i);
                // Null entries are skipped and add nothing to the bounds.
                if (summit == null) continue;

                // Coordinates are held as strings; parseDouble throws NumberFormatException on
                // text that is not a number.
                double lat = Double.parseDouble(summit.mLatitude);
                double lng = Double.parseDouble(summit.mLongitude);

                LatLng position = new LatLng(lat, lng);
                builder.include(position);

                // The label is the summit_map_points resource followed by a space and the summit's
                // points value.
                String points = getString(R.string.summit_map_points) + " " + summit.mPoints;

                mMap.addMarker(new MarkerOptions()
                        .position(position)
                        .title(summit.mSummitCode + " " + summit.mSummitName)
                        .snippet(points)
                        .icon(BitmapDescriptorFactory.defaultMarker(SummitUtils.GetSummitPointsColorHue(getApplicationContext(), summit.mPoints)))
                );
            }
            // newLatLngBounds with padding needs the map to be laid out, so the captured builder
            // is built and the camera moved only in the loaded callback.
            mMap.setOnMapLoadedCallback(() -> {
                Utils.LogV(getApplicationContext(), TAG, "onMapLoaded()");
                LatLngBounds bounds = builder.build();
                int padding = 60; // offset from edges of the map in pixels
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            });
        }
        else {
            Utils.LogE(getApplicationContext(), TAG, "The summits list is empty");
        }
    }
}
