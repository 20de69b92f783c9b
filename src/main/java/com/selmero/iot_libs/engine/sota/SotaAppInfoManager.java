/*
 * Fetches the package list through a check request, builds local APK records for those packages,
 * uploads them as one JSON array and returns the server's NewAppInfo entries. getApkInfoList does
 * this for every listed package. getSelfApkInfo sends only this app's own package and picks the
 * matching entry from the reply. Errors from either request are copied into the caller's result
 * type through transErrorResult, and an empty or missing package list yields null instead of a
 * response.
 */
package com.selmero.iot_libs.engine.sota;

import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.remote.ApkInfo;
import com.selmero.iot_libs.data.remote.NewAppInfo;
import com.selmero.iot_libs.engine.request.RequestExecutor;
import com.selmero.iot_libs.engine.report.CheckAllAppRequest;
import com.selmero.iot_libs.engine.net.request.UploadApkInfoRequest;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.interact.callback.sota.GenLocalApkInfoInter;
import com.selmero.iot_libs.interact.response.CommonResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SotaAppInfoManager extends RequestExecutor {

    private static SotaAppInfoManager instance;

    public static SotaAppInfoManager getInstance() {
        if(instance == null) {
            synchronized (SotaAppInfoManager.class) {
                if(instance == null)
                    instance = new SotaAppInfoManager();
            }
        }
        return instance;
    }

    /**
     * Exposes the shared Dispatcher; nothing in this class uses it.
     */
    public static Dispatcher getDispatcher() {
        return Dispatcher.getDispatcher();
    }

    public static CommonResponse<List<String>> getPackageList(){
        CheckAllAppRequest request = new CheckAllAppRequest(OtaAgentPolicy.sCx, new CommonResponse<>());
        // The unchecked cast relies on the request filling its CommonResponse with a list of
        // package name strings.
        return (CommonResponse<List<String>>) execute(request);
    }

    public static CommonResponse<NewAppInfo> getSelfApkInfo() {
        CommonResponse<List<String>> response = getPackageList();
        CommonResponse<NewAppInfo> result = new CommonResponse<>();
        if(!response.isOK) {
            // The raw cast lets the list-typed error response stand in for the NewAppInfo-typed
            // result.
            return (CommonResponse) response.transErrorResult(result);
        }
        List<String> dataList = response.getResult();
        if(dataList != null && dataList.size() > 0) {
            String pkgName = OtaAgentPolicy.sCx.getPackageName();
            List<ApkInfo> apkInfoList = new ArrayList<>();
            for (String pn : dataList) {
                // Only entries equal to this app's package name are collected; if none match, an
                // empty array is uploaded.
                if (pn.equals(pkgName)) {
                    ApkInfo apkInfo = new LocalApkInfoGenerator().genlocalApkInfo(pn);
                    apkInfoList.add(apkInfo);
                }
            }
            CommonResponse<List<NewAppInfo>> uploadResponse = uploadApkInfo(apkInfoList);
            if (!uploadResponse.isOK) {
                return (CommonResponse) uploadResponse.transErrorResult(result);
            }
            NewAppInfo newAppInfo = null;
            List<NewAppInfo> newAppInfoList = uploadResponse.getResult();
            // The loop never breaks, so if several entries carry this app's package name, the last
            // one is kept.
            for(NewAppInfo info : newAppInfoList) {
                if(OtaAgentPolicy.sCx.getPackageName().equals(info.getPackageName())) {
                    newAppInfo = info;
                }
            }
            if (newAppInfo != null) {
                result.setResult(newAppInfo);
            } else {
                uploadResponse.isOK = false;
            }
        } else {
            // A missing or empty package list returns null, so callers must check for null before
            // reading isOK.
            return null;
        }
        return result;
    }

    public static CommonResponse<List<NewAppInfo>> getApkInfoList(GenLocalApkInfoInter inter){
        CommonResponse<List<String>> response = getPackageList();
        CommonResponse<List<NewAppInfo>> result = new CommonResponse<>();
        if(!response.isOK) {
            return (CommonResponse) response.transErrorResult(result);
        }
        List<String> dataList = response.getResult();
        if(dataList != null && dataList.size() > 0) {
            List<ApkInfo> apkInfoList = new ArrayList<>();
            for(String pn : dataList) {
                ApkInfo apkInfo;
                // A caller-supplied generator replaces the default LocalApkInfoGenerator for every
                // package in the list.
                if (inter != null) {
                    apkInfo = inter.genlocalApkInfo(pn);
                } else {
                    apkInfo = new LocalApkInfoGenerator().genlocalApkInfo(pn);
                }
                apkInfoList.add(apkInfo);
            }
            CommonResponse<List<NewAppInfo>> uploadResponse = uploadApkInfo(apkInfoList);
            if(!uploadResponse.isOK) {
                return (CommonResponse) uploadResponse.transErrorResult(result);
            }
            return (CommonResponse) uploadResponse.transSuccessResult(result);
        }
        return null;
    }

    private static CommonResponse<List<NewAppInfo>> uploadApkInfo(List<ApkInfo> list){
        UploadApkInfoRequest request = new UploadApkInfoRequest(OtaAgentPolicy.sCx, new CommonResponse<>());
        try {
            JSONArray array = new JSONArray();
            for(ApkInfo apkInfo : list) {
                JSONObject object = new JSONObject();
                // Each package becomes one object with its app name, package name, version code
                // and version name.
                object.put("appName", apkInfo.getAppName());
                object.put("packageName", apkInfo.getPackageName());
                object.put("versionCode", apkInfo.getVersionCode());
                object.put("versionName", apkInfo.getVersionName());
                array.put(object);
            }
            // The whole array goes to the server as a single string parameter named content.
            request.addParam("content", array.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when building the JSON threw above, in which case the content parameter was
        // never added.
        return (CommonResponse<List<NewAppInfo>>) execute(request);
    }
}
