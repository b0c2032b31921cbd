/*
 * Displays one media item at a time, whether image, audio, video or HTML, and can preload the next
 * video or HTML page in a hidden background view. showVideo and showHTML promote a matching
 * background view to the foreground instead of loading again. Every show call first hides the
 * other media types through hideContent. While media loads, a placeholder image with a progress
 * bar covers the area, and Style picks its artwork and colour. Playback, error, completion and
 * placeholder events go out through ContentListener. Reuse only happens when prepareNextVideo or
 * prepareNextHTML ran for the same URL before the matching show call.
 */
package com.syrelio.budka.taxitv.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.syrelio.budka.taxitv.R;
import com.syrelio.budka.taxitv.models.MediaItem;

import java.util.Random;

public class MediaContentView extends FrameLayout {
   /**
    * Chooses which set of placeholder drawables and background colour the view uses.
    */
   public enum Style {GeoStream, Geometria}

   private final ProgressBar progressBar;
   private final ImageView mediaImage;
   private final FrameLayout imageContainerView;
   private final FrameLayout videoContainerView;

   private Style style = Style.GeoStream;
   private GeoScreenHTMLView foregroundHTMLView;
   private GeoScreenHTMLView backgroundHTMLView;
   private GeoScreenVideoView foregroundVideoView;
   private GeoScreenVideoView backgroundVideoView;
   private MediaPlayer audioMediaPlayer = null;
   /**
    * Set as soon as the background page starts loading, whereas the video counterpart below is set
    * only once the background player reports prepared.
    */
   private MediaItem preparedHTMLAtBackgroundView;
   /**
    * Non-null only after the background player's prepared callback, so showVideo reuses only a
    * fully prepared video.
    */
   private MediaItem preparedVideoAtBackgroundView;
   private ContentListener listener;
   private Point viewSize = new Point();
   /**
    * True only while mediaImage holds a bitmap decoded from a file by showImage; resource
    * placeholders set it false so they are never recycled.
    */
   private boolean shouldRecycleImageViewBitmap = false;
   /**
    * Lets prepareNextVideo skip preloading the file that is already in front.
    */
   private String currentForegroundMediaFullPath = "";
   private final Random generator = new Random();

   public MediaContentView(Context context, @Nullable AttributeSet attrs) {
      super(context, attrs);
      inflate(context, R.layout.view_media_content, this);
      progressBar = findViewById(R.id.progressIndicator);
      mediaImage = findViewById(R.id.mediaImage);
      imageContainerView = findViewById(R.id.imageContainerView);
      videoContainerView = findViewById(R.id.videoContainerView);

      // Records the size so new video views start at it, and resizes any existing video views
      // whenever the layout changes.
      this.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
         final int newWidth = right - left;
         final int newHeight = bottom - top;
         viewSize = new Point(newWidth, newHeight);

         if (foregroundVideoView != null) {
            foregroundVideoView.updateVideoSize(newWidth, newHeight);
         }

         if (backgroundVideoView != null) {
            backgroundVideoView.updateVideoSize(newWidth, newHeight);
         }
      });
   }

   public void setListener(ContentListener listener) {
      this.listener = listener;
   }

   public void hideContent() {
      hideContent(null);
   }

   /**
    * Null hides all four types; passing a type keeps that type's views so a preloaded background
    * view survives for reuse.
    */
   public void hideContent(MediaItem.Type exceptType) {
      if (exceptType != MediaItem.Type.Audio) {
         hideAudio();
      }

      if (exceptType != MediaItem.Type.Video) {
         hideVideo();
      }

      if (exceptType != MediaItem.Type.HTML) {
         hideHTMLView();
      }

      if (exceptType != MediaItem.Type.Image) {
         hideImage();
      }
   }

   public void showImage(MediaItem item) {
      hideContent();

      imageContainerView.setBackgroundColor(getResources().getColor(android.R.color.black));
      progressBar.setVisibility(GONE);
      imageContainerView.setVisibility(VISIBLE);
      mediaImage.setScaleType(item.getImageViewScaleType());
      // Must run before the new drawable is set, since recycling clears the current drawable.
      recycleMediaImageBitmap();
      mediaImage.setImageDrawable(Drawable.createFromPath(item.getFullPath()));
      // Marks the decoded bitmap as owned here so the next image or placeholder recycles it.
      shouldRecycleImageViewBitmap = true;
   }

   public void showAudio(MediaItem item, float volume) {
      hideContent();

      // Audio has no picture, so the placeholder stays up for the whole playback.
      showBackgroundImageWithProgressAnim(style == Style.Geometria ? R.drawable.geometria_background_audio : R.drawable.geo_stream_background_audio);
      audioMediaPlayer = MediaPlayer.create(getContext(), Uri.parse(item.getFullPath()));
      // MediaPlayer.create returns null when it cannot create or prepare the player; this is
      // reported as MEDIA_ERROR_UNKNOWN with extra 0.
      if (audioMediaPlayer == null) {
         // the file could not be opened or prepared
         if (listener != null) {
            listener.onAudioError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, item);
         }
         return;
      }
      audioMediaPlayer.setOnErrorListener((mp, what, extra) -> {
         if (listener != null) {
            listener.onAudioError(mp, what, extra, item);
         }
         // Returning true marks the error handled, so MediaPlayer does not also call the
         // completion listener.
         return true;
      });

      audioMediaPlayer.setOnCompletionListener(mp -> {
         if (listener != null) {
            listener.onAudioCompletion(mp, item);
         }
      });

      audioMediaPlayer.setOnPreparedListener(mp -> {
         if (listener != null) {
            listener.onAudioPrepared(mp, item);
         }
      });

      audioMediaPlayer.setVolume(volume, volume);
      audioMediaPlayer.start();
   }

   public void showVideo(MediaItem item, float volume, boolean randomStartPosition) {
      hideContent(MediaItem.Type.Video);

      // Reuse needs a background view prepared for the same URL; the match is by URL even though
      // playback uses the full path.
      final boolean backgroundVideoViewHasRequestedVideo = preparedVideoAtBackgroundView != null &&
         preparedVideoAtBackgroundView.getURL().equals(item.getURL()) &&
         backgroundVideoView != null;
      final boolean shouldScaleToFill = item.getScaleType() == MediaItem.ScaleType.ScaleToFill;

      // Any background view is promoted, even one holding another video; in that case setVideoURI
      // below loads the requested item into it after the old foreground is removed.
      if (backgroundVideoView != null) {
         removeForegroundVideoView();
         foregroundVideoView = backgroundVideoView;
         backgroundVideoView = null;

         foregroundVideoView.setVisibility(VISIBLE);
         foregroundVideoView.setShouldScaleToFill(shouldScaleToFill);
         foregroundVideoView.invalidate();
         foregroundVideoView.requestLayout();

      } else if (foregroundVideoView == null) {
         foregroundVideoView = createVideoView();
         foregroundVideoView.setShouldScaleToFill(shouldScaleToFill);
         videoContainerView.addView(foregroundVideoView);
      }

      // The background slot is empty after promotion, so its prepared item is cleared.
      preparedVideoAtBackgroundView = null;
      foregroundVideoView.setVisibility(VISIBLE);

      foregroundVideoView.setOnErrorListener((mp, what, extra) -> {
         if (listener != null) {
            listener.onVideoError(mp, what, extra, item);
         }
         return true;
      });

      foregroundVideoView.setOnCompletionListener(mp -> {
         if (listener != null) {
            listener.onVideoCompletion(mp, item);
         }
      });

      // Fires only for a freshly loaded URI; it sets the volume, reports the duration and uncovers
      // the video.
      foregroundVideoView.setOnPreparedListener(mp -> {
         mp.setVolume(volume, volume);

         if (listener != null) {
            listener.onVideoPrepared(mp.getDuration(), item);
         }

         foregroundVideoReadyToDisplay(randomStartPosition);
      });

      // Lets prepareNextVideo skip preloading this same file.
      currentForegroundMediaFullPath = item.getFullPath();

      // A promoted, already prepared video will not fire onPrepared again, so the duration report
      // and reveal happen here directly.
      if (backgroundVideoViewHasRequestedVideo) {
         if (listener != null) {
            listener.onVideoPrepared(foregroundVideoView.getDuration(), item);
         }
         foregroundVideoReadyToDisplay(randomStartPosition);

      } else {
         foregroundVideoView.setVideoURI(Uri.parse(item.getFullPath()));
      }

      foregroundVideoView.start();
   }

   /**
    * True only when both the preparation start and the last alive call are at least timeoutMilli
    * old; with 10000 ms, preparation from t=0 and a last alive call at t=5000, it turns true at
    * t=15000.
    */
   public boolean isBackgroundHTMLViewInvalid(int timeoutMilli) {
      // With no background page, or nothing prepared in it, there is nothing to time out.
      if (backgroundHTMLView == null || preparedHTMLAtBackgroundView == null) return false;

      if (System.currentTimeMillis() >= backgroundHTMLView.getJSInterface().getMediaPreparationStartTime() + timeoutMilli &&
         System.currentTimeMillis() >= backgroundHTMLView.getJSInterface().getLastMediaAliveCall() + timeoutMilli) {
         return true;
      }
      return false;
   }

   public boolean showHTML(MediaItem item,
                           GeoScreenJSInterface gsjsi,
                           boolean shouldEnableDomStorage,
                           boolean shouldVerifySSLCertificate,
                           boolean mediaIsClickable) {
      hideContent(MediaItem.Type.HTML);

      final int bgResId = style == Style.Geometria ? R.drawable.geometria_background_general : R.drawable.geo_stream_background_general;
      // The background page counts as a match only when it was prepared for the same URL.
      final boolean backgroundViewHasRequestedHTML = backgroundHTMLView != null &&
         preparedHTMLAtBackgroundView != null &&
         preparedHTMLAtBackgroundView.getURL().equals(item.getURL());

      if (backgroundViewHasRequestedHTML) {
         removeHTMLView(foregroundHTMLView);
         foregroundHTMLView = backgroundHTMLView;
         backgroundHTMLView = null;
         preparedHTMLAtBackgroundView = null;

         foregroundHTMLView.getJSInterface().setInForegroundMode(true);
         // Returns true only when the promoted page already reported ready, so the caller can
         // start it at once; otherwise the placeholder shows and false is returned.
         if (foregroundHTMLView.getJSInterface().isMediaReady()) {
            return true;
         }

         showBackgroundImageWithProgressAnim(bgResId);

      } else {
         // hideContent kept HTML views, so both old foreground and background pages are torn down
         // here before a fresh one is made.
         hideHTMLView();
         foregroundHTMLView = createHTMLView(shouldEnableDomStorage, shouldVerifySSLCertificate, mediaIsClickable, gsjsi);
         addView(foregroundHTMLView);
         gsjsi.setInForegroundMode(true);
         gsjsi.startMediaPreparationTimeout();

         // Kept invisible behind the placeholder until startHTMLMedia reveals it.
         foregroundHTMLView.setVisibility(INVISIBLE);
         showBackgroundImageWithProgressAnim(bgResId);
         foregroundHTMLView.loadUrl("file:///" + item.getFullPath());
      }
      return false;
   }

   public void startHTMLMedia() {
      // The mediaStarted check makes repeated calls do nothing once the page is playing.
      if (foregroundHTMLView != null && !foregroundHTMLView.mediaStarted()) {
         hideImage();

         if (listener != null) {
            listener.onHideDefaultImage();
         }

         foregroundHTMLView.setVisibility(VISIBLE);
         foregroundHTMLView.startMedia();
      }
   }

   public void showNoMediaImage() {
      showBackgroundImageWithProgressAnim(style == Style.Geometria ? R.drawable.geometria_background_update : R.drawable.geo_stream_background_update);
   }

   public void showNoHDMIImage() {
      // No progress bar here, unlike the other placeholders.
      showBackgroundImage(style == Style.Geometria ? R.drawable.geometria_background_no_hdmi : R.drawable.geo_stream_background_no_hdmi, false);
   }

   public void prepareNextVideo(MediaItem item, float volume) {
      // Any earlier preload is discarded first, so at most one background video exists.
      removeBackgroundVideoView();
      // The file in front is not preloaded again; a later showVideo for it reloads its URI into
      // the foreground view.
      if (item.getFullPath().equals(currentForegroundMediaFullPath)) return;

      backgroundVideoView = createVideoView();
      backgroundVideoView.setVisibility(VISIBLE);
      videoContainerView.addView(backgroundVideoView);

      // Background errors are swallowed, and a failed preparation leaves
      // preparedVideoAtBackgroundView null, so showVideo loads the item normally.
      backgroundVideoView.setOnErrorListener((mp, what, extra) -> true);
      backgroundVideoView.setOnCompletionListener(mp -> {
      });

      backgroundVideoView.setOnPreparedListener(mp -> {
         preparedVideoAtBackgroundView = item;
         mp.setVolume(volume, volume);
         if (listener != null) {
            listener.onBackgroundVideoPrepared(mp, item);
         }
      });

      backgroundVideoView.setVideoURI(Uri.parse(item.getFullPath()));
   }

   public void prepareNextHTML(MediaItem item, GeoScreenJSInterface gsjsi, boolean shouldEnableDomStorage, boolean shouldVerifySSLCertificate, boolean mediaIsClickable) {
      removeBackgroundHTMLView();
      // The page loads hidden with its interface in background mode; the preparation timeout is
      // what isBackgroundHTMLViewInvalid checks.
      backgroundHTMLView = createHTMLView(shouldEnableDomStorage, shouldVerifySSLCertificate, mediaIsClickable, gsjsi);
      addView(backgroundHTMLView);

      backgroundHTMLView.setVisibility(INVISIBLE);
      gsjsi.setInForegroundMode(false);
      gsjsi.startMediaPreparationTimeout();
      backgroundHTMLView.loadUrl("file:///" + item.getFullPath());

      preparedHTMLAtBackgroundView = item;
   }

   public void removeBackgroundHTMLView() {
      removeHTMLView(backgroundHTMLView);
      backgroundHTMLView = null;
      preparedHTMLAtBackgroundView = null;
   }

   /**
    * Routes an HTTP result to the page whose interface ID matches, checking the foreground page
    * first; returns false when neither page matches, for example after the page was removed.
    */
   public boolean onHTTPCallResult(String interfaceID, String callID, String result, GeoScreenJSInterface.HTTPCallResponse callResponse) {
      GeoScreenJSInterface foregroundInterface = foregroundHTMLView != null ? foregroundHTMLView.getJSInterface() : null;
      GeoScreenJSInterface backgroundInterface = backgroundHTMLView != null ? backgroundHTMLView.getJSInterface() : null;
      GeoScreenJSInterface targetInterface = null;
      GeoScreenHTMLView targetHTMLView = null;

      if (foregroundInterface != null && foregroundInterface.getInterfaceID().equals(interfaceID)) {
         targetInterface = foregroundInterface;
         targetHTMLView = foregroundHTMLView;
      } else if (backgroundInterface != null && backgroundInterface.getInterfaceID().equals(interfaceID)) {
         targetInterface = backgroundInterface;
         targetHTMLView = backgroundHTMLView;
      }

      if (targetInterface == null || targetHTMLView == null) return false;

      // The response is stored on the interface before the page's httpCallFinished function is
      // called with the result.
      targetInterface.setHTTPCallResponse(callID, result, callResponse);
      // Escaped so the value stays inside the single-quoted JS string literal
      final String escapedResult = result.replace("\\", "\\\\").replace("'", "\\'")
         .replace("\n", "\\n").replace("\r", "\\r");
      final String script = "javascript:httpCallFinished('" + escapedResult + "');";
      targetHTMLView.loadUrl(script);
      return true;
   }

   public int getCurrentVideoPosition() {
      // -1 means no foreground video exists.
      return foregroundVideoView != null ? foregroundVideoView.getCurrentPosition() : -1;
   }

   public void setStyle(Style style) {
      this.style = style;
   }

   private void showBackgroundImage(int drawableResId, boolean shouldDisplayProgressBar) {
      final int backgroundColor = style == Style.Geometria ? R.color.geometria_background : R.color.geo_stream_background;

      imageContainerView.setBackgroundColor(getResources().getColor(backgroundColor));
      imageContainerView.setVisibility(VISIBLE);
      mediaImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
      recycleMediaImageBitmap();
      mediaImage.setImageResource(drawableResId);
      // Resource images are not recycled later.
      shouldRecycleImageViewBitmap = false;
      progressBar.setVisibility(shouldDisplayProgressBar ? VISIBLE : GONE);

      if (listener != null) {
         listener.onShowDefaultImage();
      }
   }

   private void showBackgroundImageWithProgressAnim(int drawableResId) {
      showBackgroundImage(drawableResId, true);
   }

   private void hideAudio() {
      if (audioMediaPlayer != null) {
         audioMediaPlayer.stop();
         // Nulling after release lets later hides skip the player, and the next showAudio creates
         // a new one.
         audioMediaPlayer.release();
         audioMediaPlayer = null;
      }
   }

   private void hideImage() {
      // Only hides the container; the bitmap stays until the next recycleMediaImageBitmap.
      imageContainerView.setVisibility(GONE);
   }

   private void hideHTMLView() {
      removeHTMLView(foregroundHTMLView);
      foregroundHTMLView = null;
      removeBackgroundHTMLView();
   }

   private void hideVideo() {
      removeVideView(foregroundVideoView);
      foregroundVideoView = null;
      removeBackgroundVideoView();
   }

   @SuppressLint("SetJavaScriptEnabled")
   private GeoScreenHTMLView createHTMLView(boolean shouldEnableDomStorage,
                                            boolean shouldVerifySSLCertificate,
                                            boolean mediaIsClickable,
                                            GeoScreenJSInterface gsjsi) {
      GeoScreenHTMLView htmlView = new GeoScreenHTMLView(getContext());
      // Without mediaIsClickable the page ignores taps and long presses.
      if (!mediaIsClickable) {
         htmlView.setClickable(false);
         htmlView.setLongClickable(false);
      }

      htmlView.getSettings().setJavaScriptEnabled(true);

      // Lets page media start playing without a user tap.
      if (Build.VERSION.SDK_INT >= 17) {
         htmlView.getSettings().setMediaPlaybackRequiresUserGesture(false);
      }

      if (shouldEnableDomStorage) {
         htmlView.getSettings().setDomStorageEnabled(true);
      }

      if (!shouldVerifySSLCertificate) {
         htmlView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
               handler.proceed();
            }
         });
      }

      htmlView.setJSInterface(gsjsi);
      return htmlView;
   }

   private GeoScreenVideoView createVideoView() {
      GeoScreenVideoView videoView = new GeoScreenVideoView(getContext());
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
         FrameLayout.LayoutParams.MATCH_PARENT,
         FrameLayout.LayoutParams.MATCH_PARENT
      );
      params.setMargins(0, 0, 0, 0);
      params.gravity = Gravity.CENTER;

      videoView.setLayoutParams(params);
      // Before the first layout viewSize is 0 by 0; the layout listener resizes the view once real
      // bounds arrive.
      videoView.updateVideoSize(viewSize.x, viewSize.y);

      return videoView;
   }

   private void foregroundVideoReadyToDisplay(boolean randomStartPosition) {
      imageContainerView.setVisibility(GONE);
      if (randomStartPosition) {
         int videoDuration = foregroundVideoView.getDuration();
         // Seeks to a random point in the first half, so a 60000 ms video starts somewhere in [0,
         // 30000).
         foregroundVideoView.seekTo(generator.nextInt(videoDuration / 2));
      }
   }

   private void removeBackgroundVideoView() {
      removeVideView(backgroundVideoView);
      backgroundVideoView = null;
      preparedVideoAtBackgroundView = null;
   }

   private void removeForegroundVideoView() {
      removeVideView(foregroundVideoView);
      foregroundVideoView = null;
      // Cleared so prepareNextVideo no longer skips the removed file.
      currentForegroundMediaFullPath = "";
   }

   private void removeVideView(VideoView videoView) {
      if (videoView != null) {
         // Removed only when attached; a null view or a view without a parent is ignored.
         ViewManager parent = (ViewManager) videoView.getParent();
         if (parent != null) {
            parent.removeView(videoView);
         }
      }
   }

   private void removeHTMLView(GeoScreenHTMLView htmlView) {
      if (htmlView == null) return;

      // The JS bridge, its listener, timers and HTTP calls are all cut off so the removed page can
      // no longer call back into the app.
      final GeoScreenJSInterface jsInterface = htmlView.getJSInterface();
      htmlView.setJSInterface(null);
      htmlView.getSettings().setJavaScriptEnabled(false);

      if (jsInterface != null) {
         jsInterface.setListener(null);
         jsInterface.setCacheProvider(null);
         jsInterface.stopMediaAliveTimeout();
         jsInterface.stopMediaPreparationTimeout();
         jsInterface.stopHTTPCalls();
      }

      // destroy is posted on the main looper one second after the view is removed.
      if (htmlView.getParent() != null) {
         ((ViewManager) htmlView.getParent()).removeView(htmlView);
         // the detached view runs no posts of its own
         new Handler(Looper.getMainLooper()).postDelayed((htmlView::destroy), 1000);
      }
   }

   private void recycleMediaImageBitmap() {
      // Only bitmaps decoded by showImage are recycled.
      if (!shouldRecycleImageViewBitmap) {
         return;
      }

      if (mediaImage.getDrawable() instanceof BitmapDrawable) {
         BitmapDrawable bitmapDrawable = (BitmapDrawable) mediaImage.getDrawable();
         Bitmap bitmap = bitmapDrawable != null ? bitmapDrawable.getBitmap() : null;

         if (bitmap != null) {
            bitmap.recycle();
            // Clearing the drawable keeps the view from drawing a recycled bitmap.
            mediaImage.setImageDrawable(null);
            shouldRecycleImageViewBitmap = false;
         }
      }
   }

   /**
    * Prepared, error and completion callbacks for video and audio, a prepared callback for
    * preloaded background video, and show and hide callbacks for the placeholder image.
    */
   public interface ContentListener {
      void onVideoPrepared(int duration, MediaItem mediaItem);

      void onVideoError(MediaPlayer mp, int what, int extra, MediaItem mediaItem);

      void onVideoCompletion(MediaPlayer mp, MediaItem mediaItem);

      void onAudioPrepared(MediaPlayer mp, MediaItem mediaItem);

      void onAudioError(MediaPlayer mp, int what, int extra, MediaItem mediaItem);

      void onAudioCompletion(MediaPlayer mp, MediaItem mediaItem);

      void onBackgroundVideoPrepared(MediaPlayer mp, MediaItem mediaItem);

      void onShowDefaultImage();

      void onHideDefaultImage();
   }
}
