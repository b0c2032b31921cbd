/*
 * Feeds a RecyclerView that loops endlessly by reporting a huge item count and mapping each
 * adapter position back onto the real list with a modulo. Every row view is inflated with the
 * fixed pixel size set through setHolderSize. Binding passes the wrapped item together with the
 * raw adapter position to the view holder.
 */
package com.syrelio.budka.taxitv.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syrelio.budka.taxitv.R;
import com.syrelio.budka.taxitv.models.GeoStream;
import com.syrelio.budka.taxitv.views.GeoStreamViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GeoStreamsCarouselAdapter extends RecyclerView.Adapter<GeoStreamViewHolder> {
	private final static String TAG = "GSCarouselAdapter";

	private List<GeoStream> geoStreamList = new ArrayList<>();
	private final GeoStreamViewHolder.OnGeoStreamClickListener onGeoStreamClickListener;
	private int holderWidth = 875;
	private int holderHeight = 500;

	public GeoStreamsCarouselAdapter(GeoStreamViewHolder.OnGeoStreamClickListener onGeoStreamClickListener) {
		this.onGeoStreamClickListener = onGeoStreamClickListener;
	}

	@Override
	public GeoStreamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Log.d(TAG, "GeoStreamsCarouselAdapter::onCreateViewHolder");

		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_geo_stream_row, parent, false);
		ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
		viewLayoutParams.height = holderHeight;
		viewLayoutParams.width = holderWidth;
		view.setLayoutParams(viewLayoutParams);

		return new GeoStreamViewHolder(view, onGeoStreamClickListener);
	}

	@Override
	public void onBindViewHolder(GeoStreamViewHolder holder, int position) {
		Log.d(TAG, "GeoStreamsCarouselAdapter::onBindViewHolder[" + position + "]");

		// Passes the raw adapter position, not the wrapped index; getItemIndex converts between
		// them.
		holder.bind(getItem(position), position, "button.geoStreamsCarousel");
	}

	@Override
	public int getItemCount() {
		int listSize = geoStreamList.size();

		// Returns the largest multiple of the list size that fits in an int, so the final position
		// maps to the last item; e.g. size 3 gives 2147483647 / 3 * 3 = 2147483646.
		return (listSize == 0) ? 0 : (Integer.MAX_VALUE / listSize * listSize);
	}

	/**
	 * Keeps the caller's list itself and redraws every row, so later changes to that list show up
	 * on the next bind.
	 */
	public void submitList(List<GeoStream> list) {
		geoStreamList = list;
		notifyDataSetChanged();
	}

	/**
	 * Affects only holders created afterwards; views that already exist keep their old layout
	 * params.
	 */
	public void setHolderSize(int width, int height) {
		this.holderWidth = width;
		this.holderHeight = height;
	}

	public List<GeoStream> getGeoStreamList() {
		return geoStreamList;
	}

	/**
	 * Wraps a carousel position onto the list, e.g. position 7 with 3 items gives 1; gives -1 for
	 * an empty list.
	 */
	public int getItemIndex(int position) {
		int listSize = geoStreamList.size();

		return (listSize != 0) ? position % listSize : -1;
	}

	/**
	 * Yields null only when the list is empty, which getItemCount already reports as zero rows.
	 */
	private GeoStream getItem(int position) {
		int realPosition = getItemIndex(position);
		GeoStream geoStream = null;

		if (realPosition >= 0) {
			geoStream = geoStreamList.get(realPosition);
		}

		return geoStream;
	}
}
