/*
 * Robolectric tests of how the app controls the device, each run through AppRun against the stub
 * API server and the log of commands given to su. A test usually puts settings on the server,
 * signs in, and then checks the su log, system services such as the window, alarm, activity and
 * Wi-Fi managers, or files on disk. Timed behaviour is reached by advancing the paused main looper
 * with idleFor instead of sleeping, while background work such as downloads is awaited with
 * waitUntil.
 */
package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.syrelio.budka.taxitv.interfaces.ISyncService;
import com.syrelio.budka.taxitv.services.RebootDeviceService;
import com.syrelio.budka.taxitv.views.TouchInterceptorViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends AppRunBase {
    /**
     * Runs the main-looper tasks due within that many seconds of simulated time, so delayed
     * handlers fire without a real wait.
     */
    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Hour without a leading zero and minutes, in UTC, e.g. 9:30 or 14:05, the form used in the
     * reboot interval setting below.
     */
    private static String utcTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("H:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Expects both HDMI-CEC global settings to have been written through su, and a MENU key from
     * an HDMI source to open no geo stream selection.
     */
    @Test
    public void tvBoxGetsCecSettingsThroughRootShellAndBlocksHdmiKeys() throws Exception {
        ShadowBuild.setModel("X96 Max");
        MainActivity activity = run.signedIn();
        assertTrue(run.suCommands().contains("settings put global hdmi_control_enabled 1"));
        assertTrue(run.suCommands().contains("settings put global hdmi_control_auto_device_off_enabled 0"));
        // The last argument sets the event source to HDMI; the other arguments are zeros for
        // times, repeat, meta state, device, scan code and flags.
        KeyEvent menu = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0, 0, 0, 0, 0, InputDevice.SOURCE_HDMI);
        activity.dispatchKeyEvent(menu);
        run.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GeoStreamSelectionFragmentTag"));
    }

    @Test
    public void newerApkIsDownloadedAndInstalledAsRoot() throws Exception {
        run.server.putSetting("taxiIsAutoUpdateEnabled", new JsonPrimitive(true));
        run.server.putSetting("taxiLatestAPKVersion", new JsonPrimitive(100));
        run.server.putSetting("taxiLatestAPKUrl", new JsonPrimitive(run.server.baseURL() + "files/taxitv-update.apk"));
        run.signedIn();
        // The -r flag makes pm replace the installed app and keep its data.
        String install = "pm install -r " + GeoScreenApp.UpdateDir + "gtv_update.apk";
        waitForRootCommand(install);
        assertTrue(new File(GeoScreenApp.UpdateDir + "gtv_update.apk").length() > 0);
        // the same shell then starts the new version
        waitForRootCommand("am start -n com.syrelio.budka.taxitv/com.syrelio.budka.taxitv.MainActivity -a android.intent.action.MAIN -c android.intent.category.LAUNCHER");
    }

    /**
     * A failure to read the log counts as not yet, so a file still being written does not fail the
     * wait, and the 20 s limit of waitUntil still applies.
     */
    private void waitForRootCommand(String command) throws InterruptedException {
        run.waitUntil(command, () -> {
            try {
                return run.suCommands().contains(command);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void apkUrlIsTakenAfterAnUnusableOneAndDownloadedOnce() throws Exception {
        run.server.putSetting("taxiIsAutoUpdateEnabled", new JsonPrimitive(true));
        run.server.putSetting("taxiLatestAPKVersion", new JsonPrimitive(100));
        run.server.putSetting("taxiLatestAPKUrl", new JsonPrimitive("taxitv-update.apk"));
        run.signedIn();
        // a URL that encoding changes
        run.server.putSetting("taxiLatestAPKUrl", new JsonPrimitive(run.server.baseURL() + "files/taxitv-update.apk?name=taxi tv"));
        run.app.syncService().sync(ISyncService.SyncType.Force);
        waitForRootCommand("pm install -r " + GeoScreenApp.UpdateDir + "gtv_update.apk");
        run.app.appSettingsUpdated(run.app.appSettings());
        // time enough for a second download to reach the stand-in
        Thread.sleep(500);
        run.idle();
        // Exactly one GET of the APK may reach the stub server.
        assertEquals(1, run.server.requests.stream().filter("GET /files/taxitv-update.apk"::equals).count());
    }

    @Test
    public void rebootServiceRebootsInsideTheRebootInterval() throws Exception {
        // The interval runs from a minute ago to an hour ahead in UTC, with no random offset and
        // no minimum uptime, yet the reboot is expected only after 60 s of looper time, not when
        // the service is created.
        long now = System.currentTimeMillis();
        run.server.putSetting("rebootTimeInterval", JsonParser.parseString("{\"start\":\"" + utcTime(now - 60000)
                + "\",\"end\":\"" + utcTime(now + 3600000) + "\",\"rebootMaxSecOffset\":0,\"rebootMinUptime\":0}"));
        run.signedIn();
        Robolectric.buildService(RebootDeviceService.class).create();
        assertFalse(run.suCommands().contains("reboot"));
        idleFor(60);
        assertTrue(run.suCommands().contains("reboot"));
    }

    @Test
    public void failedSyncWalksTheWifiList() throws Exception {
        // The first entry carries a password after the colon; the second has none.
        run.server.putSetting("autoConnectWiFiName_V2", JsonParser.parseString("[\"home:secret\",\"office\"]"));
        run.signedIn();
        // With the server gone, the forced sync fails, which is what sets the app walking the
        // list.
        run.server.stop();
        run.app.syncService().sync(ISyncService.SyncType.Force);
        WifiManager wifiManager = (WifiManager) run.app.getSystemService(Context.WIFI_SERVICE);
        run.waitUntil("first network", () -> ssids(wifiManager).contains("\"home\""));
        assertFalse(ssids(wifiManager).contains("\"office\""));
        // "home" is out of reach: 20 s later the next network is tried
        ConnectivityManager connectivityManager = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        idleFor(20);
        assertTrue(ssids(wifiManager).contains("\"office\""));
    }

    /**
     * SSIDs as stored in the configured networks, double quotes included, as WifiConfiguration
     * keeps them.
     */
    private static List<String> ssids(WifiManager wifiManager) {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration network : wifiManager.getConfiguredNetworks()) {
            ssids.add(network.SSID);
        }
        return ssids;
    }

    @Test
    public void samsungStartOnChargeNeedsItsSystemFile() throws Exception {
        ShadowBuild.setModel("SCH-I915");
        run.server.putSetting("samsungStartOnCharge", new JsonPrimitive(true));
        run.signedIn();
        // this machine has no /system/bin/playlpm: the app reports it and writes nothing as root
        run.waitUntil("warning sent", () -> run.eventSent("Exception: cannot check /system/bin/playlpm file content"));
        assertTrue(run.suCommands().stream().noneMatch(c -> c.contains("/system")));
    }

    @Test
    public void autoClosePopupsSendsBackKeyAfterAMinute() throws Exception {
        ShadowBuild.setModel("SCH-I915");
        run.server.putSetting("samsungAutoHidePopup", new JsonPrimitive(true));
        MainActivity activity = run.signedIn();
        run.waitUntil("first geo stream playing", () -> run.currentMediaId() == 201);
        // a popup of another app takes the focus
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(false);
        idleFor(30);
        assertFalse(run.suCommands().contains("input keyevent 4"));
        idleFor(40);
        assertTrue(run.suCommands().contains("input keyevent 4"));
    }

    /**
     * Every TouchInterceptorViewGroup the window manager holds, whichever activity instance added
     * it.
     */
    private List<View> touchWindows() {
        WindowManager windowManager = (WindowManager) run.app.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof TouchInterceptorViewGroup) {
                windows.add(view);
            }
        }
        return windows;
    }

    @Test
    public void systemBarsAreLockedByTouchWindowsAndImmersiveFlags() throws Exception {
        // Each overlay must consume a touch down, one must sit at the top and one at the bottom,
        // only two may remain after a recreate, and cleared UI flags must be back to immersive
        // sticky within 5 s.
        MainActivity activity = run.signedIn();
        List<Integer> gravities = new ArrayList<>();
        for (View view : touchWindows()) {
            gravities.add(((WindowManager.LayoutParams) view.getLayoutParams()).gravity);
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
            assertTrue(view.dispatchTouchEvent(down));
        }
        assertTrue(gravities.contains(Gravity.TOP) && gravities.contains(Gravity.BOTTOM));
        // the system ends and recreates the activity: the new one keeps just its own two windows
        activity = run.recreate();
        assertEquals(2, touchWindows().size());

        View rootPanel = activity.findViewById(R.id.rootPanel);
        rootPanel.setSystemUiVisibility(0);
        idleFor(5);
        assertTrue((rootPanel.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @Test
    public void kioskModeAndKeepingTheAppInFront() throws Exception {
        // The app must hold lock task mode, bring MainActivity back with REORDER_TO_FRONT within 5
        // s of a pause, and start nothing in the 10 s after it resumes.
        MainActivity activity = run.signedIn();
        ActivityManager activityManager = (ActivityManager) run.app.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.getLockTaskModeState());

        activity.onPause();
        idleFor(5);
        Intent front = shadowOf(run.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        activity.onResume();
        idleFor(5);
        // Clearing here drops any start queued before the resume, so the null check covers only
        // the last 10 s.
        shadowOf(run.app).clearNextStartedActivities();
        idleFor(10);
        assertNull(shadowOf(run.app).getNextStartedActivity());
    }

    @Test
    public void uncaughtExceptionsRestartTheAppThenRebootTheDevice() throws Exception {
        run.start();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        AlarmManager alarmManager = (AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's operation is a PendingIntent, and its saved intent shows
        // which activity would be started.
        Intent restart = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(run.suCommands().contains("reboot"));
        for (int i = 0; i < 5; i++) {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        }
        assertTrue(run.suCommands().contains("reboot"));
    }

    @Test
    public void downloadsAreClearedWhenContentStarts() throws Exception {
        ShadowBuild.setModel("X96 Max");
        run.signedIn().finish();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File old = new File(downloads, "old.apk");
        Files.write(old.toPath(), new byte[]{1});
        Robolectric.setupActivity(MainActivity.class);
        assertFalse(old.exists());
    }
}
