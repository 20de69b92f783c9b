package stubs.device;

import android.os.storage.IStorageManager;
import android.os.storage.VolumeInfo;

import java.io.File;

/**
 * Stands in for the device's storage manager service ("mount"): StorageManager.getVolumes() lists
 * the emulated internal volume and one public (SD card/USB disk) volume, mounted at a folder on
 * this machine.
 */
public class StandInStorageManager extends IStorageManager.Default {

    private final File publicRoot;
    private final File internalRoot;

    public StandInStorageManager(File internalRoot, File publicRoot) {
        this.internalRoot = internalRoot;
        this.publicRoot = publicRoot;
    }

    @Override
    public VolumeInfo[] getVolumes(int flags) {
        // Both volumes are always mounted, unlike a device, which reports their actual state.
        VolumeInfo internal = new VolumeInfo("emulated;0", VolumeInfo.TYPE_EMULATED, null, null);
        internal.state = VolumeInfo.STATE_MOUNTED;
        internal.path = internalRoot.getAbsolutePath();
        VolumeInfo usb = new VolumeInfo("public:8,1", VolumeInfo.TYPE_PUBLIC, null, null);
        usb.state = VolumeInfo.STATE_MOUNTED;
        usb.path = publicRoot.getAbsolutePath();
        return new VolumeInfo[]{internal, usb};
    }
}
