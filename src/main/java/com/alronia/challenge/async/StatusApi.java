/*
 * Starts a status refresh as one StatusTask, built only when canRun accepts RETRY_FREQUENCY of
 * 600000, which is ten minutes counted in milliseconds.
 */
package com.alronia.challenge.async;

import java.util.ArrayList;
import java.util.List;

public class StatusApi extends BaseApi {
    protected static final int RETRY_FREQUENCY = 10 * 60 * 1000;

    public StatusApi() {
        super();
        this.completedClearsTime = false;
    }

    public void beginUpdateStatus(String deviceToken) {
        if (canRun(StatusApi.RETRY_FREQUENCY)) {
            List<BackgroundTask> tasks = new ArrayList<>();
            tasks.add(new StatusTask(deviceToken, executorService));
            this.backgroundTasks = new BackgroundTasks(DEFAULT_TIMEOUT, tasks.iterator());
            start();
        }
    }
}
