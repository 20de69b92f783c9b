package com.selmero.iot_download_libs.util;

import com.selmero.iot_download_libs.DownloadEntity;
import com.selmero.iot_download_libs.DownloadThread;
import com.selmero.iot_download_libs.model.DownloadRecord;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * File and server helpers of the download engine. A download in progress has a flag file beside
 * its file; the flag file holds one line per part (status, next byte, end, path) when the
 * download stops before it is complete.
 */
public final class DownloadUtils {
    private static final String TAG = "DownloadUtils";

    private DownloadUtils() {
    }

    /**
     * The directory exists or can be made, and can be written.
     */
    public static boolean isPathValid(String dir) {
        File file = new File(dir);
        // mkdirs makes missing parents too; a directory that cannot be written is invalid even
        // when it exists.
        return (file.isDirectory() || file.mkdirs()) && file.canWrite();
    }

    /**
     * Content-Length of a HEAD request; -1 when the server cannot be read.
     */
    public static long getRemoteFileSize(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(getTimeout(false));
            conn.setReadTimeout(getTimeout(true));
            // Only a plain 200 counts; a redirect or any other status gives -1.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1L;
            }
            // Also -1 when the server sends no Content-Length.
            return conn.getContentLengthLong();
        } catch (IOException e) {
            Logger.warn(TAG, "getRemoteFileSize() e = " + e);
            return -1L;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The download read or connect timeout the client set; 30 s when it set none.
     */
    public static int getTimeout(boolean read) {
        FotaParamController.FotaParams params = FotaParamController.getInstance().getParams();
        int timeout = read ? params.downloadReadTimeout : params.downloadConnectTimeout;
        // Zero or less means unset, and both timeouts then default to 30,000 ms.
        return timeout > 0 ? timeout : 30 * 1000;
    }

    /**
     * Free bytes on the volume of the path (its nearest existing directory); -1 when unknown.
     */
    public static long getAvailableSpace(String path) {
        File file = new File(path);
        // Walks up to the nearest existing ancestor, since the file and its directory may not
        // exist yet; a relative path with no existing ancestor gives -1.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? -1L : file.getUsableSpace();
    }

    /**
     * Drops what is left of an earlier download of the file (its directory is made by isPathValid).
     */
    public static void prepareFile(DownloadEntity entity) {
        deleteFlagFile(entity);
    }

    public static File getFlagFileDir(DownloadEntity entity) {
        return new File(entity.file_path).getParentFile();
    }

    public static String getFlagFileName(DownloadEntity entity) {
        // A hidden name beside the file: for update.zip.temp it is .update.zip.temp.flag.
        return "." + new File(entity.file_path).getName() + ".flag";
    }

    private static File getFlagFile(DownloadEntity entity) {
        // A 0 is appended, so the file actually used is, for example, .update.zip.temp.flag0.
        return new File(getFlagFileDir(entity), getFlagFileName(entity) + 0);
    }

    public static void deleteFlagFile(DownloadEntity entity) {
        File flag = getFlagFile(entity);
        // A failed delete is only logged; the caller goes on.
        if (flag.exists() && !flag.delete()) {
            Logger.warn(TAG, "deleteFlagFile() failed: " + flag);
        }
    }

    /**
     * Writes where each part stands into the flag file.
     */
    public static void saveRecords(DownloadEntity entity, List<DownloadThread> threads) {
        FileWriter writer = null;
        try {
            // FileWriter truncates, so each save replaces all earlier records.
            writer = new FileWriter(getFlagFile(entity));
            for (DownloadThread thread : threads) {
                DownloadRecord record = thread.toRecord();
                // The path comes last, so loadRecords can split each line into four fields and
                // keep spaces inside the path.
                writer.write(record.getStatus() + " " + record.getDownloadedBytes() + " "
                        + record.getTotalBytes() + " " + record.getPath() + "\n");
            }
        } catch (IOException e) {
            Logger.error(TAG, "saveRecords() e = " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Puts the parts saved in the flag file in place of the entity's, when its file is still
     * there.
     */
    public static void loadRecords(DownloadEntity entity) {
        File flag = getFlagFile(entity);
        // Without the file, the saved offsets mean nothing, so the entity keeps its own parts.
        if (!flag.exists() || !new File(entity.file_path).exists()) {
            return;
        }
        List<DownloadRecord> records = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(flag));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ", 4);
                DownloadRecord record = new DownloadRecord();
                record.setStatus(Integer.parseInt(parts[0]));
                record.setDownloadedBytes(Long.parseLong(parts[1]));
                record.setTotalBytes(Long.parseLong(parts[2]));
                record.setPath(parts[3]);
                records.add(record);
            }
        } catch (IOException | NumberFormatException e) {
            Logger.error(TAG, "loadRecords() e = " + e);
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty flag file leaves the entity's parts untouched.
        if (!records.isEmpty()) {
            entity.getSegmentDownInfos().clear();
            entity.getSegmentDownInfos().addAll(records);
        }
    }
}
