/*
 * Fetches the device's current status and loads the same JSON reply into both the CheckInStatus
 * and StatsHistory singletons. The callable POSTs only the URL-encoded device token to the status
 * endpoint. It throws on a transport error, on a non-200 status, whose body becomes the
 * GeneralException message, or on a body that is not a JSON object.
 */
package com.alronia.challenge.async;

import com.alronia.challenge.common.CheckInStatus;
import com.alronia.challenge.common.GeneralException;
import com.alronia.challenge.common.StatsHistory;
import com.alronia.challenge.web.WebHelpers;
import com.alronia.challenge.web.WebResponse;

import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class StatusTask extends BackgroundTaskHttp {

    private final String deviceToken;

    public StatusTask(String deviceToken, ExecutorService executorService) {
        super(executorService);
        this.url = String.format("%s/status", WebHelpers.getApiUrl());
        this.deviceToken = deviceToken;
        this.timeout = 30000;
        reset();
    }

    Callable<Boolean> createCallable() {
        return new StatusCallable();
    }

    class StatusCallable implements Callable<Boolean> {

        @Override
        public Boolean call() throws Exception {
            String strPostContent = String.format("device_token=%s",
                    URLEncoder.encode(deviceToken, "UTF-8")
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
                    // Parsed once only to reject a body that is not a JSON object, so neither
                    // singleton is loaded from bad data; CheckInStatus is loaded before
                    // StatsHistory.
                    new JSONObject(strResponse);
                    CheckInStatus.getInstance().loadFromJSON(strResponse);
                    StatsHistory.getInstance().loadFromJSON(strResponse, true);
                }
            }

            return true;
        }
    }
}
