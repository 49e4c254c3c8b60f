// Stand-in for Google Play services' maps UiSettings: keeps which map controls are enabled.
package com.google.android.gms.maps;

/**
 * Setters only store flags nothing reads; real ones change map controls.
 */
public class UiSettings {

    private boolean zoomGestures = true;
    private boolean zoomControls;
    private boolean myLocationButton = true;
    private boolean mapToolbar = true;

    UiSettings() {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }
}
