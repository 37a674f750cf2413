package com.pririria.adlocus.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.pririria.adlocus.http.HttpUtil;
import com.pririria.adlocus.location.CellInfo;
import com.pririria.adlocus.location.CellInfoManager;
import com.pririria.adlocus.location.CellListener;
import com.pririria.adlocus.location.ScanListener;
import com.pririria.adlocus.location.WifiNetwork;
import com.pririria.adlocus.location.WifiScanner;
import com.pririria.adlocus.util.DeviceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps this device's push events and fires those whose place matches the current cell or Wi-Fi.
 * <p>
 * Push check, at start and on each CHECK_ALIVE alarm (every 6 hours): POST (form) to the push URL
 * with key (manifest ADLOCUS_KEY), device_id and registration_id. Answer:
 * {"err":0,"events":[{"event_id":"e001","begin_ts":1700000000,"end_ts":1700086400,
 * "lids":[-1,65538],"macs":["00:11:22:33:44:55"],"ad_id":"7","session_id":"s1"}]}
 * Times are in seconds. A lid is area code * 65536 + cell id (LAC and CID on GSM), -1 any cell;
 * macs are lower-case BSSIDs, "-1" any Wi-Fi. The list replaces the stored events.
 * <p>
 * An event that matches inside [begin_ts, end_ts) is dropped here, and its whole object goes to
 * onAdReceived and, as "event", to AdRequest.sendReport, so the server stops sending it. A
 * CHECK_EVENT alarm wakes the check at the next begin_ts.
 * <p>
 * Ad fetch (RetryTask): POST (form) to ApiConfig's base URL + "push/ad" with key, device_id, ad_id
 * and sid (the event's session_id). Answer: the ad fields of AdRequest.parse, where id 1 is an icon
 * notification (width and height, when not 0, pick the built-in icon and click icon), 2 a banner
 * notification (image), 3 keeps the event to retry it hourly; type 1 opens link.
 */
final class PushEngine implements CellListener, ScanListener {
	/**
	 * The keep-alive alarm repeats every six hours, inexactly.
	 */
	private static final long ALIVE_INTERVAL = 6 * AlarmManager.INTERVAL_HOUR;
	private final PushService service;
	private final AdMessageHandler messageHandler;
	private final String url;
	private boolean active = false;
	private ExecutorService worker;
	// used on the worker thread only
	private PushEventStore store;
	private CellInfo lastCell;
	private WifiNetwork[] lastNetworks;

	PushEngine(PushService service, AdMessageHandler messageHandler, String url) {
		this.service = service;
		this.messageHandler = messageHandler;
		this.url = url;
	}

	final synchronized void start() {
		if (active)
			return;
		active = true;
		// The worker must exist before the first post. Because openStore is the first task on this
		// single thread, every later task finds the store open.
		worker = Executors.newSingleThreadExecutor();
		post(new Runnable() {
			public void run() {
				openStore();
			}
		});
		CellInfoManager.getInstance(service).addListener(this);
		WifiScanner.getInstance(service).addListener(this);
		// The first alarm comes one interval from now, because the update below already covers the
		// start.
		alarms().setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALIVE_INTERVAL,
				ALIVE_INTERVAL, alarmIntent(PushService.ACTION_CHECK_ALIVE, -1));
		requestPushUpdate();
	}

	final synchronized void stop() {
		if (!active)
			return;
		CellInfoManager.getInstance(service).removeListener(this);
		WifiScanner.getInstance(service).removeListener(this);
		alarms().cancel(alarmIntent(PushService.ACTION_CHECK_ALIVE, -1));
		alarms().cancel(alarmIntent(PushService.ACTION_CHECK_EVENT, -1));
		// The store is closed on the worker, after the tasks queued before it. active is cleared
		// only after this post, since post drops tasks once inactive. shutdown still lets queued
		// tasks run.
		post(new Runnable() {
			public void run() {
				store.close();
			}
		});
		active = false;
		worker.shutdown();
	}

	/**
	 * Checks the current cell and the last scan again, for events whose time has come.
	 */
	final void refreshIfActive() {
		// The cell is read on the caller's thread. A null cell keeps the previous lastCell.
		// Nothing runs unless the engine is active.
		final CellInfo cell = CellInfoManager.getInstance(service).getCurrentCell();
		post(new Runnable() {
			public void run() {
				if (cell != null)
					lastCell = cell;
				checkEvents();
				scheduleCheck();
			}
		});
	}

	final void requestPushUpdate() {
		post(new Runnable() {
			public void run() {
				update();
			}
		});
	}

	@Override
	public final void onCellChanged(final CellInfo cell) {
		post(new Runnable() {
			public void run() {
				lastCell = cell;
				checkEvents();
			}
		});
	}

	@Override
	public final void onScanResults(final WifiNetwork[] networks) {
		post(new Runnable() {
			public void run() {
				lastNetworks = networks;
				checkEvents();
			}
		});
	}

	/**
	 * Tasks posted after stop are dropped without notice.
	 */
	private synchronized void post(Runnable task) {
		if (active)
			worker.execute(task);
	}

	private AlarmManager alarms() {
		return (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Request code 1 keeps these apart from the restart alarm PushService sets with 0.
	 */
	private PendingIntent alarmIntent(String action, long minTs) {
		Intent intent = new Intent(service, PushReceive.class);
		intent.setAction(action);
		intent.putExtra("CkeckMinTs", minTs);
		// The request code and action are the same each time, so a new CHECK_EVENT alarm replaces
		// the old one and FLAG_UPDATE_CURRENT refreshes its extras. Extras play no part in
		// matching, which is why a cancel with -1 still finds the alarm.
		return PendingIntent.getBroadcast(service, 1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void openStore() {
		store = new PushEventStore(service).open();
		SQLiteDatabase db = store.getDatabase();
		// events is keyed by event_id. le holds one row per lid, and me one row per mac, each with
		// a comma list of ids.
		db.execSQL("create table if not exists events (event_id text primary key, json text, begin_ts integer, end_ts integer)");
		db.execSQL("create table if not exists le (lid integer primary key, event_id text)");
		db.execSQL("create table if not exists me (mac text primary key, event_id text)");
	}

	private void update() {
		ArrayList params = new ArrayList();
		params.add(new BasicNameValuePair("key", service.config.key));
		params.add(new BasicNameValuePair("device_id", DeviceRegistry.getDeviceId()));
		params.add(new BasicNameValuePair("registration_id", DeviceRegistry.getRegistrationId(service)));
		String body = HttpUtil.post(url, params);
		// A failed connection keeps the stored events and skips the check.
		if (body == null)
			return;
		SQLiteDatabase db = store.getDatabase();
		// The deletes and inserts commit together. A JSONException, for instance from an event
		// lacking event_id or begin_ts, ends the transaction without success, so the whole stored
		// list is kept. An err other than 0 returns before anything is deleted.
		db.beginTransaction();
		try {
			JSONObject answer = new JSONObject(body);
			if (answer.optInt("err", -1) != 0)
				return;
			JSONArray events = answer.getJSONArray("events");
			// Ids are gathered per key first, because le and me allow one row per key. Lid 65538
			// in events e1 and e2 gives the row (65538, "e1,e2").
			HashMap lids = new HashMap();
			HashMap macs = new HashMap();
			db.delete("events", null, null);
			db.delete("le", null, null);
			db.delete("me", null, null);
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.getJSONObject(i);
				String eventId = event.getString("event_id");
				// If event_id appears twice in the answer, the later event's row is kept, but the
				// lids and macs of both are added.
				db.execSQL("insert or replace into events (event_id, json, begin_ts, end_ts) values (?, ?, ?, ?)",
						new Object[] { eventId, event.toString(), event.getLong("begin_ts"), event.getLong("end_ts") });
				JSONArray list = event.optJSONArray("lids");
				for (int j = 0; list != null && j < list.length(); j++)
					addEventId(lids, Long.valueOf(list.getLong(j)), eventId);
				list = event.optJSONArray("macs");
				for (int j = 0; list != null && j < list.length(); j++)
					addEventId(macs, list.getString(j).toLowerCase(), eventId);
			}
			insertLists(db, "insert into le (lid, event_id) values (?, ?)", lids);
			insertLists(db, "insert into me (mac, event_id) values (?, ?)", macs);
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			// an unreadable answer keeps the stored events
			return;
		} finally {
			db.endTransaction();
		}
		// This runs only after a successful commit, so new events can fire at once.
		checkEvents();
		scheduleCheck();
	}

	private static void addEventId(HashMap lists, Object key, String eventId) {
		String ids = (String) lists.get(key);
		lists.put(key, ids == null ? eventId : ids + "," + eventId);
	}

	private static void insertLists(SQLiteDatabase db, String sql, HashMap lists) {
		Iterator it = lists.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			db.execSQL(sql, new Object[] { entry.getKey(), entry.getValue() });
		}
	}

	/**
	 * Fires the events of the last cell and scan that are inside their window. Matched events
	 * are removed, also those already over, so each one fires at most once.
	 */
	private void checkEvents() {
		StringBuilder ids = new StringBuilder();
		if (lastCell != null) {
			// Ids for the current cell and for key -1 are collected, each list followed by a
			// comma.
			HashMap slot = store.loadEventsBySlot(lastCell.getAreaCode());
			Object[] lists = { slot.get(lastCell.getCellId()), slot.get(-1) };
			for (Object list : lists) {
				if (list != null)
					ids.append(list).append(',');
			}
		}
		if (lastNetworks != null) {
			String[] macs = new String[lastNetworks.length];
			for (int i = 0; i < macs.length; i++)
				macs[i] = lastNetworks[i].getBssid();
			ids.append(store.getEventIdsByMacs(macs));
		}
		long now = System.currentTimeMillis();
		// Empty pieces are skipped.
		for (String eventId : ids.toString().split(",")) {
			// an id seen twice is gone from the store the second time
			EventRecord event = eventId.length() == 0 ? null : store.getEvent(eventId);
			// Events that have not begun stay stored for a later check.
			if (event == null || now < event.beginMillis)
				continue;
			// An event is removed before it fires. One whose end has passed is removed without
			// firing.
			store.removeEvent(eventId);
			if (now < event.endMillis) {
				messageHandler.onAdReceived(event.json);
				service.reportEvent(event.json);
			}
		}
	}

	/**
	 * Sets the CHECK_EVENT alarm to the earliest begin_ts still to come.
	 */
	private void scheduleCheck() {
		SQLiteStatement statement = store.getDatabase().compileStatement(
				"select ifnull(min(begin_ts), -1) from events where begin_ts > ?");
		// begin_ts is in seconds, hence the division here and the multiplication below: 1700000000
		// sets the alarm at 1700000000000 ms.
		statement.bindLong(1, System.currentTimeMillis() / 1000L);
		long next = statement.simpleQueryForLong();
		statement.close();
		// -1 means no event is still to come, and an alarm set earlier is left as it is.
		if (next != -1)
			alarms().set(AlarmManager.RTC_WAKEUP, next * 1000L, alarmIntent(PushService.ACTION_CHECK_EVENT, next));
	}
}
