/*
 * Plays one music video full screen. On creation it shows a loading dialog, pauses any audio the
 * service is playing, and reads an MV index or media id from the intent. Once the service binds,
 * it asks the service for the video, and a URL-ready broadcast hands the address to the VideoView.
 * onPrepared then removes the loading dialog and starts playback. Completion, playback errors, the
 * back key and the home menu item all end the screen, and isFinished keeps callbacks that arrive
 * after onDestroy from touching the released view.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.share.KKDebug;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.DialogUtils;

public class VideoActivity extends Activity implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, ServiceConnection, ActivityUtils.Defs {
	private VideoView videoView;
	/**
	 * Set to -1 when the intent carries no index, and then no index-based request is made.
	 */
	private int mvIndex;
	private String strMediaID;
	/**
	 * The service is rebound in every onStart, so onServiceConnected can fire again; this flag
	 * keeps the video request to one per activity instance.
	 */
	private boolean hasRequestedMV;
	private boolean isFinished;
	/**
	 * Holds the loading dialog's id; onPrepared, onError and onDestroy each dismiss it.
	 */
	private int dialogID;

	///////////////////////////////////////////////////////////////////////////
	// Implementation of ActivityLifecycle
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		initUI();
		ActivityUtils.addActivity(this);
	}

	private void initUI() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Makes the volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.video);

		try {
			// Cancelling the loading dialog closes the video screen.
			dialogID = DialogUtils.showDialog(this, new DialogUtils.KKProgressDialog() {
				@Override
				public void onCancel() {
					finish();
				}
			}.setMsg(getString(R.string.mv_loading)));
		} catch (Exception e) {
			KKDebug.e("VideoActivity showDialog failed 1");
		}

		// Both extras may be present, and onServiceConnected then requests by index first and by
		// media id second.
		mvIndex = getIntent().getIntExtra("extra_mv_index", -1);
		strMediaID = getIntent().getStringExtra("extra_mv_media_id");

		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);

		// switchPlayPause toggles the player, so it is called only while audio is actually
		// playing, to silence it under the video.
		if (KKServiceUtils.isPlaying()) {
			KKServiceUtils.switchPlayPause();
		}
	}

	/**
	 * The video is asked for once the service is bound, after the status receiver is registered in
	 * onStart.
	 */
	public void onServiceConnected(ComponentName className, IBinder service) {
		if (hasRequestedMV)
			return;
		hasRequestedMV = true;
		if (mvIndex >= 0) {
			KKServiceUtils.PlayMV(mvIndex);
		}
		if (strMediaID != null && strMediaID.length() > 0) {
			KKServiceUtils.PlayMV(strMediaID);
		}
	}

	public void onServiceDisconnected(ComponentName className) {
	}

	@Override
	protected void onStart() {
		DialogUtils.regDialogReceiver(this);
		KKServiceUtils.bindToService(this, this);

		final IntentFilter filter = new IntentFilter();
		filter.addAction("kkbox.mvurl_download_completed");
		filter.addAction("kkbox.mvurl_download_fail");
		registerReceiver(mStatusListener, filter);

		super.onStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mStatusListener);
		DialogUtils.unregDialogReceiver(this);
		KKServiceUtils.unbindFromService(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		isFinished = true;
		// Stops playback before the view reference is dropped.
		if (videoView != null) {
			videoView.stopPlayback();
		}
		videoView = null;
		DialogUtils.dismissDialog(dialogID);
		mStatusListener = null;

		ActivityUtils.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rlt = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back stops playback and clears videoView before finishing, so onDestroy skips its
			// own stopPlayback.
			if (videoView != null) {
				videoView.stopPlayback();
			}
			videoView = null;
			finish();
			rlt = true;
			break;
		default:
			rlt = false;
		}
		return rlt;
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

	///////////////////////////////////////////////////////////////////////////
	// Implementation of Options Menu
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean rlt = super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_HOME, 1, getString(R.string.back_home)).setIcon(R.drawable.menu_home);

		return rlt;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rlt = false;
		switch (item.getItemId()) {
		// The home item just finishes this screen; any other item is passed to
		// ActivityUtils.onOptionsItemSelected.
		case MENU_HOME:
			rlt = true;
			finish();
			break;
		default:
			rlt = ActivityUtils.onOptionsItemSelected(this, item);
			break;
		}
		return rlt;
	}

	///////////////////////////////////////////////////////////////////////////
	// Implementation of MediaPlayer.OnCompletionListener
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When the video reaches its end, the screen closes.
		finish();
	}

	///////////////////////////////////////////////////////////////////////////
	// Implementation of MediaPlayer.OnPreparedListener
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onPrepared(MediaPlayer mp) {
		// videoView is null after onDestroy, so preparation that finishes late must not call
		// start.
		if (!isFinished) {
			DialogUtils.dismissDialog(dialogID);
			videoView.start();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Implementation of MediaPlayer.OnErrorListener
	///////////////////////////////////////////////////////////////////////////

	private void showMVErrorDialog() {
		try {
			DialogUtils.showDialog(this, new DialogUtils.KKAlertDialog() {
				@Override
				public void onPBClick() {
					finish();
				}

				@Override
				public void onCancel() {
					finish();
				}
			}.setTitle(getString(R.string.player_error_title)).setMsg(getString(R.string.mv_play_failure))
					.setPBName(getString(R.string.confirm)));
		} catch (Exception e) {
			KKDebug.e("VideoActivity showDialog failed 2");
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
		// well. After destruction it returns false and lets the player fall through to
		// onCompletion.
		boolean rlt = true;
		if (isFinished) {
			rlt = false;
		} else {
			DialogUtils.dismissDialog(dialogID);
			showMVErrorDialog();
		}

		return rlt;
	}

	// --- BroadcastReceiver implementation ---
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("kkbox.mvurl_download_completed")) {
				// The URL is read from the service after the broadcast, not from the intent.
				String mvURL = KKServiceUtils.getFttxsMVURL();
				// An empty URL shows the error dialog and is not played.
				if ("".equals(mvURL)) {
					showMVErrorDialog();
				} else {
					// setVideoPath starts asynchronous preparation, which ends in onPrepared or
					// onError.
					videoView.setVideoPath(mvURL);
				}
			} else if (action.equals("kkbox.mvurl_download_fail")) {
				// A failed download shows a long toast and closes the screen, without a dialog.
				String strMsg = getString(R.string.mv_list_empty);
				Toast.makeText(context, strMsg, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};
}
