/*
 * Stand-in for the Baidu location SDK: the settings a LocationClient runs with. Only the GPS switch
 * matters here (whether the "gps" provider is used); the other settings are kept and not used.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps = false;
	String serviceName;
	boolean poiExtraInfo;
	String addrType;
	int poiNumber;
	boolean disableCache;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
		this.poiExtraInfo = poiExtraInfo;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setPoiNumber(int poiNumber) {
		this.poiNumber = poiNumber;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}
}
