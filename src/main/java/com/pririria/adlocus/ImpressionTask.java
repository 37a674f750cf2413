/*
 * Runnable that, when run, asks its media object to count one impression.
 */
package com.pririria.adlocus;

final class ImpressionTask implements Runnable {
	final AdLocusMedia media;
	
	ImpressionTask(AdLocusMedia media) {
		this.media = media;
	}
	
	@Override
	public final void run(){
		media.countImpression();
	}
}
