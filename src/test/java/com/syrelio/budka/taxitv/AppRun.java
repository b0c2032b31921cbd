package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.app.GeoScreenAPI;
import com.syrelio.budka.taxitv.models.MediaItem;
import com.syrelio.budka.taxitv.stubs.ApiServerStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the API server stand-in, the app started from the manifest and pointed at it, and
 * a main looper that runs until a condition holds.
 */
class AppRun {
    /**
     * Where the su stand-in in stubs/bin records the commands it is given.
     */
    static final File SuLog = new File("target/su-commands.log");

    final ApiServerStub server;
    final GeoScreenApp app;
    MainActivity activity;
    private ActivityController<MainActivity> controller;

    AppRun() throws Exception {
        SuLog.delete();
        server = new ApiServerStub();
        System.setProperty(GeoScreenAPI.APIURLProperty, server.baseURL());
        app = (GeoScreenApp) RuntimeEnvironment.getApplication();
        // Robolectric decodes no media: the stand-in's audio and video play as 10 s of nothing
        for (String file : new String[]{"promo.mp4", "jingle.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(mediaFile(file).getPath())),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
    }

    /**
     * Where the app keeps the stand-in's media file of this name.
     */
    File mediaFile(String name) {
        JsonObject json = new JsonObject();
        json.addProperty("id", 1);
        json.addProperty("date_update", 1);
        json.addProperty("url", server.baseURL() + "files/" + name);
        return new File(new MediaItem(null, json).getFullPath());
    }

    /**
     * Grants what the permission panel asks for, so the token screen moves on to Wi-Fi or the
     * token.
     */
    AppRun grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Settings.System.canWrite(app);
        return this;
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Destroys the activity without finishing it, as the system does, and starts a new one.
     */
    MainActivity recreate() {
        activity = controller.recreate().get();
        idle();
        return activity;
    }

    void signIn(String token) {
        EditText editText = activity.findViewById(R.id.editText);
        editText.setText(token);
        activity.findViewById(R.id.startButton).performClick();
    }

    /**
     * Signs in with the stand-in's token and waits until the first media item plays.
     */
    MainActivity signedIn() throws InterruptedException {
        grantPermissions();
        start();
        signIn(server.knownToken());
        waitUntil("media playing", () -> currentMediaId() != 0);
        return activity;
    }

    /**
     * The media id that the debug panel shows for the main view, 0 when none.
     */
    int currentMediaId() {
        String text = ((TextView) activity.findViewById(R.id.currentMediaId)).getText().toString();
        String digits = text.replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Whether the stand-in has received an event whose title starts with titleStart and whose
     * description holds each of the parts.
     */
    boolean eventSent(String titleStart, String... descriptionParts) {
        return new ArrayList<>(server.events).stream().anyMatch(e -> e.get("title").getAsString().startsWith(titleStart)
                && Arrays.stream(descriptionParts).allMatch(e.get("description").getAsString()::contains));
    }

    /**
     * The first view of this type in the tree under view, itself included.
     */
    static <T extends View> T findChild(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findChild(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    List<String> suCommands() throws IOException {
        return SuLog.exists() ? Files.readAllLines(SuLog.toPath()) : new ArrayList<>();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Ends the activity, so that work still under way from this test reaches no screen of the
     * next one.
     */
    void stop() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
        System.clearProperty(GeoScreenAPI.APIURLProperty);
    }
}
