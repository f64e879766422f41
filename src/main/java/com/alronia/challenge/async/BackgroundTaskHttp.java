/*
 * Runs the callable a subclass builds on a shared executor, and turns the finished Future into the
 * base task's completed, failed or cancelled events only when tick polls it. start, cancel, reset,
 * finished and tick all go through destroyExistingTask, which cancels an unfinished Future and
 * clears the field, so a new start never leaves an older Future running.
 */
package com.alronia.challenge.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public abstract class BackgroundTaskHttp extends BackgroundTask {

	protected String url;

	protected Future<Boolean> future;
	private ExecutorService executorService;

	public BackgroundTaskHttp(ExecutorService executorService) {
		this.url = "";

		this.executorService = executorService;
		this.future = null;

		// 30000 ms instead of the base -1, so BackgroundTasks applies its per-task timeout check
		// to these tasks.
		timeout = 30000;

		// future is still null here, so this only clears the status flags.
		reset();
	}

	@Override
	public void start() {
		super.start();

		// Kill anything that may be running already
		destroyExistingTask();

		Callable<Boolean> callable = createCallable();
		future = executorService.submit(callable);
	}

	abstract Callable<Boolean> createCallable();

	@Override
	protected void finished() {
		super.finished();

		// Kill anything that may be running already
		destroyExistingTask();
	}

	@Override
	public void cancel() {
		super.cancel();

		// Kill anything that may be running already
		destroyExistingTask();
	}

	@Override
	public void reset() {
		super.reset();
		destroyExistingTask();
	}

	protected static Handler uiHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void tick() {
		super.tick();

		if (future != null && future.isDone()) {
			try {
				if (future.isCancelled()) {
					onCancelled();
				} else {

					// isDone was checked above, so get returns at once; an exception thrown by the
					// callable arrives as ExecutionException and is reported as a failure.
					Boolean isSuccess = future.get();

					if (isSuccess) {
						onCompleted();
					} else {
						onFailed(new Exception("The task failed"));
					}

				}
			} catch (InterruptedException ie) {
				onFailed(ie);
			} catch (ExecutionException ee) {
				onFailed(ee);
			}

			// onCompleted, onFailed and onCancelled already call finished, which clears the
			// Future; repeating it is harmless.
			destroyExistingTask();
		}

	}

	private void destroyExistingTask() {
		// Kill anything that may be running already
		if (future != null && !future.isDone()) {
			// true interrupts the worker thread if the callable is running.
			future.cancel(true);
		}

		future = null;
	}
}
