/*
 * Named thread task that only acts on Android versions below Lollipop, once OtaAgentPolicy has a
 * context and the network is available. It then sends pending reports, queries and reports SOTA
 * data when SOTA is enabled, checks the version again at most once every three days, and
 * reconnects push when needed.
 */
package com.selmero.iot_libs.engine.thread;

import android.os.Build;

import com.selmero.iot_libs.MqttAgentPolicy;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.connection.ConnectionManager;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.engine.sota.task.SotaReportTask;
import com.selmero.iot_libs.utils.NetUtils;
import com.selmero.iot_libs.utils.SPFTool;

public final class NetworkChangeTask extends NamedRunnable {

    public NetworkChangeTask() {
        super("Network change task");
    }

    @Override
    protected final void execute() {
        // From API 21 on the method returns at once, so none of the steps below run there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (OtaAgentPolicy.sCx == null) {
            return;
        }
        if (NetUtils.isNetWorkAvailable()) {
            ReportManager.getInstance().reportPending();
            if (OtaAgentPolicy.getParamsController().getParams().useSota) {
                SotaReportTask.getInstance().queryAndReport();
            }
            // check the version again once three days have passed since the last check
            if (System.currentTimeMillis() - SPFTool.getLong("spf_static_check_version_cycle", -1L)
                    >= 259200000L) {
                OtaAgentPolicy.checkVersion().enqueue(null);
                SPFTool.putLong("spf_static_check_version_cycle", System.currentTimeMillis());
            }
            // connect is skipped while already connected or while ConnectionManager reports
            // CONNECTING, so a second attempt is not started on top of one in progress.
            if (DataManager.getInstance().shouldUsePush() && !MqttAgentPolicy.isConnected() &&
                    ConnectionManager.getInstance().getStatus()!= ConnectionManager.ConnectionStatus.CONNECTING ){
                MqttAgentPolicy.connect();
            }
        }
    }
}
