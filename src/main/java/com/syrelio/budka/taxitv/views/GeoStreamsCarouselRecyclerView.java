/*
 * A RecyclerView that also stores an item position set and read by its callers. The value starts
 * at -1, and this class never uses it in scrolling or layout.
 */
package com.syrelio.budka.taxitv.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class GeoStreamsCarouselRecyclerView extends RecyclerView
{
    private int currentItemPosition = -1;

    public GeoStreamsCarouselRecyclerView(Context context) {
        super(context);
    }

    public GeoStreamsCarouselRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GeoStreamsCarouselRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCurrentItemPosition(int position) {
        currentItemPosition = position;
    }

    public int getCurrentItemPosition() {
        return currentItemPosition;
    }
}
