package com.tortenia.hifree.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.tortenia.hifree.android.service.KKServiceUtils;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MemberService;
import stubs.MusicService;
import stubs.StubServers;

/** The operator's members: operator-id sign-in, choosing, adding and removing members. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {
	private static final String HOME_LINE = "350000000000001";
	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void start(String imei) {
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		host.launch(PrecursorActivity.class, false);
	}

	private void pumpUntilMembers(String... rows) {
		host.pump(() -> host.top() instanceof SelectMemberActivity && host.rows().equals(Arrays.asList(rows)));
	}

	private void tapRow(int position) {
		ListView list = host.top(SelectMemberActivity.class).getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.step();
	}

	private void pumpUntilChannels() {
		host.pump(() -> host.top() instanceof MainActivity && !host.rows().isEmpty());
	}

	@Test
	public void phoneOffTheOperatorsLinesSignsInThroughTheIdPage() {
		start("350000000000099");
		pumpUntilChannels();
		assertEquals("dora.operator", KKServiceUtils.getMemberUid());
		assertEquals(Arrays.asList("dora.operator:2"), MusicService.loginAttempts());
	}

	@Test
	public void choosingAMemberSignsInAsThatMember() {
		start(HOME_LINE);
		pumpUntilMembers("Choose who is listening", "anna.home", "ben.home", "Not listed?", "Add a member to this device");
		tapRow(2);
		pumpUntilChannels();
		assertEquals("102", MemberService.selectedMember(HOME_LINE));
		assertEquals("ben.home", KKServiceUtils.getMemberUid());
	}

	@Test
	public void addedAndRemovedMembersShowInTheNextList() {
		start(HOME_LINE);
		pumpUntilMembers("Choose who is listening", "anna.home", "ben.home", "Not listed?", "Add a member to this device");
		host.top(SelectMemberActivity.class).findViewById(R.id.btn).performClick();
		host.pump(() -> host.app.getString(R.string.fttxs_device_member_ok).equals(host.dialogText()));
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		host.pump(() -> host.top() instanceof SelectMemberActivity && host.rows().size() == 6);
		assertTrue(host.rows().get(3).startsWith("guest"));

		// The line is full now (three members): the button removes one.
		host.top(SelectMemberActivity.class).findViewById(R.id.btn).performClick();
		host.pump(() -> host.app.getString(R.string.fttxs_del_device_member_ok).equals(host.dialogText()));
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		pumpUntilMembers("Choose who is listening", "anna.home", "ben.home", "Not listed?", "Add a member to this device");
	}

	@Test
	public void failedChoiceShowsTheServicesError() {
		start(HOME_LINE);
		pumpUntilMembers("Choose who is listening", "anna.home", "ben.home", "Not listed?", "Add a member to this device");
		// The member service forgets the session, as when it expires.
		StubServers.reset();
		tapRow(1);
		host.pump(() -> host.dialogText() != null
				&& host.dialogText().startsWith(host.app.getString(R.string.fttxs_select_member_failure)));
	}
}
