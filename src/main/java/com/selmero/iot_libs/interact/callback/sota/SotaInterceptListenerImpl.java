/*
 * Records the outcome of each finished download and then starts a report pass. For a single
 * entity, whether it succeeded or failed, the tag is read as a NewAppInfo. Its name, package and
 * version fields are saved through the SotaReportTask singleton with a matching ReportStatus, and
 * queryAndReport runs right after. Cancel and batch-finish events write nothing.
 */
package com.selmero.iot_libs.interact.callback.sota;

import com.selmero.iot_download_libs.DownloadEntity;
import com.selmero.iot_download_libs.InterceptListener;
import com.selmero.iot_libs.data.local.ReportStatus;
import com.selmero.iot_libs.data.remote.NewAppInfo;
import com.selmero.iot_libs.engine.sota.task.SotaReportTask;

import java.util.List;

/**
 * Download interceptor that turns each finished download into a saved record and then runs a report
 * pass.
 */
public class SotaInterceptListenerImpl implements InterceptListener<DownloadEntity> {

    /**
     * Writes no record on cancel; only per-entity success or failure is saved.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onSuccess(DownloadEntity entity) {
        //下载成功之后,生成成功状态的记录||更新记录的状态,然后执行统计任务
        NewAppInfo newAppInfo = (NewAppInfo) entity.getTag();
        // The entity's tag must be a NewAppInfo: any other type throws ClassCastException on the
        // cast above, and a null tag fails at getAppName.
        SotaReportTask.getInstance().saveDownload(
                newAppInfo.getAppName(),
                newAppInfo.getPackageName(),
                newAppInfo.getVersionName(),
                newAppInfo.getVersionCode(),
                ReportStatus.DOWNLOAD_SUCCESSS);
        // Runs after saveDownload, so the query step runs with the new record already written.
        SotaReportTask.getInstance().queryAndReport();
    }

    @Override
    public void onFailed(DownloadEntity entity) {
        NewAppInfo newAppInfo = (NewAppInfo) entity.getTag();
        // Saves the same fields as onSuccess; only the status differs, here DOWNLOAD_FAILED.
        SotaReportTask.getInstance().saveDownload(
                newAppInfo.getAppName(),
                newAppInfo.getPackageName(),
                newAppInfo.getVersionName(),
                newAppInfo.getVersionCode(),
                ReportStatus.DOWNLOAD_FAILED);
        SotaReportTask.getInstance().queryAndReport();
    }

    /**
     * The batch lists are ignored; records come only from the per-entity callbacks.
     */
    @Override
    public void onFinish(List<DownloadEntity> successList, List<DownloadEntity> errorList) {
    }
}
