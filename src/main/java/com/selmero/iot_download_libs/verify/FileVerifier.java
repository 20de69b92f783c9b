package com.selmero.iot_download_libs.verify;

import com.selmero.iot_download_libs.DownloadEntity;

import java.io.File;

/**
 * 文件校验接口。
 */
public interface FileVerifier {

    /**
     * 校验文件完整性。
     *
     * @return false:文件不完整或校验不通过，true:通过
     */
    boolean verify(DownloadEntity downEntity);

    /**
     * 计算文件的MD5值
     */
    String computeMd5(File file);
}
