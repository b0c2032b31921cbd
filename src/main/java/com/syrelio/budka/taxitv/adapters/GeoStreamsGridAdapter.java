/*
 * Backs a grid RecyclerView through ListAdapter, which diffs each submitted list with DiffCallback
 * so only changed rows are rebound. Rows are inflated at the fixed size from setHolderSize, and
 * getGeoStreamIndex finds a stream's position in the list being shown.
 */
package com.syrelio.budka.taxitv.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.syrelio.budka.taxitv.R;
import com.syrelio.budka.taxitv.models.GeoStream;
import com.syrelio.budka.taxitv.views.GeoStreamViewHolder;

import java.util.List;

public class GeoStreamsGridAdapter extends ListAdapter<GeoStream, GeoStreamViewHolder> {
	private final static String TAG = "GSAdapter";

	private final GeoStreamViewHolder.OnGeoStreamClickListener onGeoStreamClickListener;
	private int holderWidth = 350;
	private int holderHeight = 200;

	/**
	 * Treats rows as the same stream when their ids match and as unchanged when title and imageURL
	 * are equal; changes to other fields trigger no rebind, and title and imageURL must be
	 * non-null on the old item.
	 */
	static class DiffCallback extends DiffUtil.ItemCallback<GeoStream> {

		@Override
		public boolean areItemsTheSame(GeoStream oldItem, GeoStream newItem) {
			return oldItem.id == newItem.id;
		}

		@Override
		public boolean areContentsTheSame(GeoStream oldItem, GeoStream newItem) {
			return oldItem.title.equals(newItem.title) && oldItem.imageURL.equals(newItem.imageURL);
		}
	}

	public GeoStreamsGridAdapter(GeoStreamViewHolder.OnGeoStreamClickListener onGeoStreamClickListener) {
		super(new DiffCallback());
		this.onGeoStreamClickListener = onGeoStreamClickListener;
	}

	@Override
	public GeoStreamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Log.d(TAG, "GeoStreamsAdapter::onCreateViewHolder");

		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_geo_stream_row, parent, false);
		ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
		viewLayoutParams.height = holderHeight;
		viewLayoutParams.width = holderWidth;
		view.setLayoutParams(viewLayoutParams);

		return new GeoStreamViewHolder(view, onGeoStreamClickListener);
	}

	@Override
	public void onBindViewHolder(GeoStreamViewHolder holder, int position) {
		holder.bind(getItem(position), position, "button.geoStreamsGrid");
	}

	/**
	 * Takes effect only for holders created after the call; views that already exist keep their
	 * size.
	 */
	public void setHolderSize(int width, int height) {
		this.holderWidth = width;
		this.holderHeight = height;
	}

	public int getHolderHeight() {
		return holderHeight;
	}

	/**
	 * Scans the currently shown list in order and returns the first index whose id matches, or -1
	 * when none does, including on an empty list.
	 */
	public int getGeoStreamIndex(int geoStreamId) {
		List<GeoStream> geoStreamList = getCurrentList();

		for (int i = 0; i < geoStreamList.size(); i++) {
			if (geoStreamList.get(i).id == geoStreamId) {
				return i;
			}
		}

		return -1;
	}
}
