/*
 * Runnable that checks one product for a new version and records the outcome into lists shared
 * with a MultiVersionChecker. On success it appends the entity's version info, and on failure it
 * appends the response's error code. Then it calls countDown on the checker, so the checker can
 * tell when each started task has reported.
 */
package com.selmero.iot_libs.engine.cache;

import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.local.ProductInfo;
import com.selmero.iot_libs.engine.thread.NamedRunnable;
import com.selmero.iot_libs.interact.response.CommonResponse;

import java.util.List;

/**
 * Description: 一次请求的线程
 */
final class ProductCheckTask extends NamedRunnable {

    final MultiVersionChecker checker;
    final ProductInfo productInfo;
    final List versionInfos;
    final OtaEntity entity;
    final List errorCodes;

    ProductCheckTask(MultiVersionChecker checker, String format, Object[] args, ProductInfo productInfo, List versionInfos,OtaEntity entity,List errorCodes) {
        super(format, args);
        this.checker = checker;
        this.productInfo = productInfo;
        this.versionInfos = versionInfos;
        this.entity = entity;
        this.errorCodes = errorCodes;
    }

    @Override
    protected final void execute() {
        CommonResponse commonResponse =  VersionChecker.getInstance().checkProduct(productInfo.productId);
        if (commonResponse.isOK) {
            // The added value comes from the entity given to the constructor, not from the
            // response.
            versionInfos.add(entity.getVersionInfo());
        }else {
            errorCodes.add(commonResponse.errorCode);
        }
        // Reached on both the success and failure branches, so each task counts down exactly once.
        checker.countDown();
    }
}
