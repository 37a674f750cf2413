/*
 * Keeps a static, app-wide list of live activities, with helpers that add, remove, finish or prune
 * entries, along with shared menu handling, screen-size checks and a table of constants.
 * Activities join the list through addActivity and leave through removeActivity.
 * finishAllActivitys and clearDumyActivitys finish entries and reset the list, and isActivityRoot
 * reads its size, which KKDialog in DialogUtils uses to decide whether to close its activity. The
 * menu handler maps three menu ids to navigation and reports any other id as unhandled. The
 * resolution helpers read the default display and swap width and height whenever its rotation is
 * not 0, so both are compared as in rotation 0.
 */
package com.tortenia.hifree.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import com.tortenia.hifree.android.MainActivity;
import com.tortenia.hifree.android.NowPlaying;
import com.tortenia.hifree.android.SettingActivity;
import com.tortenia.hifree.android.share.IMediaService;
import com.tortenia.hifree.android.share.KKDebug;
import com.tortenia.hifree.android.xml.SongInfo;

import java.util.ArrayList;

public class ActivityUtils implements IMediaService{
    /**
     * Shared constants that classes take in by implementing the interface; DialogUtils does this
     * to use EXTRA_HIDE_DBG_VIEW without qualification.
     */
    public interface Defs {
		public int STATUS_ONLINE		= 0;
		public int STATUS_LIBRARY		= 1;
		public int STATUS_WAIT_DOWNLOAD	= 2;
		public int STATUS_DOWNLOADING	= 3;
		public int STATUS_DOWNLOADED	= 4;

		public int MESSAGE_ADD				= 1;
		public int MESSAGE_ADD_ALL			= 2;
		public int MESSAGE_STATUS_CHANGED	= 3;
		public int MESSAGE_REFRESH_TIME_INFO	= 4;

		// MAIN callback id
		public final int MENU_HOME		= Menu.FIRST + 10;
		public final int MENU_LIBRARY	= Menu.FIRST;
		public final int MENU_ONLINE	= Menu.FIRST + 1;
		public final int MENU_NOW_PLAYING	= Menu.FIRST + 2;
		public final int MENU_PLAY_LIST		= Menu.FIRST + 3;
		public final int MENU_LYRIC			= Menu.FIRST + 4;
		public final int MENU_REPEAT		= Menu.FIRST + 5;
		public final int MENU_RANDOM		= Menu.FIRST + 6;
		public final int MENU_SETTING		= Menu.FIRST + 7;
		public final int MENU_SEARCH		= Menu.FIRST + 8;
		public final int MENU_REMOVE		= Menu.FIRST + 9;
		public final int MENU_EXIT			= Menu.FIRST + 11;
		public final int MENU_DOWNLOAD_ALL	= Menu.FIRST + 12;
		public final int MENU_ADD_PLAY_LIST	= Menu.FIRST + 13;
		public final int MENU_SET_LIC_EXP	= Menu.FIRST + 14;
		public final int MENU_REORDER		= Menu.FIRST + 15;

		public final String EXTRA_LIST_TYPE	= "extra_list_type";
		public final String EXTRA_INDEX		= "extra_index";
		public final String EXTRA_INDEX_TYPE= "extra_index_type";
		public final String EXTRA_LIST_ID	= "extra_list_id";
		public final String EXTRA_LIST_ALBUM_ID	= "extra_list_album_id";
		public final String EXTRA_LIST_TITLE= "extra_list_title";
		public final String EXTRA_ARTIST_TYPE= "extra_artist_type";
		public final String EXTRA_ARTIST_ID	= "extra_artist_id";
		public final String EXTRA_GENRE_ID	= "extra_genre_id";
		public final String EXTRA_GENRE_IDXS= "extra_genre_idxs"; //for multi-select
		public final String EXTRA_SONG_ID	= "extra_song_id";
		public final String EXTRA_SONG_STATUS	= "extra_song_status";
		public final String EXTRA_SONG_PROGRESS	= "extra_song_progress";
		public final String EXTRA_CHANNEL_ID	= "extra_channel_id";
		public final String EXTRA_TOPIC_ID		= "extra_topic_id";
		public final String EXTRA_ARTICLE_ID	= "extra_article_id";
		public final String EXTRA_CHTID_RESULT	= "extra_chtid_result";
		public final String EXTRA_CATE_NAME		= "extra_cate_name";
		public final String EXTRA_MV_INDEX		= "extra_mv_index";
		public final String EXTRA_MV_MEDIA_ID	= "extra_mv_media_id";
		public final String EXTRA_MV_URL		= "extra_mv_url";
		public final String EXTRA_DEVICE_MEMBER_ACTION = "extra_select_member_action";
		public final String EXTRA_HIDE_DBG_VIEW	= "extra_hide_dbg_view";

		public final String PREF_TRACKNO	= "pref_trackno";
		public final String PREF_SYSTEM	= "pref_system";
		public final String PREF_PLAYER	= "pref_player";
		public final String PREF_LOGIN	= "pref_login";
		public final String PREF_LICENSE= "pref_license";

		public final String KEY_LOGIN_UID		= "key_login_uid";
		public final String KEY_LOGIN_PWD		= "key_login_pwd";
		public final String KEY_NOW_TIME		= "key_now_time";
		public final String KEY_DUE_TIME		= "key_due_time";
		public final String KEY_LAST_LOGIN_IMSI	= "key_last_login_imsi";
		public final String KEY_METER			= "key_meter";

		public final String KEY_RANDOM			= "key_random";
		public final String KEY_REPEAT			= "key_repeat";
		public final String KEY_SHOW_LYRIC		= "key_show_lyric";
		public final String KEY_CONTENT_LANG	= "key_content_lang";
		public final String KEY_REMEMBER_LOGIN	= "key_remember_login";
		public final String KEY_AUTO_LOGIN		= "key_auto_login";
		public final String KEY_SAVE_HISTORY	= "key_save_history";
		public final String KEY_FIRST_OPEN		= "key_first_open";
		public final String KEY_AGREE_AND_KNOW	= "key_agree_and_know";
		public final String KEY_FIRST_LOGIN		= "key_fist_login";
		public final String KEY_NEED_FIXED		= "key_need_fix";
		
		public final String KEY_HISTORY_SONGID		= "key_song_id";
		public final String KEY_HISTORY_SONGINDEX	= "key_song_index";
		public final String KEY_HISTORY_MVID		= "key_mv_id";
		public final String KEY_HISTORY_MVINDEX		= "key_mv_index";
	}
	
	/**
	 * Builds a debug suffix such as ", 2 {(MainActivity)(NowPlaying)}": the count, then each
	 * activity's simple class name in list order; an empty list gives ", 0 {}".
	 */
	protected static String getActivitysStatus(){
		String msg = ", " + runningActivitys.size() + " {";
		for(int i=0;i<runningActivitys.size();i++)
			msg += "(" + runningActivitys.get(i).getClass().getSimpleName() + ")";
		msg += "}";
		
		return msg;
	}

	/**
	 * Holds strong references to every registered activity until it is removed or the list is
	 * cleared, so an activity that never calls removeActivity stays reachable.
	 */
	public static ArrayList<Activity> runningActivitys = new ArrayList<Activity>();

	/**
	 * Adds without a duplicate check, so an activity added twice stays listed after one
	 * removeActivity, because ArrayList.remove drops only the first match.
	 */
	public static void addActivity(Activity activity){
		KKDebug.i(">>>>> addActivity: " + activity.getClass().getName());
		runningActivitys.add(activity);
	}

	public static void removeActivity(Activity activity){
		runningActivitys.remove(activity);
		// System.gc only suggests a collection; the runtime may ignore it.
		System.gc();
	}

	/**
	 * Calls finish on each listed activity that is not already finishing, then empties the list no
	 * matter what, so later removeActivity calls from those activities find nothing to remove.
	 */
	public static void finishAllActivitys(){
		Activity activity;
		for(int i=0;i<runningActivitys.size();i++){
			activity = runningActivitys.get(i);
			if(activity.isFinishing() == false)
				activity.finish();
		}
		runningActivitys.clear();
		System.gc();
	}

	/**
	 * Finishes every listed activity other than curActivity, matched by reference, and then leaves
	 * the list holding curActivity alone. curActivity is added even if it was not listed before,
	 * so isActivityRoot returns true right after this call.
	 */
	public static void clearDumyActivitys(Activity curActivity){
		Activity activity;
		for(int i=0;i<runningActivitys.size();i++){
			activity = runningActivitys.get(i);
			if(activity != curActivity){
				if(activity.isFinishing() == false){
					KKDebug.i("ClearDumyActivitys: " + activity.getClass().getName() + activity.hashCode());
					activity.finish();
				}
			}
		}
		runningActivitys.clear();
		runningActivitys.add(curActivity);
		
		System.gc();
	}

	/**
	 * True only with exactly one entry; an empty list returns false.
	 */
	public static boolean isActivityRoot(){
		return (runningActivitys.size() == 1);
	}

	/**
	 * Returns true for the settings, now-playing and home ids and false for any other id, so the
	 * caller can fall through to its own handling. FLAG_ACTIVITY_SINGLE_TOP reuses a NowPlaying
	 * that is already at the top of the stack instead of stacking a second one.
	 */
	public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		boolean ret = true;
		Intent intent = new Intent();
		switch(item.getItemId()){
		case Defs.MENU_SETTING:
			intent.setClass(activity, SettingActivity.class);
			activity.startActivity(intent);
			break;

		case Defs.MENU_NOW_PLAYING:
			intent.setClass(activity, NowPlaying.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
			break;

		case Defs.MENU_HOME:
			backToHomeActivity(activity);
			break;

		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start MainActivity.
	 * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity in its task
	 * instead of creating another one.
	 */
	public static void backToHomeActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Returns "resolution=" followed by a name chosen by width and then height. For example, a
	 * portrait display of 480x854 gives "resolution=fwvga", and the same display in landscape
	 * reports 854x480, which is swapped back to 480x854. Width 320 gives "hvga" at any height, and
	 * any unmatched pair gives "unknow".
	 */
	public static String getResolutionParam(Activity activity){
		String res = "resolution=";
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
        boolean isPortrait = false;
        
        
        // getOrientation returns the display rotation; only rotation 0 keeps the reported width
        // and height as they are, and every other rotation swaps them.
        if (display.getOrientation() == 0) {
            isPortrait = true;
        }

        display.getMetrics(metrics);

        int width = 0;
        int height = 0;
        if (isPortrait) {
            width = metrics.widthPixels;
	        height = metrics.heightPixels;
        } else {
            width = metrics.heightPixels;
	        height = metrics.widthPixels;
        }
	    
        switch(width){
        case 480:
        	switch(height){
        	case 800:
        		res += "wvga";
        		break;
        	case 854:
        		res += "fwvga";
        		break;
        	default:
        		res += "unknow";
        		break;
        	}
        	break;
        case 320:
			res += "hvga";
    		break;
        case 240:
        	switch(height){
        	case 320:
        		res += "qvga";
        		break;
        	case 400:
        		res += "wqvga";
        		break;
        	case 432:
        		res += "fwqvga";
        		break;
        	default:
        		res += "unknow";
        		break;
        	}
    		break;
        default:
			res += "unknow";
        	break;
        }
        return res;
	}
	
	/**
	 * Uses the same rotation handling as getResolutionParam, but checks only the width: it returns
	 * true whenever the normalized width is exactly 480, so 480x854 counts as well as 480x800.
	 */
	public static boolean isWVGA(Activity activity){
		boolean ret = true;
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
        boolean isPortrait = false;
        
        
        if (display.getOrientation() == 0) {
            isPortrait = true;
        }

        display.getMetrics(metrics);

        int width = 0;
        if (isPortrait) {
            width = metrics.widthPixels;
        } else {
            width = metrics.heightPixels;
        }
	    
        if(width != 480){
        	ret = false;
        }
        
        return ret;
	}
	
	/**
	 * False for a null list, a negative index or an index at or past the size; for example, a list
	 * of size 3 accepts only 0, 1 and 2.
	 */
	public static boolean isValid(ArrayList<?> list, int index){
		return ((list != null) && (index >= 0) && (index < list.size()));
	}
	
	public static void browseAlbumMore(Context context, SongInfo info){
	}
}
