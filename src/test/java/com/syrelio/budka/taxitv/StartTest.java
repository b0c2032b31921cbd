/*
 * Checks which screen MainActivity shows at start. With no stored token it shows the token entry
 * view. After an earlier signed-in run it shows the content container. Once the server has been
 * gone longer than offlineMaxTime, it shows the offline view and an alert.
 */
package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRunBase {
    @Test
    public void opensOnTokenScreenWithoutToken() {
        MainActivity activity = run.start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enterAccessTokenView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contentContainer).getVisibility());
    }

    @Test
    public void opensOnMediaContentWithStoredToken() throws Exception {
        run.signedIn().finish();
        // A fresh activity is built here, so the content screen can only come from what the
        // finished signed-in run left in storage, not from state held by the first activity.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.enterAccessTokenView).getVisibility());
    }

    @Test
    public void showsOfflineViewPastOfflineLimit() throws Exception {
        run.server.putSetting("offlineMaxTime", new JsonPrimitive(15));
        MainActivity activity = run.signedIn();
        run.server.stop();
        // Advances the main looper's virtual clock by 25 s, more than the 15 put in
        // offlineMaxTime, so delayed offline checks run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // The alert can appear only after background work ends, so the views are checked after it
        // exists.
        run.waitUntil("offline alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineModeView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contentContainer).getVisibility());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
    }
}
