/*
 * Turns the media request's HTTP response into one callback on the AdLocusMedia: a non-200 status
 * reports a connection failure, unparsable JSON a system error, and a nonzero err or a missing
 * field no content.
 */
package com.pririria.adlocus;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

import com.pririria.adlocus.http.ResponseListener;

final class MediaResponseHandler implements ResponseListener {
	final AdLocusMedia media;
	
	MediaResponseHandler(AdLocusMedia media) {
		this.media = media;
	}

	@Override
	public final void onResponse(int statusCode, String data) {
		if (statusCode == HttpStatus.SC_OK) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(data);
			} catch (JSONException e) {
				media.onMediaResultError(AdLocusMedia.ERROR_TYPE_SYSTEM);
				return;
			}
			try {
				int retCode = jsonObject.getInt("err");
				if (retCode == 0) {
					String mediaUrl = jsonObject.getString("media");
					// The ping URL and delay are stored before onMediaResultSucceed runs, so
					// onMediaStart and countImpression can use them.
					media.pingUrl = jsonObject.getString("ping");
					media.impressionDelay = jsonObject.getInt("sec");
					media.onMediaResultSucceed(mediaUrl);
				} else {
					media.onMediaResultError(AdLocusMedia.ERROR_TYPE_NO_CONTENT);
				}
			} catch (JSONException e) {
				media.onMediaResultError(AdLocusMedia.ERROR_TYPE_NO_CONTENT);
				return;
			}
		} else {
			media.onMediaResultError(AdLocusMedia.ERROR_TYPE_CONNECTION_FAIL);
		}
	}	
	
}
