/*
 * Hands a local OTA zip to Android's UpdateEngine on a named background runnable. The task stores
 * a fresh engine on the service and binds the service's engine callback first, so the callback is
 * registered before applyPayload starts the install at the given offset.
 */
package com.selmero.iot_libs.service;

import android.os.UpdateEngine;

import com.selmero.log.Logger;
import com.selmero.iot_libs.engine.thread.NamedRunnable;

import java.util.Arrays;

final class ApplyPayloadTask extends NamedRunnable {
    final SelmeroService service;

    final long offset;

    final String[] headerKeyValuePairs;

    ApplyPayloadTask(SelmeroService service, String format, Object[] format_args,
                     long offset, String... headerKeyValuePairs) {
        super(format, format_args);
        this.service = service;
        this.offset = offset;
        this.headerKeyValuePairs = headerKeyValuePairs;
    }

    @Override
    protected final void execute() {
        service.updateEngine = new UpdateEngine();
        String zipFileUri = "file://" + service.filePath;
        Logger.info(SelmeroService.TAG, "onStartCommand() zipFileUri: " + zipFileUri +
                ", offset: " + offset + ", headerKeyValuePairs: " + Arrays.toString(headerKeyValuePairs));
        // The second header entry must look like FILE_SIZE=1024, which yields 1024. A shorter
        // array or a non-numeric value throws here, before any bind or apply.
        long payloadSize = Long.parseLong(headerKeyValuePairs[1].replace("FILE_SIZE=", ""));
        service.updateEngine.bind(service.engineCallback);
        service.updateEngine.applyPayload(zipFileUri, offset, payloadSize, headerKeyValuePairs);
    }
}
