/*
 * A Runnable tied to a PushService whose run does nothing.
 */
package com.pririria.adlocus.push;

final class NoOpTask implements Runnable{
	
	final PushService service;
	
	NoOpTask(PushService pushService) {
		this.service = pushService;
	}

	@Override
	public final void run() {
		// empty
	}
}
