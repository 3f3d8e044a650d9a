/*
 * Stand-in for the Baidu location SDK: one location fix. Coordinates come from Android's own
 * location providers; district and street from android.location.Geocoder, "" when it has none.
 */
package com.baidu.location;

public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;
	private final String mDistrict;
	private final String mStreet;

	BDLocation(double latitude, double longitude, String district, String street) {
		mLatitude = latitude;
		mLongitude = longitude;
		mDistrict = district;
		mStreet = street;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getDistrict() {
		return mDistrict;
	}

	public String getStreet() {
		return mStreet;
	}
}
