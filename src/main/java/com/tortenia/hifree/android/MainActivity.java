/*
 * Runs the channel list screen. It loads the channel list in a background SetListTask once the
 * user is logged in, opens playback or an MV list when a channel is clicked, and reacts to status
 * broadcasts while started. It also keeps a reminder dialog that offers to install the package
 * named in HAMIMUSIC_PACKGE, timed through alertHandler and the alert time stored in prefs. The
 * isFinished flag, set in onDestroy, makes the task callbacks and click handling skip UI work once
 * the activity is gone. The exit menu item leads to exitApplication, which stops the service work
 * and kills the process.
 */
package com.tortenia.hifree.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.share.KKDebug;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.DialogUtils;
import com.tortenia.hifree.android.util.KKHttpClient;
import com.tortenia.hifree.android.util.UserTask;

public class MainActivity extends AbsGroupList implements ServiceConnection, ActivityUtils.Defs {
	private static boolean hasAppStarted = false;
	/**
	 * Created as the activity is built on the main thread, so the posted reminder runners run on
	 * that thread and can show a dialog.
	 */
	private Handler alertHandler = new Handler();
	private boolean isFinished;
	private SharedPreferences prefs;
	
	private static final String PREFS_NAME = "prefs_hifree";
	private static final String KEY_LAST_ALERT_TIME = "last_alert_time";
	private static final String KEY_APP_FIRST = "app_first_start";
	// Alert every 3 days
	private static final long ALERT_DELAY = 3 * 24 * 60 * 60 * 1000L;
	// First start alert after 5 seconds
	private static final long FIRST_ALERT_DELAY = 5 * 1000;
	// First start second alert after 30 minutes
	private static final long FIRST_ALERT_NEXT_DELAY = 30 * 60 * 1000;
	private static final String HAMIMUSIC_PACKGE = "com.kkbox.hamimusic.android";
	
	/**
	 * Posted only on a first start. It runs the same dialog logic as the periodic runner, and that
	 * logic queues the periodic runner again.
	 */
	private Runnable alertHamimusicFirstRunner = new Runnable() {
		
		public void run() {
			alertHamimusicDialog();
		}
	};	
	
	private Runnable alertHamimusicWeeklyRunner = new Runnable() {
		
		public void run() {
			alertHamimusicDialog();
		}
	};	
	
	/** 
	 *  Called when the activity is first created. 
	 **/
	@Override 
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    
		// Must be set before alertHamimusic, which writes to prefs directly on a first start.
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    
		alertHamimusic();		
	}
	
    private void alertHamimusic() {
    	
     	// On a first start the reminder is queued twice, after 5 s and after 30 min, and the flag
     	// is then written so later starts skip this branch.
     	if (isFirstStartApp()) {
    		alertHandler.postDelayed(alertHamimusicFirstRunner, FIRST_ALERT_DELAY);
       		alertHandler.postDelayed(alertHamimusicFirstRunner, FIRST_ALERT_NEXT_DELAY);
       		prefs.edit().putBoolean(KEY_APP_FIRST, false).commit();
    	}
    	
    	// A stored time of 0 means no reminder has been shown yet, so this check is skipped. With
    	// a last alert at T and the current time T + 259,200,000 ms (three days) or later, the
    	// reminder is posted at once.
    	long lastTime = getLastAlertTime();
    	if (lastTime != 0 && (System.currentTimeMillis() - lastTime) >= ALERT_DELAY) {
    		// Removing any pending runner first keeps at most one periodic runner queued.
    		alertHandler.removeCallbacks(alertHamimusicWeeklyRunner);
    		alertHandler.post(alertHamimusicWeeklyRunner);
    	}
    	
    }
    
    /**
     * The time is stored before the dialog shows, so the three-day check in alertHamimusic counts
     * from this alert. If the package is already installed, nothing is stored or shown.
     */
    private void alertHamimusicDialog() {	
    	if (!isHamimusicInstalled()) {
    		prefs.edit().putLong(KEY_LAST_ALERT_TIME, System.currentTimeMillis()).commit();
			DialogUtils.showDialog(getBaseContext(), 
					new DialogUtils.KKAlertDialog() {
						//click download hamimusic
						public void onPBClick() {
							super.onPBClick();
							link2HamimusicStore();									
						}	
						public void onNBClick() {
							super.onNBClick();										
						}				
					}
					.setMsg(getString(R.string.msg_hamimuisc))
					.setPBName(getString(R.string.btn_hamimuisc_download))
					.setNBName(getString(R.string.btn_hamimuisc_cancel))										
			);
    	}
    	
    	// The next reminder is queued ALERT_DELAY later whether or not a dialog was shown,
    	// replacing any pending one, so the check repeats for as long as the activity lives.
    	alertHandler.removeCallbacks(alertHamimusicWeeklyRunner);
    	alertHandler.postDelayed(alertHamimusicWeeklyRunner, ALERT_DELAY);
    }
    
    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, so any lookup
     * that succeeds counts as installed.
     */
    private boolean isHamimusicInstalled() {
    	boolean hamimusicInstalled = true;
	    try{
	        this.getPackageManager().getPackageInfo(HAMIMUSIC_PACKGE, PackageManager.GET_ACTIVITIES);
	    }catch (PackageManager.NameNotFoundException e){
	        hamimusicInstalled = false;
	    }

	    return hamimusicInstalled;
    }
    
    private long getLastAlertTime() {
    	// Falls back to 0 when prefs is not set yet or nothing has been stored.
    	return prefs != null ? prefs.getLong(KEY_LAST_ALERT_TIME, 0) : 0;
    }
    
    private boolean isFirstStartApp() {
    	// A missing key counts as a first start.
    	return prefs != null ? prefs.getBoolean(KEY_APP_FIRST, true) : true;
    }
	
	private void link2HamimusicStore() {
        Intent intent = new Intent();
        // Opens the package's store page through an ACTION_VIEW intent.
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + HAMIMUSIC_PACKGE));
        startActivity(intent);		
	}
	
    @Override
    public void onStart() {
	    super.onStart();

	    // These are the actions mStatusListener dispatches on. The receiver is registered here and
	    // unregistered in onStop, so broadcasts are handled only between those two calls.
	    IntentFilter f = new IntentFilter();
	    f.addAction("kkbox.login_status_changed");
	    f.addAction("kkbox.songlist_download_completed");
	    f.addAction("kkbox.mvlist_download_completed");
	    f.addAction("kkbox.songlist_download_fail");
	    f.addAction("kkbox.mvlist_download_fail");
	    registerReceiver(mStatusListener, f);
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}	
	
	@Override
	public void onStop() {
		unregisterReceiver(mStatusListener);	
		
        DialogUtils.unregDialogReceiver(this);		
        
		KKServiceUtils.unbindFromService(this);
		
		super.onStop();
	}	
	
	@Override
	protected void onDestroy() {
		// SetListTask callbacks and onListItemClick check this flag, so they skip UI work after
		// destruction.
		isFinished = true;
		mStatusListener = null;
		// The queued alerts would otherwise keep this activity and show their dialog after it.
		alertHandler.removeCallbacksAndMessages(null);

		ActivityUtils.removeActivity(this);

		
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ActivityUtils.clearDumyActivitys(this);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_EXIT:
				try {
					// Exit happens only from the confirm button. If the dialog cannot be shown,
					// the failure is logged and the item still counts as handled.
					DialogUtils.showDialog(MainActivity.this, 
									new DialogUtils.KKAlertDialog() {

										@Override
										public void onPBClick() {										
											 exitApplication();
										}										
									}
									.setTitle(getString(R.string.app_name))
									.setMsg(getString(R.string.exit_warning))
									.setPBName(getString(R.string.confirm))
									.setNBName(getString(R.string.cancel))

					);
				
				}catch (Exception ex) {
					KKDebug.e("HomeActivity showDialog Failed " + 1);
				}

				return true;
			default:
				// Other items go to the shared helper, whose result is returned.
				return ActivityUtils.onOptionsItemSelected(this, item);
		}
		

	}
	
    /**
     * Static, so it can run without this instance. The log, metering and logout calls run in the
     * background before the activities, player and service are stopped. Killing the process then
     * ends everything, so the task never returns.
     */
    public static void exitApplication() {
    	
    	new UserTask<Void, Void, Void>(new Void[0]) {

			@Override
			protected String getUserTaskID() {
				return "exitApplication";
			}

			@Override
			public Void doInBackground(Void... arg0) {
		        KKServiceUtils.SendUserLog();
		        KKServiceUtils.Metering();
		        KKServiceUtils.Fttxslogout();
		        
				ActivityUtils.finishAllActivitys();
				KKServiceUtils.stopPlayer();
				KKServiceUtils.stopService();
				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);
				
				return null;
			}
    	}.execute();
    }	
	
	protected Dialog onCreateDialog(int id) {
		return DialogUtils.onCreateDialog(this, id);
	}
	
	/**
	 * Dialog state is handed to DialogUtils before the framework saves the rest.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		DialogUtils.onSaveInstanceState(this);
		super.onSaveInstanceState(outState);
	}	
	
	/** 
	 * 添加选项菜单项  
	 * @param menu 菜单对象引用
	 */    	
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean supRetVal = super.onCreateOptionsMenu(menu);
		
		// Exit and Now Playing share order 0 and Settings has 2. The value returned is the
		// superclass's, which decides whether the menu is shown.
		menu.add(0, MENU_EXIT, 0, getString(R.string.exit_application)).setIcon(R.drawable.menu_close_clear_cancel);
	    menu.add(0, MENU_NOW_PLAYING, 0, 
	    			getString(R.string.now_playing)).setIcon(R.drawable.menu_playback);			
		menu.add(0, MENU_SETTING, 2, getString(R.string.setting)).setIcon(R.drawable.menu_preferences);
		
		return supRetVal;		
	}

	/** 
	 * 连接上KKService后的回调方法
	 * @param className 服务组建名称 
	 * @param service 远程对象引用
	 */      	
	public void onServiceConnected(ComponentName className, IBinder service) {
		
	}

	/** 
	 * 从KKService断开后的回调方法
	 * @param className 服务组建名称 
	 */      	
	public void onServiceDisconnected(ComponentName className) {
		
	}
	
	
    /**
     * Loads the channel list into listItems. onPreExecute empties the list and shows a loading
     * state, doInBackground fills it, and onPostExecute or onCancelled reattach the adapter and
     * show the empty text when nothing came back.
     */
    private class SetListTask extends UserTask<Void, Void, Void> {
    	private KKHttpClient httpClient;
    	private static final int VECLAIR_MR1 = 7;
    	
    	private SetListTask() {
    		super(new Void[0]);
    		httpClient = KKHttpClient.getFreeClient();
    	}
    	
		@Override
		protected String getUserTaskID() {
			return "CategoryList.SetListTask";
		}    	
    	
    	private boolean canUseMV() {
    	
    		return true;
    		
    	}
    	
        public void onPreExecute() {
        	if (!isFinished) {
        		setProgressBarIndeterminateVisibility(true);
            	setListEmptyViewText(getString(R.string.data_loading));
            	setListAdapter(null);
        		listItems.clear();        		
        	}
        }

        private void getOnlineList() {
        	if (isFinished) {
        		return;
        	}
        	
        }
        
		public Void doInBackground(Void...  params) {
			if (!isFinished) {
				// A missing extra gives 0. Only CHANNEL loads anything, so any other type leaves
				// listItems empty.
				int nListType = getIntent().getIntExtra("extra_list_type", 0);
				
				switch (nListType) {
					case CHANNEL:
						KKServiceUtils.getChannelList(httpClient, listItems);
						break;	
				}				
			}
		
			return null;
		}
		
		public void onPostExecute(Void result) {
			if (!isFinished) {
				setProgressBarIndeterminateVisibility(false);
				
				// An empty result, such as a failed load or another list type, replaces the
				// loading text with the list_empty text.
				if (listItems.size() == 0) {
					setListEmptyViewText(getString(R.string.list_empty));
				}
				
				setListAdapter(mAdapter);

				getListView().requestFocus();
			}
			// The HTTP client is released whether or not the activity is still alive.
			httpClient.finish();
		}	
		
		/**
		 * Restores the same finished UI as onPostExecute and then cancels the HTTP request. When
		 * the activity is already finished, none of this runs.
		 */
		public void onCancelled() {
			if (!isFinished) {
				setProgressBarIndeterminateVisibility(false);
				
				if (listItems.size() == 0) {
					setListEmptyViewText(getString(R.string.list_empty));
				}
				
				setListAdapter(mAdapter);

				getListView().requestFocus();
				
				httpClient.cancel();
			}
		}
		
    };		
    
    /**
     * Null when the starting intent carries no title.
     */
    protected String getListTitle() {
    	
    	return getIntent().getStringExtra("extra_list_title");
    	
    }	
    
    public void PlayChannel() {
    	int nIndex = 0;
        SharedPreferences prefs = getSharedPreferences("pref_system", MODE_PRIVATE);
        // With saved history off, playback starts at index 0; otherwise it starts at the index the
        // service reports.
        Boolean bSaveHistory = prefs.getBoolean("key_save_history", false); 

        if (bSaveHistory) {
        	nIndex = KKServiceUtils.getSongHistoryIndex();
	    }
        // The playlist is refreshed before NowPlaying opens, and SINGLE_TOP reuses that activity
        // if it is already on top.
        KKServiceUtils.refreshPlayList(nIndex);
        
        Intent intent = new Intent();   
        intent.setClass(this, NowPlaying.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);	        		        
    }
    
    public void PlayMVChannel() {
    	int nIndex = 0;
        SharedPreferences prefs = getSharedPreferences("pref_system", MODE_PRIVATE);
        Boolean bSaveHistory = prefs.getBoolean("key_save_history", false); 

        if (bSaveHistory) {
        	nIndex = KKServiceUtils.getMVHistoryIndex();
	    }
        
        Intent intent = new Intent();   
        intent.setClass(this, VideoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The start index reaches VideoActivity as an extra, not through a playlist refresh as in
        // PlayChannel.
        intent.putExtra("extra_mv_index", nIndex);
        startActivity(intent);    	
    }
    
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
		    // Each action registered in onStart maps to one branch, and any other action is
		    // ignored.
		    if (action.equals("kkbox.login_status_changed")) {
		    	resumeRefresh();
		    } else if (action.equals("kkbox.songlist_download_completed")) {
		    	PlayChannel();
		    } else if (action.equals("kkbox.mvlist_download_completed")) {
		    	PlayMVChannel();
		    } else if (action.equals("kkbox.songlist_download_fail")) {
		    	String strMsg = getString(R.string.song_list_empty);
		    	Toast.makeText(context, strMsg, Toast.LENGTH_LONG).show();
		    } else if (action.equals("kkbox.mvlist_download_fail")) {
		    	String strMsg = getString(R.string.mv_list_empty);
		    	Toast.makeText(context, strMsg, Toast.LENGTH_LONG).show();
		    }			
		}    	
    };
    
	public void onListItemClick(int position) {
		if (!isFinished) {	
			boolean bStartIntent = false;
			
			Intent intent = new Intent();		
			IconListItem listItem = mAdapter.getItem(position); 
			ChannelListItem chListItem = (ChannelListItem)listItem;			
			// Music and darling channels are logged and played at once with no new screen. An MV
			// channel is logged and opens MVList with its name and id. Other types do nothing.
			switch (listItem.getListType()) {
				case MUSIC_CHANNEL:
				case DARLING_CHANNEL:
					KKServiceUtils.ChannelLog(chListItem.getChannelID());
				    KKServiceUtils.PlayMusicChannel(chListItem.getChannelID());
				    break;	
			    case MV_CHANNEL:
			    	KKServiceUtils.ChannelLog(chListItem.getChannelID());
			    	intent.setClass(this, MVList.class);
					intent.putExtra("extra_list_title", chListItem.getName());
					intent.putExtra("extra_channel_id", chListItem.getChannelID());
			    	bStartIntent = true;
			    	break;
			    default:
			    	break;
			}

			if (bStartIntent) {
				startActivity(intent);
			}
		}			
	}		
    
	protected void initListItems() {
		
    	SetListTask setListTask = new SetListTask();
    	// When the user is logged out, the unstarted task is handed to the need-login dialog
    	// instead of being run here.
    	if (KKServiceUtils.inLoginState()) {
    		setListTask.execute();
    	} else {
    		KKServiceUtils.showNeedLoginDialog(setListTask);
    	}
		
		
	}
	
	protected void resumeRefresh() {
    	if (isFinished) {
    		return;
    	}
	}
    
}
