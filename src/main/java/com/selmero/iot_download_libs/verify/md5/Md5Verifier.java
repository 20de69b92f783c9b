/*
 * Computes a file's MD5 as a lowercase 32-character hex string and compares it, ignoring case,
 * with the expected code carried by a download entity. verify hashes the file first, then accepts
 * it outright when no expected code is set. The constructor is private, so callers use the single
 * shared INSTANCE.
 */
package com.selmero.iot_download_libs.verify.md5;

import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.iot_download_libs.DownloadEntity;
import com.selmero.iot_download_libs.verify.FileVerifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * @功能:MD5Verifier
 */

public class Md5Verifier implements FileVerifier {
    private static final String TAG = "VerifyMd5";

    public static Md5Verifier INSTANCE = new Md5Verifier();

    private Md5Verifier() {
    }

    /**
     * 获取MD5值
     */
    @Override
    public String computeMd5(File file) {

        // 文件为null 或者 文件不存在
        if (file == null || !file.exists()) {
            // A null or missing file gives an empty string, while an exception during hashing
            // gives null; verify counts either as a mismatch whenever an expected code is set.
            return "";
        }

        // 结果字符串缓存
        StringBuffer sbResult = new StringBuffer();

        // MD5消息摘要对象，用以获取MD5值
        MessageDigest messageDigest = null;

        FileInputStream inputStream = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");

            inputStream = new FileInputStream(file);

            // The file is read in 256 KiB chunks, and only the len bytes actually read go into the
            // digest, so stale buffer bytes after a short final read are never hashed.
            byte[] buffer = new byte[256 * 1024];
            if (null == messageDigest) {
                return "";
            }
            int len;
            while ((len = (inputStream.read(buffer))) != -1) {
                messageDigest.update(buffer, 0, len);
            }

            // MD5.digest() 返回的是当前的MD5值，然后重置摘要，准备再次更新运算
            byte[] digestBytes = messageDigest.digest();
            if (null != digestBytes) {
                for (int index = 0; index < digestBytes.length; index++) {
                    // Masking with 0xFF maps a negative byte into 0..255. For example, byte -1
                    // gives "ff", and byte 10 gives "a", which is padded to "0a" so that every
                    // byte takes two characters.
                    String tmpHexString = Integer.toHexString(0xFF & digestBytes[index]);

                    if (null != tmpHexString) {
                        if (tmpHexString.length() == 1) {
                            sbResult.append("0");
                        }
                        sbResult.append(tmpHexString);
                    } else {
                        return "";
                    }
                }
            } else {
                return "";
            }
            String result = sbResult.toString();
            // 不足32位时前面补0
            int add = 32 - result.length();
            for (int j = 0; j < add; j++) {
                result = "0" + result;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public boolean verify(DownloadEntity downEntity) {
        // The hash is computed before the empty-code check, so the whole file is read even when no
        // comparison follows.
        String fileMd5 = computeMd5(new File(downEntity.file_path));

        if (TextUtils.isEmpty(downEntity.verifyCode)) {
            Logger.info(TAG, "verify() downEntity.verifyCode is empty.");
            return true;
        }

        if (!downEntity.verifyCode.equalsIgnoreCase(fileMd5)) {

            Logger.warn(TAG, "verify() entity: " + downEntity.file_path + " md5校验失败.");
            Logger.info(TAG, "verify() local md5:" + fileMd5 + ",server md5:" + downEntity.verifyCode);

            return false;
        } else {
            return true;
        }
    }
}
