// Stand-in for Google Maps' map fragment (needs Google Play services, which no host here has): an
// androidx Fragment whose view is the stand-in GoogleMap's plain drawing of its lines.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;
	private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(inflater.getContext());
		return map.view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		for (OnMapReadyCallback callback : waiting) deliver(callback);
		waiting.clear();
	}

	/** Calls back on the main thread with the map once the view exists. */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (getView() == null) waiting.add(callback);
		else deliver(callback);
	}

	private void deliver(OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
	}
}
