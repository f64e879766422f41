/*
 * Checks what happens when the last ride is checked in. Five check-ins are placed on the server
 * and loaded at start, and the sixth is scanned through the check-in screen. The completion screen
 * that opens next is checked for its totals, its share chooser and its prize dialog, and a later
 * launch must not open it again. A second test checks that the claim-wristband menu item appears
 * only once ride 7, the sixth ride, has been checked in.
 */
package com.alronia.challenge;

import static com.alronia.challenge.PagesTest.checkIns;
import static com.alronia.challenge.PagesTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alronia.challenge.stub.WebApiServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class CompleteTest extends AppTest {

	/**
	 * Builds a single-pointer event at (1, 1) with the same down and event time and no meta state.
	 * The share view is driven by a DOWN then UP pair rather than performClick.
	 */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	@Test
	public void lastRideOpensCompleteOnce() throws Exception {
		String token = registerAccount("complete@example.com");
		checkIns(token, 9, 3, 4, 5, 8);
		ActivityController<MainActivity> main = launchMain();
		waitFor("status", () -> title(main.get(), R.id.rideInfoCount).equals("5"));
		// With five of the six rides checked in, nothing is started at launch.
		assertNull(shadowOf(main.get()).getNextStartedActivity());

		selectMenu(main.get(), R.string.title_activity_checkin);
		ActivityController<CheckinActivity> checkin = openNext(main);
		// Ride 7 is scanned with the code the server holds for it and with location checking off,
		// so no GPS fix is needed.
		showToCamera(qrFrame("http://example.com/c?atcride=7&atcconfirmation=" + WebApiServer.start().rideCode(7) + "&atcdisablelocation=1"));
		waitFor("check-in", () -> checkin.get().isFinishing());
		close(checkin);

		// After the check-in screen closes, the next activity the main screen starts is the
		// completion screen.
		ActivityController<CompleteActivity> complete = openNext(main);
		// Reversed: loops, check-ins, then distance (7150 m).
		assertEquals("11", title(complete.get(), R.id.rideInfoCount));
		assertEquals("6", title(complete.get(), R.id.rideInfoDistance));
		// 7150 m is shown with one decimal: 7.15 becomes "7.2km".
		assertEquals("7.2km", title(complete.get(), R.id.rideInfoInversions));

		View share = complete.get().findViewById(R.id.shareBoard);
		touch(share, MotionEvent.ACTION_DOWN);
		touch(share, MotionEvent.ACTION_UP);
		Intent chooser = shadowOf(complete.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent, whose text is share_completed_text.
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(complete.get().getString(R.string.share_completed_text), sent.getStringExtra(Intent.EXTRA_TEXT));

		complete.get().findViewById(R.id.continueButton).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(complete.get().getString(R.string.claim_prize_info), shadowOf(info).getMessage().toString());
		// Confirming the prize information closes the completion screen.
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(complete.get().isFinishing());
		close(complete);

		// Restarted with the same token: the status loads (a 7th check-in shows) but no new screen.
		checkIns(token, 9);
		ActivityController<MainActivity> restarted = launchMain();
		waitFor("status", () -> title(restarted.get(), R.id.rideInfoCount).equals("7"));
		assertNull(shadowOf(restarted.get()).getNextStartedActivity());
	}

	@Test
	public void claimPrizeOnlyWhilePrizeAvailable() throws Exception {
		String token = registerAccount("prize@example.com");
		checkIns(token, 9, 3, 4, 5, 8);
		ActivityController<MainActivity> main = launchMain();
		waitFor("status", () -> title(main.get(), R.id.rideInfoCount).equals("5"));
		// With five check-ins there is no claim-wristband menu item.
		assertNull(menuItem(main.get(), R.string.title_claim_wristband));

		checkIns(token, 7);
		ActivityController<MainActivity> later = launchMain();
		// After ride 7 the item appears once the status has loaded.
		waitFor("prize", () -> menuItem(later.get(), R.string.title_claim_wristband) != null);
		// Activities started earlier are cleared, so the next started activity is the one the menu
		// item starts.
		shadowOf(later.get()).clearNextStartedActivities();
		selectMenu(later.get(), R.string.title_claim_wristband);
		assertEquals(ClaimPrizeActivity.class, openNext(later).get().getClass());
	}
}
