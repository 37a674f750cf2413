/*
 * Triggers the next ad from the layout's scheduler: it posts a RolloverTask to the UI handler.
 */
package com.pririria.adlocus;

import java.lang.ref.WeakReference;

final class RotateTask implements Runnable {
	private WeakReference layoutRef;

	public RotateTask(AdLocusLayout layout) {
		this.layoutRef = new WeakReference(layout);
	}

	@Override
	public final void run() {
		AdLocusLayout layout = (AdLocusLayout) layoutRef.get();
		if (layout == null) {
			return;
		}
		if (!layout.visible) {
			// Clearing rotating lets onWindowVisibilityChanged restart rotation when the window is
			// shown again.
			layout.rotating = false;
		} else {
			// Render the ad by sending it to the RolloverTask
			layout.handler.post(new RolloverTask(layout));
		}
	}
}
