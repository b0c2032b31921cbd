/*
 * Positions a logo image on screen using three percentage guidelines, loads it through Fresco once
 * per URL, and replays animated images on a timer. show() takes the settings' logo config and sets
 * the top, start and end guidelines from its Y, X and X+W fractions. A new URL rebuilds the Fresco
 * controller and restarts the replay timer, while an unchanged URL only reschedules when the delay
 * differs. Each animation is limited to one loop, so later plays come only from the Handler's
 * self-reposting runnable, which hide() and detaching from the window cancel.
 */
package com.syrelio.budka.taxitv.views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.animation.backend.AnimationBackend;
import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.imagepipeline.image.ImageInfo;
import com.syrelio.budka.taxitv.R;
import com.syrelio.budka.taxitv.models.AppSettings;

public class LogoView extends FrameLayout {
   private final SimpleDraweeView draweeView;
   private final Guideline startGuideline;
   private final Guideline endGuideline;
   private final Guideline topGuideline;
   /**
    * URL of the loaded logo, and empty when nothing is loaded; show() compares against it to skip
    * reloading, and hide() and a load failure reset it so the same URL loads again next time.
    */
   private String imageURL = "";
   /**
    * One Handler owns the whole replay chain, so removeCallbacksAndMessages(null) on it cancels
    * every pending replay at once.
    */
   private final Handler animHandler = new Handler();
   /**
    * Interval of the replay chain last scheduled; show() compares it with the new delay to
    * reschedule only when the delay changes.
    */
   private int replayIntervalMilli;

   public LogoView(Context context, @Nullable AttributeSet attrs) {
      super(context, attrs);
      inflate(context, R.layout.view_logo, this);
      draweeView = findViewById(R.id.draweeView);
      startGuideline = findViewById(R.id.startGuideline);
      endGuideline = findViewById(R.id.endGuideline);
      topGuideline = findViewById(R.id.topGuideline);
   }

   public void show(AppSettings.LogoConfig logoConfig) {
      setVisibility(VISIBLE);
      final ConstraintLayout.LayoutParams topGuidelineLayoutParams = (ConstraintLayout.LayoutParams) topGuideline.getLayoutParams();
      topGuidelineLayoutParams.guidePercent = logoConfig.getYPercent();
      topGuideline.setLayoutParams(topGuidelineLayoutParams);

      final ConstraintLayout.LayoutParams startGuidelineLayoutParams = (ConstraintLayout.LayoutParams) startGuideline.getLayoutParams();
      startGuidelineLayoutParams.guidePercent = logoConfig.getXPercent();
      startGuideline.setLayoutParams(startGuidelineLayoutParams);

      final ConstraintLayout.LayoutParams endGuidelineLayoutParams = (ConstraintLayout.LayoutParams) endGuideline.getLayoutParams();
      // The end guideline sits at X plus width, so X 0.1 and W 0.25 put it at 0.35 and the logo
      // spans 25% of the width.
      endGuidelineLayoutParams.guidePercent = logoConfig.getXPercent() + logoConfig.getWPercent();
      endGuideline.setLayoutParams(endGuidelineLayoutParams);

      // The config gives the delay in seconds, so 30 becomes 30000 ms.
      final int replayDelayMilli = logoConfig.replayDelay * 1000;

      // New URL: rebuild the controller and restart the timer. Same URL with a new delay: only
      // reschedule. Same URL and delay: the running chain is left untouched.
      if (!imageURL.equals(logoConfig.url)) {
         imageURL = logoConfig.url;
         setupAnimController();
         startAnimationAfterDelay(replayDelayMilli);

      } else if (replayIntervalMilli != replayDelayMilli) {
         startAnimationAfterDelay(replayDelayMilli);
      }
   }

   public void hide() {
      setVisibility(GONE);
      imageURL = "";
      // Dropping the controller releases the image; removing callbacks stops any pending replay.
      draweeView.setController(null);
      animHandler.removeCallbacksAndMessages(null);
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Without this the replay runnable would keep reposting itself after the view leaves the
      // window.
      animHandler.removeCallbacksAndMessages(null);
   }

   private void setupAnimController() {
      ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
         @Override
         public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
            // anim is null for a still image, which leaves the backend unchanged.
            final AnimatedDrawable2 animatedDrawable = (AnimatedDrawable2) anim;

            if (animatedDrawable != null) {
               // Limits the autoplayed animation to one pass; further passes are started by the
               // timer in startAnimationAfterDelay.
               animatedDrawable.setAnimationBackend(new LoopCountModifyingBackend(animatedDrawable.getAnimationBackend(), 1));
            }
         }

         @Override
         public void onFailure(String id, Throwable throwable) {
            // Clearing the URL makes the next show() with the same URL retry the load instead of
            // skipping it.
            imageURL = "";
         }
      };

      AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
         .setUri(imageURL)
         .setAutoPlayAnimations(true)
         .setControllerListener(controllerListener)
         .build();
      draweeView.setController(controller);
   }

   private void startAnimationAfterDelay(int delay) {
      // Stored first so the posted runnable reuses it when it reschedules itself.
      replayIntervalMilli = delay;
      // Cancels any earlier chain so only one replay is ever pending.
      animHandler.removeCallbacksAndMessages(null);
      // A delay of zero or less turns replays off; the earlier chain has already been cancelled
      // above.
      if (replayIntervalMilli <= 0) return;

      animHandler.postDelayed(() -> {
         AnimatedDrawable2 anim = draweeView.getController() != null ? (AnimatedDrawable2) draweeView.getController().getAnimatable() : null;
         AnimationBackend backend = anim != null ? anim.getAnimationBackend() : null;

         if (backend != null) {
            anim.start();
         }

         // Reposting forms a loop with period replayIntervalMilli, for example every 30000 ms,
         // until hide, detach or a changed delay cancels it.
         startAnimationAfterDelay(replayIntervalMilli);
      }, delay);
   }
}
