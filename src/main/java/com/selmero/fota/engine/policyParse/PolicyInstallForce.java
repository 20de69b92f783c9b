/*
 * Decides whether to force an install now. doParse injects the PolicyManager, then forces when the
 * clock time lies inside the policy's force-install window or the silent-update preference is set.
 * When CustomConfig asks to judge the screen, it forces only with the screen off.
 */
package com.selmero.fota.engine.policyParse;

import android.util.Pair;

import com.selmero.log.Logger;
import com.selmero.fota.data.local.CustomConfig;
import com.selmero.fota.utils.DeviceUtil;
import com.selmero.fotainject.FotaInjector;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.engine.policy.PolicyManager;
import com.selmero.iot_libs.interact.callback.IParsePolicyListener;
import com.selmero.iot_libs.utils.SPFTool;
import com.selmero.sdk_annotation.Inject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PolicyInstallForce implements IParsePolicyListener {

    public static final String TAG = PolicyInstallForce.class.getSimpleName();

    @Inject
    PolicyManager policyManager;

    @Override
    public boolean doParse() {
        // A null policyManager gives no window, leaving the silent-update flag as the only
        // trigger.
        FotaInjector.inject(this);
        //1.判断时间是否在安装时间段，如果是返回true
        if (inForceInstallTime(policyManager == null ? null : policyManager.getForceInstallTime())
                || SPFTool.getBoolean("sp_ota_silent_update", false)) {
            Logger.log(TAG, "doParse() current time is in force install time");
            //2.按配置判断屏幕状态，亮屏时不强制安装
            if (CustomConfig.getInstance().forceInstallJudgeScreen) {
                boolean screenOn = DeviceUtil.isScreenOn(OtaAgentPolicy.sCx);
                Logger.log(TAG, "doParse() force install feature will need judge screen, screen is: %s", screenOn ? "on" : "off");
                return !screenOn;
            }
            return true;
        } else {
            Logger.log(TAG, "doParse() current time isn't in force install time");
            return false;
        }
    }

    private boolean inForceInstallTime(Pair<Date, Date> forceInstallTime) {
        if (forceInstallTime == null) return false;

        Date start = forceInstallTime.first;
        Date end = forceInstallTime.second;

        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        String format = df.format(new Date());// new Date()为获取当前系统时间
        try {
            // Formatting then parsing HH:mm keeps only hour and minute, so now is a time of day,
            // and the comparisons assume start and end carry only a time of day too.
            Date now = df.parse(format);
            Date endPoint = df.parse("24:00");
            Date startPoint = df.parse("00:00");

            // E.g. 19:00 to 06:00: 23:30 passes the first test, 02:00 the second, 12:00 neither;
            // bounds are exclusive, so 19:00 and 00:00 themselves fail.
            if (start.after(end)) { // like start = 19:00, end = 06:00
                return (now.after(start) && now.before(endPoint)) || (now.after(startPoint) && now.before(end));
            } else { // like start = 13:00, end = 15:00
                // E.g. 13:00 to 15:00: 14:00 passes, while 13:00 and 15:00 do not.
                return now.after(start) && now.before(end);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

}
