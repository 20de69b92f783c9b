/*
 * Makes sure an INSTALLATION file holding a random UUID exists in the app's files directory,
 * creating it only when absent.
 */
package com.selmero.fota.data.local;

import com.selmero.fota.gloable.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class InstallationId {

    private static String installationId = null;

    /**
     * Synchronized so two callers cannot both see the file missing and write it; any failure is
     * rethrown as a RuntimeException.
     */
    public synchronized static void ensureInstallation() {
        File inst = new File(App.appContext.getFilesDir(), "INSTALLATION");
        try {
            if (!inst.exists()) {
                writeUuid(inst);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    private static void writeUuid(File inst) throws IOException {
        FileOutputStream out = new FileOutputStream(inst);
        // The UUID string is written with the platform default charset and no trailing newline.
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

}
