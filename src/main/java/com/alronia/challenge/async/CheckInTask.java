/*
 * Sends one ride check-in to the check-in endpoint on a background executor and, on success,
 * refreshes the shared CheckInStatus and StatsHistory singletons from the reply. The constructor
 * sets the URL and request fields, and createCallable gives the base task a CheckInCallable, which
 * encodes the body, POSTs it and updates state. A non-null pendingGUID ties the task to a queued
 * check-in: success removes that entry, and a failure is recorded against it instead of being
 * thrown.
 */
package com.alronia.challenge.async;

import com.alronia.challenge.MyApplication;
import com.alronia.challenge.R;
import com.alronia.challenge.common.CheckInStatus;
import com.alronia.challenge.common.GeneralException;
import com.alronia.challenge.common.StatsHistory;
import com.alronia.challenge.web.WebHelpers;
import com.alronia.challenge.web.WebResponse;

import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class CheckInTask extends BackgroundTaskHttp {

    private final long rideId;
    private final String deviceToken;
    private final String confirmation;
    private String pendingGUID;
    /**
     * Set to true once the request body has been built, just before the POST, so it stays false if
     * encoding throws; hasAttemptedToRun reports it.
     */
    private boolean attemptedToRun = false;

    public CheckInTask(long rideId, String deviceToken, String confirmation, String pendingGUID, ExecutorService executorService) {
        super(executorService);
        this.url = String.format("%s/check-in", WebHelpers.getApiUrl());
        this.rideId = rideId;
        this.deviceToken = deviceToken;
        this.confirmation = confirmation;
        this.timeout = 20000;
        this.pendingGUID = pendingGUID;
        // Called after the fields are assigned, so the base state and the please_wait message
        // start from their reset values.
        reset();
    }

    public boolean hasAttemptedToRun() {
        return attemptedToRun;
    }

    @Override
    public void reset() {
        super.reset();
        this.displayMessage = MyApplication.getAppContext().getString(R.string.please_wait);
    }

    Callable<Boolean> createCallable() {
        return new CheckInCallable();
    }

    class CheckInCallable implements Callable<Boolean> {

        @Override
        public Boolean call() throws Exception {
            boolean result = false;
            String strPostContent;
            try {
                // Example: token "a b", ride 42 and confirmation "X1" give
                // device_token=a+b&ride=42&confirmation=X1; the ride id is written as plain
                // decimal, without encoding.
                strPostContent = String.format("device_token=%s&ride=%d&confirmation=%s",
                        URLEncoder.encode(deviceToken, "UTF-8"),
                        rideId,
                        URLEncoder.encode(confirmation, "UTF-8")
                );
                attemptedToRun = true;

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
                        // Parsed only to check that the body is a JSON object; a bad body throws
                        // here, before either singleton is touched.
                        new JSONObject(strResponse);
                        CheckInStatus.getInstance().loadFromJSON(strResponse);
                        StatsHistory.getInstance().loadFromJSON(strResponse, true);

                        if (pendingGUID != null) {
                            CheckInStatus.getInstance().removePending(pendingGUID);
                        }
                    }
                }
                result = true;
            } catch (Exception e) {
                // A direct check-in rethrows, while a queued one stores the error on its pending
                // entry and returns true, so a queued check-in does not fail the task.
                if (pendingGUID == null) {
                    throw e;
                } else {
                    CheckInStatus.getInstance().failedPending(pendingGUID, e);
                    result = true;
                }
            }

            return result;
        }
    }
}
