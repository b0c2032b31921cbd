/*
 * Shows diagnostic text about the app, session, network, sync and current media, offers four
 * action buttons, and recognises a corner-tap gesture that tells the host when to reveal the
 * panel. The host pushes data in through the setters, each of which formats a string resource and
 * replaces the text of one field. Button clicks go to the public listener; while it is null,
 * clicks do nothing, and the reset-token click first asks for confirmation. Gesture progress lives
 * in two fields that persist between calls to recognizeShowGesture.
 */
package com.syrelio.budka.taxitv.views;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.R;
import com.syrelio.budka.taxitv.models.MediaItem;
import com.syrelio.budka.taxitv.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DebugPanelView extends LinearLayout
{
	public interface DebugPanelViewListener
	{
		void onResetTokenButtonClick();
		void onGeoStreamButtonClick();
		void onHideButtonClick();
		void onCloseButtonClick();
	}

	public DebugPanelViewListener listener;

	private final AppCompatTextView mediaStatsTextView;
	private final AppCompatTextView lastSyncTextView;
	private final AppCompatTextView currentMediaIdTextView;
	private final AppCompatTextView wifiInfoTextView;
	private final AppCompatTextView currentGeoStreamIdsTextView;
	private final AppCompatTextView appVersionTextView;
	private final AppCompatTextView sessionIdTextView;
	private final AppCompatTextView currentAccessTokenTextView;

	/**
	 * Number of gesture steps matched so far (0 to 4) and the wall-clock time of the last match;
	 * both are kept across touch events.
	 */
	private int currentStepIndex = 0;
	private long lastStepTimestamp = 0;

	public DebugPanelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflate(context, R.layout.view_debug_panel, this);

		mediaStatsTextView = findViewById(R.id.mediaStats);
		lastSyncTextView = findViewById(R.id.appLastSynTime);
		currentMediaIdTextView = findViewById(R.id.currentMediaId);
		wifiInfoTextView = findViewById(R.id.wifiInfoTextView);
		currentGeoStreamIdsTextView = findViewById(R.id.currentGeoStreamIds);
		appVersionTextView = findViewById(R.id.appVersionTextView);
		sessionIdTextView = findViewById(R.id.sessionId);
		currentAccessTokenTextView = findViewById(R.id.currentAccessToken);

		final Button closeAppButton = findViewById(R.id.closeAppButton);
		closeAppButton.setOnClickListener(view -> closeBtnClicked());

		final Button hideDebugPanelButton = findViewById(R.id.hideDebugPanel);
		hideDebugPanelButton.setOnClickListener(view -> hideBtnClicked());

		final Button resetTokenButton = findViewById(R.id.resetTokenButton);
		resetTokenButton.setOnClickListener(view -> resetTokenBtnClicked());

		final Button geoStreamsButton = findViewById(R.id.geoStreamsButton);
		geoStreamsButton.setOnClickListener(view -> geoStreamBtnClicked());
	}

	public void setAppVersion(final String appVersionName, final int appVersionCode)
	{
		appVersionTextView.setText(String.format(getContext().getString(R.string.app_version), appVersionName, appVersionCode));
	}

	public void setSessionId(final String sessionId)
	{
		sessionIdTextView.setText(String.format(getContext().getString(R.string.session_id), sessionId));
	}

	public void setAccessToken(final String accessToken)
	{
		currentAccessTokenTextView.setText(String.format(getContext().getString(R.string.current_access_token), accessToken));
	}

	public void setWifiInfo(JsonObject json)
	{
		// An empty default is passed for both keys, so the check below treats a missing key like
		// an empty value; if only one is present, the other still prints as empty.
		String ssid = Utils.getOptionalString(json, "ssid", "");
		String password = Utils.getOptionalString(json, "psk", "");

		if (ssid.isEmpty() && password.isEmpty())
		{
			wifiInfoTextView.setText("");
		}
		else
		{
			wifiInfoTextView.setText(String.format(getContext().getString(R.string.current_wifi_info), ssid, password));
		}
	}

	public void setLastSyncDate(final String date)
	{
		if (date != null)
		{
			lastSyncTextView.setText(String.format(getContext().getString(R.string.last_sync_time), date));
		}
		else
		{
			lastSyncTextView.setText(getContext().getString(R.string.last_sync_time_default));
		}
	}

	public void setMediaStats(int total, int available, int missing)
	{
		mediaStatsTextView.setText(String.format(getContext().getString(R.string.media_stats), total, available, missing));
	}

	public void setMediaInfo(boolean isSplitView, MediaItem mediaItem, MediaItem secondMediaViewItem)
	{
		if (isSplitView)
		{
			// In split view the id of secondMediaViewItem is passed as the first format argument
			// and mediaItem's as the second; a missing item shows as 0.
			int firstId = (secondMediaViewItem != null) ? secondMediaViewItem.getId() : 0;
			int secondId = (mediaItem != null) ? mediaItem.getId() : 0;
			currentMediaIdTextView.setText(getContext().getString(R.string.current_media_id_split_view, firstId, secondId));
		}
		else
		{
			int id = (mediaItem != null) ? mediaItem.getId() : 0;
			currentMediaIdTextView.setText(getContext().getString(R.string.current_media_id, id));
		}
	}

	public void setSelectedGeoStreamIds(final List<Integer> geoStreamIds)
	{
		// The list must not be null. An empty list shows "-"; otherwise ids are joined with a
		// comma and space, e.g. [3, 17] becomes "3, 17".
		if (geoStreamIds.isEmpty())
		{
			currentGeoStreamIdsTextView.setText(getContext().getString(R.string.current_geo_stream_ids, "-"));
		}
		else
		{
			final List<String> geoStreamIdsStringList = new ArrayList<String>(geoStreamIds.size());
			for (Integer id : geoStreamIds)
			{
				geoStreamIdsStringList.add(String.valueOf(id));
			}
			currentGeoStreamIdsTextView.setText(getContext().getString(R.string.current_geo_stream_ids, TextUtils.join(", ", geoStreamIdsStringList)));
		}
	}

	//--------------------------------------------------------------------------
	// Debug panel gesture
	//--------------------------------------------------------------------------

	public boolean recognizeShowGesture(View v, MotionEvent event, boolean withProfile)
	{
		// Only ACTION_DOWN events advance the sequence; moves and releases always return false. A
		// miss does not reset progress; only a gap of more than 4000 ms since the last matched
		// step does, so the taps must follow each other within four seconds.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (System.currentTimeMillis() - lastStepTimestamp > 4000)
			{
				this.currentStepIndex = 0;
			}

			if (recognizeStep(v, event))
			{
				this.currentStepIndex++;
				this.lastStepTimestamp = System.currentTimeMillis();
			}

			// Four steps complete the full gesture; with withProfile true, the two top-left taps
			// alone suffice. Progress is reset before returning true, so the next gesture starts
			// from step 0.
			if (this.currentStepIndex == 4 || (withProfile && this.currentStepIndex == 2))
			{
				this.currentStepIndex = 0;
				return true;
			}
		}

		return false;
	}

	/**
	 * Tests the touch against the region required for the current step, using position as a
	 * fraction of the view size. Steps 0 and 1 need the top-left 20% corner, step 2 the top strip
	 * right of 85% width, and step 3 the right area below half height. Example on a 1000x800 view:
	 * a tap at (900, 100) gives 0.9 and 0.125, which matches step 2 but not step 3.
	 */
	private boolean recognizeStep(View v, MotionEvent event)
	{
		final float x = event.getX();
		final float y = event.getY();
		final float bw = v.getWidth();
		final float bh = v.getHeight();

		if (this.currentStepIndex == 0)
		{
			return (x / bw < 0.2 && y / bh < 0.2);
		}
		else if (this.currentStepIndex == 1)
		{
			return (x / bw < 0.2 && y / bh < 0.2);
		}
		else if (this.currentStepIndex == 2)
		{
			return (x / bw > 0.85 && y / bh < 0.2);
		}
		else if (this.currentStepIndex == 3)
		{
			return (x / bw > 0.8 && y / bh > 0.5);
		}

		return false;
	}

	//--------------------------------------------------------------------------
	// Handle button clicks
	//--------------------------------------------------------------------------

	private void geoStreamBtnClicked()
	{
		if (this.listener != null)
		{
			this.listener.onGeoStreamButtonClick();
		}
	}

	private void resetTokenBtnClicked()
	{
		Context c = getContext();
		// The listener is called only after the user confirms with the positive button; cancelling
		// closes the dialog without a callback.
		new AlertDialog.Builder(c)
				.setTitle(c.getString(R.string.reset_token_alert_title))
				.setMessage(c.getString(R.string.reset_token_alert_message))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(c.getString(R.string.dialog_yes), (dialogInterface, i) ->
				{
					if (this.listener != null)
					{
						this.listener.onResetTokenButtonClick();
					}
				})
				.setNegativeButton(c.getString(R.string.dialog_cancel), null)
				.show();
	}

	private void closeBtnClicked()
	{
		if (this.listener != null)
		{
			this.listener.onCloseButtonClick();
		}
	}

	private void hideBtnClicked()
	{
		if (this.listener != null)
		{
			this.listener.onHideButtonClick();
		}
	}

}
