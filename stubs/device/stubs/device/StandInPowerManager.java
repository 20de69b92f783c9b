package stubs.device;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Stands in for the device's reboot (PowerManager.reboot), which on a device does not return: the
 * device goes down and the app's process with it. Robolectric's PowerManager records the reason
 * (DeviceStandIn.rebootReasons()); this shadow then throws {@link Rebooted}, an Error that the app's
 * catch (Exception) blocks let through, so that the caller goes no further. Registered for every
 * run in robolectric.properties.
 */
@Implements(PowerManager.class)
public class StandInPowerManager extends ShadowPowerManager {

    @Implementation
    @Override
    protected void reboot(String reason) {
        super.reboot(reason);
        throw new Rebooted(reason);
    }

    /**
     * The device went down for a reboot; what called it does not go on.
     */
    public static final class Rebooted extends Error {
        public Rebooted(String reason) {
            super("device rebooting: " + reason);
        }
    }
}
