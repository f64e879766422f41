package com.alronia.challenge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.widget.TextView;

import com.alronia.challenge.common.CheckInStatus;
import com.alronia.challenge.common.HandsetLocation;
import com.alronia.challenge.common.Rides;
import com.alronia.challenge.common.StatsHistory;
import com.alronia.challenge.stub.WebApiServer;
import com.alronia.challenge.web.WebHelpers;
import com.alronia.challenge.web.WebResponse;
import com.alronia.challenge.web.WebSettings;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a device would: fresh app state, the server stand-in, a profile e-mail, a back
 * and a front camera and a GPS receiver; activities are started and results handed back as
 * Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String OWNER_EMAIL = "owner@example.com";

	private final Map<Activity, ActivityController<?>> parents = new HashMap<>();
	private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();

	@Before
	public void startDevice() throws Exception {
		for (Class<?> singleton : new Class<?>[] {CheckInStatus.class, WebSettings.class, StatsHistory.class, Rides.class, HandsetLocation.class})
			setStatic(singleton, singleton == HandsetLocation.class ? "currentContext" : "instance", null);
		setStatic(HandsetLocation.class, "locationManager", null);
		WebApiServer.start();

		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ProfileProvider.class, ContactsContract.AUTHORITY);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		DeviceCamera.lastCamera = null;
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void stopServer() throws Exception {
		WebApiServer.stop();
		network(true);
	}

	/** A phone without network: the server's host no longer resolves. */
	static void network(boolean on) throws Exception {
		setStatic(WebHelpers.class, "apiUrl", on ? null : "http://no-network.invalid/api");
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A GPS fix at the given place, as the receiver would give it. */
	static void gpsFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
		idle();
	}

	/** A camera preview frame (NV21, 640x480) showing a QR code of the text. */
	static byte[] qrFrame(String text) throws Exception {
		int width = 640, height = 480;
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
		for (int i = width * height; i < frame.length; i++)
			frame[i] = (byte) 128;
		return frame;
	}

	/** Shows a frame to the camera the app is scanning with and waits for the decode. */
	static void showToCamera(byte[] frame) {
		assertNotNull("no camera is scanning", DeviceCamera.lastCamera);
		shadowOf(DeviceCamera.lastCamera).invokePreviewCallback(frame);
		idle();
		for (int i = 0; i < 10; i++) {
			sleep(50);
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets the app's background work run until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(50);
		}
	}

	/** An account made on the server, whose token the app holds. */
	static String registerAccount(String email) {
		WebResponse response = WebHelpers.post(WebHelpers.getApiUrl() + "/register-device", "name=Tester&email=" + email + "&birthday=1990-01-01");
		try {
			String token = new JSONObject(response.getResponse()).getString("token");
			WebSettings.getInstance().updateToken(token);
			return token;
		} catch (JSONException e) {
			throw new AssertionError(response.getResponse(), e);
		}
	}

	ActivityController<MainActivity> launchMain() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return main;
	}

	/** Starts the activity that the given one asked for, as Android would. */
	@SuppressWarnings("unchecked")
	<T extends Activity> ActivityController<T> openNext(ActivityController<?> from) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(from.get()).getNextStartedActivityForResult();
		assertNotNull("no activity was started", request);
		shadowOf(from.get()).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(request.intent.getComponent().getClassName());
		from.pause();
		ActivityController<T> next = Robolectric.buildActivity(type, request.intent).setup();
		from.stop();
		parents.put(next.get(), from);
		requests.put(next.get(), request);
		idle();
		return next;
	}

	/** Closes a finishing activity and hands its result to the one below, which resumes. */
	ActivityController<?> close(ActivityController<?> child) {
		Activity activity = child.get();
		ActivityController<?> parent = parents.remove(activity);
		ShadowActivity.IntentForResult request = requests.remove(activity);
		child.pause().stop().destroy();
		parent.restart();
		if (request.requestCode >= 0)
			shadowOf(parent.get()).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		parent.resume();
		idle();
		return parent;
	}

	static void pressBack(ActivityController<?> controller) {
		controller.get().onBackPressed();
		idle();
	}

	static void fill(RegisterActivity activity, String name, String email) {
		((TextView) activity.findViewById(R.id.registerFullName)).setText(name);
		((TextView) activity.findViewById(R.id.email)).setText(email);
	}

	/** Picks 15 March 1990 in the date field's picker. */
	static void pickBirthday(RegisterActivity activity) {
		activity.findViewById(R.id.dateOfBirth).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 2, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The options menu entry with the given title, or null when the menu doesn't show it. */
	static MenuItem menuItem(Activity activity, int titleRes) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible() && activity.getString(titleRes).contentEquals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		return null;
	}

	static void selectMenu(Activity activity, int titleRes) {
		MenuItem item = menuItem(activity, titleRes);
		assertNotNull("no menu entry", item);
		activity.onOptionsItemSelected(item);
		idle();
	}

	/** The device owner's profile, giving one e-mail address. */
	public static class ProfileProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {OWNER_EMAIL, 1});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
