package com.selmero.iot_download_libs;

import com.selmero.iot_download_libs.model.DownloadRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * One download task, built with chained setters and handed to {@link DownloadLibManager}.
 */
public class DownloadEntity extends DownloadInfo {

    public String deltaId;

    private Object tag;

    /**
     * The parts to fetch and where each stands: from the server's segment list, or read back
     * from the flag file when a download resumes.
     */
    private final List<DownloadRecord> segmentDownInfos = new ArrayList<>();

    public DownloadEntity setUrl(String url) {
        this.url = url;
        return this;
    }

    public DownloadEntity setDeltaId(String deltaId) {
        this.deltaId = deltaId;
        return this;
    }

    public DownloadEntity setFilePath(String filePath) {
        this.file_path = filePath;
        return this;
    }

    public DownloadEntity setFileSize(long fileSize) {
        this.file_size = fileSize;
        return this;
    }

    public DownloadEntity setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
        return this;
    }

    public DownloadEntity setSegmentDownInfo(List<DownloadRecord> segmentDownInfos) {
        // Adds to the parts already held instead of replacing them, so calling it twice keeps both
        // lists.
        this.segmentDownInfos.addAll(segmentDownInfos);
        return this;
    }

    /**
     * Returns the live list, not a copy: DownloadUtils.loadRecords clears and refills it in place.
     */
    public List<DownloadRecord> getSegmentDownInfos() {
        return segmentDownInfos;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
