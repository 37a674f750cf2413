/*
 * Fetches one pushed ad by posting the application key, device id, ad id and session id as a form
 * to the ad server's push/ad path, then hands the outcome to the PushStatusListener set through
 * setListener. A null body goes to the listener as a connection failure, and any other body goes
 * to onMessage unparsed.
 */
package com.pririria.adlocus.push;

import com.pririria.adlocus.AdLocusMedia;
import com.pririria.adlocus.http.HttpUtil;
import com.pririria.adlocus.util.ApiConfig;
import com.pririria.adlocus.util.DeviceRegistry;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Fetches one pushed ad (see PushEngine for the request). The same task is scheduled again by its
 * listener while the server cannot be reached.
 */
final class RetryTask implements Runnable {
	final PushService service;
	private final String adId;
	private final String sessionId;
	/**
	 * Optional. It must be set before run, or the request is still sent but its answer is dropped.
	 */
	private PushStatusListener listener;

	RetryTask(PushService service, String adId, String sessionId) {
		this.service = service;
		this.adId = adId;
		this.sessionId = sessionId;
	}

	final void setListener(PushStatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		ArrayList params = new ArrayList();
		params.add(new BasicNameValuePair("key", service.config.key));
		params.add(new BasicNameValuePair("device_id", DeviceRegistry.getDeviceId()));
		params.add(new BasicNameValuePair("ad_id", adId));
		params.add(new BasicNameValuePair("sid", sessionId));
		String body = HttpUtil.post(ApiConfig.BASE_URL + "push/ad", params);
		if (listener == null)
			return;
		// A null body from HttpUtil.post is the only case reported as a failure. An answer with an
		// error inside it still goes to onMessage.
		if (body == null) {
			listener.onStatusChanged(AdLocusMedia.ERROR_TYPE_CONNECTION_FAIL);
		} else {
			listener.onMessage(body);
		}
	}
}
