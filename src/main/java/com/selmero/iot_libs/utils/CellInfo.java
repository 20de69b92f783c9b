/*
 * Reads the serving cell from the telephony service of the SDK's stored context, through one
 * shared instance. MCC and MNC are cut from the network operator string, and CID and LAC come from
 * a GSM cell location. Each getter queries the service again, and a missing context, service,
 * permission or value gives null rather than an exception.
 */
package com.selmero.iot_libs.utils;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.log.Logger;

/**
 * The serving cell as the telephony service reports it; a value it does not know is null.
 */
public class CellInfo {

    private static final CellInfo INSTANCE = new CellInfo();

    public static CellInfo getInstance() {
        return INSTANCE;
    }

    private TelephonyManager telephony() {
        return OtaAgentPolicy.sCx == null ? null
                : (TelephonyManager) OtaAgentPolicy.sCx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The network operator as "mcc" + "mnc", e.g. "46000".
     */
    private String operator() {
        TelephonyManager tm = telephony();
        String op = tm == null ? null : tm.getNetworkOperator();
        // Fewer than five characters cannot hold a three-digit MCC and an MNC, so this check lets
        // the getters below call substring without bounds errors.
        return op == null || op.length() < 5 ? null : op;
    }

    private GsmCellLocation location() {
        TelephonyManager tm = telephony();
        try {
            CellLocation location = tm == null ? null : tm.getCellLocation();
            return location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
        } catch (SecurityException e) {
            Logger.warn("CellInfo", "cell location not permitted");
            return null;
        }
    }

    public String getCid() {
        GsmCellLocation loc = location();
        return loc == null || loc.getCid() < 0 ? null : String.valueOf(loc.getCid());
    }

    public String getLac() {
        GsmCellLocation loc = location();
        return loc == null || loc.getLac() < 0 ? null : String.valueOf(loc.getLac());
    }

    public String getMcc() {
        String op = operator();
        return op == null ? null : op.substring(0, 3);
    }

    public String getMnc() {
        String op = operator();
        // For "46000" this gives "00".
        return op == null ? null : op.substring(3);
    }
}
