/*
 * Registers the device with the server and stores the access token it returns. The callable
 * form-encodes the name, email, device model, optional Facebook id, birthday, locale and agreement
 * flag, POSTs them to the register-device endpoint and, on a 200 reply, reads the token field from
 * the JSON body. On success the token and the Facebook id are written into the WebSettings
 * singleton. A transport error, a non-200 status or a missing token makes call throw, so nothing
 * is stored.
 */
package com.alronia.challenge.async;

import android.os.Build;

import com.alronia.challenge.MyApplication;
import com.alronia.challenge.common.GeneralException;
import com.alronia.challenge.common.TimeUtils;
import com.alronia.challenge.web.WebHelpers;
import com.alronia.challenge.web.WebResponse;
import com.alronia.challenge.web.WebSettings;

import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class RegisterTask extends BackgroundTaskHttp {

    private final String fullName;
    private final String email;
    private final String facebookId;
    private final Date dateOfBirth;
    private final boolean agree;

    public RegisterTask(String fullName, String email, String facebookId, Date dateOfBirth, boolean agree, ExecutorService executorService) {
        super(executorService);
        this.url = String.format("%s/register-device", WebHelpers.getApiUrl());
        this.fullName = fullName;
        this.email = email;
        this.facebookId = facebookId;
        this.dateOfBirth = dateOfBirth;
        this.agree = agree;
        this.timeout = 30000;
        reset();
    }

    Callable<Boolean> createCallable() {
        return new RegisterCallable();
    }

    class RegisterCallable implements Callable<Boolean> {

        @Override
        public Boolean call() throws Exception {
            String strPostContent;

            String deviceType = Build.MODEL;
            // A null facebookId drops the facebook_id field entirely, which also keeps the null
            // away from URLEncoder.encode. Both bodies end with agree=1 when agree is true and
            // agree=0 otherwise.
            if (facebookId != null) {
                strPostContent = String.format("name=%s&email=%s&device_type=%s&facebook_id=%s&birthday=%s&locale=%s&agree=%d",
                        URLEncoder.encode(fullName, "UTF-8"),
                        URLEncoder.encode(email, "UTF-8"),
                        URLEncoder.encode(deviceType, "UTF-8"),
                        URLEncoder.encode(facebookId, "UTF-8"),
                        URLEncoder.encode(TimeUtils.getShortDateString(dateOfBirth), "UTF-8"),
                        URLEncoder.encode(MyApplication.currentLocaleString(), "UTF-8"),
                        agree ? 1 : 0
                );
            } else {
                strPostContent = String.format("name=%s&email=%s&device_type=%s&birthday=%s&locale=%s&agree=%d",
                        URLEncoder.encode(fullName, "UTF-8"),
                        URLEncoder.encode(email, "UTF-8"),
                        URLEncoder.encode(deviceType, "UTF-8"),
                        URLEncoder.encode(TimeUtils.getShortDateString(dateOfBirth), "UTF-8"),
                        URLEncoder.encode(MyApplication.currentLocaleString(), "UTF-8"),
                        agree ? 1 : 0
                );
            }

            WebResponse webResponse = WebHelpers.post(url, strPostContent);
            if (webResponse.hasException()) {
                throw webResponse.getException();
            } else {
                int responseCode = webResponse.getResponseCode();
                String strResponse = webResponse.getResponse();
                boolean authorised = responseCode == 200;
                if (!authorised) {
                    // A non-200 status turns the raw response body into the exception message.
                    throw new GeneralException(strResponse);
                } else {
                    String newToken = null;
                    // Any parse failure, such as a body that is not JSON or a missing token key,
                    // leaves newToken null, so it ends in the single error below.
                    try {
                        JSONObject respObject = new JSONObject(strResponse);
                        newToken = respObject.getString("token");
                    } catch (Exception e) {
                    }
                    // An empty token string is rejected in the same way as a missing one.
                    if (newToken == null || newToken.length() == 0) {
                        throw new GeneralException("Failed to retrieve the access_token");
                    }
                    WebSettings webSettings = WebSettings.getInstance();
                    webSettings.updateToken(newToken);
                    // Runs even when facebookId is null, after the token has been updated.
                    webSettings.updateFacebookId(facebookId);
                }
            }

            return true;
        }
    }
}
