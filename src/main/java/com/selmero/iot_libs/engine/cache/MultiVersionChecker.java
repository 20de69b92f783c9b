/*
 * Runs one version check per product that has both an id and a secret, all in parallel on the
 * Dispatcher, and blocks the caller until each has counted down the shared latch. Before that, if
 * the main product lacks an id or secret, it obtains them with an ObtainProductInfoRequest.
 * checkAll is synchronized, so only one run at a time uses the latch field. The result favours new
 * versions: errors are reported only when no product has one.
 */
package com.selmero.iot_libs.engine.cache;

import android.text.TextUtils;

import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.local.ProductInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.report.ObtainProductInfoRequest;
import com.selmero.iot_libs.engine.request.RequestExecutor;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.interact.response.CommonResponse;
import com.selmero.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Checks every product at once: a ProductCheckTask per product with id and secret on the
 * Dispatcher, then waits for all. A main product without id and secret obtains them first.
 */
public class MultiVersionChecker extends RequestExecutor {

    private static MultiVersionChecker instance;

    /**
     * Replaced on every checkAll; tasks reach it through countDown, so it must be assigned before
     * the first task is enqueued.
     */
    private CountDownLatch latch;

    public static MultiVersionChecker getInstance() {
        if (instance == null) {
            synchronized (MultiVersionChecker.class) {
                if (instance == null) {
                    instance = new MultiVersionChecker();
                }
            }
        }
        return instance;
    }

    private MultiVersionChecker() {
    }

    /**
     * The new versions (those with a deltaID), or the first error when no product has one and a
     * check failed otherwise than by having no new version.
     */
    public synchronized CommonResponse<List<VersionInfo>> checkAll() {
        CommonResponse<List<VersionInfo>> response = new CommonResponse<>();
        try {
            OtaEntity main = DataManager.getInstance().getMainEntity();
            if (!main.getProductInfo().isProductValid()) {
                Logger.info("MultiVersionChecker", "checkAll() main product has no id/secret, obtain them");
                // Runs synchronously through execute, so the main product's credentials are stored
                // before the validity filter below runs.
                CommonResponse obtained = (CommonResponse) execute(
                        new ObtainProductInfoRequest(OtaAgentPolicy.sCx, new CommonResponse<String[]>()));
                if (!obtained.isOK) {
                    // Keeps the failure non-zero: an unsuccessful reply that carries error code 0
                    // is reported as 1001.
                    return response.setErrorCode(obtained.errorCode == 0 ? 1001 : obtained.errorCode);
                }
            }
        } catch (FotaException e) {
            // Raised when no entity is flagged as main; DataManager gives reason code 201.
            return response.setErrorCode(e.getReasonCode());
        }
        List<OtaEntity> entities = new ArrayList<>();
        for (OtaEntity entity : DataManager.getInstance().getOtaEntities()) {
            if (entity.getProductInfo() != null && entity.getProductInfo().isProductValid()) {
                entities.add(entity);
            }
        }
        if (entities.isEmpty()) {
            // Products still missing an id or secret are skipped; when none is left, the result is
            // error 1001.
            return response.setErrorCode(1001);
        }
        // Synchronized lists, because the tasks add to them from Dispatcher threads while this
        // thread waits.
        List<VersionInfo> versionInfos = Collections.synchronizedList(new ArrayList<VersionInfo>());
        List<Integer> errorCodes = Collections.synchronizedList(new ArrayList<Integer>());
        latch = new CountDownLatch(entities.size());
        for (OtaEntity entity : entities) {
            ProductInfo productInfo = entity.getProductInfo();
            Dispatcher.getDispatcher().enqueue(new ProductCheckTask(this, "check product %s",
                    new Object[]{productInfo.productId}, productInfo, versionInfos, entity, errorCodes));
        }
        try {
            // Returns only after countDown has been called entities.size() times.
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and goes on with whatever results the tasks have added
            // so far.
            Thread.currentThread().interrupt();
        }
        List<VersionInfo> newVersions = new ArrayList<>();
        for (VersionInfo info : versionInfos) {
            if (info != null && !TextUtils.isEmpty(info.deltaID)) {
                newVersions.add(info);
            }
        }
        // Example: product A has no new version and product B fails with error 5, so newVersions
        // is empty and the result is error 5. If A had a deltaID instead, its version would be
        // returned and B's error dropped. With several errors, the first one added, in completion
        // order, wins.
        if (newVersions.isEmpty() && !errorCodes.isEmpty()) {
            return response.setErrorCode(errorCodes.get(0));
        }
        return response.setResult(newVersions);
    }

    /**
     * Package-private, for the tasks in this package to call once each.
     */
    final void countDown() {
        latch.countDown();
    }
}
