/*
 * Checks that a back key press on the main screen or on the login screen finishes every open
 * activity, not only the one that got the key. A personal-info screen and a guide screen are the
 * other open activities, built before the key is sent.
 */
package com.valnovio.mm.start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.ui.LoginActivity;
import com.valnovio.mm.ui.PersonalInfoActivity;
import com.valnovio.mm.ui.guide.GuideActivity;
import com.valnovio.mm.ui.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Back on the main and login screens closes every open screen (MmApplication.exit). */
@RunWith(RobolectricTestRunner.class)
public class BackExitTest {

	@Before
	public void setUp() {
		// Clears the app's static state left by earlier tests before any screen is built.
		AppTestSupport.resetStatics();
	}

	private static void back(Activity a) {
		// Only the key-down event is sent. The exit has to happen on key-down, since no key-up
		// follows.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backOnMainOrLoginExitsTheApp() {
		AppTestSupport.signIn("25001");
		// Gives account "25001" a budget for month offset 0 before the main screen is built.
		StartFixtures.budget(0, 300000);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		back(main);
		assertTrue(main.isFinishing());
		// The other screen finishes too, which shows that the app's exit closed everything and not
		// just the screen that got the key.
		assertTrue(info.isFinishing());

		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		back(login);
		assertTrue(login.isFinishing());
		assertTrue(guide.isFinishing());
	}
}
