// Stand-in for the AMap SDK's LocationManagerProxy (outside code that can't be had): hands every call on to
// android.location.LocationManager and registers on the main Looper, so callers on threads without a Looper work.
package com.amap.mapapi.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {
    private final LocationManager manager_;
    /** Listeners registered through this proxy, removed by destory() */
    private final List<LocationListener> listeners_ = new ArrayList<>();

    private LocationManagerProxy(Context context) {
        manager_ = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public String getBestProvider(Criteria criteria, boolean enabledOnly) {
        return manager_.getBestProvider(criteria, enabledOnly);
    }

    public synchronized void requestLocationUpdates(String provider, long minTime, float minDistance,
            LocationListener listener) {
        manager_.requestLocationUpdates(provider, minTime, minDistance, listener, Looper.getMainLooper());
        if (!listeners_.contains(listener)) {
            listeners_.add(listener);
        }
    }

    public synchronized void removeUpdates(LocationListener listener) {
        manager_.removeUpdates(listener);
        listeners_.remove(listener);
    }

    /** Removes every listener registered through this proxy (the SDK's spelling). */
    public synchronized void destory() {
        for (LocationListener l : listeners_) {
            manager_.removeUpdates(l);
        }
        listeners_.clear();
    }
}
