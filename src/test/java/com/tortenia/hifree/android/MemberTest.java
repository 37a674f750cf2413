/*
 * Drives member handling on top of AppTest. A phone whose IMEI is on a home line gets
 * SelectMemberActivity, which lists the line's members between title rows. A phone on any other
 * line signs in through the id page. Tests open the list, tap rows or the button, and confirm
 * dialogs, then wait with host.pump for the next screen. The result is then checked against what
 * MemberService, MusicService and KKServiceUtils recorded.
 */
package com.tortenia.hifree.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.xml.FttxsLoginInfo;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import stubs.MemberService;
import stubs.MusicService;
import stubs.StubServers;

/** The operator's members: operator-id sign-in, choosing, adding and removing members. */
public class MemberTest extends AppTest {
	/**
	 * An IMEI whose line lists anna.home and ben.home as members.
	 */
	private static final String HOME_LINE = "350000000000001";

	/**
	 * The IMEI is set before launch, so the app sees it from its first screen onward.
	 */
	private void start(String imei) {
		onDevice(imei);
		host.launch(PrecursorActivity.class, false);
	}

	/**
	 * Waits until the member list shows exactly these rows, in this order.
	 */
	private void pumpUntilMembers(String... rows) {
		host.pump(() -> host.top() instanceof SelectMemberActivity && host.rows().equals(Arrays.asList(rows)));
	}

	@Test
	public void phoneOffTheOperatorsLinesSignsInThroughTheIdPage() {
		// This IMEI is not on a member line, so sign-in goes through the id page instead of the
		// member list.
		start("350000000000099");
		host.pump(() -> host.top() instanceof MainActivity && !host.rows().isEmpty());
		assertEquals("dora.operator", KKServiceUtils.getMemberUid());
		// Exactly one music sign-in was attempted, and it used the operator id.
		assertEquals(Arrays.asList("dora.operator:2"), MusicService.loginAttempts());
	}

	@Test
	public void choosingAMemberSignsInAsThatMember() {
		start(HOME_LINE);
		// Rows 0 and 3 are titles, rows 1 and 2 are members, and row 4 is the add row.
		pumpUntilMembers("Choose who is listening", "anna.home", "ben.home", "Not listed?", "Add a member to this device");
		// Row 2 is ben.home.
		tapRow(2);
		host.pump(() -> host.top() instanceof MainActivity && !host.rows().isEmpty());
		// MemberService recorded member 102 as the choice for this line.
		assertEquals("102", MemberService.selectedMember(HOME_LINE));
		assertEquals("ben.home", KKServiceUtils.getMemberUid());
	}

	@Test
	public void recycledRowsShowTheirOwnMemberAndTitlesSelectNobody() {
		start(HOME_LINE);
		pumpUntilMembers("Choose who is listening", "anna.home", "ben.home", "Not listed?", "Add a member to this device");
		ListView list = host.top(SelectMemberActivity.class).getListView();
		// anna's row view is passed back as the convertView for position 2, and it must then show
		// ben's name.
		View annaRow = list.getAdapter().getView(1, null, list);
		assertEquals("ben.home", AppHost.texts(list.getAdapter().getView(2, annaRow, list)));
		// The list recycles a row only for one of the same type: a title's view is not a member's.
		assertNotEquals(list.getAdapter().getItemViewType(0), list.getAdapter().getItemViewType(1));
		// Tapping the title at row 0 opens no dialog.
		tapRow(0);
		assertNull(host.dialog());
	}

	@Test
	public void addedAndRemovedMembersShowInTheNextList() {
		start(HOME_LINE);
		pumpUntilMembers("Choose who is listening", "anna.home", "ben.home", "Not listed?", "Add a member to this device");
		host.top(SelectMemberActivity.class).findViewById(R.id.btn).performClick();
		// Waits for the add confirmation before the positive button is clicked.
		host.pump(() -> host.app.getString(R.string.fttxs_device_member_ok).equals(host.dialogText()));
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// After the add there are six rows, and the new member sits at row 3, after ben and before
		// the "Not listed?" title.
		host.pump(() -> host.top() instanceof SelectMemberActivity && host.rows().size() == 6);
		assertTrue(host.rows().get(3).startsWith("guest"));

		// The line is full now (three members): the button removes one.
		host.top(SelectMemberActivity.class).findViewById(R.id.btn).performClick();
		// This time the same button leads to the remove confirmation.
		host.pump(() -> host.app.getString(R.string.fttxs_del_device_member_ok).equals(host.dialogText()));
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// After the removal, the list is back to its starting five rows.
		pumpUntilMembers("Choose who is listening", "anna.home", "ben.home", "Not listed?", "Add a member to this device");
	}

	@Test
	public void failedChoiceShowsTheServicesError() {
		start(HOME_LINE);
		pumpUntilMembers("Choose who is listening", "anna.home", "ben.home", "Not listed?", "Add a member to this device");
		// The member service forgets the session, as when it expires.
		StubServers.reset();
		// Row 1 is anna.home.
		tapRow(1);
		// Only a prefix match is checked, since the service's error text can follow the failure
		// string.
		host.pump(() -> host.dialogText() != null
				&& host.dialogText().startsWith(host.app.getString(R.string.fttxs_select_member_failure)));
	}

	@Test
	public void simLineIsFullAtItsSimLimit() throws Exception {
		FttxsLoginInfo info = new FttxsLoginInfo();
		// SIMMAX is 1 and one member is listed, so the line counts as full even though HNMAX is 5.
		info.setInfo(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<R><CLIENTSIM>0912345678</CLIENTSIM><HNMAX>5</HNMAX><SIMMAX>1</SIMMAX><STATUS>0</STATUS>"
				+ "<MEMBER><MEMBERSN>1</MEMBERSN><MEMBERUID>u</MEMBERUID></MEMBER></R>"))));
		assertTrue(info.isOverMember());
	}
}
