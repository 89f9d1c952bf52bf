// Stand-in for Google Maps (needs Google Play services, which no host here has): a line shown on a map.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Polyline {
	public final PolylineOptions options;
	private final List<Polyline> shown;
	private final View view;

	/** shown is the list of lines of the map drawn on view. */
	public Polyline(PolylineOptions options, List<Polyline> shown, View view) {
		this.options = options;
		this.shown = shown;
		this.view = view;
	}

	public void remove() {
		shown.remove(this);
		view.invalidate();
	}
}
