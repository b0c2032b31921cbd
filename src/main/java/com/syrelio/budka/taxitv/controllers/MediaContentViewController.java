/*
 * Runs one slot of the media screen: it asks app.mediaService() for the next item, shows it on a
 * MediaContentView as audio, video, image or HTML, and reports impression start and end back to
 * that service. Two handlers hold the shared timing state: mediaTimeoutHandler for one pending
 * preparation or playing timeout, and showNextMediaItemHandler for one pending delayed advance.
 * Advancing is handed to the outside through Listener.onShowNextMediaItem, which is expected to
 * call showMedia() again. HTML items talk back through GeoScreenJSListener callbacks, including
 * HTTP calls made with OkHttp, whose results are posted back to the main thread. After an item has
 * been shown or has started, the following item is peeked and preloaded if it is a video or HTML.
 */
package com.syrelio.budka.taxitv.controllers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.models.AppSettings;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.MediaItem;
import com.syrelio.budka.taxitv.models.Playback;
import com.syrelio.budka.taxitv.utils.CallWithTimeout;
import com.syrelio.budka.taxitv.utils.Utils;
import com.syrelio.budka.taxitv.views.GeoScreenJSInterface;
import com.syrelio.budka.taxitv.views.GeoScreenJSListener;
import com.syrelio.budka.taxitv.views.MediaContentView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MediaContentViewController {
    /**
     * Callbacks to the owner of this controller. onShowNextMediaItem receives a reason tag such as
     * "video_onCompletion" or "image_onCompletion_delay_5000". onUpdateLogoVisibility fires
     * whenever the view reports that its default image was shown or hidden.
     */
    public interface Listener {
        void onShowNextMediaItem(String reason);
        void onUpdateLogoVisibility();
    }

    /**
     * Id of the image currently on screen whose impression end has not yet been tracked; 0 means
     * none. The delayed advance ends that impression as successful and resets the field to 0.
     */
    private int lastImageMediaId = 0;
    /**
     * One-shot flag: showMedia(MediaItem) reads it and clears it, so it affects only the next
     * shown item, and only if that item is a video.
     */
    private boolean shouldApplyRandomSeekForNextMedia = false;
    private Playback.ViewType viewType = Playback.ViewType.FullScreen;
    /**
     * Set and cleared by the view's default-image callbacks, and reset to false on every
     * showMedia() call.
     */
    private boolean isDefaultImageVisible = false;

    /**
     * Holds at most one pending timeout, because startMediaTimeoutHandler cancels any earlier one
     * first; null means no timeout is pending.
     */
    @Nullable private Handler mediaTimeoutHandler;
    @Nullable private MediaItem currentMediaItem;
    @Nullable private Listener listener;
    /**
     * Wall-clock time in ms at which each media id was last shown. Entries are only added or
     * overwritten, and they are read only for HTML items in shouldAddDelayBeforeMedia.
     */
    private final Map<Integer, Long> mediaShownTimestamp = new HashMap<>();
    private static final int MIN_INTERVAL_SEC_BETWEEN_SAME_HTML_MEDIA = 2;

    /**
     * OkHttp delivers callbacks on its own threads, so HTTP results are posted through this
     * handler to reach the view on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IGeoScreenApp app;
    private final MediaContentView view;

    public MediaContentViewController(IGeoScreenApp app, MediaContentView view) {
        this.app = app;
        this.view = view;
        // The view's content listener is installed here, so audio, video and default-image
        // callbacks reach this controller from the start.
        this.view.setListener(createMediaContentViewListener());
    }

    public void setViewType(Playback.ViewType newViewType, boolean hideInFullScreen) {
        this.viewType = newViewType;
        // The view stays visible when hideInFullScreen is true or the type is FullScreen; in every
        // other case it is removed from layout with GONE.
        view.setVisibility(hideInFullScreen || newViewType == Playback.ViewType.FullScreen ? View.VISIBLE : View.GONE);
        // A width of 0 with a weight lets the parent LinearLayout split the horizontal space by
        // weight between the sides.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, getViewWidthWeight(newViewType)));
    }

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    public void setShouldApplyRandomSeekForNextMedia(boolean shouldApplyRandomSeekForNextMedia) {
        this.shouldApplyRandomSeekForNextMedia = shouldApplyRandomSeekForNextMedia;
    }

    @Nullable
    public MediaItem getCurrentMediaItem() {
        return currentMediaItem;
    }

    public int getCurrentVideoPosition() {
        return view.getCurrentVideoPosition();
    }

    public Playback.ViewType getViewType() {
        return viewType;
    }

    public boolean isDefaultImageVisible() {
        return isDefaultImageVisible;
    }

    /**
     * Starts the next item. It clears the image tracking and default-image state and cancels both
     * pending handlers, so no older timeout or delayed advance can fire over the new item. It
     * returns true when the item was only scheduled behind the HTML repeat delay, even though
     * nothing is on screen yet.
     */
    public boolean showMedia() {
        lastImageMediaId = 0;
        isDefaultImageVisible = false;
        stopMediaTimeoutHandler();
        stopShowNextMediaItemHandler();
        updateViewStyle();
        // This overload takes only the view type, unlike the peek in prepareViewForNextMedia,
        // which passes false as well.
        MediaItem nextMediaItem = app.mediaService().getNextMediaItem(getViewType());
        if (shouldAddDelayBeforeMedia(nextMediaItem)) {
            showMediaItemWithDelay(nextMediaItem);
            return true;
        }
        return showMedia(nextMediaItem);
    }

    /**
     * Only HTML items that already have a recorded show time can be delayed; a null item, any
     * other type, or an HTML item never shown before returns false.
     */
    private boolean shouldAddDelayBeforeMedia(@Nullable MediaItem mediaItem) {
        if (mediaItem == null || mediaItem.getType() != MediaItem.Type.HTML) {
            return false;
        }
        Long timestamp = mediaShownTimestamp.get(mediaItem.getId());
        if (timestamp == null) {
            return false;
        }
        long millisecondsFromLastShowMedia = System.currentTimeMillis() - timestamp;
        // An HTML item shown again within 2 s of its last show is delayed instead. For example, if
        // it was shown at t and is requested at t+1500 ms, showMediaItemWithDelay holds it back
        // for SAME_HTML_MEDIA_DELAY_MS (10 s), not for the 2 s gap.
        return millisecondsFromLastShowMedia < MIN_INTERVAL_SEC_BETWEEN_SAME_HTML_MEDIA * 1000;
    }

    /**
     * Shows the given item and returns whether one of the four known types was shown. A null item
     * shows the no-media image and advances after 10 s; an unknown type does the same with a
     * different reason. The type checks run in order (audio, video, image, HTML), so an item that
     * reports more than one type is handled by the first match.
     */
    private boolean showMedia(final MediaItem currentMediaItem) {
        this.currentMediaItem = currentMediaItem;
        boolean shown = false;
        if (currentMediaItem == null) {
            showNoMediaImage("noMediaToShow", 10000, true);
            return false;
        }

        // The flag is copied and cleared before dispatch, so a failure while showing does not
        // carry the random seek over to a later item.
        boolean shouldApplyRandomSeek = shouldApplyRandomSeekForNextMedia;
        shouldApplyRandomSeekForNextMedia = false;

        if (currentMediaItem.isAudio()){
            showAudio(currentMediaItem);
            shown = true;
        } else if (currentMediaItem.isVideo()){
            showVideo(currentMediaItem, shouldApplyRandomSeek);
            shown = true;
        } else if (currentMediaItem.isImage()){
            showImage(currentMediaItem);
            shown = true;
        } else if (currentMediaItem.isHTML()){
            showHTML(currentMediaItem);
            shown = true;
        } else {
            showNoMediaImage("notSupportedMedia", 10000, true);
        }
        // The show time is recorded only when the item was handled, which feeds the 2 s HTML
        // repeat check on the next showMedia() call.
        if (shown) {
            mediaShownTimestamp.put(currentMediaItem.getId(), System.currentTimeMillis());
        }
        // Audio and image items preload the following item right away. Video waits until
        // onVideoPrepared and HTML until onMediaStart, so the preload does not compete with their
        // own loading.
        if (shown && !currentMediaItem.isVideo() && !currentMediaItem.isHTML()) {
            prepareViewForNextMedia();
        }
        return shown;
    }

    /**
     * Clears the current item and cancels both handlers before the view clears itself, so no
     * pending callback can advance or report a timeout on hidden content.
     */
    public void hideContent() {
        currentMediaItem = null;
        stopShowNextMediaItemHandler();
        stopMediaTimeoutHandler();
        view.hideContent();
    }

    /**
     * The view style is refreshed after hideContent so the no-HDMI image is drawn in the current
     * GeoStream or Geometria style.
     */
    public void showHDMINotDetected() {
        stopShowNextMediaItemHandler();
        trace("showHDMINotDetected", null, 0);

        hideContent();

        updateViewStyle();
        view.showNoHDMIImage();
    }

    /**
     * Replaces any pending delayed advance with a new one. When it fires, a pending image
     * impression is ended as successful, and the listener gets the reason with the delay appended,
     * e.g. "video_onError" with 1000 becomes "video_onError_delay_1000". new Handler() binds to
     * the calling thread's Looper, so this has to run on a thread that has one.
     */
    public void showNextMediaItemWithDelay(String reason, int delayInMs) {
        stopShowNextMediaItemHandler();
        trace("showNextMediaItemWithDelay [" + delayInMs + "]", null, 0);
        showNextMediaItemHandler = new Handler();
        showNextMediaItemHandler.postDelayed(() -> {
            if (lastImageMediaId != 0) {
                app.mediaService().trackImpressionEnd(lastImageMediaId, true);
                lastImageMediaId = 0;
            }
            showNextMediaItem(reason + "_delay_" + delayInMs);
        }, delayInMs);

    }

    /**
     * Chooses the view's visual style from the app setting every time content starts or the
     * no-HDMI image is shown.
     */
    private void updateViewStyle() {
        view.setStyle(app.appSettings().isSupportGeoStream() ?
                MediaContentView.Style.GeoStream :
                MediaContentView.Style.Geometria
        );
    }

    /**
     * Bridges player events from the view to impression tracking and advancing. Errors end the
     * impression as failed and advance after 1 s; completions end it as successful and advance at
     * once. Video callbacks also cancel the pending timeout so it cannot fire after the video has
     * ended.
     */
    private MediaContentView.ContentListener createMediaContentViewListener() {
        return new MediaContentView.ContentListener() {
            @Override
            public void onAudioError(MediaPlayer mp, int what, int extra, @NonNull MediaItem mediaItem) {
                warn("showAudio::OnErrorListener #" + mediaItem.getId(), "What: " + what + "; Extra: " + extra, mediaItem.getId());
                app.mediaService().trackImpressionEnd(mediaItem.getId(), false);
                showNextMediaItemWithDelay("audio_onError", 1000);
            }

            @Override
            public void onAudioCompletion(MediaPlayer mp, @NonNull MediaItem mediaItem) {
                trace("showAudio::OnCompletionListener #" + mediaItem.getId(), null, mediaItem.getId());
                app.mediaService().trackImpressionEnd(mediaItem.getId(), true);
                showNextMediaItem("audio_onCompletion");
            }

            @Override
            public void onAudioPrepared(MediaPlayer mp, @NonNull MediaItem mediaItem) {
                trace("showAudio::onPrepared #" + mediaItem.getId(), null, mediaItem.getId());
                // For audio the impression starts only once the player is prepared, using the
                // player's duration; showAudio itself starts no timeout.
                app.mediaService().trackImpressionStart(mediaItem.getId(), mp.getDuration(), true);
            }

            @Override
            public void onVideoError(MediaPlayer mp, int what, int extra, @NonNull MediaItem mediaItem) {
                warn("ShowVideo::OnErrorListener #" + mediaItem.getId(), "What: " + what + "; Extra: " + extra, mediaItem.getId());
                stopMediaTimeoutHandler();
                app.mediaService().trackImpressionEnd(mediaItem.getId(), false);
                showNextMediaItemWithDelay("video_onError", 1000);
            }

            @Override
            public void onVideoCompletion(MediaPlayer mp, @NonNull MediaItem mediaItem) {
                trace("ShowVideo::OnCompletionListener #" + mediaItem.getId(), null, mediaItem.getId());
                stopMediaTimeoutHandler();
                app.mediaService().trackImpressionEnd(mediaItem.getId(), true);
                showNextMediaItem("video_onCompletion");
            }

            @Override
            public void onVideoPrepared(int duration, @NonNull MediaItem mediaItem) {
                trace("onVideoPrepared #" + mediaItem.getId() + " [" + duration + " ms]", "", mediaItem.getId());
                // Cancels the preparation timeout started in showVideo before the playing timeout
                // replaces it.
                stopMediaTimeoutHandler();

                app.mediaService().trackImpressionStart(mediaItem.getId(), duration,true);

                // The playing timeout is the duration plus the larger of 130% of it or 5 s. For
                // example, 10000 ms gives 10000 + max(13000, 5000) = 23000 ms, and 2000 ms gives
                // 2000 + 5000 = 7000 ms.
                int playingTimeoutInMs = 0;
                if (duration > 0) {
                    playingTimeoutInMs = duration + Math.max((int)(duration * 1.3f), 5000);
                }

                // A duration of 0 or less falls back to the default timeout setting in seconds; a
                // value of 1 s or less there is raised again to 60 s by startMediaTimeoutHandler.
                if (playingTimeoutInMs == 0) {
                    warn("Cannot get duration for video #" + mediaItem.getId(), "Video duration: " + duration + " for: " + mediaItem, mediaItem.getId());
                    playingTimeoutInMs = app.appSettings().getDefaultOnVideoPlayingTimeout() * 1000;
                }

                startVideoPlayingTimeout(playingTimeoutInMs, mediaItem.getId());
                // The next item is preloaded only after this video is prepared, so both players
                // are not loading at once.
                prepareViewForNextMedia();
            }

            @Override
            public void onBackgroundVideoPrepared(MediaPlayer mp, @NonNull MediaItem mediaItem) {
                trace("BackgroundVideoView prepared #" + mediaItem.getId(), "Video duration: " + mp.getDuration(), mediaItem.getId());
            }

            @Override
            public void onShowDefaultImage() {
                // Both default-image callbacks update the flag before notifying, so the listener
                // reads the new state through isDefaultImageVisible().
                isDefaultImageVisible = true;
                if (listener != null) {
                    listener.onUpdateLogoVisibility();
                }
            }

            @Override
            public void onHideDefaultImage() {
                isDefaultImageVisible = false;
                if (listener != null) {
                    listener.onUpdateLogoVisibility();
                }
            }
        };
    }

    /**
     * The left weight setting is capped at 1.0 and the right side gets the rest of 1.0. For
     * example, 0.6 gives left 0.6 and right 0.4, while 1.5 is capped so left gets 1.0 and right 0.
     * FullScreen and any other type get 1.0.
     */
    private float getViewWidthWeight(@NonNull Playback.ViewType viewType)
    {
        float MAX_LEFT_SIDE_WEIGHT = 1.0f;
        float leftSideWeight = Math.min(app.appSettings().getSplitViewLeftSideWeight(), MAX_LEFT_SIDE_WEIGHT);

        switch (viewType) {
            case SplitLeftSide: return leftSideWeight;
            case SplitRightSide: return MAX_LEFT_SIDE_WEIGHT - leftSideWeight;
            default: return 1.0f;
        }
    }

    private void prepareViewForNextMedia() {
        prepareViewForNextMedia(false);
    }

    /**
     * Peeks the next item and preloads it if it is a video, or, unless skipHTML is set, if it is
     * HTML into a background web view. Other types and a null item need no preload.
     */
    private void prepareViewForNextMedia(boolean skipHTML) {
        MediaItem nextMediaItem = app.mediaService().getNextMediaItem(false, viewType);
        if (nextMediaItem != null && nextMediaItem.isVideo()){
            prepareNextVideo(nextMediaItem);
        } else if(!skipHTML && nextMediaItem != null && nextMediaItem.isHTML()){
            prepareNextHTML(nextMediaItem);
        }
    }

    /**
     * Asks the service to skip the failed HTML item. Only when it agrees is the item after it
     * peeked, with HTML excluded, so one failed background load does not start another background
     * HTML load.
     */
    private void failedToPrepareHTMLMedia(int mediaId) {
        if (app.mediaService().skipNextMedia(viewType, mediaId)) {
            prepareViewForNextMedia(true);
        }
    }

    /**
     * Without a listener, requests to advance are silently dropped.
     */
    private void showNextMediaItem(String reason) {
        if (listener != null) {
            listener.onShowNextMediaItem(reason);
        }
    }

    /**
     * Nulling the field after removing the callbacks lets the null check mean "nothing pending"
     * everywhere else.
     */
    private void stopMediaTimeoutHandler() {
        if (mediaTimeoutHandler != null) {
            mediaTimeoutHandler.removeCallbacksAndMessages(null);
            mediaTimeoutHandler = null;
        }
    }

    /**
     * Shared by both delayed paths, so cancelling here stops either a plain advance or a pending
     * HTML repeat.
     */
    private void stopShowNextMediaItemHandler() {
        if (showNextMediaItemHandler != null) {
            showNextMediaItemHandler.removeCallbacksAndMessages(null);
            showNextMediaItemHandler = null;
        }
    }

    private void showAudio(@NonNull MediaItem mediaItem) {
        trace("showAudio #" + mediaItem.getId(), mediaItem.toString(), mediaItem.getId());
        updateSystemVolume();
        view.showAudio(mediaItem, getVolume());
    }

    /**
     * Output is muted only when the mute setting is on and the service reports no audio media. For
     * example, with mute on and an audio item in the playlist, the volume stays at 1.
     */
    private boolean isMuted() {
        return app.appSettings().isMuted() && !app.mediaService().hasAudioMedia();
    }

    private float getVolume() {
        return isMuted() ? 0.f : 1.f;
    }

    /**
     * Failures while getting or changing the system audio state are only logged, so showing media
     * goes on.
     */
    private void updateSystemVolume() {
        try {
            AudioManager audioManager = (AudioManager)app.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            Utils.updateAudioMuteState(audioManager, isMuted());
        } catch (Throwable e) {
            warn("Exception at updateSystemVolume", Utils.getStackTrace(e), 0);
        }
    }

    /**
     * The preparation timeout from settings (seconds to ms) is started before the view begins
     * loading, so a video that never prepares still advances.
     */
    private void showVideo(@NonNull MediaItem mediaItem, boolean applyRandomSeek) {
        trace("showVideo #" + mediaItem.getId(), mediaItem.toString(), mediaItem.getId());
        startVideoPreparationTimeout(app.appSettings().getOnPrepareVideoTimeout() * 1000, mediaItem.getId());
        updateSystemVolume();
        view.showVideo(mediaItem, getVolume(), applyRandomSeek);
    }

    private void prepareNextVideo(@NonNull MediaItem mediaItem) {
        view.prepareNextVideo(mediaItem, getVolume());
    }

    private void prepareNextHTML(@NonNull MediaItem mediaItem) {
        AppSettings appSettings = app.appSettings();
        view.prepareNextHTML(mediaItem, createGeoScreenJSInterface(mediaItem),
            appSettings.isHTMLWebStorageOn(),
            appSettings.isForceSSLCheck(),
            appSettings.clickableWebView()
        );
    }

    /**
     * Playing timeouts pass false, so on firing they end the impression as failed.
     */
    private void startVideoPlayingTimeout(int playingTimeoutInMs, int mediaId) {
        startMediaTimeoutHandler("video_onPlayingTimeout", playingTimeoutInMs,
                "Video #%1$s is not finished normally",
                "Playing timeout [%1$s] is triggered for: %2$s", mediaId, false
        );
    }

    /**
     * Preparation timeouts pass true because no impression has started yet; on firing they track a
     * failed impression start with duration -1.
     */
    private void startVideoPreparationTimeout(int preparationTimeoutInMs, int mediaId) {
        startMediaTimeoutHandler("video_onPreparationTimeout", preparationTimeoutInMs,
                "Video #%1$s is not prepared to play",
                "Preparation timeout [%1$s] is triggered for: %2$s", mediaId, true
        );
    }

    private void startHTMLPlayingTimeout(@NonNull MediaItem mediaItem) {
        /*
            show interval + 30%
         */
        int aliveTimeoutInMs = mediaItem.getShowIntervalInSec() * 1300; // 1000 + 30%
        // For example, a 15 s show interval gives 19500 ms; an interval of 0 gives 0, which
        // startMediaTimeoutHandler raises to 60 s.
        startMediaTimeoutHandler("html_onPlayingTimeout", aliveTimeoutInMs,
            "HTML #%1$s is not finished normally",
            "Playing timeout [%1$s] is triggered for: %2$s", mediaItem.getId(), false
        );
    }

    /**
     * Keeps a single media timeout: any earlier one is cancelled, and values of 1000 ms or less
     * become 60000 ms (500 becomes 60000, 1001 stays). On firing it logs, tracks the impression as
     * failed for the captured mediaId, and shows the no-media image without clearing the view,
     * advancing after 1 s.
     */
    private void startMediaTimeoutHandler(String reason, int timeoutInMs, String failureMessage, String failureDetails, int mediaId, boolean videoTimeout) {
        stopMediaTimeoutHandler();
        if (timeoutInMs <= 1000) { // default timeout
            timeoutInMs = 60 * 1000;
        }

        final int finalPlayingTimeoutInMs = timeoutInMs;

        mediaTimeoutHandler = new Handler();
        mediaTimeoutHandler.postDelayed(() -> {
            // The log text uses the current item at firing time, which can differ from the mediaId
            // captured when the timeout was started.
            warn(String.format(failureMessage, currentMediaItem != null ? String.valueOf(currentMediaItem.getId()) : "?"),
                    String.format(failureDetails, finalPlayingTimeoutInMs, currentMediaItem != null ? currentMediaItem.toString() : "?"),
                    mediaId
            );

            if (videoTimeout) {
                app.mediaService().trackImpressionStart(mediaId, -1L, false);
            } else {
                app.mediaService().trackImpressionEnd(mediaId, false);
            }

            showNoMediaImage(reason, 1000, false);
        }, timeoutInMs);
    }

    /**
     * The show interval drives both the delayed advance and the impression duration.
     * lastImageMediaId is set only after view.showImage returns, so an image that throws leaves no
     * impression end pending; instead a failed impression start is tracked and the no-media image
     * advances after 5 s.
     */
    private void showImage(@NonNull MediaItem mediaItem) {
        trace("showImage #" + mediaItem.getId(), mediaItem.toString(), mediaItem.getId());

        try {
            view.showImage(mediaItem);
            lastImageMediaId = mediaItem.getId();

            int intervalInMs = mediaItem.getShowIntervalInSec() * 1000;
            // This runs after lastImageMediaId is set, so the delayed callback ends this image's
            // impression; an interval of 0 advances on the next pass of the looper.
            showNextMediaItemWithDelay("image_onCompletion", intervalInMs);
            app.mediaService().trackImpressionStart(mediaItem.getId(), intervalInMs, true);
        } catch (Throwable e) {
            warn("showImage #" + mediaItem.getId() + " exception", Utils.getStackTrace(e), mediaItem.getId());
            app.mediaService().trackImpressionStart(mediaItem.getId(), -1L, false);
            showNoMediaImage("image_onError", 5000, false);
        }
    }

    /**
     * If the preloaded background HTML view is past the alive timeout, it is dropped and
     * showMedia() starts over with another item. When showHTML returns, the outer showMedia still
     * records a show time for this skipped item. A false result from view.showHTML means the page
     * is not ready, and starting waits for onMediaReady.
     */
    private void showHTML(@NonNull MediaItem mediaItem) {
        trace("showHTML #" + mediaItem.getId(), mediaItem.toString(), mediaItem.getId());
        final AppSettings appSettings = app.appSettings();
        if (view.isBackgroundHTMLViewInvalid(appSettings.getHTMLAliveTimeout())) {
            warn("html #" + mediaItem.getId() + " backgroundHTML is invalid - skipping media; viewType = " + viewType + "]", mediaItem.toString(), mediaItem.getId());
            view.removeBackgroundHTMLView();
            showMedia();
            return;
        }

        updateSystemVolume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && appSettings.isDebugModeOn()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        boolean isReadyToShow = view.showHTML(mediaItem, createGeoScreenJSInterface(mediaItem),
                appSettings.isHTMLWebStorageOn(),
                appSettings.isForceSSLCheck(),
                appSettings.clickableWebView()
        );
        if (isReadyToShow) {
            startHTMLMedia(mediaItem);
        }
    }

    /**
     * The playing timeout is started before the page is told to start, so a page that never
     * reports finishing still advances.
     */
    private void startHTMLMedia(@NonNull MediaItem mediaItem) {
        startHTMLPlayingTimeout(mediaItem);
        view.startHTMLMedia();
    }

    /**
     * Builds a new bridge for each HTML load, with the item and the current viewType fixed at
     * creation. It also carries the alive, preparation and log-limit settings, the time and cache
     * providers, the raw settings JSON, the app version, and device info with device_id added.
     */
    @NonNull
    private GeoScreenJSInterface createGeoScreenJSInterface(@NonNull MediaItem mediaItem) {
        final AppSettings appSettings = app.appSettings();
        GeoScreenJSInterface jsInterface = new GeoScreenJSInterface(appSettings.getHTMLAliveTimeout(),
                appSettings.getHTMLPreparationTimeout(),
                appSettings.getHTMLLogMsgLimit());
        jsInterface.setListener(createGeoScreenJSListener());
        jsInterface.setTimeProvider(app.timeProvider());
        jsInterface.setCacheProvider(app.fileCacheProvider());
        jsInterface.setMediaItem(mediaItem, viewType);
        jsInterface.setDeviceSettings(appSettings.getSourceJsonData());
        jsInterface.setAppVersion(app.appVersion(), app.appVersionCode());
        JsonObject deviceInfo = app.systemInfo().getDeviceInfo();
        deviceInfo.addProperty("device_id", appSettings.getDeviceID());
        jsInterface.setDeviceInfo(deviceInfo);
        return jsInterface;
    }

    @NonNull
    private GeoScreenJSListener createGeoScreenJSListener() {
        // Every callback checks whether its bridge is in foreground mode (the page on screen) or
        // background mode (a preloaded page). Foreground failures advance at once, while
        // background failures remove the preloaded view and ask the service to skip that item.
        return new GeoScreenJSListener() {
            @Override
            public void onMediaReady(@NonNull GeoScreenJSInterface jsInterface, boolean success) {
                jsListenerTrace("onMediaReady: success = " + success, jsInterface);

                MediaItem mediaItem = jsInterface.getMediaItem();
                // A successful background ready needs no action here; starting waits until that
                // page is brought to the foreground.
                if (jsInterface.isInForegroundMode()) {
                    if (success) {
                        startHTMLMedia(mediaItem);
                    } else { // failed
                        showNextMediaItem("html_onMediaReadyFailed");
                    }
                } else if (!success){ // in background mode, error
                    view.removeBackgroundHTMLView();
                    failedToPrepareHTMLMedia(mediaItem.getId());
                }
            }

            @Override
            public void onMediaStart(@NonNull GeoScreenJSInterface jsInterface, boolean success) {
                jsListenerTrace("onMediaStart: success = " + success, jsInterface);
                // A foreground start counts as the impression start using the show interval. A
                // start reported from the background view makes that view be discarded.
                if (jsInterface.isInForegroundMode()) {
                    MediaItem mediaItem = jsInterface.getMediaItem();
                    int intervalInMs = mediaItem.getShowIntervalInSec() * 1000;
                    app.mediaService().trackImpressionStart(mediaItem.getId(), intervalInMs, success);
                    if (success) {
                        prepareViewForNextMedia();
                    } else {
                        showNextMediaItem("html_onMediaStartFailed");
                    }
                } else { // in background mode
                    view.removeBackgroundHTMLView();
                }
            }

            @Override
            public void onMediaFinish(@NonNull GeoScreenJSInterface jsInterface, boolean success) {
                jsListenerTrace("onMediaFinish: success = " + success, jsInterface);
                if (jsInterface.isInForegroundMode()) {
                    MediaItem mediaItem = jsInterface.getMediaItem();
                    app.mediaService().trackImpressionEnd(mediaItem.getId(), success);
                    showNextMediaItem("html_onMediaFinish");
                } else {  // in background mode
                    //NOTE: finish from background view after it is shown on foreground != finish from foreground view.
                    //      continue using current view
                    view.removeBackgroundHTMLView();
                }
            }

            @Override
            public void sendLogEvent(@NonNull GeoScreenJSInterface jsInterface, String level, String msg, String details) {
                // Maps the page's log level onto the event service. Level strings other than
                // trace, info, warn and error are ignored.
                switch (level) {
                    case "trace":
                        app.eventService().trace(Event.Type.HTMLView, msg, details);
                        break;
                    case "info":
                        app.eventService().info(Event.Type.HTMLView, msg, details);
                        break;
                    case "warn":
                        app.eventService().warn(Event.Type.HTMLView, msg, details);
                        break;
                    case "error":
                        app.eventService().error(Event.Type.HTMLView, msg, details);
                        break;
                }
            }

            @Override
            public void httpCall(@NonNull GeoScreenJSInterface jsInterface, GeoScreenJSInterface.HTTPCallRequest httpRequest) {
                final String jsInterfaceId = jsInterface.getInterfaceID();
                int mediaId = jsInterface.getMediaItem().getId();
                String errorMessage = null;
                if (httpRequest == null) {
                    errorMessage = "httpCall request is null";
                } else {
                    errorMessage = httpRequest.validate();
                }

                if (errorMessage == null && !app.appSettings().webViewNativeHTTPCallsOn()) {
                    errorMessage = "WebView native http call is disabled";
                }

                if (errorMessage != null) {
                    httpCallResponse(jsInterfaceId, "", mediaId, httpRequest, new GeoScreenJSInterface.HTTPCallResponse(errorMessage));
                    return;
                }

                Map<String, String> requestHeaders = new HashMap<>();
                if (httpRequest.headers != null) {
                    // Headers are collected into a map, so a repeated key keeps only its last
                    // value.
                    for (GeoScreenJSInterface.HTTPCallHeader header : httpRequest.headers) {
                        requestHeaders.put(header.key, header.value);
                    }
                }

                RequestBody requestBody = null;
                // Only POST, PUT and PATCH get a body, with no media type; null data becomes an
                // empty body.
                if ("POST".equals(httpRequest.method) || "PUT".equals(httpRequest.method) || "PATCH".equals(httpRequest.method)) {
                    requestBody = RequestBody.create(null, httpRequest.data != null ? httpRequest.data : "");
                }

                Request request;
                // A bad method, URL or header makes the OkHttp builder throw, and the message is
                // sent back to the page as an error response.
                try {
                    request = new Request.Builder()
                            .method(httpRequest.method, requestBody)
                            .url(httpRequest.url)
                            .headers(Headers.of(requestHeaders))
                            .build();
                } catch (Throwable e) {
                    httpCallResponse(jsInterfaceId, "", mediaId, httpRequest, new GeoScreenJSInterface.HTTPCallResponse(e.getMessage()));
                    return;
                }

                // The base client for the URL is copied with this request's redirect rule, a call
                // timeout in ms and connection retry enabled.
                Call call = app.geoScreenAPI().okhttpClient(httpRequest.url).newBuilder()
                        .followRedirects(httpRequest.followRedirects())
                        .followSslRedirects(httpRequest.followRedirects())
                        .callTimeout(httpRequest.timeout, TimeUnit.MILLISECONDS)
                        .retryOnConnectionFailure(true)
                        .build()
                        .newCall(request);

                final String httpCallId = jsInterface.registerHTTPCall(new GeoScreenJSInterface.HTTPCall(call, httpRequest.canStop));
                logHTTPCall(false, "html_httpCallRequest", jsInterfaceId, httpCallId, mediaId, httpRequest, null);

                CallWithTimeout callWithTimeout = new CallWithTimeout(call);
                callWithTimeout.enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        String errorMessage = e.toString();
                        // An empty exception text is replaced so the page and the log never get an
                        // empty error message for a failure.
                        if (errorMessage.isEmpty()) {
                            errorMessage = "Unexpected non null error with empty error message";
                        }
                        String finalErrorMessage = errorMessage;
                        mainHandler.post(() -> httpCallResponse(jsInterfaceId, httpCallId, mediaId, httpRequest, new GeoScreenJSInterface.HTTPCallResponse(finalErrorMessage)));
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        Headers headers = response.headers();
                        // The body is read into a string on the OkHttp thread; a null body becomes
                        // an empty string.
                        final GeoScreenJSInterface.HTTPCallResponse httpResponse = new GeoScreenJSInterface.HTTPCallResponse(
                                response.code(), headers, response.body() != null ? response.body().string() : "");
                        mainHandler.post(() -> httpCallResponse(jsInterfaceId, httpCallId, mediaId, httpRequest, httpResponse));
                    }
                });
            }

            @Override
            public void onMediaAlive(GeoScreenJSInterface jsInterface) {
                // do nothing
            }

            // In foreground mode, a silent page that had started ends its impression as failed;
            // one that had not started records a failed impression start instead. Either way the
            // screen advances. Background pages are ignored.
            @Override
            public void onMediaAliveTimeout(GeoScreenJSInterface jsInterface) {
                jsListenerWarn("onMediaAliveTimeout", jsInterface);
                if (jsInterface.isInForegroundMode()) {
                    // in foreground mode
                    MediaItem mediaItem = jsInterface.getMediaItem();
                    if (jsInterface.isMediaStarted()) {
                        app.mediaService().trackImpressionEnd(mediaItem.getId(), false);
                    } else {
                        int intervalInMs = mediaItem.getShowIntervalInSec() * 1000;
                        app.mediaService().trackImpressionStart(mediaItem.getId(), intervalInMs, false);
                    }

                    showNextMediaItem("html_mediaAliveTimeout");
                } else {
                    // background mode
                    // do nothing
                }
            }

            @Override
            public void onMediaPreparationTimeout(GeoScreenJSInterface jsInterface) {
                // The failed impression start is tracked in both modes, before the mode decides
                // whether to advance or to drop and skip the preloaded item.
                jsListenerWarn("is not prepared to play", jsInterface);
                MediaItem mediaItem = jsInterface.getMediaItem();
                // tracking as impression
                int intervalInMs = mediaItem.getShowIntervalInSec() * 1000;
                app.mediaService().trackImpressionStart(mediaItem.getId(), intervalInMs, false);

                if (jsInterface.isInForegroundMode()) {
                    // HTML media in front
                    showNextMediaItem("html_preparationTimeout");
                } else {
                    // background mode
                    view.removeBackgroundHTMLView();
                    // error at preparing, skip this media
                    failedToPrepareHTMLMedia(mediaItem.getId());
                }
            }
        };
    }

    /**
     * Both helpers tag the message with the media id, the bridge's mode and the view type.
     */
    private void jsListenerWarn(String msg, GeoScreenJSInterface jsInterface) {
        final MediaItem mediaItem = jsInterface.getMediaItem();
        warn("html #" + mediaItem.getId() + " " + msg + " [foreground = " + jsInterface.isInForegroundMode() + "; viewType = " + viewType + "]",
                mediaItem.toString(), mediaItem.getId());
    }

    private void jsListenerTrace(String msg, GeoScreenJSInterface jsInterface) {
        final MediaItem mediaItem = jsInterface.getMediaItem();
        trace("html #" + mediaItem.getId() + " " + msg + " [foreground = " + jsInterface.isInForegroundMode() + "; viewType = " + viewType + "]", mediaItem.toString(), mediaItem.getId());
    }

    /**
     * Pause used when the same HTML item comes up again within
     * MIN_INTERVAL_SEC_BETWEEN_SAME_HTML_MEDIA seconds.
     */
    private final int SAME_HTML_MEDIA_DELAY_MS = 10000;
    /**
     * Shared by the delayed advance and the delayed HTML repeat, so only one of the two can be
     * pending.
     */
    private Handler showNextMediaItemHandler;
    /**
     * Clears the view, shows the no-media image, and after 10 s shows the same item through
     * showMedia(MediaItem). That path skips the repeat check, so the item is not delayed a second
     * time.
     */
    private void showMediaItemWithDelay(@NonNull MediaItem nextMediaItem) {
        trace("showMediaItemWithDelay [" + SAME_HTML_MEDIA_DELAY_MS + "]", null, 0);

        hideContent();
        view.showNoMediaImage();
        stopShowNextMediaItemHandler();
        showNextMediaItemHandler = new Handler();
        showNextMediaItemHandler.postDelayed(() -> showMedia(nextMediaItem), SAME_HTML_MEDIA_DELAY_MS);
    }

    /**
     * Clears the current item and both handlers, then shows the no-media image and schedules an
     * advance. hideView is true for a missing or unsupported item and false after timeouts and
     * errors.
     */
    private void showNoMediaImage(String reason, int delayInMs, boolean hideView) {
        currentMediaItem = null;
        stopShowNextMediaItemHandler();
        stopMediaTimeoutHandler();
        if (hideView) {
            view.hideContent();
        }
        view.showNoMediaImage();
        showNextMediaItemWithDelay(reason, delayInMs);
    }

    private void trace(String msg, String details, int mediaId) {
        trace(msg, buildEventMessage(details, mediaId));
    }

    private void trace(String msg, JsonObject jsonMessage) {
        app.eventService().dispatch(Event.Level.Trace, Event.Type.MediaContentController, msg, jsonMessage);
    }

    private void warn(String msg, JsonObject jsonMessage) {
        app.eventService().dispatch(Event.Level.Warning, Event.Type.MediaContentController, msg, jsonMessage);
    }

    private void warn(String msg, String details, int mediaId) {
        app.eventService().dispatch(Event.Level.Warning, Event.Type.MediaContentController, msg, buildEventMessage(details, mediaId));
    }

    /**
     * media_id is omitted when the id is 0, which these callers pass for events not tied to an
     * item.
     */
    @NonNull
    private JsonObject buildEventMessage(String msg, int mediaId) {
        JsonObject jsonMessage = new JsonObject();
        jsonMessage.addProperty("message", msg);
        if (mediaId != 0) {
            jsonMessage.addProperty("media_id", mediaId);
        }
        return jsonMessage;
    }

    /**
     * Strings longer than maxLen are cut and get "..." added, so the result has at most maxLen + 3
     * characters; null is returned as is.
     */
    private String cutStr(String s, int maxLen) {
        if (s != null && s.length() > maxLen) {
            return s.substring(0, maxLen) + "...";
        }
        return s;
    }

    /**
     * The default limit is 8 * 1024 = 8192 characters.
     */
    private String cutStr(String s) {
        return cutStr(s, 8 * 1024);
    }

    /**
     * Builds the log payload for an HTTP call. The error text goes on the top-level object, while
     * the status code and data sit under "response". Data is capped at 100 * 1024 characters, with
     * its full length kept in data_length. A null header entry still adds an empty object, so
     * array positions match the request.
     */
    @NonNull
    private JsonObject buildHTTPCallEventMessage(String jsInterfaceID,
                                                 String httpCallID,
                                                 int mediaId,
                                                 GeoScreenJSInterface.HTTPCallRequest request,
                                                 GeoScreenJSInterface.HTTPCallResponse response) {
        JsonObject jsonMessage = new JsonObject();
        jsonMessage.addProperty("js_interface_id", jsInterfaceID);
        jsonMessage.addProperty("http_call_id", httpCallID);
        if (mediaId != 0) {
            jsonMessage.addProperty("media_id", mediaId);
        }

        if (response != null) {
            JsonObject jsonResponse = new JsonObject();
            jsonResponse.addProperty("code", response.code);
            if (response.errorMessage != null) {
                jsonMessage.addProperty("error", cutStr(response.errorMessage, 100 * 1024));
            }
            if (response.data != null) {
                jsonResponse.addProperty("data_length", response.data.length());
                jsonResponse.addProperty("data", cutStr(response.data, 100 * 1024));
            }
            jsonMessage.add("response", jsonResponse);
        }

        if (request != null) {
            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("timeout", request.timeout);
            jsonRequest.addProperty("reqId", cutStr(request.reqId));
            jsonRequest.addProperty("url", cutStr(request.url));
            jsonRequest.addProperty("method", cutStr(request.method));
            jsonRequest.addProperty("canStop", request.canStop);
            jsonRequest.addProperty("data_length", request.data != null ? request.data.length() : 0);
            jsonRequest.addProperty("data", cutStr(request.data, 100 * 1024));

            if (request.headers != null) {
                JsonArray headers = new JsonArray();
                for (GeoScreenJSInterface.HTTPCallHeader header : request.headers) {
                    JsonObject jsonHeader = new JsonObject();
                    if (header != null) {
                        jsonHeader.addProperty("key", cutStr(header.key));
                        jsonHeader.addProperty("value", cutStr(header.value));
                    }
                    headers.add(jsonHeader);
                }
                jsonRequest.add("headers", headers);
            }

            jsonMessage.add("request", jsonRequest);
        }
        return jsonMessage;
    }

    private void logHTTPCall(boolean warn, String msg, String jsInterfaceID, String httpCallID, int mediaId,
                             GeoScreenJSInterface.HTTPCallRequest request,
                             GeoScreenJSInterface.HTTPCallResponse response) {
        // Non-warning entries are skipped unless trace events pass the minimum level, which avoids
        // building large payloads that would be dropped.
        if (!warn && !app.eventService().eventLevelMoreOrEqualMinLevel(Event.Level.Trace)) {
            return;
        }

        JsonObject jsonMessage = buildHTTPCallEventMessage(jsInterfaceID, httpCallID, mediaId, request, response);
        if (warn) {
            warn(msg, jsonMessage);
        } else {
            trace(msg, jsonMessage);
        }
    }

    /**
     * The result reaches the page only when the request has a non-empty reqId; onHTTPCallResult
     * reports whether it was delivered. Calls without a reqId, including null requests, are logged
     * as warnings, and undelivered results get "[js exec ignored]". "success" or "failed" depends
     * only on whether an error message is present.
     */
    private void httpCallResponse(String jsInterfaceID, String httpCallID, int mediaId, GeoScreenJSInterface.HTTPCallRequest request, GeoScreenJSInterface.HTTPCallResponse response) {
        String errorMessage = response.errorMessage != null ? response.errorMessage : "";
        boolean hasReqId = request != null && request.reqId != null && !request.reqId.isEmpty();
        boolean hasJSEvent = false;
        if (hasReqId) {
            hasJSEvent = view.onHTTPCallResult(jsInterfaceID, httpCallID, request.reqId, response);
        }

        String msg = "html_httpCallResponse" + (errorMessage.isEmpty() ? " success" : " failed");
        logHTTPCall(!hasReqId, hasJSEvent ? msg : msg + " [js exec ignored]",
                jsInterfaceID, httpCallID, mediaId, request, response);
    }
}
