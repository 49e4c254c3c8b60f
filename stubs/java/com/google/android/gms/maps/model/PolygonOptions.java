// Stand-in for Google Play services' maps model.PolygonOptions: builder for a polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<>();
    int strokeColor = 0xff000000;

    /** Adds vertices to the outline, in order. */
    public PolygonOptions add(LatLng... vertices) {
        points.addAll(Arrays.asList(vertices));
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }
}
