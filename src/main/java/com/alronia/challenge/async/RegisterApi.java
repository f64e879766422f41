/*
 * Starts device registration as a single RegisterTask run through BackgroundTasks; it has no
 * canRun check, so each call builds and starts a new task list.
 */
package com.alronia.challenge.async;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RegisterApi extends BaseApi {

    public void beginRegister(String fullName, String email, String facebookId, Date dateOfBirth, boolean agree) {
        List<BackgroundTask> tasks = new ArrayList<>();
        tasks.add(new RegisterTask(fullName, email, facebookId, dateOfBirth, agree, executorService));
        this.backgroundTasks = new BackgroundTasks(DEFAULT_TIMEOUT, tasks.iterator());
        start();
    }
}
