package com.selmero.fota.data.local;

/**
 * The update package path the app chose at start; the SDK downloads to it.
 */
public class UpdatePathStore {

    private static final UpdatePathStore INSTANCE = new UpdatePathStore();

    /**
     * volatile, so a path set on one thread is seen by others. It is null until setUpdatePath
     * runs.
     */
    private volatile String updatePath;

    public static UpdatePathStore getInstance() {
        return INSTANCE;
    }

    private UpdatePathStore() {
    }

    public void setUpdatePath(String updatePath) {
        this.updatePath = updatePath;
    }

    public String getDownloadFilePath() {
        return updatePath;
    }
}
