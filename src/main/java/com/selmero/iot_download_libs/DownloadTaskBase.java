/*
 * A final concrete subclass of DownloadTask that adds no members of its own.
 */
package com.selmero.iot_download_libs;

final class DownloadTaskBase extends DownloadTask {
}
