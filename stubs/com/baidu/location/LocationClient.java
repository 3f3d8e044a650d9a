/*
 * Stand-in for the Baidu location SDK's client: it takes its fixes from Android's own
 * LocationManager. start() hands on the newest last known location of the enabled providers and
 * then every update they send, until stop(). Each fix reaches every registered listener on the
 * main thread; district and street come from android.location.Geocoder when present, else "".
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The listener list and the started flag are shared by start, stop and deliver, and a last-known
 * fix posted by start is dropped if stop runs first. Unlike the Baidu SDK, which locates through
 * its own service and can hand back GCJ-02 or BD-09 coordinates, each fix here carries the Android
 * provider's raw coordinates. onReceivePoi is never called.
 */
public class LocationClient {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	private final LocationListener mUpdates = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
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

	public LocationClient(Context context) {
		mContext = context;
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return;
		}
		Location newest = null;
		try {
			for (String provider : manager.getProviders(true)) {
				if (LocationManager.GPS_PROVIDER.equals(provider) && !mOption.openGps) {
					continue;
				}
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (newest == null || last.getTime() > newest.getTime())) {
					newest = last;
				}
				manager.requestLocationUpdates(provider, 0, 0, mUpdates, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// no location permission: no fix to hand on
			e.printStackTrace();
		}
		if (newest != null) {
			final Location fix = newest;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					deliver(fix);
				}
			});
		}
	}

	public void stop() {
		mStarted = false;
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null) {
			manager.removeUpdates(mUpdates);
		}
	}

	private void deliver(Location location) {
		if (!mStarted) {
			return;
		}
		String district = "";
		String street = "";
		if (Geocoder.isPresent()) {
			try {
				List<Address> addresses = new Geocoder(mContext, Locale.getDefault()).getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					district = address.getSubLocality() != null ? address.getSubLocality() : "";
					street = address.getThoroughfare() != null ? address.getThoroughfare() : "";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude(), district, street);
		// a copy, since a listener may stop this client or register another one
		List<BDLocationListener> listeners;
		synchronized (mListeners) {
			listeners = new ArrayList<BDLocationListener>(mListeners);
		}
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(bdLocation);
		}
	}
}
