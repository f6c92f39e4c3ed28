// Stand-in for Google Maps' marker icon: the real map is a renderer on the device. It keeps the
// hue it was made with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
