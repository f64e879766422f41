/*
 * Tells the server that a ride's selfie is done without sending the image, then marks that ride's
 * pending selfie complete in CheckInStatus. The callable POSTs the device token and ride id as a
 * form to the selfie endpoint. It throws on a transport error, a non-200 status or a body that is
 * not a JSON object.
 */
package com.alronia.challenge.async;

import com.alronia.challenge.common.CheckInStatus;
import com.alronia.challenge.common.GeneralException;
import com.alronia.challenge.web.WebHelpers;
import com.alronia.challenge.web.WebResponse;

import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class SelfieTask extends BackgroundTaskHttp {

    private final long rideId;
    private final String deviceToken;

    public SelfieTask(long rideId, String deviceToken, ExecutorService executorService) {
        super(executorService);
        this.url = String.format("%s/selfie", WebHelpers.getApiUrl());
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
        return new SelfieCallable();
    }

    class SelfieCallable implements Callable<Boolean> {

        @Override
        public Boolean call() throws Exception {
            // Example: token "t1" and ride 42 give device_token=t1&ride=42.
            String strPostContent = String.format("device_token=%s&ride=%d",
                    URLEncoder.encode(deviceToken, "UTF-8"),
                    rideId
            );

            WebResponse webResponse = WebHelpers.post(url, strPostContent);
            if (webResponse.hasException()) {
                throw webResponse.getException();
            } else {
                int responseCode = webResponse.getResponseCode();
                String strResponse = webResponse.getResponse();
                boolean authorised = responseCode == 200;
                if (!authorised) {
                    throw new GeneralException(strResponse);
                } else {
                    // Parsed only as a check; an invalid body throws, so pendingSelfieComplete is
                    // never reached.
                    new JSONObject(strResponse);
                    CheckInStatus.getInstance().pendingSelfieComplete(rideId);
                }
            }

            return true;
        }
    }
}
