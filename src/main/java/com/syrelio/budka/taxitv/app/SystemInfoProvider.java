package com.syrelio.budka.taxitv.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.interfaces.ISystemInfoProvider;
import com.syrelio.budka.taxitv.models.DeviceStorageStats;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.WifiConfig;
import com.syrelio.budka.taxitv.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device state for events and the server. Battery, Wi-Fi and thermal info are snapshots that the
 * collectors refresh on the main looper, so the getters that EventService calls on every event
 * stay cheap.
 */
public class SystemInfoProvider implements ISystemInfoProvider {

    private static final String ThermalDir = "/sys/class/thermal";
    private static final String[] SuPaths = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su"};

    private final IGeoScreenApp app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> collectors = new HashMap<>();
    private JsonObject batteryInfo;
    private WifiConfig wifiConfig;
    private JsonObject thermalInfo;
    private Boolean isDeviceRooted;

    public SystemInfoProvider(IGeoScreenApp app) {
        this.app = app;
    }

    @Override
    public JsonObject getDeviceInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("model", Build.MODEL);
        info.addProperty("manufacturer", Build.MANUFACTURER);
        info.addProperty("brand", Build.BRAND);
        info.addProperty("device", Build.DEVICE);
        info.addProperty("os_version", Build.VERSION.RELEASE);
        info.addProperty("sdk", Build.VERSION.SDK_INT);
        info.addProperty("app_version", app.appVersion());
        info.addProperty("app_version_code", app.appVersionCode());
        info.addProperty("is_rooted", isDeviceRooted());
        return info;
    }

    @Override
    public JsonObject getBatteryInfo() {
        return batteryInfo;
    }

    @Override
    public JsonObject getWifiInfo() {
        if (wifiConfig == null) {
            return null;
        }
        JsonObject info = new JsonObject();
        info.addProperty("ssid", wifiConfig.ssid);
        info.addProperty("psk", wifiConfig.psk);
        return info;
    }

    @Override
    public JsonObject getThermalInfo() {
        return thermalInfo;
    }

    @Override
    public JsonObject getDeviceMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        JsonObject info = new JsonObject();
        info.addProperty("avail", memoryInfo.availMem);
        info.addProperty("total", memoryInfo.totalMem);
        info.addProperty("low", memoryInfo.lowMemory);
        info.addProperty("app_used", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        return info;
    }

    @Override
    public JsonObject getStorageInfo(int eventLevel) {
        DeviceStorageStats stats = getStorageStats();
        JsonObject info = new JsonObject();
        info.addProperty("ext_avail", stats.externalMemoryAvailable);
        info.addProperty("ext_total", stats.externalMemoryTotal);
        info.addProperty("int_avail", stats.internalMemoryAvailable);
        info.addProperty("int_total", stats.internalMemoryTotal);
        return info;
    }

    @Override
    public DeviceStorageStats getStorageStats() {
        long[] external = storageStats(Environment.getExternalStorageDirectory());
        long[] internal = storageStats(Environment.getDataDirectory());
        return new DeviceStorageStats(external[0], external[1], internal[0], internal[1]);
    }

    /**
     * Available and total bytes, or -1 for both when the folder cannot be read.
     */
    private long[] storageStats(File dir) {
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            return new long[]{statFs.getAvailableBytes(), statFs.getTotalBytes()};
        } catch (Throwable t) {
            return new long[]{-1, -1};
        }
    }

    @Override
    public boolean isDeviceRooted() {
        if (isDeviceRooted == null) {
            List<String> paths = new ArrayList<>();
            String path = System.getenv("PATH");
            if (path != null) {
                for (String dir : path.split(":")) {
                    paths.add(dir + "/su");
                }
            }
            for (String suPath : SuPaths) {
                paths.add(suPath);
            }
            isDeviceRooted = false;
            for (String suPath : paths) {
                if (new File(suPath).canExecute()) {
                    isDeviceRooted = true;
                    break;
                }
            }
        }
        return isDeviceRooted;
    }

    @Override
    public void startBatteryCollector(int intervalSeconds) {
        startCollector("battery", intervalSeconds, this::collectBatteryInfo);
    }

    @Override
    public void stopBatteryCollector() {
        stopCollector("battery");
    }

    @Override
    public void startWifiCollector(int intervalSeconds) {
        startCollector("wifi", intervalSeconds, this::collectWifiInfo);
    }

    @Override
    public void stopWifiCollector() {
        stopCollector("wifi");
    }

    @Override
    public void startThermalCollector(int intervalSeconds) {
        startCollector("thermal", intervalSeconds, this::collectThermalInfo);
    }

    @Override
    public void stopThermalCollector() {
        stopCollector("thermal");
    }

    @Override
    public boolean packageExists(String name) throws IOException, InterruptedException {
        return execPM("list packages " + name).contains("package:" + name + "\n");
    }

    @Override
    public boolean packageEnabled(String name) throws IOException, InterruptedException {
        return !execPM("list packages -d " + name).contains("package:" + name + "\n");
    }

    @Override
    public Utils.ExecResult setSystemTime(long timeMilliseconds) throws IOException, InterruptedException {
        return Utils.execSU("date -u @" + (timeMilliseconds / 1000));
    }

    private String execPM(String arguments) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec("pm " + arguments);
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            output.append(line.trim()).append('\n');
        }
        process.waitFor();
        return output.toString();
    }

    /**
     * Runs collect at once and then every intervalSeconds, replacing a running collector of that
     * name.
     */
    private void startCollector(String name, int intervalSeconds, Runnable collect) {
        stopCollector(name);
        Runnable loop = new Runnable() {
            @Override
            public void run() {
                try {
                    collect.run();
                } catch (Throwable t) {
                    app.eventService().warn(Event.Type.SystemInfoProvider, "Exception: " + name + " collector", Utils.getStackTrace(t));
                }
                handler.postDelayed(this, Math.max(1, intervalSeconds) * 1000L);
            }
        };
        collectors.put(name, loop);
        handler.post(loop);
    }

    private void stopCollector(String name) {
        Runnable loop = collectors.remove(name);
        if (loop != null) {
            handler.removeCallbacks(loop);
        }
    }

    private void collectBatteryInfo() {
        Intent battery = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return;
        }
        JsonObject info = new JsonObject();
        info.addProperty("level", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        info.addProperty("scale", battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
        info.addProperty("status", battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
        info.addProperty("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
        info.addProperty("temperature", battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
        batteryInfo = info;
    }

    /**
     * The connected network's SSID, and its key from the configured networks where the system
     * hands it out.
     */
    private void collectWifiInfo() {
        WifiManager wifiManager = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        // Without a connection Android answers network id -1 and WifiManager.UNKNOWN_SSID.
        if (connection == null || connection.getNetworkId() == -1) {
            wifiConfig = null;
            return;
        }
        String ssid = connection.getSSID();
        String psk = "";
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                if (ssid != null && ssid.equals(network.SSID) && network.preSharedKey != null) {
                    psk = network.preSharedKey.replace("\"", "");
                }
            }
        }
        wifiConfig = new WifiConfig(ssid != null ? ssid.replace("\"", "") : "", psk);
    }

    private void collectThermalInfo() {
        List<ThermalZone> zones = new ArrayList<>();
        List<ThermalCooling> coolingDevices = new ArrayList<>();
        File[] entries = new File(ThermalDir).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.getName().startsWith("cooling_device")) {
                    coolingDevices.add(new ThermalCooling(read(entry, "type"), read(entry, "cur_state"), read(entry, "max_state")));
                }
            }
            for (File entry : entries) {
                if (entry.getName().startsWith("thermal_zone")) {
                    zones.add(new ThermalZone(read(entry, "temp"), read(entry, "type"), coolingDevices));
                }
            }
        }
        thermalInfo = new ThermalInfo(zones, System.currentTimeMillis()).toJson();
    }

    private static String read(File dir, String name) {
        try {
            return Utils.readFileContent(new File(dir, name).getAbsolutePath(), 64);
        } catch (Throwable t) {
            return "";
        }
    }
}
