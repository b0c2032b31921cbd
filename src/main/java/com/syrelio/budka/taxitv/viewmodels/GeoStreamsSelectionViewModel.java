/*
 * Holds geo stream screen state in LiveData fields, so every screen that shares this ViewModel
 * sees the same API handle, forbidden flag, confirmation flag, selection and initial stream id.
 * Writers call the setters, which use setValue and so must run on the main thread. Readers either
 * observe the two exposed LiveData objects or read the current value through the getters, which
 * return null until a setter has run.
 */
package com.syrelio.budka.taxitv.viewmodels;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrelio.budka.taxitv.interfaces.IGeoScreenAPI;
import com.syrelio.budka.taxitv.models.MediaListResponse;

import java.util.List;

/**
 * ViewModel used to share geo stream selection state between screens.
 */
public class GeoStreamsSelectionViewModel extends ViewModel
{
	private final MutableLiveData<IGeoScreenAPI> geoScreenAPI = new MutableLiveData<>();
	/**
	 * Only setGeoStreamForbidden writes this, and it writes true; no method here clears it, so
	 * once raised it stays raised for the ViewModel's lifetime.
	 */
	private final MutableLiveData<Boolean> isGeoStreamForbidden = new MutableLiveData<>();
	private final MutableLiveData<Boolean> showConfirmationAlert = new MutableLiveData<>();
	private final MutableLiveData<SelectedGeoStreams> selectedGeoStreams = new MutableLiveData<>();
	private final MutableLiveData<Integer> initSelectedGeoStreamId = new MutableLiveData<>();

	/**
	 * Used to hold selected stream ids and current list of medias.
	 */
	public static class SelectedGeoStreams
	{
		/**
		 * Bundles the ids with the media list so observers receive both in a single LiveData
		 * update.
		 */
		public SelectedGeoStreams(List<Integer> geoStreamIds, MediaListResponse mediaList)
		{
			this.geoStreamIds = geoStreamIds;
			this.mediaList = mediaList;
		}

		/**
		 * List of selected stream ids.
		 */
		public final List<Integer> geoStreamIds;

		/**
		 * Current list of medias, if one was retrieved.
		 */
		@Nullable
		public final MediaListResponse mediaList;
	}

	public void setAPI(IGeoScreenAPI api)
	{
		this.geoScreenAPI.setValue(api);
	}

	public IGeoScreenAPI getAPI()
	{
		return this.geoScreenAPI.getValue();
	}

	public LiveData<Boolean> isGeoStreamForbidden()
	{
		return this.isGeoStreamForbidden;
	}

	public void setGeoStreamForbidden()
	{
		this.isGeoStreamForbidden.setValue(true);
	}

	public LiveData<SelectedGeoStreams> getSelectedGeoStream()
	{
		return this.selectedGeoStreams;
	}

	public void setSelectedGeoStreams(SelectedGeoStreams selectedGeoStreams)
	{
		this.selectedGeoStreams.setValue(selectedGeoStreams);
	}

	public void setInitSelectedGeoStream(Integer geoStreamId)
	{
		this.initSelectedGeoStreamId.setValue(geoStreamId);
	}

	public Integer getInitSelectedGeoStreamId()
	{
		return this.initSelectedGeoStreamId.getValue();
	}
	public void setShowConfirmationAlert(boolean showConfirmationAlert)
	{
		this.showConfirmationAlert.setValue(showConfirmationAlert);
	}

	/**
	 * Unlike the other getters, this maps a never-set value to false, so callers get a primitive
	 * without a null check.
	 */
	public boolean showConfirmationAlert()
	{
		Boolean value = this.showConfirmationAlert.getValue();
		return value != null ? value : false;
	}

}
