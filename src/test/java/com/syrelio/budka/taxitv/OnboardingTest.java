/*
 * Robolectric tests of the first-run screens shown before a token is entered. The first test
 * starts without permissions, clicks grant and walks the chain: the storage permission request,
 * then the overlay settings screen, then the unknown-sources screen, feeding each result back to
 * the activity by hand. nextSettingsScreen picks the settings intent out of the started-for-result
 * queue. The second test starts with permissions granted and checks that the Wi-Fi panel either
 * opens the system Wi-Fi settings or, when skipped, gives way to the access key panel.
 */
package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends AppRunBase {
    @Test
    public void grantWalksStoragePermissionThenSystemSettingsScreens() {
        // Robolectric keeps this across tests
        shadowOf(run.app.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity activity = run.start();
        // With nothing granted, the permissions panel is shown and the first checkbox is
        // unchecked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permissionsPanel).getVisibility());
        assertFalse(((CheckBox) activity.findViewById(R.id.permissionView1)).isChecked());
        assertEquals(activity.getString(R.string.permission_display_over),
                ((CheckBox) activity.findViewById(R.id.permissionView2)).getText().toString());

        ShadowActivity shadowActivity = shadowOf(activity);
        activity.findViewById(R.id.grantPermissionsButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        // Storage is the first permission requested, at index 0.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // storage granted: the chain goes on with the overlay screen, then the next ones as each returns
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric records the request but does not answer it, so the test delivers the granted
        // result itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent overlay = nextSettingsScreen(shadowActivity);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + activity.getPackageName(), overlay.getDataString());
        // Overlay permission is granted before the result returns, so the activity finds it
        // granted when it checks on return.
        ShadowSettings.setCanDrawOverlays(true);
        shadowActivity.receiveResult(overlay, android.app.Activity.RESULT_OK, null);
        // Idling lets the activity start the next screen in the chain.
        run.idle();
        Intent next = nextSettingsScreen(shadowActivity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.getAction());
    }

    /**
     * The settings screen among the activities started for a result; the storage permission
     * dialogs are left aside.
     */
    private static Intent nextSettingsScreen(ShadowActivity shadowActivity) {
        Intent screen = null;
        ShadowActivity.IntentForResult started;
        // Drains the whole queue and keeps the last intent that is not a permission dialog, so
        // null means no settings screen was started. The queue is empty afterwards.
        while ((started = shadowActivity.getNextStartedActivityForResult()) != null) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                screen = started.intent;
            }
        }
        return screen;
    }

    @Test
    public void wifiPanelOpensSettingsOrSkipsToToken() {
        run.grantPermissions();
        MainActivity activity = run.start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiInfoPanel).getVisibility());
        activity.findViewById(R.id.goToWiFiSettings).performClick();
        // Robolectric only records the started intent; the activity stays, so the skip button can
        // still be clicked.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.skipWiFiSettings).performClick();
        // Skipping hides the Wi-Fi panel and moves on to access key entry.
        assertEquals(View.GONE, activity.findViewById(R.id.wifiInfoPanel).getVisibility());
        assertTrue(activity.findViewById(R.id.enterAccessKeyPanel).getVisibility() == View.VISIBLE);
    }
}
