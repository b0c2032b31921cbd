/*
 * WebView that exposes a JavaScript interface object to page scripts under the name appJSInterface
 * and triggers the page's startMedia() function. The mediaStarted flag makes startMedia run the
 * script at most once, since nothing in this class resets it.
 */
package com.syrelio.budka.taxitv.views;

import android.content.Context;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GeoScreenHTMLView extends WebView
{
	private boolean mediaStarted = false;
	private GeoScreenJSInterface jsInterface;

	public GeoScreenHTMLView(Context context)
	{
		super(context);
	}

	void setJSInterface(@NonNull final GeoScreenJSInterface geoScreenJSInterface)
	{
		this.jsInterface = geoScreenJSInterface;
		this.addJavascriptInterface(this.jsInterface, "appJSInterface");
	}

	@Nullable
	GeoScreenJSInterface getJSInterface()
	{
		return this.jsInterface;
	}

	public boolean mediaStarted()
	{
		return this.mediaStarted;
	}

	public void startMedia()
	{
		if (this.mediaStarted)
		{
			return;
		}

		this.mediaStarted = true;
		this.loadUrl("javascript:startMedia();");
	}
}
