/*
 * Follows a RecyclerView as it scrolls, asks the SnapHelper which child it would snap to, and
 * calls onPositionChanged once for each new adapter position. The last reported position is kept,
 * so repeated scroll callbacks on the same card report nothing.
 */
package com.syrelio.budka.taxitv.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Reports the adapter position of the snapped view whenever it changes.
 */
public class SnapOnScrollListener extends RecyclerView.OnScrollListener {

   private final SnapHelper snapHelper;
   private int snapPosition = RecyclerView.NO_POSITION;

   public SnapOnScrollListener(SnapHelper snapHelper) {
      this.snapHelper = snapHelper;
   }

   /**
    * Empty hook for a subclass to override.
    */
   public void onPositionChanged(int position) {
   }

   @Override
   public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
      View snapView = layoutManager != null ? snapHelper.findSnapView(layoutManager) : null;
      int position = snapView != null ? layoutManager.getPosition(snapView) : RecyclerView.NO_POSITION;
      // NO_POSITION is never reported, so a moment without a snap view keeps the previous
      // position.
      if (position != RecyclerView.NO_POSITION && position != snapPosition) {
         snapPosition = position;
         onPositionChanged(position);
      }
   }
}
