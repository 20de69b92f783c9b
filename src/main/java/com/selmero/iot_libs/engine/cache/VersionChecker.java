/*
 * Runs version checks. check() covers all products through MultiVersionChecker, and checkProduct()
 * sends one CheckVersionRequest for a single product. Both paths pass their response to
 * reportResult, which turns success or an error code into an event sent to ReportManager. When the
 * default client status mechanism is on, check() needs the shared OtaStatusMgr state to be idle or
 * already holding a new version, otherwise it refuses with 1111. It moves the status to CHECKING
 * before checking, and then to CHECK_NEW_VERSION or back to IDLE.
 */
package com.selmero.iot_libs.engine.cache;

import com.selmero.log.Logger;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.EventTrackCode;
import com.selmero.iot_libs.data.constant.EventTrackDetailsCode;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.engine.request.RequestExecutor;
import com.selmero.iot_libs.engine.report.CheckVersionRequest;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.trigger.CheckPeriod;
import com.selmero.iot_libs.interact.response.CommonResponse;

import java.util.List;

public class VersionChecker extends RequestExecutor {

    private static VersionChecker instance;
    /**
     * Shared status manager that checkVersion reads and updates.
     */
    private OtaStatusMgr statusMgr = OtaStatusMgr.getInstance();

    public static VersionChecker getInstance() {
        if (instance == null) {
            synchronized (VersionChecker.class) {
                if (instance == null) {
                    instance = new VersionChecker();
                }
            }
        }
        return instance;
    }

    private VersionChecker() {
    }

    /**
     * Every outcome is reported, including the 1111 refusal, which reportResult maps to an
     * OTA-status-exception event.
     */
    public final CommonResponse<List<VersionInfo>> check() {
        CommonResponse<List<VersionInfo>> response = new CommonResponse<List<VersionInfo>>();
        // The response passed in is returned only on the 1111 refusal; otherwise checkAll's
        // response replaces it.
        response = checkVersion(response);
        reportResult(response);
        return response;
    }

    private CommonResponse<List<VersionInfo>> checkVersion(CommonResponse<List<VersionInfo>> response){
        // The OTA status is checked and changed only when the default status mechanism is enabled;
        // without it the check goes straight to checkAll.
        if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
            if (statusMgr.isIdle() || statusMgr.isCheckNewVersion()) {
                statusMgr.refreshOtaStatus(OtaStatus.CHECKING);
            } else {
                Logger.w("Checker", "checkVersionTask() 发起检测失败，当前ota status:" + statusMgr.getCurStatus().name());
                response.setErrorCode(1111);
                return response;
            }
        }
        response = MultiVersionChecker.getInstance().checkAll();
        if (response.isOK) {
            List<VersionInfo> versionInfos = response.getResult();
            // A successful check that returns no version info is turned into error 8003, and the
            // status goes back to IDLE.
            if (versionInfos.size() > 0) {
                response.setResult(versionInfos);
                if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
                    statusMgr.refreshOtaStatus(OtaStatus.CHECK_NEW_VERSION);
                }
                try {
                    // When an update is found, the check period is taken from the main entity's
                    // policy check cycle. If the main entity cannot be loaded, the error is only
                    // printed and the response stays OK.
                    CheckPeriod.setCheckPeriod(OtaAgentPolicy.getOtaEntityController().getMainEntity().getPolicyManager().getCheckCycle());
                } catch (FotaException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.d("Checker", "checkVersionTask() failed,versionInfos size = 0");
                response.setErrorCode(8003);
                if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
                    statusMgr.refreshOtaStatus(OtaStatus.IDLE);
                }
            }
        } else {
            response.setErrorCode(response.errorCode);
            if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
                statusMgr.refreshOtaStatus(OtaStatus.IDLE);
            }
        }
        // With the default client trigger on, the period is reset after every completed check,
        // successful or not, but not after a 1111 refusal, which has already returned.
        if (OtaAgentPolicy.getParamsController().getParams().useDefaultClientTrigger) {
            CheckPeriod.resetPeriod();
        }
        return response;
    }

    /**
     * Static per-product check, called by ProductCheckTask. It leaves the OTA status untouched and
     * reports its own result.
     */
    public static CommonResponse<VersionInfo> checkProduct(String productId) {
        CommonResponse response = new CommonResponse();
        response = (CommonResponse) RequestExecutor.execute(new CheckVersionRequest(productId, OtaAgentPolicy.sCx, response));
        reportResult(response);
        return response;
    }

    /**
     * Success maps to CHECK_SUCCESS_CODE with detail 0. Failures map to CHECK_FAILED_CODE, except
     * 1001 and 1111, which count as conditions not satisfied. For example, error 8003 falls to the
     * default branch and is reported as CHECK_FAILED_CODE with detail 0, while 3003 gets the
     * unknown-network detail.
     */
    private static void reportResult(CommonResponse response){
        int otaNode,statusCode;
        if (response.isOK) {
            otaNode = EventTrackCode.CHECK_SUCCESS_CODE;
            statusCode = 0;
        } else {
            otaNode = EventTrackCode.CHECK_FAILED_CODE;
            switch (response.errorCode){
                case 3003:
                    statusCode = EventTrackDetailsCode.CHECK_UNKNOWN_NET_ERROR_DETAILS_CODE;
                    break;
                case 1001:
                    otaNode = EventTrackCode.CHECK_CONDITION_NOT_SATISFIED_CODE;
                    statusCode = EventTrackDetailsCode.CHECK_PARAMS_INVALID_DETAILS_CODE;
                    break;
                case 1111:
                    otaNode = EventTrackCode.CHECK_CONDITION_NOT_SATISFIED_CODE;
                    statusCode = EventTrackDetailsCode.CHECK_OTA_STATUS_EXCEPTION_DETAILS_CODE;
                    break;
                default:
                    statusCode = 0;
            }
        }
        ReportManager.getInstance().report(otaNode,statusCode);
    }

}
