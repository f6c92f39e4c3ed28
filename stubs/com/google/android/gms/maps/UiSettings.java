// Stand-in for Google Maps' UI settings: the real map is a renderer on the device. A map that
// draws nothing has no controls, so the settings the app makes change nothing.
package com.google.android.gms.maps;

public class UiSettings {
    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
