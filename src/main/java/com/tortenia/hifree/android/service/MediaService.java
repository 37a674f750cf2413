/*
 * Wraps a platform Service with playlist-driven playback. It keeps the song list, the current
 * index, cached cover bitmaps and parsed lyrics. Each playSong call stops the previous player and
 * builds a fresh KKMediaPlayer. onCreate must run before playback because it sets up the wake
 * lock, the phone-state listener, the broadcast receivers and the preferences; onDestroy removes
 * the listener and receivers and closes the proxy. Commands come in through public methods,
 * media-button and app broadcasts, and call-state changes, and each one acts on _curPlayer, which
 * is null whenever nothing is loaded. State changes go out to the UI as broadcasts, several of
 * them sent on the shared mIntent.
 */
package com.tortenia.hifree.android.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.tortenia.hifree.android.R;
import com.tortenia.hifree.android.share.BitmapUtils;
import com.tortenia.hifree.android.share.IMediaService;
import com.tortenia.hifree.android.share.KKDebug;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.DialogUtils;
import com.tortenia.hifree.android.util.KKArrayList;
import com.tortenia.hifree.android.util.UserTask;
import com.tortenia.hifree.android.xml.LoginInfo;
import com.tortenia.hifree.android.xml.LyricInfo;
import com.tortenia.hifree.android.xml.SongInfo;

import java.util.ArrayList;
import java.util.TreeSet;

public class MediaService implements ActivityUtils.Defs, IMediaService {

	/**
	 * System-settings key that records which app owns the headset buttons: HEADSET_OWNER_KKBOX
	 * marks this service as the owner, and HEADSET_OWNER_NONE is written to give ownership up.
	 */
	private static final String HEADSET_OWNER = "headsetowner";
	private static final String HEADSET_OWNER_KKBOX = "kkbox";
	private static final String HEADSET_OWNER_NONE = "";

	/**
	 * Notification id that hidePlayNotification cancels.
	 */
	private static final int PLAYBACK_SERVICE_STATUS = 1;

	/**
	 * Delay in milliseconds (60 s) between a stop and the releaseWakeLock check, so a quick
	 * follow-up playSong can reuse the held lock.
	 */
	private static final long RELEASE_WAKE_LOCK_TIME = 60000;
	/**
	 * canSkip answers true while mSkipCount, which starts at 0 in the constructor, is below this;
	 * the first six calls succeed.
	 */
	private static final int SKIP_COUNT_LIMITED = 6;

	/**
	 * Player for the current song; null after stopPlayer, and replaced by a new instance on every
	 * playSong.
	 */
	public KKMediaPlayer _curPlayer;
	protected Service _service;

	private Intent mIntent;
	private Handler mHandler;
	private PowerManager.WakeLock mWakeLock;
	private SharedPreferences mPrefs;

	private int mSkipCount;
	/**
	 * Set when a call interrupts playback, so that the idle state can restart it.
	 */
	private boolean mResumeAfterCall;

	private TelephonyManager telephonyManager;
	/**
	 * Pauses on ringing or off-hook and resumes on idle if playback had been running. The OR keeps
	 * an earlier true: for ringing then off-hook, the player is already paused at off-hook, so
	 * isPlaying() is false there, but the flag stays true from the ringing step.
	 */
	private PhoneStateListener mPhoneReceiver = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (_curPlayer != null) {
				switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					mResumeAfterCall =
						MediaService.this.isPlaying()
						|| mResumeAfterCall;
					_curPlayer.pausePlayer();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					mResumeAfterCall =
						MediaService.this.isPlaying()
						|| mResumeAfterCall;
					_curPlayer.pausePlayer();
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// when we get back from the call - we may need to resume playback
					if (mResumeAfterCall) {
						// The flag is cleared only after resuming, so a second idle event does
						// nothing.
						_curPlayer.startPlayer();
						mResumeAfterCall = false;
					}
					break;
				}
			}
		}
	};

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		private boolean mDown = false;

		// Returns true for every ACTION_DOWN event and false otherwise, so only key presses act
		// and the matching key releases are ignored.
		private boolean isKeyDown(KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if(!mDown) {
					mDown = true;
				}
			} else {
				mDown = false;
			}
			return mDown;
		}

		private void onMediaButton(Context ctxt, KeyEvent event) {

			// Buttons are handled only while the headset-owner setting names this service;
			// otherwise the event is left to other receivers.
			if (event != null && isKeyDown(event) && !isNotHeadsetOwner()) {

				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						switchPlayPause();
						break;
					case KeyEvent.KEYCODE_MEDIA_STOP:
						stopPlayer();
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						playNext();
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						playPrev();
						break;
				}
				// Ends the ordered media-button broadcast here, so lower-priority receivers do not
				// act on the same key.
				this.abortBroadcast();
			}
		}

		public void onReceive(Context ctxt, Intent intent) {

			final String action = intent.getAction();

			// Headset release and widget refresh requests are served even during preparation; the
			// playback commands below are dropped while a song is preparing.
			if (action == null) {
				return;
			} else if (action.equals("kkbox.media.action.release_headset")) {
				releaseHeadsetOwner();
				return;
			} else if (action.equals("com.tortenia.hifree.android.ACTION_PLAYER_WIDGET_REQUEST")) {
				sendPlayerWidgetUpdate(isPlaying());
				return;
			}

			if (isPreparing()) {
				return;
			} else if (action.equals("kkbox.media.action.togglepause")) {

				switchPlayPause();

			} else if (action.equals("kkbox.media.action.pause")) {

				if (_curPlayer != null) {
					_curPlayer.pausePlayer();
				}

			} else if (action.equals("kkbox.media.action.prev")) {

				playPrev();

			} else if (action.equals("kkbox.media.action.next")) {

				playNext();

			} else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {

				// The key-event extra may be absent, and onMediaButton checks for null.
				onMediaButton(ctxt, (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));

			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {

				if(_curPlayer == null || isNotHeadsetOwner()) {
					return;
				}

				// A missing "state" extra yields -1, which also counts as unplugged below, so
				// playback pauses.
				int state = intent.getIntExtra("state", -1);

				// headset unplugged
				if(state <= 0) {
					_curPlayer.pausePlayer();
				}
			}
		}
	};

	/**
	 * Pauses on an external music-service "pause" command. Broadcasts that carry the "kkbox" extra
	 * are skipped: sendStopMusicIntent tags its own pause broadcast that way, so this service does
	 * not pause itself.
	 */
	private BroadcastReceiver mHTCReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (action == null)
				return;

			if (action.equals("com.htc.music.musicservicecommand")) {

				String command = intent.getStringExtra("command");
				String kkbox = intent.getStringExtra("kkbox");

				if ("pause".equals(command) && kkbox == null) {
					if (_curPlayer != null) {
						_curPlayer.pausePlayer();
					}
				}
			}

		}
	};

	// releases the wake lock once nothing is prepared any more
	private Runnable releaseWakeLock = new Runnable() {

		@Override
		public void run() {
			// The isHeld check avoids releasing a lock that is no longer held; the lock is kept if
			// a new song has started preparing during the delay.
			if (isUnPrepared() && mWakeLock.isHeld()) {
				mWakeLock.release();
				KKDebug.i(">>>>>> MediaService: mWakeLock release");
			} else {
				KKDebug.i(">>>>>> MediaService: mWakeLock keep");
			}
		}
	};

	/**
	 * Only builds in-memory state and the proxy; the platform hooks are set up later by onCreate.
	 */
	public MediaService(Service service) {
		songInfos = new KKArrayList<SongInfo>();
		mIntent = new Intent();
		mHandler = new Handler();
		mResumeAfterCall = false;
		mSkipCount = 0;

		_service = service;
		isShortVersion = false;

		curAlbumID = null;
		curCover = null;
		curCoverMirror = null;

		dftCoverMirror = null;

		refreshTask = null;

		CreateProxy();
	}

	private String curSongListTitle;
	private ArrayList<SongInfo> songInfos;
	private int curSongIdx;
	private boolean isCanSkipPlay;

	private boolean isShortVersion;

	private String curAlbumID;
	/**
	 * Static, so shared by every instance; -1 means no failing index has been recorded since
	 * initErrorSongNumber.
	 */
	private static int errorSongNumber;
	private KKProxy proxy;

	/**
	 * Static set of song ids; the TreeSet keeps each id once, in sorted order.
	 */
	private static TreeSet<String> UnauthorizedList = new TreeSet<String>();

	/**
	 * Idempotent: a proxy is created only if none exists yet.
	 */
	public void CreateProxy() {
		if (proxy == null) {
			proxy = new KKProxy();
		}
	}
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_BUTTON);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);

		filter.addAction("com.tortenia.hifree.android.ACTION_PLAYER_WIDGET_REQUEST");

		filter.addAction("kkbox.media.action.togglepause");

		filter.addAction("kkbox.media.action.prev");
		filter.addAction("kkbox.media.action.next");

		filter.addAction("kkbox.media.action.pause");
		filter.addAction("kkbox.media.action.release_headset");

		filter.addAction("kkbox.media.action.random_switch");
		filter.addAction("kkbox.media.action.repeat_switch");

		// Registration is tied to _service, so onDestroy must unregister both receivers on the
		// same Service.
		_service.registerReceiver(mIntentReceiver, filter);

		IntentFilter htcFilter = new IntentFilter();
		htcFilter.addAction("com.htc.music.musicservicecommand");
		htcFilter.addAction("com.htc.content.Intent.ACTION_PAUSE_APP_WIDGETS");
		htcFilter.addAction("com.htc.content.Intent.ACTION_RESUME_APP_WIDGETS");

		_service.registerReceiver(mHTCReceiver, htcFilter);
	}

	private void initWakeLock() {
		PowerManager pMgr = (PowerManager) _service.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KKBOX Media WakeLock");
		// Not reference-counted, so the repeated acquire() calls in playSong are undone by the
		// single release() in releaseWakeLock.
		mWakeLock.setReferenceCounted(false);
	}

	private void initPhoneReceiver() {
		telephonyManager = (TelephonyManager) _service.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// Skipped on devices without telephony, where the manager is null; onDestroy guards
			// the same way.
			telephonyManager.listen(mPhoneReceiver, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	private void initPreferences() {
		mPrefs = _service.getSharedPreferences("pref_player", Context.MODE_PRIVATE);
	}

	/**
	 * Clears any leftover playback notification before wiring up the wake lock, receivers and
	 * default cover; the widget update returns at once while no player exists.
	 */
	public void onCreate() {

		hidePlayNotification();

		initWakeLock();
		initPhoneReceiver();
		registerReceiver();

		initDftCoverMirror();

		sendPlayerWidgetUpdate(false);

		initPreferences();

	}

	public void onDestroy() {
		stopPlayer();

		if (telephonyManager != null) {
			telephonyManager.listen(mPhoneReceiver, PhoneStateListener.LISTEN_NONE);
		}
		_service.unregisterReceiver(mIntentReceiver);
		_service.unregisterReceiver(mHTCReceiver);

		if(proxy != null)
			proxy.closeServer();

	}

	/**
	 * Tears down the current song: stops the player (optionally broadcasting), drops its lyrics,
	 * schedules the wake-lock check and gives up headset ownership.
	 */
	public void stopPlayer(boolean needSendBroadcast) {

		if (_curPlayer != null) {
			_curPlayer.stop(needSendBroadcast);
			_curPlayer = null;
		}

		if (curLyricList != null) {
			curLyricList.clear();
		}

		// Removing the pending check first leaves exactly one check, 60 s after the most recent
		// stop.
		mHandler.removeCallbacks(releaseWakeLock);
		mHandler.postDelayed(releaseWakeLock, RELEASE_WAKE_LOCK_TIME);

		releaseHeadsetOwner();
	}

	public void stopPlayer() {
		stopPlayer(true);
	}

	/**
	 * Stops the old player without a broadcast, holds the wake lock, creates a new player and
	 * records the index before prepare, since callbacks during prepare read curSongIdx through
	 * getCurSongInfo.
	 */
	public void playSong(int id, Boolean isError, String act) {

		stopPlayer(false);

		try {
			// A failure to acquire is only logged, so playback still proceeds.
			mWakeLock.acquire();
		} catch (Exception e) {
			KKDebug.e("mWakeLock :: " + e.toString() + "\n");
		}

		_curPlayer = new KKMediaPlayer(_service, this, proxy, mHandler);

		curSongIdx = id;

		KKServiceUtils.setSongHistory(curSongIdx);
		_curPlayer.prepare(isError, act);
	}

	/**
	 * Stops the player only while it is still fetching from the network; a playing song is left
	 * alone.
	 */
	public void stopMediaLoadingFromNet() {

		if (isMediaLoadingFromNet()) {
			_curPlayer.stop();
		}
	}

	public void stopMediaLoadingFromFile() {

		if (isMediaLoadingFromFile()) {
			_curPlayer.stop();
		}
	}

	public boolean isMediaLoadingFromNet() {
		return _curPlayer != null ? _curPlayer.isMediaLoadingFromNet() : false;
	}

	public boolean isMediaLoadingFromFile() {
		return _curPlayer != null ? _curPlayer.isMediaLoadingFromFile() : false;
	}

	/**
	 * Unlike the other state queries, this one answers true when there is no player, so "nothing
	 * loaded" counts as unprepared.
	 */
	public boolean isUnPrepared() {
		return _curPlayer != null ? _curPlayer.isUnPrepared() : true;
	}

	public boolean isPrepared() {
		return _curPlayer != null ? _curPlayer.isPrepared() : false;
	}

	public boolean isPreparing() {
		return _curPlayer != null ? _curPlayer.isPreparing() : false;
	}

	public boolean isPlaying() {
		return _curPlayer != null ? _curPlayer.isPlaying() : false;
	}

	/**
	 * Every successful call uses up one of the SKIP_COUNT_LIMITED allowances; refused calls do not
	 * change the count.
	 */
	public boolean canSkip() {
		boolean bRes = false;
		if (mSkipCount < SKIP_COUNT_LIMITED) {
			bRes = true;
			++mSkipCount;
		}
		return bRes;
	}

	public int getCurrentPosition() {
		// -1 signals that no player exists; getDuration and getPreparedPercent use the same value.
		return _curPlayer != null ? _curPlayer.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return _curPlayer != null ? _curPlayer.getDuration() : -1;
	}

	public void switchPlayPause() {

		if (_curPlayer != null) {
			_curPlayer.switchPlayPause();
		}
	}

	private void replay() {

		if (_curPlayer != null) {
			_curPlayer.replay();
		}
	}

	public void seekTo(int progress) {

		if (_curPlayer != null) {
			_curPlayer.seekTo(progress);
		}
	}

	public int getPreparedPercent() {
		return _curPlayer != null ? _curPlayer.getPreparedPercent() : -1;
	}

	/**
	 * A missing setting, or any value other than HEADSET_OWNER_KKBOX, means another app (or none)
	 * owns the buttons.
	 */
	private boolean isNotHeadsetOwner() {
		String headsetOwner = Settings.System.getString(_service.getContentResolver(), HEADSET_OWNER);
		return headsetOwner == null || !headsetOwner.equals(HEADSET_OWNER_KKBOX);
	}

	private void releaseHeadsetOwner() {
		// Writes the empty owner only if this service holds ownership, so another app's claim is
		// not cleared.
		if(!isNotHeadsetOwner()) {
			Settings.System.putString(_service.getContentResolver(), HEADSET_OWNER, HEADSET_OWNER_NONE);
		}
	}

	public void setHeadsetOwner() {
		// Claims ownership only once a song is prepared and only if not already owner, which
		// avoids redundant settings writes.
		if(isPrepared() && isNotHeadsetOwner()) {
			Settings.System.putString(_service.getContentResolver(), HEADSET_OWNER, HEADSET_OWNER_KKBOX);
		}
	}

	protected void sendStopMusicIntent() {
		// Pause other music

		Intent htcPauseIntent = new Intent("com.htc.music.musicservicecommand");
		// The "kkbox" extra lets mHTCReceiver recognise and ignore this broadcast when it comes
		// back.
		htcPauseIntent.putExtra("command", "pause");
		htcPauseIntent.putExtra("kkbox", "kkbox");
		_service.sendBroadcast(htcPauseIntent);

		htcPauseIntent = new Intent("com.htc.music.musicservicecommand.pause");
		htcPauseIntent.putExtra("kkbox", "kkbox");
		_service.sendBroadcast(htcPauseIntent);

		Intent androidPauseIntent = new Intent("com.android.music.musicservicecommand.pause");
		_service.sendBroadcast(androidPauseIntent);

		// Ownership is claimed after the pause broadcasts are sent, so this service's own buttons
		// take over from the paused players.
		setHeadsetOwner();
	}

	private ArrayList<LyricItem> curLyricList;
	private String curSongID;

	public void setShortVersion(boolean isShortVersion) {
		this.isShortVersion = isShortVersion;
	}

	public boolean isShortVersion() {
		return isShortVersion;
	}

	public void showPlayerError(String errTitle, String errMsg, String act) {
	}

	public void showPlayerError(String errMsg, String act) {
	}

	public void showPlayerError(int stringID, String act) {
		// Resolves the string resource and forwards it to the text overload.
		showPlayerError(_service.getString(stringID), act);
	}

	/**
	 * Stops playback and asks the user to log in. The positive button opens the login dialog, and
	 * once that task finishes the song at curSongIdx is replayed as "case_replay"; cancel and the
	 * negative button both call finish(). Failures to show the dialog are only logged.
	 */
	public void showPlayerNeedLoginError(int stringID) {

		stopPlayer();

		try {
			DialogUtils.showDialog(_service, new DialogUtils.KKAlertDialog() {

				@Override
				public void onNBClick() {
					finish();
				}

				@Override
				public void onPBClick() {
					KKServiceUtils.showLoginDialog(new UserTask<Void, Void, Void>() {

						@Override
						protected String getUserTaskID() {
							return "playSong";
						}

						@Override
						public Void doInBackground(Void... args) {
							return null;
						}

						@Override
						public void onPostExecute(Void result) {
							playSong(curSongIdx, false, "case_replay");
						}
					});
				}

				@Override
				public void onCancel() {
					finish();
				}

			}.setTitle(_service.getString(R.string.player_error_title))
					.setMsg(_service.getString(stringID))
					.setPBName(_service.getString(R.string.login))
					.setNBName(_service.getString(R.string.cancel)));
		} catch (Exception e) {
			KKDebug.e("MediaService showDialog failed 2");
		}
	}

	public void showNetworkPlayerError(int stringID, String act) {
		showPlayerError(_service.getString(R.string.connection_error_title), _service.getString(stringID), act);
	}

	protected void hidePlayNotification() {
		NotificationManager nm = (NotificationManager) _service.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancel(PLAYBACK_SERVICE_STATUS);
		}
	}

	public SongInfo getCurSongInfo()  {

		// Null when nothing is prepared, the list is empty or the index is negative, for example
		// -1 after the current song was removed from the list.
		return (isUnPrepared() || songInfos == null || songInfos.isEmpty()
								|| curSongIdx < 0) ? null : songInfos.get(curSongIdx);
	}

	public boolean isCurSongInfo(int localID)  {
		// Matches only while a song is prepared, so a stale index does not count as current.
		return isPrepared() && localID == curSongIdx;
	}

	public void getSongInfos(ArrayList<SongInfo> songInfos) {
		// Appends to the caller's list rather than replacing its contents.
		songInfos.addAll(this.songInfos);
	}

	public String getCurSongListTitle() {
		return curSongListTitle;
	}

	public void clearCurSongList() {
		songInfos.clear();
	}

	public void addToPlayList(ArrayList<SongInfo> checkList) {
		for (SongInfo songInfo : checkList) {
			songInfos.add(songInfo);
		}
	}

	/**
	 * Removes songs either by position (delCheckNumbers) or by equality (checkList), depending on
	 * the flag, and stops playback if the playing song is removed. The current song is captured
	 * first so its new index can be found afterwards: with [A,B,C] playing C at 2, removing
	 * position 0 gives [B,C] and curSongIdx 1.
	 */
	public void removeFromPlayList(ArrayList<SongInfo> checkList, ArrayList<Integer> delCheckNumbers) {

		SongInfo curSongInfo = getCurSongInfo();

		if (KKDebug.OPEN_NEW_FUNC) {
			// delCheckNumbers holds the playlist positions to remove; counting down keeps the
			// positions still to visit in place as songs are removed.
			for (int i = songInfos.size() - 1; i >= 0; i--) {
				if (!delCheckNumbers.contains(i)) {
					continue;
				}
				if (songInfos.get(i).equals(curSongInfo)) {
					stopPlayer();
				}
				songInfos.remove(i);
			}
		} else {
			// List.remove(Object) drops only the first equal entry.
			for (SongInfo songInfo : checkList) {
				if (songInfo.equals(curSongInfo)) {
					stopPlayer();
				}
				songInfos.remove(songInfo);
			}
		}

		if (curSongInfo != null) {
			// indexOf yields -1 once the current song was removed, which makes getCurSongInfo
			// return null.
			curSongIdx = songInfos.indexOf(curSongInfo);
		}
	}

	/**
	 * Latest refresh task; a newer refresh cancels it before starting its own.
	 */
	private UserTask<Void, Void, Void> refreshTask;

	/**
	 * Rebuilds the playlist in the background from a snapshot and then plays the selected entry.
	 * index starts as a position in the snapshot and is remapped to the filtered list.
	 */
	private class RefreshPlayListTask extends UserTask<Void, Void, Void> {

		private ArrayList<SongInfo> infos;
		private int index;
		private String listTitle;

		private RefreshPlayListTask(ArrayList<SongInfo> infos, int index, String listTitle) {
			super();

			this.infos = infos;
			this.index = index;
			this.listTitle = listTitle;
		}

		@Override
		protected String getUserTaskID() {
			return "RefreshPlayListTask";
		}

		@Override
		public Void doInBackground(Void... args) {

			SongInfo songInfo = infos.get(index);

			if(songInfo != null) {
				curSongListTitle = listTitle;
				// Rebuilds only when the snapshot differs or the list is empty. Title rows are
				// skipped and the selected entry is found by identity: for [T, A, B] with T a
				// title and index 2, the result is [A, B] with index 1.
				if(!infos.equals(songInfos) || songInfos.isEmpty()) {
					songInfos.clear();
					try {
						for (int i = 0; i < infos.size(); ++i) {
							SongInfo info = infos.get(i);
							if (info == null) {
								// A null entry stops the rebuild and leaves the list filled only
								// up to that point.
								return null;
							}
							if (!info.isTitle) {
								songInfos.add(info);
								if (info == songInfo) {
									index = songInfos.size() - 1;
								}
							}
						}
					} catch (Exception e) {
						KKDebug.e("KKBOX: RefreshPlayListTask " , e.toString());
					}
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// A new list starts without a remembered failing index, so playNext/playPrev will not
			// treat an old index as failed.
			initErrorSongNumber();
			playSong(index, false, "case_click");
		}
	}

	public void refreshPlayList(ArrayList<SongInfo> infos, int index, String listTitle) {
		if (infos == null || index < 0) {
			stopPlayer();
		} else {
			if (refreshTask != null) {
				refreshTask.cancel(true);
			}
			// Passes a shallow clone, so later changes to the caller's list do not affect the
			// running task.
			refreshTask = new RefreshPlayListTask((ArrayList<SongInfo>) infos.clone(), index, listTitle).execute();
		}
	}

	/**
	 * Same as the other overload but reads the list from KKServiceUtils and uses a fixed title.
	 */
	public void refreshPlayList(int index) {
		ArrayList<SongInfo> infos = KKServiceUtils.getCurrentSongList();

		if (infos == null || index < 0) {
			stopPlayer();
		} else {
			if (refreshTask != null) {
				refreshTask.cancel(true);
			}
			refreshTask = new RefreshPlayListTask((ArrayList<SongInfo>) infos.clone(), index, "\ufffd{\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd").execute();
		}
	}

	/**
	 * True as soon as one downloaded song is found; false for an empty list.
	 */
	public boolean checkCanOffline(ArrayList<SongInfo> songInfos) {

		for (int i = 0; i < songInfos.size(); i++) {
			if (songInfos.get(i).isDownloaded()) {
				return true;
			}
		}
		return false;
	}

	public int getListSize() {
		return songInfos.size();
	}

	public int getCurSongIdx() {
		return this.curSongIdx;
	}

	/**
	 * Steps back one place and wraps: with 3 songs, 0 gives 2. Gives -1 only for an empty list.
	 */
	private int getPrevSongIndex(int tempSongIdx) {

		if (songInfos.size() <= 0) {
			return -1;
		}

		--tempSongIdx;

		if (tempSongIdx < 0) {
			tempSongIdx = songInfos.size() - 1;
		}

		return tempSongIdx;
	}

	/**
	 * Moves to the previous song, wrapping at the start. Offline, that is with the login state at
	 * or below LOGIN_ERROR, it searches backwards for a downloaded song; online, it marks the
	 * target as not skippable if it is the recorded failing index. The result is passed to
	 * playSong as its isError flag.
	 */
	public boolean playPrev() {

		if (songInfos == null || songInfos.isEmpty()) {
			return false;
		}

		int tempSongIdx = getPrevSongIndex(curSongIdx);

		if (KKServiceUtils.getLoginState() <= LoginInfo.LOGIN_ERROR) {

			isCanSkipPlay = checkCanOffline(songInfos);
			if (isCanSkipPlay && tempSongIdx >= 0) {

				// The loop ends because checkCanOffline found at least one downloaded song; if the
				// wrap passes every other song, the search comes back to that song.
				do {
					if (songInfos.get(tempSongIdx).isDownloaded()) {
						break;
					}
					tempSongIdx = getPrevSongIndex(tempSongIdx);
				} while (tempSongIdx != -1);
			}

		} else {
			if (tempSongIdx == errorSongNumber) {
				isCanSkipPlay = false;
			} else {
				isCanSkipPlay = true;
			}
		}

		if (tempSongIdx >= 0) {

			playSong(tempSongIdx, isCanSkipPlay, "case_prev");

		} else {
			stopPlayer();

			String msg = _service.getString(R.string.no_prev_song);
			Toast.makeText(_service, msg, Toast.LENGTH_SHORT).show();

			mIntent.setAction("kkbox.media.no_song_to_play");
			_service.sendBroadcast(mIntent);

			sendPlayerWidgetUpdate(false);
			return false;
		}

		return true;
	}

	/**
	 * Steps forward one place and wraps: with 3 songs, 2 gives 0. Gives -1 only for an empty list.
	 */
	private int getNextSongIndex(int tempSongIdx) {

		if (songInfos.size() <= 0) {
			return -1;
		}

		++tempSongIdx;

		if (tempSongIdx >= songInfos.size()) {
			tempSongIdx = 0;
		}

		return tempSongIdx;
	}

	/**
	 * Mirror of playPrev in the forward direction, with the same offline search and failing-index
	 * check, passed to playSong as "case_next".
	 */
	public boolean playNext() {

		if (songInfos == null || songInfos.isEmpty()) {
			return false;
		}

		int tempSongIdx = getNextSongIndex(curSongIdx);

		if (KKServiceUtils.getLoginState() <= LoginInfo.LOGIN_ERROR) {

			isCanSkipPlay = checkCanOffline(songInfos);
			if (isCanSkipPlay && tempSongIdx >= 0) {

				// Stops at the first downloaded song after the current one; with none downloaded,
				// the loop is skipped and the immediate neighbour is played.
				do {
					if (songInfos.get(tempSongIdx).isDownloaded()) {
						break;
					}
					tempSongIdx = getNextSongIndex(tempSongIdx);
				} while (tempSongIdx != -1);
			}

		} else {
			if (tempSongIdx == errorSongNumber) {
				isCanSkipPlay = false;
			} else {
				isCanSkipPlay = true;
			}
		}

		if (tempSongIdx >= 0) {

			playSong(tempSongIdx, isCanSkipPlay, "case_next");

		} else {
			stopPlayer();

			String msg = _service.getString(R.string.no_next_song);
			Toast.makeText(_service, msg, Toast.LENGTH_SHORT).show();

			mIntent.setAction("kkbox.media.no_song_to_play");
			_service.sendBroadcast(mIntent);

			return false;
		}

		return true;
	}

	/**
	 * Broadcasts the player status, the playing flag and, when a song is current, its names and
	 * album id, for the widget to read; does nothing without a player.
	 */
	protected void sendPlayerWidgetUpdate(boolean isPlaying, boolean hasCoverLoaded) {

		if(_curPlayer == null) {
			return;
		}

		Intent intent = new Intent("com.tortenia.hifree.android.ACTION_PLAYER_WIDGET_UPDATE");

		intent.putExtra("com.tortenia.hifree.android.EXTRA_PLAYER_STATUS", _curPlayer.getPlayerStatus());
		intent.putExtra("com.tortenia.hifree.android.EXTRA_IS_PLAYING", isPlaying);

		SongInfo songInfo = getCurSongInfo();
		if(songInfo != null) {
			intent.putExtra("com.tortenia.hifree.android.EXTRA_SONG_NAME", songInfo.song_name);
			intent.putExtra("com.tortenia.hifree.android.EXTRA_ALBUM_NAME", songInfo.album_name);
			intent.putExtra("com.tortenia.hifree.android.EXTRA_ARTIST_NAME", songInfo.artist_name);
			intent.putExtra("com.tortenia.hifree.android.EXTRA_ALBUM_ID", songInfo.album_id);
		}

		_service.sendBroadcast(intent);
	}

	protected void sendPlayerWidgetUpdate(boolean isPlaying) {
		sendPlayerWidgetUpdate(isPlaying, false);
	}

	public void addUnauthorizedList(String song_id) {
		// Adding an id already present has no effect.
		UnauthorizedList.add(song_id);
	}

	public void clearUnauthorizedList() {
		UnauthorizedList.clear();
	}

	public TreeSet<String> getUnauthorizedList() {
		return UnauthorizedList;
	}

	public void initErrorSongNumber() {
		// Resets to -1, the "none recorded" value that setErrorSongNumber checks for.
		errorSongNumber = -1;
	}

	public void setErrorSongNumber() {
		// Keeps only the first failure after a reset: failures at 3 and then 5 leave it at 3 until
		// initErrorSongNumber runs again.
		if (errorSongNumber == -1 && curSongIdx != -1) {
			errorSongNumber = curSongIdx;
		}
	}

	private Bitmap curCover;
	private Bitmap curCoverMirror;

	/**
	 * Returns {cover, mirror} only when the cached album id matches the current song's album; null
	 * tells the caller a cover still has to be loaded.
	 */
	public Bitmap[] getCurCoverBitmaps() {

		if (!isUnPrepared()) {
			SongInfo songInfo = getCurSongInfo();
			if (songInfo != null) {
				String albumID = songInfo.album_id;
				if (albumID != null && albumID.equals(curAlbumID)) {
					return new Bitmap[]{curCover, curCoverMirror};
				}
			}
		}
		return null;
	}

	private Bitmap dftCoverMirror;

	/**
	 * Scales the default album drawable to 300x300 and mirrors it off the main thread;
	 * getDftCoverMirror returns null until this task has finished.
	 */
	private void initDftCoverMirror() {

		new UserTask<Void, Void, Void>() {

			@Override
			protected String getUserTaskID() {
				return "initDftCoverMirror";
			}

			@Override
			public Void doInBackground(Void... args) {
				Bitmap dftCover = ((BitmapDrawable) _service.getResources().getDrawable(R.drawable.default_album)).getBitmap();
				dftCoverMirror = BitmapUtils.createMirrorBitmap(
										Bitmap.createScaledBitmap(dftCover,
																	300,
																	300, false));
				return null;
			}
		}.execute();
	}

	public Bitmap getDftCoverMirror() {
		return dftCoverMirror;
	}

	public String getCurAlbumID() {
		return curAlbumID;
	}

	public boolean needSetAlbumCover(String albumID) {
		// A null id never needs setting; an id equal to the cached one needs no reload.
		return (albumID != null && !albumID.equals(curAlbumID));
	}

	public boolean needSetAlbumCover() {
		SongInfo songInfo = getCurSongInfo();
		return songInfo == null ? false : needSetAlbumCover(songInfo.album_id);
	}

	/**
	 * Drops the cached bitmaps first, then stores covers[0] as the cover and covers[1] as its
	 * mirror, and announces the change to listeners and the widget.
	 */
	public void setAlbumCover(String albumID, Bitmap[] covers) {

		if (curCover != null) {
			curCover = null;
		}

		if (curCoverMirror != null) {
			curCoverMirror = null;
		}

		// Null input leaves the cache empty and curAlbumID unchanged, and sends no broadcast.
		if (albumID == null || covers == null) {
			return;
		}

		curAlbumID = albumID;

		curCover = covers[0];
		curCoverMirror = covers[1];

		mIntent.setAction("kkbox.media.refresh_album_cover");
		_service.sendBroadcast(mIntent);

		sendPlayerWidgetUpdate(isPlaying(), true);
	}

	public ArrayList<LyricItem> getCurLyricList() {

		if (!isUnPrepared()) {
			SongInfo songInfo = getCurSongInfo();
			if (songInfo != null) {
				String songID = songInfo.song_id;
				if (songID != null && songID.equals(curSongID) && curLyricList != null) {
					// Hands out a shallow clone, so callers cannot add or remove entries in the
					// cached list.
					return (ArrayList<LyricItem>) curLyricList.clone();
				}
			}
		}
		return null;
	}

	public String getCurSongID() {
		return this.curSongID;
	}

	public boolean needSetLyricList(String songID) {
		return songID != null && !songID.equals(this.curSongID);
	}

	/**
	 * Clears the old lyrics, then parses and caches the new ones under songID and broadcasts a
	 * refresh.
	 */
	public void setLyricList(String songID, LyricInfo lyricInfo) {

		if (this.curLyricList != null) {
			this.curLyricList.clear();
			this.curLyricList = null;
		}

		if (songID == null || lyricInfo == null) {
			return;
		}

		this.curSongID = songID;
		// Null when lyricInfo.lyrics is null.
		this.curLyricList = LyricItem.parseLyricList(lyricInfo.lyrics);

		mIntent.setAction("kkbox.media.refresh_lyric");
		_service.sendBroadcast(mIntent);
	}

	public void sendLyricLoading() {
		mIntent.setAction("kkbox.media.lyric_state_changed");
		// The extra stays on the shared mIntent, so later broadcasts sent from it, such as
		// refresh_lyric, carry the latest flag too.
		mIntent.putExtra("com.tortenia.hifree.android.EXTRA_IS_LYRIC_LOADING", true);
		_service.sendBroadcast(mIntent);
	}

	public void sendLyricLoadFinished() {
		mIntent.setAction("kkbox.media.lyric_state_changed");
		mIntent.putExtra("com.tortenia.hifree.android.EXTRA_IS_LYRIC_LOADING", false);
		_service.sendBroadcast(mIntent);
	}

	/**
	 * One timed lyric line: its start and end in milliseconds, a single-digit type, and the text.
	 */
	public static class LyricItem {

		public int startMillis;
		public int endMillis;
		public int type;
		public String lyric_line;
		public boolean isPlaying;

		/**
		 * Parses "m:s" or "m:s.cc", treating the fraction as hundredths: "1:02.50" gives 50*10 +
		 * (1*60+2)*1000 = 62500. Input without exactly one colon gives 0, and non-numeric parts
		 * throw NumberFormatException.
		 */
		private static int timeToMillis(String time) {

			int millis = 0;

			String[] timeArray = time.split(":");
			if (timeArray.length == 2) {

				int min = Integer.parseInt(timeArray[0]);
				timeArray = timeArray[1].split("[.]");
				int sec = Integer.parseInt(timeArray[0]);

				if (timeArray.length == 2) {
					millis = Integer.parseInt(timeArray[1]) * 10;
				}
				millis += (min * 60 + sec) * 1000;
			}
			return millis;
		}

		/**
		 * Expects "[start end]<type=N>text": "[0:01.00 0:03.50]<type=1>hi<sec_st>" gives 1000,
		 * 3500, type 1 and "hi". Lines not in this form yield null.
		 */
		private static LyricItem parseLine(String line) {

			LyricItem lyricItem = new LyricItem();

			int st = line.indexOf('[');
			int ed = line.indexOf(']');

			if (ed == -1 || st == -1) {
				return null;
			}

			// The two times must be separated by exactly one space, or the line is rejected.
			String[] timeArray = line.substring(st + 1, ed).split(" ");
			if (timeArray.length != 2) {
				return null;
			}

			lyricItem.startMillis = timeToMillis(timeArray[0]);
			lyricItem.endMillis = timeToMillis(timeArray[1]);

			st = line.indexOf("<type=", ed);
			if (st == -1) {
				return null;
			}

			ed = line.indexOf(">", st);
			// A gap of exactly 7 between "<type=" and ">" allows only a single-character type.
			if (ed == -1 || ed - st != 7) {
				return null;
			}

			lyricItem.type = Integer.parseInt("" + line.charAt(ed - 1));
			lyricItem.lyric_line = line.substring(ed + 1).replaceAll("<sec_st>", "");

			return lyricItem;
		}

		/**
		 * Splits on newlines and keeps only the lines that parseLine accepts; null input gives
		 * null, and text with no valid line gives an empty list.
		 */
		public static ArrayList<LyricItem> parseLyricList(String total) {

			if (total == null) {
				return null;
			}

			KKArrayList<LyricItem> lyricList = new KKArrayList<LyricItem>();

			String[] lyricLineArray = total.split("\n");
			if (lyricLineArray == null) {
				return null;
			}

			for (int i = 0; i < lyricLineArray.length; ++i) {
				LyricItem lyricItem = parseLine(lyricLineArray[i]);
				if (lyricItem != null) {
					lyricList.add(lyricItem);
				}
			}

			return lyricList;
		}
	};
}
