/*
 * A ConstraintLayout subclass whose constructors and focus overrides all pass straight to the
 * parent, so it behaves like ConstraintLayout. The AttributeSet constructors let it be inflated
 * from XML.
 */
package com.syrelio.budka.taxitv.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class GeoStreamConstraintLayout extends ConstraintLayout
{

    public GeoStreamConstraintLayout(Context context) {
        super(context);
    }

    public GeoStreamConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GeoStreamConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GeoStreamConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
    }

}
