/*
 * Builds the check-in run as an optional GPS confirmation task followed by the check-in task, both
 * on the shared single-thread executor, under the default 30000 ms overall timeout.
 */
package com.alronia.challenge.async;

import com.alronia.challenge.common.Ride;

import java.util.ArrayList;

public class CheckInApi extends BaseApi {

	public boolean hasRunAll() {
		if (backgroundTasks != null) {
			CheckInTask checkInTask = backgroundTasks.getFirstOrDefault(CheckInTask.class);
			// Runs started by beginCheckIn always contain a CheckInTask, so the lookup finds one.
			return checkInTask.hasAttemptedToRun();
		}

		return false;
	}

	public void beginCheckIn(Ride ride, final String deviceToken, String confirmation, boolean requiresGPS) {
		ArrayList<BackgroundTask> tasks = new ArrayList<>();

		if (requiresGPS) {
			tasks.add(new ConfirmGPSTask(ride.getLatitude(), ride.getLongitude(), executorService));
		}

		tasks.add(new CheckInTask(ride.getId(), deviceToken, confirmation, null, executorService));

		backgroundTasks = new BackgroundTasks(DEFAULT_TIMEOUT, tasks.iterator());

		start();
	}
}
