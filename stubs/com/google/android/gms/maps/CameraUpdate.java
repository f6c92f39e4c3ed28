// Stand-in for Google Maps' camera move: the real map is a renderer on the device. A move is
// applied to the map's plain camera position: to a given position, or to the centre of bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, LatLngBounds bounds) {
        this.position = position;
        this.bounds = bounds;
    }

    CameraPosition apply(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition.Builder().target(bounds.getCenter()).zoom(current.zoom).build();
    }
}
