/*
 * Drives the app from its channel screen into a music-video channel and checks the two listed
 * titles, that the first row's cover bitmap is 80 pixels wide, and that tapping that row hands the
 * VideoView the video's URL. After the user log is sent, the test checks that MemberService has
 * recorded the played video's id. A second test opens the video screen directly for media id 9999
 * and expects the app back on MainActivity with the empty-list toast.
 */
package com.tortenia.hifree.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.tortenia.hifree.android.service.KKServiceUtils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.MemberService;

/** Music video channels: the video list with covers, and playing a video. */
public class VideoTest extends AppTest {
	@Before
	public void setUp() {
		startToChannels();
	}

	/**
	 * Gives the path that Robolectric's VideoView shadow recorded for the top VideoActivity, or
	 * null when host.top yields no VideoActivity, so pump conditions can call it before the
	 * activity exists.
	 */
	private String videoPath() {
		VideoActivity video = host.top(VideoActivity.class);
		return video == null ? null : shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoPath();
	}

	@Test
	public void videoChannelListsItsVideosAndPlaysOne() {
		tapRow("Live Sessions");
		host.pump(() -> host.top() instanceof MVList && host.rows().size() == 2);
		assertEquals(Arrays.asList("Sunrise Walk (live)", "Late Train Home (live)"), host.rows());
		// The covers come from the member service's pictures, scaled to 80 pixels.
		ListView list = host.top(MVList.class).getListView();
		// Passing a null convertView builds a new row view on each check, so the condition sees
		// the cover as the adapter binds it at that moment.
		host.pump(() -> {
			ImageView cover = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.mv_cover);
			return ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 80;
		});

		tapRow(0);
		host.pump(() -> "http://ffs.service.example/mv/5001.mp4".equals(videoPath()));
		// MemberService.videosPlayed is filled from the VIDOE_PLAYED records of user logs it
		// receives, so the log is sent here before the assertion reads it.
		KKServiceUtils.SendUserLog();
		assertEquals(Arrays.asList("5001"), MemberService.videosPlayed());
	}

	@Test
	public void unknownVideoFailsWithoutPlaying() {
		// Bypasses the list and asks for media id 9999 directly.
		host.top().startActivity(new Intent(host.app, VideoActivity.class).putExtra("extra_mv_media_id", "9999"));
		host.pump(() -> host.top() instanceof MainActivity);
		assertEquals(host.app.getString(R.string.mv_list_empty), ShadowToast.getTextOfLatestToast());
	}
}
