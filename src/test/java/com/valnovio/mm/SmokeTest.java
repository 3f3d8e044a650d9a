package com.valnovio.mm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.valnovio.mm.ui.LoginActivity;
import com.valnovio.mm.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void newUserLandsOnLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(LoginActivity.class, next).setup();
	}
}
