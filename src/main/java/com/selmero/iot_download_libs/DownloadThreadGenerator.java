/*
 * Splits a download into DownloadThread work units after checking the target directory, the remote
 * size, any existing local file and the free space. Each failure returns a one-element list whose
 * thread sets a negative download_status on the shared entity, so callers read the outcome from
 * the list rather than from an exception. A complete local file yields one thread already marked
 * finished. Otherwise the target is preallocated to full length and a flag file is created beside
 * it, which later calls use to tell a partial download from a finished one. Threads come either
 * from saved segment records or from an even split sized by processor count.
 */
package com.selmero.iot_download_libs;

import com.selmero.iot_download_libs.model.DownloadRecord;
import com.selmero.iot_download_libs.util.DownloadUtils;
import com.selmero.log.Logger;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DownloadThreadGenerator {
    private static String tag = "DownThreadGenerator";
    /**
     * Read once when the class loads; it sets how many parts a file is split into before the
     * min/max clamps apply.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * Mutates the entity: file_size may be filled in from the server, and download_status is set
     * on each error path.
     */
    public static List<DownloadThread> generateThreads(DownloadEntity entity) {
        List<DownloadThread> downloadThreads = new ArrayList<>();
        File file = new File(entity.file_path);
        File parentFile = file.getParentFile();
        boolean isFilePathValidate = DownloadUtils.isPathValid(parentFile.getAbsolutePath());
        DownloadThread downloadThread;
        if (!isFilePathValidate) {
            // invalid target path
            downloadThread = new DownloadThread(entity, 0L, entity.file_size);
            downloadThread.entity.download_status = -3;
            downloadThreads.add(downloadThread);
            return downloadThreads;
        } else {
            if (entity.file_size <= 0L) {
                // A non-positive size means unknown, so the server is asked for it and the result
                // is written back to the entity.
                entity.file_size = DownloadUtils.getRemoteFileSize(entity.url);
            }

            if (entity.file_size <= 0L) {
                // remote size could not be read
                downloadThread = new DownloadThread(entity, 0L, entity.file_size);
                downloadThread.entity.download_status = -4;
                Logger.warn(tag, "gen_down_thread() url = %s read size error. Auto remove this task.", entity.url);
                downloadThreads.add(downloadThread);
                return downloadThreads;
            } else {
                // the flag file marks a preallocated, not yet completed download
                if (file.exists() && !getFlagFile(entity).exists()) {
                    // A file with no flag file counts as a finished earlier download only when its
                    // length matches the expected size; any other length is deleted so it is
                    // rebuilt below.
                    if (file.length() == entity.file_size) {
                        downloadThread = new DownloadThread(entity, 0L, entity.file_size);
                        downloadThread.setFinished(true);
                        downloadThreads.add(downloadThread);
                        return downloadThreads;
                    } else {
                        boolean result = file.delete();
                        Logger.debug(tag, "delete file path: " + file.getAbsolutePath() + ", result: " + (result ? "success" : "failed"));
                    }
                }

                // Reached with no file, or with a preallocated file whose flag still exists; the
                // latter skips preallocation and goes straight to thread creation, resuming into
                // the existing file.
                if (!file.exists()) {
                    long freeSpace = DownloadUtils.getAvailableSpace(entity.file_path);
                    // A result of -1 skips the check; otherwise a 10% margin is required, e.g. a
                    // 100,000,000-byte file needs at least 110,000,000 free bytes.
                    if (freeSpace != -1L && freeSpace < entity.file_size * 1.1D) {
                        // not enough free space
                        Logger.debug(tag, "gen_threads failed");
                        downloadThread = new DownloadThread(entity, 0L, entity.file_size);
                        downloadThread.entity.download_status = -6;
                        downloadThreads.add(downloadThread);
                        return downloadThreads;
                    }

                    DownloadUtils.prepareFile(entity);

                    RandomAccessFile randomAccessFile = null;
                    try {
                        randomAccessFile = new RandomAccessFile(entity.file_path, "rw");
                        // Sizing the file to its full length up front lets each part write at its
                        // own offset.
                        randomAccessFile.setLength(entity.file_size);
                        // A failure to create the flag is only logged, and the download proceeds.
                        if (!getFlagFile(entity).createNewFile()) {
                            Logger.error(tag, "gen_threads() e = 创建标识文件失败.");
                        }
                    } catch (Exception e) {
                        Logger.error(tag, "gen_threads() e = " + e);
                        downloadThread = new DownloadThread(entity, 0L, entity.file_size);
                        downloadThread.entity.download_status = -3;
                        downloadThreads.add(downloadThread);
                        return downloadThreads;
                    } finally {
                        if (randomAccessFile != null) {
                            try {
                                randomAccessFile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                long part_size;
                // Saved segment records take priority over a fresh split, with one thread per
                // record built from its downloaded bytes, its remaining bytes (total minus
                // downloaded), its status and its path.
                if (DownloadConfig.segmentDownload && entity.getSegmentDownInfos() != null && entity.getSegmentDownInfos().size() > 0) {
                    DownloadRecord entityDownInfo;
                    for(Iterator<DownloadRecord> iterator = entity.getSegmentDownInfos().iterator(); iterator.hasNext(); downloadThreads.add(new DownloadThread(entity, entityDownInfo.getDownloadedBytes(), entityDownInfo.getTotalBytes() - entityDownInfo.getDownloadedBytes(), entityDownInfo.getStatus(), entityDownInfo.getPath()))) {
                        entityDownInfo = iterator.next();
                    }

                    return downloadThreads;
                } else {
                    // Files below the minimum part size get a single whole-file thread.
                    if (entity.file_size < DownloadConfig.minPartSize) {
                        downloadThreads.add(new DownloadThread(entity, 0L, entity.file_size));
                        return downloadThreads;
                    } else {
                        part_size = entity.file_size / CPU_COUNT;
                        if (part_size < DownloadConfig.minPartSize) {
                            part_size = DownloadConfig.minPartSize;
                        } else if (part_size > DownloadConfig.maxPartSize) {
                            part_size = DownloadConfig.maxPartSize;
                        }

                        // a remainder of at most a tenth of a part is added to the last part
                        long count = entity.file_size / part_size + (entity.file_size % part_size > part_size / 10L ? 1L : 0L);

                        for(int i = 0; i < count; ++i) {
                            // The last part takes everything after the first count-1 parts. With
                            // part_size 3000, a 10,200-byte file has remainder 1200 > 300, so
                            // count is 4 and the last part is 1200 bytes. A 9,200-byte file has
                            // remainder 200, so count is 3 and the last part is 3200 bytes.
                            long length = i == count - 1L ? entity.file_size - i * part_size : part_size;
                            downloadThreads.add(new DownloadThread(entity, i * part_size, length));
                        }

                        return downloadThreads;
                    }
                }
            }
        }
    }

    private static File getFlagFile(DownloadEntity entity) {
        // Appends the digit 0 to the flag name, so the existence checks and createNewFile all
        // address the same file.
        return new File(DownloadUtils.getFlagFileDir(entity), DownloadUtils.getFlagFileName(entity) + 0);
    }
}
