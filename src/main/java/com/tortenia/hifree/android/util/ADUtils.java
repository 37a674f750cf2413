/*
 * Builds an ad view and inserts it, centered, into a given LinearLayout. The two shorter addAD
 * overloads fill in the default refresh interval of 15 and the fade-in rotation animation, then
 * delegate to the full overload. The full overload picks the ad size from the tag: the cover tag
 * gets a square size, and every other tag gets the 320x50 banner size. Each call sets the ad test
 * mode from the debug flag before it builds the view.
 */
package com.tortenia.hifree.android.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.pririria.adlocus.AdLocusLayout;
import com.pririria.adlocus.AdLocusTargeting;
import com.tortenia.hifree.android.share.KKDebug;

public class ADUtils {
	public static final String KEY	= "YOUR_ADLOCUS_KEY";
	
	public static final int INTERVAL = 15;
	public static final int WIDTH	= 320;
	public static final int HEIGHT = 50;
	
	public static final int COVER_WIDTH	= 310;
	public static final int COVER_HEIGHT	= 310;

	public static final String TAG_BOTTOM = "YOUR_ADLOCUS_TAG_BOTTOM";
	public static final String TAG_COVER = "YOUR_ADLOCUS_TAG_COVER";
	public static final String TAG_TOP	= "YOUR_ADLOCUS_TAG_TOP";

	public static void addAD(Activity activity, LinearLayout layout, String tagName){
		addAD(activity, layout, tagName, INTERVAL);
	}

	public static void addAD(Activity activity, LinearLayout layout, String tagName, int interval){
		addAD(activity, layout, tagName, interval, AdLocusLayout.ANIMATION_FADE_IN);
	}

	public static void addAD(Activity activity, LinearLayout layout, String tagName, int interval,
			int rotateanimation){
		// If either argument is null, no view is added and only an error is logged.
		if (layout != null && activity != null){
			AdLocusTargeting.setTestMode(KKDebug.IN_DEBUG);

			AdLocusLayout adlocusLayout;
			// tagName must not be null here, or equals throws. A cover ad on a display that
			// reports exactly 320 pixels high by 480 wide is fixed at 200x200. Any other display,
			// including 480 high by 320 wide, gets COVER_WIDTH x COVER_HEIGHT (310x310).
			if(tagName.equals(TAG_COVER)){
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int h	= metrics.heightPixels;
				int w	= metrics.widthPixels;
				KKDebug.i("addAD screen size = " + h + "x" + w);
				if(h == 320 && w == 480){
					//fix w/h to 200
					adlocusLayout	= new AdLocusLayout(activity, KEY, interval, tagName, 200, 200);
				}else{
					adlocusLayout	= new AdLocusLayout(activity, KEY, interval, tagName, COVER_WIDTH, COVER_HEIGHT);
				}
			}else{
				adlocusLayout	= new AdLocusLayout(activity, KEY, interval, tagName, WIDTH, HEIGHT);
			}
			adlocusLayout.setRotateAnimation(rotateanimation);
			// Wrap-content size with center gravity keeps the ad at its requested size in the
			// middle of the row, and horizontal gravity on the parent centers its children.
			LinearLayout.LayoutParams adLocusLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			adLocusLayoutParams.gravity = Gravity.CENTER;
			layout.addView(adlocusLayout, adLocusLayoutParams);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);

			layout.invalidate();
		} else {
			KKDebug.e("AdLocus", "Layout or Activity is Null!");
		}
	}
}
