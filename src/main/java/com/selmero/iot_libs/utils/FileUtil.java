package com.selmero.iot_libs.utils;

import com.selmero.fota.utils.FileUtils;
import com.selmero.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class FileUtil {

    /**
     * True when the folder exists or could be made (with its parents); false when the path is a
     * file.
     */
    public static boolean createOrExistsDir(String dirPath) {
        return FileUtils.createDir(dirPath);
    }

    /**
     * True when the file's MD5 equals the given hex digest, in either letter case.
     */
    public static boolean validateFile(String path, String md5) {
        // A null path or a null digest never matches.
        if (path == null || md5 == null) {
            return false;
        }
        String fileMd5 = FileUtils.computeMd5Hex(new File(path));
        Logger.debug("FileUtil", "validateFile() file md5:" + fileMd5 + ", expected:" + md5);
        // Case is ignored, so upper- and lower-case hex match. A null fileMd5 gives false.
        return md5.equalsIgnoreCase(fileMd5);
    }

    /**
     * Makes the file readable for the package installer.
     */
    public static void chmod(String path) {
        // 644 means the owner may write and everyone may read.
        ShellExecutor.execCommand("chmod 644 " + path);
    }

    public static boolean fileRename(String oldPath, String newPath) {
        // renameTo returns false instead of throwing, for example when the move crosses file
        // systems.
        boolean result = new File(oldPath).renameTo(new File(newPath));
        Logger.debug("FileUtil", "fileRename() " + oldPath + " -> " + newPath + ": " + result);
        return result;
    }

    /**
     * True when the package is an A/B (update_engine) package: the zip holds payload.bin.
     */
    public static boolean isSelmeRo(String path) {
        // try-with-resources closes the zip. An unreadable or non-zip file counts as not A/B.
        try (ZipFile zip = new ZipFile(path)) {
            return zip.getEntry("payload.bin") != null;
        } catch (IOException e) {
            Logger.error("FileUtil", "isSelmeRo() " + path, e);
            return false;
        }
    }
}
