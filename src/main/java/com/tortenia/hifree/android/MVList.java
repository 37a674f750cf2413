/*
 * Shows the music videos of one channel and plays the one the user taps. SetMVListAdapterTask
 * fetches the list in the background with KKServiceUtils.getMVList into listItems, then attaches
 * MVListAdapter, which hands row views to MVViewController. A tap pauses other playback by
 * broadcast, logs the view and opens VideoActivity with the video's URL and id. onDestroy sets
 * isFinished before it clears and nulls the list and adapter, and the adapter, the task callbacks
 * and the click handlers check that flag so they stop using them.
 */
package com.tortenia.hifree.android;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.share.IMediaService;
import com.tortenia.hifree.android.util.ADUtils;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.DialogUtils;
import com.tortenia.hifree.android.util.KKArrayList;
import com.tortenia.hifree.android.util.KKHttpClient;
import com.tortenia.hifree.android.util.UserTask;
import com.tortenia.hifree.android.xml.MVInfo;

import java.util.ArrayList;

public class MVList extends ListActivity implements ActivityUtils.Defs, IMediaService, View.OnClickListener {
	private MVListAdapter mAdapter;
	
	/**
	 * Filled by getMVList on the background thread and read by the adapter on the UI thread once
	 * onPostExecute attaches it; set to null in onDestroy.
	 */
	private ArrayList<MVInfo> listItems = new KKArrayList<MVInfo>();
	private UserTask<?, ?, ?> curLoadTask;
	
	private boolean isFinished;
	
	/**
	 * Only a task that is still running is cancelled and cleared; a finished task's reference is
	 * kept.
	 */
	private void cancelCurLoadTask() {
		if(curLoadTask != null && curLoadTask.isNotFinished()){
			curLoadTask.cancel(true);
			curLoadTask = null;
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		initUI();
		cancelCurLoadTask();
		curLoadTask = new SetMVListAdapterTask().execute();
		mAdapter = new MVListAdapter();

		ActivityUtils.addActivity(this);
	}

	private void initUI() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setTitle(getString(R.string.app_name)+" - "+getIntent().getStringExtra("extra_list_title"));
		
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.list);
		final TextView emptyView = (TextView)findViewById(android.R.id.empty);
		emptyView.setText(getString(R.string.list_need_download));
		
	    initAD();
	}
	
	private void initAD() {
		LinearLayout layoutBottom = (LinearLayout)findViewById(R.id.adBottom);
		ADUtils.addAD(this, layoutBottom, "YOUR_AD_ID");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DialogUtils.regDialogReceiver(this);
		KKServiceUtils.bindToService(this);
	}
	
	@Override
	protected void onStop() {
		DialogUtils.unregDialogReceiver(this);
		KKServiceUtils.unbindFromService(this);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Set first so that callbacks arriving later return early instead of touching the list and
		// adapter nulled below.
		isFinished = true;
		cancelCurLoadTask();
		listItems.clear();
		listItems = null;
		mAdapter.destroy();
		mAdapter = null;
		
		System.gc();
		
		ActivityUtils.removeActivity(this);
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if(isFinished) return;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancelling a running load before finishing lets onCancelled cancel its HTTP client.
			if(curLoadTask != null && curLoadTask.isNotFinished()){
				curLoadTask.cancel(true);
			}
			finish();
			ret = true;
		}
		return ret;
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
		menu.add(0, MENU_HOME, 1, getString(R.string.back_home)).setIcon(R.drawable.menu_home);
		menu.add(0, MENU_SETTING, 2, getString(R.string.setting)).setIcon(R.drawable.menu_preferences);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// Home only closes this list; the other menu entries are handled by ActivityUtils.
		case MENU_HOME:

			ret = true;
			finish();
			break;
		default: {
			ret = ActivityUtils.onOptionsItemSelected(this, item);
		}
		break;
		}
		return ret;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if(isFinished) return;
		final MVInfo listItem = (MVInfo) mAdapter.getItem(position);
		if (listItem != null) {
			// Pause other playback before the video starts
			sendBroadcast(new Intent("kkbox.media.action.pause"));
			KKServiceUtils.VideoLog(listItem.mv_id);
			Intent intent = new Intent();
			intent.setClass(this, VideoActivity.class);
			intent.putExtra("extra_mv_url", listItem.getMVURL());
			intent.putExtra("extra_mv_media_id", listItem.mv_id);
			startActivity(intent);			
		} 
	}
	
	public void setListEmptyViewText(String text){
		((TextView)getListView().getEmptyView()).setText(text);
	}
	
	class MVListAdapter extends BaseAdapter {
		private MVViewController controller = new MVViewController(MVList.this,this);
		
		public MVListAdapter() {
		}

		@Override
		public int getCount() {
			// Reports no rows once the screen is finished, while isEmpty below checks the list for
			// null instead.
			return isFinished ? 0 : listItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null after finishing, which onListItemClick checks before using the item.
			return isFinished ? null : listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the row position.
			return position;
		}

		@Override
		public boolean isEmpty() {
			return listItems == null || listItems.isEmpty();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return isFinished ? null : controller.getView(convertView, listItems.get(position));
		}
		
		protected void destroy(){
			controller.destroy();
			controller = null;
		}
	}
	
	private class SetMVListAdapterTask extends UserTask<Void, Void, Void> {
		/**
		 * Each task has its own client, which is finished in onPostExecute or cancelled in
		 * onCancelled.
		 */
		private KKHttpClient httpClient = KKHttpClient.getFreeClient();
		
		private SetMVListAdapterTask() {
			super(new Void[0]);
		}
		
		@Override
		protected String getUserTaskID(){
			return "SetMVListAdapterTask";
		}
		
		@Override
		public void onPreExecute() {
			if(isFinished) return;
			setProgressBarIndeterminateVisibility(true);
			// The adapter is detached while loading so the list's empty view shows the loading
			// text.
			setListAdapter(null);
			setListEmptyViewText(getString(R.string.data_loading));
		}

		@Override
		public Void doInBackground(Void... v) {
			if(isFinished) return null;
			// The channel comes from the "extra_channel_id" extra; getMVList fills the shared
			// listItems through the task's own client.
			String channelID = getIntent().getStringExtra("extra_channel_id");
			KKServiceUtils.getMVList(httpClient, channelID, listItems);
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			// The HTTP client is finished here on success and cancelled in onCancelled, also when
			// the screen is already finishing.
			httpClient.finish();
			if(isFinished) return;
			setProgressBarIndeterminateVisibility(false);
			// The adapter is refreshed and then re-attached, since onPreExecute detached it.
			mAdapter.notifyDataSetChanged();
			setListAdapter(mAdapter);
			getListView().requestFocus();
			// The empty view now shows the empty-channel text, which is visible only if the fetch
			// added no items.
			setListEmptyViewText(getString(R.string.mv_channel_empty));
		}
		
		@Override
		public void onCancelled() {
			httpClient.cancel();
			if(isFinished) return;
			setProgressBarIndeterminateVisibility(false);
		}
	}
}
