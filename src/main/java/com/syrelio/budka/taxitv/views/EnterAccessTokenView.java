/*
 * Drives a three-stage setup screen (a permissions panel, a Wi-Fi prompt and an access token entry
 * panel), with one stage visible at a time. The host calls updateState with the current permission
 * results, Wi-Fi status and root status, and the view picks the stage. Button presses and the
 * keyboard's editor action are forwarded to the public listener. showProgressView and
 * hideProgressView bracket the host's handling of a submitted token by toggling the spinner and
 * the start button's clickability.
 */
package com.syrelio.budka.taxitv.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syrelio.budka.taxitv.R;

import java.util.ArrayList;
import java.util.List;

public class EnterAccessTokenView extends RelativeLayout
{
	/**
	 * One permission row: the label shown on a checkbox and whether it is granted; updateState
	 * reads granted to pick the stage.
	 */
	public static class PermissionInfo
	{
		public PermissionInfo(String title, boolean granted)
		{
			this.title = title;
			this.granted = granted;
		}

		final String title;
		final boolean granted;
	}

	public interface EnterAccessTokenViewListener
	{
		void onGrantPermissionsClick();
		void onGoToWiFiButtonClick();
		void onStartButtonClick(String accessToken);
	}

	private final ProgressBar progressBar;
	private final EditText accessTokenEditText;
	private final List<CheckBox> permissionViews;
	private final Button startButton;
	private final ConstraintLayout wifiInfoPanel;
	private final ConstraintLayout permissionsPanel;
	private final ConstraintLayout enterAccessKeyPanel;
	private final AppCompatTextView deviceNotRootedTextView;
	/**
	 * Set when the user presses skip and never cleared here, so later updateState calls go
	 * straight to the token panel even when no Wi-Fi is found.
	 */
	private boolean skippedWiFiInfo;
	private boolean isDeviceRooted = false;

	public EnterAccessTokenViewListener listener;

	enum ViewState
	{
		Permissions,
		Wifi,
		AccessToken
	}

	public EnterAccessTokenView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflate(context, R.layout.view_enter_access_token, this);

		progressBar = findViewById(R.id.progressBar);
		accessTokenEditText = findViewById(R.id.editText);
		wifiInfoPanel = findViewById(R.id.wifiInfoPanel);
		permissionsPanel = findViewById(R.id.permissionsPanel);
		enterAccessKeyPanel = findViewById(R.id.enterAccessKeyPanel);
		deviceNotRootedTextView = findViewById(R.id.deviceNotRootedTextView);
		permissionViews = new ArrayList<>();
		permissionViews.add(findViewById(R.id.permissionView1));
		permissionViews.add(findViewById(R.id.permissionView2));
		permissionViews.add(findViewById(R.id.permissionView3));
		permissionViews.add(findViewById(R.id.permissionView4));

		Typeface helveticaNeueThin = Typeface.createFromAsset(context.getAssets(),"fonts/HelveticaNeue-Thin.ttf");
		final AppCompatTextView wifiInfoTextView = findViewById(R.id.wifiInfoTextView);
		wifiInfoTextView.setTypeface(helveticaNeueThin);

		Typeface openSansSemiBold = Typeface.createFromAsset(getContext().getAssets(),"fonts/OpenSans-SemiBold.ttf");

		final AppCompatTextView requiredPermissionsLabel = findViewById(R.id.requiredPermissionsLabel);
		requiredPermissionsLabel.setTypeface(openSansSemiBold);

		for (CheckBox permissionView : permissionViews)
		{
			permissionView.setTypeface(openSansSemiBold);
		}

		accessTokenEditText.setTextColor(getResources().getColor(android.R.color.white));

		accessTokenEditText.setOnEditorActionListener((v, actionId, event) ->
		{
			// The listener is notified even for an empty field, so the host must handle an empty
			// token; the keyboard is hidden only when there is text.
			boolean accepted = v.getText().length() > 0;

			if (accepted)
			{
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

			if (listener != null)
			{
				listener.onStartButtonClick(v.getText().toString());
			}

			// Consume the action only when the field is empty
			return !accepted;
		});

		startButton = findViewById(R.id.startButton);
		startButton.setOnClickListener(view ->
		{
			if (listener != null)
			{
				listener.onStartButtonClick(accessTokenEditText.getText().toString());
			}
		});

		final Button skipBtn = findViewById(R.id.skipWiFiSettings);
		skipBtn.setOnClickListener(view ->
		{
			// Recording the skip first lets later updateState calls keep the token panel instead
			// of returning to the Wi-Fi prompt.
			skippedWiFiInfo = true;
			updatePanelVisibility(ViewState.AccessToken);
		});

		final Button goToWifiSettingsButton = findViewById(R.id.goToWiFiSettings);
		goToWifiSettingsButton.setOnClickListener(view ->
		{
			if (listener != null)
			{
				listener.onGoToWiFiButtonClick();
			}
		});

		final Button grantPermissionsButton = findViewById(R.id.grantPermissionsButton);
		grantPermissionsButton.setOnClickListener(v ->
		{
			if (listener != null)
			{
				listener.onGrantPermissionsClick();
			}
		});
	}

	public void updateState(List<PermissionInfo> permissions, boolean isWiFiFound, boolean isDeviceRooted)
	{
		// Stored before choosing a panel, because updatePanelVisibility reads it to decide whether
		// the not-rooted notice appears.
		this.isDeviceRooted = isDeviceRooted;

		// An empty permissions list counts as all granted and moves straight to the Wi-Fi or token
		// stage.
		boolean allPermissionsGranted = true;

		for (PermissionInfo permissionInfo : permissions)
		{
			if (!permissionInfo.granted)
			{
				allPermissionsGranted = false;
				break;
			}
		}

		if (!allPermissionsGranted)
		{
			updatePanelVisibility(ViewState.Permissions);
			updatePermissionsInfo(permissions);
		}
		else if ((isWiFiFound || skippedWiFiInfo))
		{
			updatePanelVisibility(ViewState.AccessToken);
		}
		else
		{
			updatePanelVisibility(ViewState.Wifi);
		}
	}

	public void showProgressView()
	{
		startButton.setClickable(false);
		progressBar.setVisibility(VISIBLE);
	}

	public void hideProgressView()
	{
		progressBar.setVisibility(INVISIBLE);
		startButton.setClickable(true);
	}

	public void clearAccessToken()
	{
		accessTokenEditText.setText("");
	}

	/**
	 * Hides all four checkboxes first so rows from an earlier, longer list don't stay visible,
	 * then fills one per permission, up to four. Example: with two permissions, rows 1 and 2 show
	 * and rows 3 and 4 stay gone; a fifth or sixth permission would not be shown.
	 */
	private void updatePermissionsInfo(List<PermissionInfo> permissions)
	{
		for (CheckBox grantPermissionView : permissionViews)
		{
			grantPermissionView.setVisibility(GONE);
		}

		for (int i = 0; i < permissions.size() && i < permissionViews.size(); i++)
		{
			CheckBox permissionView = permissionViews.get(i);
			permissionView.setVisibility(VISIBLE);
			permissionView.setText(permissions.get(i).title);
			permissionView.setChecked(permissions.get(i).granted);
		}
	}

	private void updatePanelVisibility(ViewState viewState)
	{
		this.wifiInfoPanel.setVisibility(viewState == ViewState.Wifi ? VISIBLE : GONE);
		this.enterAccessKeyPanel.setVisibility(viewState == ViewState.AccessToken ? VISIBLE : GONE);
		this.permissionsPanel.setVisibility(viewState == ViewState.Permissions ? VISIBLE : GONE);
		// The not-rooted notice appears only on the token panel, and only when the device was
		// reported as not rooted.
		this.deviceNotRootedTextView.setVisibility(!this.isDeviceRooted && viewState == ViewState.AccessToken ? VISIBLE : GONE);
	}
}
