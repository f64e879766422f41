package com.alronia.challenge;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.alronia.challenge.camera.CameraHelper;
import com.alronia.challenge.ui.BaseFragment;
import com.alronia.challenge.zxing.Preferences;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans codes from the back camera's preview. Frames are decoded off the UI thread; a decoded code
 * goes to handleDecode, and scanning resumes when it answers false or when the handler receives
 * zxing_restart_preview.
 */
public abstract class QRFragment extends BaseFragment implements SurfaceHolder.Callback {

	protected int viewLayoutId;
	protected Handler handler;

	private Camera camera = null;
	private SurfaceHolder surfaceHolder = null;
	private boolean decoding = false;
	private final ExecutorService decoder = Executors.newSingleThreadExecutor();
	private final MultiFormatReader reader = new MultiFormatReader();

	public abstract boolean handleDecode(Result rawResult, Bitmap barcode, float scaleFactor);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(viewLayoutId, container, false);
		((SurfaceView) rootView.findViewById(R.id.preview_view)).getHolder().addCallback(this);
		reader.setHints(decodeHints());
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				if (message.what == R.id.zxing_restart_preview)
					requestFrame();
				return true;
			}
		});
		return rootView;
	}

	@Override
	public void resumeAlways() {
		super.resumeAlways();
		openCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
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

	private void openCamera() {
		if (camera != null)
			return;
		try {
			camera = Camera.open(backCameraId());
			Camera.Parameters parameters = camera.getParameters();
			String focusMode = Preferences.keyDisableContinousFocus() ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
			if (Preferences.useAutoFocus() && parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(focusMode)) {
				parameters.setFocusMode(focusMode);
				camera.setParameters(parameters);
			}
			requestFrame();
			CameraHelper.startPreview(camera, surfaceHolder);
		} catch (RuntimeException e) {
			if (camera != null)
				camera.release();
			camera = null;
		}
	}

	private static int backCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				return i;
		}
		return 0;
	}

	private static Map<DecodeHintType, Object> decodeHints() {
		EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		if (Preferences.KEY_DECODE_1D_PRODUCT())
			formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8));
		if (Preferences.KEY_DECODE_1D_INDUSTRIAL())
			formats.addAll(EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
		if (Preferences.KEY_DECODE_QR())
			formats.add(BarcodeFormat.QR_CODE);
		if (Preferences.KEY_DECODE_DATA_MATRIX())
			formats.add(BarcodeFormat.DATA_MATRIX);
		if (Preferences.KEY_DECODE_AZTEC())
			formats.add(BarcodeFormat.AZTEC);
		if (Preferences.KEY_DECODE_PDF417())
			formats.add(BarcodeFormat.PDF_417);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		return hints;
	}

	private void requestFrame() {
		if (camera != null && !decoding)
			camera.setOneShotPreviewCallback(previewCallback);
	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(final byte[] data, Camera frameCamera) {
			if (decoding || camera == null)
				return;
			decoding = true;
			Camera.Size size = frameCamera.getParameters().getPreviewSize();
			final int width = size.width;
			final int height = size.height;
			decoder.execute(new Runnable() {
				@Override
				public void run() {
					decodeFrame(data, width, height);
				}
			});
		}
	};

	private void decodeFrame(byte[] data, int width, int height) {
		Result result = null;
		Bitmap barcode = null;
		float scaleFactor = 1.0f;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			int[] pixels = source.renderThumbnail();
			int thumbnailWidth = source.getThumbnailWidth();
			barcode = Bitmap.createBitmap(pixels, 0, thumbnailWidth, thumbnailWidth, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
			scaleFactor = (float) thumbnailWidth / width;
		} catch (ReaderException | IllegalArgumentException e) {
			result = null;
		} finally {
			reader.reset();
		}

		final Result decoded = result;
		final Bitmap thumbnail = barcode;
		final float scale = scaleFactor;
		handler.post(new Runnable() {
			@Override
			public void run() {
				decoding = false;
				if (decoded == null || (isResumed() && !handleDecode(decoded, thumbnail, scale)))
					requestFrame();
			}
		});
	}
}
