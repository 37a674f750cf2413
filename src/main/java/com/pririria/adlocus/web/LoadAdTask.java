/*
 * Runnable that WebAdLoader.scheduleLoad posts to the layout's handler so loadAd runs there.
 */
package com.pririria.adlocus.web;

final class LoadAdTask implements Runnable {
	private WebAdLoader owner;

	public LoadAdTask(WebAdLoader owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.loadAd();
	}
}
