/*
 * Robolectric tests of the selfie flow on the Selfies page. The first test takes a picture with
 * the front camera, checks it on disk, opens it in the viewer, shares it through a chooser,
 * retakes it and uploads it. The second declines the upload question while the server is down and
 * checks that the report is retried later without a new question. Each test registers an account,
 * launches MainActivity and steps through the activities the page starts, one at a time, with
 * openNext and close. The camera yields whatever bytes are in DeviceCamera.picture when the
 * shutter button is clicked.
 */
package com.alronia.challenge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.alronia.challenge.async.BaseApi;
import com.alronia.challenge.camera.CameraHelper;
import com.alronia.challenge.common.CheckInStatus;
import com.alronia.challenge.common.Ride;
import com.alronia.challenge.common.Rides;
import com.alronia.challenge.stub.WebApiServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@Config(shadows = SelfieTest.FileStreams.class)
public class SelfieTest extends AppTest {
	/**
	 * Robolectric can't decode an image from a file descriptor on SDK 35 (ImageDecoder's nCreate(fd)
	 * is missing and closing the descriptor needs --add-opens java.base/java.io), so Uris are opened
	 * as streams, ImageDecoder's own fallback when there is no descriptor.
	 */
	@Implements(ContentResolver.class)
	public static class FileStreams extends ShadowContentResolver {
		@Implementation
		protected AssetFileDescriptor openAssetFileDescriptor(Uri uri, String mode) {
			return null;
		}
	}

	/**
	 * openCamera always clicks grid position 0, and the tests compare the ride id against this
	 * value, so it must be the id of the ride in the first cell.
	 */
	private static final long RIDE = 9; // first cell of the grid

	/** A small real JPEG, as the front camera would take it. */
	private static byte[] jpeg(int width) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the width varies and the height is fixed at 48, so jpeg(64) and jpeg(32) give
		// different bytes, and an upload of the retaken picture can be told apart from the first
		// one.
		ImageIO.write(new BufferedImage(width, 48, BufferedImage.TYPE_INT_RGB), "jpeg", out);
		return out.toByteArray();
	}

	private static GridView grid(ActivityController<MainActivity> main) {
		return (GridView) main.get().findViewById(R.id.gridViewSelfies);
	}

	/** Selfies page -> tap the first ride (no picture yet) -> the camera. */
	private ActivityController<TakeSelfieActivity> openCamera(ActivityController<MainActivity> main) throws Exception {
		selectMenu(main.get(), R.string.selfies_title);
		grid(main).performItemClick(null, 0, 0);
		ActivityController<TakeSelfieActivity> take = openNext(main);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the front camera
		return take;
	}

	private byte[] takeSelfie(ActivityController<MainActivity> main) throws Exception {
		ActivityController<TakeSelfieActivity> take = openCamera(main);
		// Set before the click so the capture returns these bytes; the same array is returned so
		// the caller can compare it with the saved file.
		DeviceCamera.picture = jpeg(64);
		take.get().findViewById(R.id.button_take_photo).performClick();
		// The shot must finish the camera screen itself before the controller closes it.
		assertTrue(take.get().isFinishing());
		close(take);
		return DeviceCamera.picture;
	}

	private static AlertDialog uploadQuestion(ActivityController<MainActivity> main) {
		// Only the most recent alert dialog is checked, and its message must match the upload
		// question text.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(main.get().getString(R.string.selfie_upload_question), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/** True once the page's selfie report ran and failed (its run is over, its throttle time kept). */
	private static boolean reportFailed(ActivityController<MainActivity> main) {
		try {
			// Private state is read by field name, so renaming selfieApi, backgroundTasks or
			// lastRequestUtc makes this throw AssertionError instead of returning false.
			Object api = field(MainActivity.class, "selfieApi").get(main.get());
			return field(BaseApi.class, "backgroundTasks").get(api) == null && field(BaseApi.class, "lastRequestUtc").get(api) != null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		// Required to read non-public fields of the app classes.
		field.setAccessible(true);
		return field;
	}

	@Test
	public void selfieIsTakenViewedSharedRetakenAndUploaded() throws Exception {
		// The token is kept to look up this account's uploaded selfie on the server later.
		String token = registerAccount("selfie@example.com");
		ActivityController<MainActivity> main = launchMain();
		Ride ride = Rides.getInstance().getRide(RIDE);

		byte[] picture = takeSelfie(main);
		// The file named by CameraHelper for the ride must hold exactly the bytes the camera
		// returned, unchanged.
		assertArrayEquals(picture, Files.readAllBytes(new File(CameraHelper.getFileName(main.get(), ride)).toPath()));
		// The ride stays pending until the report finishes; the test waits for this to turn null
		// further down.
		assertEquals(Long.valueOf(RIDE), CheckInStatus.getInstance().getPendingSelfie());

		// the page opens the viewer on the new picture
		ActivityController<ViewSelfieActivity> view = openNext(main);
		assertFalse(view.get().isFinishing());
		assertNotNull(((ImageView) view.get().findViewById(R.id.selfieImage)).getDrawable());

		View shareBoard = view.get().findViewById(R.id.shareBoard);
		// A press at time 0 starts nothing; peek leaves the queue untouched, so the later getNext
		// still sees the first started activity.
		shareBoard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertNull(shadowOf(view.get()).peekNextStartedActivity());
		// Releasing at the same point 10 ms later counts as the tap that starts the share chooser.
		shareBoard.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent chooser = shadowOf(view.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(view.get().getString(R.string.share_text_selfie, ride.getName()), share.getStringExtra(Intent.EXTRA_TEXT));
		// The shared stream is a file Uri for the same path checked above.
		assertEquals(Uri.fromFile(new File(CameraHelper.getFileName(main.get(), ride))), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// retake opens the camera for the same ride again
		view.get().findViewById(R.id.button_retake_photo).performClick();
		assertTrue(view.get().isFinishing());
		close(view);
		ActivityController<TakeSelfieActivity> again = openNext(main);
		// The default of -1 makes a missing RideId extra fail this check.
		assertEquals(RIDE, again.get().getIntent().getLongExtra("RideId", -1));
		byte[] retaken = jpeg(32);
		DeviceCamera.picture = retaken;
		again.get().findViewById(R.id.button_take_photo).performClick();
		close(again);

		// the upload question shows once, and one answer uploads the retaken picture
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		uploadQuestion(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The upload runs in the background, so the test polls; start() returns the server that is
		// already running rather than a new one.
		waitFor("the upload", () -> WebApiServer.start().getUploadedSelfie(token, RIDE) != null);
		assertArrayEquals(retaken, WebApiServer.start().getUploadedSelfie(token, RIDE));
		waitFor("the report done", () -> CheckInStatus.getInstance().getPendingSelfie() == null);

		// back on the page the cell shows the selfie, and a tap opens it rather than the camera
		ImageView cell = (ImageView) grid(main).getChildAt(0).findViewById(R.id.selfieImage);
		// 255 is full opacity, so the cell shows its image at full strength.
		assertEquals(255, cell.getImageAlpha());
		assertNotNull(cell.getDrawable());
		grid(main).performItemClick(null, 0, 0);
		// With a selfie stored, the tap starts ViewSelfieActivity instead of the camera.
		assertEquals(ViewSelfieActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declinedReportFailsOfflineAndIsRetriedWithoutAskingAgain() throws Exception {
		registerAccount("retry@example.com");
		ActivityController<MainActivity> main = launchMain();
		takeSelfie(main);

		// The server is stopped before the question is answered, so the report that follows the
		// refusal cannot reach it.
		WebApiServer.stop();
		AlertDialog question = uploadQuestion(main);
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waits until the report run is over and its request time has been set, which is what
		// reportFailed checks.
		waitFor("the report to fail", () -> reportFailed(main));
		assertEquals(Long.valueOf(RIDE), CheckInStatus.getInstance().getPendingSelfie());

		// the server is back (its accounts were dropped: the device registers again)
		WebApiServer.start();
		String token = registerAccount("retry@example.com");
		launchMain();
		// Relaunching must not show a new question: the latest dialog is still the one answered
		// above.
		assertSame(question, ShadowAlertDialog.getLatestAlertDialog());
		waitFor("the report", () -> WebApiServer.start().hasSelfie(token, RIDE));
		// The refused upload is reported as a selfie with no image bytes.
		assertNull(WebApiServer.start().getUploadedSelfie(token, RIDE));
		waitFor("the report done", () -> CheckInStatus.getInstance().getPendingSelfie() == null);
	}
}
