package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zalnolia.tools.ui.jsfunction.EmpGPS;

/**
 * One fix for EmpGPS: registers itself on the main Looper (GPS, or network when GPS is off), stores
 * the first fix in EmpGPS.LATITUDE/LONGITUDE and then unregisters.
 */
public class LocationListenerAdapter implements LocationListener {
	final EmpGPS owner;
	private final LocationManager locationManager;

	public LocationListenerAdapter(EmpGPS owner, LocationManager locationManager) {
		this.owner = owner;
		this.locationManager = locationManager;
		// Falls back to the network provider only when GPS is disabled. The network provider's own
		// state is not checked.
		String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		// Updates come at most every 2000 ms and 10 m. They are delivered on the main looper
		// whichever thread builds this.
		locationManager.requestLocationUpdates(provider, 2000, 10, this, Looper.getMainLooper());
	}

	@Override
	public void onLocationChanged(Location location) {
		EmpGPS.LATITUDE = location.getLatitude();
		EmpGPS.LONGITUDE = location.getLongitude();
		// Unregistering after the first fix means each instance stores at most one fix.
		locationManager.removeUpdates(this);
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
