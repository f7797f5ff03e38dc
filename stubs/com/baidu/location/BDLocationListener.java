// Stand-in for the Baidu location SDK's BDLocationListener (outside code that can't be had): the callback of LocationClient.
package com.baidu.location;

public interface BDLocationListener {
    /** A new fix. */
    void onReceiveLocation(BDLocation location);

    /** A fix asked for with POI data (this stand-in has no POI search and never calls it). */
    void onReceivePoi(BDLocation poiLocation);
}
