/*
 * Runs the app end to end through the host: the settings screen, resuming a channel with saved
 * history, the exit sequence, the relogin timer and the suggestion to install a companion app.
 * Checks read the stub services' recorded calls (metering, channels played, user logs, logouts,
 * relogins), preferences, dialogs and the external intents the host collected.
 */
package com.tortenia.hifree.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.xml.UserLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import stubs.MemberService;
import stubs.MusicService;

/** Settings, resuming a channel, exit, relogin and the companion-app suggestion. */
public class AccountTest extends AppTest {

	private void playChannel(String name, String song) {
		tapRow(name);
		// The song title must match as well as the player running, so the test waits for the
		// screen to show the expected song rather than just any playback.
		host.pump(() -> host.top() instanceof NowPlaying && KKServiceUtils.isPlaying()
				&& song.equals(((TextView) host.top().findViewById(R.id.song_name)).getText().toString()));
	}

	@Test
	public void settingsShowTheAccountAndSaveHistoryResumesTheChannel() {
		shadowOf(startToChannels()).clickMenuItem(ActivityUtils.Defs.MENU_SETTING);
		host.pumpUntilTop(SettingActivity.class);
		PreferenceActivity settings = host.top(SettingActivity.class);
		CheckBoxPreference login = (CheckBoxPreference) settings.getPreferenceScreen().findPreference("login_status");
		// The version summary is filled in later than the screen opens, so the test waits for it
		// before asserting.
		host.pump(() -> login.isChecked() && settings.getPreferenceScreen().findPreference("software_version").getSummary() != null);
		assertEquals("0912345678", settings.getPreferenceScreen().findPreference("user_hn").getSummary());
		assertTrue(settings.getPreferenceScreen().findPreference("software_version").getSummary().toString().startsWith("1.0.0.0"));

		CheckBoxPreference saveHistory = (CheckBoxPreference) settings.getPreferenceScreen().findPreference("save_history");
		// Checking save history means the channel reopens at the last song played, not at its
		// first.
		saveHistory.performClick(settings.getPreferenceScreen());
		assertTrue(saveHistory.isChecked());
		settings.onBackPressed();
		host.pumpUntilTop(MainActivity.class);

		playChannel("Morning Pop", "Sunrise Walk");
		host.top(NowPlaying.class).findViewById(R.id.next).performClick();
		host.pump(() -> "Coffee & Rain".equals(((TextView) host.top().findViewById(R.id.song_name)).getText().toString()));
		host.top().onBackPressed();
		host.pumpUntilTop(MainActivity.class);
		// With history saved, reopening the channel starts at the song reached by Next, "Coffee &
		// Rain", instead of "Sunrise Walk".
		playChannel("Morning Pop", "Coffee & Rain");
	}

	@Test
	public void exitDeliversTheUserLogMeteringAndLogout() throws Exception {
		startToChannels();
		playChannel("Morning Pop", "Sunrise Walk");
		// The user log keeps channels played for more than a second.
		Thread.sleep(2100);
		host.top().onBackPressed();
		host.pumpUntilTop(MainActivity.class);
		// Menu item 12 opens the exit warning, as the wait below shows.
		shadowOf(host.top()).clickMenuItem(12);
		host.pump(() -> host.app.getString(R.string.exit_warning).equals(host.dialogText()));
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The exit task stops the service only after the logout and the screens have closed.
		host.pump(() -> host.stack.isEmpty() && !MemberService.logouts().isEmpty()
				&& shadowOf(host.service()).isStoppedBySelf());
		// Only one song of one channel played, so metering counts "1001" once, one channel is
		// recorded and one user log is delivered.
		assertEquals(Collections.singletonMap("1001", 1), MusicService.meteringCounts());
		assertEquals(Arrays.asList("11"), MemberService.channelsPlayed());
		assertEquals(1, MemberService.userLogs().size());
	}

	@Test
	public void userLogCreditsEachChannelWithItsOwnTime() throws Exception {
		UserLog log = new UserLog();
		log.Open();
		// Channel 11 runs for 2.1 s before channel 12 replaces it. Closing at once gives 12 almost
		// no time, so the record for 11 must carry its own time.
		log.PlayChannel("11");
		Thread.sleep(2100);
		log.PlayChannel("12");
		log.Close();
		assertTrue(log.GetUserLogString("s", "r", "m", "h", "", "").contains("<RECORD>11:"));
	}

	@Test
	public void reloginAfterTenMinutesKeepsTheSession() {
		startToChannels();
		// Ten minutes of main-looper time trigger exactly one relogin, after which the service
		// still reports the login state.
		host.advance(10 * 60 * 1000);
		host.pump(() -> MusicService.reloginCount() == 1);
		assertTrue(KKServiceUtils.inLoginState());
	}

	@Test
	public void companionAppIsSuggestedOnFirstStartUnlessInstalled() throws Exception {
		startToChannels();
		// The suggestion appears within six seconds of reaching the channel list.
		host.advance(6000);
		assertEquals(host.app.getString(R.string.msg_hamimuisc), host.dialogText());
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent store = host.external.get(host.external.size() - 1);
		assertTrue(store.getData().toString().endsWith("=" + companionPackage()));
		// Accepting stores the alert time, which is the value the last test shows staying 0 when
		// no suggestion is made.
		assertTrue(host.app.getSharedPreferences("prefs_hifree", 0).getLong("last_alert_time", 0) > 0);

		host.close();
		// A new host resets the app's static state as a fresh process would, so the second start
		// is judged only on whether the package is installed.
		host = new AppHost();
		PackageInfo installed = new PackageInfo();
		installed.packageName = companionPackage();
		shadowOf(host.app.getPackageManager()).installPackage(installed);
		startToChannels();
		host.advance(6000);
		assertNull(host.dialogText());
	}

	@Test
	public void leftChannelListSuggestsNothingLater() {
		// The list screen is finished before its delay runs out. The suggestion then never fires
		// and no alert time is saved.
		startToChannels().finish();
		host.step();
		host.advance(6000);
		assertEquals(0, host.app.getSharedPreferences("prefs_hifree", 0).getLong("last_alert_time", 0));
	}

	private static String companionPackage() throws Exception {
		// Reading the private constant by reflection keeps the test in step with whatever package
		// name the app uses.
		Field field = MainActivity.class.getDeclaredField("HAMIMUSIC_PACKGE");
		field.setAccessible(true);
		return (String) field.get(null);
	}
}
