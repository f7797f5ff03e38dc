/*
 * Declares one callback, CTLocation, through which an implementer receives an Android Location.
 */
package com.veltebex.mapapi;

import android.location.Location;

public interface LocationProviderInterface{
	public abstract void CTLocation(Location location);
}
