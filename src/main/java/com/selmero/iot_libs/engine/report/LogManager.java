/*
 * Uploads the recovery log kept at recoveryLogPath to the server, tagged with the device mid and
 * the given deltaId. The upload runs synchronously through the inherited RequestExecutor.execute,
 * and its outcome is only logged.
 */
package com.selmero.iot_libs.engine.report;

import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.local.ErrorFileParamInfo;
import com.selmero.iot_libs.engine.request.RequestExecutor;
import com.selmero.iot_libs.interact.response.CommonResponse;
import com.selmero.log.Logger;

/**
 * Uploads the recovery log of a failed update with ReportErrorLogRequest.
 */
public final class LogManager extends RequestExecutor {

    /** where recovery leaves the log of its last run */
    public static String recoveryLogPath = "/cache/recovery/last_log";

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static LogManager instance;

    public static LogManager getInstance() {
        if (instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }

    private LogManager() {
    }

    public void saveRecoveryLog(String deltaId) {
        // Each call builds a new request with the application context and its own empty response.
        ReportErrorLogRequest request = new ReportErrorLogRequest(OtaAgentPolicy.sCx, new CommonResponse());
        // The device mid comes from the shared parameter controller; "recovery" is passed as the
        // fourth field.
        request.setErrorFileParamInfo(new ErrorFileParamInfo(recoveryLogPath,
                OtaAgentPolicy.getParamsController().getParams().mid, deltaId, "recovery"));
        CommonResponse response = (CommonResponse) execute(request);
        // The outcome is only logged; a failed upload is not kept or retried here.
        Logger.info("LogManager", "saveRecoveryLog() %s: %s", deltaId,
                response.isOK ? "uploaded" : "failed " + response.errorCode);
    }
}
