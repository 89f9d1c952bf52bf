// Stand-in for Google Maps (needs Google Play services, which no host here has).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
