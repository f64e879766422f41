/*
 * Drives one BackgroundTasks run per API object. Internal listeners on its cancelled, failed,
 * timed out and completed events detach themselves, drop the run and record when it ended, then
 * forward the event to the optional public listener. canRun reads that state: it refuses while a
 * run is active, and after a stamped end it refuses until the given time has passed. Subclasses
 * must assign backgroundTasks before calling start.
 */
package com.alronia.challenge.async;

import com.alronia.challenge.common.Event;
import com.alronia.challenge.common.EventListenerSimple;
import com.alronia.challenge.common.GenericEventListener;
import com.alronia.challenge.web.WebHelpers;

import java.util.Date;
import java.util.EventObject;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseApi {

	/**
	 * The time in milliseconds to wait before kicking off a new request (if a new call to canRun is made)
	 */
	protected static final int DEFAULT_RETRY_FREQUENCY = 5000;

	/**
	 * Overall run timeout in milliseconds, passed by subclasses to BackgroundTasks.
	 */
	protected static final int DEFAULT_TIMEOUT = 30000;

	// Static so that there is only one thread pool (so that only a single request will run at a time)
	protected static ExecutorService executorService = null;

	/**
	 * Non-null from subclass assignment until stop; canRun treats non-null as a run in progress.
	 */
	protected BackgroundTasks backgroundTasks;

	/**
	 * When the last run ended without clearing; null means canRun allows a run at once.
	 */
	private Date lastRequestUtc = null;

	public EventListenerSimple cancelledEvent = null;
	public GenericEventListener<Exception> failedEvent = null;
	public EventListenerSimple timedOutEvent = null;
	public EventListenerSimple completedEvent = null;

	private EventListenerSimple internalCancelledEvent = null;
	private GenericEventListener<Exception> internalFailedEvent = null;
	private EventListenerSimple internalTimedOutEvent = null;
	private EventListenerSimple internalCompletedEvent = null;

	/**
	 * When true, a completed run clears lastRequestUtc so a new run may start immediately; failed,
	 * cancelled and timed out runs always stamp the time.
	 */
	protected boolean completedClearsTime = true;

	public BaseApi() {
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}

		internalCancelledEvent = new EventListenerSimple() {
			@Override
			public void eventFired(EventObject e) {
				// Stopping before forwarding means the public listener already sees no run and the
				// new end time.
				stop(false);

				if (cancelledEvent != null)
					cancelledEvent.eventFired(e);
			}
		};

		internalFailedEvent = new GenericEventListener<Exception>() {
			@Override
			public void eventFired(Event<Exception> e) {
				stop(false);

				if (failedEvent != null)
					failedEvent.eventFired(e);
			}
		};

		internalTimedOutEvent = new EventListenerSimple() {
			@Override
			public void eventFired(EventObject e) {
				stop(false);

				if (timedOutEvent != null)
					timedOutEvent.eventFired(e);
			}
		};

		internalCompletedEvent = new EventListenerSimple() {
			@Override
			public void eventFired(EventObject e) {
				stop(completedClearsTime);

				if (completedEvent != null)
					completedEvent.eventFired(e);
			}
		};
	}

	public boolean canRun(int timeoutInMilliseconds) {
		if (backgroundTasks != null) {
			// A task is currently running
			return false;
		} else {
			if (lastRequestUtc == null) {
				return true;
			}

			// Only allow a new run once enough time has passed since the last request
			Date now = new Date();

			// The helper's result is scaled by 1000, so the check moves in whole-second steps, and
			// abs makes date order irrelevant; with 5000 and 4 seconds elapsed, 4000 is not
			// greater, so it returns false.
			int totalMilliseconds = Math.abs(WebHelpers.getSecondsDifference(lastRequestUtc, now) * 1000);

			if (totalMilliseconds > timeoutInMilliseconds) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Listeners are attached on each start and removed in stop, so they do not pile up across
	 * runs.
	 */
	public void start() {
		// Listen to important events
		backgroundTasks.addCancelledListener(internalCancelledEvent);
		backgroundTasks.addFailedListener(internalFailedEvent);
		backgroundTasks.addTimeoutListener(internalTimedOutEvent);
		backgroundTasks.addCompletedListener(internalCompletedEvent);
		backgroundTasks.start();
	}

	public void stop() {
		stop(true);
	}

	/**
	 * Does nothing when no run is set, so a second stop keeps lastRequestUtc unchanged.
	 */
	public void stop(boolean clearRequestUtc) {
		if (backgroundTasks != null) {
			backgroundTasks.removeCancelledListener(internalCancelledEvent);
			backgroundTasks.removeFailedListener(internalFailedEvent);
			backgroundTasks.removeTimeoutListener(internalTimedOutEvent);
			backgroundTasks.removeCompletedListener(internalCompletedEvent);

			backgroundTasks = null;

			if (clearRequestUtc) {
				lastRequestUtc = null;
			} else {
				lastRequestUtc = new Date();
			}
		}
	}
}
