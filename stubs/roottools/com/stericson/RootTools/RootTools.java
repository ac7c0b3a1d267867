/*
 * Stand-in for the RootTools library, which no registry serves: the root shell of a rooted
 * device is replaced by this machine's shell. Only the members the app calls are here.
 * Nothing in it kills a process of this machine: killProcess asks Android's `am`, which a
 * machine without Android does not have.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.exceptions.RootToolsException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RootTools {

    private RootTools() {
    }

    /** Runs the command with `sh -c` and returns its output lines, errors included. */
    public static List<String> sendShell(String command, int timeout) throws IOException, RootToolsException, TimeoutException {
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        List<String> output = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null)
                output.add(line);
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                process.destroy();
                throw new TimeoutException(command);
            }
        } catch (InterruptedException e) {
            throw new RootToolsException(command, e);
        }
        return output;
    }

    /** Runs the commands in turn, sleeping between them, and returns all their output lines. */
    public static List<String> sendShell(String[] commands, int sleepTime, int timeout) throws IOException, RootToolsException, TimeoutException {
        List<String> output = new ArrayList<>();
        for (int i = 0; i < commands.length; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    throw new RootToolsException(commands[i], e);
                }
            }
            output.addAll(sendShell(commands[i], timeout));
        }
        return output;
    }

    /** True when an `su` is on the PATH. */
    public static boolean isRootAvailable() {
        return succeeds("command -v su");
    }

    /** True when the shell runs as root. */
    public static boolean isAccessGiven() {
        try {
            List<String> output = sendShell("id -u", 5000);
            return output.size() == 1 && output.get(0).trim().equals("0");
        } catch (Exception e) {
            return false;
        }
    }

    /** Remounts the mount point at path with mode ("rw" or "ro"); true when mount succeeded. */
    public static boolean remount(String path, String mode) {
        return succeeds("mount -o remount," + mode + " " + path);
    }

    /** Stops the named process through Android's `am`; true when it printed nothing. */
    public static boolean killProcess(String processName) {
        try {
            return sendShell("am force-stop " + processName, 5000).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean succeeds(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command + " >/dev/null 2>&1").start();
            return process.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
