// Stand-in for Google Play services' maps model.Marker: a marker placed on the map.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final BitmapDescriptor icon;
    private final boolean draggable;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Moves the marker, as dragging it does. */
    public void setPosition(LatLng latLng) {
        position = latLng;
    }
}
