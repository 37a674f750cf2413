package com.tortenia.hifree.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (`mvn -B test -Dtest=Start`, outside the test name patterns): starts the
 * stand-ins and the app behind the market licence check, as the market SDK forwards once it has
 * granted it, and prints each screen it reaches. `-Ddevice=<IMEI>` puts the phone on another line
 * of stubs/data/catalogue.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		AppHost host = new AppHost();
		String device = System.getProperty("device");
		if (device != null)
			shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(device);
		host.trace = true;
		host.launch(PrecursorActivity.class, false);
		// Stops at the channel list, or where the app waits for the user: member selection, or any
		// dialog other than a progress dialog.
		host.pump(() -> {
			boolean channels = host.top() instanceof MainActivity && !host.rows().isEmpty();
			boolean waiting = host.top() instanceof SelectMemberActivity
					|| (host.dialog() != null && !(host.dialog() instanceof android.app.ProgressDialog));
			return channels || waiting;
		});
		host.close();
	}
}
