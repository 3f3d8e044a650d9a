package com.valnovio.mm;

import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.type.User;
import com.valnovio.mmserver.MmServer;

import org.robolectric.shadows.ShadowLooper;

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

	public static void stopServer() {
		MmServer.stop();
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
