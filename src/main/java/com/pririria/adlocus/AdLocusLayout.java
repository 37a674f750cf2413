package com.pririria.adlocus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.pririria.adlocus.http.HttpUtil;
import com.pririria.adlocus.util.ApiConfig;
import com.pririria.adlocus.util.DeviceRegistry;
import com.pririria.adlocus.location.CellInfoManager;
import com.pririria.adlocus.location.WifiScanner;
import com.pririria.adlocus.ui.AdData;
import com.pririria.adlocus.ui.Flip3dAnimation;
import com.pririria.adlocus.web.WebAdLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;

/**
 * Banner container that loads ads off the UI thread and swaps them in on it, pausing rotation
 * while its window is hidden.
 */
public class AdLocusLayout extends RelativeLayout implements View.OnClickListener {
	private AdListener listener;
	/**
	 * constant used for specifying rotating animation for subview rolling over
	 */
	public static final int ANIMATION_NONE = 0;

	/**
	 * constant used for specifying rotating animation for subview rolling over
	 */
	public static final int ANIMATION_FLIP_FROM_LEFT = 1;

	/**
	 * constant used for specifying rotating animation for subview rolling over
	 */
	public static final int ANIMATION_FLIP_FROM_RIGHT = 2;

	/**
	 * constant used for specifying rotating animation for subview rolling over
	 */
	public static final int ANIMATION_CURL_UP = 3;

	/**
	 * constant used for specifying rotating animation for subview rolling over
	 */
	public static final int ANIMATION_CURL_DOWN = 4;

	/**
	 * constant used for specifying rotating animation for subview rolling over
	 */
	public static final int ANIMATION_SLIDE_FROM_LEFT = 5;

	/**
	 * constant used for specifying rotating animation for subview rolling over
	 */
	public static final int ANIMATION_SLIDE_FROM_RIGHT = 6;

	/**
	 * constant used for specifying rotating animation for subview rolling over
	 */
	public static final int ANIMATION_FADE_IN = 7;

	/**
	 * constant used for specifying rotating animation for subview rolling over
	 */
	public static final int ANIMATION_RANDOM = 8;

	public static final String ADLOCUS_KEY = "ADLOCUS_KEY";

	/**
	 * True while a load or rotation is pending; a task clears it when it stops, so the layout
	 * knows to restart on becoming visible.
	 */
	boolean rotating;
	boolean visible;

	public AdData adData;

	/**
	 * reference to the ad request object used to load ad (network activity)
	 */
	public AdRequest request;

	/**
	 * reference to the Activity object that spawned this ad
	 */
	public WeakReference activityRef;

	/**
	 * reference to the AdLocusLayout object (the view for us to update)
	 */
	public WeakReference layoutRef;

	/**
	 * executor service for scheduling asynchronous tasks
	 */
	public final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);

	/**
	 * handler used for posting activity on UI thread
	 */
	public final Handler handler = new Handler();

	/**
	 * Adapter whose ad is currently shown.
	 */
	WebAdLoader currentAdapter;

	/**
	 * Adapter being prepared to replace the current one.
	 * <p>
	 * On rollover it becomes "currentAdapter" and a new one is created and
	 * loaded in its place.
	 */
	WebAdLoader nextAdapter;

	/**
	 * rotation interval, in seconds
	 */
	private int rotateInterval = -1;

	/**
	 * animation used when a new subview is pushed
	 */
	private int rotateAnimation = ANIMATION_FADE_IN;

	/**
	 * requested ad width
	 */
	private int adWidth = 320;

	/**
	 * requested ad height
	 */
	private int adHeight = 50;

	/**
	 * Creates a new instance of the AdLocusLayout class
	 * 
	 * @param activity
	 *            the Activity showing this ad
	 * @param key
	 *            the application key
	 * @param interval
	 *            rotate interval in seconds (values below 15 are raised to
	 *            15, zero or less means practically never)
	 * @param tags
	 *            tags sent with the ad request
	 * @param width
	 *            requested ad width
	 * @param height
	 *            requested ad height
	 */
	public AdLocusLayout(Activity activity, String key, int interval, String tags, int width, int height) {
		super(activity);
		if (interval <= 0) {
			// Half of Integer.MAX_VALUE seconds is about 34 years, so rotation never comes round,
			// and halving keeps the later seconds-to-milliseconds scaling from overflowing.
			this.rotateInterval = Integer.MAX_VALUE >> 1;
		} else if (interval < 15) {
			// For example, an interval of 5 is stored as 15.
			this.rotateInterval = 15;
		} else {
			this.rotateInterval = interval;
		}
		
		// Registration and the location singletons are set up before the first load is scheduled,
		// so the request can use them.
		DeviceRegistry.register(activity);
		
		CellInfoManager.getInstance(activity);
		WifiScanner.getInstance(activity);
		//create a weak reference (so nobody leaks, especially us :))
		activityRef = new WeakReference(activity);
		layoutRef = new WeakReference(this);
		adWidth = width;
		adHeight = height;
		// Requested sizes are in dp; the caps are in pixels. For example, 320x50 at density 1.5
		// caps at 480x75.
		float density = getResources().getDisplayMetrics().density;
		maxWidth = (int)(width * density);
		maxHeight = (int)(height * density);
		//set visibility flag
		visible = true;
		//set rotation
		rotating = true;

		//Schedule task to load fresh ad.
		scheduler.schedule(
				new LoadAdTask(this, key, tags, width, height), 0, TimeUnit.SECONDS);
		// Registered last; clicks before an ad arrives return early because adData is still null.
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setOnClickListener(this);
	}

	/**
	 * Returns false only when there is no live activity; a failure inside startActivity is
	 * swallowed and still returns true.
	 */
	private boolean launchIntent(Intent intent) {
		try {
			if (activityRef == null)
				return false;

			Activity activity = (Activity) activityRef.get();

			if (activity == null)
				return false;

			activity.startActivity(intent);
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Get the height that was requested for this ad
	 * 
	 * @return the height of this ad
	 */
	public int getAdHeight() {
		return adHeight;
	}

	/**
	 * Get the width that was requested for this ad
	 * 
	 * @return the width of this ad
	 */
	public int getAdWidth() {
		return adWidth;
	}

	/**
	 * Get the rate at which the ad rotates inside this layout
	 * 
	 * @return the rotate interval, in seconds
	 */
	public int getRotateInterval() {
		return rotateInterval;
	}

	@Override
	public void onClick(View v) {
		if (adData == null) {
			return;
		}
		// An id of 0 opens the network's own page instead of the ad link.
		if (adData.id == 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ad-network.example/"));
			// NEW_TASK lets the start succeed from any context; NO_HISTORY drops the browser page
			// from the back stack once the user leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
			launchIntent(intent);
		} else switch (adData.type) {
		case 1: // open link
			// A type 1 ad with no link does nothing on click.
			if (adData.link == null)
				return;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adData.link));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
			launchIntent(intent);
			break;
		case 2: // the click is sent on the scheduler thread
			final ArrayList params = new ArrayList();
			params.add(new BasicNameValuePair("device_id", DeviceRegistry.getDeviceId()));
			// This needs request to be set, which LoadAdTask does before the first ad can show.
			params.add(new BasicNameValuePair("key", request.key));
			params.add(new BasicNameValuePair("ad_id", adData.title));
			params.add(new BasicNameValuePair("sid", adData.text));
			scheduler.execute(new Runnable() {
				public void run() {
					HttpUtil.post(ApiConfig.BASE_URL + "click", params);
				}
			});
			break;
		}
	}

	private int maxWidth;
	
	private int maxHeight;

	/**
	 * Caps the measured size at maxWidth and maxHeight, then shrinks one side to keep the
	 * requested ad aspect ratio.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (maxWidth > 0) {
			if (width > maxWidth) {
				widthMeasureSpec= MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
			}
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		if (maxHeight > 0) {
			if (height > maxHeight) {
				heightMeasureSpec= MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
			}
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		if (height != 0 && width != 0 && maxWidth > 0 && maxHeight > 0) {
			Log.d("123", "123");
			// For example, 320x50 gives a ratio of 0.15625.
			double ratio = (double)adHeight / (double)adWidth;
			Log.d("123", "ratio:" + ratio);
			double ow = (double)width;
			double oh = (double)height;
			Log.d("123", "ow:" + ow);
			Log.d("123", "oh:" + oh);
			double or = oh / ow;
			Log.d("123", "or:" + or);
			// In a wide slot that is too tall for the ratio, the height is cut to width times
			// ratio: at 480 px wide that is 75.
			if (width > height) {
				Log.d("123", "124");
				if (or > ratio) {
					Log.d("123", "125");
					// The cut holds for this pass only, so a wider slot later gets the taller ad.
					int cutHeight = (int) (ow * ratio);
					Log.d("123", "mMaxHeight:" + cutHeight);
					heightMeasureSpec= MeasureSpec.makeMeasureSpec(cutHeight, MeasureSpec.AT_MOST);
				}
			}
 
			// When the slot is square, neither branch runs and only the max caps apply.
			if (width < height) {
				Log.d("123", "126");
				if (or > ratio) {
					Log.d("123", "127");
					// A tall slot too tall for the ratio also gets its height cut to width times
					// ratio, for this pass only.
					heightMeasureSpec= MeasureSpec.makeMeasureSpec((int) (ow * ratio), MeasureSpec.AT_MOST);
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == View.VISIBLE) {
			//Starts the rotation
			visible = true;
			// Restarts rotation only if a task stopped it while hidden; this avoids scheduling a
			// second chain of rotations.
			if (rotating == false) {
				rotating = true;
				rotateThreadedNow();
			}
		} else {
			visible = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A list detaches its footer now and then; the scheduler's thread ends only with the
		// activity, and the tasks still queued are dropped.
		Activity activity = (Activity) activityRef.get();
		if (activity == null || activity.isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
			scheduler.shutdownNow();
	}
	
	/**
	 * Replaces whatever is shown with view, centred, and animates it in. Must run on the UI
	 * thread.
	 */
	public void pushSubView(ViewGroup view) {
		// If the layout has been collected, nothing is shown and the listener is not called.
		RelativeLayout mLayout = (RelativeLayout) layoutRef.get();
		int mAdTransition = rotateAnimation;
		
		if (mLayout != null) {
			mLayout.removeAllViews();
			LayoutParams lp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mLayout.addView(view, lp);
			
			Animation animation = null;
			
			if (mAdTransition == ANIMATION_RANDOM) {
				// Picks a value from 1 to 8, so a random pick can be ANIMATION_RANDOM itself; that
				// falls to the default case and gets only the fade.
				mAdTransition = (int) (Math.random() * 8) + 1;
			}
			
			switch (mAdTransition) {
			
				case ANIMATION_FADE_IN:
					animation = new AlphaAnimation(0, 1);
					break;
					
				case ANIMATION_SLIDE_FROM_LEFT:
					animation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, -1, 
							Animation.RELATIVE_TO_SELF,  0, 
							Animation.RELATIVE_TO_SELF,  0,
							Animation.RELATIVE_TO_SELF,  0);
					break;
					
				case ANIMATION_SLIDE_FROM_RIGHT:
					animation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF,  1, 
							Animation.RELATIVE_TO_SELF,  0, 
							Animation.RELATIVE_TO_SELF,  0,
							Animation.RELATIVE_TO_SELF,  0);
					break;
				case ANIMATION_CURL_DOWN:
					animation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0, 
							Animation.RELATIVE_TO_SELF,  0, 
							Animation.RELATIVE_TO_SELF,  -1,
							Animation.RELATIVE_TO_SELF,  0);
					break;
					
				case ANIMATION_CURL_UP:
					animation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF,  0, 
							Animation.RELATIVE_TO_SELF,  0, 
							Animation.RELATIVE_TO_SELF,  1,
							Animation.RELATIVE_TO_SELF,  0);
					break;
					
				case ANIMATION_FLIP_FROM_RIGHT:
					animation = new Flip3dAnimation(mLayout, 0);
					break;
					
				case ANIMATION_FLIP_FROM_LEFT:
					animation = new Flip3dAnimation(mLayout, 360);
					break;
					
				case ANIMATION_NONE:
				default:
					break;
			}
			// A 100 ms fade-in always plays, together with the chosen transition.
			AnimationSet animationSet = new AnimationSet(true);
			Animation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(100);
			animationSet.addAnimation(alphaAnimation);
			if (animation != null) {
				// flips take longer than the other transitions
				animation.setDuration(mAdTransition == ANIMATION_FLIP_FROM_LEFT
						|| mAdTransition == ANIMATION_FLIP_FROM_RIGHT ? 700 : 500);
				animationSet.addAnimation(animation);
			}
			mLayout.startAnimation(animationSet);
			if (listener != null) 
				listener.onReceiveAd(this);
			
		}
	}

	/**
	 * Roll over to the next ad by posting a RolloverTask on the UI thread.
	 * <p>
	 * The task moves "nextAdapter" to "currentAdapter" and starts loading a
	 * new "nextAdapter".
	 **/
	public void rollover() {
		handler.post(new RolloverTask(this));
	}

	public void rotateThreadedDelayed() {
		// This branch cannot run from the constructor, since it always sets a positive interval.
		if (rotateInterval <= 0) {
			// If the rotateInterval is not positive, don't rotate.
            rotating = false;
		} else if (!scheduler.isShutdown()) {
			// Schedule the next rotation after rotateInterval seconds; a page that finishes
			// loading after the activity is gone schedules nothing.
			scheduler.schedule(new RotateTask(this), rotateInterval,
					TimeUnit.SECONDS);
		}
	}
 
	public void rotateThreadedNow() {
		// Runs on the single scheduler thread, in order with any pending load; nothing runs once
		// the activity is gone.
		if (!scheduler.isShutdown())
			scheduler.schedule(new RotateTask(this), 0, TimeUnit.SECONDS);
	}
	
	public void setListener(AdListener listener) {
		this.listener = listener;
	}
	
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
	
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}
	
	public void setRotateAnimation(int rotateAnimation) {
		this.rotateAnimation = rotateAnimation;
	}

}
