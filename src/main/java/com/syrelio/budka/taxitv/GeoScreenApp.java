package com.syrelio.budka.taxitv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.app.AppAutoUpdater;
import com.syrelio.budka.taxitv.app.ContentLoader;
import com.syrelio.budka.taxitv.app.DataStorage;
import com.syrelio.budka.taxitv.app.EventService;
import com.syrelio.budka.taxitv.app.FileCacheProvider;
import com.syrelio.budka.taxitv.app.GeoScreenAPI;
import com.syrelio.budka.taxitv.app.HDMIController;
import com.syrelio.budka.taxitv.app.MediaService;
import com.syrelio.budka.taxitv.app.SamsungSystemCtl;
import com.syrelio.budka.taxitv.app.SyncService;
import com.syrelio.budka.taxitv.app.SystemInfoProvider;
import com.syrelio.budka.taxitv.app.TimeProvider;
import com.syrelio.budka.taxitv.interfaces.IContentLoader;
import com.syrelio.budka.taxitv.interfaces.IDataStorage;
import com.syrelio.budka.taxitv.interfaces.IEventService;
import com.syrelio.budka.taxitv.interfaces.IFileCacheProvider;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenAPI;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.interfaces.IHDMIController;
import com.syrelio.budka.taxitv.interfaces.IMediaService;
import com.syrelio.budka.taxitv.interfaces.ISyncService;
import com.syrelio.budka.taxitv.interfaces.ISystemInfoProvider;
import com.syrelio.budka.taxitv.interfaces.ITimeProvider;
import com.syrelio.budka.taxitv.models.AppSettings;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.TimeOptions;
import com.syrelio.budka.taxitv.services.RebootDeviceService;
import com.syrelio.budka.taxitv.utils.Utils;

import java.io.File;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

/**
 * The application: creates and wires every service, applies the settings that only the app can
 * apply, and owns kiosk mode, the reboot check and the crash-loop guard.
 */
public class GeoScreenApp extends IGeoScreenApp {

    private static final String AppFolder = Environment.getExternalStorageDirectory()
            + File.separator + ".com.syrelio.budka.taxitv" + File.separator;
    public static final String MediaContentDir = AppFolder + "media" + File.separator;
    public static final String UpdateDir = AppFolder + "update" + File.separator;

    private static final String UncaughtExceptionPrefs = "UncaughtExceptionHandlerPref";
    private static final int ThermalCollectorIntervalSec = 60;
    private static final int FileCacheCleanerPeriodSec = 10 * 60;
    private static final int KeepAppForegroundIntervalMs = 5 * 1000;

    private final String sessionId = UUID.randomUUID().toString();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String bootID = "";
    private int rebootOffsetSec = -1;
    private boolean isKioskModeOn = false;
    private Activity mainActivity;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    private AppSettings appSettings;
    private TimeProvider timeProvider;
    private DataStorage dataStorage;
    private EventService eventService;
    private GeoScreenAPI geoScreenAPI;
    private SystemInfoProvider systemInfo;
    private HDMIController hdmiController;
    private FileCacheProvider fileCacheProvider;
    private ContentLoader contentLoader;
    private MediaService mediaService;
    private SyncService syncService;
    private AppAutoUpdater appAutoUpdater;
    private SamsungSystemCtl samsungSystemCtl;

    private final Runnable keepAppForeground = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(GeoScreenApp.this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            mainHandler.postDelayed(this, KeepAppForegroundIntervalMs);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            bootID = Utils.readFileContent("/proc/sys/kernel/random/boot_id", 64);
        } catch (Throwable ignore) {
        }
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            handleUncaughtException(throwable);
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });

        // Each constructor reads the services created before it.
        timeProvider = new TimeProvider();
        dataStorage = new DataStorage(this);
        appSettings = dataStorage.loadSettings();
        timeProvider.setTimeZone(appSettings.timezone());
        eventService = new EventService(this);
        eventService.setBootID(bootID);
        geoScreenAPI = new GeoScreenAPI(this, appSettings.isForceSSLCheck());
        systemInfo = new SystemInfoProvider(this);
        hdmiController = new HDMIController(this);
        fileCacheProvider = new FileCacheProvider(this);
        contentLoader = new ContentLoader(this);
        mediaService = new MediaService(this);
        syncService = new SyncService(this);
        appAutoUpdater = new AppAutoUpdater(this);
        samsungSystemCtl = new SamsungSystemCtl(eventService);
        applySettings();

        if (geoScreenAPI.isAccessTokenAvailable()) {
            syncService.sync(ISyncService.SyncType.Regular);
        }
    }

    @Override
    public void appSettingsUpdated(AppSettings settings) {
        appSettings = settings;
        dataStorage.saveSettings(settings);
        applySettings();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(new Intent(SettingsUpdatedIntent));
        broadcastManager.sendBroadcast(new Intent("volumeChanged"));
    }

    /**
     * Applies what only the app can apply of the live settings.
     */
    private void applySettings() {
        AppSettings settings = appSettings;
        eventService.setMinEventLevel(settings.getMinEventLevel());
        geoScreenAPI.setForceSSLCheck(settings.isForceSSLCheck());
        contentLoader.setForceSSLCheck(settings.isForceSSLCheck());
        if (settings.reportBattery()) {
            systemInfo.startBatteryCollector(settings.collectBatteryInterval());
        } else {
            systemInfo.stopBatteryCollector();
        }
        if (settings.reportWifi()) {
            systemInfo.startWifiCollector(settings.collectWifiIntervalSec());
        } else {
            systemInfo.stopWifiCollector();
        }
        if (settings.reportThermal()) {
            systemInfo.startThermalCollector(ThermalCollectorIntervalSec);
        } else {
            systemInfo.stopThermalCollector();
        }
        if (AppSettings.isTVBoxDevice()) {
            IHDMIController.CECSettings cecSettings = new IHDMIController.CECSettings();
            cecSettings.cecOn = settings.enableHDMICEC();
            cecSettings.oneTouchPlayOn = settings.enableHDMICEC();
            hdmiController.updateCECSettings(cecSettings);
        }
        if (settings.monitorHDMIState()) {
            hdmiController.startHDMIStateMonitoring();
        } else {
            hdmiController.stopHDMIStateMonitoring();
        }
        appAutoUpdater.checkForAutoUpdate(settings);
        if (settings.needStartSamsungWhenOnCharge()) {
            samsungSystemCtl.updateSystemConfigForAutoStartOnCharge();
        }
        updateKioskMode();
        if (settings.acquireLocks()) {
            acquireLocks();
        } else {
            releaseLocks();
        }
        if (settings.webViewNativeCacheOn()) {
            fileCacheProvider.startCleaner(FileCacheCleanerPeriodSec, FileCacheCleanerPeriodSec);
        } else {
            fileCacheProvider.stopCleaner();
        }
    }

    @Override
    public void setServerTime(long serverTime) {
        timeProvider.setServerTime(serverTime);
        long offsetMs = Math.abs(System.currentTimeMillis() - serverTime);
        if (appSettings.syncTimeOnDevice() && offsetMs > appSettings.syncTimeOnDeviceThresholdSec() * 1000L) {
            try {
                systemInfo.setSystemTime(serverTime);
                info("Device time is set to server time", "offset: " + offsetMs + " ms");
            } catch (Throwable t) {
                warn("Exception: cannot set device time", Utils.getStackTrace(t));
            }
        }
    }

    @Override
    public boolean isKioskModeOn() {
        return isKioskModeOn;
    }

    @Override
    public void stopKioskMode() {
        setKioskMode(false);
    }

    @Override
    public void updateKioskMode() {
        setKioskMode(appSettings.kioskModeOn() && geoScreenAPI.isAccessTokenAvailable());
    }

    private void setKioskMode(boolean on) {
        isKioskModeOn = on;
        if (mainActivity == null) {
            return;
        }
        try {
            if (on) {
                mainActivity.startLockTask();
            } else {
                mainActivity.stopLockTask();
            }
        } catch (Throwable t) {
            warn("Exception: cannot " + (on ? "start" : "stop") + " kiosk mode", Utils.getStackTrace(t));
        }
    }

    @Override
    public void checkAndRebootDevice() {
        try {
            AppSettings settings = appSettings;
            long uptimeSec = SystemClock.elapsedRealtime() / 1000;
            if (!settings.autoRebootOn() || uptimeSec < settings.getRebootMinUptime()
                    || (settings.rebootOnlyRoot() && !systemInfo.isDeviceRooted())) {
                return;
            }
            if (uptimeSec >= settings.getRebootMaxUptime()) {
                rebootDevice("uptime " + uptimeSec + " s passed the maximum");
                return;
            }
            Date now = timeProvider.validCurrentTime();
            if (now != null && isInRebootWindow(settings, now)) {
                rebootDevice("reboot time interval");
                return;
            }
            if (!geoScreenAPI.canSendRequests()) {
                return;
            }
            long bootStartSec = ((now != null ? now.getTime() : System.currentTimeMillis()) - SystemClock.elapsedRealtime()) / 1000;
            geoScreenAPI.getRebootTime((response, error) -> {
                if (response != null && response.rebootTimestamp > bootStartSec) {
                    rebootDevice("reboot requested by the server at " + response.rebootTimestamp);
                }
            });
        } catch (Throwable t) {
            warn("Exception at checkAndRebootDevice", Utils.getStackTrace(t));
        }
    }

    /**
     * The window opens at the start time plus a random offset, drawn once per process so that
     * devices do not all reboot at the same second.
     */
    private boolean isInRebootWindow(AppSettings settings, Date now) {
        TimeOptions start = settings.getRebootTimeStart();
        TimeOptions end = settings.getRebootTimeEnd();
        if (start == null || end == null) {
            return false;
        }
        if (rebootOffsetSec < 0) {
            rebootOffsetSec = new Random().nextInt(Math.max(0, settings.getRebootMaxSecOffset()) + 1);
        }
        int startSec = (start.hh * 3600 + start.mm * 60 + start.ss + rebootOffsetSec) % (24 * 3600);
        TimeOptions offsetStart = new TimeOptions(startSec / 3600, startSec / 60 % 60, startSec % 60);
        return new TimeOptions(now, settings.timezone()).inInterval(offsetStart, end);
    }

    private void rebootDevice(String reason) {
        warn("Rebooting device", reason);
        try {
            Utils.execSU("reboot");
        } catch (Throwable t) {
            warn("Exception: cannot reboot device", Utils.getStackTrace(t));
        }
    }

    /**
     * Logs the crash, then restarts the app, or reboots the device after more than five crashes
     * within a minute of this boot.
     */
    private void handleUncaughtException(Throwable throwable) {
        try {
            SharedPreferences prefs = getSharedPreferences(UncaughtExceptionPrefs, Context.MODE_PRIVATE);
            UncaughtExceptionHandlerState state = UncaughtExceptionHandlerState.loadFromPrefs(prefs);
            state.trackException(bootID);
            state.saveToPrefs(prefs);
            JsonObject message = state.toEventMsg();
            message.addProperty("stack_trace", Utils.getStackTrace(throwable));
            eventService.dispatch(Event.Level.Error, Event.Type.GeoScreenApp, "Uncaught exception", message);
            if (state.reachedRebootLimit(bootID)) {
                rebootDevice("too many uncaught exceptions");
            } else {
                PendingIntent restart = PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restart);
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void clearAndroidDownloadsCache() {
        if (!appSettings.shouldClearAndroidDownloadsCache()) {
            return;
        }
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private void acquireLocks() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taxitv:wakelock");
            wakeLock.acquire();
        }
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "taxitv:wifilock");
            wifiLock.acquire();
        }
    }

    private void releaseLocks() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    @Override
    public void setMainActivity(Activity activity) {
        mainActivity = activity;
        setKioskMode(isKioskModeOn);
    }

    @Override
    public void startKeepAppForegroundService() {
        mainHandler.removeCallbacks(keepAppForeground);
        mainHandler.postDelayed(keepAppForeground, KeepAppForegroundIntervalMs);
    }

    @Override
    public void stopKeepAppForegroundService() {
        mainHandler.removeCallbacks(keepAppForeground);
    }

    @Override
    public void startRebootDeviceService() {
        startService(new Intent(this, RebootDeviceService.class));
    }

    @Override
    public void stopRebootDeviceService() {
        stopService(new Intent(this, RebootDeviceService.class));
    }

    @Override
    public void stopBackgroundServices() {
        stopRebootDeviceService();
        systemInfo.stopBatteryCollector();
        systemInfo.stopWifiCollector();
        systemInfo.stopThermalCollector();
        hdmiController.stopHDMIStateMonitoring();
        fileCacheProvider.stopCleaner();
    }

    @Override
    public void close() {
        stopBackgroundServices();
        stopKioskMode();
        stopKeepAppForegroundService();
        releaseLocks();
    }

    @Override
    public AppSettings appSettings() {
        return appSettings;
    }

    @Override
    public int appVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    @Override
    public String appVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public String appSessionId() {
        return sessionId;
    }

    @Override
    public IGeoScreenAPI geoScreenAPI() {
        return geoScreenAPI;
    }

    @Override
    public ISystemInfoProvider systemInfo() {
        return systemInfo;
    }

    @Override
    public ITimeProvider timeProvider() {
        return timeProvider;
    }

    @Override
    public IDataStorage dataStorage() {
        return dataStorage;
    }

    @Override
    public IHDMIController hdmiController() {
        return hdmiController;
    }

    @Override
    public IEventService eventService() {
        return eventService;
    }

    @Override
    public IMediaService mediaService() {
        return mediaService;
    }

    @Override
    public ISyncService syncService() {
        return syncService;
    }

    @Override
    public IContentLoader contentLoader() {
        return contentLoader;
    }

    @Override
    public IFileCacheProvider fileCacheProvider() {
        return fileCacheProvider;
    }

    private void info(String title, String description) {
        eventService.info(Event.Type.GeoScreenApp, title, description);
    }

    private void warn(String title, String description) {
        eventService.warn(Event.Type.GeoScreenApp, title, description);
    }
}
