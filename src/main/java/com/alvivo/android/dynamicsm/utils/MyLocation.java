package com.alvivo.android.dynamicsm.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Obtiene una ubicacion del GPS o de la red: la ultima conocida si existe, si no pide una sola
 * actualizacion y espera hasta TIMEOUT_MS.
 */
public class MyLocation {

    private static final long TIMEOUT_MS = 20000;
    /**
     * GPS is listed first, but order does not choose the winner. Among last known fixes the newest
     * wins, and among live updates the first to arrive wins.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private Activity activity;
    private LocationManager locationManager;
    private LocationResult locationResult;
    private Handler handler;

    public MyLocation(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when a location was delivered or requested. With no provider enabled, or
     * without location permission, gotLocation(null) is called and false is returned.
     */
    public boolean getLocation(Context context, LocationResult result) {
        locationResult = result;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> enabled = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                enabled.add(provider);
            }
        }
        if (enabled.isEmpty()) {
            result.gotLocation(null);
            return false;
        }
        try {
            // The newest last known fix of the enabled providers is used when there is one.
            Location best = null;
            for (String provider : enabled) {
                Location last = locationManager.getLastKnownLocation(provider);
                // Fix times are compared, not accuracy, so a newer network fix beats an older GPS
                // one.
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
            if (best != null) {
                result.gotLocation(best);
                return true;
            }
            // This handler and the listener both run on the main looper. deliver is therefore
            // never run by two threads at once.
            handler = new Handler(activity.getMainLooper());
            // The timeout is posted before the requests, so providers that never answer still end
            // in gotLocation(null) after 20 s.
            handler.postDelayed(timeout, TIMEOUT_MS);
            for (String provider : enabled) {
                // Every enabled provider shares the one listener. removeUpdates in deliver cancels
                // whichever request has not answered yet.
                locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            result.gotLocation(null);
            return false;
        }
        return true;
    }

    /**
     * Only the first fix is delivered; the other provider's request and the timeout are cancelled.
     */
    private void deliver(Location location) {
        // The timeout is removed first so that it cannot call gotLocation a second time after a
        // fix was delivered.
        handler.removeCallbacks(timeout);
        locationManager.removeUpdates(listener);
        locationResult.gotLocation(location);
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            deliver(null);
        }
    };

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    public abstract static class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
