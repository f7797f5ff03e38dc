// Stand-in for the Baidu location SDK's LocationClient (outside code that can't be had): hands on to
// android.location.LocationManager (network provider, or GPS when the option opens it), registered on the main
// Looper; each fix goes to the registered BDLocationListeners in degrees.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager manager_;
    private final List<BDLocationListener> listeners_ = new ArrayList<>();
    private LocationClientOption option_ = new LocationClientOption();
    private boolean started_;

    private final LocationListener androidListener_ = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    public LocationClient(Context context) {
        manager_ = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners_.contains(listener)) {
            listeners_.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        option_ = option;
    }

    public void start() {
        if (started_) {
            manager_.removeUpdates(androidListener_);
        }
        String provider = option_.openGps_ && option_.priority_ == LocationClientOption.GpsFirst
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (option_.scanSpan_ < 1000) {
            manager_.requestSingleUpdate(provider, androidListener_, Looper.getMainLooper());
        } else {
            manager_.requestLocationUpdates(provider, option_.scanSpan_, 0, androidListener_, Looper.getMainLooper());
        }
        started_ = true;
    }

    public void stop() {
        manager_.removeUpdates(androidListener_);
        started_ = false;
    }

    public boolean isStarted() {
        return started_;
    }

    /** Delivers the last known fix of any provider; 0 when there was one, 1 otherwise. */
    public int requestOfflineLocation() {
        Location best = null;
        for (String provider : manager_.getProviders(true)) {
            Location l = manager_.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        if (best == null) {
            return 1;
        }
        deliver(best);
        return 0;
    }

    private void deliver(Location location) {
        BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude());
        for (BDLocationListener l : new ArrayList<>(listeners_)) {
            l.onReceiveLocation(fix);
        }
    }
}
