// Stand-in for Google Maps: the real map is a renderer on the device backed by Google Play services
// and Google's servers. Here the map is plain state (see GoogleMap).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
