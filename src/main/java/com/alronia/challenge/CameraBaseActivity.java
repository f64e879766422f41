package com.alronia.challenge;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.alronia.challenge.camera.CameraHelper;
import com.alronia.challenge.camera.PreviewFrameLayout;
import com.alronia.challenge.common.CheckInStatus;
import com.alronia.challenge.common.Rides;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview and capture for a ride selfie. The picture is written to the ride's selfie file
 * and the activity finishes with ViewSelfieActivity.RESULT_RETAKE plus the ride id.
 */
public class CameraBaseActivity extends Activity implements SurfaceHolder.Callback {

	private Camera camera = null;
	private PreviewFrameLayout previewFrame = null;
	private SurfaceHolder surfaceHolder = null;
	private boolean reopenOnResume = false;

	protected void createCameraPreview() {
		previewFrame = (PreviewFrameLayout) findViewById(R.id.camera_preview_frame);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.camera_preview_surface);
		surfaceView.getHolder().addCallback(this);
	}

	/**
	 * Opens the camera that CameraHelper picks and shows its preview.
	 * @return false when there is no camera or it could not be opened.
	 */
	protected boolean createCameraView() {
		if (!CameraHelper.hasCamera(this))
			return false;
		try {
			camera = Camera.open(CameraHelper.getCameraId());
			Camera.Size size = camera.getParameters().getPreviewSize();
			if (size != null && size.width > 0 && size.height > 0)
				previewFrame.setAspectRatio((double) size.width / size.height);
			CameraHelper.startPreview(camera, surfaceHolder);
			return true;
		} catch (RuntimeException e) {
			camera = null;
			return false;
		}
	}

	protected void takePicture() {
		if (camera == null)
			return;
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera pictureCamera) {
				savePicture(data);
			}
		});
	}

	private void savePicture(byte[] data) {
		long rideId = getIntent().getLongExtra("RideId", -1);
		String fileName = CameraHelper.getFileName(this, Rides.getInstance().getRide(rideId));
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException | RuntimeException e) {
			Toast.makeText(this, getString(R.string.image_failed_to_save), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		CheckInStatus.getInstance().pendingSelfie(rideId);
		setResult((int) (ViewSelfieActivity.RESULT_RETAKE + rideId));
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (reopenOnResume) {
			reopenOnResume = false;
			createCameraView();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			reopenOnResume = true;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		CameraHelper.startPreview(camera, surfaceHolder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}
}
