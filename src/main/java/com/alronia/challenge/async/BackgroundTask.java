package com.alronia.challenge.async;

import com.alronia.challenge.common.EventListenerSimple;
import com.alronia.challenge.common.EventSourceSimple;
import com.alronia.challenge.common.GenericEventListener;
import com.alronia.challenge.common.GenericEventSource;
import com.alronia.challenge.common.UnauthorisedException;

/**
 * Base class for a unit of work that reports its outcome through per-instance events. The state
 * flags are only set by the onX methods and only cleared by reset, so they keep describing the
 * last run until reset is called.
 */
public class BackgroundTask {

	/**
	 * Event source for when ANY background task gets an unauthorised exception
	 */
	private static EventSourceSimple eventUnauthorised = new EventSourceSimple();

	protected boolean completed = false;
	protected boolean failed = false;
	protected boolean cancelled = false;
	protected boolean timedout = false;

	protected String displayMessage = "";
	protected boolean allowRetry = false;
	protected boolean cancelEnabled = false;

	/**
	 * A value of -1 means no task timeout. BackgroundTasks only applies a task timeout when this
	 * is greater than zero.
	 */
	protected int timeout = -1;
	protected String timeOutMessage = null;

	public BackgroundTask() {
		displayMessage = "";
		allowRetry = false;
		timeout = -1;
		timeOutMessage = null;
		// This overrides the field initialiser, so cancellation is enabled by default.
		cancelEnabled = true;
	}

	/**
	 * Default is an empty message.
	 * Override this method to provide a specific message
	 */
	public String getDisplayMessage() {
		return displayMessage;
	}

	/**
	 * Default is false.
	 * Override this method to allow a retry after completion/failure/cancellation
	 */
	public boolean getAllowRetry() {
		return allowRetry;
	}

	/**
	 * Default is true.
	 * Override this method to prevent cancellation.
	 */
	public boolean getCancelEnabled() {
		return cancelEnabled;
	}

	/**
	 * Get the timeout after which the task should quit.
	 */
	public int getTimeOut() {
		return timeout;
	}

	/**
	 * Get the timeout message if defined, otherwise null.
	 */
	public String getTimeOutMessage() {
		return timeOutMessage;
	}

	/**
	 * Start running the task
	 */
	public void start() {
		// Inheritors should override this method
	}

	/**
	 * Cancellation will only work if start and tick methods are overridden and provide cancellation capability.
	 */
	public void cancel() {
		// On its own this only raises the Cancelled event and runs finished(). Stopping the actual
		// work is up to subclasses.
		onCancelled();
	}

	/**
	 * Clear all flags/fields of the task to allow Start to be called again
	 * Call base method at the end of any overriding
	 */
	public void reset() {
		completed = false;
		failed = false;
		cancelled = false;
		timedout = false;
	}

	/**
	 * Returns true if the task timed out.
	 * By default we will assume that everything had timed out.
	 */
	public boolean hasTimedOut() {
		// BackgroundTasks times a task out only when its elapsed time exceeds getTimeOut() and
		// this also returns true. Returning true therefore leaves the decision to elapsed time
		// alone.
		return true;
	}

	/**
	 * Regular ticks so that the task can check itself
	 * Override this method to perform steps that need to be done in the UI thread
	 */
	protected void tick() {
	}

	/**
	 * Raises the Completed event
	 */
	protected void onCompleted() {
		onCompleted(this);
	}

	/**
	 * Raises the Completed event
	 */
	protected void onCompleted(Object sender) {
		completed = true;

		// The flag is set before raising, so listeners already see it. Listeners also run before
		// finished(), so cleanup happens after they return.
		eventSourceCompleted.raise(sender);

		// Cleanup
		finished();
	}

	/**
	 * Raises the Cancelled event
	 */
	protected void onCancelled() {
		onCancelled(this);
	}

	/**
	 * Raises the Cancelled event
	 */
	protected void onCancelled(Object sender) {
		cancelled = true;

		eventSourceCancelled.raise(sender);

		// Cleanup
		finished();
	}

	/**
	 * Raises Failed event
	 */
	protected void onFailed(Exception exc) {
		onFailed(this, exc);
	}

	/**
	 * Raises Failed event
	 */
	protected void onFailed(Object sender, Exception exc) {
		failed = true;

		eventSourceFailed.raise(sender, exc);

		// Cleanup
		finished();

		// Unauthorised listeners are notified only after Failed listeners and finished() have run.
		// The cause chain is searched, so a wrapped UnauthorisedException also counts.
		if (isUnauthorisedException(exc)) {
			OnUnauthorised(sender);
		}
	}

	/**
	 * Raises the ProgressChanged event
	 * progress is expected to be a value between 0 and 100.
	 */
	protected void onProgressChanged(int progress) {
		// The value is passed through as given; no clamping to 0..100 happens here.
		eventSourceProgress.raise(this, progress);
	}

	/**
	 * This is static, so every listener hears about an unauthorised failure from any task
	 * instance.
	 */
	protected static void OnUnauthorised(Object sender) {
		eventUnauthorised.raise(sender);
	}

	/**
	 * Finished is run when the task has completed (whether succeeded or failed).
	 * Inheritors should perform cleanup here
	 */
	protected void finished() {
	}

	// ******************************
	// Events
	// ******************************
	private EventSourceSimple eventSourceCompleted = new EventSourceSimple();

	public void addCompletedListener(EventListenerSimple listener) {
		eventSourceCompleted.addListener(listener);
	}

	public void removeCompletedListener(EventListenerSimple listener) {
		eventSourceCompleted.removeListener(listener);
	}

	private EventSourceSimple eventSourceCancelled = new EventSourceSimple();

	public void addCancelledListener(EventListenerSimple listener) {
		eventSourceCancelled.addListener(listener);
	}

	public void removeCancelledListener(EventListenerSimple listener) {
		eventSourceCancelled.removeListener(listener);
	}

	private GenericEventSource<Exception> eventSourceFailed = new GenericEventSource<>();

	public void addFailedListener(GenericEventListener<Exception> listener) {
		eventSourceFailed.addListener(listener);
	}

	public void removeFailedListener(GenericEventListener<Exception> listener) {
		eventSourceFailed.removeListener(listener);
	}

	private GenericEventSource<Integer> eventSourceProgress = new GenericEventSource<>();

	public void addProgressListener(GenericEventListener<Integer> listener) {
		eventSourceProgress.addListener(listener);
	}

	public void removeProgressListener(GenericEventListener<Integer> listener) {
		eventSourceProgress.removeListener(listener);
	}

	public static void addUnauthorisedListener(EventListenerSimple listener) {
		eventUnauthorised.addListener(listener);
	}

	public static void removeUnauthorisedListener(EventListenerSimple listener) {
		eventUnauthorised.removeListener(listener);
	}

	/**
	 * Checks whether this exception or any of its causes is an UnauthorisedException
	 *
	 * @param exc Exception to check for hierarchical UnauthorisedException
	 */
	public static boolean isUnauthorisedException(Throwable exc) {
		// A null exception gives false. The recursion walks getCause() until it finds a match or
		// reaches null.
		if (exc != null) {
			if (exc instanceof UnauthorisedException) {
				return true;
			} else {
				return isUnauthorisedException(exc.getCause());
			}
		}

		return false;
	}
}
