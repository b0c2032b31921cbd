/*
 * Recycler item for one stream: a name label and an image button. bind fills in the label, tags
 * the button with the caller's tag and index, and loads the stream image into the button with
 * Glide using a placeholder. The label is shown again on every bind and hidden once the image
 * arrives, so the name is visible only while the placeholder shows or after a failed load. Clicks
 * pass whatever stream was bound last, which may be null.
 */
package com.syrelio.budka.taxitv.views;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syrelio.budka.taxitv.R;
import com.syrelio.budka.taxitv.models.GeoStream;

public class GeoStreamViewHolder extends RecyclerView.ViewHolder
{

    private GeoStream geoStream;

    private final OnGeoStreamClickListener onGeoStreamClickListener;
    private final AppCompatTextView geoStreamName;
    private final AppCompatImageButton geoStreamButton;

    public GeoStreamViewHolder(View rootView, OnGeoStreamClickListener onGeoStreamClickListener) {
        super(rootView);

        this.onGeoStreamClickListener = onGeoStreamClickListener;
        this.geoStreamName = rootView.findViewById(R.id.geoStreamName);
        // Loads the typeface from the app's assets on every holder creation.
        this.geoStreamName.setTypeface(Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/OpenSans-SemiBold.ttf"));

        this.geoStreamButton = rootView.findViewById(R.id.geoStreamButton);
        // Reads geoStream when the click happens rather than at construction, so the click always
        // reflects the latest bind.
        this.geoStreamButton.setOnClickListener(view -> {
            if (this.onGeoStreamClickListener != null) {
                this.onGeoStreamClickListener.onClick(this.geoStream);
            }
        });
    }

    public void bind(GeoStream geoStream, int geoStreamIndex, String buttonTag) {
        this.geoStream = geoStream;
        // A null stream clears and hides the label, and the image load below uses "".
        if (this.geoStream != null) {
            this.geoStreamName.setText(this.geoStream.title);
            this.geoStreamName.setVisibility(View.VISIBLE);
        }
        else {
            this.geoStreamName.setText("");
            this.geoStreamName.setVisibility(View.GONE);
        }

        // The tag and the index are stored under separate ids, so each can be read back on its
        // own.
        this.geoStreamButton.setTag(R.id.geo_stream_rv_item_button_tag, buttonTag);
        this.geoStreamButton.setTag(R.id.geo_stream_rv_item_pos, geoStreamIndex);

        RequestBuilder<Drawable> request = Glide.with(this.geoStreamButton.getContext())
                .load(this.geoStream != null ? this.geoStream.imageURL : "")
                .fitCenter()
                .placeholder(R.drawable.geo_stream_placeholder);

        // Both callbacks return false, so Glide still puts the loaded image or the error result on
        // the button itself.
        request.listener(new RequestListener<Drawable>()
        {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Hides the name once a real image is shown. The next bind makes it visible again.
                geoStreamName.setVisibility(View.GONE);
                return false;
            }
        })
        .into(this.geoStreamButton);
    }

    public interface OnGeoStreamClickListener
    {
        void onClick(GeoStream geoStream);
    }

}
