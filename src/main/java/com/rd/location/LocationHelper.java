package com.rd.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.rd.account.UserSession;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Finds where the device is, once per {@link #start()}, through Android's LocationManager (the
 * network provider, else GPS), and names the place with the Geocoder. The last fix is kept for
 * the whole app ({@link #getLatitude()}, {@link #getLongitude()}), and the web pages get it.
 */
public final class LocationHelper {

	/** How long a request waits for a fix before it gives up. */
	private static final long TIMEOUT_MS = 30000;

	/** Told the fix: latitude, longitude and the place's name, or 0, 0 and null when none came. */
	public interface OnLocationListener {
		void onLocation(double latitude, double longitude, String address);
	}

	private static volatile boolean located;
	private static volatile double lastLatitude;
	private static volatile double lastLongitude;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnLocationListener listener;
	private LocationManager manager;
	/** Raised by each start and stop: the outcome of an older request is dropped. */
	private int request;

	public LocationHelper(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
	}

	/** Whether the app has no fix yet. */
	public static boolean needsLocation() {
		return !located;
	}

	public static double getLatitude() {
		return lastLatitude;
	}

	public static double getLongitude() {
		return lastLongitude;
	}

	/** Asks for a fix for the app; the listener hears how it went. */
	public static void requestLocation(OnLocationListener listener) {
		Context context = UserSession.getContext();
		if (context == null) {
			listener.onLocation(0, 0, null);
			return;
		}
		LocationHelper helper = new LocationHelper(context);
		helper.setOnLocationListener(listener);
		helper.start();
	}

	public void setOnLocationListener(OnLocationListener listener) {
		this.listener = listener;
	}

	/** Asks for one fix; a request still under way is replaced. */
	public void start() {
		stop();
		final int current = request;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = null;
		if (manager != null) {
			if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
			} else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
			}
		}
		if (provider == null) {
			fail(current);
			return;
		}
		try {
			Location last = manager.getLastKnownLocation(provider);
			if (last != null) {
				onFix(current, last);
				return;
			}
			manager.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
		} catch (SecurityException e) {
			fail(current);
			return;
		}
		handler.postDelayed(timeout, TIMEOUT_MS);
	}

	/** Gives up the request under way; its outcome is not told. */
	public void stop() {
		request++;
		handler.removeCallbacks(timeout);
		if (manager != null) {
			manager.removeUpdates(updates);
		}
	}

	/** Stops and forgets the listener. */
	public void destroy() {
		stop();
		listener = null;
	}

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			int current = request;
			handler.removeCallbacks(timeout);
			manager.removeUpdates(this);
			onFix(current, location);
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
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			int current = request;
			if (manager != null) {
				manager.removeUpdates(updates);
			}
			fail(current);
		}
	};

	private void onFix(final int current, Location location) {
		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();
		lastLatitude = latitude;
		lastLongitude = longitude;
		located = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String address = describe(latitude, longitude);
				handler.post(new Runnable() {
					@Override
					public void run() {
						deliver(current, latitude, longitude, address);
					}
				});
			}
		}, "LocationHelper").start();
	}

	private void fail(final int current) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				deliver(current, 0, 0, null);
			}
		});
	}

	void deliver(int current, double latitude, double longitude, String address) {
		if (current == request && listener != null) {
			listener.onLocation(latitude, longitude, address);
		}
	}

	/** The place's name from the Geocoder, or the coordinates when it names none. */
	String describe(double latitude, double longitude) {
		try {
			if (Geocoder.isPresent()) {
				List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(
						latitude, longitude, 1);
				if (found != null && !found.isEmpty()) {
					Address address = found.get(0);
					StringBuilder text = new StringBuilder();
					for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
						if (address.getAddressLine(i) != null) {
							text.append(address.getAddressLine(i));
						}
					}
					if (!TextUtils.isEmpty(text)) {
						return text.toString();
					}
					if (!TextUtils.isEmpty(address.getLocality())) {
						return address.getLocality();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return String.format(Locale.US, "%.5f,%.5f", latitude, longitude);
	}
}
