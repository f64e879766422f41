/*
 * Retries every queued check-in by turning each CheckInStatus pending entry into a CheckInTask
 * that carries the entry's GUID, so a failure is stored on the entry instead of being thrown.
 */
package com.alronia.challenge.async;

import com.alronia.challenge.common.CheckInStatus;

import java.util.ArrayList;
import java.util.List;

public class PendingCheckinsApi extends BaseApi {
    /**
     * 60000, one minute counted in milliseconds, is the interval handed to canRun before a retry
     * pass is built.
     */
    protected static final int RETRY_FREQUENCY = 1 * 60 * 1000;

    public PendingCheckinsApi() {
        super();
        this.completedClearsTime = false;
    }

    public void beginUpdate(String deviceToken) {
        if (canRun(PendingCheckinsApi.RETRY_FREQUENCY)) {
            List<CheckInStatus.PendingCheckIn> pendingCheckInList = CheckInStatus.getInstance().getPending();

            List<BackgroundTask> tasks = new ArrayList<>();
            for (int i = 0; i < pendingCheckInList.size(); ++i) {
                CheckInStatus.PendingCheckIn pendingCheckIn = pendingCheckInList.get(i);
                tasks.add(new CheckInTask(pendingCheckIn.rideId(), deviceToken, pendingCheckIn.confirmation(), pendingCheckIn.guid(), executorService));
            }
            this.backgroundTasks = new BackgroundTasks(DEFAULT_TIMEOUT, tasks.iterator());
            start();
        }
    }
}
