package com.tortenia.hifree.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tortenia.hifree.android.service.KKService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServers;

/**
 * Does under Robolectric what the phone does for the app, and no more: a fresh process with the
 * manifest's permissions, the KKService the app binds and the services it starts, the activities
 * its intents name with their lifecycle and results, the main looper while background work
 * finishes, a media player that reads the proxy URL, and WebViews that fetch their pages from the
 * stand-ins. Every screen, task and request is the app's.
 */
public class AppHost {
	/**
	 * Real milliseconds pump waits before it fails.
	 */
	private static final long TIMEOUT = 40000;

	/** One started activity and where it stands in its lifecycle. */
	public static class Screen {
		public final ActivityController<? extends Activity> controller;
		/**
		 * The activity that asked for a result, or null; it gets the result when this screen
		 * finishes.
		 */
		Activity caller;
		Intent intent;
		/**
		 * resumed and stopped follow the calls made on the controller, so each lifecycle step runs
		 * only once.
		 */
		boolean resumed;
		boolean stopped;

		Screen(ActivityController<? extends Activity> controller) {
			this.controller = controller;
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();
	/** The live activities, for the receivers they registered. */
	static final List<Activity> activities = new java.util.concurrent.CopyOnWriteArrayList<Activity>();
	/**
	 * The back stack, bottom first; the last entry is the screen in front.
	 */
	public final List<Screen> stack = new ArrayList<Screen>();
	/** Intents for other apps (browser, store, media viewer), which the phone would hand on. */
	public final List<Intent> external = new ArrayList<Intent>();
	/** What the media player read from each URL it was given. */
	public final Map<String, byte[]> played = new ConcurrentHashMap<String, byte[]>();
	private final ServiceController<KKService> service;
	/** The services the app started, KKService aside (created above for its binding). */
	private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * Rises with every onStartCommand, as the start ids do on the phone.
	 */
	private int startId;
	/**
	 * The last HTML each WebView loaded, for the script that reads it; weak keys let dropped views
	 * go.
	 */
	private final Map<WebView, String> pages = new WeakHashMap<WebView, String>();

	public AppHost() {
		// Static state is reset before anything touches the app classes, so each test begins as a
		// fresh process.
		resetProcess();
		activities.clear();
		StubServers.start();
		StubServers.reset();
		// Loads queued by an earlier test's WebViews are dropped.
		HostWebView.pending.clear();
		// The player takes its duration from the URL it is given; see mediaInfo.
		ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
		// The phone grants the manifest's permissions on install (target SDK 8) and has an Android id.
		try {
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7c3b9d2468");
		// The phone creates the service on the app's first startService, before the binding it
		// asks for right after can connect.
		service = Robolectric.buildService(KKService.class).create();
		// Binding to KKService connects to this instance's binder, so no second service is
		// created.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KKService.class),
				service.get().onBind(null));
	}

	public KKService service() {
		return service.get();
	}

	/** Starts an activity as the launcher would; taskRoot false is a start forwarded to it. */
	public <T extends Activity> T launch(Class<T> cls, boolean taskRoot) {
		// NEW_TASK as the launcher uses it; there is no caller, so no result is delivered.
		start(new Intent(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, taskRoot);
		T activity = cls.cast(top());
		// One step lets the work posted during onCreate and the first requests run.
		step();
		return activity;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	public <T extends Activity> T top(Class<T> cls) {
		Activity top = top();
		return cls.isInstance(top) ? cls.cast(top) : null;
	}

	/** Runs the app until the condition holds; fails after a timeout. */
	public void pump(BooleanSupplier until) {
		// Wall-clock time, because background threads run in real time.
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			step();
			if (until.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out on " + describe());
			// A short real sleep lets worker threads progress between steps.
			sleep(20);
		}
	}

	public void pumpUntilTop(Class<? extends Activity> cls) {
		// Resumed as well, so a screen that was pushed but is not yet in front does not count.
		pump(() -> cls.isInstance(top()) && stack.get(stack.size() - 1).resumed);
	}

	/** Lets time pass on the phone's clock (the main looper's delayed work and the player). */
	public void advance(long millis) {
		// In steps, so that background work keeps pace as it would on the phone.
		long stepMillis = Math.max(100, millis / 100);
		for (long left = millis; left > 0; left -= stepMillis) {
			// The last step is shortened so that exactly millis pass.
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.min(stepMillis, left)));
			step();
			sleep(10);
		}
	}

	/** Lets the phone's time pass until the condition holds, within maxMillis of it. */
	public void advanceUntil(BooleanSupplier until, long maxMillis) {
		// The condition is checked before each 250 ms advance, so time can reach maxMillis + 250
		// before this fails.
		for (long passed = 0; !until.getAsBoolean(); passed += 250) {
			if (passed > maxMillis)
				throw new AssertionError("not reached in " + maxMillis + " ms on " + describe());
			advance(250);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interruption fails the test.
			throw new AssertionError(e);
		}
	}

	/** One round: the main looper's work, then the activities and pages it asked for. */
	public void step() {
		// Idle before and after, so that callbacks from the screens, services and pages handled in
		// this round also run within it.
		ShadowLooper.shadowMainLooper().idle();
		trace();
		startActivities();
		runServices();
		serveWebViews();
		// Finished screens close last, after this round's starts, services and page loads.
		finishActivities();
		ShadowLooper.shadowMainLooper().idle();
		trace();
	}

	/** When set, every new state of the screen in front is printed. */
	public boolean trace;
	private String traced = "";

	private void trace() {
		// Prints only when the description changes.
		if (trace && !describe().equals(traced))
			System.out.println("== " + (traced = describe()));
	}

	/** The dialog on screen, if any. */
	public AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog counts; a latest dialog that was dismissed gives null.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	public String dialogText() {
		AlertDialog dialog = dialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	public void clickDialog(int which) {
		// Expects a dialog on screen.
		dialog().getButton(which).performClick();
		step();
	}

	/** Texts of the rows a list screen shows. */
	public List<String> rows() {
		List<String> rows = new ArrayList<String>();
		Activity top = top();
		if (top instanceof ListActivity) {
			ListAdapter adapter = ((ListActivity) top).getListView().getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, ((ListActivity) top).getListView());
				if (row != null && texts(row).length() > 0)
					rows.add(texts(row));
			}
		}
		return rows;
	}

	/** The screen in front: its name, title, rows and dialog. */
	public String describe() {
		Activity top = top();
		if (top == null)
			return "(no screen)";
		StringBuilder sb = new StringBuilder(top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
		// List screens are described by their rows rather than by all their texts.
		if (top.getWindow().getDecorView() != null && !(top instanceof ListActivity))
			sb.append(" shows: ").append(texts(top.getWindow().getDecorView()));
		for (String row : rows())
			sb.append("\n  - ").append(row);
		if (dialogText() != null)
			sb.append("\n  [dialog] ").append(dialogText());
		return sb.toString();
	}

	/** The visible texts of a view, joined by " | ". */
	public static String texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return String.join(" | ", texts);
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view adds nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Ends the app as the phone ends its process. */
	public void close() {
		// From the top down: each screen is paused and stopped only if not already, then
		// destroyed.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			if (screen.resumed)
				screen.controller.pause();
			if (!screen.stopped)
				screen.controller.stop();
			screen.controller.destroy();
		}
		stack.clear();
		activities.clear();
		for (ServiceController<? extends Service> controller : started.values())
			controller.destroy();
		// KKService is destroyed last, once the screens bound to it are gone.
		service.destroy();
	}

	// ---- activities ----

	private void start(Intent intent, Activity caller, boolean taskRoot) {
		Class<? extends Activity> cls = componentClass(intent, Activity.class);
		if (cls == null) {
			// Intents that name no class of this app go to external, as the phone hands them to
			// other apps.
			external.add(intent);
			return;
		}
		Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// SINGLE_TOP on the screen in front delivers the intent to that screen instead of creating
		// a new one.
		if (top != null && top.controller.get().getClass() == cls
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			top.controller.newIntent(intent);
			return;
		}
		// CLEAR_TOP finishes every screen above the first one of this class and hands that screen
		// the intent; finishActivities then closes them.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).controller.get().getClass() == cls) {
					for (int j = i + 1; j < stack.size(); j++)
						stack.get(j).controller.get().finish();
					stack.get(i).controller.newIntent(intent);
					return;
				}
			}
		}
		// The old top pauses before the new screen is created and stops only after it resumes, the
		// order the phone uses.
		if (top != null && top.resumed) {
			top.controller.pause();
			top.resumed = false;
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		// Only launch passes true here; every other start comes from inside the task.
		shadowOf(controller.get()).setIsTaskRoot(taskRoot);
		Screen screen = new Screen(controller);
		screen.caller = caller;
		screen.intent = intent;
		stack.add(screen);
		activities.add(controller.get());
		// setup runs create, start, postCreate, resume and visible.
		controller.setup();
		screen.resumed = true;
		if (top != null && !top.stopped) {
			top.controller.stop();
			top.stopped = true;
		}
	}

	private <T> Class<? extends T> componentClass(Intent intent, Class<T> kind) {
		ComponentName component = intent.getComponent();
		// Null for an intent without a component, for another package, or for a class that cannot
		// be found.
		if (component == null || !component.getPackageName().equals(app.getPackageName()))
			return null;
		try {
			return Class.forName(component.getClassName()).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private void startActivities() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			Activity caller = null;
			for (Screen screen : new ArrayList<Screen>(stack)) {
				ShadowActivity.IntentForResult pending = shadowOf(screen.controller.get()).peekNextStartedActivityForResult();
				// filterEquals compares action, data, type, component and categories, not extras;
				// a match is taken off that screen's pending list.
				if (pending != null && pending.intent.filterEquals(intent)) {
					shadowOf(screen.controller.get()).getNextStartedActivityForResult();
					caller = screen.controller.get();
				}
			}
			start(intent, caller, false);
		}
	}

	private void finishActivities() {
		for (Screen screen : new ArrayList<Screen>(stack)) {
			if (!screen.controller.get().isFinishing())
				continue;
			// Only a finishing top screen brings the screen below it back to the front.
			boolean wasTop = screen == stack.get(stack.size() - 1);
			if (screen.resumed)
				screen.controller.pause();
			stack.remove(screen);
			Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			// The caller gets the result before it resumes, so onActivityResult comes before
			// onResume.
			if (screen.caller != null && !screen.caller.isFinishing()) {
				ShadowActivity child = shadowOf(screen.controller.get());
				shadowOf(screen.caller).receiveResult(screen.intent, child.getResultCode(), child.getResultIntent());
			}
			if (wasTop && below != null && !below.controller.get().isFinishing()) {
				// A stopped screen restarts before it resumes.
				if (below.stopped)
					below.controller.restart();
				below.controller.resume();
				below.stopped = false;
				below.resumed = true;
			}
			// The closing screen stops and is destroyed after the screen below has resumed.
			if (!screen.stopped)
				screen.controller.stop();
			screen.controller.destroy();
			activities.remove(screen.controller.get());
		}
	}

	// ---- services ----

	/** startService creates the service once and hands it each intent; stopService destroys it. */
	private void runServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = componentClass(intent, Service.class);
			// KKService is skipped because the instance made in the constructor already serves it.
			if (cls == null || cls == KKService.class)
				continue;
			if (!started.containsKey(cls))
				started.put(cls, Robolectric.buildService(cls, intent).create());
			started.get(cls).withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			// Stopping a service that was never started is ignored.
			ServiceController<? extends Service> controller = started.remove(componentClass(intent, Service.class));
			if (controller != null)
				controller.destroy();
		}
	}

	// ---- WebViews ----

	/** WebView that hands each URL it is asked to load to the host. */
	@Implements(WebView.class)
	public static class HostWebView extends ShadowWebView {
		/**
		 * Loads wait here until the next step serves them; static, because the shadow holds no
		 * reference to the host.
		 */
		static final Queue<Object[]> pending = new ConcurrentLinkedQueue<Object[]>();
		@RealObject
		private WebView self;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// The call to super keeps getLastLoadedUrl working.
			super.loadUrl(url);
			pending.add(new Object[] { self, url });
		}
	}

	/**
	 * The app's one script form: window.<interface>.<method>('<prefix>' + the html element's
	 * innerHTML), with an optional semicolon.
	 */
	private static final Pattern SCRIPT = Pattern.compile(
			"javascript:window\\.(\\w+)\\.(\\w+)\\('([^']*)' \\+ document\\.getElementsByTagName\\('html'\\)\\[0\\]\\.innerHTML\\);?");

	private void serveWebViews() {
		Object[] load;
		while ((load = HostWebView.pending.poll()) != null)
			serve((WebView) load[0], (String) load[1]);
	}

	private void serve(WebView view, String url) {
		ShadowWebView shadow = Shadow.extract(view);
		WebViewClient client = shadow.getWebViewClient() != null ? shadow.getWebViewClient() : new WebViewClient();
		// A javascript: URL runs against the page already loaded instead of being fetched.
		if (url.startsWith("javascript:")) {
			runScript(view, shadow, url);
			return;
		}
		String current = url;
		try {
			// Follows at most 10 redirects.
			for (int hop = 0; hop < 10; hop++) {
				HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
				// Redirects are followed here, so that the WebViewClient can take each target as a
				// browser would offer it.
				connection.setInstanceFollowRedirects(false);
				int code = connection.getResponseCode();
				if (code / 100 == 3) {
					// A relative Location is resolved against the current URL.
					current = new URL(new URL(current), connection.getHeaderField("Location")).toString();
					// A client that takes the redirect, for example by opening it in the browser,
					// ends the load.
					if (client.shouldOverrideUrlLoading(view, current))
						return;
					continue;
				}
				if (code != HttpURLConnection.HTTP_OK) {
					client.onReceivedError(view, WebViewClient.ERROR_UNKNOWN, "HTTP " + code, current);
					return;
				}
				// Kept per view for a later script, and decoded as UTF-8.
				pages.put(view, new String(readAll(connection.getInputStream()), "UTF-8"));
				client.onPageFinished(view, current);
				WebChromeClient chrome = shadow.getWebChromeClient();
				// Progress 100 tells a listener that the page is complete.
				if (chrome != null)
					chrome.onProgressChanged(view, 100);
				return;
			}
		} catch (Exception e) {
			// A connection failure reaches the client as a host lookup error.
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, e.toString(), current);
		}
	}

	/** The one script the app runs: hand the page's HTML to a JavaScript interface. */
	private void runScript(WebView view, ShadowWebView shadow, String script) {
		Matcher m = SCRIPT.matcher(script);
		String page = pages.get(view);
		if (!m.matches() || page == null)
			throw new AssertionError("unsupported script " + script);
		// The inner HTML of the html element, as innerHTML gives it, or the whole page when there
		// is no html element; (?s) lets the match span lines.
		Matcher html = Pattern.compile("(?s)<html[^>]*>(.*)</html>").matcher(page);
		String inner = html.find() ? html.group(1) : page;
		try {
			Object bridge = shadow.getJavascriptInterface(m.group(1));
			Method method = bridge.getClass().getMethod(m.group(2), String.class);
			// Set because the interface class need not be public.
			method.setAccessible(true);
			// The script's prefix is joined to the HTML, as the JavaScript builds it.
			method.invoke(bridge, m.group(3) + inner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// ---- broadcasts ----

	/** A registered receiver gets the context that registered it (the activity), as on the phone. */
	@Implements(BroadcastReceiver.class)
	public static class HostReceiver extends ShadowBroadcastReceiver {
		@RealObject
		private BroadcastReceiver self;

		@Override
		public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
			// Finds the context this receiver was registered with and, if it is an activity's base
			// context, passes the activity instead.
			for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				if (wrapper.broadcastReceiver == self) {
					context = wrapper.context;
					for (Activity activity : activities)
						if (activity.getBaseContext() == wrapper.context)
							context = activity;
					break;
				}
			}
			super.onReceive(context, intent, abort);
		}
	}

	// ---- media player ----

	/** The phone's clock sleeps for real in background threads; only the main looper's time is faked. */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			try {
				// Background threads wait in real time, while the main looper's clock still moves
				// only through advance.
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The player opens the URL, learns the length from its headers and reads it to the end. */
	private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		try {
			// DataSource keeps its URL private, so it is read by reflection.
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			final String url = String.valueOf(field.get(source));
			// Only http URLs are played; any other source gets no media info.
			if (!url.startsWith("http://"))
				return null;
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Without a length header this is -1, which gives a duration of 0; 4000000 bytes at 16
			// a millisecond give 250000 ms.
			long length = connection.getContentLengthLong();
			// Reads on its own thread, as the phone's player streams while the test goes on; a
			// failure records an empty body.
			new Thread(() -> {
				try {
					played.put(url, readAll(connection.getInputStream()));
				} catch (Exception e) {
					played.put(url, new byte[0]);
				}
			}, "player " + url).start();
			// 128 kbps, as the app estimates: 16 bytes a millisecond.
			return new ShadowMediaPlayer.MediaInfo((int) (length / 16), 0);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		// Closes the stream it has drained.
		in.close();
		return out.toByteArray();
	}

	// ---- process ----

	/** A new process: the app's static state as the class loader first sets it up. */
	private static void resetProcess() {
		try {
			set("com.tortenia.hifree.android.service.KKServiceUtils", "sService", null);
			set("com.tortenia.hifree.android.service.KKServiceUtils", "serviceTaskList", new com.tortenia.hifree.android.util.KKArrayList<Object>());
			set("com.tortenia.hifree.android.service.KKServiceUtils", "sConnectionMap", new java.util.HashMap<Object, Object>());
			set("com.tortenia.hifree.android.util.ActivityUtils", "runningActivitys", new ArrayList<Activity>());
			set("com.tortenia.hifree.android.util.DialogUtils", "dialogActivitys", new ArrayList<Activity>());
			set("com.tortenia.hifree.android.service.MediaService", "UnauthorizedList", new java.util.TreeSet<String>());
			set("com.tortenia.hifree.android.service.MediaService", "errorSongNumber", 0);
			set("com.tortenia.hifree.android.MainActivity", "hasAppStarted", false);
			set("com.tortenia.hifree.android.xml.KKXMLParser", "rootTag", null);
			set("com.pririria.adlocus.location.CellInfoManager", "instance", null);
			set("com.pririria.adlocus.location.WifiScanner", "instance", null);
			set("com.pririria.adlocus.util.DeviceRegistry", "context", null);
			set("com.pririria.adlocus.push.PushService", "notificationId", 0);
			// Targeting set by an earlier test must not reach the next ad request.
			com.pririria.adlocus.AdLocusTargeting.resetData();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void set(String className, String fieldName, Object value) throws Exception {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		// Only static fields are set, since the target object is null.
		field.set(null, value);
	}
}
