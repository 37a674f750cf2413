package com.pririria.adlocus.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pririria.adlocus.AdLocusLayout;
import com.pririria.adlocus.http.ResponseListener;

import java.util.Random;

/**
 * The application key, read from the manifest meta-data ADLOCUS_KEY, and the ad server's base URL.
 */
public final class ApiConfig {
	public static final String BASE_URL = "http://ad-network.example/adlocus/";

	/**
	 * Told of every HttpUtil.post result when set.
	 */
	public static ResponseListener listener;

	/**
	 * One Random is shared by all calls.
	 */
	private static final Random random = new Random();

	public String key;

	/**
	 * count numbers drawn from [lo, hi), joined: randomDigits(0, 10, 3) may give "407".
	 */
	public static String randomDigits(int lo, int hi, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// hi must be greater than lo, or nextInt throws. Numbers of several digits make the
			// result longer: randomDigits(5, 15, 2) may give "127" (12, then 7).
			sb.append(lo + random.nextInt(hi - lo));
		}
		return sb.toString();
	}

	public static ApiConfig load(Context context) {
		ApiConfig config = new ApiConfig();
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// a numeric android:value is kept as a number, hence get and toString
			if (info.metaData != null && info.metaData.get(AdLocusLayout.ADLOCUS_KEY) != null) {
				config.key = info.metaData.get(AdLocusLayout.ADLOCUS_KEY).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return config;
	}
}
