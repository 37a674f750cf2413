package com.tortenia.hifree.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.PowerManager;
import android.widget.TextView;

import com.tortenia.hifree.android.service.KKProxy;
import com.tortenia.hifree.android.service.KKServiceUtils;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import stubs.MemberService;
import stubs.MusicService;

/** Playing a channel: the song list, tickets, the proxy, the player screen, lyrics and ring-back. */
public class PlaybackTest extends AppTest {
	@Before
	public void setUp() {
		startToChannels();
	}

	private String shown(int id) {
		NowPlaying player = host.top(NowPlaying.class);
		// Null while NowPlaying is not in front, so pump conditions stay false instead of failing.
		return player == null ? null : ((TextView) player.findViewById(id)).getText().toString();
	}

	private void pumpUntilPlaying(String song) {
		// Both the screen and the service must agree the song is playing.
		host.pump(() -> song.equals(shown(R.id.song_name)) && KKServiceUtils.isPlaying());
	}

	@Test
	public void musicChannelPlaysItsSongsThroughTheProxy() throws Exception {
		tapRow("Morning Pop");
		pumpUntilPlaying("Sunrise Walk");
		assertEquals("The Early Birds", shown(R.id.artist_name));
		assertEquals("First Light", shown(R.id.album_name));

		// The media player read the song from the app's proxy: the catalogue's bytes.
		host.pump(() -> host.played.size() == 1 && host.played.values().iterator().next().length > 0);
		Map.Entry<String, byte[]> read = host.played.entrySet().iterator().next();
		assertTrue(read.getKey().startsWith("http://127.0.0.1:8080/"));
		assertArrayEquals(MusicService.songBytes("1001"), read.getValue());
		// A seek asks for the rest of the song: the answer is partial and as long as that rest.
		HttpURLConnection ranged = (HttpURLConnection) new URL(read.getKey()).openConnection();
		// For a 5000-byte song this asks for 4900 bytes and expects "bytes 100-4999/5000".
		ranged.setRequestProperty("Range", "bytes=100-");
		int length = read.getValue().length;
		assertEquals(206, ranged.getResponseCode());
		assertEquals("bytes 100-" + (length - 1) + "/" + length, ranged.getHeaderField("Content-Range"));
		assertEquals(length - 100, ranged.getContentLengthLong());
		ranged.disconnect();

		host.top(NowPlaying.class).findViewById(R.id.play_pause).performClick();
		// Pausing keeps the player prepared, so play resumes without loading again.
		host.pump(() -> !KKServiceUtils.isPlaying() && KKServiceUtils.isPrepared());
		host.top(NowPlaying.class).findViewById(R.id.play_pause).performClick();
		host.pump(() -> KKServiceUtils.isPlaying());

		// Six skips are allowed, then skip_limit.
		String[] skips = { "Coffee & Rain", "Sunrise Walk", "Coffee & Rain", "Rainy Platform", "Sunrise Walk", "Coffee & Rain" };
		for (int i = 0; i < skips.length; i++) {
			// Only the second skip goes back; all six must play before the seventh is refused.
			host.top(NowPlaying.class).findViewById(i == 1 ? R.id.prev : R.id.next).performClick();
			pumpUntilPlaying(skips[i]);
		}
		host.top(NowPlaying.class).findViewById(R.id.next).performClick();
		// One step is enough for the refusal's toast; the song shown stays the same.
		host.step();
		assertEquals(host.app.getString(R.string.skip_limit), ShadowToast.getTextOfLatestToast());
		assertEquals("Coffee & Rain", shown(R.id.song_name));
	}

	@Test
	public void channelWithoutSongsSaysSo() {
		tapRow("Quiet Hours");
		host.pump(() -> host.app.getString(R.string.song_list_empty).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void lyricsFollowThePositionAndTheSongsEndMovesOn() {
		tapRow("Morning Pop");
		pumpUntilPlaying("Sunrise Walk");
		// After the player settles, the cover and the lyrics are loaded; the lines follow the song.
		// The lyrics come over the network, so the phone's clock waits for them.
		host.advance(300);
		host.pump(() -> KKServiceUtils.getCurLyricList() != null);
		host.advanceUntil(() -> "Up before the sun".equals(shown(R.id.lyric_line)), 4000);
		host.advanceUntil(() -> "Shoes by the door".equals(shown(R.id.lyric_line)), 5000);
		// Up to 10000 ms of phone clock for the song to end or move on.
		host.advanceUntil(() -> !KKServiceUtils.isPlaying() || !"Sunrise Walk".equals(shown(R.id.song_name)), 10000);
		pumpUntilPlaying("Coffee & Rain");
	}

	@Test
	public void refusedTicketShowsTheUnauthorizedErrorAndLeavesTheNextSongWhole() {
		// Taken before the first tap, so the lock checked at the end is this one.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		tapRow("Night Jazz");
		host.pump(() -> host.app.getString(R.string.unauthorized_song_error).equals(host.dialogText()));
		assertFalse(KKServiceUtils.isPlaying());

		// The next song streams in full; after one more refusal the wake lock goes within a minute.
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		tapRow("Morning Pop");
		host.pump(() -> host.played.size() == 1 && host.played.values().iterator().next().length > 0);
		// After a refused ticket the next song must still arrive byte for byte.
		assertArrayEquals(MusicService.songBytes("1001"), host.played.values().iterator().next());
		host.top().onBackPressed();
		host.step();
		tapRow("Night Jazz");
		host.pump(() -> host.app.getString(R.string.unauthorized_song_error).equals(host.dialogText()));
		// 61000 ms is just over the minute allowed for the wake lock to go.
		host.advance(61000);
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void closingTheAppFreesTheProxyPort() throws Exception {
		host.close();
		// The proxy's thread ends once its socket is closed, and the port is free again.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof KKProxy)
				thread.join(3000);
		// Binding fails with an exception while the port is still taken.
		new ServerSocket(8080, 1, InetAddress.getLoopbackAddress()).close();
		// The @After method closes host again, so a fresh host is put in its place.
		host = new AppHost();
	}

	@Test
	public void ringBackCoverOpensItsPageAndLogsTheRing() {
		tapRow("Ring-back Tones");
		pumpUntilPlaying("Phone Rings Twice");
		host.top(NowPlaying.class).findViewById(R.id.album_cover).performClick();
		host.pumpUntilTop(DarlingActivity.class);
		host.pump(() -> MemberService.ringNumbers().contains("7001"));
	}

}
