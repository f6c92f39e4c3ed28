// Stand-in for Google Maps' marker icon: the real map is a renderer on the device. A map that
// draws nothing needs no image, so the icon is a plain token.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
