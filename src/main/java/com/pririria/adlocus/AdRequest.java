package com.pririria.adlocus;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.pririria.adlocus.http.HttpRequest2;
import com.pririria.adlocus.http.HttpUtil;
import com.pririria.adlocus.location.CellInfo;
import com.pririria.adlocus.location.CellInfoManager;
import com.pririria.adlocus.location.WifiScanner;
import com.pririria.adlocus.ui.AdData;
import com.pririria.adlocus.util.ApiConfig;
import com.pririria.adlocus.util.DeviceRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Requests to the ad server at ApiConfig.BASE_URL (plain http, UTF-8, JSON answers).
 * <p>
 * GET ad?q and GET media?q, where q is key, size ("320_50"), tags, activity, device_id, test (0 or
 * 1), gender (0 unknown, 1 male, 2 female), age (-1 unknown) and, when set, postal_code and
 * keywords (comma list), and when the scanners have them lid (the current cell, area code * 65536
 * + cell id) and mac (the first BSSID of the last Wi-Fi scan); absent values are left out.
 * <ul>
 * <li>ad answers {"err":0,"url":ad page for the WebView, then the ad fields that parse reads}.
 * Another err or no url means no ad.</li>
 * <li>media answers {"err":0,"media":media URL,"ping":impression URL,"sec":impression delay in
 * seconds} (see MediaResponseHandler).</li>
 * <li>POST report, form key (manifest ADLOCUS_KEY), device_id, event; the answer is ignored.</li>
 * <li>POST click (AdLocusLayout, a type 2 ad), form device_id, key, ad_id (the ad's title) and sid
 * (its text); the answer is ignored.</li>
 * </ul>
 * Ad fields, all optional: id, type (1 opens link on click), title, caption, text, link, width,
 * height, x, y, and image as Base64 of a PNG or JPEG.
 */
public class AdRequest {
	public String key;
	private String size;
	private String tags;
	private String activityName;
	private Context context;
	private String url;
	private int status = AdLocusMedia.ERROR_TYPE_NO_CONTENT;
	AdData adData;

	/**
	 * The context must still be reachable, or this throws. DeviceRegistry is set up first, so the
	 * device id can be read. Only the application context is kept, so the request does not hold on
	 * to an activity.
	 */
	public AdRequest(WeakReference ctx, String key, String size, String tags, String activityName) {
		DeviceRegistry.init((Context) ctx.get());
		this.context = ((Context) ctx.get()).getApplicationContext();
		this.key = key;
		this.size = size;
		this.tags = tags;
		this.activityName = activityName;
	}

	/**
	 * Blocks for the ad request. On success getStatus is 0, and getUrl and adData hold the new ad.
	 */
	public void load() {
		HttpRequest2 hr = new HttpRequest2(ApiConfig.BASE_URL + "ad?" + buildQuery());
		hr.run();
		String body = hr.getResponse();
		// as for media, any answer other than 200 counts as a failed connection
		if (body == null) {
			status = AdLocusMedia.ERROR_TYPE_CONNECTION_FAIL;
			return;
		}
		JSONObject obj;
		try {
			obj = new JSONObject(body);
		} catch (Exception e) {
			status = AdLocusMedia.ERROR_TYPE_SYSTEM;
			return;
		}
		// The null fallback makes a missing url give null rather than an empty string, so the test
		// below catches it.
		String adUrl = obj.optString("url", null);
		if (obj.optInt("err", -1) != 0 || adUrl == null) {
			status = AdLocusMedia.ERROR_TYPE_NO_CONTENT;
			return;
		}
		url = adUrl;
		// The ad fields are read from the same body that held the url.
		adData = parse(body);
		status = 0;
	}

	public int getStatus() {
		return status;
	}

	public String getUrl() {
		return url;
	}

	public String buildUrl() {
		return ApiConfig.BASE_URL + "media?" + buildQuery();
	}

	/**
	 * The request's values as a query string, through HttpRequest2's form encoding.
	 */
	private String buildQuery() {
		// The keyword string and the keyword set are joined into one comma list. Keywords "a,b"
		// and set {c} give "a,b,c". A set alone gives its entries with no leading comma.
		String keywords = AdLocusTargeting.getKeywords();
		if (AdLocusTargeting.getKeywordSet() != null) {
			for (Object keyword : AdLocusTargeting.getKeywordSet()) {
				keywords = keywords == null ? (String) keyword : keywords + "," + keyword;
			}
		}
		CellInfo cell = CellInfoManager.getInstance(context).getCurrentCell();
		return new HttpRequest2()
				.addParam("key", key)
				.addParam("size", size)
				.addParam("tags", tags)
				.addParam("activity", activityName)
				.addParam("device_id", DeviceRegistry.getDeviceId())
				.addParam("test", AdLocusTargeting.getTestMode() ? "1" : "0")
				.addParam("gender", String.valueOf(AdLocusTargeting.getGender().ordinal()))
				.addParam("age", String.valueOf(AdLocusTargeting.getAge()))
				.addParam("postal_code", AdLocusTargeting.getPostalCode())
				.addParam("keywords", keywords)
				.addParam("lid", cell == null ? null : String.valueOf(cell.getAreaCode() * 65536L + cell.getCellId()))
				.addParam("mac", WifiScanner.getInstance(context).getFirstBssid())
				.encodeParams();
	}

	/**
	 * Never null: an answer that cannot be read gives an empty AdData (id 0).
	 */
	public static AdData parse(String json) {
		AdData ad = new AdData();
		try {
			JSONObject obj = new JSONObject(json);
			ad.id = obj.optInt("id");
			ad.type = obj.optInt("type");
			ad.title = obj.optString("title", null);
			ad.caption = obj.optString("caption", null);
			ad.text = obj.optString("text", null);
			ad.link = obj.optString("link", null);
			ad.width = obj.optInt("width");
			ad.height = obj.optInt("height");
			ad.x = obj.optInt("x");
			ad.y = obj.optInt("y");
			String image = obj.optString("image", null);
			if (image != null) {
				// Bad Base64 throws and is caught below. Bytes that are not an image make
				// decodeByteArray return null, which leaves image null.
				byte[] bytes = android.util.Base64.decode(image, android.util.Base64.DEFAULT);
				ad.image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		} catch (Exception e) {
		}
		return ad;
	}

	/**
	 * Blocks while the report is posted.
	 */
	public static void sendReport(Context context, String event) {
		ArrayList params = new ArrayList();
		// The key is read from the manifest on every call, not taken from a request's key field.
		params.add(new BasicNameValuePair("key", ApiConfig.load(context).key));
		params.add(new BasicNameValuePair("device_id", DeviceRegistry.getDeviceId()));
		params.add(new BasicNameValuePair("event", event));
		HttpUtil.post(ApiConfig.BASE_URL + "report", params);
	}
}
