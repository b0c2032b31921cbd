/*
 * Holds the device's runtime configuration, built either from a server JSON array of entries that
 * each carry a "key" and a "value", or field by field through setters. The array constructor
 * passes each entry to processSettingsParameter, which switches on the key and stores the value in
 * one field; entries that throw are reported through the optional IEventService and skipped, and
 * unknown keys are ignored. Composite settings (brightness, reboot window, WiFi names, logo) also
 * keep the raw JSON of their entry, and the matching string setters parse such a string and run
 * the same processor on its "value" property. Several getters combine a stored flag with a device
 * check read from android.os.Build. The time-based getters evaluate TimeOptions in the configured
 * clock timezone.
 */
package com.syrelio.budka.taxitv.models;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrelio.budka.taxitv.interfaces.IEventService;
import com.syrelio.budka.taxitv.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable settings holder: every field starts at the value declared here and changes only through
 * the JSON processors or the setters, so a key absent from the server data leaves its default in
 * place.
 */
public class AppSettings {

    /**
     * These constants serve both as field initializers and as the fallbacks passed to the
     * Utils.getOptional readers, so changing one changes both the initial value and the value used
     * when an entry lacks "value".
     */
    public static final int DefaultHTMLAliveTimeout = 3000;
    public static final int DefaultHTMLPreparationTimeout = 15000;
    public static final int DefaultHTMLLogMsgLimit = 10000;
    public static final boolean DefaultCheckOfflineMaxTime = true;
    public static final int DefaultOfflineMaxTime = 43200; // 12h
    public static final int DefaultUpdateTimeoutInSeconds = 3600; // 1h
    public static final int DefaultSyncTimeIntervalInSeconds = 120; // 2 min
    /**
     * 24*60*60 = 86400 seconds.
     */
    public static final int DefaultSyncTimeOnDeviceThresholdSec = 24*60*60; // 1 day
    public static final float DefaultSplitViewLeftSideWeight = 0.75f;
    public static final int DefaultCollectWifiIntervalSec = 10*60; // 10 min
    public static final boolean DefaultSyncTimeOnDevice = true;
    /**
     * Fraction rather than percent: 0.1 is ten percent.
     */
    public static final float DefaultFreeStorageSpaceCheckThreshold = 0.1f;
    public static final float DefaultMediaThreshold = 0.001f; // 0.1%
    public static final boolean DefaultAcquireLocks = true;
    public static final boolean DefaultIgnoreNoHDMIState = false;
    public static final boolean DefaultBlockHDMIKeySource = true;
    public static final boolean DefaultReportHDMICECBuffers = false;
    public static final int DefaultTurnOnTVTimeIntervalSec = 30;
    public static final String DefaultMinEventLevel = "trace";
    public static final int DefaultMediaDisplayDelayThreshold = 1000;
    public static final boolean DefaultEnableHDMICEC = true;
    public static final boolean DefaultReportWifi = true;
    public static final boolean DefaultKioskModeOn = true;
    public static final int DefaultRebootMaxSecOffset = 600;
    /**
     * 172800 seconds is 48 hours. getRebootMaxUptime also returns it when the configured value is
     * below one hour.
     */
    public static final int DefaultRebootMaxSecUptime = 172800;
    /**
     * 43200 seconds is 12 hours.
     */
    public static final int DefaultRebootMinSecUptime = 43200;


    /**
     * One brightness period: a start and end time plus a 0..1 brightness fraction, converted to
     * 0..255 on read.
     */
    private static class ScreenBrightnessInterval {
        private final float value;
        private TimeOptions timeStart;
        private TimeOptions timeEnd;

        ScreenBrightnessInterval(String timeStart, String timeEnd, float value) {
            this.value = value;
            // A parse failure is swallowed and leaves a bound null, which isValid then rejects; if
            // the start throws, the end is never parsed. Null or empty strings also give null
            // without parsing.
            try {
                this.timeStart = (timeStart != null && timeStart.length() > 0)?TimeOptions.parse(timeStart):null;
                this.timeEnd = (timeEnd != null && timeEnd.length() > 0)?TimeOptions.parse(timeEnd):null;
            } catch (Throwable ex) { }
        }

        int getBrightnessAsInt() {
            return AppSettings.getBrightnessAsInt(value);
        }

        TimeOptions getTimeStart() {
            return timeStart;
        }

        TimeOptions getTimeEnd() {
            return timeEnd;
        }

        /**
         * processBrightness keeps a period only when both bounds parsed.
         */
        boolean isValid() {
            return (timeStart != null && timeEnd != null);
        }
    }

    private boolean isDebugMode = false;
    private boolean isMuted = false;
    private int latestVersionCode = 0;
    private String latestAPKURL;
    /**
     * The field starts at 15, but a "onPrepareVideoTimeout" entry without a usable value falls
     * back to 10 instead.
     */
    private int onPrepareVideoTimeout = 15; // seconds
    /**
     * Starts at 900 seconds, while the matching entry falls back to 1200.
     */
    private int defaultOnVideoPlayingTimeout = 15*60; // seconds
    private int defaultScreenBrightness = 255; // 0..255
    /**
     * Raw JSON of the last brightness entry processed; getBrightnessConfig returns it so it can
     * later be fed back into setBrightnessConfig.
     */
    private String brightnessConfig;
    /**
     * Order matters: getScreenBrightness uses the first period that contains the current time.
     */
    private final List<ScreenBrightnessInterval> screenBrightnessIntervals = new ArrayList<>();
    private String autoConnectWiFiConfig = "";
    /**
     * Final list that is cleared and refilled in place; getAutoConnectWiFiNames hands out this
     * same instance, so callers see later updates.
     */
    private final List<String> autoConnectWiFiNames = new ArrayList<>();
    private boolean isAutoUpdateEnabled = false;
    private float mediaThreshold = DefaultMediaThreshold;

    private String minEventLevel = DefaultMinEventLevel;

    /**
     * The reboot fields below are written together by processRebootTimeInterval.
     */
    private String rebootTimeIntervalConfig;
    private TimeOptions rebootTimeStart;
    private TimeOptions rebootTimeEnd;
    private int rebootMaxSecOffset = DefaultRebootMaxSecOffset;
    private int rebootMaxUptime = DefaultRebootMaxSecUptime;
    private int rebootMinUptime = DefaultRebootMinSecUptime;
    private boolean rebootOnlyRoot = false;

    /**
     * Turns true as soon as a reboot interval entry is processed, whether or not its start and end
     * times parse.
     */
    private boolean autoRebootOn = false;
    private boolean needStartSamsungWhenOnCharge = false;
    private boolean clearAndroidDownloadsCache = true;
    private boolean autoClosePopups = false;
    private boolean hotSpotForceStart = false;
    private boolean forceSSLCheck = false;
    private boolean isSupportGeoStream = false;
    private boolean showGeoStreamConfirmSelectionAlert = false;
    private boolean isFreeStorageSpaceCheckActive = true;
    private boolean checkOfflineMaxTime = DefaultCheckOfflineMaxTime;
    private int offlineMaxTime = DefaultOfflineMaxTime;

    private String logoConfigJSON;
    /**
     * Stays null until a logo entry is processed.
     */
    private LogoConfig logoConfig;

    private int htmlAliveTimeout = DefaultHTMLAliveTimeout;
    private int htmlPreparationTimeout = DefaultHTMLPreparationTimeout;
    private int htmlLogMsgLimit = DefaultHTMLLogMsgLimit;
    private boolean htmlWebStorageOn = false;
    private boolean isStartMediasFromFirst = false;
    /**
     * Serialized form of the whole input array, kept even when individual entries fail to parse.
     */
    private String sourceJsonData = "";
    private int deviceID = 0;

    private boolean reportThermal = true;
    private boolean reportTime = true;
    /**
     * 60 seconds.
     */
    private int collectBatteryInterval = 1*60;
    private boolean reportBattery = true;
    private boolean reportHDMICECBuffers = DefaultReportHDMICECBuffers;
    private boolean reportStorageSpace = true;
    private boolean monitorHDMIState = true;
    private boolean ignoreNoHDMIState = DefaultIgnoreNoHDMIState;

    private boolean webViewNativeHTTPCallsOn = true;
    private boolean webViewNativeCacheOn = true;
    private boolean enableHDMICEC = DefaultEnableHDMICEC;

    private int turnOnTVTimeIntervalSec = DefaultTurnOnTVTimeIntervalSec;
    /**
     * Null means no schedule, which makes shouldTurnOnTV return false.
     */
    private WeekSchedule turnOnTVSchedule = null;

    /**
     * Null means no schedule; staticOverlayScheduleActive only checks this field for null.
     */
    private WeekSchedule staticOverlaySchedule = null;
    private boolean blockHDMIKeySource = DefaultBlockHDMIKeySource;

    private boolean acquireLocks = DefaultAcquireLocks;
    /**
     * 1024*1024 KB is 1 GB.
     */
    private int webViewNativeCacheMaxSizeKb = 1024*1024; // 1 GB cache size by default
    private int webViewNativeCacheMaxFilesCount = 500;

    private String timezone = "";
    private int syncTimeIntervalSec = DefaultSyncTimeIntervalInSeconds;

    private long serverTime = -1; // ms since epoch or -1
    private float freeStorageSpaceCheckThreshold = DefaultFreeStorageSpaceCheckThreshold;
    /**
     * 60*60 = 3600 seconds initially; getServerFrequencyRequest substitutes 60 for zero or
     * negative values.
     */
    private int serverFrequencyRequest = 60*60;
    private float splitViewLeftSideWeight = DefaultSplitViewLeftSideWeight;
    private int mediaDisplayDelayThreshold = DefaultMediaDisplayDelayThreshold;
    private boolean reportWifi =  DefaultReportWifi;
    private int collectWifiIntervalSec = DefaultCollectWifiIntervalSec;
    private boolean syncTimeOnDevice = DefaultSyncTimeOnDevice;
    private int syncTimeOnDeviceThresholdSec = DefaultSyncTimeOnDeviceThresholdSec;
    private boolean kioskModeOn = DefaultKioskModeOn;


    /**
     * Builds settings with every field at its default; sourceJsonData stays "" and serverTime
     * stays -1.
     */
    public AppSettings(int deviceID) {
        setDeviceID(deviceID);
    }

    // serverTime - ms since epoch or -1
    public AppSettings(@Nullable IEventService eventService, @NonNull JsonArray values,
                       int deviceID, long serverTime) {

        // Stored as given, without validation; -1 marks it unknown.
        this.serverTime = serverTime;
        // The whole array is kept before any entry is parsed, so bad entries still appear in
        // getSourceJsonData.
        setSourceJsonData(values.toString());
        setDeviceID(deviceID);

        // Entries are applied in array order, so a key that appears twice ends with its later
        // value; the composite processors reset their collections first, so they do not accumulate
        // across duplicates either.
        for (int i = 0; i < values.size(); i++) {
            // A non-object element, a missing "key" or a failure inside a processor throws here;
            // the catch logs it and moves on to the next entry, leaving fields already set by
            // earlier entries untouched.
            try {
                JsonObject entry = values.get(i).getAsJsonObject();
                String key = entry.get("key").getAsString();
                processSettingsParameter(eventService, key, entry);
            } catch (Exception ex) {
                warn(eventService, "Exception: AppSettings(JsonArray values) - cannot parse json",
                        Utils.getStackTrace(ex));
            }
        }
    }

    /**
     * Does nothing when no event service was supplied, so parsing errors are silent in that case.
     */
    private void warn(@Nullable IEventService eventService, @NonNull String text,
                      @NonNull String stackTrace) {
        if (eventService != null) {
            eventService.warn(Event.Type.AppSettings, text, stackTrace);
        }
    }

    /**
     * Maps one server key to one field, always reading the entry's "value" property. Overloads
     * without a default argument leave the fallback to Utils, while the others pass the class
     * constant or a literal.
     */
    private void processSettingsParameter(@Nullable IEventService eventService, @NonNull String key, @NonNull JsonObject entry) {
        switch (key) {
            // TAXI keys
            case "taxiLatestAPKVersion":
                latestVersionCode = Utils.getOptionalInt(entry, "value");
                break;
            case "taxiLatestAPKUrl":
                latestAPKURL = Utils.getOptionalString(entry, "value");
                break;
            case "taxiIsAutoUpdateEnabled":
                isAutoUpdateEnabled = Utils.getOptionalBoolean(entry, "value");
                break;
            case "taxiIsMuted":
                isMuted = Utils.getOptionalBoolean(entry, "value");
                break;
            case "isDebugMode":
                isDebugMode = Utils.getOptionalBoolean(entry, "value");
                break;
            case "onPrepareVideoTimeout":
                // Fallback of 10 differs from the field's initial 15.
                onPrepareVideoTimeout = Utils.getOptionalInt(entry, "value", 10);
                break;
            case "defaultOnVideoPlayingTimeout":
                // Fallback of 1200 differs from the field's initial 900.
                defaultOnVideoPlayingTimeout = Utils.getOptionalInt(entry, "value", 1200);
                break;
            case "screenBrightness":
                // Composite value: a "default" fraction plus a "periods" array, handled by
                // processBrightness.
                processBrightness(entry, "value");
                break;
            case "autoConnectWiFiName_V2":
                // Value is an array of network names, handled by processAutoConnectWiFiNames.
                processAutoConnectWiFiNames(eventService, entry, "value");
                break;
            case "mediaThreshold":
                mediaThreshold = Utils.getOptionalFloat(entry, "value", DefaultMediaThreshold);
                break;
            case "timezoneForClock":
                timezone = Utils.getOptionalString(entry, "value");
                break;
            case "minEventLevel":
                minEventLevel = Utils.getOptionalString(entry, "value", DefaultMinEventLevel);
                break;
            case "isFreeStorageSpaceCheckActive":
                isFreeStorageSpaceCheckActive = Utils.getOptionalBoolean(entry, "value");
                break;
            case "freeStorageSpaceCheckThreshold":
                freeStorageSpaceCheckThreshold = Utils.getOptionalFloat(entry, "value",
                        DefaultFreeStorageSpaceCheckThreshold);
                break;
            case "isForceSSLCheck":
                forceSSLCheck = Utils.getOptionalBoolean(entry, "value");
                break;
            case "isSupportGeoStream":
                isSupportGeoStream = Utils.getOptionalBoolean(entry, "value");
                break;
            case "showGeoStreamConfirmSelectionAlert":
                showGeoStreamConfirmSelectionAlert = Utils.getOptionalBoolean(entry, "value");
                break;
            case "htmlAliveTimeout":
                htmlAliveTimeout = Utils.getOptionalInt(entry, "value", DefaultHTMLAliveTimeout);
                break;
            case "htmlPreparationTimeout":
                htmlPreparationTimeout = Utils.getOptionalInt(entry, "value", DefaultHTMLPreparationTimeout);
                break;
            case "htmlLogMsgLimit":
                htmlLogMsgLimit = Utils.getOptionalInt(entry, "value", DefaultHTMLLogMsgLimit);
                break;
            case "htmlWebStorageOn":
                htmlWebStorageOn = Utils.getOptionalBoolean(entry, "value");
                break;
            case "isStartMediasFromFirst":
                isStartMediasFromFirst = Utils.getOptionalBoolean(entry, "value");
                break;
            case "checkOfflineMaxTime":
                checkOfflineMaxTime = Utils.getOptionalBoolean(entry, "value",
                        DefaultCheckOfflineMaxTime);
                break;
            case "offlineMaxTime":
                offlineMaxTime = Utils.getOptionalInt(entry, "value", DefaultOfflineMaxTime);
                break;
            case "rebootTimeInterval":
                // Value is an object with "start", "end" and uptime limits, handled by
                // processRebootTimeInterval.
                processRebootTimeInterval(eventService, entry, "value");
                break;
            case "samsungAutoHidePopup":
                autoClosePopups = Utils.getOptionalBoolean(entry, "value");
                break;
            case "samsungStartOnCharge":
                needStartSamsungWhenOnCharge = (Utils.getOptionalBoolean(entry, "value"));
                break;
            case "hotSpotForceStart":
                hotSpotForceStart = (Utils.getOptionalBoolean(entry, "value"));
                break;
            case "serverFrequencyRequest":
                // Fallback of 3600 seconds, the same as the field's initial value.
                serverFrequencyRequest = Utils.getOptionalInt(entry, "value", 60*60);
                break;
            case "splitViewLeftSideWeight":
                splitViewLeftSideWeight = Utils.getOptionalFloat(entry, "value",
                        DefaultSplitViewLeftSideWeight);
                break;
            case "logoConfig":
                // Value is an object with imageURL, x, y, w and replayDelay, handled by
                // processLogoConfig.
                processLogoConfig(entry, "value");
                break;
            case "monitorHDMIState":
                monitorHDMIState = Utils.getOptionalBoolean(entry, "value");
                break;
            case "ignoreNoHDMIState":
                ignoreNoHDMIState = Utils.getOptionalBoolean(entry, "value", DefaultIgnoreNoHDMIState);
                break;
            case "reportTime":
                // Explicit true fallback, while reportStorageSpace and reportThermal below use the
                // overload without a default.
                reportTime = Utils.getOptionalBoolean(entry, "value", true);
                break;
            case "reportBattery":
                reportBattery = Utils.getOptionalBoolean(entry, "value", true);
                break;
            case "reportHDMICECBuffers":
                reportHDMICECBuffers = Utils.getOptionalBoolean(entry, "value",
                        DefaultReportHDMICECBuffers);
                break;
            case "reportStorageSpace":
                reportStorageSpace = Utils.getOptionalBoolean(entry, "value");
                break;
            case "reportThermal":
                reportThermal = Utils.getOptionalBoolean(entry, "value");
                break;
            case "reportWifi":
                reportWifi = Utils.getOptionalBoolean(entry, "value", DefaultReportWifi);
                break;
            case "collectBatteryInterval":
                // Expected in seconds!
                collectBatteryInterval = Utils.getOptionalInt(entry, "value", 1*60);
                break;
            case "collectWifiIntervalSec":
                // Expected in seconds!
                collectWifiIntervalSec = Utils.getOptionalInt(entry, "value",DefaultCollectWifiIntervalSec);
                break;
            case "enableHDMICEC":
                enableHDMICEC = Utils.getOptionalBoolean(entry, "value", DefaultEnableHDMICEC);
                break;
            case "webViewNativeHTTPCallsOn":
                webViewNativeHTTPCallsOn = Utils.getOptionalBoolean(entry, "value");
                break;
            case "webViewNativeCacheOn":
                webViewNativeCacheOn = Utils.getOptionalBoolean(entry, "value");
                break;
            case "turnOnTVTimeIntervalSec":
                // Expected in seconds!
                turnOnTVTimeIntervalSec = Utils.getOptionalInt(entry, "value", DefaultTurnOnTVTimeIntervalSec);
                break;
            case "turnOnTVSchedule":
                // Gson returns null when "value" is missing, and sanitizeWeekSchedule turns null
                // into a null schedule, so such an entry clears any schedule set earlier; a
                // non-array value throws a cast exception that the constructor catches.
                processTurnOnTVSchedule(entry.getAsJsonArray("value"));
                break;
            case "staticOverlaySchedule":
                // Same handling as the TV schedule: a missing or malformed array leaves the
                // overlay schedule null.
                processStaticOverlaySchedule(entry.getAsJsonArray("value"));
                break;
            case "blockHDMIKeySource":
                blockHDMIKeySource = Utils.getOptionalBoolean(entry, "value", DefaultBlockHDMIKeySource);
                break;
            case "acquireLocks":
                acquireLocks = Utils.getOptionalBoolean(entry, "value", DefaultAcquireLocks);
                break;
            case "webViewNativeCacheMaxSizeKb":
                webViewNativeCacheMaxSizeKb = Utils.getOptionalInt(entry, "value", 1024*1024);
                break;
            case "webViewNativeCacheMaxFilesCount":
                webViewNativeCacheMaxFilesCount = Utils.getOptionalInt(entry, "value", 500);
                break;
            case "syncTimeIntervalSec":
                // Expected in seconds!
                syncTimeIntervalSec = Utils.getOptionalInt(entry, "value",
                        DefaultSyncTimeIntervalInSeconds);
                break;
            case "syncTimeOnDeviceThresholdSec":
                // Expected in seconds!
                syncTimeOnDeviceThresholdSec = Utils.getOptionalInt(entry, "value",
                        DefaultSyncTimeOnDeviceThresholdSec);
                break;
            case "mediaDisplayDelayThreshold":
                mediaDisplayDelayThreshold = Utils.getOptionalInt(entry, "value", DefaultMediaDisplayDelayThreshold);
                break;
            case "syncTimeOnDevice":
                syncTimeOnDevice = Utils.getOptionalBoolean(entry, "value", DefaultSyncTimeOnDevice);
                break;
            case "kioskModeOn":
                kioskModeOn = Utils.getOptionalBoolean(entry, "value", DefaultKioskModeOn);
                break;
            case "clearAndroidDownloadsCache":
                clearAndroidDownloadsCache = Utils.getOptionalBoolean(entry, "value");
                break;
            // Unknown keys are ignored without a warning.
            default:
                break;
        }
    }

    /**
     * Records the entry's JSON first, then rebuilds the name list from the "value" array. If the
     * value is not an array, the cast throws before clear(), so the previous names survive; a
     * non-string element throws mid-loop and keeps the names read before it. Empty strings are
     * skipped, e.g. ["A","","B"] gives [A, B].
     */
    private void processAutoConnectWiFiNames(@Nullable IEventService eventService,
                                             @NonNull JsonObject json, @NonNull String propName) {
        autoConnectWiFiConfig = json.toString();
        try {
            JsonArray names = json.getAsJsonArray(propName);
            autoConnectWiFiNames.clear();
            if (names != null) {
                for (int i = 0; i < names.size(); i++ ) {
                    String name = names.get(i).getAsString();
                    if (name != null && !name.isEmpty()) {
                        autoConnectWiFiNames.add(name);
                    }
                }
            }
        } catch (Throwable ex) {
            warn(eventService, "Exception: AppSettings::processAutoConnectWiFiNames "
                            + "- cannot parse json",
                    Utils.getStackTrace(ex));
        }
    }

    /**
     * Reads the reboot window and uptime limits from the "value" object. autoRebootOn and the
     * numeric limits are set before the times are parsed, so a bad start or end still leaves auto
     * reboot on. Each time is parsed in its own try, so one can succeed while the other fails; a
     * failed one keeps its previous value, null at first.
     */
    private void processRebootTimeInterval(@Nullable IEventService eventService,
                                           @NonNull JsonObject json,
                                           @NonNull String propName) {
        rebootTimeIntervalConfig = json.toString();
        JsonObject rebootJson = json.getAsJsonObject(propName);
        String rebootTimeStartStr = Utils.getOptionalString(rebootJson, "start");
        String rebootTimeEndStr = Utils.getOptionalString(rebootJson, "end");
        autoRebootOn = true;
        rebootMaxSecOffset = Utils.getOptionalInt(rebootJson,
                "rebootMaxSecOffset", DefaultRebootMaxSecOffset);
        rebootMaxUptime = Utils.getOptionalInt(rebootJson,
                "rebootMaxUptime", DefaultRebootMaxSecUptime);
        rebootMinUptime = Utils.getOptionalInt(rebootJson,
                "rebootMinUptime", DefaultRebootMinSecUptime);
        // The fallback here is true, while the field's initial value is false, so processing any
        // reboot entry without this property enables root-only reboot.
        rebootOnlyRoot = Utils.getOptionalBoolean(rebootJson,
                "rebootOnlyRoot", true);
        try {
            rebootTimeStart = TimeOptions.parse(rebootTimeStartStr);
        } catch (Throwable ex) {
            warn(eventService, "Exception - TimeOptions.parse(rebootTimeStartStr) in AppSettings::processRebootTimeInterval()",
                    Utils.getStackTrace(ex));
        }
        try {
            rebootTimeEnd = TimeOptions.parse(rebootTimeEndStr);
        } catch (Throwable ex) {
            warn(eventService, "Exception - TimeOptions.parse(rebootTimeEndStr) in AppSettings::processRebootTimeInterval()",
                    Utils.getStackTrace(ex));
        }
    }

    /**
     * Rebuilds the default brightness and the period list from the "value" object. The reset comes
     * first so that reprocessing replaces rather than appends, and if "value" is not an object the
     * settings are left at full brightness with no periods, although brightnessConfig is already
     * updated.
     */
    private void processBrightness(@NonNull JsonObject json, @NonNull String propName) {
        // 1st: reset values
        defaultScreenBrightness = 255; // 100%
        screenBrightnessIntervals.clear();

        brightnessConfig = json.toString();

        JsonObject brightnessJson = json.getAsJsonObject(propName);
        // A default of 0.5 gives (int)(0.5*255) = 127; a missing "default" gives 1, i.e. 255.
        defaultScreenBrightness = getBrightnessAsInt(Utils.getOptionalFloat(brightnessJson, "default", 1));
        JsonArray periodsJson = brightnessJson.getAsJsonArray("periods");
        if (periodsJson != null) {
            for (int i = 0; i < periodsJson.size(); i++) {
                ScreenBrightnessInterval interval = null;
                // A non-object period makes Gson throw, which ends the loop; periods already added
                // stay in the list.
                JsonObject periodJson = periodsJson.get(i).getAsJsonObject();
                if (periodJson != null) {
                    interval = new ScreenBrightnessInterval(Utils.getOptionalString(periodJson, "from"),
                            Utils.getOptionalString(periodJson, "to"),
                            Utils.getOptionalFloat(periodJson, "value", 1));
                }
                // Periods whose "from" or "to" is missing or fails to parse are dropped silently.
                if (interval != null && interval.isValid()) {
                    screenBrightnessIntervals.add(interval);
                }
            }
        }
    }

    private void processStaticOverlaySchedule(JsonArray weekScheduleJSON) {
        staticOverlaySchedule = sanitizeWeekSchedule(weekScheduleJSON);
    }

    private void processTurnOnTVSchedule(JsonArray weekScheduleJSON) {
        turnOnTVSchedule = sanitizeWeekSchedule(weekScheduleJSON);
    }

    /**
     * Converts a seven-element JSON array into a WeekSchedule keyed by day index 0..6; an array of
     * any other length, or null, gives null. Each day is an array of objects with "f" and "t" time
     * strings. Pairs that fail to parse are dropped, days left with no pairs are omitted, and if
     * no day has any pair the result is null, e.g. seven empty arrays give null.
     */
    @Nullable
    private static WeekSchedule sanitizeWeekSchedule(JsonArray weekScheduleJSON) {
        WeekSchedule schedule = null;

        if (weekScheduleJSON != null && weekScheduleJSON.size() == 7) {
            // Expected JSON: 7 days with timed or always turned on
            Map<Integer, List<WeekSchedule.ScheduleTime>> dowSchedule = new HashMap<>();
            for (int dow = 0; dow < weekScheduleJSON.size(); dow++) {
                JsonElement dowScheduleJSON = weekScheduleJSON.get(dow);
                // Non-array days are skipped, so that day index has no entry and isOn reports
                // false for it.
                if (dowScheduleJSON.isJsonArray()) {
                    JsonArray timeJSONArray = dowScheduleJSON.getAsJsonArray();
                    List<WeekSchedule.ScheduleTime> daySchedule = new ArrayList<>();
                    for (int i = 0; i < timeJSONArray.size(); i++) {
                        JsonElement timeJSONObjEl = timeJSONArray.get(i);
                        if (timeJSONObjEl.isJsonObject()) {
                            JsonObject timeJSONObj = timeJSONObjEl.getAsJsonObject();
                            try {
                                WeekSchedule.ScheduleTime time = new WeekSchedule.ScheduleTime();
                                time.from = TimeOptions.parse(Utils.getOptionalString(timeJSONObj, "f"));
                                time.to = TimeOptions.parse(Utils.getOptionalString(timeJSONObj, "t"));
                                // Only pairs with both ends present are kept; WeekSchedule relies
                                // on this when it reads from and to without null checks.
                                if (time.from != null && time.to != null) {
                                    daySchedule.add(time);
                                }
                            } catch (Throwable tex) { }
                        }
                    }
                    if (!daySchedule.isEmpty()) {
                        dowSchedule.put(dow, daySchedule);
                    }
                }
            }
            if (!dowSchedule.isEmpty()) {
                schedule = new WeekSchedule(dowSchedule);
            }
        }

        return schedule;
    }

    /**
     * Records the entry's JSON, then builds a LogoConfig from the "value" object. A missing "w"
     * gives -1, which makes shouldDisplayLogo false, and missing x, y and replayDelay give 0, 0
     * and -1.
     */
    private void processLogoConfig(@NonNull JsonObject json, @NonNull String propertyName) {
        logoConfigJSON = json.toString();
        JsonObject logoJson = json.getAsJsonObject(propertyName);
        logoConfig = new LogoConfig(Utils.getOptionalString(logoJson, "imageURL"),
                Utils.getOptionalFloat(logoJson, "x", 0),
                Utils.getOptionalFloat(logoJson, "y", 0),
                Utils.getOptionalFloat(logoJson, "w", -1),
                Utils.getOptionalInt(logoJson, "replayDelay", -1));
    }

    /**
     * Scales a 0..1 fraction to 0..255 by truncation and clamps the result; 0.5 gives 127, 1.2
     * gives 306 and then 255, and -0.1 gives -25 and then 0.
     */
    private static int getBrightnessAsInt(float value) {
        int brightnessValue = (int)(value*255);
        return brightnessValue < 0 ? 0 : Math.min(brightnessValue, 255);
    }

    /**
     * True for models whose name starts with "X9" or for the "ugoos" manufacturer
     * (case-insensitive); it gates HDMI monitoring, HDMI-CEC, locks, TV turn-on and web view
     * clicks.
     */
    public static boolean isTVBoxDevice() {
        return isTVStickDevice() || isUgoosDevice();
    }

    public static boolean isTVStickDevice() {
        return Build.MODEL.startsWith("X9");
    }

    public static boolean isUgoosDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("ugoos");
    }

    public void setSourceJsonData(String sourceJsonData) {
        this.sourceJsonData = sourceJsonData;
    }
    public void setIsDebugMode(boolean isDebugMode) { this.isDebugMode = isDebugMode; }
    public void setIsMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }
    public void setMediaThreshold(float value) { this.mediaThreshold = value; }
    public void setMinEventLevel(String minEventLevel) {
        this.minEventLevel = minEventLevel;
    }
    /**
     * Ignores null or empty input and keeps the current brightness. Otherwise it expects the whole
     * entry object, as returned by getBrightnessConfig, and reprocesses its "value"; a parse error
     * or non-object JSON is caught and reported.
     */
    public void setBrightnessConfig(@Nullable IEventService eventService,
                                    @Nullable String brightnessConfig) {
        if (brightnessConfig != null && brightnessConfig.length() > 0) {
            try {
                processBrightness((JsonObject) new JsonParser().parse(brightnessConfig), "value");
            } catch (Throwable ex) {
                warn(eventService,
                        "Exception: AppSettings::setBrightnessConfig - cannot parse brightness config",
                        Utils.getStackTrace(ex));
            }
        }
    }
    /**
     * Same contract as setBrightnessConfig for the reboot entry; the parsed object overwrites all
     * the reboot fields, including autoRebootOn.
     */
    public void setRebootTimeIntervalConfig(@Nullable IEventService eventService,
                                            @Nullable String rebootTimeIntervalConfig) {
        if (rebootTimeIntervalConfig != null && rebootTimeIntervalConfig.length() > 0) {
            try {
                processRebootTimeInterval(eventService,
                        (JsonObject) new JsonParser().parse(rebootTimeIntervalConfig), "value");
            } catch (Throwable ex) {
                warn(eventService,
                        "Exception: AppSettings::setRebootTimeIntervalConfig - cannot parse reboot config",
                        Utils.getStackTrace(ex));
            }
        }
    }
    /**
     * Unlike the other config setters, this stores the raw string even when it is null or empty,
     * and in that case leaves the name list as it was. Successful processing then replaces the
     * stored string with Gson's re-serialized form.
     */
    public void setAutoConnectWiFiConfig(@Nullable IEventService eventService,
                                         @Nullable String autoConnectWiFiConfig) {
        this.autoConnectWiFiConfig = autoConnectWiFiConfig;
        if (autoConnectWiFiConfig != null && autoConnectWiFiConfig.length() > 0) {
            try {
                processAutoConnectWiFiNames(eventService,
                        (JsonObject) new JsonParser().parse(autoConnectWiFiConfig), "value");
            } catch (Throwable ex) {
                warn(eventService,
                        "Exception: AppSettings::setAutoConnectWiFiConfig - cannot parse autoConnectWiFiConfig",
                        Utils.getStackTrace(ex));
            }
        }
    }
    public void setNeedStartSamsungWhenOnCharge(boolean needStartSamsungWhenOnCharge) {
        this.needStartSamsungWhenOnCharge = needStartSamsungWhenOnCharge;
    }
    public void setAutoClosePopups(boolean autoClosePopups) {
        this.autoClosePopups = autoClosePopups;
    }
    public void setHotSpotForceStart(boolean hotSpotForceStart) {
        this.hotSpotForceStart = hotSpotForceStart; }
    public void setForceSSLCheck(boolean forceSSLCheck) {
        this.forceSSLCheck = forceSSLCheck;
    }
    public void setIsSupportGeoStream(boolean isSupportGeoStream) {
        this.isSupportGeoStream = isSupportGeoStream;
    }
    public void setShowGeoStreamConfirmSelectionAlert(boolean showGeoStreamConfirmSelectionAlert) {
        this.showGeoStreamConfirmSelectionAlert = showGeoStreamConfirmSelectionAlert;
    }
    public void setIsFreeStorageSpaceCheckActive(boolean isFreeStorageSpaceCheckActive) {
        this.isFreeStorageSpaceCheckActive = isFreeStorageSpaceCheckActive;
    }
    public void setFreeStorageSpaceCheckThreshold(float freeStorageSpaceCheckThreshold) {
        this.freeStorageSpaceCheckThreshold = freeStorageSpaceCheckThreshold;
    }
    public void setCheckOfflineMaxTime(boolean checkOfflineMaxTime) {
        this.checkOfflineMaxTime = checkOfflineMaxTime;
    }
    public void setOfflineMaxTime(int offlineMaxTime) {
        this.offlineMaxTime = offlineMaxTime;
    }
    public void setClearAndroidDownloadsCache(boolean clearAndroidDownloadsCache) {
        this.clearAndroidDownloadsCache = clearAndroidDownloadsCache;
    }
    public void setHTMLAliveTimeout(int htmlAliveTimeout) {
        this.htmlAliveTimeout = htmlAliveTimeout;
    }
    public void setHTMLPreparationTimeout(int htmlPreparationTimeout) {
        this.htmlPreparationTimeout = htmlPreparationTimeout;
    }
    public void setHTMLWebStorageOn(boolean htmlWebStorageOn) {
        this.htmlWebStorageOn = htmlWebStorageOn;
    }
    public void setDeviceID(int deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * Zero or negative falls back to 60, not to the 3600 the field starts with; e.g. 0 gives 60
     * and 120 gives 120.
     */
    public int getServerFrequencyRequest() {
        return serverFrequencyRequest <= 0 ? 60 : serverFrequencyRequest;
    }
    public void setServerFrequencyRequest(Integer frequency) {
        this.serverFrequencyRequest = frequency;
    }

    public float getSplitViewLeftSideWeight() { return splitViewLeftSideWeight; }
    public void setSplitViewLeftSideWeight(float value) {
        this.splitViewLeftSideWeight = value;
    }

    /**
     * Same contract as setBrightnessConfig: null or empty input keeps the current logo, and
     * otherwise the "value" object of the parsed entry becomes the new LogoConfig.
     */
    public void setLogoConfig(@Nullable IEventService eventService,
                              @Nullable String logoConfig) {
        if (logoConfig != null && !logoConfig.isEmpty()) {
            try {
                processLogoConfig((JsonObject) new JsonParser().parse(logoConfig), "value");
            } catch (Throwable ex) {
                warn(eventService,
                        "Exception: AppSettings::setLogoConfig - cannot parse rawLogoConfig",
                        Utils.getStackTrace(ex));
            }
        }
    }
    public void setIsStartMediasFromFirst(boolean flag) {
        this.isStartMediasFromFirst = flag;
    }

    public boolean kioskModeOn() {
        return kioskModeOn;
    }

    public float getMediaThreshold() {
        return mediaThreshold;
    }
    @NonNull
    public String getMinEventLevel() {
        // Null maps to "" to honour @NonNull, since setMinEventLevel accepts null.
        return minEventLevel == null ? "" : minEventLevel;
    }
    @NonNull
    public String getRebootTimeIntervalConfig() {
        return rebootTimeIntervalConfig == null?"":rebootTimeIntervalConfig;
    }
    @NonNull
    public String getBrightnessConfig() {
        return brightnessConfig == null?"":brightnessConfig;
    }
    public boolean isDebugModeOn() {
        return isDebugMode;
    }
    public boolean isMuted() {
        return isMuted;
    }
    public boolean isAutoUpdateModeOn() {
        return isAutoUpdateEnabled;
    }
    /**
     * Requires both the flag and one of the listed Samsung models, so the flag has no effect
     * elsewhere.
     */
    public boolean needStartSamsungWhenOnCharge() {
        return needStartSamsungWhenOnCharge && isSamsungHighriseDevice();
    }
    /**
     * Effective only on models starting with "X9".
     */
    public boolean shouldClearAndroidDownloadsCache() {
        return clearAndroidDownloadsCache && isTVStickDevice();
    }
    /**
     * Like needStartSamsungWhenOnCharge, limited to the listed Samsung models.
     */
    public boolean isAutoClosePopups() {
        return autoClosePopups && isSamsungHighriseDevice();
    }
    public boolean isHotSpotForceStart() {
        return hotSpotForceStart;
    }
    public int getLatestVersionCode() {
        return latestVersionCode;
    }
    @NonNull
    public String getLatestAPKURL() {
        return latestAPKURL == null?"":latestAPKURL;
    }
    public int getOnPrepareVideoTimeout() {
        return onPrepareVideoTimeout;
    }
    public int getDefaultOnVideoPlayingTimeout() {
        return defaultOnVideoPlayingTimeout;
    }
    /**
     * A null date gives the default brightness. Otherwise the current time is built in the clock
     * timezone and checked against the periods in list order; the first match supplies the value
     * and the rest are not checked, and no match falls back to the default.
     */
    public int getScreenBrightness(@Nullable Date date) {
        if (date == null) {
            return defaultScreenBrightness;
        }
        int brightnessValue = defaultScreenBrightness;
        TimeOptions now = new TimeOptions(date, timezone());
        for (ScreenBrightnessInterval interval : screenBrightnessIntervals) {
            if (now.inInterval(interval.getTimeStart(), interval.getTimeEnd())) {
                brightnessValue = interval.getBrightnessAsInt();
                break;
            }
        }
        return brightnessValue;
    }
    public int getScreenBrightnessIntervalsSize() {
        return screenBrightnessIntervals.size();
    }
    public boolean isForceSSLCheck() {
        return forceSSLCheck;
    }
    public boolean isSupportGeoStream() {
        return isSupportGeoStream;
    }
    public boolean showGeoStreamConfirmSelectionAlert() {
        return showGeoStreamConfirmSelectionAlert;
    }
    public boolean isFreeStorageSpaceCheckActive() {
        return isFreeStorageSpaceCheckActive;
    }
    public float getFreeStorageSpaceCheckThreshold() {
        return freeStorageSpaceCheckThreshold;
    }
    /**
     * Set only by processRebootTimeInterval; there is no setter.
     */
    public boolean autoRebootOn() {
        return autoRebootOn;
    }

    @Nullable
    public TimeOptions getRebootTimeStart() {
        return rebootTimeStart;
    }
    @Nullable
    public TimeOptions getRebootTimeEnd() {
        return rebootTimeEnd;
    }
    public int getRebootMaxUptime() {
        // Values under one hour are treated as unusable: 1800 gives 172800, while 3600 is returned
        // as is. Min uptime and offset below are returned unchecked.
        return this.rebootMaxUptime < 60*60 ? DefaultRebootMaxSecUptime : this.rebootMaxUptime;
    }
    public int getRebootMinUptime() {
        return this.rebootMinUptime;
    }
    public boolean rebootOnlyRoot() {
        return this.rebootOnlyRoot;
    }
    public int getRebootMaxSecOffset() {
        return rebootMaxSecOffset;
    }

    @NonNull
    public List<String> getAutoConnectWiFiNames() {
        // The live list, not a copy; later processing clears and refills this same object.
        return autoConnectWiFiNames;
    }
    @NonNull
    public String getAutoConnectWiFiConfig() {
        return (autoConnectWiFiConfig == null)?"":autoConnectWiFiConfig;
    }

    public boolean checkOfflineMaxTime() {
        return checkOfflineMaxTime;
    }
    public int getOfflineMaxTime() {
        return offlineMaxTime;
    }
    @NonNull
    public String getRawLogoConfig() {
        // Raw JSON of the last logo entry, suitable for setLogoConfig.
        return logoConfigJSON == null?"":logoConfigJSON;
    }
    /**
     * Null when no logo entry has been processed.
     */
    @Nullable
    public LogoConfig getLogoConfig() {
        return logoConfig;
    }
    public int getHTMLAliveTimeout() {
        return htmlAliveTimeout;
    }
    public int getHTMLPreparationTimeout() {
        return htmlPreparationTimeout;
    }
    public int getHTMLLogMsgLimit() {
        return htmlLogMsgLimit;
    }
    public boolean isHTMLWebStorageOn() {
        return htmlWebStorageOn;
    }

    public int getDeviceID() { return deviceID; }

    /**
     * "" for settings made with the device-ID-only constructor.
     */
    public  String getSourceJsonData() { return  sourceJsonData; }

    public boolean isStartMediasFromFirst() {
        return isStartMediasFromFirst;
    }

    public boolean reportThermal() {
        return reportThermal;
    }
    public boolean reportStorageSpace() {
        return reportStorageSpace;
    }
    public boolean monitorHDMIState() {
        // The stored flag only takes effect on TV box devices.
        return monitorHDMIState && isTVBoxDevice();
    }
    public boolean ignoreNoHDMIState() { return ignoreNoHDMIState; }
    public boolean webViewNativeHTTPCallsOn() { return webViewNativeHTTPCallsOn; }
    public boolean webViewNativeCacheOn() { return webViewNativeCacheOn; }
    public int webViewNativeCacheMaxSizeKb() {
        return webViewNativeCacheMaxSizeKb;
    }
    public int webViewNativeCacheMaxFilesCount() {
        return webViewNativeCacheMaxFilesCount;
    }
    public String timezone() { return timezone; }

    public boolean clickableWebView() {
        // Web views are clickable on every device except TV boxes.
        return !isTVBoxDevice();
    }
    public boolean delayedOnResume() {
        // True only for the exact model "rk3326_m2g".
        return isCarDeviceWithACC();
    }
    public long getServerTime() { return serverTime; }

    public int getSyncTimeIntervalSec() {
        // Zero or negative falls back to the default.
        return syncTimeIntervalSec <= 0 ? DefaultSyncTimeIntervalInSeconds : syncTimeIntervalSec;
    }
    public boolean reportTime() { return reportTime; }
    public boolean reportBattery() { return reportBattery; }
    public boolean reportHDMICECBuffers() { return reportHDMICECBuffers; }
    public int collectBatteryInterval() { return collectBatteryInterval; }
    /**
     * HDMI-CEC is enabled only on TV box devices, whatever the stored flag says.
     */
    public boolean enableHDMICEC() { return enableHDMICEC && isTVBoxDevice(); }
    /**
     * False off TV boxes and without a schedule. A null date still yields true when every day of
     * the schedule is full-day, because isOn checks that first.
     */
    public boolean shouldTurnOnTV(@Nullable Date date) {
        return isTVBoxDevice()
                && turnOnTVSchedule != null
                && turnOnTVSchedule.isOn(date, timezone());
    }
    /**
     * Reports only that a schedule exists, not whether it is on now.
     */
    public boolean staticOverlayScheduleActive() {
        return staticOverlaySchedule != null;
    }
    public boolean shouldShowStaticOverlay(@Nullable Date date) {
        return staticOverlaySchedule != null && staticOverlaySchedule.isOn(date, timezone());
    }
    /**
     * Locks are acquired only on TV box devices.
     */
    public boolean acquireLocks() { return acquireLocks && isTVBoxDevice(); }
    public int turnOnTVTimeIntervalSec() { return turnOnTVTimeIntervalSec; }
    public int mediaDisplayDelayThreshold() { return mediaDisplayDelayThreshold; }
    public boolean blockHDMIKeySource() { return blockHDMIKeySource; }
    public boolean reportWifi() { return reportWifi; }
    public int collectWifiIntervalSec() { return collectWifiIntervalSec; }
    public boolean syncTimeOnDevice() { return syncTimeOnDevice; }
    public int syncTimeOnDeviceThresholdSec() {
        return syncTimeOnDeviceThresholdSec;
    }

    /**
     * Exact, case-sensitive match of Build.MODEL against four model names.
     */
    private boolean isSamsungHighriseDevice() {
        final String[] DeviceModel = {"SCH-I915", "SCH-I925U", "GT-P5113", "SAMSUNG-SGH-I497"};

        for (String model : DeviceModel) {
            if (model.equals(Build.MODEL)) {
                return true;
            }
        }
        return false;
    }

    private boolean isCarDeviceWithACC() {
        return Build.MODEL.equals("rk3326_m2g");
    }

    /**
     * Logo placement: x and y are percentages in -100..100 and w in 0..100, each returned as a
     * fraction.
     */
    public static class LogoConfig {
        public final String url;
        private final float x;
        private final float y;
        public final float w;
        public final int replayDelay;

        public LogoConfig(@Nullable String url, float x, float y, float w, int replayDelay) {
            this.url = url == null?"":url;
            this.x = x;
            this.y = y;
            this.w = w;
            this.replayDelay = replayDelay;
        }

        /**
         * E.g. x = 150 gives 100/100 = 1.0, and x = -250 gives -100/100 = -1.0.
         */
        public float getXPercent() {
            return coordinatePercent(this.x);
        }
        public float getYPercent() {
            return coordinatePercent(this.y);
        }

        /**
         * Clamps to -100..100 on the matching side of zero before dividing by 100.
         */
        private float coordinatePercent(float value) {
            return (value >= 0
                    ? Math.min(value, 100)
                    : Math.max(-100, value))/100;
        }

        /**
         * Negative widths give 0; e.g. the -1 fallback gives 0.0, and 150 gives 1.0.
         */
        public float getWPercent() {
            return Math.min(Math.max(0, this.w), 100)/100;
        }

        /**
         * Checks the raw width, so w = 150 still displays, with getWPercent capped at 1.0.
         */
        public boolean shouldDisplayLogo() {
            return !this.url.isEmpty() && this.w > 0;
        }
    }

    /**
     * Per-day lists of time ranges keyed by day index 0..6, plus a flag precomputed when every day
     * is full-day.
     */
    private static class WeekSchedule {
        private static class ScheduleTime {
            TimeOptions from;
            TimeOptions to;
        }

        private final Map<Integer, List<WeekSchedule.ScheduleTime>> dowSchedule;
        private final boolean alwaysActive;

        /**
         * Counts days that have at least one full-day range, either 00:00 to 23:59 or a range
         * whose start equals its end; the break counts each day once. alwaysActive needs a count
         * of exactly seven, so a schedule missing any day, which sanitizeWeekSchedule produces for
         * empty or invalid days, is never always on.
         */
        WeekSchedule(Map<Integer, List<ScheduleTime>> dowSchedule) {
            this.dowSchedule = dowSchedule;
            int alwaysActiveCount = 0;
            if (this.dowSchedule != null) {
                for (Map.Entry<Integer, List<WeekSchedule.ScheduleTime>> scheduleTimes : this.dowSchedule.entrySet()) {
                    List<WeekSchedule.ScheduleTime> value = scheduleTimes.getValue();
                    if (value == null) {
                        continue;
                    }
                    for (int i = 0; i < value.size(); i++) {
                        WeekSchedule.ScheduleTime st = value.get(i);
                        if (st == null) {
                            continue;
                        }
                        if ((st.from.hh == 0 && st.from.mm == 0 && st.to.hh == 23 && st.to.mm == 59)
                                || st.from.compareTo(st.to) == 0) {
                            alwaysActiveCount++;
                            break;
                        }
                    }
                }
            }
            this.alwaysActive = (alwaysActiveCount == 7);
        }

        /**
         * Returns true immediately when every day is full-day, even for a null date; otherwise a
         * null date or a missing day gives false.
         */
        boolean isOn(@Nullable Date date, String timezone) {
            if (this.alwaysActive) {
                return true;
            }
            if (this.dowSchedule == null || date == null) {
                return false;
            }
            TimeOptions now = new TimeOptions(date, timezone);
            // Maps TimeOptions dow to the array index: 1 becomes 6 and the rest shift down by two,
            // e.g. 2 gives 0 and 7 gives 5.
            int dow = (now.dow == 1) ? 6 : now.dow - 2;
            List<ScheduleTime> daySchedule = this.dowSchedule.get(dow);
            if (daySchedule == null) {
                return false;
            }
            // Any range containing the current time is enough; the remaining ranges are not
            // checked.
            for (int i = 0; i < daySchedule.size(); i++) {
                ScheduleTime st = daySchedule.get(i);
                if (st != null && now.inInterval(st.from, st.to)) {
                    return true;
                }
            }
            return false;
        }
    }
}
