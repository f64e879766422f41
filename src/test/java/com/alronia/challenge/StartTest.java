/*
 * Checks how MainActivity starts. Without an account token it opens RegisterActivity, and backing
 * out of that also finishes the main screen. With a token it stays on the home screen, showing
 * RideStatsFragment in its container.
 */
package com.alronia.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

	@Test
	public void withoutTokenRegistersAndBackClosesTheApp() throws Exception {
		ActivityController<MainActivity> main = launchMain();
		ActivityController<RegisterActivity> register = openNext(main);

		// Back on the register screen closes the app instead of returning to an unregistered home
		// screen.
		pressBack(register);
		assertTrue(register.get().isFinishing());
		close(register);
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void withTokenShowsHome() {
		registerAccount("start@example.com");
		ActivityController<MainActivity> main = launchMain();

		assertFalse(main.get().isFinishing());
		// With a token, no other activity is started.
		assertEquals(null, shadowOf(main.get()).peekNextStartedActivity());
		assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof RideStatsFragment);
	}
}
