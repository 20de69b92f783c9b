package com.selmero.iot_libs.engine.security;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selmero.log.Logger;

/**
 * The SDK's check before its configuration is applied: it needs the application context from
 * init(), and the app must declare the network permission the SDK talks to the server with.
 */
public class SecurityGuard {

    /**
     * Throws 201 for a null context. Throws 203 when the package cannot be looked up or does not
     * request INTERNET. Returns only when INTERNET is among the requested permissions.
     */
    public static void check(Context context) throws FotaException {
        if (context == null) {
            Logger.error("SecurityGuard", "check() no context, init() was not called");
            throw new FotaException(201);
        }
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the app requests no permission. That case ends at
            // the 203 below.
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (Manifest.permission.INTERNET.equals(permission)) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new FotaException(203, e);
        }
        Logger.error("SecurityGuard", "check() permission not declared: " + Manifest.permission.INTERNET);
        throw new FotaException(203);
    }
}
