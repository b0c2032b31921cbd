package com.syrelio.budka.taxitv.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Transparent overlay window at the top or bottom edge: it consumes every touch, so the system
 * bars cannot be pulled out.
 */
public class TouchInterceptorViewGroup extends ViewGroup {

   public TouchInterceptorViewGroup(Context context) {
      super(context);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      return true;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      return true;
   }
}
