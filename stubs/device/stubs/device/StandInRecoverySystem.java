package stubs.device;

import android.os.IRecoverySystem;

import java.io.File;

/**
 * Stands in for the device's recovery system service ("recovery"), which
 * RecoverySystem.installPackage uses to write the bootloader control block (BCB) with the recovery
 * command before it reboots into recovery (after asking it to make room for the package). The
 * command is kept (the BCB) for the boot that follows.
 */
public class StandInRecoverySystem extends IRecoverySystem.Default {

    private volatile String bcb;

    /**
     * The space for the package is there when the package is (nothing to un-crypt on this host).
     */
    @Override
    public boolean allocateSpaceForUpdate(String packageFile) {
        return new File(packageFile).isFile();
    }

    @Override
    public boolean setupBcb(String command) {
        bcb = command;
        return true;
    }

    @Override
    public boolean clearBcb() {
        bcb = null;
        return true;
    }

    /**
     * The recovery command last written, e.g. "--update_package=/path/update.zip\n--locale=en-US",
     * or null.
     */
    public String getBcb() {
        return bcb;
    }
}
