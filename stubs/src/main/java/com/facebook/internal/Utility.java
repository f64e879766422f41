package com.facebook.internal;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK 3 (sign-in service): only the member RegisterActivity calls.
 * The stand-in keeps no cookies, so there is nothing to clear.
 */
public final class Utility {

    private Utility() {
    }

    public static void clearFacebookCookies(Context context) {
    }
}
