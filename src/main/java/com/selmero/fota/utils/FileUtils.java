/*
 * File helpers for creating directories and files, copying through streams, deleting, and
 * computing MD5 digests. copyFile goes through copyFileInternal, writeStreamToFile, createFile and
 * createDir, so a copy creates missing parent directories and never overwrites an existing file.
 * There are two MD5 routes: getFileMd5 returns uppercase hex through DigestInputStream and
 * bytesToHex, while getFileMd5ByPath and computeMd5Hex return lowercase hex. Failures come back as
 * false or null rather than as exceptions.
 */
package com.selmero.fota.utils;

import com.selmero.log.Logger;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

    public static boolean createDir(final String dir) {
        if (isBlank(dir)) {
            return false;
        }
        File file = new File(dir);
        // An existing path succeeds only if it is a directory, so a regular file already at that
        // path gives false; otherwise mkdirs also creates any missing parents.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    public static boolean createFile(final File file) {
        if (file == null) {
            return false;
        }
        // An existing regular file counts as created; an existing directory with that name gives
        // false.
        if (file.exists()) {
            return file.isFile();
        }
        // The path must have a parent directory part; for a bare name such as "a.txt"
        // getParentFile returns null.
        if (!createDir(file.getParentFile().getAbsolutePath())) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null, "" and whitespace-only strings such as " \t" all count as blank.
     */
    private static boolean isBlank(final String str) {
        if (str == null) {
            return true;
        }
        int strLen = str.length();
        for (int i = 0; i < strLen; ++i) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean copyFile(final File srcFile, final File destFile) {
        return copyFileInternal(srcFile, destFile, false);
    }

    public static String getFileMd5ByPath(final String filePath) {
        // A blank path becomes a null File, and computeMd5Hex then fails inside its try on the
        // null and returns null.
        File file = isBlank(filePath) ? null : new File(filePath);
        return computeMd5Hex(file);
    }

    public static String getFileMd5(final File file) {
        // bytesToHex turns a null digest into null, so a missing or unreadable file yields null.
        byte[] bytes = computeMd5Bytes(file);
        return bytesToHex(bytes);
    }

    public static byte[] computeMd5Bytes(final File file) {

        if (file == null) return null;
        DigestInputStream dis = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            dis = new DigestInputStream(fis, md);
            byte[] buffer = new byte[1024 * 256];
            while (dis.read(buffer) > 0) ;
            md = dis.getMessageDigest();
            // MD5 always yields 16 bytes, which bytesToHex turns into 32 hex characters.
            return md.digest();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the digest stream also closes the wrapped FileInputStream.
            closeQuietly(dis);
        }
        return null;

    }

    public static String computeMd5Hex(final File file) {

        StringBuffer md5Str = new StringBuffer();
        FileInputStream fis = null;
        MessageDigest md5 = null;

        try {
            md5 = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte buffer[] = new byte[1024 * 256];
            long readCount;

            long start = System.currentTimeMillis();
            if (fis == null || md5 == null) return null;
            // read returns -1 at end of file, and each chunk fits in the 256 KiB buffer, so the
            // int cast keeps the full count.
            while ((readCount = fis.read(buffer)) != -1) {
                md5.update(buffer, 0, (int) readCount);
            }

            byte[] byteArray = md5.digest();

            if (byteArray == null) return null;
            for (int i = 0; i < byteArray.length; i++) {
                // Masking with 0xff undoes sign extension: byte -1 becomes 255 and prints "ff",
                // while 0x0a prints "a" and gets the leading "0" below to make "0a".
                String hexNumber = Integer.toHexString(0xff & byteArray[i]);
                if (hexNumber == null || md5Str == null) return null;

                if (hexNumber.length() == 1) {
                    md5Str.append("0");
                }
                md5Str.append(hexNumber);
            }
            String md5Result = md5Str.toString();

            // 左补
            for (int i = 0, len = 32 - md5Result.length(); i < len; i++) {
                md5Result = "0" + md5Result;
            }
            return md5Result;

        } catch (Exception e) {
            // A missing, unreadable or null file lands here and the method returns null.
            Logger.log("FileUtil", "getFileMD5, Exception " + e.toString());
            e.printStackTrace();
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
        }
        return null;
    }

    /**
     * Uppercase digits here, so getFileMd5 output differs in letter case from computeMd5Hex output
     * for the same file.
     */
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private static String bytesToHex(final byte[] bytes) {
        if (bytes == null) return null;
        int len = bytes.length;
        // An empty array gives null rather than "".
        if (len <= 0) return null;
        char[] chars = new char[len << 1];
        for (int i = 0, j = 0; i < len; i++) {
            // The byte is promoted to int before the shift and & 0xf keeps only the high nibble,
            // so byte 0xAB (-85) yields 'A' then 'B'.
            chars[j++] = HEX_DIGITS[bytes[i] >>> 4 & 0xf];
            chars[j++] = HEX_DIGITS[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    private static boolean copyFileInternal(final File srcFile, final File destFile, boolean isMove) {
        if (srcFile == null || destFile == null) {
            return false;
        }
        if (!srcFile.exists() || !srcFile.isFile()) {
            return false;
        }
        // An existing destination file aborts the copy; an existing directory at that path passes
        // here but fails later in createFile.
        if (destFile.exists() && destFile.isFile()) {
            return false;
        }
        if (!createDir(destFile.getParentFile().getAbsolutePath())) {
            return false;
        }
        try {
            if (writeStreamToFile(destFile, new FileInputStream(srcFile), false)) {
                // copyFile passes isMove false, so the source is kept; with isMove true the source
                // is deleted only after the write succeeded.
                return !isMove || deleteFile(srcFile);
            } else {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeStreamToFile(final File file, final InputStream is, final boolean append) {
        // The input stream is closed on every path, including this early return, so the caller
        // must not use it afterwards.
        if (file == null || is == null || !createFile(file)) {
            closeQuietly(is);
            return false;
        }
        BufferedOutputStream os = null;
        try {
            // append false truncates any existing content; createFile has already made sure the
            // file exists.
            os = new BufferedOutputStream(new FileOutputStream(file, append));
            byte[] buf = new byte[1024];
            for (int len; (len = is.read(buf, 0, 1024)) != -1; ) {
                os.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered stream flushes its remaining bytes to the file.
            closeQuietly(is, os);
        }
        return false;
    }

    public static void closeQuietly(final Closeable... closeables) {
        // A null array or null entries are skipped, and a failing close is logged without stopping
        // the rest.
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean deleteFile(File file) {
        boolean flag = false;
        if (file != null) {
            // A missing file counts as deleted, while a directory is never deleted and gives
            // false.
            flag = !file.exists() ? true : (file.isFile() && file.delete());
        }
        return flag;
    }


}
