package com.pririria.adlocus.push;

/**
 * Runs start on the service handler's thread after PushStartThread finishes its checks.
 */
final class PushStartTask implements Runnable{
	final PushStartThread thread;
	
	PushStartTask(PushStartThread thread){
		this.thread = thread;
	}
	
	@Override
	public final void run() {
		thread.service.start();
	}
}
