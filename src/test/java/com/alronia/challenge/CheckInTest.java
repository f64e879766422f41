/*
 * Drives check-in end to end. Each test registers an account on the local web API server, launches
 * the main screen, opens the check-in screen from the menu and shows the camera a QR frame built
 * by code(). It then checks the server's counts, the CheckInStatus and StatsHistory singletons,
 * the home counter, and any alarms, notifications and preferences. The helpers run in a fixed
 * order: openCheckIn, then gpsFix if needed, then scan, then close to get back to the main screen.
 * One test changes the JVM-wide default time zone, so restoreZone puts it back after each test.
 */
package com.alronia.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.alronia.challenge.common.CheckInStatus;
import com.alronia.challenge.common.ExceptionErrorFlags;
import com.alronia.challenge.common.StatsHistory;
import com.alronia.challenge.local_notification.LocalNotificationIntentService;
import com.alronia.challenge.stub.WebApiServer;
import com.alronia.challenge.web.WebHelpers;
import com.alronia.challenge.web.WebSettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CheckInTest extends AppTest {
	/**
	 * Captured when the test instance is built, before any test body runs, so it holds the zone
	 * that was in force before withoutNetworkCheckInIsQueuedAndSentOnNextStart switches the
	 * default to Asia/Kolkata.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		// Without this reset, later tests in the same JVM would format and parse dates in the
		// changed zone.
		TimeZone.setDefault(zone);
	}

	/** The text of a ride's QR code. */
	static String code(long ride, String confirmation, boolean gps) {
		// With gps false the text gains atcdisablelocation=1, so no fix is needed. For example,
		// code(3, "bravo3", false) gives
		// ...?atcride=3&atcconfirmation=bravo3&atcdisablelocation=1. Tests that pass true set a
		// gpsFix first.
		return "http://example.com/checkin?atcride=" + ride + "&atcconfirmation=" + confirmation + (gps ? "" : "&atcdisablelocation=1");
	}

	/** The check-in screen, opened from the main menu. */
	ActivityController<CheckinActivity> openCheckIn(ActivityController<MainActivity> main) throws Exception {
		selectMenu(main.get(), R.string.title_activity_checkin);
		// The check-in screen is the activity the main screen starts for that menu entry, so its
		// controller comes from main.
		return openNext(main);
	}

	/** Scans the code and waits until the check-in screen closes or shows a message. */
	static void scan(ActivityController<CheckinActivity> checkin, String text) throws Exception {
		showToCamera(qrFrame(text));
		// Both outcomes are awaited because an accepted scan finishes the activity, while a
		// refusal leaves it open with an alert. Waiting for only one of them would time out on the
		// other.
		waitFor("check-in outcome", () -> checkin.get().isFinishing() || message() != null);
	}

	/** The message of the alert shown (not the progress dialog), or null. */
	static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is a subclass of AlertDialog, so the latest alert may be the progress
		// dialog shown while the check-in is sent. That dialog, like an alert that is no longer
		// showing, counts as no message, so scan keeps waiting.
		return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	static void dismiss(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Lets the click's handlers run before the test's next assertion reads the screen.
		idle();
	}

	static String homeCount(ActivityController<?> main) {
		// Reads the big number on the home screen's count tile, which is the number of check-ins
		// the app currently shows.
		return ((TextView) main.get().findViewById(R.id.rideInfoCount).findViewById(R.id.ride_info_title)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	ActivityController<MainActivity> checkInAndReturn(ActivityController<MainActivity> main, String text, double[] fix) throws Exception {
		ActivityController<CheckinActivity> checkin = openCheckIn(main);
		if (fix != null)
			gpsFix(fix[0], fix[1]);
		scan(checkin, text);
		// Adding the alert text to the failure message shows why the screen stayed open.
		assertTrue("check-in screen still open: " + message(), checkin.get().isFinishing());
		// The expected result is RESULT_OFFSET plus 9, so this helper only fits codes for ride 9,
		// which every caller in this file passes.
		assertEquals(CheckInFragment.RESULT_OFFSET + 9, shadowOf(checkin.get()).getResultCode());
		// close hands back the controller of the activity below the check-in screen, here the main
		// screen.
		return (ActivityController<MainActivity>) close(checkin);
	}

	@Test
	public void checkInWithGpsReachesServerAndHome() throws Exception {
		String token = registerAccount("rider@example.com");
		// A check-in the server already holds (made on another phone) comes with the status on start.
		WebHelpers.post(WebHelpers.getApiUrl() + "/check-in", "device_token=" + token + "&ride=5&confirmation=delta5");
		ActivityController<MainActivity> main = launchMain();
		// The server already holds one check-in, for ride 5, so the home counter must show 1
		// before anything is scanned.
		waitFor("status on start", () -> "1".equals(homeCount(main)));

		// A fix close to the ride, with gps true, so the app's location check passes. Compare the
		// refused test, where 52.1, 9.0 is out of range for ride 3.
		ActivityController<MainActivity> back = checkInAndReturn(main, code(9, "ALPHA9", true), new double[] {52.0003, 9.0002});

		// 2 = the ride 5 check-in from the server plus the ride 9 check-in just scanned.
		assertEquals("2", homeCount(back));
		assertEquals(1, WebApiServer.start().checkInCount(token, 9));
		// CheckInStatus keys its map by the ride id as a string, and the value is the number of
		// check-ins for that ride.
		assertEquals(Long.valueOf(1), CheckInStatus.getInstance().getCheckIns().get("9"));
		// The year comes from Calendar in the default zone. Both the scanned ride and the one
		// loaded from the server must land in this year's history.
		long year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals(Long.valueOf(1), StatsHistory.getInstance().getYear(year).get("9"));
		assertEquals(Long.valueOf(1), StatsHistory.getInstance().getYear(year).get("5"));
	}

	@Test
	public void firstCheckInRemindsADayLater() throws Exception {
		registerAccount("reminded@example.com");
		ActivityController<MainActivity> main = launchMain();
		// Taken before the check-in, so the alarm time can be bounded: it must lie between before
		// + one day and now + one day.
		long before = System.currentTimeMillis();
		// A lower-case confirmation here and an upper-case one in the GPS test both lead to an
		// accepted check-in for ride 9.
		checkInAndReturn(main, code(9, "alpha9", false), null);

		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
		long day = 24 * 60 * 60 * 1000L;
		assertTrue(alarm.triggerAtTime >= before + day && alarm.triggerAtTime <= System.currentTimeMillis() + day);

		// Firing the alarm delivers its PendingIntent. idle then lets the receiver run and request
		// the service.
		alarms.fireAlarm(alarm);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the receiver started no service", started);
		assertEquals(LocalNotificationIntentService.class.getName(), started.getComponent().getClassName());
		// The service is not run just because it was requested. The test builds it from the intent
		// that was started and sends one start command, with flags 0 and startId 1.
		Robolectric.buildService(LocalNotificationIntentService.class, started).create().startCommand(0, 1);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service may post the notification later, so the test waits rather than reading it at
		// once.
		waitFor("the reminder", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The reminder text is remember_that_time formatted with "Red Loop", the ride name this
		// test expects after checking in to ride 9.
		assertEquals(app.getString(R.string.remember_that_time, "Red Loop"), shadowOf(notification).getContentText().toString());
		assertNotNull("the reminder opens nothing", notification.contentIntent);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		// The content intent must start an activity, namely MainActivity, rather than a service or
		// a broadcast.
		assertTrue(shadowOf(notification.contentIntent).isActivity());
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void refusedCheckInsShowTheirMessage() throws Exception {
		String token = registerAccount("refused@example.com");
		ActivityController<MainActivity> main = launchMain();
		ActivityController<CheckinActivity> checkin = openCheckIn(main);

		// Ride 3 scanned with ride 9's confirmation is refused as an invalid code.
		scan(checkin, code(3, "alpha9", false));
		assertEquals(checkin.get().getString(R.string.checkin_failed_invalid_confirmation_code), message());
		// Dismissing the alert keeps the screen open so a second scan can follow.
		dismiss(DialogInterface.BUTTON_POSITIVE);

		gpsFix(52.1, 9.0);
		// The right code for ride 3, but with location checking on and the fix set to 52.1, 9.0.
		// The alert names the ride, "Green Hill", as out of range.
		scan(checkin, code(3, "bravo3", true));
		assertEquals(checkin.get().getString(R.string.checkin_failed_location_out_of_range, "Green Hill"), message());
		assertFalse(checkin.get().isFinishing());
		// Neither refusal reached the server.
		assertEquals(0, WebApiServer.start().checkInCount(token, 3));
	}

	@Test
	public void serverFlagsAreReadInAnyCase() {
		// The flag arrives as "Try_Again" in mixed case and must still set isTryAgain.
		assertTrue(ExceptionErrorFlags.createException("{\"error\": \"busy\", \"flags\": [\"Try_Again\"]}", null).isTryAgain());
	}

	@Test
	public void gpsOffAsksForLocationServices() throws Exception {
		registerAccount("nogps@example.com");
		ActivityController<MainActivity> main = launchMain();
		// GPS is turned off before the check-in screen opens, so the screen finds it disabled
		// while it starts.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<CheckinActivity> checkin = openCheckIn(main);

		assertEquals(checkin.get().getString(R.string.enable_location_services), message());
		// The camera container stays invisible while the prompt is shown.
		assertEquals(View.INVISIBLE, checkin.get().findViewById(R.id.container).getVisibility());
		// Declining the prompt closes the check-in screen.
		dismiss(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(checkin.get().isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void withoutNetworkCheckInIsQueuedAndSentOnNextStart() throws Exception {
		// Asia/Kolkata is UTC+5:30. If the saved time were written in local time, parsing it as
		// UTC would put it 5.5 hours off and fail the 60-second check below.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		String token = registerAccount("offline@example.com");
		ActivityController<MainActivity> main = launchMain();
		network(false);
		// Even offline the screen finishes with the success result, because the check-in is kept
		// locally.
		main = checkInAndReturn(main, code(9, "alpha9", false), null);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// LastCheckIn is read from the "checkInStatus.Preferences" file. The "" default would fail
		// to parse, so a missing value fails the test.
		String saved = RuntimeEnvironment.getApplication().getSharedPreferences("checkInStatus.Preferences", Context.MODE_PRIVATE).getString("LastCheckIn", "");
		assertTrue(saved, Math.abs(utc.parse(saved).getTime() - System.currentTimeMillis()) < 60000);

		// The home screen counts the queued check-in even though the server has none.
		assertEquals("1", homeCount(main));
		assertEquals(0, WebApiServer.start().checkInCount(token, 9));
		// The first pending entry records one failed send, made while the network was off.
		waitFor("a failed send", () -> CheckInStatus.getInstance().getPending().get(0).failedAttempts() == 1);

		// A second scan within 2 minutes is refused before anything is sent.
		ActivityController<CheckinActivity> checkin = openCheckIn(main);
		// A second scan less than two minutes after the first is refused locally, and nothing for
		// ride 3 is ever sent.
		scan(checkin, code(3, "bravo3", false));
		assertEquals(checkin.get().getString(R.string.wait_2_minutes_between_checkins), message());
		dismiss(DialogInterface.BUTTON_POSITIVE);
		pressBack(checkin);
		// Back closes the check-in screen; close then returns the main screen under it.
		main = (ActivityController<MainActivity>) close(checkin);

		network(true);
		// The old main screen is destroyed so that the next launch is a fresh start, with the
		// network back on.
		main.pause().stop().destroy();
		ActivityController<MainActivity> restarted = launchMain();
		// On start the queue is sent and emptied. The server then holds exactly one check-in for
		// ride 9 and none for ride 3.
		waitFor("the queued check-in sent", () -> CheckInStatus.getInstance().getPending().isEmpty());
		assertEquals(1, WebApiServer.start().checkInCount(token, 9));
		assertEquals(0, WebApiServer.start().checkInCount(token, 3));
		// After the refresh, the home screen and CheckInStatus reflect the server's copy of the
		// check-in.
		waitFor("home refreshed", () -> "1".equals(homeCount(restarted)) && CheckInStatus.getInstance().getCheckIns().containsKey("9"));
	}

	@Test
	public void unknownTokenSignsOut() throws Exception {
		String token = registerAccount("forgotten@example.com");
		// Gives the old account one server-side check-in, so the test can later show that it does
		// not reappear.
		WebHelpers.post(WebHelpers.getApiUrl() + "/check-in", "device_token=" + token + "&ride=5&confirmation=delta5");
		ActivityController<MainActivity> before = launchMain();
		waitFor("status on start", () -> "1".equals(homeCount(before)));
		before.pause().stop().destroy();

		// the server restarts and no longer knows the device's token
		WebApiServer.stop();
		// The freshly started server no longer knows the device's token.
		WebApiServer.start();
		ActivityController<MainActivity> main = launchMain();
		// The app reacts to the unknown token by dropping the token it had stored.
		waitFor("sign-out", () -> !WebSettings.getInstance().hasToken());
		ActivityController<RegisterActivity> register = openNext(main);
		// After the sign-out, exactly one registration screen was started.
		assertNull("a second registration screen", shadowOf(main.get()).getNextStartedActivity());

		fill(register.get(), "New Account", "new@example.com");
		pickBirthday(register.get());
		register.get().findViewById(R.id.register_start_challenge).performClick();
		waitFor("registration", register.get()::isFinishing);
		close(register);
		// The new account starts at 0, and the old account's ride 5 is gone from CheckInStatus.
		waitFor("the new account's status", () -> "0".equals(homeCount(main)));
		assertTrue(CheckInStatus.getInstance().getCheckIns().isEmpty());

		// the app starts again offline: the old account's check-in doesn't come back
		setStatic(CheckInStatus.class, "instance", null);
		// With CheckInStatus reset and the network off, the count can only come from what the app
		// stored locally. It must still be 0.
		network(false);
		assertEquals("0", homeCount(launchMain()));
	}
}
