/*
 * Web client for ad pages: a load error hides the WebView and rotates to the next ad at once, and
 * http, https or tel links open through an outside activity.
 */
package com.pririria.adlocus.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pririria.adlocus.AdLocusLayout;

final class AdWebViewClient extends WebViewClient {
	final WebAdLoader owner;
	private final Context context;
	private final AdLocusLayout layout;
	
	AdWebViewClient(WebAdLoader owner, AdLocusLayout layout, Context context) {
		this.owner = owner;
		this.layout = layout;
		this.context = context;
	}
	
	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		view.setVisibility(View.GONE);
		layout.rotateThreadedNow();
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the link itself; other schemes get the
		// default handling. "tel" is matched without a colon, so any URL starting with those
		// letters counts.
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel")) {

		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    context.startActivity(intent);
		    return true;
		  }
		return super.shouldOverrideUrlLoading(view, url);
	}

}
