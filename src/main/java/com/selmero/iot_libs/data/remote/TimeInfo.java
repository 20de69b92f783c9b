/*
 * A download entity carrying a single long time value, read and set through plain accessors.
 */
package com.selmero.iot_libs.data.remote;

import com.selmero.iot_download_libs.DownloadEntity;

public final class TimeInfo extends DownloadEntity {

    private long time;

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }
}
