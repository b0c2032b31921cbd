/*
 * Rescales every visible child after each layout pass and each horizontal scroll; vertical
 * scrolling does not rescale.
 */
package com.syrelio.budka.taxitv.views;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Carousel layout: cards shrink with their distance from the centre, the centred card at full
 * size.
 */
public class ZoomCenterCardLayoutManager extends LinearLayoutManager {

   private static final float MinScale = 0.8f;

   public ZoomCenterCardLayoutManager(Context context, int orientation, boolean reverseLayout) {
      super(context, orientation, reverseLayout);
   }

   @Override
   public void onLayoutCompleted(RecyclerView.State state) {
      super.onLayoutCompleted(state);
      scaleChildren();
   }

   @Override
   public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
      int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
      scaleChildren();
      return scrolled;
   }

   private void scaleChildren() {
      float center = getWidth() / 2f;
      for (int i = 0; i < getChildCount(); i++) {
         View child = getChildAt(i);
         float childCenter = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f;
         // Distance is a fraction of half the width, capped at 1: with width 1000, a child centred
         // at 700 gets 0.4 and scale 0.92, and one at 0 gets 0.8; max(1, center) avoids dividing
         // by zero before the view has a width.
         float distance = Math.min(1f, Math.abs(center - childCenter) / Math.max(1f, center));
         float scale = 1f - (1f - MinScale) * distance;
         child.setScaleX(scale);
         child.setScaleY(scale);
      }
   }
}
