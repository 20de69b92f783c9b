/*
 * Deletes the app's cached and downloaded data. That covers the contents of the internal cache and
 * files directories, the external cache directory (only while external storage is mounted), and
 * each OTA package and its ".temp" sibling listed by DataManager. clearDirectory empties a
 * directory but keeps it, and hands each subdirectory to deleteDirectory, which recurses and then
 * removes the directory itself. Both stop at the first failed delete and return false, leaving the
 * remaining entries in place. clearAll ignores the three directory results and carries on with the
 * package files.
 */
package com.selmero.fota.utils;

import android.os.Environment;

import com.selmero.log.Logger;
import com.selmero.fota.gloable.App;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;

import java.io.File;

/**
 * 应用所有缓存清理
 */

public final class CacheCleaner {

    public static final String TAG = CacheCleaner.class.getSimpleName();

    /**
     * 不能被其他类实例化
     */
    private CacheCleaner() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 清除一切缓存文件：
     * app内部缓存目录，
     * app内部文件目录，
     * app外部缓存目录，
     * 更新包跟temp临时文件
     */
    public static void clearAll() {

        // 清除内部缓存
        clearAppCacheDir();
        // 清除内部文件
        clearFilesDir();
        // 清除外部缓存
        clearExternalCacheDir();

        // 清除 ota 更新包跟temp临时文件
        for (OtaEntity entity : DataManager.getInstance().getOtaEntities()) {
            // Null entries in the OTA list are skipped rather than failing the whole clean.
            if (entity == null) {
                continue;
            }
            File file = new File(entity.getFilePath());
            // The temp file sits next to the package with ".temp" appended, e.g. /data/update.zip
            // gives /data/update.zip.temp, and each is deleted only if present.
            File temp = new File(entity.getFilePath() + ".temp");
            if (file.exists()) {
                boolean deleteFileResult = file.delete();
                Logger.log(TAG, "delete zip file: " + file.getPath() + " result: " + deleteFileResult);
            }
            if (temp.exists()) {
                boolean deleteTempResult = temp.delete();
                Logger.log(TAG, "delete temp file: " + temp.getPath() + " result: " + deleteTempResult);
            }
        }
    }

    /**
     * @return 删除app内部cache文件夹下所有内容
     */
    public static boolean clearAppCacheDir() {
        return clearDirectory(App.context.getCacheDir());
    }

    /**
     * 删除app内部files文件夹下的所有内容
     *
     * @return 是否删除成功
     */
    public static boolean clearFilesDir() {
        return clearDirectory(App.context.getFilesDir());
    }

    /**
     * @return 删除app外部缓存文件夹（/sdcard/android/data/app）下所有内容
     */
    public static boolean clearExternalCacheDir() {
        // The && short-circuits: when storage is not mounted this returns false without touching
        // the external directory.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && clearDirectory(App.context.getExternalCacheDir());
    }

    /**
     * 删除指定目录下所有内容
     *
     * @param filePath 目录路径
     * @return 是否删除成功
     */
    private static boolean clearDirectory(File filePath) {
        if (filePath == null)
            return false;

        // A missing directory counts as already cleared, while a null path or a non-directory path
        // returns false.
        if (!filePath.exists()) {
            Logger.log(TAG, "path not exists: " + filePath.getPath());
            return true;
        }

        if (!filePath.isDirectory())
            return false;

        // Only the children are removed here; the top directory itself is kept, unlike in
        // deleteDirectory.
        File[] files = filePath.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file.isFile()) {
                    if (!file.delete()) {
                        return false;
                    }
                } else if (file.isDirectory()) {
                    // Subdirectories are removed whole, and the first one that fails aborts the
                    // clear with false.
                    if (!deleteDirectory(file))
                        return false;
                }
            }
        }

        Logger.log(TAG, "delete success, path: " + filePath.getPath());
        return true;
    }


    /**
     * 删除文件夹
     *
     * @param dir 文件夹
     * @return 是否删除成功
     */
    private static boolean deleteDirectory(File dir) {
        if (dir == null)
            return false;

        if (!dir.exists())
            return true;

        if (!dir.isDirectory())
            return false;

        File[] files = dir.listFiles();
        // An empty or unlistable directory goes straight to deleting the directory itself.
        if (files == null || files.length == 0)
            return dir.delete();

        for (File file : files) {
            if (file.isFile()) {
                if (!file.delete())
                    return false;
            } else if (file.isDirectory()) {
                if (!deleteDirectory(file))
                    return false;
            }
        }

        // By this point every regular file and subdirectory has been removed, so the directory is
        // empty and can be deleted.
        return dir.delete();
    }

}
