/*
 * Fetches a media ad and counts its impression. requestMedia sends the built request on a new
 * thread, and MediaResponseHandler fills pingUrl and impressionDelay before calling
 * onMediaResultSucceed or onMediaResultError in the subclass. onMediaStart opens a timing window
 * and schedules an ImpressionTask impressionDelay seconds later on a fresh scheduler, and
 * onMediaStop cancels it. countImpression pings pingUrl at most once per start.
 */
package com.pririria.adlocus;

import android.app.Activity;

import com.pririria.adlocus.http.HttpRequest2;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class AdLocusMedia {
	private AdRequest request;

	String pingUrl;
	
	int impressionDelay;

	private WeakReference activityRef;
	
	private boolean running = false;
	
	private boolean impressed = false;
	
	private long startTime = 0;

	private ScheduledExecutorService scheduler;

	public static final int ERROR_TYPE_CONNECTION_FAIL = -999;
	
	public static final int ERROR_TYPE_NO_CONTENT = -1;
	
	public static final int ERROR_TYPE_SYSTEM = -2;
	
	public AdLocusMedia(Activity activity, String key, String tags) {
		//create a weak reference (so nobody leaks, especially us :))
		this.activityRef = new WeakReference(activity);
		// The size string is fixed to 320_50 here, whereas the layout formats its own requested
		// width and height.
		this.request = new AdRequest(
				new WeakReference(activity.getApplicationContext()), 
				key, 
				String.format("%s_%s", 320, 50), 
				tags,
				activity.getLocalClassName());
	}
	
	protected abstract void onMediaResultError(int errCode);
	
	protected abstract void onMediaResultSucceed(String mediaUrl);
	
	public synchronized void countImpression() {
		// Skips if already counted or if fewer than impressionDelay seconds have passed since
		// onMediaStart; with a delay of 5 and 3200 ms elapsed, 3200 < 5000, so nothing is sent.
		if (impressed || (System.currentTimeMillis() - startTime < impressionDelay * 1000))
			return;
		// impressed is set before the activity check, so a ping skipped because the activity is
		// gone is not tried again.
		impressed = true;
		if (activityRef.get() != null) {
			HttpRequest2 hr = new HttpRequest2(pingUrl);
			new Thread(hr).start();
		}
	}
	
	public synchronized void onMediaStart() {
		// A repeated start first stops the running one, so its scheduler is shut down before the
		// field is replaced.
		if (running)
			onMediaStop();
		
		running = true;
		impressed = false;
		startTime = System.currentTimeMillis();
		scheduler= Executors.newScheduledThreadPool(1);
		scheduler.schedule(new ImpressionTask(this), impressionDelay, TimeUnit.SECONDS);
	}
	
	public synchronized void onMediaStop() {
		if (running) {
			running = false;
			// shutdownNow, as shutdown would still run the pending ImpressionTask.
			scheduler.shutdownNow();
		}
	}

	public void requestMedia() {
		HttpRequest2 hr = new HttpRequest2(request.buildUrl());
		hr.setListener(new MediaResponseHandler(this));
		new Thread(hr).start();
	}
}
