// Stand-in for the AMap SDK's MapActivity (outside code that can't be had): a plain Activity that hosts map views.
package com.amap.mapapi.map;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
