/*
 * Device diagnostics contract that returns battery, device, memory, WiFi, thermal and storage
 * information as JSON, plus raw storage numbers. The battery, WiFi and thermal collectors each
 * start with an interval in seconds and have a matching stop call. The package checks and
 * setSystemTime declare IOException and InterruptedException, and setSystemTime returns a
 * Utils.ExecResult.
 */
package com.syrelio.budka.taxitv.interfaces;

import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.models.DeviceStorageStats;
import com.syrelio.budka.taxitv.utils.Utils;

import java.io.IOException;

public interface ISystemInfoProvider {

  JsonObject getBatteryInfo();

  JsonObject getDeviceInfo();

  JsonObject getDeviceMemoryInfo();

  JsonObject getWifiInfo();

  JsonObject getThermalInfo();

  JsonObject getStorageInfo(int eventLevel);

  DeviceStorageStats getStorageStats();

  boolean isDeviceRooted();

  void startBatteryCollector(int intervalSeconds);

  void stopBatteryCollector();

  void startWifiCollector(int intervalSeconds);

  void stopWifiCollector();

  void startThermalCollector(int intervalSeconds);

  void stopThermalCollector();

  boolean packageExists(String name) throws IOException, InterruptedException;

  boolean packageEnabled(String name) throws IOException, InterruptedException;

  Utils.ExecResult setSystemTime(long timeMilliseconds) throws IOException, InterruptedException;
}
