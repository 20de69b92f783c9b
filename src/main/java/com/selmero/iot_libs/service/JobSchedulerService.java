package com.selmero.iot_libs.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.selmero.log.Logger;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.engine.thread.Dispatcher;

/**
 * A job that runs whenever the device has a network: sends the reports kept while it had none
 * (JobCheckTask), and asks to run again while some are still unsent.
 */
public class JobSchedulerService extends JobService {

    private static final String TAG = "JobSchedulerService";
    private static final int JOB_ID = 0x0f07a;

    public static void startJobService(Context context) {
        // The id is always the same, so scheduling again replaces the pending job instead of
        // adding a second.
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, JobSchedulerService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int result = scheduler.schedule(jobInfo);
        Logger.debug(TAG, "startJobService() schedule result: " + result);
    }

    /**
     * Sends the pending reports; returns how many are still unsent.
     */
    int queryReport() {
        // Sending comes first, so the count is what this send left unsent.
        ReportManager.getInstance().reportAll();
        return ReportManager.getInstance().getPendingCount();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Dispatcher.getDispatcher().enqueue(new JobCheckTask(this, "JobCheckTask", new Object[0], params));
        // True tells the system the job keeps running after this returns, because the work goes on
        // on the Dispatcher.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the system to run the job again when it is stopped before finishing.
        return true;
    }
}
