/*
 * A VideoView that can ignore the parent's size limits and measure itself at the exact video size
 * given by updateVideoSize. It also refuses focus requests arriving through the two-argument
 * requestFocus.
 */
package com.syrelio.budka.taxitv.views;

import android.content.Context;
import android.graphics.Rect;
import android.widget.VideoView;

public class GeoScreenVideoView extends VideoView
{
    private boolean shouldScaleToFill = false;
    /**
     * Raw video pixel size. Both values are 0 until updateVideoSize runs, so scale-to-fill
     * measures 0x0 before then.
     */
    private int videoWidth, videoHeight;

    public GeoScreenVideoView(Context context) {
        super(context);
    }

    /**
     * Asks for a new layout only when scale-to-fill is on, because only that mode uses these
     * values in onMeasure.
     */
    public void updateVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        if (shouldScaleToFill) {
            requestLayout();
        }
    }

    public void setShouldScaleToFill(boolean shouldScaleToFill) {
        this.shouldScaleToFill = shouldScaleToFill;
        if (this.shouldScaleToFill) {
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (shouldScaleToFill) {
            setMeasuredDimension(videoWidth, videoHeight);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return false;
    }
}
