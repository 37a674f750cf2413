package com.pririria.adlocus.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;

/**
 * Process-wide device values: the application context, the screen density, the device id and the
 * push registration id.
 */
public final class DeviceRegistry {
	/**
	 * Only the application context is held, so a registered activity is not kept.
	 */
	private static Context context;
	private static double density = 1.0;

	public static void register(Activity activity) {
		init(activity);
	}

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
		// Each call overwrites both values, so the last caller's density wins.
		density = ctx.getResources().getDisplayMetrics().density;
	}

	public static String getDeviceId() {
		// init must have run first, or context is null.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * A null id removes the stored one, which turns push off.
	 */
	public static void setRegistrationId(Context ctx, String id) {
		ctx.getSharedPreferences("AdLocusDevice", Context.MODE_PRIVATE).edit()
				.putString("registration_id", id).commit();
	}

	public static String getRegistrationId(Context ctx) {
		return ctx.getSharedPreferences("AdLocusDevice", Context.MODE_PRIVATE)
				.getString("registration_id", null);
	}

	public static double getDensity() {
		return density;
	}

	/**
	 * Same rounding as the layout's size caps: 320 dp at density 1.5 gives 480.
	 */
	public static int scale(int dp, double density) {
		// The cast truncates: 33 dp at 1.5 gives 49.5, which becomes 49.
		return (int) (dp * density);
	}

	/**
	 * Reads a static int field of a generated R class; 0 when it is missing.
	 */
	public static int getResourceId(Class rClass, String field) {
		try {
			// A missing field, a field that is not an int, or one that is not static gives 0.
			return rClass.getField(field).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	public static Bitmap getIconBitmap(int index) {
		// Index 3 reads the asset pm_icon_3.png.
		return loadBitmap("pm_icon_" + index + ".png");
	}

	public static Bitmap getClickIconBitmap(int index) {
		return loadBitmap("pm_click_icon_" + index + ".png");
	}

	/**
	 * Decodes an image from the application's assets; null when it cannot be read.
	 */
	public static Bitmap loadBitmap(String asset) {
		try {
			InputStream is = context.getAssets().open(asset);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
