/*
 * Uploads a ride's selfie photo to the selfie-upload endpoint as a multipart form and, on a 200
 * JSON reply, marks the ride's pending selfie complete in CheckInStatus. The callable first
 * resolves the ride through Rides and the photo path through CameraHelper. It fails before any
 * network call if the ride is unknown, the path is unavailable or the file is missing.
 */
package com.alronia.challenge.async;

import android.support.v4.util.Pair;

import com.alronia.challenge.MyApplication;
import com.alronia.challenge.camera.CameraHelper;
import com.alronia.challenge.common.CheckInStatus;
import com.alronia.challenge.common.GeneralException;
import com.alronia.challenge.common.Ride;
import com.alronia.challenge.common.Rides;
import com.alronia.challenge.web.WebHelpers;
import com.alronia.challenge.web.WebResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class SelfieTaskWithImage extends BackgroundTaskHttp {

    private final long rideId;
    private final String deviceToken;

    public SelfieTaskWithImage(long rideId, String deviceToken, ExecutorService executorService) {
        super(executorService);
        this.url = String.format("%s/selfie-upload", WebHelpers.getApiUrl());
        this.rideId = rideId;
        this.deviceToken = deviceToken;
        this.timeout = 30000;
        reset();
    }

    @Override
    public void reset() {
        super.reset();
    }

    Callable<Boolean> createCallable() {
        return new SelfieWithImageCallable();
    }

    class SelfieWithImageCallable implements Callable<Boolean> {

        @Override
        public Boolean call() throws Exception {

            // Parts are listed in order: device_token, ride, then the image; the first two values
            // are Strings and the image is passed as a File object.
            ArrayList<Pair<String, Object>> multiPartMap = new ArrayList<Pair<String, Object>>();
            multiPartMap.add(new Pair<String, Object>("device_token", deviceToken));
            // The ride id is sent as decimal text, so 42 becomes "42".
            multiPartMap.add(new Pair<String, Object>("ride", String.format("%d", rideId)));
            Ride ride = Rides.getInstance().getRide(rideId);
            // These three checks throw a plain Exception rather than a GeneralException, so their
            // message comes from the client and not from a server reply.
            if (ride == null) {
                throw new Exception("The rideId is not valid");
            }
            String imageFolder = CameraHelper.getFileName(MyApplication.getAppContext(), ride);
            if (imageFolder == null) {
                throw new Exception("Failed to access the file storage");
            }
            File image = new File(imageFolder);
            if (!image.exists()) {
                throw new Exception("File does not exist");
            }
            multiPartMap.add(new Pair<String, Object>("image", image));

            WebResponse webResponse = WebHelpers.postMultiPartForm(url, multiPartMap);
            if (webResponse.hasException()) {
                throw webResponse.getException();
            } else {
                int responseCode = webResponse.getResponseCode();
                String strResponse = webResponse.getResponse();
                boolean authorised = responseCode == 200;
                if (!authorised) {
                    throw new GeneralException(strResponse);
                } else {
                    // Confirms that the body is a JSON object before pendingSelfieComplete runs;
                    // an invalid body throws and the ride is not marked.
                    new JSONObject(strResponse);
                    CheckInStatus.getInstance().pendingSelfieComplete(rideId);
                }
            }

            return true;
        }
    }
}
