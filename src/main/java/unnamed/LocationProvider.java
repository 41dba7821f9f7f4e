package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the device's last known location, from network location updates between start and stop,
 * or else from the providers' last fixes.
 */
public class LocationProvider implements LocationListener {
	private static final long MIN_TIME_MS = 60000;
	private static final float MIN_DISTANCE_M = 100;

	private Context context;
	private LocationManager locationManager;
	private Location lastLocation;

	public LocationProvider(Context context) {
		this.context = context;
	}

	/**
	 * start and getLastLocation both call this, so the manager is fetched on first use and then
	 * reused.
	 */
	public void init() {
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
	}

	public void start() {
		init();
		try {
			// Only the network provider is subscribed, with updates at most every 60000 ms and
			// after at least 100 m of movement. If it is disabled, nothing is requested and
			// nothing is logged.
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
			}
		} catch (Exception e) {
			// no location permission, or no network provider on this device
			Logger.warn("LocationProvider", "Location updates unavailable: " + e.getMessage());
		}
	}

	public void stop() {
		// Calling stop before start or getLastLocation does nothing, since the manager is still
		// null.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * The last location received, or else the newest last fix of the enabled providers; null if
	 * there is none or location may not be read.
	 */
	public synchronized Location getLastLocation() {
		init();
		// The providers' last fixes are scanned only while nothing is stored. The newest one by
		// getTime is kept and returned on later calls.
		if (lastLocation == null) {
			try {
				for (String provider : locationManager.getProviders(true)) {
					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
						lastLocation = location;
					}
				}
			} catch (SecurityException e) {
				Logger.warn("LocationProvider", "No location permission");
			}
		}
		return lastLocation;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		// Synchronized with getLastLocation, so an update cannot interleave with the fallback
		// scan.
		lastLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
