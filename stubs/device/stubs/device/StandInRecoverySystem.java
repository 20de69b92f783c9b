package stubs.device;

import android.os.IRecoverySystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for the device's recovery system service ("recovery"), which
 * RecoverySystem.installPackage uses to write the bootloader control block (BCB) with the recovery
 * command before it reboots into recovery (after asking it to make room for the package). The
 * command (the BCB) is kept in the file "command" of the recovery folder, for the boot that follows
 * (DeviceStandIn.runRecovery()).
 */
public class StandInRecoverySystem extends IRecoverySystem.Default {

    private final File command;

    StandInRecoverySystem(File recoveryDir) {
        command = new File(recoveryDir, "command");
    }

    /**
     * The space for the package is there when the package is (nothing to un-crypt on this host).
     */
    @Override
    public boolean allocateSpaceForUpdate(String packageFile) {
        return new File(packageFile).isFile();
    }

    @Override
    public boolean setupBcb(String text) {
        try {
            Files.write(command.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean clearBcb() {
        // Reports true even when the file could not be deleted; the device's service reports
        // whether clearing the BCB worked.
        command.delete();
        return true;
    }

    /**
     * The recovery command last written, e.g. "--update_package=/path/update.zip\n--locale=en-US",
     * or null.
     */
    public String getBcb() {
        try {
            return command.isFile() ? new String(Files.readAllBytes(command.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
