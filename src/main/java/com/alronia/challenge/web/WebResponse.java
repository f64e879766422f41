/*
 * Holds one request's outcome: a status code, the body text and an optional IOException, all fixed
 * at construction. hasException reports whether an exception was stored.
 */
package com.alronia.challenge.web;

import java.io.IOException;

public class WebResponse {

    private int responseCode;
    private String response;
    private IOException exc;

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public boolean hasException() {
        return exc != null;
    }

    public IOException getException() {
        return exc;
    }

    public WebResponse(int responseCode, String response, IOException exc) {
        this.responseCode = responseCode;
        this.response = response;
        this.exc = exc;
    }
}
