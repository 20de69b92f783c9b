/*
 * Finishes a scheduled job after a fixed delay. It decides whether to reschedule from MQTT
 * connectivity and from the counts of reports still waiting. Each path calls jobFinished exactly
 * once.
 */
package com.selmero.iot_libs.service;

import android.app.job.JobParameters;
import android.os.SystemClock;

import com.selmero.iot_libs.MqttAgentPolicy;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.sota.task.SotaReportTask;
import com.selmero.iot_libs.engine.thread.NamedRunnable;

final class JobCheckTask extends NamedRunnable {
    final JobSchedulerService jobService;

    final JobParameters jobParameters;

    JobCheckTask(JobSchedulerService jobService, String format, Object[] format_args, JobParameters jobParameters) {
        super(format, format_args);
        this.jobService = jobService;
        this.jobParameters = jobParameters;
    }

    @Override
    protected final void execute() {
        // Blocks this worker thread for 30 seconds before any check runs.
        SystemClock.sleep(30000L);

        boolean needsReschedule = true;
        //需要推送但Mqtt未连接时，结束任务并请求重新调度
        if (DataManager.getInstance().shouldUsePush() && !MqttAgentPolicy.isConnected()) {
            // Push is required but unavailable, so the job ends early and asks to run again,
            // without querying reports.
            needsReschedule = true;
            jobService.jobFinished(jobParameters, needsReschedule);
            return;
        }

        // SOTA reports count only when useSota is enabled; otherwise sotaSize stays 0.
        int querySize = jobService.queryReport();
        int sotaSize = 0;
        if (OtaAgentPolicy.getParamsController().getParams().useSota) {
            sotaSize = SotaReportTask.getInstance().querySize();
        }
        //仍有待上报的数据时请求重新调度
        if (querySize <= 0 && sotaSize <= 0) {
            needsReschedule = false;
        }
        jobService.jobFinished(jobParameters, needsReschedule);
    }
}
