package com.selmero.mqtt_libs.utils;

import com.selmero.iot_libs.utils.ShellExecutor;

/**
 * Shell access of the push library; the command is run by {@link ShellExecutor}.
 */
public class ShellUtils {

    public static class CommandResult extends ShellExecutor.CommandResult {
        /**
         * Copies the exit code and both outputs of ShellExecutor's result into this type.
         */
        CommandResult(ShellExecutor.CommandResult r) {
            super(r.result, r.successMsg, r.errorMsg);
        }
    }

    public static CommandResult execCmd(String command, boolean isRoot) {
        return new CommandResult(ShellExecutor.execCommand(command, isRoot));
    }
}
