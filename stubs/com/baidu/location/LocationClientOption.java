// Stand-in for the Baidu location SDK's LocationClientOption (outside code that can't be had): LocationClient
// reads GPS/priority and the scan span; coordinate type, service name, POI and cache options have no effect here
// (fixes stay in the degrees Android gives).
package com.baidu.location;

public class LocationClientOption {
    public static final int GpsFirst = 1;
    public static final int NetWorkFirst = 2;

    boolean openGps_;
    int scanSpan_;
    int priority_ = NetWorkFirst;

    public void setOpenGps(boolean openGps) {
        openGps_ = openGps;
    }

    /** Time between fixes in ms; below 1000 a single fix. */
    public void setScanSpan(int scanSpan) {
        scanSpan_ = scanSpan;
    }

    public void setPriority(int priority) {
        priority_ = priority;
    }

    public void setCoorType(String coorType) {
    }

    public void setServiceName(String serviceName) {
    }

    public void setPoiExtraInfo(boolean poiExtraInfo) {
    }

    public void setPoiNumber(int poiNumber) {
    }

    public void disableCache(boolean disableCache) {
    }
}
