// Stand-in for Google Maps' map fragment: the real one is a renderer on the device backed by
// Google Play services. Its view is a plain, empty FrameLayout and it holds a plain map (GoogleMap)
// that getMapAsync hands over on the main looper, after the caller's onCreate has finished.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The map getMapAsync hands over. */
    public GoogleMap getMap() {
        return map;
    }
}
