/*
 * Handles the outcome of pushing one stored event. A connection failure reschedules the retry task
 * on the service's scheduler after 60 seconds. A reply message is parsed into ad data: id 1 or 2
 * shows a notification, id 3 records the event JSON, and any other id is ignored.
 */
package com.pririria.adlocus.push;

import com.pririria.adlocus.AdLocusMedia;
import com.pririria.adlocus.AdRequest;
import com.pririria.adlocus.ui.AdData;

import java.util.concurrent.TimeUnit;

final class PushResultHandler implements PushStatusListener
{	
	private final String eventJson;
	private final RetryTask retryTask;
	final PushService service;
		
	PushResultHandler(PushService pushService, String event, RetryTask task) {
		service = pushService;		
		eventJson = event;
		retryTask = task;
	}

	@Override
	public final void onStatusChanged(int status) {
		switch (status) {
		case AdLocusMedia.ERROR_TYPE_CONNECTION_FAIL:
			service.scheduler.schedule(
					retryTask, 60L, TimeUnit.SECONDS);
			break;
		default:
			break;
		}
	}

	@Override
	public final void onMessage(String msg) {
		AdData ad = AdRequest.parse(msg);
		switch(ad.id){
		case 1:
		case 2:
			PushService.showNotification(service, ad.caption, "", ad.caption, ad);
			break;
		case 3:
			service.recordType3Event(eventJson);
			break;
		}
	}
}
