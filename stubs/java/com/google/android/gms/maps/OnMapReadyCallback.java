// Stand-in for Google Play services' maps OnMapReadyCallback (the map renderer is not on this host).
package com.google.android.gms.maps;

/** Receives the map once it can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
