/*
 * Exercises the app's start. PrecursorActivity is launched through AppHost, and each test pumps
 * until a channel list, an error dialog or an empty activity stack appears. One test removes the
 * telephony service before a new host is built, and another swaps hosts to try two IMEIs in turn.
 * The last test calls KKHttpClient's retry rule directly.
 */
package com.tortenia.hifree.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tortenia.hifree.android.util.DialogUtils;
import com.tortenia.hifree.android.util.KKHttpClient;

import java.net.UnknownHostException;
import java.util.Arrays;

import net.emome.hamiapps.sdk.ForwardActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import stubs.MusicService;

/** The start: market licence, member sign-in, music sign-in and the channel list. */
public class StartTest extends AppTest {
	@Test
	public void startSignsInAndShowsTheCataloguesChannels() {
		host.launch(PrecursorActivity.class, false);
		host.pump(() -> host.top() instanceof MainActivity && !host.rows().isEmpty());
		// ChannelListItem sorts ring-back before music videos before music.
		assertEquals(Arrays.asList("Ring-back Tones", "Live Sessions", "Studio Clips", "Morning Pop", "Night Jazz", "Quiet Hours"),
				host.rows());
		// Only MainActivity is left on the stack, since the screens before it have finished.
		assertEquals(1, host.stack.size());
	}

	@Test
	public void phoneWithoutTelephonyIsToldSignInFailed() {
		// Without a phone line there is no IMEI to sign in with.
		host.close();
		((ShadowContextImpl) Shadow.extract(host.app.getBaseContext())).removeSystemService(Context.TELEPHONY_SERVICE);
		// A fresh host is built after the telephony service is removed, so the app starts without
		// it.
		host = new AppHost();
		host.launch(PrecursorActivity.class, false);
		host.pump(() -> host.app.getString(R.string.fttxslogin_failure).equals(host.dialogText()));
	}

	@Test
	public void taskRootStartGoesToTheMarketWhichRefuses() {
		// The true flag starts the app as the task root; every other test here passes false.
		host.launch(PrecursorActivity.class, true);
		// An empty stack means every activity has finished after the licence was refused.
		host.pump(() -> host.stack.isEmpty());
		assertEquals(ForwardActivity.LICENSE_REFUSED, ShadowToast.getTextOfLatestToast());
		// No music sign-in was tried after the refusal.
		assertTrue(MusicService.loginAttempts().isEmpty());
	}

	@Test
	public void refusedLoginShowsTheErrorForItsStatus() {
		// This IMEI's login is refused with the password error status.
		onDevice("350000000000002");
		host.launch(PrecursorActivity.class, false);
		host.pump(() -> host.dialogText() != null && host.dialogText().equals(host.app.getString(R.string.password_error)));

		// A new host gives the second IMEI a clean start.
		host.close();
		host = new AppHost();
		onDevice("350000000000003");
		host.launch(PrecursorActivity.class, false);
		host.pump(() -> host.dialogText() != null && host.dialogText().equals(host.app.getString(R.string.user_not_exist)));
		// After a refused login, the app stays on PrecursorActivity.
		assertTrue(host.top() instanceof PrecursorActivity);
	}

	@Test
	public void cancelledProgressDialogStaysClosedOnTheNextScreen() {
		DialogUtils.showDialog(startToChannels(), new DialogUtils.KKProgressDialog().setMsg("Loading"));
		// The dialog is shown first with one step and then cancelled, before the next screen
		// opens.
		host.step();
		host.dialog().cancel();
		// Live Sessions opens MVList.
		tapRow("Live Sessions");
		host.pumpUntilTop(MVList.class);
		assertNull(host.dialog());
	}

	@Test
	public void unreachableHostIsRetriedThreeTimesAndNoMore() {
		KKHttpClient client = KKHttpClient.getFreeClient();
		// With an unknown host, the client retries up to the third execution and stops at the
		// fourth.
		assertTrue(client.retryRequest(new UnknownHostException(), 3, null));
		assertFalse(client.retryRequest(new UnknownHostException(), 4, null));
	}
}
