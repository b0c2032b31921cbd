/*
 * Records application events: each call builds a JSON message, enriches it with device and timing
 * details chosen by the app settings, wraps it in an Event, logs it, and stores it only if its
 * level reaches the configured minimum. The public level methods all funnel into the JsonObject
 * form of send, which attaches the system info before the message is serialised into the event's
 * value. The boot id and minimum level are set separately and read on every send, so they should
 * be set before events that depend on them are sent.
 */
package com.syrelio.budka.taxitv.app;

import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.interfaces.IDataStorage;
import com.syrelio.budka.taxitv.interfaces.IEventService;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.interfaces.IHDMIController;
import com.syrelio.budka.taxitv.interfaces.ISystemInfoProvider;
import com.syrelio.budka.taxitv.interfaces.ITimeProvider;
import com.syrelio.budka.taxitv.models.AppSettings;
import com.syrelio.budka.taxitv.models.Event;

import java.util.Date;
import java.util.UUID;

public class EventService implements IEventService {

    private final IGeoScreenApp app;
    /**
     * Starts empty and, through setBootID, is never null, so the boot_id property is always a
     * string.
     */
    private String bootID = "";
    /**
     * No default value: it stays null until setMinEventLevel is called, and is read on every send
     * for the storage decision and the HDMI CEC stats check.
     */
    private String minEventLevel;

    public EventService(IGeoScreenApp app) {
        this.app = app;
    }

    public void setBootID(String bootID) {
        this.bootID = (bootID == null ? "" : bootID);
    }
    public void setMinEventLevel(String minEventLevel) {
        this.minEventLevel = minEventLevel;
    }
    /**
     * Used for the HDMI CEC stats check. send repeats the same test to decide whether to store the
     * event, so the two decisions always agree.
     */
    public boolean eventLevelMoreOrEqualMinLevel(Event.Level level) {
        return Event.Level.moreOrEqual(level, Event.Level.get(this.minEventLevel));
    }

    /**
     * Adds properties to the given object in place. boot_id is always added. The timestamp, HDMI
     * CEC, storage, thermal, battery and wifi sections each depend on their own app setting, and a
     * section is skipped when its provider is null or its result is null.
     */
    private void addSystemInfoToMessage(JsonObject messageObject, Event.Level level) {

        if (messageObject == null) {
            return;
        }

        messageObject.addProperty("boot_id", this.bootID);

        AppSettings appSettings = app.appSettings();
        ITimeProvider timeProvider = app.timeProvider();
        // The three clock readings share one ISO-style pattern with a zone offset. uptimeMillis
        // stops during deep sleep while elapsedRealtime keeps counting, so the gap between them
        // shows time spent asleep.
        if (appSettings.reportTime()) {
            if (timeProvider != null) {
                messageObject.addProperty("time_system", timeProvider.formatDate(timeProvider.systemCurrentTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
                messageObject.addProperty("time_server", timeProvider.formatDate(timeProvider.serverCurrentTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
                messageObject.addProperty("time_valid", timeProvider.formatDate(timeProvider.validCurrentTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
            }

            messageObject.addProperty("system_uptime", SystemClock.uptimeMillis());
            messageObject.addProperty("system_elapsed_realtime", SystemClock.elapsedRealtime());
        }

        IHDMIController hdmiController = app.hdmiController();
        // Only events that are stored take the stats, since reading them resets them.
        if (appSettings.reportHDMICECBuffers() && hdmiController != null && eventLevelMoreOrEqualMinLevel(level)) {
            JsonObject stats = hdmiController.resetBuffersStats();
            if (stats != null) {
                messageObject.add("hdmi_cec_stats", stats);
            }
        }
        ISystemInfoProvider systemInfoProvider = app.systemInfo();
        if (systemInfoProvider != null) {
            if (appSettings.reportStorageSpace()) {
                JsonObject storageInfo = systemInfoProvider.getStorageInfo(30000);
                if (storageInfo != null) {
                    messageObject.add("storage", storageInfo);
                }
            }
            if (appSettings.reportThermal()) {
                JsonObject temperatureStateJson = systemInfoProvider.getThermalInfo();
                if (temperatureStateJson != null) {
                    messageObject.add("thermal", temperatureStateJson);
                }
            }
            if (appSettings.reportBattery()) {
                JsonObject batteryInfoJson = systemInfoProvider.getBatteryInfo();
                if (batteryInfoJson != null) {
                    messageObject.add("battery", batteryInfoJson);
                }
            }
            if (appSettings.reportWifi()) {
                JsonObject wifiInfoJson = systemInfoProvider.getWifiInfo();
                if (wifiInfoJson != null) {
                    messageObject.add("wifi", wifiInfoJson);
                }
            }
            // Memory details go into any event whose level is neither Info nor Unknown, for
            // example Trace, Warning or Error, and they still need a non-null system info
            // provider.
            if (level != Event.Level.Info && level != Event.Level.Unknown) {
                JsonObject memoryInfo = systemInfoProvider.getDeviceMemoryInfo();
                if (memoryInfo != null) {
                    messageObject.add("memory", memoryInfo);
                }
            }
        }
    }

    /**
     * Wraps a plain-text description under the message key so that it follows the same JSON path
     * as dispatch.
     */
    private void send(Event.Level level, Event.Type type, String title, String description) {
        JsonObject messageObject = new JsonObject();
        messageObject.addProperty("message", description);
        send(level, type, title, messageObject);
    }

    /**
     * The order of steps matters: the system info is added before serialisation, so the stored
     * value includes it, and the event date falls back from the valid time to the system clock.
     * The date is formatted with a space and no zone offset, unlike the timestamps inside the
     * message.
     */
    private void send(Event.Level level, Event.Type type, String title, JsonObject messageObject) {
        String eventID = getNewEventId();

        // If no valid time is available, use system time
        Date eventDate = app.timeProvider().validCurrentTime();
        if (eventDate == null)
            eventDate = app.timeProvider().systemCurrentTime();

        String formattedDate = app.timeProvider().formatDate(eventDate, "yyyy-MM-dd HH:mm:ss.SSS");
        addSystemInfoToMessage(messageObject, level);

        // Stays empty if the message object is null or if serialisation throws, which matches the
        // empty-string default of the value column.
        String value = "";
        if (messageObject != null) {
            try {
                value = messageObject.toString();
            }
            catch (Throwable e) {}
        }

        Event event = new Event(
                -1,
                eventID,
                app.appSessionId(),
                type,
                level,
                title,
                value,
                formattedDate);

        // For example, when an event's level falls below the configured minimum, it is still
        // written to the log with an [ignored] suffix but never reaches storage. When storage is
        // null, even an event that passes the test is logged and then dropped.
        boolean doInsert = Event.Level.moreOrEqual(level, Event.Level.get(this.minEventLevel));

        Log.d("EventService", event + (doInsert ? "" : "[ignored]"));

        IDataStorage storage = app.dataStorage();
        if (doInsert && storage != null) {
            storage.addEvent(event);
        }
    }

    /**
     * A random UUID gives each event its own id string regardless of the time or the session.
     */
    private String getNewEventId() {
        return UUID.randomUUID().toString();
    }

    public void info(Event.Type type, String title, String message) {
        send(Event.Level.Info, type, title, message);
    }

    public void trace(Event.Type type, String title, String message) {
        send(Event.Level.Trace, type, title, message);
    }

    public void warn(Event.Type type, String title, String message) {
        send(Event.Level.Warning, type, title, message);
    }

    public void error(Event.Type type, String title, String message) {
        send(Event.Level.Error, type, title, message);
    }

    /**
     * The caller's JsonObject is modified in place by addSystemInfoToMessage, so after this call
     * it also holds the added system properties.
     */
    public void dispatch(Event.Level level, Event.Type type, String title, JsonObject messageObject) {
        send(level, type, title, messageObject);
    }
}
