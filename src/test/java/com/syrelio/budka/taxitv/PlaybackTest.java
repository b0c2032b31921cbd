/*
 * Robolectric tests of media playback against the stub server's four-item list: 101 an image, 102
 * a video, 103 audio and 104 an HTML page. They cover play order and the placeholder for an empty
 * list, split playbacks with skip and date windows, the release of the audio player and the page
 * view when the next item comes, the reporting of unplayable audio, and a MediaContentView that
 * must not reuse a video prepared for another item. Time advances by idling the main looper, and
 * playUntil steps it one second at a time.
 */
package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.syrelio.budka.taxitv.interfaces.IMediaService;
import com.syrelio.budka.taxitv.models.MediaItem;
import com.syrelio.budka.taxitv.models.Playback;
import com.syrelio.budka.taxitv.utils.MD5;
import com.syrelio.budka.taxitv.views.GeoScreenHTMLView;
import com.syrelio.budka.taxitv.views.GeoScreenVideoView;
import com.syrelio.budka.taxitv.views.MediaContentView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppRunBase {
    @Before
    public void setUp() {
        // Geo streams are off so the main view plays the regular media list.
        run.server.putSetting("isSupportGeoStream", new JsonPrimitive(false));
    }

    @Test
    public void playsItemsInOrderAndPlaceholderWithoutMedia() throws Exception {
        MainActivity activity = run.signedIn();
        // playback starts with whichever item is downloaded first; the welcome image comes round
        run.waitUntil("all media ready", () -> run.app.mediaService().getNumberOfAvailableMediaItems() == 4);
        playUntil(101);
        // the image's 10 s interval passes: the video comes next
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(102, run.currentMediaId());

        // a media list that empties shows the placeholder
        run.app.mediaService().newMediaInfoIsLoaded(new ArrayList<>(), "[]");
        run.idle();
        ImageView image = activity.findViewById(R.id.mainMediaContentView).findViewById(R.id.mediaImage);
        // getCreatedFromResId confirms the drawable was made from the update background resource.
        assertEquals(R.drawable.geometria_background_update, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /**
     * Set in splitPlaybacksSkipsAndDateWindows before item() is called; item() reads it.
     */
    private String welcomeChecksum;

    /**
     * Builds an item whose order equals its id, with at most one extra field; for example, item(2,
     * 5, "is_skip", true) gives item 2 in playback 5, marked to be skipped.
     */
    private MediaItem item(int id, int playbackId, String extraKey, JsonPrimitive extraValue) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("date_update", 1);
        json.addProperty("order", id);
        json.addProperty("playback_id", playbackId);
        // the same file and checksum as the downloaded welcome image, so the item counts as ready
        json.addProperty("url", run.server.baseURL() + "files/welcome.png");
        json.addProperty("checksum", welcomeChecksum);
        if (extraKey != null) {
            json.add(extraKey, extraValue);
        }
        // Unlike video(), this passes the app's event service to the item.
        return new MediaItem(run.app.eventService(), json);
    }

    @Test
    public void splitPlaybacksSkipsAndDateWindows() throws Exception {
        MainActivity activity = run.signedIn();
        run.waitUntil("welcome image ready", () -> run.app.mediaService().getNumberOfAvailableMediaItems() == 4);
        welcomeChecksum = MD5.calculateMD5(new File("stubs/data/files/welcome.png"));
        List<MediaItem> items = new ArrayList<>();
        items.add(item(1, 5, null, null));
        items.add(item(2, 5, "is_skip", new JsonPrimitive(true)));
        // Item 3 ended in 2001, so it is outside its window; item 4 started in 2001 and has no
        // end, so it stays playable. With item 2 skipped, playback 5 is left with item 1.
        items.add(item(3, 6, "date_end", new JsonPrimitive("2001-01-01 00:00:00")));
        items.add(item(4, 6, "date_start", new JsonPrimitive("2001-01-01 00:00:00")));
        IMediaService mediaService = run.app.mediaService();
        mediaService.newMediaInfoIsLoaded(items,
                "[{\"id\":5,\"shuffle_time\":0,\"split_type\":[2]},{\"id\":6,\"shuffle_time\":0,\"split_type\":[3]}]");
        run.idle();

        assertTrue(mediaService.isSplitViewModeOn());
        assertNull(mediaService.getNextMediaItem(false, Playback.ViewType.FullScreen));
        // Three rounds show that each side keeps returning its only eligible item instead of
        // running out.
        for (int i = 0; i < 3; i++) {
            assertEquals(1, mediaService.getNextMediaItem(Playback.ViewType.SplitLeftSide).getId());
            assertEquals(4, mediaService.getNextMediaItem(Playback.ViewType.SplitRightSide).getId());
        }
        // the split is laid out with the left weight from the settings (0.75 by default)
        View left = activity.findViewById(R.id.leftMediaContentView);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(0.75f, ((LinearLayout.LayoutParams) left.getLayoutParams()).weight, 0.001f);
        // The main view takes the remaining 0.25, so the weights sum to 1.
        assertEquals(0.25f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.mainMediaContentView).getLayoutParams()).weight, 0.001f);
    }

    private void playUntil(int mediaId) {
        // Up to 120 one-second steps; the assert after the loop shows the id reached if the target
        // never came.
        for (int i = 0; i < 120 && run.currentMediaId() != mediaId; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(mediaId, run.currentMediaId());
    }

    @Test
    public void audioAndPagePlayersAreReleasedWhenTheNextItemComes() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Registered before sign-in, so it records every MediaPlayer shadow made from then on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = run.signedIn();
        run.waitUntil("all media ready", () -> run.app.mediaService().getNumberOfAvailableMediaItems() == 4);
        playUntil(103);
        // Taken right after 103 starts, so the newest player is the one playing the audio.
        ShadowMediaPlayer audio = players.get(players.size() - 1);
        playUntil(104);
        // END is the state of a released player.
        assertEquals(ShadowMediaPlayer.State.END, audio.getState());

        // The page view is taken while 104 plays; after 101 comes, one more second lets its
        // destroy run.
        GeoScreenHTMLView page = AppRun.findChild(activity.findViewById(R.id.mainMediaContentView), GeoScreenHTMLView.class);
        playUntil(101);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    @Test
    public void audioThatCannotBeOpenedIsReportedAndSkipped() throws Exception {
        // Registers an IOException for the audio file's local path before sign-in, so opening it
        // fails; the app is expected to send an event naming item 103 and go on to 104.
        ShadowMediaPlayer.addException(DataSource.toDataSource(run.app, Uri.parse(run.mediaFile("jingle.mp3").getPath())),
                new IOException("unplayable"));
        run.signedIn();
        run.waitUntil("all media ready", () -> run.app.mediaService().getNumberOfAvailableMediaItems() == 4);
        playUntil(104);
        run.waitUntil("audio error sent", () -> run.eventSent("showAudio::OnErrorListener #103"));
    }

    /**
     * A minimal item with only id, date_update and url, and no event service.
     */
    private MediaItem video(String file) {
        JsonObject json = new JsonObject();
        json.addProperty("id", 1);
        json.addProperty("date_update", 1);
        json.addProperty("url", run.server.baseURL() + "files/" + file);
        return new MediaItem(null, json);
    }

    @Test
    public void videoPreparedEarlierIsNotTakenForTheOnePreparedSince() {
        // A standalone view built on the application context, with no activity.
        MediaContentView view = new MediaContentView(run.app, null);
        MediaItem promo = video("promo.mp4");
        view.prepareNextVideo(promo, 1f);
        // Fires the prepared callback by hand so that promo counts as prepared.
        shadowOf(AppRun.findChild(view, GeoScreenVideoView.class)).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Preparing other.mp4 afterwards must replace that state, so showVideo(promo) has to load
        // promo's own path again.
        view.prepareNextVideo(video("other.mp4"), 1f);
        view.showVideo(promo, 1f, false);
        assertEquals(promo.getFullPath(), shadowOf(AppRun.findChild(view, GeoScreenVideoView.class)).getVideoURIString());
    }
}
