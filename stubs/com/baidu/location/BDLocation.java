// Stand-in for the Baidu location SDK's BDLocation (outside code that can't be had): one fix, in degrees.
package com.baidu.location;

public class BDLocation {
    private final double latitude_;
    private final double longitude_;

    public BDLocation(double latitude, double longitude) {
        latitude_ = latitude;
        longitude_ = longitude;
    }

    public double getLatitude() {
        return latitude_;
    }

    public double getLongitude() {
        return longitude_;
    }
}
