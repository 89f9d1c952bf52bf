// Stand-in for Google Maps (needs Google Play services, which no host here has): where the map looks.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	/** The centre of the view, or null before any camera was set. */
	public final LatLng target;

	public CameraPosition(LatLng target) {
		this.target = target;
	}
}
