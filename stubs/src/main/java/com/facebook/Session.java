package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 (sign-in service): only the members RegisterActivity calls,
 * plus the open step the stand-in LoginButton uses. No network, no tokens.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    /** Callback of the live UiLifecycleHelper, if any. */
    static StatusCallback helperCallback;

    private SessionState state;

    private Session(SessionState state) {
        this.state = state;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /** Stand-in only: called by the stand-in LoginButton when it is tapped. */
    public static Session openStandInSession() {
        Session session = new Session(SessionState.OPENED);
        activeSession = session;
        notifyHelper(session);
        return session;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        if (activeSession == this)
            activeSession = null;
        notifyHelper(this);
    }

    private static void notifyHelper(Session session) {
        StatusCallback callback = helperCallback;
        if (callback != null)
            callback.call(session, session.state, null);
    }
}
