package com.valnovio.mm;

import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.User;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mmserver.MmServer;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.Callable;

/** What the host and the outside world do around the app in tests. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Starts the backend stand-in, with empty data, on the port of the mm.base_url setting. */
	public static void startServer() {
		MmServer.start(URI.create(MmConfig.BASE_URL).getPort());
	}

	/**
	 * Stops the stand-in once the app's sync task has ended: a task left running would go on with
	 * DataSync's static helpers, which the next test's getInstance points at that test's database.
	 */
	public static void stopServer() {
		waitFor(AppTestSupport::syncIdle);
		MmServer.stop();
	}

	/** True when DataSync runs no upload or download task. */
	public static boolean syncIdle() {
		try {
			Field instance = DataSync.class.getDeclaredField("instance");
			instance.setAccessible(true);
			Object sync = instance.get(null);
			return sync == null || !flag(sync, "isSending") && !flag(sync, "isGeting");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean flag(Object sync, String name) throws ReflectiveOperationException {
		Field field = DataSync.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getBoolean(sync);
	}

	/** A user as LoginActivity leaves it after user/login.do. */
	public static User signIn(String userId) {
		User user = new User();
		user.id = "platform-" + userId;
		user.userId = userId;
		user.nick = "nick";
		user.avatar = "";
		user.userType = 0;
		UserManager.setUser(user);
		UserManager.saveUser();
		return user;
	}

	/**
	 * Static state that outlives a test's application (the sync and change singletons, the
	 * notification switches, the double-tap guard), put back as a fresh start leaves it.
	 */
	public static void resetStatics() {
		setStatic(DataSync.class, "instance", null);
		setStatic(DataChangeManager.class, "sInstance", null);
		GlobalObject.isNotif = true;
		GlobalObject.isOpenShortAccount = true;
		GlobalObject.manager = null;
		GlobalObject.notification = null;
		allowTap();
	}

	/** Lets the next tap through the app's double-tap guard (500 ms of wall time; tests tap faster). */
	public static void allowTap() {
		setStatic(UiUtils.class, "lastClickTime", 0L);
	}

	private static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds (work on other threads posts back to it). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
