package com.alronia.challenge.async;

import android.os.Handler;

import com.alronia.challenge.common.Event;
import com.alronia.challenge.common.EventListenerSimple;
import com.alronia.challenge.common.EventSourceSimple;
import com.alronia.challenge.common.GenericEventListener;
import com.alronia.challenge.web.WebHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the given tasks one at a time, in list order, and reports their combined outcome as a
 * single BackgroundTask. Only events from the current task are acted on. Completion of the last
 * task, or any failure or cancellation, ends the run.
 */
public class BackgroundTasks extends BackgroundTask {

	private BackgroundTask currentTask = null;
	private ArrayList<BackgroundTask> tasks = new ArrayList<>();
	/**
	 * Tasks without an entry get a weight of 1.0.
	 */
	private HashMap<BackgroundTask, Double> taskWeightings = new HashMap<>();

	private int timeOutInMilliseconds = -1;
	/**
	 * This is the overall time budget still remaining. It shrinks by each task's elapsed time as
	 * the next task starts.
	 */
	private int currentTimeOut = -1;
	private Timer timer = null;
	private Date startTime = null;
	private boolean hasTimedOut = false;
	private String taskTimeOutMsg = null;
	private int currentProgressPercent = 0;

	/**
	 * The iterator is consumed here.
	 */
	public BackgroundTasks(int timeOutInMilliseconds, Iterator<BackgroundTask> asyncTasks) {
		initialise(timeOutInMilliseconds, asyncTasks);
	}

	// ******************************
	// Events
	// ******************************
	private EventSourceSimple eventSourceTimedOut = new EventSourceSimple();

	public void addTimeoutListener(EventListenerSimple listener) {
		eventSourceTimedOut.addListener(listener);
	}

	public void removeTimeoutListener(EventListenerSimple listener) {
		eventSourceTimedOut.removeListener(listener);
	}

	/**
	 * Returns the first task whose class is the given type or a subtype, or null if there is none.
	 */
	public <T> T getFirstOrDefault(Class<T> type) {
		if (tasks != null) {
			for (BackgroundTask t : tasks) {
				if (type.isAssignableFrom(t.getClass())) {
					return (T) t;
				}
			}
		}

		return null;
	}

	/**
	 * After a time out this is the task's time out message, or otherwise the overall time out message.
	 * While running it is the current task's message.
	 */
	@Override
	public String getDisplayMessage() {
		if (hasTimedOut) {
			// After a timeout, a non-empty message from the timed-out task wins over the overall
			// timeout message.
			if (taskTimeOutMsg != null && !taskTimeOutMsg.equals("")) {
				return taskTimeOutMsg;
			}

			return getTimeOutMessage();
		}

		if (currentTask != null) {
			return currentTask.getDisplayMessage();
		}

		return super.getDisplayMessage();
	}

	/**
	 * Default is false.
	 * Override this method to allow a retry after completion/failure/cancellation
	 */
	@Override
	public boolean getAllowRetry() {
		if (currentTask != null) {
			return currentTask.getAllowRetry();
		}

		return super.getAllowRetry();
	}

	/**
	 * Default is true.
	 * Override this method to prevent cancellation.
	 */
	@Override
	public boolean getCancelEnabled() {
		if (currentTask != null) {
			return currentTask.getCancelEnabled();
		}

		return super.getCancelEnabled();
	}

	/// Returns true if tasks are currently running
	public boolean getIsRunning() {
		return currentTask != null;
	}

	public Iterator<BackgroundTask> getTasks() {
		return tasks.iterator();
	}

	/**
	 * Set the tasks to run.
	 * The tasks will be executed sequentially in the order they're presented in the tasks array.
	 *
	 * @param asyncTasks The tasks to run, in order
	 */
	public void initialise(int timeOutInMilliseconds, Iterator<BackgroundTask> asyncTasks) {
		timeOutMessage = "Timed out";

		this.timeOutInMilliseconds = timeOutInMilliseconds;
		this.currentTimeOut = timeOutInMilliseconds;

		initialiseTasks(asyncTasks);
	}

	/**
	 * One set of listeners is shared by all tasks. Calling this again appends the tasks and
	 * attaches the listeners once more.
	 */
	protected void initialiseTasks(Iterator<BackgroundTask> asyncTasks) {

		EventListenerSimple cancelListener = new EventListenerSimple() {
			@Override
			public void eventFired(EventObject e) {
				task_Cancelled(e.getSource());
			}
		};

		GenericEventListener<Exception> failedListener = new GenericEventListener<Exception>() {
			@Override
			public void eventFired(Event<Exception> e) {

				task_Failed(e.getSource(), e.getValue());
			}
		};

		EventListenerSimple completedListener = new EventListenerSimple() {
			@Override
			public void eventFired(EventObject e) {
				task_Completed(e.getSource());
			}
		};

		GenericEventListener<Integer> progressListener = new GenericEventListener<Integer>() {
			@Override
			public void eventFired(Event<Integer> e) {
				task_ProgressChanged(e.getSource(), e.getValue());
			}
		};

		while (asyncTasks.hasNext()) {
			BackgroundTask task = asyncTasks.next();

			tasks.add(task);

			task.addCancelledListener(cancelListener);
			task.addFailedListener(failedListener);
			task.addCompletedListener(completedListener);
			task.addProgressListener(progressListener);
		}
	}

	/**
	 * Start running the task
	 */
	@Override
	public void start() {
		// Starting is ignored while a run is in progress or when there are no tasks.
		if (currentTask == null) {
			if (tasks.size() > 0) {
				startTime = new Date();

				if (timer != null) {
					timer.cancel();
					timer.purge();
				}

				// Run the 'tick' method every 1/5th of a second
				timer = new Timer();
				// The first tick is after 200 ms and then every 200 ms. Ticks run on the Timer
				// thread and are posted to the handler.
				timer.schedule(new MyTimerTask(), 200, 200);

				currentTask = tasks.get(0);
				currentTask.start();
			}
		}
	}

	@Override
	public void cancel() {
		// Only the current task is cancelled. The combined Cancelled event follows through
		// task_Cancelled.
		if (currentTask != null) {
			currentTask.cancel();
		}
	}

	@Override
	public void reset() {
		// Reset is ignored while running, so Retry only resets an idle instance.
		if (currentTask == null) {
			hasTimedOut = false;
			taskTimeOutMsg = null;
			startTime = null;
			currentTimeOut = timeOutInMilliseconds;

			currentProgressPercent = 0;

			for (BackgroundTask task : tasks) {
				task.reset();
			}
		}
	}

	/**
	 * Reset and run all tasks again from the first one.
	 * Returns false if tasks are still running
	 */
	public boolean Retry() {
		if (currentTask == null) // Not currently running
		{
			// Reset
			reset();

			// And start.
			start();

			return true;
		}

		return false;
	}

	public void setTaskWeightings(BackgroundTask task, double weighting) {
		taskWeightings.put(task, weighting);
	}

	// Starts running the next task.
	// Returns false if there are no more tasks
	private boolean startTheNextTask() {
		// When no task is current, indexOf gives -1 and ++index gives 0. That fails the > 0 test,
		// so this only advances from a task that is in the list.
		int index = tasks.indexOf(currentTask);
		if (++index > 0 && index < tasks.size()) {
			// Get the time to the next task, so we can calculate which timeout value needs to be checked
			if (startTime != null) {
				Date now = new Date();
				// Example: with a 30000 ms budget and a first task that took 12 s, the remaining
				// budget is 18000. It never goes below 0.
				int totalMilliseconds = WebHelpers.getSecondsDifference(startTime, now) * 1000;

				if (currentTimeOut - totalMilliseconds > 0) {
					currentTimeOut -= totalMilliseconds;
				} else {
					currentTimeOut = 0;
				}

				// The clock restarts, so timeouts and time-based progress are measured per task
				// against the remaining budget.
				startTime = now;
			}

			currentProgressPercent = 0;

			currentTask = tasks.get(index);

			// Reset the progress amount
			updateProgressChanged(0);

			currentTask.start();

			return true;
		}

		return false;
	}

	private void task_Completed(Object sender) {
		BackgroundTask task = null;
		if (sender instanceof BackgroundTask) {
			task = (BackgroundTask) sender;
		}

		// Events from tasks other than the current one are ignored. The timer is stopped before
		// the combined event is raised, and currentTask is cleared last. Listeners therefore still
		// see getIsRunning() as true.
		if (currentTask == task) {
			if (!startTheNextTask()) {
				// Stop the timer
				timer.cancel();
				timer.purge();
				timer = null;

				onCompleted(this);

				// Copy the current tasks properties across
				allowRetry = currentTask.getAllowRetry();
				displayMessage = currentTask.getDisplayMessage();

				currentTask = null;
			}
		}
	}

	private void task_Failed(Object sender, Exception e) {
		BackgroundTask task = null;
		if (sender instanceof BackgroundTask) {
			task = (BackgroundTask) sender;
		}

		if (currentTask == task && currentTask != null) {
			// Stop the timer
			timer.cancel();
			timer.purge();
			timer = null;

			onFailed(this, e);

			// Copy the current tasks properties across
			allowRetry = currentTask.getAllowRetry();
			displayMessage = currentTask.getDisplayMessage();

			currentTask = null;
		}
	}

	private void task_Cancelled(Object sender) {
		BackgroundTask task = null;
		if (sender instanceof BackgroundTask) {
			task = (BackgroundTask) sender;
		}

		if (currentTask == task && currentTask != null) {
			// Stop the timer
			timer.cancel();
			timer.purge();
			timer = null;

			onCancelled(this);

			// Copy the current tasks properties across
			allowRetry = currentTask.getAllowRetry();
			displayMessage = currentTask.getDisplayMessage();

			currentTask = null;
		}
	}

	private void task_ProgressChanged(Object sender, int progress) {
		BackgroundTask task = null;
		if (sender instanceof BackgroundTask) {
			task = (BackgroundTask) sender;
		}

		if (currentTask == task && currentTask != null) {
			currentProgressPercent = progress;

			updateProgressChanged(currentProgressPercent);
		}
	}

	private Handler handler = new Handler();

	/**
	 * Handler() binds to the Looper of the thread that constructed this object. That thread must
	 * have a Looper, and all ticks and timeout checks run on it.
	 */
	private void timerTick() {

		// The timer does not run on the handler's thread so post the tick back onto it
		handler.post(new Runnable() {
			@Override
			public void run() {
				tick();

				if (startTime != null && currentTask != null) {
					updateProgressChanged(currentProgressPercent);

					Date now = new Date();
					int totalMilliseconds = WebHelpers.getSecondsDifference(startTime, now) * 1000;

					// startTime is cleared first so later ticks skip these checks. TimedOut is
					// raised, and cancelling then raises Cancelled through task_Cancelled.
					if (totalMilliseconds > currentTimeOut) {
						startTime = null;

						onTimedOut();

						// Cancel any running tasks
						cancel();
					} else {
						// A task timeout only applies when it is greater than zero and the task's
						// hasTimedOut() agrees.
						if (currentTask.getTimeOut() > 0) {
							// If the task has TimedOut
							if (totalMilliseconds > currentTask.getTimeOut() && currentTask.hasTimedOut()) {
								startTime = null;

								taskTimeOutMsg = currentTask.getTimeOutMessage();

								onTimedOut();

								// Cancel any running tasks
								cancel();
							}
						}
					}
				}
			}
		});
	}

	@Override
	protected void tick() {
		if (currentTask != null) {
			currentTask.tick();
		}

		super.tick();
	}

	// Updates the progress indicator to indicate the overall progress, using the task weightings and current task progress
	private void updateProgressChanged(int currentTaskPercent) {
		int index = tasks.indexOf(currentTask);
		if (index >= 0) {
			int tasksCompletedCount = Math.max(index, 0);

			// Add up all completed tasks and add the progress of the current task
			double percentSoFar = calculateCompletedTasks(tasksCompletedCount);

			// Calculate task weights
			double percentOfThisTask = calculateTaskPercentage(currentTask, calculateTotalWeightings());
			// Example: three tasks weighted 1, 1 and 2 take 25%, 25% and 50%. At 40% through the
			// third task this gives 50 + 40 * 50 / 100 = 70.
			double overallPercentage = percentSoFar + currentTaskPercent * percentOfThisTask / 100;

			// Check the current task and overall timeout that has been set. Update the progress % accordingly
			if (startTime != null) {
				Date now = new Date();
				int totalMilliseconds = WebHelpers.getSecondsDifference(startTime, now) * 1000;

				// Calculate the progress using the overall TimeOut
				double timePercent = 100.0;
				if (currentTimeOut > 0) {
					// This interpolates the remaining percentage across the remaining budget.
					// Example: percentSoFar 50, 5000 ms elapsed of 10000 gives 75. With no
					// positive remaining budget this stays at 100.
					timePercent = Math.min(
							(100.0 - percentSoFar) * totalMilliseconds / currentTimeOut + percentSoFar, 100);
				}

				// If the task has a timeout, also calculate using that
				if (currentTask.getTimeOut() > 0) {
					// Calculate %
					double taskTimePercent = Math.min(
							totalMilliseconds * percentOfThisTask / currentTask.getTimeOut() + percentSoFar, 100);

					// Use which ever one will take us close to completion
					timePercent = Math.max(timePercent, taskTimePercent);
				}

				// If the overall % is higher than any timeout progress we will continue to display actual progress
				if (timePercent > overallPercentage) {
					// The larger of real progress and time-based progress is shown, so the value
					// keeps moving while a task reports nothing.
					overallPercentage = timePercent;
				}
			}

			int percent = (int) Math.min(overallPercentage, 100.0);

			onProgressChanged(percent);
		}
	}

	// Calculate the %'s of all completed tasks
	private double calculateCompletedTasks(int tasksCompletedCount) {
		double percentSoFar = 0.0;

		double totalWeight = calculateTotalWeightings();

		for (int i = 0; i < tasksCompletedCount; i++) {
			percentSoFar += calculateTaskPercentage(tasks.get(i), totalWeight);
		}
		return percentSoFar;
	}

	private double calculateTaskPercentage(BackgroundTask task, double totalWeight) {
		// An empty list or weights summing to zero gives 0 rather than dividing by zero.
		if (totalWeight != 0) {
			double taskWeight = 0.0;

			if (taskWeightings.containsKey(task)) {
				taskWeight += taskWeightings.get(task);
			} else {
				taskWeight = 1.0;
			}

			return 100.0 * taskWeight / totalWeight;
		}

		return 0;
	}

	private double calculateTotalWeightings() {
		double totalWeight = 0.0;

		for (BackgroundTask task : tasks) {
			double taskWeight = 0.0;

			if (taskWeightings.containsKey(task)) {
				taskWeight += taskWeightings.get(task);
			} else {
				taskWeight = 1.0;
			}

			totalWeight += taskWeight;
		}

		return totalWeight;
	}

	/**
	 * The flag stays set until reset(), and getDisplayMessage() reads it.
	 */
	protected void onTimedOut() {
		hasTimedOut = true;

		eventSourceTimedOut.raise(this);
	}

	public class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			timerTick();
		}
	}
}
