package com.valnovio.mm;

import android.app.Activity;
import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valnovio.mm.data.UserManager;

import java.util.ArrayList;

/**
 * The app: the one Context everything can reach through getInstance(), the list of open screens
 * that exit() closes, and the shared location client with the latest fix it received.
 */
public class MmApplication extends Application {

	private static MmApplication sInstance;

	// 定位
	public LocationClient mLocationClient;
	// 最近一次定位结果, null until the first fix
	public BDLocation mLocation;

	private final ArrayList<Activity> mActivities = new ArrayList<Activity>();

	public static MmApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// Any started client keeps mLocation current, so a screen can read the last fix at once.
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					mLocation = location;
				}
			}

			@Override
			public void onReceivePoi(BDLocation location) {
			}
		});
		// A restarted process finds the signed-in user at once.
		UserManager.initUser();
	}

	public void addActivity(Activity activity) {
		if (!mActivities.contains(activity)) {
			mActivities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	/**
	 * Closes every open screen, which ends the app.
	 */
	public void exit() {
		ArrayList<Activity> activities = new ArrayList<Activity>(mActivities);
		mActivities.clear();
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
