/*
 * Background service that polls a push endpoint, turns pushed messages into ad notifications and
 * keeps itself scheduled. onCreate sets up device helpers and hands the service to a
 * PushStartThread. start() creates a one-thread scheduler that runs run() hourly and a PushEngine
 * that is given this service as its message handler. Each message is parsed for its ad and session
 * ids and queued as a RetryTask with a PushResultHandler. Messages saved by recordType3Event live
 * in shared preferences behind one lock, and run() replays them one at a time.
 */
package com.pririria.adlocus.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.pririria.adlocus.AdLocusTargeting;
import com.pririria.adlocus.AdRequest;
import com.pririria.adlocus.util.ApiConfig;
import com.pririria.adlocus.util.DeviceRegistry;
import com.pririria.adlocus.location.CellInfoManager;
import com.pririria.adlocus.location.WifiScanner;
import com.pririria.adlocus.ui.AdData;

import android.app.NotificationManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service implements AdMessageHandler,Runnable {
	
	/**
	 * Created anew on each start() and shared by the hourly run() and the tasks that onAdReceived
	 * queues, so it must exist before any message arrives.
	 */
	ScheduledExecutorService scheduler;
	NotificationManager notificationManager;
	private PushEngine pushChecker;
	ApiConfig config;
	/**
	 * Read by onDestroy: when true and push is still needed, an alarm is set that makes
	 * PushReceive start the service again.
	 */
	boolean restartOnDestroy = true;
	/**
	 * Guarded by the synchronized start() and stop(), so only one scheduler and engine are live at
	 * a time.
	 */
	private boolean running = false;
	/**
	 * Epoch hour number of the last saved type 3 event; run() skips any run in that same hour. -1
	 * means none yet.
	 */
	private long lastHour = -1;
	/**
	 * Serialises the read-modify-write of the saved event list between recordType3Event and run().
	 */
	private Object lock = new Object();
	/**
	 * Bound to the looper of the thread that constructs the service.
	 */
	Handler handler = new Handler();
	public PushService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		DeviceRegistry.init(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		CellInfoManager.getInstance(this);
		WifiScanner.getInstance(this);
		new PushStartThread(this).start();
	}
	
	@Override
	public void onDestroy() {
		stop();
		// schedule a check broadcast shortly after the service goes down
		if (restartOnDestroy && AdLocusTargeting.isNeedPush(this))
		{
			Intent i = new Intent(this, PushReceive.class);
			i.setAction(PushService.ACTION_CHECK_EVENT);
			// PushReceive turns this broadcast into a CHECK_EVENT start of the service. No minimum
			// timestamp extra is set here, so it arrives as -1.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
			// RTC_WAKEUP fires at wall-clock time 30 s ahead, even while the device sleeps.
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000L, pi);
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{

			String action = intent.getAction();
			// Both actions do nothing until start() has created the engine. Boot and start-service
			// intents only make sure the service is running.
			if (PushService.ACTION_CHECK_EVENT.equals(action))
			{
				if (pushChecker != null)
					pushChecker.refreshIfActive();
			}
			else if (PushService.ACTION_CHECK_ALIVE.equals(action))
			{
				if (pushChecker != null)
					pushChecker.requestPushUpdate();
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent, which is why intent is checked.
		return START_STICKY;
	}
	

	static final String ACTION_CHECK_EVENT = "com.pririria.location.push.action.CHECK_EVENT";
	static final String ACTION_CHECK_ALIVE = "com.pririria.location.push.action.CHECK_ALIVE";

	private static final String PUSH_URL = "http://api.example/devpush/check";
	
	public final synchronized boolean start() {
			// stop() clears any earlier run first, so running is always false here, a fresh
			// scheduler and engine are always built, and the method returns true.
			stop();
			if (!running)
			{
				running = true;
				// Initial delay example: at 10:20:30 UTC, now % 3600 = 1230, so delay = 3600 -
				// 1230 + 60 = 2430 s and the first run is at 11:01:00.
				scheduler = Executors.newScheduledThreadPool(1);
				// first run one minute past the next full hour, then hourly
				scheduler.scheduleAtFixedRate(this,(int) (3600 - (System.currentTimeMillis() / 1000 % 3600) + 60), 3600, TimeUnit.SECONDS);	
				// the engine may call onAdReceived at once, which needs the scheduler
				pushChecker = new PushEngine(this,this,PUSH_URL);
				pushChecker.start();
			}
			return running;
	}
	
	final void applyConfig(ApiConfig config) {
		this.config = config;
	}

	/**
	 * The engine is stopped before the scheduler. shutdown() rejects new tasks, cancels the hourly
	 * periodic run by default and still lets already queued delayed tasks run.
	 */
	private synchronized void stop() {
			if (running)
			{
				running = false;
				if (pushChecker != null)
				{
					pushChecker.stop();
				}
				scheduler.shutdown();
			}
	}
	
	/**
	 * Static and incremented per notification, so each ad gets a new id instead of replacing the
	 * previous one.
	 */
	static int notificationId = 0;
	/**
	 * Builds the custom layout from the library's R classes found by reflection. Returns null when
	 * those classes are missing or the ad has nothing to show.
	 */
	private RemoteViews buildRemoteViews(AdData ad) {
		Class layoutClass = null;
		Class idClass = null;
		try {
			layoutClass = Class.forName("com.pririria.adlocus.AdLocusLib.R$layout");
			idClass = Class.forName("com.pririria.adlocus.AdLocusLib.R$id");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		RemoteViews remoteViews = new RemoteViews(getPackageName(), DeviceRegistry.getResourceId(layoutClass, "prome_layout"));

		// ad.id 1 selects the icon form and 2 the banner form; any other id yields null.
		switch (ad.id) {
		case 1:
			Log.d("Hi AdLocus SDK", "Serving custom type: icon");
			// The icon form needs either a nonzero width or an image. Width 0 uses the image, and
			// a nonzero width is passed to getIconBitmap instead.
			if (ad.width != 0 || ad.image != null)
			{
				int icId = DeviceRegistry.getResourceId(idClass, "ProMe_NotificationIcon");
				remoteViews.setViewVisibility(icId, View.VISIBLE);
				switch (ad.width) {
				case 0:
					remoteViews.setImageViewBitmap(icId, ad.image);
					break;
				default:
					remoteViews.setImageViewBitmap(icId, DeviceRegistry.getIconBitmap(ad.width));
					break;
				}
				int textId = DeviceRegistry.getResourceId(idClass, "ProMe_NotificationText");
				remoteViews.setViewVisibility(textId, View.VISIBLE);
				remoteViews.setTextViewText(textId, ad.caption);
				remoteViews.setImageViewBitmap(DeviceRegistry.getResourceId(idClass, "ProMe_NotificationClickIcon"), DeviceRegistry.getClickIconBitmap(ad.height));
				remoteViews.setImageViewBitmap(DeviceRegistry.getResourceId(idClass, "ProMe_NotificationLogo"), DeviceRegistry.loadBitmap("pm_ad_logo_728.png"));
				return remoteViews;
			}
			break;

		case 2:
			Log.d("Hi AdLocus SDK", "Serving custom type: banner");
			// The banner form needs an image and hides the click icon and logo views.
			if (ad.image != null)
			{
				int imageId = DeviceRegistry.getResourceId(idClass, "ProMe_NotificationImage");
				remoteViews.setViewVisibility(imageId, View.VISIBLE);
				remoteViews.setImageViewBitmap(imageId, ad.image);
				remoteViews.setViewVisibility(DeviceRegistry.getResourceId(idClass, "ProMe_NotificationClickIcon"), View.GONE);
				remoteViews.setViewVisibility(DeviceRegistry.getResourceId(idClass, "ProMe_NotificationLogo"), View.GONE);
				return remoteViews;
			}
			break;
		}
		return null;
	}

	/**
	 * Posts one notification for the ad. Only type 1 with a link gets a tap action that opens the
	 * link; every other case has none.
	 */
	static void showNotification(PushService service, String title, String text, String ticker, AdData ad) {
		Class drawableClass = null;
		try {
			drawableClass = Class.forName("com.pririria.adlocus.AdLocusLib.R$drawable");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}
		int iconId = DeviceRegistry.getResourceId(drawableClass, "al_icon");
		long when = System.currentTimeMillis();
		Context context = service.getApplicationContext();
		Intent intent;
		switch (ad.type) {
		case 1:
			if (ad.link != null)
			{
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.link));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			}
			Log.w("Hi AdLocus SDK", "In onInterceptTouchEvent(), but custom.link is null");
			// no link: falls through to the default case, a notification without a content intent
		default:
			intent = null;
			break;
		}
		if (intent != null)
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Math.round(10000.0f) is just 10000. FLAG_UPDATE_CURRENT updates a matching existing
		// PendingIntent instead of keeping its old extras.
		PendingIntent contentIntent = intent == null ? null : PendingIntent.getActivity(service, Math.round(10000.0f), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(iconId, ticker, when);
		notification.setLatestEventInfo(context, title, text, contentIntent);
		// Assignment replaces all flags, so the notification is cleared when tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Replaces the content view set by setLatestEventInfo; a null from buildRemoteViews leaves
		// none.
		notification.contentView = service.buildRemoteViews(ad);
		service.notificationManager.notify(notificationId++, notification);
		service.handler.post(new NoOpTask(service));
	}

	@Override
	public final void onAdReceived(String msg) {
		try {
			JSONObject obj = new JSONObject(msg);
			String adId = obj.getString("ad_id");
			String sessionId = obj.getString("session_id");
			RetryTask task = new RetryTask(this,adId, sessionId);
			PushResultHandler handler = new PushResultHandler(this,msg, task);
			task.setListener(handler);
			scheduler.schedule(task, 0, TimeUnit.SECONDS);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Appends the message to a JSON array in the AdLocusPushService preferences and marks the
	 * current hour so that hour's scheduled run is skipped. Duplicates are stored as-is, and a
	 * parse failure silently drops the message.
	 */
	final void recordType3Event(String msg) {
		lastHour = System.currentTimeMillis() / 1000 / 3600;
		synchronized(lock) {
			SharedPreferences sp = getSharedPreferences("AdLocusPushService", Context.MODE_PRIVATE);
			String json = sp.getString("type3event","[]");
			try {
				JSONArray data= new JSONArray(json);
				data.put(msg);
				sp.edit().putString("type3event", data.toString()).commit();
			} catch (JSONException e) {
			}
		}
	}
	
	final int reportEvent(String event) {
		AdRequest.sendReport(this, event);
		return 0;
	}
	
	public void run() {
			// Example: an event saved at 10:15 UTC sets lastHour to that epoch hour, so a run at
			// 10:59 returns at once and the next hourly run proceeds.
			if (System.currentTimeMillis() / 1000 / 3600 == lastHour)
				return;
			synchronized(lock) {
					SharedPreferences sp = getSharedPreferences("AdLocusPushService", Context.MODE_PRIVATE);
					String json = sp.getString("type3event","[]");
					try {
						JSONArray data = new JSONArray(json);
						// An empty list gives null and nothing happens, which also ends the
						// 30-second chain below.
						String result = data.optString(0, null);
						if (result != null) {
							// keep the remaining distinct events, retry the first one
							Set<String> saveData = new HashSet<String>(); 
							for(int i = 1 ; i< data.length();i++) {
								if (data.optString(i, null) != null)
								{
									saveData.add(data.optString(i));
								}
							}
							// The set drops copies of the retried message and other duplicates,
							// and saved order is lost. Example: [a, b, a, c] retries a and saves b
							// and c in set order.
							saveData.remove(result);
							JSONArray cur = new JSONArray();
							for (String s : saveData) {
								cur.put(s);
							}
							// The retry is queued on the same one-thread scheduler, so it runs
							// only after this method returns.
							onAdReceived(result);
							// Runs again in 30 s to take the next saved message until none are
							// left. The lastHour check still applies to each run.
							scheduler.schedule(this, 30, TimeUnit.SECONDS);
							// Committed while the lock is still held, so a concurrent
							// recordType3Event appends to this shorter list and is not
							// overwritten.
							sp.edit().putString("type3event", cur.toString()).commit();
						}
						
					} catch (JSONException e) {
					}
			}
		}


}
