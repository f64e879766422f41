/*
 * Exercises registration. The form and the Facebook login each create an account on the local API
 * server and store its token in WebSettings. Local checks stop bad input before anything is sent,
 * and server and network refusals raise alerts, while a failure that arrives after the screen is
 * destroyed raises none. Each test gets RegisterActivity as the screen a fresh main screen starts
 * when no account is registered, fills it with fill and pickBirthday, and taps Start.
 * resetFacebook clears the user set on LoginButton so no test sees another's.
 */
package com.alronia.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.alronia.challenge.stub.WebApiServer;
import com.alronia.challenge.web.WebHelpers;
import com.alronia.challenge.web.WebSettings;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class RegisterTest extends AppTest {

	@After
	public void resetFacebook() {
		LoginButton.setStandInUser(null);
	}

	@Test
	public void registersByFormAndShowsHome() throws Exception {
		ActivityController<MainActivity> main = launchMain();
		ActivityController<RegisterActivity> register = openNext(main);
		RegisterActivity activity = register.get();

		AutoCompleteTextView email = activity.findViewById(R.id.email);
		// The e-mail suggestions fill in later, so the test waits for them. The first suggestion
		// is OWNER_EMAIL.
		waitFor("profile e-mail", () -> email.getAdapter() != null && email.getAdapter().getCount() > 0);
		assertEquals(OWNER_EMAIL, email.getAdapter().getItem(0));
		// In the default locale the opt-in box is hidden; the German test shows it.
		assertEquals(View.GONE, activity.findViewById(R.id.chk_opt_in).getVisibility());

		fill(activity, "Form User", "Form@Example.COM");
		pickBirthday(activity);
		activity.findViewById(R.id.register_start_challenge).performClick();
		waitFor("registration", activity::isFinishing);

		close(register);
		String token = WebApiServer.start().tokenOf("form@example.com");
		assertEquals(token, WebSettings.getInstance().getToken());
		Map<String, String> account = WebApiServer.start().accountOf("form@example.com");
		// pickBirthday gives 15 March 1990, which the server stores as 1990-03-15. With no opt-in
		// shown, agree is sent as "0".
		assertEquals("1990-03-15", account.get("birthday"));
		assertEquals("0", account.get("agree"));
		assertNull(account.get("facebook_id"));
		assertFalse(main.get().isFinishing());
		assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof RideStatsFragment);
	}

	@Test
	public void registersWithFacebookUnlessDetailsAreMissing() throws Exception {
		ActivityController<MainActivity> main = launchMain();
		ActivityController<RegisterActivity> register = openNext(main);
		RegisterActivity activity = register.get();
		View facebook = activity.findViewById(R.id.login_facebook_button);

		// A profile with no name and no e-mail is refused with a toast, leaving no active session
		// and no dialog.
		LoginButton.setStandInUser(user("fb-1", null, null));
		facebook.performClick();
		idle();
		assertEquals(activity.getString(R.string.facebook_empty_details), ShadowToast.getTextOfLatestToast());
		assertNull(Session.getActiveSession());
		assertNull(ShadowDialog.getLatestDialog());

		LoginButton.setStandInUser(user("fb-42", "Fay Book", "fay@example.com"));
		facebook.performClick();
		// The name is filled from the profile, and registration then goes on without a tap on
		// Start.
		assertEquals("Fay Book", ((TextView) activity.findViewById(R.id.registerFullName)).getText().toString());
		waitFor("registration", activity::isFinishing);

		close(register);
		assertEquals("fb-42", WebApiServer.start().facebookIdOf("fay@example.com"));
		// The profile birthday "03/15/1990" is sent as 1990-03-15.
		assertEquals("1990-03-15", WebApiServer.start().accountOf("fay@example.com").get("birthday"));
		assertEquals(WebApiServer.start().tokenOf("fay@example.com"), WebSettings.getInstance().getToken());
		assertEquals("fb-42", WebSettings.getInstance().getFacebookId());
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void formChecksStopBadInput() throws Exception {
		RegisterActivity activity = this.<RegisterActivity>openNext(launchMain()).get();
		TextView name = activity.findViewById(R.id.registerFullName);
		TextView email = activity.findViewById(R.id.email);
		TextView birthday = activity.findViewById(R.id.dateOfBirth);

		// the soft keyboard's action key on the e-mail box tries to register as well
		EditorInfo keyboard = new EditorInfo();
		// onCreateInputConnection fills the EditorInfo. The action sent is actionId when a custom
		// label is set, and otherwise the IME action bits of imeOptions, as a keyboard would send
		// it.
		email.onCreateInputConnection(keyboard);
		email.onEditorAction(keyboard.actionLabel != null ? keyboard.actionId : keyboard.imeOptions & EditorInfo.IME_MASK_ACTION);
		idle();
		// All three fields are empty, so all three get an error at once.
		assertError(activity, R.string.register_invalid_fullname, name);
		assertError(activity, R.string.register_invalid_email, email);
		assertError(activity, R.string.register_invalid_birthday, birthday);

		fill(activity, "Al", "a b@example.com");
		activity.findViewById(R.id.register_start_challenge).performClick();
		idle();
		assertError(activity, R.string.register_bad_words, name);
		assertError(activity, R.string.error_invalid_email, email);

		fill(activity, "Tester", "tester@example.com");
		activity.findViewById(R.id.register_start_challenge).performClick();
		idle();
		// Valid values clear the name and e-mail errors, but the birthday is still unset and keeps
		// its error.
		assertNull(name.getError());
		assertNull(email.getError());
		assertError(activity, R.string.register_invalid_birthday, birthday);

		// No progress dialog appeared and no account exists, so the checks ran before any request.
		assertNull("nothing may be sent", ShadowDialog.getLatestDialog());
		assertNull(WebApiServer.start().accountOf("tester@example.com"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void serverRefusalsShowTheirMessages() throws Exception {
		// An account with this address already exists, so the form's attempt below is a duplicate.
		WebHelpers.post(WebHelpers.getApiUrl() + "/register-device", "name=Tester&email=dup@example.com&birthday=1990-01-01");
		RegisterActivity activity = this.<RegisterActivity>openNext(launchMain()).get();
		TextView email = activity.findViewById(R.id.email);
		pickBirthday(activity);

		fill(activity, "Second User", "dup@example.com");
		// A duplicate both shows an alert and sets the error on the e-mail field.
		assertAlert(activity, R.string.register_duplicate);
		assertError(activity, R.string.register_duplicate, email);

		network(false);
		fill(activity, "Second User", "second@example.com");
		assertAlert(activity, R.string.register_no_internet);

		network(true);
		WebApiServer.stop();
		// With the network back but the server stopped, the general failure message appears. No
		// token is stored.
		assertAlert(activity, R.string.register_failed_general);
		assertFalse(activity.isFinishing());
		assertFalse(WebSettings.getInstance().hasToken());
	}

	@Test
	public void failureAfterTheScreenHasGoneShowsNoAlert() throws Exception {
		ActivityController<RegisterActivity> register = openNext(launchMain());
		fill(register.get(), "Late User", "late@example.com");
		pickBirthday(register.get());
		// a server that takes the request and drops it only after the screen has gone
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(20000);
			setStatic(WebHelpers.class, "apiUrl", "http://localhost:" + server.getLocalPort() + "/api");
			register.get().findViewById(R.id.register_start_challenge).performClick();
			// The request has arrived. The screen is destroyed first and only then is the
			// connection dropped, so the failure reaches a screen that is gone.
			Socket request = server.accept();
			register.pause().stop().destroy();
			request.close();
		}
		// About two seconds, 40 × 50 ms, of idling gives any late alert time to appear.
		for (int i = 0; i < 40; i++) {
			sleep(50);
			idle();
		}
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert is still the progress dialog, and it is no longer showing; no failure
		// alert was added.
		assertTrue(latest instanceof ProgressDialog && !latest.isShowing());
	}

	@Test
	public void termsAndInfoOpenAndClose() throws Exception {
		ActivityController<RegisterActivity> register = openNext(launchMain());
		TextView terms = register.get().findViewById(R.id.register_terms_and_conditions);
		// The terms text carries exactly one link, and clicking it opens the terms screen.
		ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(terms);
		ActivityController<?> termsScreen = openNext(register);
		assertTrue(termsScreen.get() instanceof TermsAndConditionsActivity);
		pressBack(termsScreen);
		close(termsScreen);

		// The back button opens InfoActivity. Its Get Started button closes it and returns to the
		// registration screen, which stays open.
		register.get().findViewById(R.id.backButton).performClick();
		ActivityController<?> info = openNext(register);
		assertTrue(info.get() instanceof InfoActivity);
		info.get().findViewById(R.id.btnGetStarted).performClick();
		assertTrue(info.get().isFinishing());
		close(info);
		assertFalse(register.get().isFinishing());

		registerAccount("info@example.com");
		// Once an account is registered, the main menu's info entry opens InfoActivity as well.
		ActivityController<MainActivity> main = launchMain();
		selectMenu(main.get(), R.string.menu_info);
		assertTrue(openNext(main).get() instanceof InfoActivity);
	}

	@Test
	@Config(qualifiers = "de")
	public void germanOptInIsShownAndSent() throws Exception {
		RegisterActivity activity = this.<RegisterActivity>openNext(launchMain()).get();
		View optIn = activity.findViewById(R.id.chk_opt_in);
		assertEquals(View.VISIBLE, optIn.getVisibility());
		optIn.performClick();

		fill(activity, "Greta", "greta@example.de");
		pickBirthday(activity);
		activity.findViewById(R.id.register_start_challenge).performClick();
		waitFor("registration", activity::isFinishing);
		assertEquals("1", WebApiServer.start().accountOf("greta@example.de").get("agree"));
	}

	/** Taps Start and waits for the failure alert, which must carry the message. */
	private static void assertAlert(RegisterActivity activity, int message) {
		// The alert present before the tap is remembered so that an older alert cannot satisfy the
		// wait. The progress dialog is skipped as well.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.id.register_start_challenge).performClick();
		waitFor("failure alert", () -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && latest != before && !(latest instanceof ProgressDialog);
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(message), shadowOf(alert).getMessage().toString());
		// The alert is dismissed so the next call starts with no alert showing.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void assertError(RegisterActivity activity, int message, TextView field) {
		// String.valueOf turns a missing error into "null", so the assertion fails with a
		// comparison instead of an exception.
		assertEquals(activity.getString(message), String.valueOf(field.getError()));
	}

	private static GraphUser user(String id, String name, String email) {
		// The map gives the e-mail (null for an incomplete profile) and a fixed birthday; the id
		// and the name come from the getters.
		Map<String, Object> fields = new HashMap<>();
		fields.put("email", email);
		fields.put("birthday", "03/15/1990");
		return new GraphUser() {
			public String getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public Map<String, Object> asMap() {
				return fields;
			}
		};
	}
}
