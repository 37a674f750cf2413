package com.pririria.adlocus;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Runs on the layout's scheduler thread. It builds the request once, loads it, and then hands the
 * result to rollover.
 */
final class LoadAdTask implements Runnable {
	private WeakReference layoutRef;
	private String key;
	private String tags;
	private int width;
	private int height;

	public LoadAdTask(AdLocusLayout layout, String key, String tags, int width, int height) {
		this.layoutRef = new WeakReference(layout);
		this.key = key;
		this.tags = tags;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run() {
		AdLocusLayout layout = (AdLocusLayout) layoutRef.get();
		// Preliminary checks
		if (layout == null) {
			// The view has been collected. Return without rescheduling.
			return;
		}
		// A dead activity also stops the chain without clearing rotating.
		Activity activity = (Activity) layout.activityRef.get();
		if (activity == null) {
			// The activity is dead
			return;
		}
		// Begin processing
		if (layout.request == null) {
			layout.request = new AdRequest(
					new WeakReference(activity.getApplicationContext()), 
					key, 
					String.format(
							"%s_%s", 
							width, 
							height), 
					tags,
					activity.getLocalClassName());
		}
		
		// The request is still created while hidden, so it is ready when the layout becomes
		// visible again.
		if (!layout.visible) {
			//We're not visible, we shouldn't be refreshing in the background. AdLocusLayout will
			//wake us up when we become visible again.
			layout.rotating = false;
		} else {
			layout.request.load();
			layout.adData = layout.request.adData;

			int status = layout.request.getStatus();
			// 0 means a successful load.
			if (status == 0) { 
				// Ok. Ad was loaded. Render it on the UI thread unless we became invisible.
				if (!layout.visible) {
					layout.rotating = false;
				} else {
					// Render the ad by sending it to the RolloverTask
					layout.handler.post(new RolloverTask(layout));
				}
			} else if (status == AdLocusMedia.ERROR_TYPE_CONNECTION_FAIL){
				// Schedule a retry load ad task only if it is connection error. 
				layout.scheduler.schedule(this, 1, TimeUnit.SECONDS);
			} else {
				layout.rotating = false;
			}
		}
	}
}
