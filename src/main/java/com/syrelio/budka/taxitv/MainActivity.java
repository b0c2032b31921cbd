/*
 * Runs a full-screen media display screen that chooses between an access-token entry form, an
 * offline stub and the playing media content, and keeps that choice in step with app-wide services
 * reached through the application object. Local broadcasts about loaded media lists, downloaded
 * content, volume, settings and forced logout lead to handlers that refresh the debug panel, pick
 * the next media item or reset the app state. Two MediaContentViewController instances play the
 * full-screen or right-hand media and the left split-screen media, and the split layout is
 * recomputed before each item is shown. Permissions are requested as a chain: the storage runtime
 * permission first, then each missing system settings permission one at a time, resuming each time
 * a settings screen returns. Self-reposting Handler tasks re-hide the system bars every 5 seconds
 * and re-check brightness and the static overlay every minute, and onDestroy stops them and
 * removes the overlay touch windows.
 */
package com.syrelio.budka.taxitv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.controllers.MediaContentViewController;
import com.syrelio.budka.taxitv.dialogs.GeoScreenAlerts;
import com.syrelio.budka.taxitv.fragmets.GeoStreamSelectionFragment;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.interfaces.ISyncService;
import com.syrelio.budka.taxitv.models.AppSettings;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.GeoScreenAPIError;
import com.syrelio.budka.taxitv.models.MediaItem;
import com.syrelio.budka.taxitv.models.Playback;
import com.syrelio.budka.taxitv.models.SystemPermissionRequest;
import com.syrelio.budka.taxitv.utils.KeyMapper;
import com.syrelio.budka.taxitv.utils.Utils;
import com.syrelio.budka.taxitv.viewmodels.GeoStreamsSelectionViewModel;
import com.syrelio.budka.taxitv.views.DebugPanelView;
import com.syrelio.budka.taxitv.views.EnterAccessTokenView;
import com.syrelio.budka.taxitv.views.LogoView;
import com.syrelio.budka.taxitv.views.OfflineModeView;
import com.syrelio.budka.taxitv.views.TouchInterceptorViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Every state flag below is read and written by the lifecycle methods, the broadcast receivers and
 * the view listeners of this one instance, so a change in one path affects the others.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Tag for the geo stream selection fragment; onKeyDown looks it up by this tag so a second
     * menu press does not add a second copy.
     */
    private static final String GeoStreamSelectionFragmentTag = "GeoStreamSelectionFragmentTag";
    /**
     * Request code for the storage runtime permission; onRequestPermissionsResult compares against
     * it before deciding whether to show the settings alert.
     */
    private static final int WriteExternalStorageRequest = 1;

    /**
     * Registered in a field initializer so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires. The result itself is ignored: whether or not
     * the user granted the setting, the chain moves on to the entries after
     * lastCheckedSystemPermissionIndex.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Continues the system permission chain after a settings screen opened by
                // requestNextSystemRequiredPermission returns.
                requestNextSystemRequiredPermission();
            });

    // last brightness from AppSettings related to current timestamp
    private int lastScreenBrightness = 0;
    // last timestamp when the info alert key was pressed, used to detect a double press
    private long lastKeyForAlertClickTimestamp = 0;
    // main props
    private IGeoScreenApp app;
    /**
     * Obtained with ViewModelProvider(this), so it is scoped to this activity and its LiveData
     * observers registered in onCreate follow the activity lifecycle.
     */
    private GeoStreamsSelectionViewModel geoStreamsSelectionModel;
    // related views
    private ImageView staticOverlayView;
    private View contentContainer;
    private DebugPanelView debugPanel;
    private OfflineModeView offlineModeView;
    private EnterAccessTokenView enterAccessTokenView;
    private LogoView logoView;
    // media content
    private MediaContentViewController mainMediaContent;
    private MediaContentViewController leftMediaContent;
    // handlers & tasks
    private Handler hideActionBarHandler;
    /**
     * Each scheduled flag marks that a delayed callback is already posted on its Handler, so a
     * second call does not start a parallel repeating chain.
     */
    private boolean hideActionBarScheduled = false;
    private Handler updateScreenBrightnessHandler;
    private boolean isUpdateScreenBrightnessScheduled = false;
    private Handler updateStaticOverlayViewHandler;
    private boolean isUpdateStaticOverlayViewScheduled = false;
    /**
     * Holds the delayed handleOnResume call used when delayedOnResume is on; clearResumeHandler
     * drops it so an onPause within the delay cancels the pending resume work.
     */
    private Handler onResumeHandler;
    // last onResume() state
    private long lastOnResumeTime = 0;
    // the list of touch stub windows placed on the top and bottom edges of the screen
    private final List<View> touchStabs = new ArrayList<>();
    // all application states for logic, pay attention to them before modifying
    private boolean isOnPause = false;
    private boolean isInSplitMode = false;
    private boolean isShowingContent = false; // state that defines what view is shown (offline mode, enter access token view or media content)
    private long lastSendBackKeyEventTime; // last timestamp when sendBackKey was called, used to handle delays
    private int lastCheckedSystemPermissionIndex = -1; // index of the last checked system permission
    /**
     * Filled once in onCreate by initSystemPermissionsIfRequired; its order is the order in which
     * the settings screens are opened and listed on the token entry form.
     */
    private final List<SystemPermissionRequest> systemPermissions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fresco is initialized before super.onCreate and before the layout is inflated, since
        // Fresco views need the library set up before they are created.
        Fresco.initialize(this);
        super.onCreate(savedInstanceState);

        // The cast requires the application class to be GeoScreenApp; any other Application
        // subclass makes this throw a ClassCastException.
        app = (GeoScreenApp)getApplication();
        info("MainActivity -  onCreate [" + System.identityHashCode(this) + "]", "");

        // Keep the main activity instance inside the app component to call activity methods
        app.setMainActivity(this);

        // Create the geoStreamsSelectionModel and observe the GeoStreamSelection fragment results
        geoStreamsSelectionModel = new ViewModelProvider(this).get(GeoStreamsSelectionViewModel.class);
        // The observer only switches geo stream support off; a false value leaves the setting as
        // it is.
        geoStreamsSelectionModel.isGeoStreamForbidden().observe(this, (val) -> {
            if (val) {
                app.appSettings().setIsSupportGeoStream(false);
            }
        });
        // A selection made in the geo stream fragment arrives here and is applied by
        // changeGeoStream.
        geoStreamsSelectionModel.getSelectedGeoStream().observe(this, this::changeGeoStream);

        // Must run before requestNextRequiredPermission and before updateRootContainerContent,
        // because both iterate systemPermissions, the latter through permissionsInfo.
        initSystemPermissionsIfRequired();

        // If WriteExternalStorage permission was granted, we can update the device token
        if (isWriteExternalStorageGranted()) {
            app.geoScreenAPI().updateDeviceToken();
        }

        // The layout must be set before any findViewById call below and before hideActionBar looks
        // up the root panel.
        setContentView(R.layout.activity_main);

        hideActionBar();

        // Receivers are registered on the application context's LocalBroadcastManager and
        // unregistered one by one in onDestroy, so each activity instance removes exactly what it
        // added.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(app);
        // Register a broadcast receiver in order to update the media updates state as soon as it changed
        bm.registerReceiver(mediaListLoadedBR, new IntentFilter("mediaListLoadedIntent"));
        // Register a broadcast receiver in order to start showing media content as soon as it has been updated
        bm.registerReceiver(mediaContentLoadedBR, new IntentFilter("mediaContentLoadedIntent"));
        // Register a broadcast receiver to handle volume changes
        bm.registerReceiver(volumeChangedBR, new IntentFilter("volumeChanged"));
        // Register a broadcast handler in order to update logo or static overlay as soon as settings has been updated
        bm.registerReceiver(settingsUpdatedBR, new IntentFilter("settingsUpdatedIntent"));
        // Register a broadcast handler in order to handle force logout error codes
        bm.registerReceiver(forceLogoutErrorBR, new IntentFilter("geoscreenAPIForceLogoutErrorCodeIntent"));

        staticOverlayView = findViewById(R.id.staticOverlayView);

        // Debug panel is displayed after a touch gesture on the root panel
        debugPanel = findViewById(R.id.debugPanel);
        // get a link to a module responsible for content display
        contentContainer = findViewById(R.id.contentContainer);
        // get a link to a module shown when the offline time limit is reached
        offlineModeView = findViewById(R.id.offlineModeView);

        // get a link to a module responsible for entering the access token
        enterAccessTokenView = findViewById(R.id.enterAccessTokenView);

        logoView = findViewById(R.id.logoView);

        // Both controllers must exist before refreshInSplitMode, refreshDebugPanel and
        // updateRootContainerContent, which all dereference them.
        setupMediaContentControllers();

        // Let's handle touch events for our root panel view in order to show the debug panel
        FrameLayout rootPanel = findViewById(R.id.rootPanel);
        if (rootPanel != null) {
            // The listener returns true, so the root panel consumes every touch it receives; while
            // content is shown each touch also re-hides the system bars that a touch may have
            // revealed.
            rootPanel.setOnTouchListener((view, event) -> {
                if (debugPanel.getVisibility() != View.VISIBLE
                        && debugPanel.recognizeShowGesture(view, event, app.appSettings().isDebugModeOn())) {
                    info("Debug panel is displayed", null);
                    debugPanel.setVisibility(View.VISIBLE);
                }
                if (isShowingContent) {
                    hideActionBar();
                }
                return true;
            });
        }

        // The three callbacks connect the token entry form to token acquisition, the Wi-Fi
        // settings screen and the permission chain.
        enterAccessTokenView.listener = new EnterAccessTokenView.EnterAccessTokenViewListener() {
            @Override
            public void onStartButtonClick(String accessToken) {
                acquireAccessToken(accessToken);
            }

            @Override
            public void onGoToWiFiButtonClick() {
                goToWiFiSettings();
            }

            @Override
            public void onGrantPermissionsClick() {
                // Resetting to -1 restarts the system permission chain from the first entry, so
                // settings the user skipped earlier are offered again.
                lastCheckedSystemPermissionIndex = -1;
                requestNextRequiredPermission();
            }
        };

        // The debug panel listener and version data are set before refreshDebugPanel fills in the
        // rest.
        setupDebugPanel();
        // isShowingContent is still false here, so the forced refresh computes split mode as false
        // and pushes the full-screen view type to both controllers regardless of the current flag.
        refreshInSplitMode(true);
        // Passing true also sets the panel visibility from the debug mode setting, which later
        // refreshes leave alone.
        refreshDebugPanel(true);

        if (app.appSettings().isSupportGeoStream() && !app.mediaService().isWaitingGeoStreamSelection()) {
            // A geo stream is already selected, so start the next media from a random position
            mainMediaContent.setShouldApplyRandomSeekForNextMedia(true);
        }

        // Sets isShowingContent, which the check below and the listeners above depend on.
        updateRootContainerContent();

        // also we have to check whether system / regular permissions required or not
        requestNextRequiredPermission();

        // update for a case when there are no screenBrightnessIntervals
        updateScreenBrightness();

        // The downloads cache is cleared and the reboot service started only when media content is
        // actually shown, not on the token form or offline stub.
        if (isShowingContent) {
            app.clearAndroidDownloadsCache();
            app.startRebootDeviceService();
        }

        // These window flags let the screen appear over the lock screen and switch the display on
        // when the activity starts.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean writeExternalStorageGranted = false;
        // permissions and grantResults are parallel arrays; if the request was cancelled they are
        // empty, the loop does nothing and the storage flag stays false.
        for(int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                writeExternalStorageGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            Log.d(TAG, "Permission " + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied") + " [" + permissions[i] + "]");
        }
        if (writeExternalStorageGranted) {
            // WRITE_EXTERNAL_STORAGE permission was approved, update device token
            app.geoScreenAPI().updateDeviceToken();
        }
        // if shouldShowRequestPermissionRationale returns false,
        // the user checked "Don't ask again" or a policy forbids granting the permission
        boolean writeExternalStorageRequiredAlert = requestCode == WriteExternalStorageRequest
            && !writeExternalStorageGranted
            && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The alert path ends the chain for now; otherwise the next missing system permission is
        // requested, without the token-form visibility check that requestNextRequiredPermission
        // applies.
        if (writeExternalStorageRequiredAlert) {
            showStoragePermissionRequiredAlert();
        } else {
            requestNextSystemRequiredPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        info("MainActivity -  onResume [" + System.identityHashCode(this) + "]", "");
        // used to delay closing popups above the activity after a resume
        lastOnResumeTime = SystemClock.uptimeMillis();
        // The HDMI listener is installed on every resume and removed in onPause, so HDMI changes
        // are only handled while the activity is in the foreground.
        app.hdmiController().setHDMIStateListener((isHDMIOn) -> {
            if (isShowingContent && !isOnPause) {
                // Skip this state updates in case of app not showing the content or pause state
                if (isHDMIOn) {
                    showNextMediaItem("hdmiStateChanged");
                } else if (!app.appSettings().ignoreNoHDMIState()) {
                    showHDMINotDetected();
                }
            }
        });
        // With delayedOnResume, handleOnResume runs 200 ms later; any earlier pending callback is
        // dropped first so at most one is queued.
        if (app.appSettings().delayedOnResume()) {
            clearResumeHandler();
            onResumeHandler = new Handler();
            onResumeHandler.postDelayed(() -> handleOnResume(), 200L);
        } else {
            handleOnResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        info("MainActivity -  onPause [" + System.identityHashCode(this) + "]", "");
        clearResumeHandler();
        // handleOnResume reads this flag to tell a return from pause, where playback must restart,
        // from the first resume after onCreate.
        isOnPause = true;
        stopHideActionBarHandler();
        app.hdmiController().setHDMIStateListener(null);
        // isFinishing separates a deliberate close, where nothing should keep the app up, from a
        // pause while content is on screen.
        if (isShowingContent && !isFinishing()) {
            // Keep the app in the foreground while content is being shown
            app.startKeepAppForegroundService();
        }
        // With a delayed resume the players are hidden on pause; handleOnResume brings content
        // back through showNextMediaItem.
        if (app.appSettings().delayedOnResume() && isShowingContent) {
            mainMediaContent.hideContent();
            leftMediaContent.hideContent();
        }
    }

    @Override
    protected void onDestroy() {
        // Read once and used both for the log line and for deciding whether to start the
        // keep-foreground service.
        boolean isFinish = isFinishing();
        info("MainActivity - onDestroy [" + System.identityHashCode(this) + "] isFinishing=" + (isFinish ? "true" : "false") + " showingContent=" + (!isShowingContent ? "false" : "true"), "");
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(app);
        // Unregister the broadcast receiver for application general events
        bm.unregisterReceiver(mediaListLoadedBR);
        bm.unregisterReceiver(mediaContentLoadedBR);
        bm.unregisterReceiver(volumeChangedBR);
        bm.unregisterReceiver(settingsUpdatedBR);
        bm.unregisterReceiver(forceLogoutErrorBR);
        if (isShowingContent && !isFinish) {
            // If the activity is destroyed by the system, keep the app in the foreground
            app.startKeepAppForegroundService();
        }
        // Both players are stopped because a recreated activity builds its own controllers in
        // setupMediaContentControllers.
        mainMediaContent.hideContent();
        leftMediaContent.hideContent();
        // the stab windows would outlive this instance, and a recreated one adds its own
        removeAllTouchStabs();
        // All three repeating Handler chains are stopped so none of them calls into this instance
        // after it is destroyed.
        stopHideActionBarHandler();
        stopUpdateScreenBrightness();
        stopUpdateStaticViewLayout();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // handle back button
        FragmentManager manager = getSupportFragmentManager();
        // Fragments are scanned from the end, so the most recently added one that has a view is
        // removed first.
        List<Fragment> fragments = manager.getFragments();
        // close the topmost opened fragment, if any
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f.getView() != null) {
                manager.beginTransaction()
                    .remove(f)
                    .commit();
                return; // close only one fragment
            }
        }
        // When popups are auto-closed, back presses never close the activity, including the back
        // key that checkAndHideAlertsAboveActivity may send.
        if (app.appSettings().isAutoClosePopups()) {
            return;
        }
        // In kiosk mode back presses are ignored on everything except TV box devices.
        if (!app.isKioskModeOn() || AppSettings.isTVBoxDevice()) {
            // Ignore back presses shortly after an emulated back key event
            if (lastSendBackKeyEventTime == 0
                || (SystemClock.uptimeMillis() - lastSendBackKeyEventTime) > 5000) {
                warn("Closing main activity due to onBackPressed", "");
                closeApp();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is logged with its mapped key code and input sources before any handling
        // decision is made.
        JsonObject params = new JsonObject();
        params.addProperty("key_code", KeyMapper.GetKeyCode(keyCode));
        params.addProperty("key_source_code", event.getSource());
        params.addProperty("key_sources", KeyMapper.GetKeySources(event.getSource()));
        // For events with an unknown source, the sources of the originating device are logged as
        // well.
        if (event.getSource() == InputDevice.SOURCE_UNKNOWN && event.getDevice() != null) {
            params.addProperty("key_device_sources", KeyMapper.GetKeySources(event.getDevice().getSources()));
        }
        infoObj("onKeyDown", params);
        // A bit test on the source flags; when blocking is enabled, HDMI-originated keys are
        // consumed before any other handling, including the info alert.
        if ((event.getSource() & InputDevice.SOURCE_HDMI) == InputDevice.SOURCE_HDMI
            && app.appSettings().blockHDMIKeySource()) {
            return true;
        }
        // show the info alert after two presses of the key within 2 seconds
        if (keyCode == KeyEvent.KEYCODE_ALT_RIGHT
            || (keyCode == KeyEvent.KEYCODE_MENU && !app.appSettings().isSupportGeoStream())) {
            long now = System.currentTimeMillis();
            // Example: first press at 10000 ms stores 10000; a second at 11500 ms is 1500 ms
            // later, shows the alert and resets the timestamp to 0. A second press at 12500 ms
            // instead stores 12500 and acts as a new first press. The greater-than-zero check
            // rejects a clock that moved backwards.
            boolean show = lastKeyForAlertClickTimestamp != 0
                && (now - lastKeyForAlertClickTimestamp) > 0
                && (now - lastKeyForAlertClickTimestamp) < 2000;
            lastKeyForAlertClickTimestamp = show ? 0 : now;
            if (show) {
                showInfoAlert();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU && app.appSettings().isSupportGeoStream()) {
            if (getSupportFragmentManager().findFragmentByTag(GeoStreamSelectionFragmentTag) == null) {
                showGeoStreamsDialog();
            }
            return true;
        }
        // Keys not handled above go to the default handling, which for Back ends in onBackPressed.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes every pending callback and drops the handler, so the next delayed resume starts with
     * a fresh one.
     */
    private void clearResumeHandler() {
        if (onResumeHandler != null) {
            onResumeHandler.removeCallbacksAndMessages(null);
            onResumeHandler = null;
        }
    }

    private void handleOnResume() {
        // Clears the handler even when this call is the delayed callback itself, leaving no stale
        // reference.
        clearResumeHandler();
        // Playback restarts only when returning from a pause; after onCreate isOnPause is false
        // and showMediaContentContainer has already started playback.
        if (isShowingContent && isOnPause) {
            startHideActionBarHandler();
            showNextMediaItem("onResume");
        }
        isOnPause = false;
        // Stops the keep-foreground service that onPause or onDestroy may have started.
        app.stopKeepAppForegroundService();
        // The permission list is rebuilt because the user may have changed settings while the
        // activity was in the background.
        if (enterAccessTokenView.getVisibility() == View.VISIBLE) {
            enterAccessTokenView.updateState(permissionsInfo(),
                app.syncService().isConnectedToWiFi(),
                app.systemInfo().isDeviceRooted());
        }
    }

    /**
     * Below API 23 storage access needs no runtime grant, so it counts as granted.
     */
    private boolean isWriteExternalStorageGranted() {
        return !requireWriteExternalStoragePermission()
            || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean requireWriteExternalStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns true when the runtime dialog was launched; its result arrives in
     * onRequestPermissionsResult, which then continues the chain.
     */
    private boolean askRegularPermissionsIfRequired() {
        if (!isWriteExternalStorageGranted() && requireWriteExternalStoragePermission()) {
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                WriteExternalStorageRequest);
            return true;
        }
        return false;
    }

    /**
     * The system permission chain starts only when no runtime dialog was just launched and the
     * token entry form is visible; with content on screen the settings screens are not opened.
     */
    private void requestNextRequiredPermission() {
        boolean regularPermissionRequested = askRegularPermissionsIfRequired();
        boolean enterAccessTokenViewVisible = (enterAccessTokenView.getVisibility() == View.VISIBLE);
        if (regularPermissionRequested || !enterAccessTokenViewVisible) {
            return;
        }
        requestNextSystemRequiredPermission();
    }

    private void requestNextSystemRequiredPermission() {
        // Example with [overlay, write settings, install apps] and index -1: overlay is granted,
        // write settings is not, so the index becomes 1 and its screen opens; when it returns the
        // loop starts at 2.
        for (int i = lastCheckedSystemPermissionIndex + 1; i < systemPermissions.size(); i++) {
            SystemPermissionRequest req = systemPermissions.get(i);
            if (!req.permissionChecker.check()) {
                lastCheckedSystemPermissionIndex = i;
                // The package URI makes each settings screen open on this app's own entry; the
                // action string comes from the request's permission field.
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(req.permission, uri);
                activityResultLauncher.launch(intent);
                return;
            }
        }
        // When nothing is missing the index points at the last entry, so later calls find nothing
        // until the index is reset to -1; with an empty list it becomes -1.
        lastCheckedSystemPermissionIndex = systemPermissions.size() - 1;
    }

    /**
     * On API 26 and up three entries are added, on API 23 to 25 two, and below 23 none; each
     * checker is a lambda evaluated at the time it is called.
     */
    private void initSystemPermissionsIfRequired() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            systemPermissions.add(new SystemPermissionRequest(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                R.string.permission_display_over,
                () -> Settings.canDrawOverlays(app)
            ));
            systemPermissions.add(new SystemPermissionRequest(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                R.string.permission_modify_system_settings,
                () -> Settings.System.canWrite(app)
            ));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            systemPermissions.add(new SystemPermissionRequest(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                R.string.permission_install_apps,
                () -> getPackageManager().canRequestPackageInstalls()
            ));
        }
    }

    /**
     * Adds a transparent, full-width overlay window at the given screen edge and returns its view
     * so removeAllTouchStabs can detach it later. The overlay type depends on the API level, and
     * the window takes no key focus.
     */
    private View preventStatusBarExpansion(Context context, int gravity) {
        // The window manager comes from the application context, so the overlay window is not tied
        // to this activity's window; removeAllTouchStabs uses the same manager to remove it.
        WindowManager manager = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        Activity activity = (Activity) context;
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        localLayoutParams.gravity = gravity;
        localLayoutParams.flags =
            // place the window within the entire screen
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                // this window never gets key input focus
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                // touches outside this window are passed to the windows behind it
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Example: with the status_bar_height resource found, the top window is exactly the status
        // bar height; the bottom window, or either one when the resource is missing, is 100 px
        // high.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // only top touch stab has a height of statusbar
        int statusBarHeightPx = resourceId > 0 && gravity == Gravity.TOP
            ? activity.getResources().getDimensionPixelSize(resourceId)
            : 100;
        localLayoutParams.height = statusBarHeightPx;

        localLayoutParams.format = PixelFormat.TRANSPARENT;
        TouchInterceptorViewGroup container = new TouchInterceptorViewGroup(context);
        // The view is returned even when no window manager is available, in which case it is never
        // attached.
        if (manager != null) {
            manager.addView(container, localLayoutParams);
        }
        return container;
    }

    /**
     * An exception ends the removal loop, and the list is cleared either way so addTouchStabs can
     * create new windows afterwards.
     */
    private void removeAllTouchStabs() {
        try {
            WindowManager manager = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
            for (View touchStab : touchStabs) {
                manager.removeView(touchStab);
            }
        } catch (Throwable e) {
            warn("Exception: removeAllTouchStabs", Utils.getStackTrace(e));
        }
        touchStabs.clear();
    }

    private void addTouchStabs() {
        // On API 23 and up overlay windows need the display-over-other-apps permission; without it
        // no windows are added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }
        // The empty check keeps repeated showMediaContentContainer calls from stacking extra
        // windows; if the first window is added and the second throws, the list keeps one entry
        // and no retry happens.
        if (touchStabs.isEmpty()) {
            try {
                touchStabs.add(preventStatusBarExpansion(this, Gravity.TOP));
                touchStabs.add(preventStatusBarExpansion(this, Gravity.BOTTOM));
            } catch (Throwable e) {
                warn("Exception: addTouchStabs", Utils.getStackTrace(e));
            }
        }
    }

    /**
     * Called after each media item that starts successfully, so it runs roughly once per item
     * while content plays.
     */
    private void checkAndHideAlertsAboveActivity() {
        if (!app.appSettings().isAutoClosePopups()) {
            return;
        }
        // The back key is sent at most once a minute and not earlier than a minute after onResume()
        long uptimeMillis = SystemClock.uptimeMillis();
        // Example: resume at uptime 0; a call at 30000 ms sends nothing, a call at 61000 ms may
        // send, and the next send is allowed from 121000 ms on.
        boolean canSendBackKey = (uptimeMillis - lastOnResumeTime) >= 60000 &&
            (lastSendBackKeyEventTime == 0 || (uptimeMillis - lastSendBackKeyEventTime) >= 60000);
        // Missing window focus means another window, such as a popup, is above the activity, which
        // is when an emulated back key is sent.
        if (canSendBackKey && !hasWindowFocus()) {
            try {
                // The timestamp is recorded before sending, so a failed send also blocks retries
                // for a minute and still opens the 5 second window in onBackPressed.
                lastSendBackKeyEventTime = SystemClock.uptimeMillis();
                warn("Sending BackKey Event", "");
                Utils.sendBackKeyEvent();
                warn("Sending BackKey Event - after call [" + (SystemClock.uptimeMillis() - lastSendBackKeyEventTime) + "ms]", "");
            } catch (Throwable e) {
                warn("Exception: cannot sendBackKeyEvent", Utils.getStackTrace(e));
            }
        }
    }

    private void setupDebugPanel() {
        // The panel buttons close the app, reset the token, open stream selection or just hide the
        // panel.
        debugPanel.listener = new DebugPanelView.DebugPanelViewListener() {
            @Override
            public void onCloseButtonClick() {
                closeApp();
            }

            @Override
            public void onResetTokenButtonClick() {
                resetAppState();
            }

            @Override
            public void onGeoStreamButtonClick() {
                // Without geo stream support an alert explains that instead of opening the
                // selection fragment.
                if (app.appSettings().isSupportGeoStream()) {
                    showGeoStreamsDialog();
                } else {
                    GeoScreenAlerts.geoStreamNotSupported(MainActivity.this).show();
                }
            }

            @Override
            public void onHideButtonClick() {
                debugPanel.setVisibility(View.GONE);
            }
        };
        debugPanel.setAppVersion(app.appVersion(), app.appVersionCode());
        debugPanel.setSessionId(app.appSessionId());
    }

    private void setupMediaContentControllers() {
        // The main controller plays full screen, or the right half in split mode, and reports back
        // when it needs the next item or a logo refresh.
        mainMediaContent = new MediaContentViewController(app, findViewById(R.id.mainMediaContentView));
        mainMediaContent.setListener(new MediaContentViewController.Listener() {
            @Override
            public void onShowNextMediaItem(String msg) {
                showNextMediaItem(msg);
            }

            @Override
            public void onUpdateLogoVisibility() {
                updateLogo(false);
            }
        });

        leftMediaContent = new MediaContentViewController(app, findViewById(R.id.leftMediaContentView));
        // The left controller advances only itself and has no logo callback, since updateLogo
        // depends only on the main controller.
        leftMediaContent.setListener(new MediaContentViewController.Listener() {
            @Override
            public void onShowNextMediaItem(String msg) {
                showNextLeftMediaItem(msg);
            }

            @Override
            public void onUpdateLogoVisibility() {
            }
        });
    }

    /**
     * Only a true argument changes visibility; all other values are refreshed on every call.
     */
    private void refreshDebugPanel(boolean updateVisibility) {
        if (updateVisibility) {
            debugPanel.setVisibility(app.appSettings().isDebugModeOn() ? View.VISIBLE : View.GONE);
        }
        long lastSuccessSyncTimestamp = app.syncService().getLastSuccessSyncTimestamp();
        // The sync timestamp is in seconds and is multiplied by 1000 for Date; a value of 0 or
        // less means no successful sync and is shown as null.
        String lastSyncDate = lastSuccessSyncTimestamp > 0
            ? app.timeProvider().formatDate(new Date(lastSuccessSyncTimestamp * 1000), "yyyy-MM-dd HH:mm:ss")
            : null;
        debugPanel.setAccessToken(app.geoScreenAPI().getAccessToken());
        debugPanel.setLastSyncDate(lastSyncDate);
        debugPanel.setMediaStats(app.mediaService().getMediaSize(),
            app.mediaService().getNumberOfAvailableMediaItems(),
            app.mediaService().getNumberOfMissingMediaItems());
        debugPanel.setSelectedGeoStreamIds(app.mediaService().getSelectedGeoStreamIds());
        debugPanel.setMediaInfo(isInSplitMode, mainMediaContent.getCurrentMediaItem(),
            leftMediaContent.getCurrentMediaItem());
        debugPanel.setWifiInfo(app.systemInfo().getWifiInfo());
    }

    /**
     * Overlay windows belong to the application context's window manager, so they are removed
     * explicitly before the activity finishes.
     */
    private void closeApp() {
        removeAllTouchStabs();
        app.close();
        finish();
    }

    private void goToWiFiSettings() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Lists the storage entry first on API 23 and up, then one entry per system permission in list
     * order, each checked at the moment of the call.
     */
    private List<EnterAccessTokenView.PermissionInfo> permissionsInfo() {
        List<EnterAccessTokenView.PermissionInfo> permissions = new ArrayList<>();
        if (requireWriteExternalStoragePermission()) {
            permissions.add(new EnterAccessTokenView.PermissionInfo(
                getString(R.string.permission_files),
                isWriteExternalStorageGranted()
            ));
        }
        for (SystemPermissionRequest req : systemPermissions) {
            permissions.add(new EnterAccessTokenView.PermissionInfo(
                getString(req.titleStringId),
                req.permissionChecker.check()
            ));
        }
        return permissions;
    }

    /**
     * Clears the token in the API and in storage, wipes media and sync caches and updates kiosk
     * mode; updateRootContainerContent then finds no token and shows the entry form, and the
     * permission chain restarts.
     */
    private void resetAppState() {
        app.geoScreenAPI().resetAccessToken();
        app.dataStorage().setAccessToken("");
        app.mediaService().resetMediaInfo();
        app.syncService().resetCache();
        app.updateKioskMode();
        refreshDebugPanel(false);
        updateRootContainerContent();
        requestNextRequiredPermission();
    }

    private void updateRootContainerContent() {
        // Reset first so that only showMediaContentContainer can set it true again; the priority
        // is missing token, then offline time limit, then content.
        isShowingContent = false;
        if (!app.geoScreenAPI().isAccessTokenAvailable()) {
            // display the form for entering the access token
            hideMediaContentContainer();
            offlineModeView.setVisibility(View.GONE);
            enterAccessTokenView.setVisibility(View.VISIBLE);
            enterAccessTokenView.updateState(permissionsInfo(),
                app.syncService().isConnectedToWiFi(),
                app.systemInfo().isDeviceRooted());
        } else if (app.mediaService().isReachedOfflineTimeLimit()) {
            // display offline stub
            showOfflineModeView();
        } else {
            showMediaContentContainer("updateChildrenForRootPanel");
        }
    }

    /**
     * Stops the overlays, the bar-hiding loop, background services and both players;
     * isShowingContent is already false here, so updateLogo hides the logo and the overlay update
     * hides the overlay and stops its schedule.
     */
    private void hideMediaContentContainer() {
        removeAllTouchStabs();
        stopHideActionBarHandler();
        app.stopBackgroundServices();
        mainMediaContent.hideContent();
        leftMediaContent.hideContent();
        contentContainer.setVisibility(View.GONE);
        updateLogo();
        updateStaticOverlayView();
    }

    private void showMediaContentContainer(String msg) {
        // Set first because addTouchStabs is followed by calls that read it: refreshInSplitMode
        // within showNextMediaItem, updateLogo and updateStaticOverlayView.
        isShowingContent = true;
        addTouchStabs();
        startHideActionBarHandler();
        contentContainer.setVisibility(View.VISIBLE);
        enterAccessTokenView.setVisibility(View.GONE);
        offlineModeView.setVisibility(View.GONE);
        showNextMediaItem(msg);
        updateLogo();
        updateStaticOverlayView();
    }

    /**
     * Shows the stub and requests the media list for the selected streams; success loads the list,
     * switches to content and forces a sync.
     */
    private void showOfflineModeView() {
        hideMediaContentContainer();
        enterAccessTokenView.setVisibility(View.GONE);
        offlineModeView.setVisibility(View.VISIBLE);
        offlineModeView.showProgress(app.appSettings().isSupportGeoStream());
        app.geoScreenAPI().getMediaList(app.mediaService().getSelectedGeoStreamIds(), "", (list, error) -> {
            offlineModeView.hideProgress();
            if (list != null) {
                app.syncService().mediaLoaded(list);
                showMediaContentContainer("showOfflineModeView_mediaListCallback");
                app.syncService().sync(ISyncService.SyncType.Force);
            } else {
                // On failure the alert's callback re-runs updateRootContainerContent, which
                // returns to this method while the offline limit still holds, giving a retry loop.
                GeoScreenAlerts.offlineModeError(this, error, (dialog) -> {
                    updateRootContainerContent();
                }).show();
            }
        });
    }

    private void showHDMINotDetected() {
        trace("showHDMINotDetected", "");
        logoView.hide();
        // Forces full-screen layout with split mode off so the HDMI message fills the screen.
        refreshInSplitMode(true, false);
        mainMediaContent.showHDMINotDetected();
    }

    private void showNextMediaItem(String msg) {
        trace("showNextMediaItem [" + msg + "]", "");
        AppSettings appSettings = app.appSettings();
        // Checks run in order: missing HDMI signal, then offline time limit, then normal playback.
        if (appSettings.monitorHDMIState() && !app.hdmiController().isHDMIOn() && !appSettings.ignoreNoHDMIState()) {
            showHDMINotDetected();
        } else if (app.mediaService().isReachedOfflineTimeLimit()) {
            updateRootContainerContent();
        } else {
            refreshInSplitMode(false);
            // The left side is only started when it has no item; after that it advances through
            // its own controller callback.
            if (isInSplitMode && leftMediaContent.getCurrentMediaItem() == null) {
                showNextLeftMediaItem(msg);
            }
            // The logo and popup checks run only when the main controller reports that a media
            // item was shown.
            if (mainMediaContent.showMedia()) {
                updateLogo(false);
                checkAndHideAlertsAboveActivity();
            }
            refreshDebugPanel(false);
        }
    }

    private void showNextLeftMediaItem(String msg) {
        // Split mode is recomputed first; if it was switched off, the left player is hidden
        // instead of advanced.
        refreshInSplitMode(false);
        if (!isInSplitMode) {
            leftMediaContent.hideContent();
            trace("showNextLeftMediaItem [" + msg + "] is ignored", "");
            return;
        }
        trace("showNextLeftMediaItem [" + msg + "]", "");
        leftMediaContent.showMedia();
        refreshDebugPanel(false);
    }

    private void refreshInSplitMode(boolean forceSplitMode, boolean changeSplitMode) {
        // Example: split is off, the new value is off and no force, so nothing changes; with force
        // true the same full-screen type is pushed to both controllers again.
        if (isInSplitMode == changeSplitMode && !forceSplitMode) {
            return;
        }
        isInSplitMode = changeSplitMode;
        // In split mode the main controller moves to the right half; the left controller always
        // gets the left type plus a flag saying whether split mode is active.
        mainMediaContent.setViewType(
            isInSplitMode
                ? Playback.ViewType.SplitRightSide
                : Playback.ViewType.FullScreen,
            isInSplitMode);
        leftMediaContent.setViewType(Playback.ViewType.SplitLeftSide, isInSplitMode);
    }

    private void refreshInSplitMode(boolean forceSplitMode) {
        // Split mode is only possible while content is shown and the media service reports split
        // view on.
        refreshInSplitMode(
            forceSplitMode,
            isShowingContent
                && app.mediaService().isSplitViewModeOn());
    }

    private void updateVolume() {
        // Muting applies only when the settings ask for it and no media item carries audio, so
        // audio media keep the sound on.
        boolean needMute = app.appSettings().isMuted()
            && !app.mediaService().hasAudioMedia();
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            Utils.updateAudioMuteState(am, needMute);
        } catch (Throwable e) {
            warn("Exception at updateVolume", Utils.getStackTrace(e));
        }
    }

    private void mediaListLoaded() {
        refreshDebugPanel(false);
        // Captured before the auto-selection starts, to judge whether the current item is still
        // part of the updated list.
        MediaItem currentMediaItem = mainMediaContent.getCurrentMediaItem();
        // A first stream is auto-selected only when requests can be sent and the media service
        // still waits for a selection.
        if (app.geoScreenAPI().canSendRequests() && app.mediaService().isWaitingGeoStreamSelection()) {
            autoSelectFirstGeoStream();
        }
        if (isShowingContent && !isOnPause) {
            // The current item keeps playing unless nothing is playing or it is no longer active
            // in the updated list.
            if (currentMediaItem == null || !app.mediaService().isMediaStillActive(currentMediaItem)) {
                showNextMediaItem("mediaIsUpdated_currentMediaItem=" + (currentMediaItem != null ? "#" + currentMediaItem.getId() : "null"));
            }
        }
    }

    private void showInfoAlert() {
        // This alert shows debug information about the device and the app state
        long syncTimestamp = app.syncService().getLastSuccessSyncTimestamp();
        List<Integer> geoStreamIds = app.mediaService().getSelectedGeoStreamIds();
        // Stream ids are joined as text, and an empty selection is shown as "-".
        List<String> geoStreamIdsStrings = new ArrayList<>(geoStreamIds.size());
        for (Integer streamId : geoStreamIds) {
            geoStreamIdsStrings.add(String.valueOf(streamId));
        }
        GeoScreenAPIError lastAPIError = app.geoScreenAPI().getLastAPIError();
        JsonObject wifiInfo = app.systemInfo().getWifiInfo();
        String ssid = Utils.getOptionalString(wifiInfo, "ssid", "");
        String psk = Utils.getOptionalString(wifiInfo, "psk", "");
        boolean kioskModeOn = app.isKioskModeOn();
        // The argument order must match the placeholders in the info_alert_message string
        // resource.
        String message = getString(R.string.info_alert_message,
            app.appVersion(),
            app.geoScreenAPI().getAccessToken(),
            app.dataStorage().getDeviceToken(),
            app.appSessionId(),
            getCurrentMediaIdForInfoAlert(),
            geoStreamIdsStrings.isEmpty() ? "-" : TextUtils.join(", ", geoStreamIdsStrings),
            Integer.toString(app.mediaService().getMediaSize()),
            Integer.toString(app.mediaService().getNumberOfAvailableMediaItems()),
            Integer.toString(app.mediaService().getNumberOfMissingMediaItems()),
            (isInSplitMode
                ? getString(R.string.dialog_on)
                : getString(R.string.dialog_off)),
            (app.appSettings().isDebugModeOn()
                ? getString(R.string.dialog_on)
                : getString(R.string.dialog_off)),
            ssid,
            psk,
            syncTimestamp > 0
                ? app.timeProvider().formatDate(new Date(syncTimestamp * 1000), "yyyy-MM-dd HH:mm:ss")
                : "-",
            lastAPIError != null ? lastAPIError.code : "-",
            (kioskModeOn
                ? getString(R.string.dialog_on)
                : getString(R.string.dialog_off)));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_close, null);
        // The stop-kiosk button is offered only while kiosk mode is on.
        if (kioskModeOn) {
            builder.setNeutralButton(R.string.dialog_stop_kiosk_mode, (dialog, which) -> {
                info("Info alert - stop kiosk mode clicked", "");
                app.stopKioskMode();
            });
        }
        final AlertDialog alert = builder.create();
        // Focus goes to the Close button once the dialog is shown, so a remote or D-pad can
        // dismiss it directly.
        alert.setOnShowListener(dialogInterface -> {
            Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if (btn != null) {
                btn.requestFocus();
            }
        });
        alert.show();
        // the message holds the access token and the Wi-Fi password, so it is not logged
        info("Info alert is displayed", "");
    }

    /**
     * Example: in split mode with left item 12 at 3400 ms and main item 7 with position -1, the
     * result is "L 12 [3400 ms] | R 7". A missing item shows as 0 and a negative position drops
     * the bracket.
     */
    private String getCurrentMediaIdForInfoAlert() {
        MediaItem mainMedia = mainMediaContent.getCurrentMediaItem();
        MediaItem leftMedia = leftMediaContent.getCurrentMediaItem();
        int mainPosition = mainMediaContent.getCurrentVideoPosition();
        int leftPosition = leftMediaContent.getCurrentVideoPosition();
        if (isInSplitMode) {
            return "L "
                + (leftMedia != null ? leftMedia.getId() : 0)
                + (leftPosition >= 0 ? " [" + (leftPosition) + " ms]" : "")
                + " | R "
                + (mainMedia != null ? mainMedia.getId() : 0)
                + (mainPosition >= 0 ? " [" + (mainPosition) + " ms]" : "");
        }
        return Long.toString(mainMedia != null ? mainMedia.getId() : 0)
            + (mainPosition >= 0 ? " [" + (mainPosition) + " ms]" : "");
    }

    /**
     * Shown when the system will no longer show the permission dialog, so the only way left is the
     * app details screen.
     */
    private void showStoragePermissionRequiredAlert() {
        new AlertDialog.Builder(this)
            .setMessage(R.string.no_write_ext_storage_alert_message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(R.string.dialog_open_settings,
                (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                })
            .setNegativeButton(R.string.dialog_cancel, null)
            .show();
    }

    private void acquireAccessToken(String accessToken) {
        // An empty token shows an alert without any network request; otherwise the form shows
        // progress until the callback arrives.
        if (accessToken.isEmpty()) {
            GeoScreenAlerts.emptyAccessToken(this).show();
        } else {
            enterAccessTokenView.showProgressView();
            app.geoScreenAPI().acquireAccessToken(accessToken,
                app.systemInfo().getDeviceInfo(),
                (settings, error) -> {
                    handleAcquireAccessTokenResult(accessToken, settings, error);
                });
        }
    }

    /**
     * On success the token is stored and the settings applied before the view switch, then the
     * reboot service starts and a forced sync follows; on error only the alert is shown and the
     * form stays.
     */
    private void handleAcquireAccessTokenResult(String accessToken, AppSettings settings, GeoScreenAPIError error) {
        enterAccessTokenView.hideProgressView();
        // Note: there are popups if an error has been occurred
        if (error != null) {
            GeoScreenAlerts.acquireAccessTokenError(this, error).show();
        } else {
            app.dataStorage().setAccessToken(accessToken);
            app.appSettingsUpdated(settings);
            enterAccessTokenView.clearAccessToken();
            info("Access token acquired", null);
            // Passing true lets the newly applied settings decide whether the debug panel is
            // visible.
            refreshDebugPanel(true);
            updateRootContainerContent();
            app.startRebootDeviceService();
            app.syncService().sync(ISyncService.SyncType.Force);
        }
    }

    private void writeBrightnessToSystemSettings(int screenBrightness) {
        Window window = getWindow();
        // Set the system brightness using the brightness variable value
        Settings.System.putInt(getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS, screenBrightness);
        // Apply brightness to the current window as well
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Window brightness is a 0 to 1 fraction, so the 0 to 255 system value is divided by 255;
        // for example 128 gives about 0.502.
        layoutParams.screenBrightness = screenBrightness / 255.0f;
        window.setAttributes(layoutParams);
    }

    private void setScreenBrightness(int brightness) {
        // Example: 300 is clamped to 255 and -5 to 0 before anything is written.
        if (brightness < 0)
            brightness = 0;
        else if (brightness > 255)
            brightness = 255;
        try {
            // On API 23 and up nothing is written without the modify-system-settings permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(app)) {
                    writeBrightnessToSystemSettings(brightness);
                }
            } else {
                writeBrightnessToSystemSettings(brightness);
            }
        } catch (Throwable e) {
            warn("Cannot update screen brightness", Utils.getStackTrace(e));
        }
    }

    /**
     * Removes any pending re-check and clears the flag, so a later updateScreenBrightness can
     * schedule again.
     */
    private void stopUpdateScreenBrightness() {
        if (updateScreenBrightnessHandler != null) {
            updateScreenBrightnessHandler.removeCallbacksAndMessages(null);
            updateScreenBrightnessHandler = null;
        }
        isUpdateScreenBrightnessScheduled = false;
    }

    private void updateScreenBrightness() {
        // The brightness comes from the settings for the current valid time, so it can differ
        // between brightness intervals.
        int brightness = app.appSettings().getScreenBrightness(app.timeProvider().validCurrentTime());
        // we have to apply the last calculated brightness
        if (lastScreenBrightness != brightness) {
            lastScreenBrightness = brightness;
            setScreenBrightness(brightness);
        }
        // The minute loop runs only while intervals exist; when they drop to zero the pending
        // callback runs once more and posts nothing new.
        if (app.appSettings().getScreenBrightnessIntervalsSize() > 0 && !isUpdateScreenBrightnessScheduled) {
            isUpdateScreenBrightnessScheduled = true;
            // re-check every minute
            if (updateScreenBrightnessHandler == null) {
                updateScreenBrightnessHandler = new Handler();
            }
            updateScreenBrightnessHandler.postDelayed(() -> {
                // The flag is cleared before the recursive call so that call can post the next
                // re-check.
                isUpdateScreenBrightnessScheduled = false;
                updateScreenBrightness();
            }, 60 * 1000);
        }
    }

    private void stopUpdateStaticViewLayout() {
        if (updateStaticOverlayViewHandler != null) {
            updateStaticOverlayViewHandler.removeCallbacksAndMessages(null);
            updateStaticOverlayViewHandler = null;
        }
        isUpdateStaticOverlayViewScheduled = false;
    }

    private void updateStaticOverlayView() {
        // Schedules matter only while content is shown; the overlay is visible when the time is
        // unknown or the schedule says to show it.
        boolean usingSchedules = isShowingContent && app.appSettings().staticOverlayScheduleActive();
        boolean visible = false;
        if (usingSchedules) {
            Date currentTime = app.timeProvider().validCurrentTime();
            if (currentTime == null || app.appSettings().shouldShowStaticOverlay(currentTime)) {
                visible = true;
            }
        }
        // Visibility is changed and logged only when it differs from the current state, so the
        // minute loop does not log every check.
        if ((visible && staticOverlayView.getVisibility() != View.VISIBLE)
            || (!visible && staticOverlayView.getVisibility() != View.GONE)) {
            if (visible) {
                info("Show staticOverlayView", "");
            } else {
                info("Hide staticOverlayView", "");
            }
            staticOverlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // Without active schedules the loop is stopped; otherwise one re-check per minute is kept
        // pending.
        if (!usingSchedules) {
            stopUpdateStaticViewLayout();
        } else if (!isUpdateStaticOverlayViewScheduled) {
            isUpdateStaticOverlayViewScheduled = true;
            // re-check every minute
            if (updateStaticOverlayViewHandler == null) {
                updateStaticOverlayViewHandler = new Handler();
            }
            updateStaticOverlayViewHandler.postDelayed(() -> {
                isUpdateStaticOverlayViewScheduled = false;
                updateStaticOverlayView();
            }, 60 * 1000);
        }
    }

    private void updateLogo() {
        updateLogo(true);
    }

    private void updateLogo(boolean isForce) {
        AppSettings.LogoConfig logoConfig = app.appSettings().getLogoConfig();
        // The logo is hidden while the main controller shows its default image or when no content
        // is shown.
        boolean isDefaultImageVisible = isShowingContent && mainMediaContent.isDefaultImageVisible();
        boolean canDisplayLogo = isShowingContent && !isDefaultImageVisible
            && logoConfig != null
            && logoConfig.shouldDisplayLogo();
        boolean isLogoVisible = logoView.getVisibility() == View.VISIBLE;
        // Without force the view is touched only when desired and actual visibility differ; with
        // force the logo config is re-applied, for example after a settings update.
        if (isForce || (canDisplayLogo != isLogoVisible)) {
            if (canDisplayLogo) {
                logoView.show(logoConfig);
            } else {
                logoView.hide();
            }
        }
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Note: hide status view and navigation buttons
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        View rootPanel = findViewById(R.id.rootPanel);
        if (rootPanel != null) {
            // full screen layout, sticky immersive mode where supported
            rootPanel.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0));
        }
    }

    private void startHideActionBarHandler() {
        // Hides the bars at once, then re-hides them every 5 seconds through a self-reposting
        // callback while content is shown.
        hideActionBar();
        // When a callback is already pending, the immediate hide is enough and no second chain is
        // started.
        if (hideActionBarScheduled) {
            return;
        }
        if (hideActionBarHandler == null) {
            hideActionBarHandler = new Handler();
        }
        hideActionBarScheduled = true;
        hideActionBarHandler.postDelayed(() -> {
            hideActionBarScheduled = false;
            startHideActionBarHandler();
        }, 5 * 1000);
    }

    /**
     * Removes the pending re-hide and resets the flag so startHideActionBarHandler can start a
     * fresh chain.
     */
    public void stopHideActionBarHandler() {
        if (hideActionBarHandler != null) {
            hideActionBarHandler.removeCallbacksAndMessages(null);
            hideActionBarHandler = null;
        }
        hideActionBarScheduled = false;
    }

    private void changeGeoStream(GeoStreamsSelectionViewModel.SelectedGeoStreams selected) {
        // Selections without a media list are ignored.
        if (selected == null || selected.mediaList == null) {
            return;
        }
        app.mediaService().setSelectedGeoStreamIds(selected.geoStreamIds);
        // The stream ids are stored and random seek enabled before the list is handed over, so the
        // next item from the new stream starts at a random position.
        mainMediaContent.setShouldApplyRandomSeekForNextMedia(true);
        app.syncService().mediaLoaded(selected.mediaList);
    }

    private void showGeoStreamsDialog() {
        // The view model is configured before the fragment is added, so the fragment finds the
        // API, the confirmation setting and the initial selection ready.
        geoStreamsSelectionModel.setAPI(app.geoScreenAPI());
        debugPanel.setVisibility(View.GONE);
        geoStreamsSelectionModel.setShowConfirmationAlert(app.appSettings().showGeoStreamConfirmSelectionAlert());
        List<Integer> initSelection = app.mediaService().getSelectedGeoStreamIds();
        // Only the first selected stream id is used as the initial selection, or null when none is
        // selected.
        geoStreamsSelectionModel.setInitSelectedGeoStream(!initSelection.isEmpty() ? initSelection.get(0) : null);
        getSupportFragmentManager()
            .beginTransaction()
            .setReorderingAllowed(true)
            .add(R.id.fragmentContainerView, GeoStreamSelectionFragment.class, null, GeoStreamSelectionFragmentTag)
            .commit();
    }

    private void autoSelectFirstGeoStream() {
        app.geoScreenAPI().getGeoStreams((response, error) -> {
            // The waiting state is checked again in the callback because a selection may have been
            // made while the request was running.
            if (!app.mediaService().isWaitingGeoStreamSelection() || response == null || response.streams.isEmpty()) {
                return;
            }
            // The first stream of the response becomes the only selected stream.
            List<Integer> streamIds = Collections.singletonList(response.streams.get(0).id);
            app.mediaService().setSelectedGeoStreamIds(streamIds);
            refreshDebugPanel(/*updateVisibility*/ false);
            app.geoScreenAPI().getMediaList(streamIds, "", (list, err) -> {
                if (list != null) {
                    app.syncService().mediaLoaded(list);
                }
            });
        });
    }

    private final BroadcastReceiver mediaListLoadedBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mediaListLoaded();
        }
    };

    private final BroadcastReceiver mediaContentLoadedBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDebugPanel(false);
            // Playback starts here only when nothing is playing yet; a running item is not
            // interrupted by new content.
            if (isShowingContent && !isOnPause && mainMediaContent.getCurrentMediaItem() == null) {
                showNextMediaItem("mediaContentIsLoaded");
            }
        }
    };

    private final BroadcastReceiver settingsUpdatedBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A settings change re-evaluates the overlay schedule, brightness and logo; updateLogo
            // forces the logo config to be re-applied.
            updateStaticOverlayView();
            updateScreenBrightness();
            updateLogo();
        }
    };

    private final BroadcastReceiver forceLogoutErrorBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reset runs only while a token is present, so repeated logout broadcasts do not
            // reset the state again.
            if (app.geoScreenAPI().isAccessTokenAvailable()) {
                resetAppState();
            }
        }
    };

    private final BroadcastReceiver volumeChangedBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateVolume();
        }
    };

    /**
     * All logging helpers tag events with the MainActivity type; infoObj sends a JSON payload
     * through dispatch at info level.
     */
    private void trace(String text, String desc) {
        app.eventService().trace(Event.Type.MainActivity, text, desc);
    }

    private void info(String text, String desc) {
        app.eventService().info(Event.Type.MainActivity, text, desc);
    }

    private void infoObj(String text, JsonObject desc) {
        app.eventService().dispatch(Event.Level.Info, Event.Type.MainActivity, text, desc);
    }

    private void warn(String text, String desc) {
        app.eventService().warn(Event.Type.MainActivity, text, desc);
    }
}
