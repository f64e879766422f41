package com.alronia.challenge;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test device camera: remembers the camera the app asked for frames or a picture from, and takes
 * pictures as the given JPEG bytes (Robolectric's own camera hands back an empty picture).
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	static Camera lastCamera;
	static byte[] picture = new byte[0];

	@RealObject
	private Camera camera;

	@Implementation
	protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
		lastCamera = camera;
		super.setOneShotPreviewCallback(callback);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		lastCamera = camera;
		if (jpeg != null)
			jpeg.onPictureTaken(picture, camera);
	}
}
