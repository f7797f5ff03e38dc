// Stand-in for the AMap SDK's MapActivity (outside code that can't be had): a plain Activity that hosts map views.
// It is also the lingtu SDK's MapActivity, so the main activity (a BaseView) can host that SDK's MapView as well.
package com.amap.mapapi.map;

public abstract class MapActivity extends com.veltebex.mapapi.MapActivity {
}
