/*
 * Sends a selfie notice for a ride, using CheckInStatus.allowUpload to choose between
 * SelfieTaskWithImage, which uploads the photo, and SelfieTask, which posts only the ride id. Each
 * call that passes canRun queues exactly one task.
 */
package com.alronia.challenge.async;

import com.alronia.challenge.common.CheckInStatus;

import java.util.ArrayList;
import java.util.List;

public class SelfieApi extends BaseApi {

    public void beginSelfieNotification(long rideId, String deviceToken) {
        if (canRun(DEFAULT_RETRY_FREQUENCY)) {
            List<BackgroundTask> tasks = new ArrayList<>();
            if (CheckInStatus.getInstance().allowUpload()) {
                tasks.add(new SelfieTaskWithImage(rideId, deviceToken, executorService));
            } else {
                tasks.add(new SelfieTask(rideId, deviceToken, executorService));
            }
            this.backgroundTasks = new BackgroundTasks(DEFAULT_TIMEOUT, tasks.iterator());
            start();
        }
    }
}
