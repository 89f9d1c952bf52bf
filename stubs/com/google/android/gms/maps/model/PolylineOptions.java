// Stand-in for Google Maps (needs Google Play services, which no host here has): a line to add to a map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	public final List<LatLng> points = new ArrayList<LatLng>();
	public int color = 0xff000000;
	public float width = 10;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	/** The colour of the whole line. */
	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}
}
