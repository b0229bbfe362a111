/*
 * Stand-in for the Baidu location SDK's LocationClient (the SDK is not available here).
 *
 * start() takes ONE fix: the device's last known location from android.location.LocationManager,
 * asking the GPS provider first, then the network provider, then the passive provider. The fix is
 * posted on the main Looper to every registered listener, as the location's own latitude and
 * longitude (no conversion to the coordinate type set in LocationClientOption). stop() before the
 * post has run cancels the delivery.
 *
 * No fix (no provider has a last known location, or location access is refused) is delivered as a
 * BDLocation whose latitude and longitude are both -0.0.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
    };

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation fix = lastKnownFix();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(fix);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /**
     * Posts a single delivery and schedules no repeat, whereas the Baidu client keeps locating at
     * the option's scan span when that span is 1000 ms or more.
     */
    public void start() {
        started = true;
        mainHandler.removeCallbacks(deliver);
        mainHandler.post(deliver);
    }

    public void stop() {
        started = false;
        mainHandler.removeCallbacks(deliver);
    }

    private BDLocation lastKnownFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            for (String provider : PROVIDERS) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null) {
                        return new BDLocation(location.getLatitude(), location.getLongitude());
                    }
                } catch (SecurityException e) {
                    // no location permission: this provider gives no fix
                } catch (IllegalArgumentException e) {
                    // provider unknown on this device
                }
            }
        }
        return new BDLocation(-0.0, -0.0);
    }
}
