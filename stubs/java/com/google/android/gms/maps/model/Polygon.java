// Stand-in for Google Play services' maps model.Polygon: a polygon placed on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<LatLng> points;
    private final int strokeColor;
    private final List<Polygon> map;

    /** Made by GoogleMap.addPolygon, with the list of polygons that the map keeps. */
    public Polygon(PolygonOptions options, List<Polygon> map) {
        points = new ArrayList<>(options.points);
        strokeColor = options.strokeColor;
        this.map = map;
    }

    /** Takes the polygon off the map. */
    public void remove() {
        map.remove(this);
    }
}
