/*
 * Abstract application base, built on MultiDexApplication, that serves as the central access point
 * for the app's components: API client, data storage, event, media, sync, content loader, file
 * cache, time, system info and HDMI controller. It also declares kiosk mode control, device reboot
 * checks, clearing of the Android downloads cache, start and stop calls for the foreground and
 * reboot services, and the hooks that receive updated settings and server time.
 */
package com.syrelio.budka.taxitv.interfaces;

import android.app.Activity;

import androidx.multidex.MultiDexApplication;

import com.syrelio.budka.taxitv.models.AppSettings;

public abstract class IGeoScreenApp extends MultiDexApplication {
  
  /**
   * Intent action string for settings updates; code that sends or receives it should reference
   * this constant rather than repeat the literal.
   */
  public static final String SettingsUpdatedIntent = "settingsUpdatedIntent";

  public abstract void appSettingsUpdated(AppSettings settings);

  public abstract void setServerTime(long serverTime);

  public abstract boolean isKioskModeOn();

  public abstract void stopKioskMode();

  public abstract void updateKioskMode();

  public abstract void checkAndRebootDevice();

  public abstract void clearAndroidDownloadsCache();

  public abstract AppSettings appSettings();

  public abstract int appVersionCode();

  public abstract String appVersion();

  public abstract String appSessionId();

  public abstract IGeoScreenAPI geoScreenAPI();

  public abstract ISystemInfoProvider systemInfo();

  public abstract ITimeProvider timeProvider();

  public abstract IDataStorage dataStorage();

  public abstract IHDMIController hdmiController();

  public abstract IEventService eventService();

  public abstract IMediaService mediaService();

  public abstract ISyncService syncService();

  public abstract IContentLoader contentLoader();

  public abstract IFileCacheProvider fileCacheProvider();

  public abstract void setMainActivity(Activity activity);

  public abstract void startKeepAppForegroundService();

  public abstract void stopKeepAppForegroundService();

  public abstract void startRebootDeviceService();

  public abstract void stopRebootDeviceService();

  public abstract void stopBackgroundServices();

  public abstract void close();
}
