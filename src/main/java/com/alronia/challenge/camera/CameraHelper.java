/*
 * Static camera and selfie-file helpers: they choose a camera, attach its preview to a surface,
 * build each ride's selfie path in the app's external pictures folder, and read the pixel size of
 * the first saved selfie. That size is kept in a static field once found and reused for the rest
 * of the process. While no selfie exists, every call scans the rides again.
 */
package com.alronia.challenge.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Environment;
import android.view.SurfaceHolder;

import com.alronia.challenge.common.Ride;
import com.alronia.challenge.common.Rides;

import java.io.File;
import java.io.IOException;

public class CameraHelper {

    private static Point cameraSize;

    public static boolean hasCamera(Context context) {
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) && getCameraId() >= 0;
    }

    /**
     * Returns the first front-facing camera, else camera 0 if any camera exists, else -1.
     */
    public static int getCameraId() {
        int result = -1;
        int numCameras = android.hardware.Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            android.hardware.Camera.CameraInfo info
                    = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(i, info);
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = i;
                break;
            }
        }
        if (result == -1 && numCameras >= 1)
            result = 0;
        return result;
    }

    /**
     * Shows the camera's preview on the surface once both exist.
     */
    public static void startPreview(android.hardware.Camera camera, SurfaceHolder surfaceHolder) {
        if (camera == null || surfaceHolder == null)
            return;
        // If attaching the surface throws, the preview is not started and the error is dropped.
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
        }
    }

    public static boolean hasPictureForRide(Context context, Ride ride) {
        String path = getFileName(context, ride);
        if (path == null)
            return false;

        File picFile = new File(path);
        return picFile.exists();
    }

    public static File getDirectory(Context context) {
        // The platform returns null when shared storage is unavailable, which callers treat as no
        // picture.
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * A ride with id 7 maps to Selfie_7.jpeg in that folder.
     */
    public static String getFileName(Context context, Ride ride) {
        File pictureDir = getDirectory(context);
        if (pictureDir == null)
            return null;
        else
            return pictureDir.getPath() + File.separator + "Selfie_" + ride.getId() + ".jpeg";
    }

    public static Point getCameraSize(Context context) {
        if (cameraSize != null)
            return cameraSize;

        for (Ride ride : Rides.getInstance().getRidesList()) {
            String filename = getFileName(context, ride);
            // Without a folder no ride can have a picture, so the scan stops.
            if (filename == null)
                break;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image bounds are read and no pixels are decoded. A missing or unreadable
            // file leaves both sizes non-positive, so the next ride is tried.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            if (imageWidth > 0 && imageHeight > 0) {
                cameraSize = new Point(imageWidth, imageHeight);
                break;
            }
        }

        return cameraSize;
    }
}
