/*
 * Keeps the device in step with the server through a repeating sync chain. sync throttles the
 * request, sends queued events, then fetches settings; the settings callback applies them, pushes
 * device info once and asks for the media list. Once started, the chain ends in mediaLoaded,
 * syncIgnored or syncFailed, and each of these clears isSyncing and arms the single 30-second
 * timer that calls sync again. The boolean flags are shared between these callbacks and the
 * Handler timers, so at most one event upload, sync timer, device-info request or time poll is
 * pending at a time. After a failed sync it either raises the access point or walks the configured
 * Wi-Fi list, and it separately polls server time until it gets one value.
 */
package com.syrelio.budka.taxitv.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.interfaces.ISyncService;
import com.syrelio.budka.taxitv.models.AppSettings;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.MediaListResponse;
import com.syrelio.budka.taxitv.utils.Utils;

import java.lang.reflect.Method;
import java.util.List;

public class SyncService implements ISyncService {

    private static final int DefaultDelayForAutoWiFiConnect = 20;

    private final IGeoScreenApp app;
    /**
     * Cleared once a positive server time arrives, either from settings or from getCurrentTime,
     * which stops further time polling.
     */
    private boolean shouldSyncTime = true;
    private boolean isSyncTimeScheduled = false;
    /**
     * True from the start of a sync until mediaLoaded, syncIgnored or syncFailed runs; it blocks
     * overlapping syncs that are not Force.
     */
    private boolean isSyncing = false;
    private boolean isSyncScheduled = false;
    private boolean isSendingEvent = false;
    private boolean isDeviceInfoUpdated = false;
    private boolean isSyncingDeviceInfo = false;
    private boolean isTryingToConnectToWiFi = false;
    /**
     * Position in the auto-connect Wi-Fi list of the next entry to try; reset to 0 when a failed
     * sync starts a new pass.
     */
    private int lastAutoConnectWiFiIndex = 0;
    /**
     * Attempts since the last successful media load; it widens the retry spacing in sync and is
     * reset in mediaLoaded.
     */
    private int syncTriesCount = 0;
    /**
     * Seconds since the epoch, like lastSuccessSyncTimestamp; 0 means no attempt yet, which
     * isTimeInInterval treats as outside any interval.
     */
    private long lastSyncTimestamp = 0;
    private long lastSuccessSyncTimestamp = 0;

    /**
     * Cache hash of the last fresh media list, sent with each media request; empty until a fresh
     * list arrives or after resetCache.
     */
    private String lastMediaCacheHash = "";

    public SyncService(IGeoScreenApp app) {
        this.app = app;
    }

    public long getLastSuccessSyncTimestamp() {
        return lastSuccessSyncTimestamp;
    }

    /**
     * Uploads stored events in batches of up to 50; isSendingEvent stops a second upload from
     * starting while one is in flight.
     */
    public void sendEvents() {
        if (isSendingEvent || !app.geoScreenAPI().canSendRequests()) {
            return;
        }
        isSendingEvent = true;
        // When there is nothing to send or storage reports an error, the flag is cleared straight
        // away and the upload loop ends.
        app.dataStorage().getEvents(50, (eventList, e) -> {
            if (eventList != null && eventList.size() > 0) {
                app.geoScreenAPI().sendEvents(eventList, Event.Level.get(app.appSettings().getMinEventLevel()), (eventsResponse, e1) -> {
                    // The flag is cleared before eventsSent so that its recursive sendEvents call
                    // can start the next batch; a null response leaves the remaining events stored
                    // for a later sync.
                    isSendingEvent = false;
                    if (eventsResponse != null) {
                        eventsSent(eventsResponse.events);
                    }
                });
            } else {
                isSendingEvent = false;
            }
        });
    }

    /**
     * Force bypasses both the isSyncing guard and the throttling, ForceInFailInterval bypasses
     * only the retry spacing, and Regular is subject to both.
     */
    public void sync(ISyncService.SyncType type) {

        if (isSyncing && type != ISyncService.SyncType.Force) {
            return;
        }

        if (type != ISyncService.SyncType.Force) {

            int frequencyDelay = app.appSettings().getServerFrequencyRequest();
            // Retry spacing grows one minute per try, is capped at four minutes and never exceeds
            // the server frequency: 0 or 1 tries give 60 s, 3 give 180 s and 7 give 240 s, while a
            // frequency of 120 s cuts every case to 120 s.
            int delay = Math.min(frequencyDelay, Math.min(4, Math.max(syncTriesCount, 1)) * 60 /* 1min */);

            // A sync is skipped if the last success is younger than the server frequency, or,
            // unless the type is ForceInFailInterval, if the last attempt is younger than the
            // retry spacing; a skip still arms the next timer.
            if (isTimeInInterval(lastSuccessSyncTimestamp, frequencyDelay)
                    || (type != ISyncService.SyncType.ForceInFailInterval && isTimeInInterval(lastSyncTimestamp, delay))) {
                syncIgnored();
                return;
            }
        }
        // Without a token it returns before setting isSyncing and without arming a timer, so the
        // chain resumes only when sync is called again.
        if (!app.geoScreenAPI().isAccessTokenAvailable()) {
            return;
        }
        isSyncing = true;
        syncTriesCount++;
        lastSyncTimestamp = getCurrentTimestamp();
        if (app.geoScreenAPI().canSendRequests()) {
            sendEvents();
        }
        syncSettings();
    }

    /**
     * Ends a successful chain: it records the success time, resets the try count and arms the next
     * sync before handing the media on.
     */
    public void mediaLoaded(MediaListResponse result) {
        lastSuccessSyncTimestamp = System.currentTimeMillis() / 1000L;
        syncTriesCount = 0;
        isSyncing = false;
        syncAfterDelay();
        // A cached response keeps the stored hash. A fresh list replaces the hash and is passed on
        // with its playback JSON as text, or with an empty string when there is none.
        if (result.isCachedResponse) {
            app.mediaService().sameMediaInfoLoaded();
        } else {
            lastMediaCacheHash = result.cacheHash;
            app.mediaService().newMediaInfoIsLoaded(result.mediaList, result.jsonPlayback != null
                    ? result.jsonPlayback.toString() : "");
        }
    }

    public boolean canSyncEvents() {
        return !app.geoScreenAPI().isAPIBlocked();
    }

    public boolean isConnectedToWiFi() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return mWifi.isConnected();
        } catch (Throwable error) {
            warn("Exception at isConnectedToWiFi", Utils.getStackTrace(error));
            return false;
        }
    }

    public void resetCache() {
        lastMediaCacheHash = "";
    }

    /**
     * Removes each event the server reports back, then calls sendEvents again so the queue drains
     * batch by batch until storage returns none.
     */
    private void eventsSent(List<Event> events) {
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            app.dataStorage().removeEvent(event);
        }
        sendEvents();
    }

    /**
     * True only when startTimestamp is set and lies in the past by less than seconds. With start
     * 1000, now 1030 and 60 seconds it is true; at now 1060 it is false; a clock moved back before
     * start also gives false.
     */
    private boolean isTimeInInterval(long startTimestamp, long seconds) {
        long now = getCurrentTimestamp();
        if (startTimestamp == 0 || now <= startTimestamp) {
            return false;
        }
        return now - startTimestamp < seconds;
    }

    private void syncIgnored() {
        isSyncing = false;
        syncAfterDelay();
    }

    /**
     * Besides rescheduling, a failure raises the access point when the hotspot is forced.
     * Otherwise, if the device is not on Wi-Fi and no attempt chain is running, it starts the
     * auto-connect list from its first entry.
     */
    private void syncFailed() {
        syncIgnored();
        if (app.appSettings().isHotSpotForceStart()) {
            turnOnWiFiAP();
        } else {
            if (!isConnectedToWiFi() && !isTryingToConnectToWiFi) {
                try {
                    lastAutoConnectWiFiIndex = 0;
                    tryToConnectToNextWiFi();
                } catch (Throwable error) {
                    warn("Exception at tryToConnectToNextWiFi", Utils.getStackTrace(error));
                }
            }
        }
    }

    private void syncSettings() {
        app.geoScreenAPI().getSettings(app.systemInfo().getDeviceInfo(), (result, e) -> {
            if (result != null) {
                // An exception while applying settings is logged and treated as a failed sync, so
                // isSyncing is still cleared.
                try {
                    settingsLoaded(result);
                } catch (Throwable error) {
                    warn("Exception: settingsLoaded(result) failed", Utils.getStackTrace(error));
                    syncFailed();
                }
            } else {
                syncFailed();
            }
        });
    }

    /**
     * Calls the WifiManager method isWifiApEnabled by reflection; any failure, including a missing
     * method, is logged and reported as off.
     */
    private boolean isWiFiAPOn(WifiManager manager) {
        try {
            Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            return  (Boolean) method.invoke(manager);
        } catch (Throwable error) {
            warn("Exception: isWiFiAPOn check failed", Utils.getStackTrace(error));
        }
        return false;
    }

    private void turnOnWiFiAP() {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            warn("turnOnWiFiAP - cannot turn on since wifiManager is null", "");
            return;
        }
        if (isWiFiAPOn(wifiManager)) {
            info("turnOnWiFiAP is ignored since AP is on", "");
            return;
        }
        // Reads the stored access point configuration through a reflective call, switches client
        // Wi-Fi off, then enables the access point with that configuration; any failure is only
        // logged.
        try {
            Method getConfigMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
            WifiConfiguration wifiConfig = (WifiConfiguration) getConfigMethod.invoke(wifiManager);
            Method setConfigMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            wifiManager.setWifiEnabled(false);
            setConfigMethod.invoke(wifiManager, wifiConfig, true);
            info("turnOnWiFiAP method is invoked", "");
        } catch (Throwable error) {
            warn("Exception: turnOnWiFiAP() failed", Utils.getStackTrace(error));
        }
    }

    private void settingsLoaded(AppSettings settings) {
        app.appSettingsUpdated(settings);

        app.timeProvider().setTimeZone(settings.timezone());
        long serverTime = settings.getServerTime();
        // A positive server time in the settings sets the clock and stops the separate time
        // polling.
        if (serverTime > 0) {
            app.setServerTime(serverTime);
            shouldSyncTime = false;
        }
        if (app.appSettings().isHotSpotForceStart()) {
            turnOnWiFiAP();
        }

        // Device info goes out alongside the media request, but only the media callback ends the
        // chain.
        syncDeviceInfo();
        syncMedia();
    }

    /**
     * Reports device info until one update succeeds. An error in the callback allows a retry on a
     * later sync, while a synchronous exception marks it done so it is not tried again.
     */
    private void syncDeviceInfo() {
        if (isDeviceInfoUpdated || isSyncingDeviceInfo) {
            return;
        }
        isSyncingDeviceInfo = true;
        try {
            app.geoScreenAPI().updateDeviceInfo(app.systemInfo().getDeviceInfo(), (v, e1) -> {
                isSyncingDeviceInfo = false;
                if (e1 == null) {
                    isDeviceInfoUpdated = true;
                }
            });
        } catch (Throwable error) {
            warn("Exception - cannot update device info", Utils.getStackTrace(error));
            isSyncingDeviceInfo = false;
            isDeviceInfoUpdated = true;
        }
    }

    private void syncMedia() {
        // The selected geo streams are captured before the request and compared afterwards; if the
        // selection changed in the meantime, the result is dropped via syncIgnored.
        List<Integer> requestGeoStreams = app.mediaService().getSelectedGeoStreamIds();
        app.geoScreenAPI().getMediaList(requestGeoStreams, lastMediaCacheHash, (result, e) -> {
            List<Integer> selectedGeoStreamIds = app.mediaService().getSelectedGeoStreamIds();
            if (requestGeoStreams.equals(selectedGeoStreamIds)) {
                if (result != null) {
                    mediaLoaded(result);
                } else {
                    syncFailed();
                }
            } else {
                info("Ignoring media in sync flow", "Ignoring media result since requests current geo streams differs from");
                syncIgnored();
            }
        });
    }

    /**
     * Also arms time polling. new Handler() binds to the calling thread's Looper, so this must run
     * on a thread that has one.
     */
    private void syncAfterDelay() {
        syncTimestampAfterDelay();
        if (isSyncScheduled) {
            return;
        }
        isSyncScheduled = true;
        Handler handler = new Handler();

        handler.postDelayed(() -> {
            isSyncScheduled = false;
            sync(ISyncService.SyncType.Regular);
        }, 30*1000); // 30 sec
    }

    /**
     * Each call tries one list entry and reposts itself every 20 seconds. It stops, clearing
     * isTryingToConnectToWiFi, once the hotspot is forced, Wi-Fi is connected, the list is empty
     * or every entry has been tried.
     */
    private void tryToConnectToNextWiFi() {
        boolean isHotspotForceEnabled = app.appSettings().isHotSpotForceStart();
        List<String> wiFiNames = app.appSettings().getAutoConnectWiFiNames();
        if (isHotspotForceEnabled || isConnectedToWiFi() || wiFiNames.isEmpty() || lastAutoConnectWiFiIndex >= wiFiNames.size()) {
            isTryingToConnectToWiFi = false;
            return;
        }

        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // When Wi-Fi is disabled, this round only enables it and leaves the index unchanged, so
        // the same entry is tried on the next round.
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        } else {
            isTryingToConnectToWiFi = true;
            String wiFiInfo = wiFiNames.get(lastAutoConnectWiFiIndex);
            lastAutoConnectWiFiIndex++;
            try {
                // Entries have the form name:password, so "Office:secret" gives network Office
                // with password secret; an entry without a colon is treated as an open network.
                String[] wiFiData = wiFiInfo.split(":");
                if (wiFiData.length > 1) {
                    tryToConnectToWiFi(wiFiData[0], wiFiData[1]);
                } else {
                    tryToConnectToWiFi(wiFiInfo, "");
                }
            } catch (Throwable error) {
                warn("Exception at tryToConnectToNextWiFi", Utils.getStackTrace(error));
            }
        }
        new Handler().postDelayed(this::tryToConnectToNextWiFi, DefaultDelayForAutoWiFiConnect * 1000);
    }

    /**
     * Quotes the SSID and key as WifiConfiguration expects for plain text, and uses key management
     * NONE for an empty password.
     */
    private void tryToConnectToWiFi(String wiFiNetwork, String wiFiPass) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + wiFiNetwork + "\"";
        if (wiFiPass.length() == 0) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            wifiConfig.preSharedKey = "\"" + wiFiPass + "\"";
        }
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }
        // Saved networks with the same quoted SSID are removed first, so the newly added
        // configuration is the one used.
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (existingConfig.SSID != null && existingConfig.SSID.equals(wifiConfig.SSID)) {
                    trace("WiFi - removing " + existingConfig.SSID + " wifi network [" + existingConfig.networkId + "]", "");
                    wifiManager.removeNetwork(existingConfig.networkId);
                }
            }
        }
        int networkId = wifiManager.addNetwork(wifiConfig);
        trace("WiFi - added " + wifiConfig.SSID + " wifi network [" + networkId + "]", "");
        // addNetwork returns -1 on failure. Otherwise the current link is dropped, the new network
        // is enabled with the others disabled, and a reconnect is requested.
        if (networkId != -1) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
            trace("WiFi - trying to connect to: " + networkId, "");
        }
    }

    private long getCurrentTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Arms one time poll after the configured number of seconds, but only while time is still
     * unknown and no poll is pending.
     */
    private void syncTimestampAfterDelay() {
        if (!shouldSyncTime || isSyncTimeScheduled) {
            return;
        }
        isSyncTimeScheduled = true;
        long delay = app.appSettings().getSyncTimeIntervalSec();
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            isSyncTimeScheduled = false;
            syncTimestamp();
        }, delay * 1000);
    }

    private void syncTimestamp() {
        // Skips when no token is available or time is already known; a null or non-positive answer
        // schedules another poll.
        if (!app.geoScreenAPI().isAccessTokenAvailable() || !shouldSyncTime) {
            return;
        }
        app.geoScreenAPI().getCurrentTime((result, e) -> {
            if (result != null && result > 0) {
                shouldSyncTime = false;
                app.setServerTime(result);
            } else {
                syncTimestampAfterDelay();
            }
        });
    }

    private void trace(String message, String details) {
        app.eventService().trace(Event.Type.SyncService, message, details);
    }
    private void warn(String message, String details) {
        app.eventService().warn(Event.Type.SyncService, message, details);
    }
    private void info(String message, String details) {
        app.eventService().info(Event.Type.SyncService, message, details);
    }
}
