/*
 * Wraps a Fresco animation backend, forwarding every call to it through AnimationBackendDelegate
 * but reporting a fixed loop count, so the AnimatedDrawable2 using it stops after that many loops.
 */
package com.syrelio.budka.taxitv.views;

import androidx.annotation.Nullable;

import com.facebook.fresco.animation.backend.AnimationBackend;
import com.facebook.fresco.animation.backend.AnimationBackendDelegate;

class LoopCountModifyingBackend extends AnimationBackendDelegate<AnimationBackend> {
   private final int loopCount;

   public LoopCountModifyingBackend(@Nullable AnimationBackend animationBackend, int loopCount) {
      super(animationBackend);
      this.loopCount = loopCount;
   }

   @Override
   public int getLoopCount() {
      return loopCount;
   }
}
