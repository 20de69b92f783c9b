/*
 * Adds nothing; reboot and the recovery file paths come from RecoveryEngine.
 */
package com.selmero.fota.localupdate;

public class RecoveryEngineNougat extends RecoveryEngine {

}
