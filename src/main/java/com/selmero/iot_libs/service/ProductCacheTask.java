/*
 * Checks the product of one OTA entity through the version checker. If the entity has no product
 * info, it does nothing.
 */
package com.selmero.iot_libs.service;

import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.local.ProductInfo;
import com.selmero.iot_libs.engine.cache.VersionChecker;
import com.selmero.iot_libs.engine.thread.NamedRunnable;

final class ProductCacheTask extends NamedRunnable {

    final JobSchedulerService jobService;

    final OtaEntity entity;

    ProductCacheTask(JobSchedulerService jobService, String format, Object[] format_args, OtaEntity entity) {
        super(format, format_args);
        this.jobService = jobService;
        this.entity = entity;
    }

    @Override
    protected final void execute() {
        ProductInfo productInfo = entity.getProductInfo();
        if (productInfo != null) {
            // Only the productId from the entity is passed on.
            VersionChecker.getInstance().checkProduct(productInfo.productId);
        }
    }
}
