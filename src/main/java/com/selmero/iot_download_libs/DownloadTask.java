package com.selmero.iot_download_libs;

/**
 * Base of {@link DownloadTaskBase}; it carries no members of its own.
 */
class DownloadTask {
}
