package com.tortenia.hifree.android.share;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Debug switches and log helpers shared by the whole app.
 */
public class KKDebug {
	/**
	 * Compile-time constant: with IN_DEBUG false the debug-only branches below are never taken.
	 */
	public static final boolean IN_DEBUG = false;
	public static final boolean OPEN_NEW_FUNC = false;
	/** 0 none, 1 FET market, 2 Hami market (Hami_Apps_SDK). */
	public static final int MARKET_LICENSE = 2;

	private static final String TAG = "FibreMusic";
	/**
	 * Screens that show debug lines in their titles; every access holds its lock.
	 */
	private static final ArrayList<Activity> debugActivitys = new ArrayList<Activity>();

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	/** Trace of the player's prepare steps. */
	public static void tracePrepare(String msg) {
		Log.d(TAG + ".prepare", msg);
	}

	/** Trace of the streaming loop. */
	public static void traceStream(String msg) {
		Log.d(TAG + ".stream", msg);
	}

	/** Trace of caught failures while preparing. */
	public static void tracePrepareError(String msg) {
		Log.w(TAG + ".prepare", msg);
	}

	/** Shows the line on the registered screens' titles in debug builds; otherwise only logs it. */
	public static void updateDebugView(final String msg) {
		Log.d(TAG + ".view", msg);
		if (!IN_DEBUG)
			return;
		synchronized (debugActivitys) {
			for (final Activity activity : debugActivitys) {
				// Each title change is posted to that screen's UI thread, so callers need not be
				// on it.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.setTitle(msg);
					}
				});
			}
		}
	}

	public static void regDebugView(Activity activity) {
		synchronized (debugActivitys) {
			// A screen registered twice is still kept only once.
			if (!debugActivitys.contains(activity))
				debugActivitys.add(activity);
		}
	}

	public static void unregDebugView(Activity activity) {
		synchronized (debugActivitys) {
			debugActivitys.remove(activity);
		}
	}

	public static void showToast(Context context, String msg) {
		// Shows nothing outside debug builds or without a context.
		if (IN_DEBUG && context != null)
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
