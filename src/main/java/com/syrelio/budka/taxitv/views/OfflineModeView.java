package com.syrelio.budka.taxitv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.syrelio.budka.taxitv.R;

/**
 * Shown once the offline time limit is reached: a progress indicator over the GeoStream or
 * Geometria background while the media list is requested again.
 */
public class OfflineModeView extends FrameLayout {

   private final ProgressBar progressBar;

   public OfflineModeView(Context context, AttributeSet attrs) {
      super(context, attrs);
      progressBar = new ProgressBar(context);
      progressBar.setVisibility(GONE);
      addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
   }

   public void showProgress(boolean isSupportGeoStream) {
      setBackgroundResource(isSupportGeoStream ? R.color.geo_stream_background : R.color.geometria_background);
      progressBar.setVisibility(VISIBLE);
   }

   public void hideProgress() {
      progressBar.setVisibility(GONE);
   }
}
