/*
 * Chrome client that holds back the ad until its page has loaded: at the first progress report of
 * 100 it hands the WebView's container to the layout and schedules the next rotation.
 */
package com.pririria.adlocus.web;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.pririria.adlocus.AdLocusLayout;

final class AdPageProgressClient extends WebChromeClient {
	final WebAdLoader owner;
	private final AdLocusLayout layout;
	private final RelativeLayout container;
	boolean pageLoaded = false;
	
	AdPageProgressClient(WebAdLoader owner, AdLocusLayout layout, RelativeLayout container) {
		this.owner = owner;
		this.layout = layout;
		this.container = container;
	}
	
	@Override
	public final void onProgressChanged(WebView view, int progress) {
	    super.onProgressChanged(view, progress);
	    
	    // pageLoaded absorbs repeated 100 reports, so the container is pushed only once.
	    if(progress == 100 && !pageLoaded) {
	    	pageLoaded = true;
	    	layout.pushSubView(container);
			layout.rotateThreadedDelayed();
	    }
	}
}
