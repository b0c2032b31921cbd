/*
 * Replaces /system/bin/playlpm with a two-line script that runs /system/bin/reboot.
 * updateSystemConfigForAutoStartOnCharge reads the current file and returns if it already matches
 * the target. Otherwise it copies the file to a timestamped .bak through a root shell, rewrites
 * it, sets its mode and owner, and re-reads it to report success. A failure at any step is logged
 * as a warning and stops the later steps.
 */
package com.syrelio.budka.taxitv.app;

import com.syrelio.budka.taxitv.interfaces.IEventService;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class SamsungSystemCtl {

    private final String systemConfigFileName = "/system/bin/playlpm";
    /**
     * Target content, compared against the normalized text returned by
     * getCurrentSystemAutoStartConfig.
     */
    private final String startOnChargeConfig = "#!/system/bin/sh\n/system/bin/reboot\n";
    private final IEventService eventService;

    public SamsungSystemCtl(IEventService eventService) {
        this.eventService = eventService;
    }

    /**
     * Remounts /system read-write, then copies the file with cat inside a single su session.
     */
    private static void copyFile(String fromFile, String filePath) throws InterruptedException, IOException {
        Process process = Runtime.getRuntime().exec("su");
        // Stream to write commands to the root shell
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        os.writeBytes("mount -o rw,remount,rw /system\n");
        os.flush();

        os.writeBytes("cat " + fromFile + " > " + filePath + "\n");
        os.flush();

        os.close();
        // A non-zero exit means the remount or the copy failed, and no backup was made.
        if (process.waitFor() != 0) {
            throw new IOException("Root shell exited with " + process.exitValue());
        }
    }

    /**
     * The exit value is not checked here, so the caller detects a failed write only by re-reading
     * the file.
     */
    private void updateSystemAutoStartConfig() throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec("su");
        // Stream to write commands to the root shell
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        os.writeBytes("mount -o rw,remount,rw /system\n");
        os.flush();

        // The Java newlines sit inside the shell quotes, and echo adds its own newline. The file
        // therefore ends with an extra empty line after the reboot line.
        os.writeBytes("echo \"#!/system/bin/sh\n/system/bin/reboot\n\" > /system/bin/playlpm\n");
        os.flush();

        os.writeBytes("chmod 0755 /system/bin/playlpm\n");
        os.flush();

        os.writeBytes("chown root.shell /system/bin/playlpm\n");
        os.flush();

        os.close();
        process.waitFor();
        process.exitValue();
    }

    private String getCurrentSystemAutoStartConfig() throws IOException {
        File file = new File(systemConfigFileName);
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader( new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                // Empty lines get no newline, so the extra trailing empty line written by echo
                // still compares equal to startOnChargeConfig.
                if (line.length() > 0) {
                    builder.append('\n');
                }
                // Reading stops once the text is longer than the target, since such content cannot
                // match it.
                if (builder.length() > startOnChargeConfig.length()) {
                    break;
                }
            }
            return builder.toString();
        } finally {
            reader.close();
        }
    }

    public void updateSystemConfigForAutoStartOnCharge() {
        String currentConfig;
        try {
            currentConfig = getCurrentSystemAutoStartConfig();
        } catch (Throwable t) {
            warn("Exception: cannot check /system/bin/playlpm file content", Utils.getStackTrace(t));
            return;
        }

        if (startOnChargeConfig.equals(currentConfig)) {
            trace("Samsung auto start on charge is already set", "");
            return;
        }

        String backupFilePath = null;
        try {
            // The name holds the current epoch millis, so each run creates a separate backup.
            backupFilePath = systemConfigFileName + "." + System.currentTimeMillis() + ".bak";
            copyFile(systemConfigFileName, backupFilePath);
            trace("Samsung auto start config file is backed up", backupFilePath);
        } catch (Throwable t) {
            warn("Exception: cannot backup /system/bin/playlpm file content", Utils.getStackTrace(t));
            // Without a backup the file is left unchanged.
            return;
        }

        try {
            updateSystemAutoStartConfig();
            // Re-read to verify, because updateSystemAutoStartConfig ignores the shell exit value.
            currentConfig = getCurrentSystemAutoStartConfig();
            String infoTitle = startOnChargeConfig.equals(currentConfig) ?
                    "Samsung auto start config is patched successfully" : "Samsung auto start config patch is failed";
            trace(infoTitle, "");
        } catch (Throwable t) {
            warn("Exception: cannot update /system/bin/playlpm file content", Utils.getStackTrace(t));
        }
    }

    private void trace(String title, String details) {
        if (eventService != null) {
            eventService.trace(Event.Type.SamsungUtils, title, details);
        }
    }

    private void warn(String title, String details) {
        if (eventService != null) {
            eventService.warn(Event.Type.SamsungUtils, title, details);
        }
    }
}
