/*
 * Binds music-video rows for a list screen and fills in their cover images lazily. getView reuses
 * row views through a tag-held MVViewHolder, shows a default cover at once, and starts a
 * LoadMVCoverTask for a video whose id has no entry in coverCache. Loading is held back while the
 * list is scrolling, and when scrolling stops the visible rows are bound again, which starts the
 * skipped loads. A finished task stores the cover in coverCache and asks the adapter to redraw, so
 * getView then finds the bitmap in the cache.
 */
package com.tortenia.hifree.android;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.util.KKHttpClient;
import com.tortenia.hifree.android.util.UserTask;
import com.tortenia.hifree.android.xml.MVInfo;

import java.util.HashMap;

public class MVViewController implements AbsListView.OnScrollListener{
	private ListActivity context;
	private LayoutInflater mInflater;
	/**
	 * Keyed by MV id; LoadMVCoverTask writes it and getView reads it.
	 */
	private HashMap<String, Bitmap> coverCache;
	private Bitmap defaultCover;
	private MVList.MVListAdapter mAdapter;
	/**
	 * True while the list is touch-scrolled or flung; getView starts no cover downloads then.
	 */
	private boolean mBusy = false;	
	
	public MVViewController(ListActivity context, MVList.MVListAdapter adapter) {
		this.coverCache = new HashMap<String, Bitmap>();
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
		this.mAdapter = adapter;
		this.context.getListView().setOnScrollListener(this);
		defaultCover = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.online_mv);
	}
	
	public View getView(View convertView, MVInfo mvInfo) {
		MVViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mv_list_item, null);
			
			holder = new MVViewHolder();
			holder.mv_name = (TextView)convertView.findViewById(R.id.mv_name);
			holder.mv_cover = (ImageView)convertView.findViewById(R.id.mv_cover);
			convertView.setTag(holder);
			
		} else {
			convertView.setSelected(false);
			holder = (MVViewHolder)convertView.getTag();
		}
		
		if (mvInfo != null) {
			String mv_name = mvInfo.mv_name;
			holder.mv_name.setText(mv_name == null ? "" : mv_name);
			
			// show the default cover
			holder.mv_cover.setImageBitmap(defaultCover);
			// Setting the default first keeps a recycled row from showing the previous item's
			// cover while this one loads.
			Bitmap bitmap = coverCache.get(mvInfo.getMVID());
			// If a fetch stored null for an id, containsKey still reports the id, so that cover is
			// not requested again.
			if (bitmap != null)
				holder.mv_cover.setImageBitmap(bitmap);
			else if (!mBusy && !coverCache.containsKey(mvInfo.getMVID()))
				new LoadMVCoverTask(mvInfo).execute();
		}

		return convertView;		
	}
	
	/**
	 * Drops every reference the controller holds, so call it only once no more rows will be bound
	 * and no cover task is pending.
	 */
	protected void destroy() {
	    context = null;
	    coverCache.clear();
	    coverCache = null;
	    defaultCover = null;
	    mAdapter = null;
	    mInflater = null;
	}	
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	/**
	 * Going idle rebinds the visible rows, so getView can start the loads it skipped while mBusy
	 * was true.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case SCROLL_STATE_IDLE:	
				mBusy = false;
				view.invalidateViews();
				break;
				
			case SCROLL_STATE_TOUCH_SCROLL:
			case SCROLL_STATE_FLING:
				mBusy = true;
				break;
		}
	}

	class MVViewHolder {
		TextView mv_name;
		TextView album_artist;
		ImageView mv_cover;
	}	
	
	private class LoadMVCoverTask extends UserTask<Void, Void, Boolean> {
		private KKHttpClient httpClient;
		private MVInfo _mvInfo;
		
		public LoadMVCoverTask(MVInfo mvInfo) {
			super(new Void[0]);
			httpClient = KKHttpClient.getFreeClient();
			_mvInfo = mvInfo;
		}
		
		@Override
		protected String getUserTaskID() {
			return "LoadMVCoverTask";
		}

		@Override
		public Boolean doInBackground(Void... params) {
			boolean bChanged = false;
			
			if (_mvInfo == null) {
				return bChanged;
			}
			
			String id = _mvInfo.getMVID();
			// Checked again here because another task for the same id may have stored it after
			// this task started; true is returned only when a new entry was added.
			if (!coverCache.containsKey(id)) {
				Bitmap cover = KKServiceUtils.getMVCoverBitmap(httpClient, _mvInfo.getMVPic());
				coverCache.put(id, cover);
				bChanged = true;
			}
			return bChanged;
		}
		
		public void onPostExecute(Boolean hasChanged) {
			httpClient.finish();
			
			// The adapter is refreshed only for a new entry, and that rebinds the rows so getView
			// takes the cover from the cache.
			if (hasChanged.booleanValue()) {
				mAdapter.notifyDataSetChanged();
			}
		}
		
		public void onCancelled() {
			httpClient.cancel();
		}
	}	
}
