package com.syrelio.budka.taxitv.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal spacing between grid cells and on the outer edges, so a row of n cards takes
 * n * card + (n + 1) * spacing.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

   private final int spanCount;
   private final int spacing;

   public GridSpacingItemDecoration(int spanCount, int spacing) {
      this.spanCount = spanCount;
      this.spacing = spacing;
   }

   @Override
   public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      int position = parent.getChildAdapterPosition(view);
      if (position < 0) {
         return;
      }
      int column = position % spanCount;
      outRect.left = spacing - column * spacing / spanCount;
      outRect.right = (column + 1) * spacing / spanCount;
      if (position < spanCount) {
         outRect.top = spacing;
      }
      outRect.bottom = spacing;
   }
}
