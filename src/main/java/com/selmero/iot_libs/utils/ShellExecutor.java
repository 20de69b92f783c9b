/*
 * Starts sh, or su when root is asked, and feeds it the command and an exit through standard
 * input. It reads standard output on the calling thread while a second thread drains standard
 * error, then returns the exit code with both texts. An I/O error or interrupt gives result -1
 * with the exception's message as error text, and the process is destroyed in every case.
 */
package com.selmero.iot_libs.utils;

import com.selmero.log.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs a command in a shell ("su" when root is asked) and collects its exit code and output.
 */
public class ShellExecutor {

    public static class CommandResult {
        /** exit code of the shell, -1 when it could not be run */
        public int result;
        /** standard output, lines joined with '\n' */
        public String successMsg;
        /** standard error, lines joined with '\n' */
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    public static CommandResult execCommand(String command) {
        return execCommand(command, false);
    }

    public static CommandResult execCommand(String command, boolean isRoot) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            os.writeBytes("\nexit\n");
            os.flush();
            // Closing standard input ends the shell's input, so it cannot block waiting for
            // another command.
            os.close();
            final InputStream errStream = process.getErrorStream();
            final String[] err = new String[1];
            // Standard error needs its own reader: a process stalls once a pipe buffer fills, so
            // reading one stream to the end before the other could hang.
            Thread errReader = new Thread(() -> err[0] = read(errStream));
            errReader.start();
            String out = read(process.getInputStream());
            int result = process.waitFor();
            // join lets err[0] be read only once the reader has finished.
            errReader.join();
            return new CommandResult(result, out, err[0]);
        } catch (IOException | InterruptedException e) {
            Logger.error("ShellExecutor", "execCommand() " + command, e);
            return new CommandResult(-1, null, e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static String read(InputStream in) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Newlines go only between lines: output "a" and "b" gives "a\nb", and no output
                // gives an empty string.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
        } catch (IOException e) {
            Logger.error("ShellExecutor", e);
        }
        return sb.toString();
    }
}
