/*
 * Watchdog run by a Timer for one job. Each tick either clears the job's running flag or, if the
 * flag was already clear, aborts the job's request and stops the timer. A job therefore survives a
 * tick only if the running flag is set again before the next one, and a cancelled job just stops
 * the timer.
 */
package com.evlalix.sync.task;

import java.util.Timer;
import java.util.TimerTask;

import com.evlalix.sync.api.HumyoApi.RequestRegistry;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.ValueUtils.SafeLog;

class JobTimeoutTask extends TimerTask {

    private Timer timer = new Timer(true);
    private String jobName = null;
    RequestRegistry jobState = null;
    
    public JobTimeoutTask(Timer timer, String jobName, RequestRegistry jobState) {
        this.timer = timer;
        this.jobName = jobName;
        this.jobState = jobState;
    }
    
    @Override
    public void run() {
        if (jobState.isCancelled(jobName)) {
            SafeLog.warn("SafeSync.RunTasks", "job cancel time task");
            timer.cancel();
            return;
        }
        if (jobState.isRunning(jobName)) {
            jobState.setRunning(jobName, false);
        }
        else {
            if (jobState.abortRequest(jobName)) {
                SafeLog.warn("SafeSync.RunTasks", "Job exceeds time!!!!");
                // Only after an abort succeeds are expired pooled connections of the shared client
                // closed.
                HttpManager.client.getConnectionManager().closeExpiredConnections();
            }
            timer.cancel();
        }
    }
}
