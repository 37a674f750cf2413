/*
 * Exercises the AdLocus library inside the app against the stub ad network. It covers targeting,
 * cell and Wi-Fi data in banner requests, link and reported clicks, scheduler shutdown, media ads
 * with delayed impression pings, an unreachable server with retry, location push notifications,
 * listener removal during a scan, and signal-strength filtering. Each test sets the phone state it
 * needs (operator, cell, scan results) before the library reads it. Results are checked through
 * the network's recorded requests, clicks, pings, reports and fetches, and through notifications
 * and external intents.
 */
package com.tortenia.hifree.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.pririria.adlocus.AdLocusLayout;
import com.pririria.adlocus.AdLocusMedia;
import com.pririria.adlocus.AdLocusTargeting;
import com.pririria.adlocus.location.CellInfoManager;
import com.pririria.adlocus.location.ScanListener;
import com.pririria.adlocus.location.WifiNetwork;
import com.pririria.adlocus.location.WifiScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import stubs.AdNetwork;

/** The ad library: banners on the list screens, media ads and location push ads. */
public class AdTest extends AppTest {
	private TelephonyManager phone;

	@Before
	public void setUp() {
		phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator is set before each test so that cell lookups made by the library have one.
		shadowOf(phone).setNetworkOperator("46692");
	}

	private void moveTo(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		shadowOf(phone).setCellLocation(cell);
	}

	/** The channel list's banners: 0 at the top, 1 in the list footer. */
	private AdLocusLayout banner(int which) {
		ListView list = host.top(MainActivity.class).getListView();
		ViewGroup layout = which == 0 ? (ViewGroup) list.getRootView().findViewById(R.id.adTop)
				: (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		// In both places the banner layout is the container's first child.
		return (AdLocusLayout) layout.getChildAt(0);
	}

	private void scanSees(String bssid) {
		ScanResult wifi = new ScanResult();
		wifi.BSSID = bssid;
		shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(wifi));
	}

	/** The page the banner's WebView loaded, once the banner shows it. */
	private static String page(View view) {
		if (view instanceof WebView)
			return shadowOf((WebView) view).getLastLoadedUrl();
		// The search is depth first, so the first loaded WebView found in child order gives the
		// page.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (page(((ViewGroup) view).getChildAt(i)) != null)
				return page(((ViewGroup) view).getChildAt(i));
		return null;
	}

	/** The media result an AdLocusMedia subclass receives. */
	static class Media extends AdLocusMedia {
		/**
		 * The field is volatile so that a result written from the library's callback is seen by
		 * the test's pump condition.
		 */
		volatile String result;

		Media(Activity activity) {
			super(activity, "YOUR_ADLOCUS_KEY", "YOUR_AD_ID");
		}

		protected void onMediaResultError(int errCode) {
			result = "error " + errCode;
		}

		protected void onMediaResultSucceed(String mediaUrl) {
			result = mediaUrl;
		}
	}

	@Test
	public void listScreenBannerShowsTheAdPageAskedWithTargetingCellAndWifi() {
		AdLocusTargeting.setAge(30);
		AdLocusTargeting.setGender(AdLocusTargeting.Gender.FEMALE);
		AdLocusTargeting.setPostalCode("10491");
		AdLocusTargeting.setKeywords("jazz");
		AdLocusTargeting.addKeyword("rain");
		moveTo(4660, 17);
		scanSees("00:11:22:33:44:55");
		startToChannels();
		host.pump(() -> AdNetwork.pageUrl("101").equals(page(banner(0))));

		// lid: area code * 65536 + cell id
		String top = "{activity=MainActivity, age=30, device_id=5e1f0a7c3b9d2468, gender=2, key=YOUR_ADLOCUS_KEY, keywords=jazz,rain, "
				+ "lid=305397777, mac=00:11:22:33:44:55, postal_code=10491, request=ad, size=320_50, tags=YOUR_TOP_AD_SPACE_ID, test=0}";
		// Copying into a TreeMap sorts the keys, so the comparison does not depend on the order of
		// the request parameters. It shows FEMALE sent as gender=2 and the device id equal to the
		// Android id the host sets. The lid is 4660 * 65536 + 17 = 305397760 + 17 = 305397777.
		assertTrue(AdNetwork.requests().stream().anyMatch(q -> new TreeMap<String, String>(q).toString().equals(top)));
	}

	@Test
	public void linkAdClickOpensItsLinkAndTypeTwoClickReachesTheNetwork() {
		startToChannels();
		host.pump(() -> page(banner(0)) != null && page(banner(1)) != null);
		banner(0).performClick();
		host.step();
		assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
		// The top banner is a link ad: tapping it opens its landing page in the browser and sends
		// no click to the network.
		assertEquals("http://ad-network.example/adlocus/landing/101", host.external.get(0).getDataString());

		banner(1).performClick();
		host.pump(() -> AdNetwork.clicks().equals(Arrays.asList("102")));
		// The footer banner's tap is reported as click "102" and opens nothing, so only the
		// earlier browser intent is present.
		assertEquals(1, host.external.size());

		// a secure link tapped in the ad's page opens in the browser too
		WebView page = (WebView) ((ViewGroup) banner(0).getChildAt(0)).getChildAt(0);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://ad-network.example/adlocus/landing/101"));
		host.step();
		assertEquals("https://ad-network.example/adlocus/landing/101", host.external.get(1).getDataString());
	}

	@Test
	public void bannersEndTheirSchedulerWithTheirScreen() {
		startToChannels();
		AdLocusLayout top = banner(0), bottom = banner(1);
		host.top().finish();
		host.step();
		// Finishing the screen must shut down both banners' schedulers, so no refresh runs for a
		// screen that has gone.
		assertTrue(top.scheduler.isShutdown() && bottom.scheduler.isShutdown());
	}

	@Test
	public void mediaAdSucceedsAndPingsOnceAfterItsDelayEachStart() throws Exception {
		startToChannels();
		Media media = new Media(host.top());
		media.requestMedia();
		host.pump(() -> media.result != null);
		assertEquals(AdNetwork.BASE + "media/201.mp4", media.result);

		long started = System.currentTimeMillis();
		media.onMediaStart();
		// A count made before the delay has passed sends no ping.
		media.countImpression(); // before the delay: no ping
		host.pump(() -> !AdNetwork.pings().isEmpty());
		// The first ping comes at least one second after the start.
		assertTrue(System.currentTimeMillis() - started >= 1000);
		media.countImpression();
		host.advance(2000);
		// A second count after the ping does not ping again, so each start yields one ping.
		assertEquals(Arrays.asList("201"), AdNetwork.pings());

		media.onMediaStart(); // a new start pings once more
		host.pump(() -> AdNetwork.pings().size() == 2);
		media.onMediaStart(); // stopped before its delay: no ping
		media.onMediaStop();
		Thread.sleep(2000);
		// Stopping before the delay cancels that start's ping, so the real two-second wait still
		// finds only two.
		assertEquals(2, AdNetwork.pings().size());
	}

	@Test
	public void unreachableAdServerGivesConnectionFailAndTheBannerRetries() {
		AdNetwork.setDown(true);
		startToChannels();
		Media media = new Media(host.top());
		media.requestMedia();
		host.pump(() -> media.result != null && banner(0).request != null
				&& banner(0).request.getStatus() == AdLocusMedia.ERROR_TYPE_CONNECTION_FAIL);
		// -999 is the error code the media callback receives when the server cannot be reached.
		assertEquals("error -999", media.result);

		AdNetwork.setDown(false);
		// Once the network is back, the banner's retry loads its page without any action from the
		// test.
		host.pump(() -> AdNetwork.pageUrl("101").equals(page(banner(0))));
	}

	@Test
	public void pushNotifiesForACellOrWifiEventInsideItsWindowOnly() {
		AdLocusTargeting.enablePush(host.app, "reg-7");
		host.pump(() -> AdNetwork.pushChecks().equals(Arrays.asList("reg-7")));
		moveTo(4660, 19); // e003: its window has ended
		moveTo(4660, 18); // e002: its window has not begun
		moveTo(4660, 21); // e00: its window has ended; removing it leaves e001 whole
		moveTo(4660, 17); // e001
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Of the four cell moves only cell 17's event is inside its window, so exactly one
		// notification appears.
		host.pump(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("Two coffees for one, next door", n.tickerText.toString());
		assertEquals(com.pririria.adlocus.AdLocusLib.R.layout.prome_layout, n.contentView.getLayoutId());
		host.pump(() -> AdNetwork.reports().equals(Arrays.asList("e001")));

		// a scan that sees e004's Wi-Fi: an ad without a link notifies without a content intent
		scanSees("00:11:22:33:44:55");
		host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		host.pump(() -> shadowOf(nm).size() == 2);
		assertNull(shadowOf(nm).getNotification(1).contentIntent);
		// Two ads were fetched for the two events that notified.
		assertEquals(Arrays.asList("301", "302"), AdNetwork.fetches());
	}

	@Test
	public void aWifiScanListenerMayLeaveTheScannerWhenCalled() {
		WifiScanner scanner = WifiScanner.getInstance(host.app);
		List<ScanListener> called = new ArrayList<ScanListener>();
		for (int i = 0; i < 2; i++)
			scanner.addListener(new ScanListener() {
				public void onScanResults(WifiNetwork[] networks) {
					called.add(this);
					scanner.removeListener(this);
				}
			});
		host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		host.step();
		// Each listener removes itself inside its own callback, and both are still called once, so
		// dispatch tolerates removal during the loop.
		assertEquals(2, called.size());
	}

	@Test
	public void unknownGsmSignalStrengthIsNotReported() {
		moveTo(4660, 17);
		List<Integer> signals = new ArrayList<Integer>();
		CellInfoManager.getInstance(host.app).addListener(cell -> signals.add(cell.getSignalStrength()));
		PhoneStateListener phoneState = shadowOf(phone).getListener();
		phoneState.onSignalStrengthChanged(10); // -93 dBm
		phoneState.onSignalStrengthChanged(99); // unknown
		phoneState.onSignalStrengthsChanged(new SignalStrength()); // GSM unknown
		// GSM reports ASU 10 as -113 + 2 * 10 = -93 dBm. The unknown reports that follow do not
		// replace it as the last value received.
		assertEquals(-93, (int) signals.get(signals.size() - 1));
	}
}
