/*
 * Each location update is written to the static LPAmap.mLocation, so the latest fix can be read
 * from anywhere. Provider and status callbacks are empty.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.zalnolia.tools.ui.BaseView;
import com.zalnolia.tools.ui.LPAmap;

/**
 * Location listener of the main activity: keeps the latest fix in LPAmap.mLocation.
 */
public class AmapLocationListener implements LocationListener {
	final BaseView view;

	public AmapLocationListener(BaseView view) {
		this.view = view;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Replaces the previous fix every time, without any filtering.
		LPAmap.mLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
