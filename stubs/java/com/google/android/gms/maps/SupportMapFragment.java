package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the Google Maps fragment (the maps library needs the absent Play services host):
 * a plain view listing the map's markers; tapping one is a tap on its info window.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(0xFFDDE8D0);
        map = new GoogleMap(view);
        return view;
    }

    /**
     * The map is handed over on the main thread once the view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        requireActivity().getWindow().getDecorView().post(() -> {
            if (map != null) {
                callback.onMapReady(map);
            }
        });
    }
}
