/*
 * Robolectric tests of the main screen after sign-in. They cover the debug panel's Wi-Fi line, its
 * corner tap gesture and token reset, the info alert opened by two quick Alt presses and its
 * kiosk-mode exit, the brightness, logo and static overlay settings, and muting that depends on
 * whether the media hold audio. Settings are put on the stub server before sign-in so the app
 * receives them when it syncs.
 */
package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.models.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends AppRunBase {
    /**
     * The coordinates are fractions of the view's size, so (0.1, 0.1) lands near the top-left
     * corner whatever the layout size. Only a down event is sent, and it is recycled because
     * obtain takes it from a pool.
     */
    private static void tap(View view, float xFraction, float yFraction) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                view.getWidth() * xFraction, view.getHeight() * yFraction, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void debugPanelWifiLineIsEmptyWithoutWifiConnection() throws Exception {
        MainActivity activity = run.signedIn();
        // No Wi-Fi connection is set up in this test, so the line stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.debugPanel).findViewById(R.id.wifiInfoTextView)).getText().toString());
    }

    @Test
    public void cornerGestureShowsDebugPanelAndResetTokenReturnsToTokenScreen() throws Exception {
        MainActivity activity = run.signedIn();
        View rootPanel = activity.findViewById(R.id.rootPanel);
        View debugPanel = activity.findViewById(R.id.debugPanel);
        // The sequence is top-left twice, top-right, then bottom-right; the panel stays hidden
        // after the first three taps and shows only after the fourth.
        tap(rootPanel, 0.1f, 0.1f);
        tap(rootPanel, 0.1f, 0.1f);
        tap(rootPanel, 0.9f, 0.1f);
        assertEquals(View.GONE, debugPanel.getVisibility());
        tap(rootPanel, 0.9f, 0.9f);
        assertEquals(View.VISIBLE, debugPanel.getVisibility());
        // The version name followed by the version code in brackets.
        assertEquals("Version: 1.16.2 (99)", ((TextView) activity.findViewById(R.id.appVersionTextView)).getText().toString());
        assertEquals("Access token: " + run.server.knownToken(),
                ((TextView) activity.findViewById(R.id.currentAccessToken)).getText().toString());

        activity.findViewById(R.id.hideDebugPanel).performClick();
        assertEquals(View.GONE, debugPanel.getVisibility());

        activity.findViewById(R.id.resetTokenButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming clears the stored token and brings back the token entry view.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enterAccessTokenView).getVisibility());
        assertEquals("", run.app.dataStorage().getAccessToken());
    }

    @Test
    public void twoAltPressesShowInfoAlertThatStopsKioskMode() throws Exception {
        MainActivity activity = run.signedIn();
        assertTrue(run.app.isKioskModeOn());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_RIGHT));
        // The two presses are only a few milliseconds apart, so they count as one double press.
        Thread.sleep(5);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_RIGHT));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        assertTrue(message, message.startsWith("Version: 1.16.2\nAccess token: " + run.server.knownToken() + "\n"));
        assertTrue(message, message.endsWith("\nKiosk mode: On"));
        // Sixteen lines, from the version at the top to the kiosk state at the bottom.
        assertEquals(16, message.split("\n").length);

        // The neutral button turns kiosk mode off.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        run.idle();
        assertFalse(run.app.isKioskModeOn());
    }

    @Test
    public void settingsApplyBrightnessLogoAndStaticOverlay() throws Exception {
        // A default of 0.5 becomes 127 on the 0 to 255 system scale (0.5 × 255 = 127.5, cut to
        // 127), and the window gets 127 / 255.
        run.server.putSetting("screenBrightness", JsonParser.parseString("{\"default\":0.5}"));
        run.server.putSetting("logoConfig", JsonParser.parseString(
                "{\"imageURL\":\"" + run.server.baseURL() + "files/welcome.png\",\"x\":80,\"y\":5,\"w\":15}"));
        // Seven entries, each one all-day window.
        String allDay = "[{\"f\":\"0:00\",\"t\":\"23:59\"}]";
        run.server.putSetting("staticOverlaySchedule", JsonParser.parseString(
                "[" + String.join(",", allDay, allDay, allDay, allDay, allDay, allDay, allDay) + "]"));
        MainActivity activity = run.signedIn();

        assertEquals(127, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(127 / 255.0f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // the logo stays hidden while the jingle or a page's progress image is on: wait for an image or video
        View logo = activity.findViewById(R.id.logoView);
        run.waitUntil("logo shown", () -> {
            // Each poll also advances the looper by a second so that playback can move on to an
            // image or video.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return logo.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.staticOverlayView).getVisibility());
    }

    @Test
    public void mutedSettingMutesOnlyWithoutAudioMedia() throws Exception {
        run.server.putSetting("taxiIsMuted", new JsonPrimitive(true));
        run.server.putSetting("isSupportGeoStream", new JsonPrimitive(false));
        run.signedIn();
        // the media hold the jingle: the video or audio shown keeps the sound on
        run.waitUntil("all media ready", () -> run.app.mediaService().getNumberOfAvailableMediaItems() == 4);
        // Advances up to 60 s until the video or the audio item is on.
        for (int i = 0; i < 60 && run.currentMediaId() != 102 && run.currentMediaId() != 103; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        AudioManager audioManager = (AudioManager) run.app.getSystemService(Context.AUDIO_SERVICE);
        // taxiIsMuted is set, but the music stream stays unmuted because the media include audio.
        assertFalse(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));

        // a media list without audio, then the settings' "volumeChanged": muted
        JsonObject image = new JsonObject();
        image.addProperty("id", 101);
        image.addProperty("date_update", 1);
        image.addProperty("url", run.server.baseURL() + "files/welcome.png");
        // Replaces the list with image 101 alone, built without an event service.
        run.app.mediaService().newMediaInfoIsLoaded(Collections.singletonList(new MediaItem(null, image)), "[]");
        // Reapplying the current settings runs the volume handling again, and with no audio left
        // it now mutes the stream.
        run.app.appSettingsUpdated(run.app.appSettings());
        run.idle();
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
