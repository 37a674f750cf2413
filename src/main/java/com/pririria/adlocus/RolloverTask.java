package com.pririria.adlocus;

import android.util.Log;

import com.pririria.adlocus.web.WebAdLoader;

import java.lang.ref.WeakReference;

/**
 * Runs on the UI thread. It promotes nextAdapter to current and starts preparing another one.
 */
final class RolloverTask implements Runnable {
	private WeakReference layoutRef;

	public RolloverTask(AdLocusLayout layout) {
		this.layoutRef = new WeakReference(layout);
	}

	@Override
	public final void run() {
		AdLocusLayout layout = (AdLocusLayout) layoutRef.get();
		if (layout == null) {
			return;
		}
		try {
			// Set a new ad
			if (layout.currentAdapter != null) {
				// The current adapter is about to be replaced
				Log.d("Hi AdLocus SDK", "AdLocus adapter will get destroyed");
			}
			// move nextAdapter to currentAdapter
			layout.currentAdapter = layout.nextAdapter;
			// On the first run nextAdapter is still null, so currentAdapter becomes null.
			layout.nextAdapter = new WebAdLoader(layout);
			layout.nextAdapter.scheduleLoad();
		} catch (Throwable t) {
			// Any failure reposts the rollover, so a failure that keeps happening will repeat
			// without end.
			layout.rollover();
		}
	}
}
