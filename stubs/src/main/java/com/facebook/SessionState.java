package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 (sign-in service): the session states RegisterActivity checks.
 */
public enum SessionState {
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
