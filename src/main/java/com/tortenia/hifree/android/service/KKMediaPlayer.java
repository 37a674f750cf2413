/*
 * Wraps an Android MediaPlayer that plays songs through a local proxy URL, and tracks a status of
 * unprepared, preparing or prepared, broadcasting each change to the hosting Service.
 * prepare(isSkip, act) marks the player as preparing and hands control to MediaProcessor;
 * prepare(FileDescriptor) then sets the proxy URL as data source and starts asynchronous
 * preparation, and onPrepared starts playback. Errors, and completion while the stream is still
 * loading, trigger reload(), which prepares synchronously and seeks back to lastPosition. Seeks,
 * play/pause toggles and reloads run as UserTask background jobs, and isSeeking and isReloading
 * freeze the reported position at lastPosition while they run.
 */
package com.tortenia.hifree.android.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.tortenia.hifree.android.share.IMediaService;
import com.tortenia.hifree.android.share.KKDebug;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.UserTask;
import com.tortenia.hifree.android.xml.SongInfo;

import java.io.FileDescriptor;

public class KKMediaPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, ActivityUtils.Defs,
		IMediaService, MediaPlayer.OnBufferingUpdateListener {

	// ++++++++++ static const variable ++++++++++
	private static final int ONE_SEC_MILLISECONDS = 1000;
	/**
	 * Thirty seconds (30000 ms), used by getSongLengthMillis as the whole song length when
	 * KKServiceUtils.isShortVersion() is true.
	 */
	private static final int OVERDUE_PLAY_DURATION = ONE_SEC_MILLISECONDS * 30;
	private static final int PREPARE_RETRY_COUNT = 3; // 預載失敗時的重試次數
	/**
	 * Delay in milliseconds before preparedAfterWork is posted to mHandler, counted from
	 * onPrepared.
	 */
	private static final int PREPARED_AFTER_WORK_TIME = 300; // 預載完成後的延遲計算時間
	private static final int RELOAD_RETRY_COUNT = 3; // reload 失敗時的重試次數
	// ---------- static const variable ----------
	
	// ++++++++++ instance variable ++++++++++
	private int playerStatus; // Player 狀態
	/**
	 * Written by onBufferingUpdate and set back to 0 by resetVars.
	 */
	private int preparedPercent; // 預載完成百分比 @see OnBufferingUpdateListener
	/**
	 * Written by seekTo and getCurrentPosition, and read by reload, onSeekComplete and the
	 * seek-time branch of getCurrentPosition.
	 */
	private int lastPosition; // 最後一次播放位置 ( 毫秒 )，在 reload 或 re-play 時，根據此變數的值做對應的 seekTo 動作
	private long playStartTime; // 歌曲預載開始的時間 ( by timestamp )，於 prepare 時初始化
	private Handler mHandler; // @see MediaService
	private MediaService mService; // 主要取 KKBOX 的資訊對應的資料 ( 目前播放歌曲, 播放模式, ... ), 以及 PlayList
	private MediaProcessor mProcessor; // @see MediaProcessor
	private MediaPlayer mPlayer;
	private Service _service; // @see Context 的範圍大小，主要是靠 MediaService 來實作
	private boolean isRePlaying = false; // replay() 後，於 seek 完成時重新開始播放
	private boolean isSeeking = false; // 是否正在 seek 中 ( 或 seekTo 後的整理動作 )
	private boolean isReloading = false; // 是否正在重新載入歌曲 ( streaming 重新連線再 seekTo )
	private KKProxy proxy; // @see KKProxy
	private Intent mIntent = new Intent();
	/**
	 * Each field holds the latest task of its kind, and starting a new one cancels the previous
	 * one; stop() cancels all three through cancelAllTasks.
	 */
	private UserTask<Void, Void, Void> reloadTask, seekTask, switchTask; // AsycTask

	// retry on error
	private int MAX_ERROR_RELOAD_CNT = 3;
	/**
	 * Counts reloads that onError has scheduled; once it reaches MAX_ERROR_RELOAD_CNT (3), onError
	 * schedules no further reloads.
	 */
	private int onErrorCnt = 0;

	// ---------- instance variable ----------

	public KKMediaPlayer(Service service, MediaService mediaService, KKProxy proxy,
			Handler handler) {
		_service = service;
		mService = mediaService;
		mHandler = handler;
		mProcessor = new MediaProcessor(this, mediaService);
		this.proxy = proxy;
		// The proxy and this player share one MediaProcessor, and the MediaPlayer is created at
		// once, so mPlayer is non-null after construction.
		this.proxy.setMediaProcessor(mProcessor);

		initPlayer();
	}

	/**
	 * Every listener points at this object, so a player recreated after a server-died error
	 * reports to the same handlers; onError checks mp == mPlayer to ignore a released instance.
	 */
	private void initPlayer() {
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setWakeMode(_service, PowerManager.PARTIAL_WAKE_LOCK);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnSeekCompleteListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
	}

	
	/**
	 * preload 歌曲
	 * @param isSkip 是否為 skip 的 media ID
	 * @param act 控制 streaming 的 action
	 * @see KKProxy
	 */
	
	public void prepare(Boolean isSkip, String act) {
		// The status must be PREPARING before the processor is called, because onPrepared acts
		// only in that state.
		playerStatus = PREPARING;
		mIntent.setAction("kkbox.media.player_preparing");
		_service.sendBroadcast(mIntent);
		playStartTime = System.currentTimeMillis();
		mProcessor.prepareMedia(isSkip, act);
	}

	/**
	 * 實作 preload 到系統裡
	 * @param times 當 preloading setDataSource 有錯時的重試次數
	 */
	private boolean prepare(FileDescriptor fd, int times) {
		boolean isPrepareStart = false;
		if (mPlayer != null) {
			try {
				proxy.setMediaProcessor(mProcessor);
				mPlayer.setDataSource(proxy.getMediaURL());
				mPlayer.prepareAsync();
				isPrepareStart = true;
			} catch (Exception e) {
				// With PREPARE_RETRY_COUNT = 3 this is tried at times 3, 2, 1 and 0, using a new
				// descriptor from switchMediaFD() each time, and a failure at 0 stops the player.
				KKDebug.e("KKMediaPlayer: setDataSource Failed! times="
						+ times);
				if (times == 0) {
					stop();
				} else {
					// setDataSource is accepted only in the idle state, so the player is reset
					// before the next attempt.
					mPlayer.reset();
					isPrepareStart = prepare(mProcessor.switchMediaFD(),
							times - 1);
				}
			}
		}
		return isPrepareStart;
	}

	
	/**
	 * mediaplayer -> setdataSource 歌的時候
	 */
	public boolean prepare(FileDescriptor fd) {
		return prepare(fd, PREPARE_RETRY_COUNT);
	}

	/**
	 * 結束所有存在中的 UserTask 的 thread
	 */
	
	private void cancelAllTasks() {
		if (switchTask != null) {
			switchTask.cancel(true);
		}
		if (seekTask != null) {
			seekTask.cancel(true);
		}
		if (reloadTask != null) {
			reloadTask.cancel(true);
		}
	}

	/**
	 * mPlayer becomes null here, so every method guarded by a null check does nothing until
	 * initPlayer() runs again.
	 */
	private void releasePlayer() {
		playerStatus = UNPREPARED;
		resetVars();
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (Exception e) {
				// stop() throws in the idle and error states; the player is released all the same.
				KKDebug.e(Log.getStackTraceString(e));
			}
			mPlayer.release();
			mPlayer = null;
			System.gc();
		}
	}

	
	/**
	 * 初始化 var
	 */
	private void resetVars() {
		preparedPercent = 0;
		isSeeking = false;
		isReloading = false;
	}

	private void sendUnPreparedBroadCast() {
		mIntent.setAction("kkbox.media.player_unprepared");
		SongInfo songInfo = mService.getCurSongInfo();
		if (songInfo != null) {
			mIntent.putExtra("extra_song_id", songInfo.song_id);
		}
		_service.sendBroadcast(mIntent);
	}

	public void stop(boolean needSendBroadcast) {
		// Returns at once when already unprepared, so repeated calls broadcast only once;
		// background tasks are cancelled before the player is released.
		if (!isUnPrepared()) {
			playerStatus = UNPREPARED;
			proxy.stopProxy();
			mService.hidePlayNotification();
			cancelAllTasks();
			releasePlayer();
			mProcessor.close();
			resetVars();
			if (needSendBroadcast) {
				sendUnPreparedBroadCast();
			}
		}
	}

	public void stop() {
		stop(true);
	}

	protected void pausePlayer() {
		// Pauses only a prepared, playing player, and tells listeners through play_state_changed.
		if (mPlayer != null && isPlaying()) {
			try {
				mPlayer.pause();
				_service
						.sendBroadcast(new Intent("kkbox.media.play_state_changed"));
			} catch (IllegalStateException e) {
				KKDebug.e("KKMediaPlayer.pausePlayer()",
						Log.getStackTraceString(e));
			}
		}
	}

	protected void startPlayer() {
		// Starts only a prepared player that is not already playing; after start it also calls
		// sendStopMusicIntent.
		if (mPlayer != null && isPrepared() && !isPlaying()) {
			try {
				mPlayer.start();
				_service
						.sendBroadcast(new Intent("kkbox.media.play_state_changed"));
				mService.sendStopMusicIntent();
			} catch (IllegalStateException e) {
				KKDebug.e("KKMediaPlayer.startPlayer()",
						Log.getStackTraceString(e));
			}
		}
	}

	public void switchPlayPause() {
		if (switchTask != null) {
			switchTask.cancel(true);
		}
		// The toggle runs on a background task, and a newer toggle cancels one that has not
		// finished.
		switchTask = new UserTask<Void, Void, Void>(new Void[0]) {
			@Override
			protected String getUserTaskID() {
				return "switchTask";
			}

			@Override
			public Void doInBackground(Void... params) {
				if (isPrepared()) {
					if (isPlaying()) {
						pausePlayer();
					} else {
						startPlayer();
					}
				}
				return null;
			}
		}.execute();
	}

	
	/**
	 * 從頭重新播放
	 */
	public void replay() {
		// The seek runs on seekTask, and isRePlaying tells onSeekComplete to start playback again
		// if the player is paused.
		if (mPlayer != null && isPrepared()) {
			try {
				seekTo(0);
				isRePlaying = true;
			} catch (IllegalStateException e) {
				KKDebug.e("KKMediaPlayer.replay()", e.toString());
			}
		}
	}

	
	/**
	 * 
	 * @param times: 重試次數
	 */
	@SuppressWarnings("deprecation")
	private void reload(int times) {
		// isReloading stops a second reload from entering while one runs; prepare() is synchronous
		// here, so the seek and start follow only after the data is ready.
		if (mPlayer != null && !isReloading) {
			isReloading = true;
			try {
				playerStatus = PREPARING;
				mPlayer.reset();
				proxy.setMediaProcessor(mProcessor);
				mPlayer.setDataSource(proxy.getMediaURL());
				mPlayer.prepare();
				playerStatus = PREPARED;
				KKDebug.i("reload mPlayer.seekTo: " + lastPosition);
				// Seeks back to the saved position so playback resumes where it stopped, then
				// restarts the player.
				seekTo(lastPosition);
				startPlayer();
				isReloading = false;
				isSeeking = false;
			} catch (Exception e) {
				KKDebug.e("KKMediaPlayer.reload(" + lastPosition + ") times="
						+ times, Log.getStackTraceString(e));
				// With RELOAD_RETRY_COUNT = 3 there are up to 4 attempts (3, 2, 1, 0). After the
				// last failure the player is stopped, unless the song is already being stopped.
				if (times == 0) {
					if (mProcessor.prepareCancelled()) {
						;
					} else {
						mService.stopPlayer();
					}
				} else {
					// The flags are cleared before recursing, because the isReloading guard at
					// entry would otherwise skip the retry.
					isReloading = false;
					isSeeking = false;
					reload(times - 1);
				}
			}
		}
	}

	public void reload() {
		reload(RELOAD_RETRY_COUNT);
	}

	public void seekTo(final int progress) {
		if (mPlayer != null && isPrepared()) {
			if (seekTask != null) {
				seekTask.cancel(true);
			}
			isSeeking = true;
			// Saved before the task runs, so getCurrentPosition reports the target position while
			// the seek is in progress.
			lastPosition = progress;
			KKDebug.i("seekTo: " + lastPosition);
			seekTask = new UserTask<Void, Void, Void>(new Void[0]) {
				@Override
				protected String getUserTaskID() {
					return "seekTask";
				}

				@Override
				public Void doInBackground(Void... params) {
					try {
						// Lazy loading stays off until onSeekComplete turns it back on.
						mProcessor.setLazyLoading(false);
						// A target past what the player knows, e.g. 200000 ms when getDuration()
						// is 120000, cannot be reached by seeking, so the song is reloaded and
						// then positioned at lastPosition.
						if (mPlayer.getDuration() < progress) {
							KKDebug.i("seekTo reload! mPlayer.getDuration(): "
									+ mPlayer.getDuration() + ", progress:"
									+ progress);
							sendBuffering(true, 0, "seekTo: reloadTask before!");
							reload();
							sendBuffering(false, 0,
									"seekTo: reloadTask after!");
						} else {
							mPlayer.seekTo(progress);
							KKDebug.i("mPlayer.seekTo: " + lastPosition);
						}
					} catch (Exception e) {
						KKDebug.e("KKMediaPlayer.seekTo()", e.toString());
					}
					// Cleared even after an exception, so the position does not stay frozen at
					// lastPosition.
					isSeeking = false;
					return null;
				}
			}.execute();
		}
	}

	/* [ KKServie Play Service Call Method ]
	 * =====================================
	 */
	
	// ==[ public methods on after prepared ]==
	
	
	/**
	 * Player 狀態是否為未預載 ( 0 )
	 */
	public boolean isUnPrepared() {
		return playerStatus == UNPREPARED;
	}

	public boolean isPrepared() {
		return playerStatus == PREPARED;
	}

	public boolean isPreparing() {
		return playerStatus == PREPARING;
	}

	public boolean isPlaying() {
		// Returns false instead of throwing when the player is missing, not prepared, or in an
		// illegal state.
		if (mPlayer != null && isPrepared()) {
			try {
				return mPlayer.isPlaying();
			} catch (IllegalStateException e) {
				;
			}
		}

		return false;
	}

	/**
	 * 返回目前播放位置 ( 毫秒 )；seek 或 reload 中時返回最後一次的位置
	 */
	public int getCurrentPosition() {
		// Returns -1 unless prepared; while seeking or reloading it returns the saved target
		// rather than the player's position.
		int curPos = -1;
		if (mPlayer != null && isPrepared()) {
			if (!isSeeking && !isReloading) {
				try {
					lastPosition = mPlayer.getCurrentPosition();
				} catch (IllegalStateException e) {
					lastPosition = -1;
				}
			} else {
				KKDebug.i("getCurrentPosition: " + lastPosition
						+ ", isSeeking?" + isSeeking + ", isReloading?"
						+ isReloading);
			}
			curPos = lastPosition;
		}
		return curPos;
	}

	private int getSongLengthMillis() {
		int milliSec = -1;
		// Otherwise song_length is read in seconds, e.g. "215" gives 215000 ms; a value that is
		// not a number, is zero or is negative, or missing song info, gives -1.
		if (KKServiceUtils.isShortVersion()) {
			milliSec = OVERDUE_PLAY_DURATION;
		} else {
			SongInfo songInfo = mService.getCurSongInfo();
			if (songInfo != null && songInfo.song_length != null) {
				try {
					milliSec = Integer.parseInt(songInfo.song_length)
							* ONE_SEC_MILLISECONDS;
					if (milliSec > 0) {
						return milliSec;
					}
				} catch (Exception e) {
					KKDebug.e("MediaService.getSongLengthMillis()",
							e.toString());
				}
				milliSec = -1;
			}
		}
		return milliSec;
	}
	
	/**
	 * 返回歌曲長度 ( 毫秒 )
	 */
	public int getDuration() {
		// The processor's duration is preferred, and song metadata is used only when it is 0 or
		// less.
		int duration = mProcessor.getMediaDuration();
		if (duration <= 0) {
			duration = getSongLengthMillis();
		}
		return duration;
	}


	
	/**
	 * 撈出 playerStatus
	 */
	public int getPlayerStatus() {
		return playerStatus;
	}
	
	/**
	 * 緩衝完成百分比
	 */
	public int getPreparedPercent() {
		return preparedPercent;
	}

	
	// ================[ setters ]================
	public void setPreparedPercent(int percent) {
		preparedPercent = percent;
	}
	
	
	
	
	

	// ================[ event ]================

	/**
	 * @link MediaPlayer.OnErrorListener : 發生錯誤時重新載入，最多 MAX_ERROR_RELOAD_CNT 次
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true at the end marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		if (mp == mPlayer) {
			if (!mProcessor.prepareCancelled()) {
				mService.hidePlayNotification();
				if (onErrorCnt < MAX_ERROR_RELOAD_CNT) {
					// OMX reload when occur error.
					if (reloadTask != null) {
						reloadTask.cancel(true);
					}
					reloadTask = new UserTask<Void, Void, Void>(new Void[0]) {
						@Override
						protected String getUserTaskID() {
							return "onError.reloadTask";
						}

						@Override
						public void onPreExecute() {
							sendBuffering(true, 0,
									"onError: reloadTask.onPreExecute");
							KKDebug.updateDebugView("onError reload start");
						}

						@Override
						public Void doInBackground(Void... params) {
							KKDebug.i("!!! onError reload! lastPosition="
									+ lastPosition + ", onErrorCnt="
									+ onErrorCnt
									+ ", what==MEDIA_ERROR_SERVER_DIED?"
									+ (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED));
							// After a server-died error the old MediaPlayer cannot be used, so it
							// is released and a fresh one is built before reloading.
							if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
								releasePlayer();
								initPlayer();
							}
							reload();

							onErrorCnt++;
							return null;
						}

						@Override
						public void onPostExecute(Void result) {
							sendBuffering(false, 0,
									"onError: reloadTask.onPostExecute");
							KKDebug.updateDebugView("onError reload finish");
						}

						@Override
						public void onCancelled() {
							// A cancelled reload may never reach the code in reload that clears
							// isReloading, so it is cleared here to let later reloads run.
							isReloading = false;
							sendBuffering(false, 0,
									"onError: reloadTask.onCancelled");
							KKDebug.updateDebugView("onError reload cancel");
						}
					}.execute();
				} else if (!mProcessor.prepareCancelled()) {
				}
			}
		}
		return true;

	}

	private boolean isOMXStreamingFinished() {
		return mProcessor.loadFinished();
	}

	/**
	 * 串流尚未載入完成時重新載入，否則播放下一首
	 * @link MediaPlayer.OnCompletionListener
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		int duration = mp.getDuration();
		int curPosition = mp.getCurrentPosition();
		// While the stream is still loading, playback can reach the end of the buffered data
		// early, so the song is reloaded from lastPosition; only a finished or complete load moves
		// on to the next song.
		if (!isOMXStreamingFinished() && !mProcessor.isComplete()) {
			if (reloadTask != null) {
				reloadTask.cancel(true);
			}

			reloadTask = new UserTask<Void, Void, Void>(new Void[0]) {
				@Override
				protected String getUserTaskID() {
					return "onCompletion.reloadTask";
				}

				@Override
				public void onPreExecute() {
					sendBuffering(true, 0,
							"onCompletion: reloadTask.onPreExecute");
					KKDebug.updateDebugView("onCompletion reload start");
				}

				@Override
				public Void doInBackground(Void... params) {
					KKDebug.i("onCompletion reload! curPos="
							+ mp.getCurrentPosition() + ", getDuration="
							+ getDuration() + ", mp:" + mp.getDuration());
					reload();
					return null;
				}

				@Override
				public void onPostExecute(Void result) {
					sendBuffering(false, 0,
							"onCompletion: reloadTask.onPostExecute");
					KKDebug.updateDebugView("onCompletion reload finish");
				}

				@Override
				public void onCancelled() {
					isReloading = false;
					sendBuffering(false, 0,
							"onCompletion: reloadTask.onCancelled");
					KKDebug.updateDebugView("onCompletion reload cancel");
				}
			}.execute();
		} else {
			// end of music to go next.
			KKDebug.i("!!! onCompletion: " + curPosition + " / " + duration
					+ ", " + getDuration());
			mService.playNext();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		int currentPosition = mp.getCurrentPosition();
		int diff = Math.abs(lastPosition - currentPosition);
		KKDebug.i("onSeekComplete: lastPosition=" + lastPosition
				+ ", currentPosition=" + currentPosition + " ,diffPosition=" + diff);
		// A seek that lands more than 3000 ms off is repeated, e.g. asked for 60000 but at 55000
		// gives a difference of 5000; otherwise the seek is finished.
		if (diff > 3000) {
			seekTo(lastPosition);
		} else {
			if (isRePlaying) {
				if (!mPlayer.isPlaying()) {
					startPlayer();
				}
				isRePlaying = false;
			}
			isSeeking = false;
			// Lazy loading, turned off at the start of seekTo, is turned back on only when the
			// seek is finished.
			mProcessor.setLazyLoading(true);
		}
	}

	/**
	 * 當 preload 完成之後的事情
	 * @link MediaPlayer.OnPreparedListener
	 */

	public void onPrepared(MediaPlayer mp) {
		// Acts only while preparing, so a callback that arrives in any other state is ignored.
		if (isPreparing()) {
			playerStatus = PREPARED;
			SongInfo curSong = mService.getCurSongInfo();
			if (curSong != null) {
				mIntent.setAction("kkbox.media.player_prepared");
				mIntent.putExtra("extra_song_id", curSong.song_id);
				_service.sendBroadcast(mIntent);
				// Each song that starts to play counts once in the metering report.
				KKServiceUtils.updateMeterTimes(curSong.song_id);
			}
			mProcessor.setLazyLoading(true);
			try {
				startPlayer();
				// Cover and lyric loading is delayed by PREPARED_AFTER_WORK_TIME after playback
				// starts.
				mHandler
						.postDelayed(preparedAfterWork, PREPARED_AFTER_WORK_TIME);
			} catch (Exception e) {
				mService.stopPlayer();
				KKDebug.e("KKBOX: MediaPlayer start", e.toString());
			}
		}
	}

	
	/**
	 * @link MediaPlayer.OnBufferingUpdateListener 當 player -> setdataSource 的時候 on 去
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		KKDebug.i("onBufferingUpdate: " + percent);
		// percent is the buffered share reported by MediaPlayer, kept for getPreparedPercent.
		setPreparedPercent(percent);
	}

	private Runnable preparedAfterWork = new Runnable() {
		public void run() {
			// Skipped if stop() ran during the delay.
			if (!isUnPrepared()) {
				mService.sendStopMusicIntent();
				mProcessor.loadCoverLyric();
			}
		}
	};

	// ================[ proxy state ]================

	public boolean isSystemBusy() {
		return mProcessor.isSystemBusy();
	}

	public void setSystemBusy(boolean isBusy) {
		mProcessor.setSystemBusy(isBusy);
	}

	public boolean isMediaLoadingFromNet() {
		return mProcessor.isMediaLoadingFromNet();
	}

	public boolean isMediaLoadingFromFile() {
		return mProcessor.isMediaFromFile();
	}

	public void sendDurationRefresh() {
		mIntent.setAction("kkbox.media.refresh_duration");
		_service.sendBroadcast(mIntent);
	}

	public void sendBuffering(boolean buffering, int percent, String from) {
		// Forced on while reloading or while the processor is buffering, e.g. sendBuffering(false,
		// ...) during a reload still pauses playback and reports buffering.
		boolean isBuffering = buffering || isReloading
				|| mProcessor.isBuffering();
		if (isBuffering) {
			pausePlayer();
		} else {
			startPlayer();
		}
		mIntent.setAction("kkbox.media.player_buffering");
		mIntent.putExtra("com.tortenia.hifree.android.EXTRA_IS_BUFFERING", isBuffering);
		mIntent.putExtra("com.tortenia.hifree.android.EXTRA_BUFFERING_PROGRESS", percent);
		_service.sendBroadcast(mIntent);
	}
}
