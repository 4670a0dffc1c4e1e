package com.ralreren.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the system log through the logcat command.
 */
public class LogDumper {

    /**
     * Returns the output of "logcat args", run with the environment envp (null: this process's).
     * What cannot be read is said in the returned text.
     */
    public String dump(String args, String[] envp) {
        StringBuilder log = new StringBuilder();
        Process logcat = null;
        try {
            logcat = Runtime.getRuntime().exec("logcat " + args, envp);
            BufferedReader in = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    log.append(line).append('\n');
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            log.append("Could not read the log: ").append(e.getMessage()).append('\n');
        } finally {
            if (logcat != null) {
                logcat.destroy();
            }
        }
        return log.toString();
    }
}
