package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK 3 (sign-in service): only the members RegisterActivity calls.
 * It just hands its StatusCallback to the stand-in Session while its activity is alive.
 */
public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.helperCallback = callback;
    }

    public void onResume() {
        Session.helperCallback = callback;
    }

    public void onPause() {
    }

    public void onDestroy() {
        if (Session.helperCallback == callback)
            Session.helperCallback = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
