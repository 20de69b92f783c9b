/*
 * Reports the free bytes on the filesystem that holds a given file path, creating the file's
 * parent directory first so that directory can be measured.
 */
package com.selmero.fota.utils;

import android.os.Build;
import android.os.StatFs;

import com.selmero.iot_libs.utils.FileUtil;

import java.io.File;

/**
 * 磁盘空间管理
 *
 */
public class DiskSpaceHelper {
    private static DiskSpaceHelper instance;

    public static DiskSpaceHelper getInstance() {
        if (instance == null)
            instance = new DiskSpaceHelper();
        return instance;
    }

    /**
     * Measures the parent directory, not the file, so the file need not exist; throws
     * IllegalArgumentException when the directory cannot be created. Example: 4096-byte blocks
     * times 1,000,000 free blocks is 4,096,000,000 bytes, beyond int range, hence the long getters
     * from API 18 and a long product.
     */
    public long getAvailableBytes(String path) {
        File file = new File(path);
        String folderPath = file.getParentFile().getAbsolutePath();
        if (!FileUtil.createOrExistsDir(folderPath)) {
            throw new IllegalArgumentException("Invalid path:" + path);
        }
        StatFs stats = new StatFs(folderPath);
        long blockSize, availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stats.getBlockSizeLong();
            availableBlocks = stats.getAvailableBlocksLong();
        } else {
            blockSize = stats.getBlockSize();
            availableBlocks = stats.getAvailableBlocks();
        }
        return availableBlocks * blockSize;
    }
}
