package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 (sign-in service): only the members RegisterActivity calls,
 * plus setStandInUser. A tap signs in the stand-in user (if one is set): it opens the active
 * Session and then reports the user to the UserInfoChangedCallback.
 */
public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private static GraphUser standInUser;

    private UserInfoChangedCallback userInfoChangedCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0)
            setText("Log in with Facebook");
    }

    /** Stand-in only: the user the next taps sign in as (null: taps do nothing). */
    public static void setStandInUser(GraphUser user) {
        standInUser = user;
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        this.userInfoChangedCallback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        GraphUser user = standInUser;
        if (user != null) {
            Session.openStandInSession();
            if (userInfoChangedCallback != null)
                userInfoChangedCallback.onUserInfoFetched(user);
        }
        return true;
    }
}
