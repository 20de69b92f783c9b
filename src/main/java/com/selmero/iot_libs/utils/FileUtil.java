package com.selmero.iot_libs.utils;

import com.selmero.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipFile;

public class FileUtil {

    /**
     * True when the folder exists or could be made (with its parents); false when the path is a
     * file.
     */
    public static boolean createOrExistsDir(String dirPath) {
        if (dirPath == null) {
            return false;
        }
        File dir = new File(dirPath);
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    /**
     * True when the file's MD5 equals the given hex digest, in either letter case.
     */
    public static boolean validateFile(String path, String md5) {
        if (path == null || md5 == null) {
            return false;
        }
        String fileMd5 = getFileMd5(new File(path));
        Logger.debug("FileUtil", "validateFile() file md5:" + fileMd5 + ", expected:" + md5);
        return md5.equalsIgnoreCase(fileMd5);
    }

    private static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.error("FileUtil", "getFileMd5() " + file, e);
            return null;
        }
    }

    /**
     * Makes the file readable for the package installer.
     */
    public static void chmod(String path) {
        ShellExecutor.execCommand("chmod 644 " + path);
    }

    public static boolean fileRename(String oldPath, String newPath) {
        boolean result = new File(oldPath).renameTo(new File(newPath));
        Logger.debug("FileUtil", "fileRename() " + oldPath + " -> " + newPath + ": " + result);
        return result;
    }

    /**
     * True when the package is an A/B (update_engine) package: the zip holds payload.bin.
     */
    public static boolean isSelmeRo(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return zip.getEntry("payload.bin") != null;
        } catch (IOException e) {
            Logger.error("FileUtil", "isSelmeRo() " + path, e);
            return false;
        }
    }
}
