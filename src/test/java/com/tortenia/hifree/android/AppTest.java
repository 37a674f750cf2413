package com.tortenia.hifree.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test on a fresh phone: the app under its host, with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected AppHost host;

	@Before
	public void newPhone() {
		host = new AppHost();
	}

	@After
	public void closeApp() {
		host.close();
	}

	/** Puts the phone on the catalogue's line for this IMEI. */
	protected void onDevice(String imei) {
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	/** Starts the app as the market forwards it and waits for the channel list. */
	protected MainActivity startToChannels() {
		host.launch(PrecursorActivity.class, false);
		// Launching is not enough: the channel list fills later, so wait until MainActivity is in
		// front and shows rows.
		host.pump(() -> host.top() instanceof MainActivity && !host.rows().isEmpty());
		return host.top(MainActivity.class);
	}

	/** Taps the row of the list in front that shows this text. */
	protected void tapRow(String row) {
		// Taps the first row whose text matches exactly.
		tapRow(host.rows().indexOf(row));
	}

	protected void tapRow(int position) {
		ListView list = ((ListActivity) host.top()).getListView();
		// The adapter builds a fresh row view for the click, and the position is passed as the row
		// id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Lets the app run the tap's follow-up before the caller checks the screen.
		host.step();
	}
}
