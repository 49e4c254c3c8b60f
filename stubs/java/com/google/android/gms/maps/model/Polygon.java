// Stand-in for Google Play services' maps model.Polygon: a polygon placed on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<LatLng> points;
    private final int strokeColor;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(PolygonOptions options) {
        points = new ArrayList<>(options.points);
        strokeColor = options.strokeColor;
    }
}
