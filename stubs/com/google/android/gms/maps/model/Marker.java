// Stand-in for Google Maps' marker: the real map is a renderer on the device. A marker is plain
// state made from its options, with the id the map gave it.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private LatLng position;
    private final String title;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        position = options.getPosition();
        title = options.getTitle();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }
}
