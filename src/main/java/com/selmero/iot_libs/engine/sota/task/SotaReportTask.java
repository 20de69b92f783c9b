/*
 * Stores SOTA download and update results in SPFTool as a JSON array and sends them all in one
 * request through RequestExecutor. The stored array is cleared only after the request succeeds.
 * selfUpdateReport first records the outcome of the app's own update and then sends everything
 * kept. That outcome comes from comparing a target version code, stored under
 * KEY_SELF_VERSION_CODE, with the installed version code. Methods that touch the list are
 * synchronized on the single instance.
 */
package com.selmero.iot_libs.engine.sota.task;

import android.content.Context;

import com.selmero.log.Logger;
import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.local.ReportStatus;
import com.selmero.iot_libs.data.local.ReportType;
import com.selmero.iot_libs.data.remote.ApkInfo;
import com.selmero.iot_libs.engine.net.request.UploadApkInfoRequest;
import com.selmero.iot_libs.engine.request.RequestExecutor;
import com.selmero.iot_libs.interact.response.CommonResponse;
import com.selmero.iot_libs.utils.ApkInfoUtils;
import com.selmero.iot_libs.utils.SPFTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the SOTA download and update results until the server has them, and sends them.
 */
public class SotaReportTask {

    private static final String TAG = "SotaReportTask";
    /**
     * Key of the stored record array.
     */
    private static final String KEY_REPORTS = "sp_sota_report_list";
    /**
     * Holds the target version code of a pending self update; -1 means none is pending.
     */
    private static final String KEY_SELF_VERSION_CODE = "key_self_packagename_version_code";

    private static SotaReportTask instance;

    /**
     * Double-checked lazy creation under the class lock.
     */
    public static SotaReportTask getInstance() {
        if (instance == null) {
            synchronized (SotaReportTask.class) {
                if (instance == null)
                    instance = new SotaReportTask();
            }
        }
        return instance;
    }

    /**
     * 保存一条结果记录，上报成功前一直保留
     */
    public synchronized void saveDownload(String appName, String packageName, String versionName,
                                          int versionCode, ReportStatus status) {
        JSONArray records = load();
        JSONObject record = new JSONObject();
        try {
            record.put("appName", appName);
            record.put("packageName", packageName);
            record.put("versionName", versionName);
            record.put("versionCode", versionCode);
            // The two download statuses are typed DOWNLOAD; every other status is typed UPDATE.
            record.put("type", (status == ReportStatus.DOWNLOAD_SUCCESSS || status == ReportStatus.DOWNLOAD_FAILED
                    ? ReportType.DOWNLOAD : ReportType.UPDATE).getType());
            record.put("status", status.getType());
            record.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            Logger.error(TAG, e);
            // A record that cannot be built is dropped and nothing is written.
            return;
        }
        records.put(record);
        // The whole array is rewritten with the new record appended.
        SPFTool.putString(KEY_REPORTS, records.toString());
    }

    public synchronized int querySize() {
        // Parses the stored array on each call.
        return load().length();
    }

    /**
     * 上报保存的记录，成功后删除
     */
    public synchronized void queryAndReport() {
        JSONArray records = load();
        // No request is made when nothing is kept.
        if (records.length() == 0) {
            return;
        }
        // All records go in one request, so they succeed or stay kept together.
        SotaReportRequest request = new SotaReportRequest(OtaAgentPolicy.sCx, new CommonResponse(), records);
        CommonResponse response = (CommonResponse) RequestExecutor.execute(request);
        Logger.log(TAG, "queryAndReport() size:" + records.length() + ", result:" + (response != null && response.isOK));
        // A null response counts as a failure, so the records stay for the next call.
        if (response != null && response.isOK) {
            SPFTool.putString(KEY_REPORTS, new JSONArray().toString());
        }
    }

    /**
     * 自升级结果：比较安装前保存的目标版本号与当前安装的版本号
     */
    public void selfUpdateReport() {
        // -1 is the default, meaning no self update is waiting for its result.
        int targetVersionCode = SPFTool.getInt(KEY_SELF_VERSION_CODE, -1);
        if (targetVersionCode != -1) {
            ApkInfo apkInfo = ApkInfoUtils.getApkInfo(OtaAgentPolicy.sCx.getPackageName());
            // The target code is recorded, not the installed one. Example: with a target of 42 and
            // 41 installed, the result is UPDATE_FAILED.
            saveDownload(apkInfo.getAppName(), apkInfo.getPackageName(), apkInfo.getVersionName(), targetVersionCode,
                    apkInfo.getVersionCode() == targetVersionCode ? ReportStatus.UPDATE_SUCCESS : ReportStatus.UPDATE_FAILED);
            // Reset so the same self update is recorded only once.
            SPFTool.putInt(KEY_SELF_VERSION_CODE, -1);
        }
        // Runs whether or not a self-update result was just added.
        queryAndReport();
    }

    private JSONArray load() {
        try {
            // A missing key reads as an empty array.
            return new JSONArray(SPFTool.getString(KEY_REPORTS, "[]"));
        } catch (JSONException e) {
            Logger.error(TAG, e);
            // A stored value that does not parse reads as empty.
            return new JSONArray();
        }
    }

    /**
     * SOTA结果上报请求
     */
    static final class SotaReportRequest extends UploadApkInfoRequest {

        SotaReportRequest(Context context, CommonResponse response, JSONArray records) {
            // Passes "reportResult" to UploadApkInfoRequest.
            super(context, response, "reportResult");
            try {
                // The records are attached under the parameter name "context"; a JSON failure is
                // logged and the request is still built.
                addParam("context", records);
            } catch (JSONException e) {
                Logger.error(TAG, e);
            }
        }

        @Override
        public Object parseResponse(Response response) {
            // No result value is parsed; callers only look at isOK.
            return null;
        }
    }
}
