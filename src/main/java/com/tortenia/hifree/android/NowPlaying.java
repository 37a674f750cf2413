/*
 * Shows the current song's names, its cover with a mirror image, one lyric line, times and a seek
 * bar, with play/pause, previous and next controls, all read through KKServiceUtils. While
 * started, the screen binds to the player service and listens for player broadcasts. Cover, lyric
 * and duration broadcasts refresh just their part, and every other registered action refreshes the
 * whole screen. A Handler task redraws the time and lyric line once a second while playing, and
 * stops when playback stops or the screen goes away. The lyric choice is kept in the player
 * preferences.
 */
package com.tortenia.hifree.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.service.MediaService;
import com.tortenia.hifree.android.share.IMediaService;
import com.tortenia.hifree.android.util.ADUtils;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.DialogUtils;
import com.tortenia.hifree.android.xml.SongInfo;

import java.util.ArrayList;

/**
 * Player screen: the current song with its cover, lyrics and controls, following the player
 * broadcasts of MediaService and KKMediaPlayer.
 */
public class NowPlaying extends Activity implements ActivityUtils.Defs, IMediaService, ServiceConnection,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Period of refreshTimeTask in milliseconds, so there is one redraw per second.
	 */
	private static final long REFRESH_TIME_DELAY = 1000;

	private TextView songName;
	private TextView artistName;
	private TextView albumName;
	private TextView noPlayingSong;
	private TextView lyricLine;
	private TextView playTime;
	private TextView totalTime;
	private ImageView albumCover;
	private ImageView coverMirror;
	private Button playPause;
	private SeekBar seekBar;

	/**
	 * Set in onDestroy. After that, clicks, full refreshes, time refreshes and the repeating task
	 * all return without touching the views.
	 */
	private boolean isFinished;
	/**
	 * True while the user drags the seek bar. Timed refreshes then leave the bar and the play time
	 * alone, so the drag is not overwritten.
	 */
	private boolean isTracking;
	private boolean showLyric;
	private ArrayList<MediaService.LyricItem> lyricList;
	private Handler mHandler = new Handler();

	/**
	 * Redraws the time and lyric, then reposts itself only while playing. Removing its own
	 * callbacks first keeps at most one run pending, even when refreshPlayState calls it directly.
	 */
	private Runnable refreshTimeTask = new Runnable() {
		public void run() {
			refreshTimeInfo();
			mHandler.removeCallbacks(this);
			if (!isFinished && KKServiceUtils.isPlaying())
				mHandler.postDelayed(this, REFRESH_TIME_DELAY);
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		initUI();
		ActivityUtils.addActivity(this);
	}

	private void initUI() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.player);

		songName = (TextView) findViewById(R.id.song_name);
		artistName = (TextView) findViewById(R.id.artist_name);
		albumName = (TextView) findViewById(R.id.album_name);
		noPlayingSong = (TextView) findViewById(R.id.no_playing_song);
		lyricLine = (TextView) findViewById(R.id.lyric_line);
		playTime = (TextView) findViewById(R.id.play_time);
		totalTime = (TextView) findViewById(R.id.total_time);
		albumCover = (ImageView) findViewById(R.id.album_cover);
		coverMirror = (ImageView) findViewById(R.id.cover_mirror);
		playPause = (Button) findViewById(R.id.play_pause);
		seekBar = (SeekBar) findViewById(R.id.seek_bar);

		albumCover.setOnClickListener(this);
		playPause.setOnClickListener(this);
		findViewById(R.id.prev).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);

		// Lyrics are shown by default until the user turns them off from the menu.
		showLyric = getSharedPreferences(PREF_PLAYER, MODE_PRIVATE).getBoolean(KEY_SHOW_LYRIC, true);

		ADUtils.addAD(this, (LinearLayout) findViewById(R.id.cover_ad), ADUtils.TAG_COVER);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DialogUtils.regDialogReceiver(this);
		// The activity is its own ServiceConnection, so onServiceConnected repaints once binding
		// completes.
		KKServiceUtils.bindToService(this, this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(PLAYER_UNPREARED);
		filter.addAction(PLAYER_PREARING);
		filter.addAction(PLAYER_PREARED);
		filter.addAction(PLAY_STATE_CHANGED);
		filter.addAction(REFRESH_ALBUM_COVER);
		filter.addAction(REFRESH_LYRIC);
		filter.addAction(REFRESH_DURATION);
		filter.addAction(NO_SONG_TO_PLAY);
		registerReceiver(mStatusListener, filter);
		// Repaints at once from whatever KKServiceUtils returns now. The binding finishes
		// asynchronously and triggers a second repaint.
		refreshAll();
	}

	@Override
	protected void onStop() {
		// Stops the timer while hidden. onStart restarts it through refreshAll and
		// refreshPlayState.
		mHandler.removeCallbacks(refreshTimeTask);
		unregisterReceiver(mStatusListener);
		DialogUtils.unregDialogReceiver(this);
		KKServiceUtils.unbindFromService(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Marked finished first, so any refresh or click that still arrives returns at once.
		isFinished = true;
		mHandler.removeCallbacks(refreshTimeTask);
		ActivityUtils.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return DialogUtils.onCreateDialog(this, id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DialogUtils.onSaveInstanceState(this);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_NOW_PLAYING, 0, getString(R.string.now_playing)).setIcon(R.drawable.menu_playback);
		menu.add(0, MENU_LYRIC, 1, getString(R.string.show_lyric)).setIcon(R.drawable.menu_lyrics);
		menu.add(0, MENU_HOME, 2, getString(R.string.back_home)).setIcon(R.drawable.menu_home);
		menu.add(0, MENU_SETTING, 3, getString(R.string.setting)).setIcon(R.drawable.menu_preferences);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The lyric item's title follows the current choice each time the menu opens.
		menu.findItem(MENU_LYRIC).setTitle(showLyric ? R.string.hide_lyric : R.string.show_lyric);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_LYRIC) {
			showLyric = !showLyric;
			// Saved at once so the next player screen starts with the same choice. refreshLyric
			// then shows or hides the line.
			getSharedPreferences(PREF_PLAYER, MODE_PRIVATE).edit().putBoolean(KEY_SHOW_LYRIC, showLyric).commit();
			refreshLyric();
			return true;
		}
		return ActivityUtils.onOptionsItemSelected(this, item);
	}

	public void onServiceConnected(ComponentName className, IBinder service) {
		refreshAll();
	}

	public void onServiceDisconnected(ComponentName className) {
	}

	public void onClick(View v) {
		if (isFinished)
			return;
		switch (v.getId()) {
		case R.id.play_pause:
			KKServiceUtils.switchPlayPause();
			break;
		case R.id.prev:
		case R.id.next:
			// The service may refuse skipping in either direction, and a toast tells the user when
			// it does.
			if (!KKServiceUtils.canSkip())
				Toast.makeText(this, R.string.skip_limit, Toast.LENGTH_SHORT).show();
			else if (v.getId() == R.id.prev)
				KKServiceUtils.playPrev();
			else
				KKServiceUtils.playNext();
			break;
		case R.id.album_cover:
			// A ring-back song's cover leads to its ring-back page.
			SongInfo info = KKServiceUtils.getCurSongInfo();
			if (info != null && info.isRbt()) {
				KKServiceUtils.DarlingLog();
				startActivity(new Intent(this, DarlingActivity.class));
			}
			break;
		}
	}

	/**
	 * Only user drags update the time text live. Programmatic progress set by refreshTimeInfo
	 * writes the text itself.
	 */
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		if (fromUser)
			playTime.setText(formatTime(progress));
	}

	public void onStartTrackingTouch(SeekBar bar) {
		isTracking = true;
	}

	public void onStopTrackingTouch(SeekBar bar) {
		isTracking = false;
		// The seek is sent once, when the finger lifts. The progress is in the same units as
		// getDuration, because the bar's max is the duration.
		KKServiceUtils.seekTo(bar.getProgress());
	}

	private void refreshAll() {
		if (isFinished)
			return;
		SongInfo info = KKServiceUtils.getCurSongInfo();
		boolean hasSong = info != null;
		noPlayingSong.setVisibility(hasSong ? View.GONE : View.VISIBLE);
		songName.setText(hasSong ? info.song_name : "");
		artistName.setText(hasSong ? info.artist_name : "");
		albumName.setText(hasSong ? info.album_name : "");
		refreshCover();
		refreshLyric();
		refreshPlayState();
	}

	private void refreshCover() {
		Bitmap[] covers = KKServiceUtils.getCurCoverBitmaps();
		if (covers != null && covers[0] != null) {
			albumCover.setImageBitmap(covers[0]);
			coverMirror.setImageBitmap(covers[1]);
		} else {
			albumCover.setImageResource(R.drawable.default_album);
			coverMirror.setImageBitmap(KKServiceUtils.getDftCoverMirror());
		}
	}

	private void refreshLyric() {
		lyricList = KKServiceUtils.getCurLyricList();
		lyricLine.setVisibility(showLyric && lyricList != null && !lyricList.isEmpty() ? View.VISIBLE : View.GONE);
		refreshTimeInfo();
	}

	private void refreshPlayState() {
		boolean isPlaying = KKServiceUtils.isPlaying();
		playPause.setCompoundDrawablesWithIntrinsicBounds(
				isPlaying ? R.drawable.player_icon_pause : R.drawable.player_icon_play, 0, 0, 0);
		// Drops any pending timer run and runs the task now, so a play-state change starts or
		// stops the one-second updates immediately.
		mHandler.removeCallbacks(refreshTimeTask);
		refreshTimeTask.run();
	}

	private void refreshTimeInfo() {
		if (isFinished)
			return;
		int position = KKServiceUtils.getCurrentPosition();
		int duration = KKServiceUtils.getDuration();
		// A negative position or a duration of zero or less shows 0:00 for both times and an empty
		// bar.
		if (position < 0 || duration <= 0) {
			position = 0;
			duration = 0;
		}
		if (!isTracking) {
			seekBar.setMax(duration);
			seekBar.setProgress(position);
			playTime.setText(formatTime(position));
		}
		totalTime.setText(formatTime(duration));

		String line = "";
		if (lyricList != null) {
			for (MediaService.LyricItem item : lyricList) {
				// Each line covers [startMillis, endMillis), and the first item containing the
				// position wins. For example, with items 0–4000 and 4000–9000, position 4000 picks
				// the second; no match clears the line.
				if (item.startMillis <= position && position < item.endMillis) {
					line = item.lyric_line;
					break;
				}
			}
		}
		lyricLine.setText(line);
	}

	/**
	 * Whole seconds as minutes:seconds. For example, 125400 gives 125 s, shown as 2:05; minutes
	 * are not capped at 60.
	 */
	private static String formatTime(int millis) {
		int seconds = millis / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Registered in onStart and unregistered in onStop, so broadcasts only repaint a started
	 * screen.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (REFRESH_ALBUM_COVER.equals(action)) {
				refreshCover();
			} else if (REFRESH_LYRIC.equals(action)) {
				refreshLyric();
			} else if (REFRESH_DURATION.equals(action)) {
				refreshTimeInfo();
			} else {
				refreshAll();
			}
		}
	};
}
