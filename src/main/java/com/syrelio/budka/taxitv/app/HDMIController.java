/*
 * Tracks whether the HDMI output and the attached TV are on and, when HDMI CEC is enabled, can
 * send a CEC power-on command through a root shell. A 3-second task on a single-threaded executor
 * reads the sysfs hot-plug state and the PowerManager interactive flag, then feeds
 * updateHDMIState, which debounces off transitions and notifies the listener on the main thread. A
 * second 100 ms task on the same executor reads the CEC logical address and RX/TX buffer dump into
 * the synchronized CECState, which decides hdmiCECActive. It runs only while the
 * hdmi_control_enabled global setting is 1. On TV box devices, screen-off broadcasts schedule a
 * turn-on attempt after 15 seconds, gated by hdmiCECActive, app settings and a retry interval.
 */
package com.syrelio.budka.taxitv.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.interfaces.IEventService;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.interfaces.IHDMIController;
import com.syrelio.budka.taxitv.models.AppSettings;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HDMIController implements IHDMIController {
    private static final String TAG = "HDMIController";

    private static final String CEC_DUMP_REG_FILE_PATH = "/sys/class/cec/dump_reg";
    private static final String LOG_ADDR_FILE_PATH = "/sys/class/cec/log_addr";

    /**
     * Gap between the end of one CEC dump read and the start of the next, because the task is
     * scheduled with a fixed delay.
     */
    private static final int CEC_STATE_MONITORING_INTERVAL_MILLIS = 100;

    /**
     * OFF and ON serve both as hot-plug state values read from sysfs and as the 0/1 values of the
     * hdmi_control_* global settings.
     */
    private static final int OFF = 0;

    private static final int ON = 1;

    private final IGeoScreenApp app;

    private final ScheduledExecutorService executorService;

    /**
     * Null whenever the HDMI poll is not scheduled; startHDMIStateMonitoring relies on this to
     * avoid scheduling a second poll.
     */
    private ScheduledFuture<?> hdmiPowerStateMonitor = null;

    private ScheduledFuture<?> cecStateMonitor = null;

    // HDMI is on by default.
    private boolean isHDMIOn = true;

    /**
     * Written from main-looper posts in updateCECState and directly in stopCECMonitoring, and read
     * by checkAndTurnOnTV. It is true only after a poll saw a non-empty logical address and a
     * valid buffer dump.
     */
    private boolean hdmiCECActive = false;

    /**
     * Counts off readings seen while the stored state is on. It is reset only when the state
     * flips, so two off readings, not necessarily back to back, are needed before off is reported.
     */
    private int hdmiOffStateCounter = 0;

    /**
     * Uptime in millis of the last turn-on attempt. It is reset to 0 when HDMI is seen on, so the
     * next attempt is not held back by an earlier one.
     */
    private long lastTurnOnTVTriedAt = 0;

    private final CECState cecState = new CECState();

    private IHDMIController.HDMIStateListener hdmiStateListener = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A single Runnable instance is kept so that removeCallbacks on SCREEN_ON cancels exactly the
     * delayed attempt posted on SCREEN_OFF; a new lambda each time would not match.
     */
    private final Runnable checkAndTurnOnTVRunnable = this::checkAndTurnOnTV;

    public HDMIController(IGeoScreenApp app) {
        this.app = app;

        // The screen on/off receiver exists only on TV box devices, so elsewhere no delayed
        // turn-on attempt is ever posted.
        if (AppSettings.isTVBoxDevice()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onScreenOnOffReceive(context, intent);
                }
            }, filter);
        }

        // Read once here; later changes to the reporting setting do not affect the running
        // controller.
        cecState.logOn = app.appSettings().reportHDMICECBuffers();
        ScheduledThreadPoolExecutor scheduleThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Cancelled tasks are dropped from the queue at once instead of waiting out their
            // delay; this policy needs API 21.
            scheduleThreadPoolExecutor.setRemoveOnCancelPolicy(true);
        }
        executorService = scheduleThreadPoolExecutor;

        // Starts or stops the 100 ms CEC poll to match the current global setting.
        refreshCECMonitoring();
    }

    @Override
    public void updateCECSettings(CECSettings cecSettings) {
        // Each setting is written through a root shell only if its value differs. The refresh
        // afterwards re-reads hdmi_control_enabled, so turning CEC off also stops the CEC poll.
        updateSettingValue("hdmi_control_enabled", cecSettings.cecOn);
        updateSettingValue("hdmi_control_one_touch_play_enabled", cecSettings.oneTouchPlayOn);
        // Auto wakeup follows the One Touch Play flag.
        updateSettingValue("hdmi_control_auto_wakeup_enabled", cecSettings.oneTouchPlayOn);
        // Auto device off is set to the opposite of One Touch Play.
        updateSettingValue("hdmi_control_auto_device_off_enabled", !cecSettings.oneTouchPlayOn);

        refreshCECMonitoring();
    }

    /**
     * Returns the HDMI CEC command for a specified CEC command and a logic address.
     *
     * @param cecCommand the CEC command
     * @param logicAddr the logic address
     * @return string the CEC command that can be run as shell. Or an empty string if invalid parameters.
     */
    private String getCECCmdCommand(HDMICECCommand cecCommand, String logicAddr) {
        // Only TurnOn yields a command. The logical address string is written directly before the
        // digit 0 and the 0x04 byte, so it must be exactly what log_addr holds.
        if (cecCommand == HDMICECCommand.TurnOn) {
            return "echo " + logicAddr + "0 0x04 > /sys/class/cec/cmd";
        }
        return "";
    }

    /**
     * Sends a HDMI CEC command using the current CEC logical address.
     *
     * @param cecCommand the CEC commands
     * @return true if the command was executed
     */
    private boolean execHDMICECCommand(HDMICECCommand cecCommand) {
        // The address comes from the last CEC poll. It stays "" if polling never ran or log_addr
        // was never readable, and then nothing is sent.
        String logicalAddr = getCECLogAddr();
        if (logicalAddr == null || logicalAddr.isEmpty()) {
            return false;
        }

        String cmdCommand = getCECCmdCommand(cecCommand, logicalAddr);
        if (cmdCommand.isEmpty()) {
            return false;
        }

        try {
            // Event reporting is posted to the main looper, whichever thread called this method.
            mainHandler.post(() -> info("Exec hdmi cec command: " + cecCommand, cmdCommand));
            Utils.execSU(cmdCommand);
            return true;
        } catch (Throwable t) {
            mainHandler.post(() -> warn("Exception: execHDMICECCommand - " + cecCommand, Utils.getStackTrace(cmdCommand, t)));
            return false;
        }
    }

    @Override
    public void turnOnTV() {
        // Goes through the same CEC, schedule and interval checks as the delayed attempt after
        // screen-off.
        checkAndTurnOnTV();
    }

    @Override
    public synchronized boolean isHDMIOn() {
        return isHDMIOn;
    }

    @Override
    public void startHDMIStateMonitoring() {
        if (hdmiPowerStateMonitor != null) {
            // Already started monitoring.
            return;
        }

        // The first run is immediate and later runs follow 3 seconds after each one finishes, on
        // the executor thread.
        hdmiPowerStateMonitor = executorService.scheduleWithFixedDelay(() -> {
            // Below API 20 only the hot-plug state decides.
            boolean pmIsInteractive = true; // default true for api below 20
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                pmIsInteractive = pm.isInteractive();
            }

            // A failed hot-plug read returns -1, and because only 0 counts as off, that reading is
            // treated as on.
            updateHDMIState(checkHDMIHPDPowerStatus(), pmIsInteractive);
        }, 0, 3, TimeUnit.SECONDS);
    }

    @Override
    public void stopHDMIStateMonitoring() {
        if (hdmiPowerStateMonitor != null) {
            // cancel(false) lets a poll that is already running finish.
            hdmiPowerStateMonitor.cancel(false);
            hdmiPowerStateMonitor = null;
        }
    }

    @Override
    public void setHDMIStateListener(HDMIStateListener listener) {
        hdmiStateListener = listener;
    }

    @Override
    public JsonObject resetBuffersStats() {
        List<CECRegLogRecord> regLogRecords = resetCECRegLog();
        // Null when nothing was logged, which is always the case while logOn is false.
        if (regLogRecords.isEmpty()) {
            return null;
        }
        JsonObject buffersStatsJson = new JsonObject();
        JsonArray regsJsonArr = new JsonArray();
        for (CECRegLogRecord r : regLogRecords) {
            regsJsonArr.add(r.toJson());
        }
        buffersStatsJson.add("regs", regsJsonArr);
        return buffersStatsJson;
    }

    private synchronized String getCECLogAddr() {
        return cecState.logicalAddr;
    }

    private synchronized CECReg getLastCECReg() {
        return cecState.lastReg;
    }

    private synchronized List<CECRegLogRecord> resetCECRegLog() {
        return cecState.resetRegLog();
    }

    /**
     * Runs on the executor thread. The lock guards cecState against the synchronized readers.
     */
    private synchronized void updateCECState(String logAddr, CECReg reg) {
        // A null address means log_addr could not be read, and the previous address is kept.
        if (logAddr != null) {
            cecState.logicalAddr = logAddr;
        }
        // A null reg, from an unreadable dump file, still replaces lastReg, which makes the state
        // inactive.
        cecState.setLastReg(reg, app.timeProvider().validCurrentTime());

        boolean active = cecState.logicalAddr != null && !cecState.logicalAddr.isEmpty() && reg != null && reg.valid();

        // active is computed under the lock but applied on the main looper, where checkAndTurnOnTV
        // normally reads it.
        mainHandler.post(() -> {
            if (hdmiCECActive != active) {
                hdmiCECActive = active;
            }
        });
    }

    private synchronized void resetCECLastReg() {
        cecState.setLastReg(null, null);
    }

    private static String getHDMIHPDState() throws IOException {
        return Utils.readFileContent("/sys/class/amhdmitx/amhdmitx0/hpd_state", 8);
    }

    private synchronized void updateHDMIState(int hdmiHPDState, boolean pmIsInteractive) {
        // For example, hpd state 1 with a non-interactive PowerManager gives false. So does hpd
        // state 0 with an interactive one.
        boolean hdmiOn = hdmiHPDState != OFF && pmIsInteractive;
        Log.d(TAG, "updateHDMIState: " + hdmiOn + "; hpdState: " + hdmiHPDState +
                "; pmIsInteractive: " + pmIsInteractive + "; hdmiCECActive: " + hdmiCECActive);
        if (hdmiOn == isHDMIOn) {
            return;
        }

        if (!hdmiOn) {
            hdmiOffStateCounter += 1;
        }

        // Trace from on: a reading of 0 raises the counter to 1 and changes nothing; a second
        // reading of 0 raises it to 2, sets isHDMIOn false and notifies false. A change from off
        // to on is applied on the first reading.
        if (hdmiOn || hdmiOffStateCounter >= 2) {
            hdmiOffStateCounter = 0;
            isHDMIOn = hdmiOn;
            if (hdmiOn) {
                lastTurnOnTVTriedAt = 0;
            }
            // The listener is always invoked on the main looper.
            mainHandler.post(() -> {
                info("HDMI power state updated - " + hdmiOn, "hpdState: " + hdmiHPDState +
                        "; pmIsInteractive: " + pmIsInteractive + "; hdmiCECActive: " + hdmiCECActive);

                if (hdmiStateListener != null) {
                    hdmiStateListener.onStateChanged(hdmiOn);
                }
            });
        }
    }

    private void onScreenOnOffReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case Intent.ACTION_SCREEN_ON:
                info("Action SCREEN_ON", "");
                // Cancels a pending turn-on attempt. The state is forced to on at once instead of
                // waiting for the next 3-second poll.
                mainHandler.removeCallbacks(checkAndTurnOnTVRunnable);
                updateHDMIState(ON, true);
                break;

            case Intent.ACTION_SCREEN_OFF:
                info("Action SCREEN_OFF", "");
                // Try to turn on TV after 15 seconds.
                mainHandler.postDelayed(checkAndTurnOnTVRunnable, 15 * 1000);
                break;
        }
    }

    private int getSettingValue(String settingName) {
        // -1 is returned below API 17 or when the setting is missing. It equals neither ON nor
        // OFF, so updateSettingValue then always writes.
        int settingVal = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settingVal = Settings.Global.getInt(app.getContentResolver(), settingName, -1);
        }
        return settingVal;
    }

    private void updateSettingValue(String name, boolean value) {
        String newVal = value ? String.valueOf(ON) : String.valueOf(OFF);

        try {
            int initialValue = getSettingValue(name);

            if ((value && initialValue != ON) || (!value && initialValue != OFF)) {
                String command = "settings put global " + name + " " + newVal;
                Utils.execSU(command);

                // Re-read only so the event shows whether the root write took effect.
                int postUpdateVal = getSettingValue(name);
                info("updateSetting - set " + name + " to " + newVal,
                        (name + "initVal=" + initialValue + ", postUpdateVal=" + postUpdateVal));
            }
        } catch (Throwable t) {
            warn("Exception: updateSetting - " + name + " to " + newVal, Utils.getStackTrace(t));
        }
    }

    private String readLogAddr() {
        try {
            // Null on failure lets updateCECState keep the previous address.
            return Utils.readFileContent(LOG_ADDR_FILE_PATH, 10);
        } catch (Throwable t) {
            Log.d(TAG, t.toString());
            return null;
        }
    }

    private CECReg readCECRegFromFile() throws IOException {
        File file = new File(CEC_DUMP_REG_FILE_PATH);
        // Null leads to setLastReg(null), so CEC is reported inactive.
        if (!file.canRead()) {
            return null;
        }

        final String rxBufferPrefix = "RX buffer:";
        final String txBufferPrefix = "TX buffer:";
        // The prefix is 10 characters, so the value starts one character after it.
        final int prefixToValueOffset = 11;
        final int maxLineCount = 1000;
        CECReg reg = new CECReg();
        BufferedReader reader = new BufferedReader( new FileReader(file));
        try {
            String line;
            // At most 1000 lines are read; the loop stops sooner once both buffers are found.
            for (int i = 0; i < maxLineCount && (line = reader.readLine()) != null; ++i) {
                if (line.startsWith(rxBufferPrefix)) {
                    reg.rx = line.substring(prefixToValueOffset);
                } else if (line.startsWith(txBufferPrefix)) {
                    reg.tx = line.substring(prefixToValueOffset);
                }

                if (!reg.rx.isEmpty() && !reg.tx.isEmpty()) {
                    break;
                }
            }
        } finally {
            reader.close();
        }
        return reg;
    }

    private void refreshCECMonitoring() {
        // An unknown setting (-1) also stops monitoring.
        if (getSettingValue("hdmi_control_enabled") == ON) {
            startCECMonitoring();
        } else {
            stopCECMonitoring();
        }
    }

    private int checkHDMIHPDPowerStatus() {
        int hdmiPowerStatus = -1;
        try {
            String hdmiHPDState = getHDMIHPDState();
            // A non-numeric value throws, the exception is caught, and the result stays -1.
            if (!hdmiHPDState.isEmpty()) {
                hdmiPowerStatus = Integer.parseInt(hdmiHPDState);
            }
        } catch (Throwable t) {
            Log.d(TAG, t.toString());
        }
        return hdmiPowerStatus;
    }

    private void checkAndTurnOnTV() {
        if (hdmiCECActive && app.appSettings().shouldTurnOnTV(app.timeProvider().validCurrentTime())) {
            long now = SystemClock.uptimeMillis();
            long turnOnTVTimeInterval = app.appSettings().turnOnTVTimeIntervalSec() * 1000L;
            // With a 60 s interval, an attempt at uptime 100000 ms followed by a call at 130000 ms
            // gives 30000 < 60000, and that call is skipped.
            if (now - lastTurnOnTVTriedAt < turnOnTVTimeInterval) {
                return;
            }
            // The time is recorded before sending, so a failed command still starts the interval.
            lastTurnOnTVTriedAt = now;
            execHDMICECCommand(HDMICECCommand.TurnOn);
        }
    }

    private void startCECMonitoring() {
        if (cecStateMonitor != null) {
            // Already started monitoring.
            return;
        }
        cecStateMonitor = executorService.scheduleWithFixedDelay(() -> {
            // Exceptions are caught here because an exception escaping the task would stop the
            // periodic executor from running it again.
            try {
                CECReg cecReg = readCECRegFromFile();
                updateCECState(readLogAddr(), cecReg);
            } catch (Throwable t) {
                Log.d(TAG, t.toString());
            }
        }, 0, CEC_STATE_MONITORING_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void stopCECMonitoring() {
        // Cleared right away so that no turn-on attempt is made while CEC is off.
        hdmiCECActive = false;
        if (cecStateMonitor != null) {
            cecStateMonitor.cancel(false);
            cecStateMonitor = null;
        }
    }

    private void warn(String title, String details) {
        IEventService eventService = app.eventService();
        if (eventService != null) {
            eventService.warn(Event.Type.HDMIController, title, details);
        }
    }

    private void info(String title, String details) {
        IEventService eventService = app.eventService();
        if (eventService != null) {
            eventService.info(Event.Type.HDMIController, title, details);
        }
    }

    private void trace(String title, String details) {
        IEventService eventService = app.eventService();
        if (eventService != null) {
            eventService.trace(Event.Type.HDMIController, title, details);
        }
    }

    /**
     * Holds the CEC poll results. The outer class reads and writes it only through synchronized
     * methods.
     */
    private static class CECState {
        String logicalAddr = "";

        CECReg lastReg = null;

        boolean logOn = false;

        List<CECRegLogRecord> regLog = new ArrayList<>();

        /**
         * Ring write position. It is -1 until the list first reaches its cap.
         */
        int lastRegLogIndex = -1;

        /**
         * Gets the cec reg stat records.
         * <p>
         * Note: the call resets cec reg stat records log.
         *
         * @return stat records.
         */
        public List<CECRegLogRecord> resetRegLog() {
            // Swaps in a new list, so the caller owns the old one and later polls do not touch it.
            List<CECRegLogRecord> curRegLog = regLog;
            regLog = new ArrayList<>();
            lastRegLogIndex = -1;
            return curRegLog;
        }

        public void setLastReg(CECReg reg, Date validCurrentTime) {
            boolean changed = false;
            if (reg != null) {
                // A null reg is never logged, but it clears lastReg, so the next readable dump is
                // logged as changed.
                changed = lastReg == null
                        || !lastReg.rx.equals(reg.rx)
                        || !lastReg.tx.equals(reg.tx);
            }
            lastReg = reg;

            if (logOn && changed) {
                CECRegLogRecord logRec = new CECRegLogRecord();
                logRec.reg = lastReg;
                logRec.date = validCurrentTime;
                // Keep at most 1000 records, then overwrite them in a ring.
                if (regLog.size() < 1000) {
                    regLog.add(logRec);
                } else {
                    ++lastRegLogIndex;
                    // Trace: at 1000 records the index goes from -1 to 0 and slot 0 is
                    // overwritten. After slot 999 the index reaches 1000, which wraps it to 0.
                    // Once wrapped, list order is no longer chronological; the date in each record
                    // gives the order.
                    if (lastRegLogIndex < 0 || lastRegLogIndex >= regLog.size()) {
                        lastRegLogIndex = 0;
                    }
                    regLog.set(lastRegLogIndex, logRec);
                }
            }
        }
    }

    private static class CECReg {
        // RX buffer
        String rx = "";

        // TX buffer
        String tx = "";

        boolean valid() {
            // A dump of all zero bytes is treated as no traffic.
            final String emptyBufferStr = "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
            return !emptyBufferStr.equals(rx) && !emptyBufferStr.equals(tx)
                    && rx.length() >= 8 && tx.length() >= 8;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("rx", rx);
            json.addProperty("tx", tx);
            return json;
        }
    }

    private static class CECRegLogRecord {
        CECReg reg = null;

        Date date = null;

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            if (reg != null) {
                // Short keys are used; "d" is epoch millis.
                json.add("r", reg.toJson());
            }
            if (date != null) {
                json.addProperty("d", date.getTime());
            }
            return json;
        }
    }
}
