package com.tortenia.hifree.android.share;

/**
 * Defines app-wide constants for music service.
 */
public interface IMediaService {

	/**
	 * MediaService states.
	 */
	public static final int UNPREPARED = 0;
	/**
	 * Values for the MediaService state; UNPREPARED is 0 and they rise in order.
	 */
	public static final int PREPARING = 1;
	public static final int PREPARED = 2;

	/**
	 * MediaService sends out this action when player is unprepared. 
	 */
	public static final String PLAYER_UNPREARED = "kkbox.media.player_unprepared";

	/**
	 * MediaService sends out this action when player is preparing. 
	 */
	public static final String PLAYER_PREARING = "kkbox.media.player_preparing";

	/**
	 * MediaService sends out this action when player is buffering. 
	 */
	public static final String PLAYER_BUFFERING = "kkbox.media.player_buffering";

	/**
	 * MediaService sends out this action when player is prepared. 
	 */	
	public static final String PLAYER_PREARED = "kkbox.media.player_prepared";

	/**
	 * MediaService sends out this action to request processing an inprocessable Media.
	 */
	public static final String LICENSE_CHECKING = "kkbox.media.license_checking";

	/**
	 * MediaService sends out this action to notify user there is no song can be played anymore.
	 */
	public static final String NO_SONG_TO_PLAY = "kkbox.media.no_song_to_play";

	/**
	 * MediaService sends out this action when player starts buffering. 
	 */
	public static final String EXTRA_IS_BUFFERING = "com.tortenia.hifree.android.EXTRA_IS_BUFFERING";

	/**
	 * The buffer percentage (0~100) .
	 */
	public static final String EXTRA_BUFFERING_PROGRESS = "com.tortenia.hifree.android.EXTRA_BUFFERING_PROGRESS";

	/**
	 * The play state: EXTRA_IS_PLAYING (boolean)
	 */
	public static final String EXTRA_IS_PLAYING = "com.tortenia.hifree.android.EXTRA_IS_PLAYING";

	/**
	 * The random mode: EXTRA_IS_RANDOM_MODE (boolean).
	 */
	public static final String EXTRA_IS_RANDOM_MODE = "com.tortenia.hifree.android.EXTRA_IS_RANDOM_MODE";

	/**
	 * The repeat mode: REPEAT_NONE, REPEAT_ALL or REPEAT_SINGLE.
	 */
	public static final String EXTRA_REPEAT_STATUS = "com.tortenia.hifree.android.EXTRA_REPEAT_STATUS";

	/**
	 * The player status when it is playing music. 
	 */
	public static final String EXTRA_PLAYER_STATUS = "com.tortenia.hifree.android.EXTRA_PLAYER_STATUS";

	/**
	 * Values carried in EXTRA_REPEAT_STATUS.
	 */
	public static final int REPEAT_NONE = 0;		
	public static final int REPEAT_ALL = 1;			
	public static final int REPEAT_SINGLE = 2;	


	// --------------------- request broadcasts --------------------

	/**
	 * Somebody sends out this broadcast to request MediaService to exit.
	 */
	public static final String RELEASE_HEADSET = "kkbox.media.action.release_headset";

	/**
	 * Request to play/pause the current song for the android remote control 
	 * in the locked screen. 
	 */
	public static final String TOGGLEPAUSE_ACTION = "kkbox.media.action.togglepause";

	public static final String PAUSE_ACTION = "kkbox.media.action.pause";

	public static final String NEXT_ACTION = "kkbox.media.action.next";

	public static final String PREV_ACTION = "kkbox.media.action.prev";

	public static final String REPEAT_SWITCH_ACTION = "kkbox.media.action.repeat_switch";

	public static final String RANDOM_SWITCH_ACTION = "kkbox.media.action.random_switch";

	// --------------------- intent broadcasts --------------------

	public static final String ACTION_HOME_VIEWER = "com.tortenia.hifree.android.HOME_VIEWER";

	public static final String ACTION_PLAYBACK_VIEWER = "com.tortenia.hifree.android.PLAYBACK_VIEWER";

	public static final String ACTION_PLAYER_WIDGET_UPDATE = "com.tortenia.hifree.android.ACTION_PLAYER_WIDGET_UPDATE";

	public static final String ACTION_PLAYER_WIDGET_REQUEST = "com.tortenia.hifree.android.ACTION_PLAYER_WIDGET_REQUEST";

	/**
	 * Htc Sense
	 */
	public static final String ACTION_PAUSE_APP_WIDGETS = "com.htc.content.Intent.ACTION_PAUSE_APP_WIDGETS";

	public static final String ACTION_RESUME_APP_WIDGETS = "com.htc.content.Intent.ACTION_RESUME_APP_WIDGETS";

	/**
	 * When widget player (HTC Sense) is tapped, it will send the following intent.
	 */
	public static final String EXTRA_ALBUM_NAME = "com.tortenia.hifree.android.EXTRA_ALBUM_NAME";

	public static final String EXTRA_SONG_NAME = "com.tortenia.hifree.android.EXTRA_SONG_NAME";

	public static final String EXTRA_ARTIST_NAME = "com.tortenia.hifree.android.EXTRA_ARTIST_NAME";

	public static final String EXTRA_ALBUM_ID = "com.tortenia.hifree.android.EXTRA_ALBUM_ID";

	/**
	 * Boolean-style flag for lyric loading, sent with lyric updates.
	 */
	public static final String EXTRA_IS_LYRIC_LOADING = "com.tortenia.hifree.android.EXTRA_IS_LYRIC_LOADING";

	/**
	 * MediaService sends out this action when Lyric is changed. 
	 */	
	public static final String LYRIC_STATE_CHANGED = "kkbox.media.lyric_state_changed";

	/**
	 * MediaService sends out this action when there is a lyric available. 
	 */	
	public static final String REFRESH_LYRIC = "kkbox.media.refresh_lyric";

	/**
	 * MediaService sends out this action when there is an album cover available. 
	 */	
	public static final String REFRESH_ALBUM_COVER = "kkbox.media.refresh_album_cover";

	/**
	 * Sent when the song duration becomes known or changes.
	 */
	public static final String REFRESH_DURATION = "kkbox.media.refresh_duration";

	/**
	 * Sent whenever playing or paused state changes.
	 */
	public static final String PLAY_STATE_CHANGED = "kkbox.media.play_state_changed";

	/**
	 * MediaService sends out this action to switch the playmode. 
	 */
	public static final String SWITCH_PLAY_MODE = "kkbox.media.switch_play_mode";

	/**
	 * Somebody sends out this broadcast to inform MediaService that some processes are checking license.
	 */
	public static final String EXTRA_IN_LICENSE_CHECKING = "com.tortenia.hifree.android.EXTRA_IN_LICENSE_CHECKING";

	/**
	 * The pause/play command for the voice record
	 * Reason: Android and HTC have different intents for
	 * pause iPlayer when record, so need to notify it
	 * 退出voice record的時候回播放方法：重启當前音樂。
	 * 開始voice recordd的時候暫停
	 */
	public static final String PAUSE_VOICERECORD_ACTION = "com.htc.music.musicservicecommand";
}
