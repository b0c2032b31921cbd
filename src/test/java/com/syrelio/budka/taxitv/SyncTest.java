/*
 * Tests of syncing with the server and of downloading media files. count matches entries in the
 * server's request log exactly. API calls are logged as "METHOD path" and file fetches also carry
 * " Range: ..." when one was sent. The tests cover an unchanged media list, a resumed partial
 * download that also removes unknown files, a load with no callback, a corrupted file, and a
 * forced sync without a token.
 */
package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.syrelio.budka.taxitv.interfaces.ISyncService;
import com.syrelio.budka.taxitv.models.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppRunBase {
    private long count(String request) {
        // The server thread keeps appending to the synchronized list, and iterating over it is not
        // guarded, so the list is copied before it is streamed.
        return new ArrayList<>(run.server.requests).stream().filter(request::equals).count();
    }

    @Test
    public void unchangedMediaListIsKeptAndDeviceInfoSentOnce() throws Exception {
        run.server.putSetting("serverFrequencyRequest", new JsonPrimitive(1));
        run.server.putSetting("isSupportGeoStream", new JsonPrimitive(false));
        run.signedIn();
        int mediaSize = run.app.mediaService().getMediaSize();
        // Only events from the next sync remain, so the MediaServiceLoaded check below cannot
        // match one sent while signing in.
        run.server.events.clear();
        // the next regular sync runs 30 s later, past the 1 s frequency (measured on the wall clock)
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Waits until the settings endpoint has been hit again after sign-in, which shows a new
        // regular sync has run.
        run.waitUntil("second settings request", () -> count("POST /v1/setting") >= 3);
        // A count of 0 means the client reused its cached list. The server sends back only the
        // cache hash when the client's hash matches, so no media arrive.
        run.waitUntil("cached media list reported", () -> run.eventSent("MediaServiceLoaded", "\"loaded_media_count\":0"));
        assertEquals(mediaSize, run.app.mediaService().getMediaSize());
        // Two syncs have run, yet device info has been posted once in total.
        assertEquals(1, run.server.deviceInfos.size());
    }

    @Test
    public void partialDownloadResumesWithRangeAndOldFilesGo() throws Exception {
        File partial = run.mediaFile("welcome.png");
        partial.getParentFile().mkdirs();
        byte[] content = Files.readAllBytes(new File("stubs/data/files/welcome.png").toPath());
        try (FileOutputStream output = new FileOutputStream(partial)) {
            // Only the first 100 bytes are written, so resuming must ask for "bytes=100-". The
            // server then answers 206 with the remaining bytes.
            output.write(content, 0, 100);
        }
        // No media entry names this file, and the sync is expected to delete it from the media
        // folder.
        File stray = new File(partial.getParentFile(), "stray.mp4");
        assertTrue(stray.createNewFile());
        run.signedIn();
        run.waitUntil("welcome.png resumed", () -> count("GET /files/welcome.png Range: bytes=100-") == 1);
        // loaded only when the whole file passes its MD5 check
        run.waitUntil("welcome.png loaded", () -> run.eventSent("Content loaded [101]"));
        run.waitUntil("stray file removed", () -> !stray.exists());
    }

    @Test
    public void downloadWithoutCallbackCompletes() throws Exception {
        run.start();
        File welcome = run.mediaFile("welcome.png");
        // A null callback is passed, and completion is checked by file length alone.
        run.app.contentLoader().load(new MediaItem(null, JsonParser.parseString("{\"id\":1,\"date_update\":1,\"url\":\""
                + run.server.baseURL() + "files/welcome.png\"}").getAsJsonObject()), null);
        run.waitUntil("welcome.png loaded", () -> welcome.length() == new File("stubs/data/files/welcome.png").length());
        // the loader ends by posting to the main thread
        Thread.sleep(300);
        // Runs what the loader posted to the main thread, so a failure there caused by the missing
        // callback breaks this test.
        run.idle();
    }

    @Test
    public void fileWithWrongChecksumIsDeleted() throws Exception {
        File wrong = run.mediaFile("welcome.png");
        wrong.getParentFile().mkdirs();
        byte[] content = Files.readAllBytes(new File("stubs/data/files/welcome.png").toPath());
        // Flipping the lowest bit of the last byte keeps the length but changes the MD5, so only
        // the checksum can catch it.
        content[content.length - 1] ^= 1;
        Files.write(wrong.toPath(), content);
        run.grantPermissions().start();
        run.signIn(run.server.knownToken());
        run.waitUntil("checksum warning", () -> run.eventSent("Content checksum doesn't match #101"));
        // the file had the full length, so it was checked without a download, and then deleted
        assertFalse(count("GET /files/welcome.png") > 0);
        // Passes if the file is gone or no longer holds the corrupted bytes.
        assertFalse(wrong.exists() && Arrays.equals(content, Files.readAllBytes(wrong.toPath())));
    }

    @Test
    public void syncWithoutTokenDoesNothing() throws Exception {
        run.start();
        run.app.syncService().sync(ISyncService.SyncType.Force);
        // Gives background work time to run, then runs what it posted to the main looper before
        // the request log is read.
        Thread.sleep(300);
        run.idle();
        // stored events go out without a token; nothing else does
        assertEquals(Collections.emptyList(), run.server.requests.stream()
                .filter(request -> !request.equals("POST /v1/event/create")).collect(Collectors.toList()));
    }
}
