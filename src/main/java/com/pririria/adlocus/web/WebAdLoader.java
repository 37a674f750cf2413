/*
 * Builds a WebView ad for an AdLocusLayout. scheduleLoad posts a LoadAdTask to the layout's
 * handler, and loadAd, run there, creates a WebView centred in a RelativeLayout sized to the ad,
 * attaches the progress and web clients and loads the request URL. The container isn't added to
 * the layout here; AdPageProgressClient pushes it once the page reaches 100 percent, and
 * AdWebViewClient rotates away on error.
 */
package com.pririria.adlocus.web;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pririria.adlocus.AdLocusLayout;
import com.pririria.adlocus.util.DeviceRegistry;
import com.pririria.adlocus.ui.AdData;

import java.lang.ref.WeakReference;

public final class WebAdLoader {
	/**
	 * Held weakly so a pending load doesn't keep the layout alive; each use checks for null and
	 * stops quietly.
	 */
	protected final WeakReference layoutRef;

	public WebAdLoader(AdLocusLayout layout) {
		this.layoutRef = new WeakReference(layout);
	}
	
	public final void scheduleLoad() {
		AdLocusLayout layout = (AdLocusLayout)layoutRef.get();
		if(layout != null) {
			layout.handler.post(new LoadAdTask(this));
		}
	}
	
	public final void loadAd() {
		AdLocusLayout layout = (AdLocusLayout)layoutRef.get();
		if(layout == null) {
			return;
		}
		
		// The activity is also held weakly by the layout; if it is gone, no view is built.
		Activity activity = (Activity)layout.activityRef.get();
		if(activity == null) {
			return;
		}

		AdData data = layout.adData;
		double density = DeviceRegistry.getDensity();
		// Ad width and height are converted with the device density through DeviceRegistry.scale
		// and used for both the WebView and its container.
		int newWidth = DeviceRegistry.scale(layout.getAdWidth(), density);
		int newHeight = DeviceRegistry.scale(layout.getAdHeight(), density);
		
		RelativeLayout containerView = new RelativeLayout(activity);
		
		WebView webView = new WebView(activity);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setSupportZoom(false);
		set.setPluginsEnabled(true);
		set.setAllowFileAccess(false);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){set.setPluginState(WebSettings.PluginState.ON);}//version >= FROYO
		webView.setWebChromeClient(new AdPageProgressClient(this, layout, containerView));
		webView.setWebViewClient(new AdWebViewClient(this, layout, activity));
		// Loading starts before the view is laid out or attached; it is shown only when the
		// progress client sees 100.
		webView.loadUrl(layout.request.getUrl());
		
		android.widget.RelativeLayout.LayoutParams wvlp = new android.widget.RelativeLayout.LayoutParams(newWidth, newHeight);
		wvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The container takes FrameLayout params, while the WebView inside it gets the same size,
		// centred.
		containerView.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight));
		containerView.addView(webView, wvlp);
	}
}
