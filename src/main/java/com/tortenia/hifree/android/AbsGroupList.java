/*
 * Implements a list screen base that shows rows of titles, icon items and empty placeholders, with
 * an ad banner above the list and another as a list footer. Subclasses fill listItems, either
 * directly in initListItems or by posting messages to listHandler, and GroupListAdapter renders
 * whatever that list holds. A remove option switches to edit mode, where tapped rows collect in
 * editCheckList. The OK button then runs EditItemTask, which calls itemRemoveAction on a
 * background thread and reloads the rows afterwards. Move mode follows the same path through
 * MoveItemTask and itemMoveAction. onDestroy sets isFinished before tearing down, and every
 * callback checks that flag before touching the views or the lists.
 */
package com.tortenia.hifree.android;

import android.app.Dialog;
import android.app.ListActivity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.util.ADUtils;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.DialogUtils;
import com.tortenia.hifree.android.util.KKArrayList;
import com.tortenia.hifree.android.util.UserTask;
import com.tortenia.hifree.android.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply the title, the row loading, the normal click handling and, optionally, the
 * remove and move actions; this base owns the layout, the adapter, the edit state and the
 * background tasks.
 */
public abstract class AbsGroupList extends ListActivity implements ActivityUtils.Defs, View.OnClickListener
{
	/**
	 * Category codes stored in IconListItem.list_type; ChannelListItem maps channel_type 1, 2 and
	 * 3 to MUSIC_CHANNEL, MV_CHANNEL and DARLING_CHANNEL.
	 */
	public final static int CHANNEL = 1;
	public final static int MUSIC_CHANNEL = 2;
	public final static int MV_CHANNEL = 3;
	public final static int DARLING_CHANNEL = 4;
	public final static int MV_CHANNEL_LIST = 5;
	
	/**
	 * Backs the adapter, so index i here is list row i, with the ad footer after the last index;
	 * onDestroy nulls it, so code that runs later must check isFinished first.
	 */
	protected ArrayList<IconListItem> listItems = new KKArrayList<IconListItem>();
	protected GroupListAdapter mAdapter;
	protected boolean isEditMode;
	/**
	 * Set first thing in onDestroy, so messages, task callbacks and adapter calls that arrive
	 * during or after teardown do nothing.
	 */
	protected boolean isFinished;
	protected boolean isAddListMode;
	public boolean isMoveMode;

	private String sClassName = null;
	/**
	 * Rows a UserPlayList screen leaves out when deciding whether every row is checked; for
	 * example, 10 rows plus 1 footer with userListNumber 2 needs 7 checks to tick select-all.
	 */
	protected int userListNumber = 0;

	// what == 1 adds a single item, what == 2 adds a batch of items
	protected Handler listHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Drops messages that arrive after teardown or carry no payload, which a loader still
			// running after the screen closes could post.
			if(!isFinished && listItems!=null && msg.obj!=null)
			{
				switch(msg.what)
				{
				case MESSAGE_ADD:
					listItems.add((IconListItem)msg.obj);
					break;
				case MESSAGE_ADD_ALL:
					// The batch payload must be an ArrayList of IconListItem; the whole batch is
					// appended at once and the list takes focus.
					ArrayList<IconListItem> bufferList = (ArrayList<IconListItem>)msg.obj;
					listItems.addAll(bufferList);
					getListView().requestFocus();
					break;
				default:
					break;
				}
				// A single refresh after either case keeps the visible rows in step with
				// listItems.
				if(mAdapter!=null)
					mAdapter.notifyDataSetChanged();
			}
		}
	};

	protected String m_strADTargetURL = "";
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		sClassName = getClass().getSimpleName();
		// initUI must run before initListAdapter: it sets the content view that holds the empty
		// view and the list, and adds the footer before any adapter is attached.
		initUI();
		initListAdapter();
		ActivityUtils.addActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle)
	{
		DialogUtils.onSaveInstanceState(this);
		super.onSaveInstanceState(icicle);
	}
	
	private void initUI()
	{
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.list);
		setListEmptyViewText(getListEmptyMsg());
		list_layout = (LinearLayout)findViewById(R.id.list_layout);
		initAD();
	}
	
	private void initAD() 
	{
		LinearLayout layoutTop = (LinearLayout)findViewById(R.id.adTop);
        ADUtils.addAD(this, layoutTop, "YOUR_TOP_AD_SPACE_ID");

        LinearLayout layoutBottom = new LinearLayout(this);
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Converts 5 dp to pixels; at density 2.0 this gives 10 px of padding above and below the
        // bottom ad.
        int padding = (int)(5 * dm.density); 
		layoutBottom.setPadding(0, padding, 0, padding);
        ADUtils.addAD(this, layoutBottom, "YOUR_BOTTOM_AD_SPACE_ID");
        ListView list = (ListView)findViewById(android.R.id.list);
        // This runs before setListAdapter in initListAdapter; older Android versions reject
        // addFooterView once an adapter is set. The footer also counts in ListView.getCount, which
        // onListItemClick subtracts.
        if(list!=null)
        	list.addFooterView(layoutBottom);
	}
	
    public void setListEmptyViewText(String msg)
    {
    	// The list layout must provide a TextView as the list's empty view; the same call shows
    	// the loading text while the tasks run.
    	TextView emptyTV = (TextView)getListView().getEmptyView();
    	emptyTV.setText(msg);
    }

	protected abstract String getListTitle();

	/**
	 * Default fails at onCreate, so every concrete screen has to override this to load its rows.
	 */
	protected void initListItems()
	{
		throw new RuntimeException("AbsGroupList.initListItems() need to override.");
	}

	/**
	 * Called for a tapped row only outside edit and move mode, or in edit mode on AddPlayList
	 * screens.
	 */
	protected abstract void onListItemClick(int position);
	
	protected String getListEmptyMsg()
	{
		return getString(R.string.list_empty);
	}
	
	/**
	 * Hook run on every onResume, before the adapter is told to redraw.
	 */
	protected void resumeRefresh(){}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		resumeRefresh();
		if(mAdapter!=null)
			mAdapter.notifyDataSetChanged();
	}
	
	private void initListAdapter()
	{
		mAdapter = new GroupListAdapter();
		setListAdapter(mAdapter);
		initListItems();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Receiver registration and service binding are paired with the matching calls in onStop.
		DialogUtils.regDialogReceiver(this);
		KKServiceUtils.bindToService(this);
	}

	@Override
	protected void onStop()
	{
		DialogUtils.unregDialogReceiver(this);
		KKServiceUtils.unbindFromService(this);
		super.onStop();
	}
	
	private UserTask<?, ?, ?> curTask;
	/**
	 * Only a task that is still running is cancelled and forgotten; a finished task keeps its
	 * reference until the next task replaces it.
	 */
	private void cancelCurTask()
	{
		if(curTask!=null && curTask.isNotFinished())
		{
			curTask.cancel(true);
			curTask = null;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		isFinished = true;
		cancelCurTask();
		// The adapter is detached from the ListView before it is destroyed and dropped, so the
		// list does not ask it for views afterwards.
		setListAdapter(null);
		mAdapter.destroy();
		mAdapter = null;
		edit_cancel = null;
		edit_layout = null;
		edit_ok = null;
		list_layout = null;
		select_all_check = null;
		editCheckList.clear();
		editCheckList = null;
		listHandler = null;
		listItems.clear();
		listItems = null;
		System.gc();
		ActivityUtils.removeActivity(this);
		super.onDestroy();
	}

	protected void onBackKeyDown()
	{
		cancelCurTask();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only Back is consumed here: it cancels any running task and closes the screen. Every
		// other key returns false.
		boolean isBackKeyProc = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBackKeyDown();
			isBackKeyProc = true;
		}
		return isBackKeyProc;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		return DialogUtils.onCreateDialog(this, id);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false while editing keeps the options menu from showing until edit mode ends.
		return !isEditMode();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isOptionsItemSelected = true;
		switch(item.getItemId())
		{
		case MENU_REMOVE:	// edit menu item
			openEditMode();
			break;
		default:
			// Any other id is passed to ActivityUtils, and its result becomes this method's
			// result.
			isOptionsItemSelected = ActivityUtils.onOptionsItemSelected(this, item);
			break;
		}
		return isOptionsItemSelected;
	}
	
	/**
	 * Final, so subclasses react to taps through onListItemClick(int) and cannot bypass the
	 * edit-mode toggling.
	 */
	@Override
	public final void onListItemClick(ListView l, View v, final int position, long id) 
	{
		if(!isFinished)
		{
			// AddPlayList screens skip check toggling and take the normal click path even in edit
			// mode.
			if(isEditMode() && !sClassName.equals("AddPlayList"))
			{
				IconListItem listItem = listItems.get(position);
				if(listItem!=null)
				{
					// Tapping a checked row unchecks it and clears select-all; tapping an
					// unchecked checkable row checks it, and rows with canCheck false are ignored.
					if(editCheckList.contains(listItem))
					{
						if(select_all_check.isChecked())
							select_all_check.setChecked(false);
						editCheckList.remove(listItem);
					}
					else if(listItem.canCheck())
					{
						editCheckList.add(listItem);
						int size_of_list = editCheckList.size();
						// The ad footer row is not a list item, so it is left out of the total.
						int size_of_listAll = l.getCount() - l.getFooterViewsCount();
						if(sClassName.equals("UserPlayList"))
						{
							size_of_listAll = size_of_listAll - userListNumber;
						}
						// For example, 5 rows give getCount 6 with the footer, so the total is 5,
						// and the fifth check ticks select-all.
						if(size_of_list > 0 && size_of_list == size_of_listAll)
							select_all_check.setChecked(true);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
			else if(!isMoveMode)
				onListItemClick(position);
		}
	}
	
	protected boolean isEditMode()
	{
		return isEditMode;
	}
	
	protected boolean isAddListMode()
	{
		return isAddListMode;
	}
	
	protected boolean hasInEditCheckList(IconListItem listItem)
	{
		return editCheckList.contains(listItem);
	}
	
	private void openEditMode()
	{
		// These guards stop a second edit bar from being inflated and keep edit and move mode from
		// being active together.
		if(!isFinished && !isEditMode && !isMoveMode)
		{
			isEditMode = true;
			editCheckList.clear();
			// The bar is inflated without a parent and then added to list_layout; only after that
			// can findViewById below find its buttons.
			edit_layout = (LinearLayout)LayoutInflater.from(AbsGroupList.this).inflate(R.layout.song_list_edit, null);
			list_layout.addView(edit_layout);
			edit_ok = (Button)findViewById(R.id.edit_ok);
			edit_ok.setOnClickListener(this);
			edit_cancel = (Button)findViewById(R.id.edit_cancel);
			edit_cancel.setOnClickListener(this);
			select_all_check=(CheckBox)findViewById(R.id.select_all_check);
			select_all_check.setOnClickListener(this);
		}
	}
	
	private void resetEditMode()
	{
		// Does not remove edit_layout; onClick removes the bar before calling this.
		if(!isFinished && isEditMode)
		{
			isEditMode = false;
			editCheckList.clear();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rebuilds the checks from scratch and adds only rows whose canCheck is true; isFinished is
	 * checked again on each pass.
	 */
	private void setAllEditCheckBox(boolean isSelected)
	{
		if(!isFinished)
		{
			editCheckList.clear();
			if (isSelected)
			{
				for (int i = 0; i < listItems.size(); i++)
				{
					if(isFinished)
						return;
					else if(listItems.get(i).canCheck())
						editCheckList.add(listItems.get(i));
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if(!isFinished)
		{
			if(v == edit_ok)
			{
				// The bar is removed and any running task is cancelled first, so at most one edit
				// or move task runs at a time.
				list_layout.removeView(edit_layout);
				cancelCurTask();
				if(isEditMode())
				{
					curTask = new EditItemTask().execute();
				}
				else if(isMoveMode)
				{
					// Restores the plain list layout before the move is saved in the background.
					setContentView(R.layout.list);
					list_layout = (LinearLayout)findViewById(R.id.list_layout);
					curTask = new MoveItemTask().execute();
				}
			}
			else if(v == edit_cancel)
			{
				list_layout.removeView(edit_layout);
				if(isEditMode())
					resetEditMode();
				else if(isMoveMode)
				{
					setContentView(R.layout.list);
					// Cancelling a move reloads the rows, dropping any order the user changed.
					initListItems();
					list_layout = (LinearLayout)findViewById(R.id.list_layout);
					isMoveMode = false;
				}
			}
			else if(v == select_all_check)
			{
				// Applies select-all's new state to every checkable row.
				setAllEditCheckBox(select_all_check.isChecked());
			}
		}
	}
	
	/**
	 * Row model: item_type picks the row layout and decides whether the row is enabled, list_type
	 * holds a category code, and canCheck decides whether edit mode offers a checkbox.
	 */
	public static class IconListItem 
	{
		int list_type;
		int icon_id;
		/**
		 * These values double as adapter view types; getViewTypeCount returns 4, which covers them
		 * and the 0 returned for a null row.
		 */
		public static final int TYPE_TITLE = 1;
		public static final int TYPE_ITEM = 2;
		public static final int TYPE_EMPTY = 3;
		String name;
		public int item_type;
		boolean canCheck;
		boolean isArrowHidden;

		/**
		 * Fields not passed in keep Java defaults: icon_id 0, name null, and canCheck false, so
		 * the row cannot be checked in edit mode.
		 */
		public IconListItem(int list_type, int item_type)
		{
			this.list_type = list_type;
			this.item_type = item_type;
		}
		
		public IconListItem(int list_type, int icon_id, int item_type)
		{
			this(list_type, item_type);
			this.icon_id = icon_id;
		}
		
		public IconListItem(String name, int list_type, int icon_id, int item_type)
		{
			this(list_type, icon_id, item_type);
			this.name = name;
		}
		
		public IconListItem(String name, int list_type, int icon_id, int item_type, boolean canCheck) 
		{
			this(name, list_type, icon_id, item_type);
			this.canCheck = canCheck;
		}
		
		public void setName(String name)
		{
			this.name = name;
		}
		
		public void setIconID(int icon)
		{
			icon_id = icon;
		}
		
		public void setArrowHidden(boolean isHidden) 
		{
			isArrowHidden = isHidden;
		}
		
		public String getName()
		{
			return name;
		}
		
		public int getListType()
		{
			return list_type;
		}
		
		public int getIconID()
		{
			return icon_id;
		}
		
		public int getItemType()
		{
			return item_type;
		}
		
		public boolean isItem()
		{
			return (item_type==TYPE_ITEM);
		}

		public boolean canCheck()
		{
			return canCheck;
		}
		
		public boolean isArrowHidden() 
		{
			return isArrowHidden;
		}
	}
	
	/**
	 * Runs inside EditItemTask.doInBackground, off the UI thread. Returning true makes the task
	 * reload the rows; the default false only restores the empty text.
	 */
	protected boolean itemRemoveAction(ArrayList<IconListItem> delCheckList)
	{
		return false;
	}
	
	/**
	 * Runs inside MoveItemTask.doInBackground; its result decides the reload in the same way as
	 * itemRemoveAction.
	 */
	protected boolean itemMoveAction()
	{
		return false;
	}
	
	/**
	 * Title and empty rows fill only name; the item-only widgets stay null for them.
	 */
	class ItemViewHolder
	{
		TextView name;
		ImageView icon;
		CheckBox edit_check;
		ImageView list_arrow;
		ImageView list_add_song;	
		ImageView grabber;
	}
	
	protected LinearLayout list_layout;
	protected Button edit_cancel;
	
	protected LinearLayout edit_layout;
	protected Button edit_ok;
	protected CheckBox select_all_check;
	/**
	 * The rows checked in edit mode; it is handed to itemRemoveAction and cleared when edit mode
	 * opens or resets.
	 */
	protected ArrayList<IconListItem> editCheckList = new KKArrayList<IconListItem>();

	/**
	 * Reads listItems directly. remove and insert change the list without notifying, so callers
	 * must call notifyDataSetChanged themselves.
	 */
	class GroupListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = LayoutInflater.from(AbsGroupList.this);
		public GroupListAdapter(){}

		public void remove(int position)
		{
			listItems.remove(position);
		}
		
		public void remove(IconListItem listItem)
		{
			listItems.remove(listItem);
		}
		
		public void insert(Object listItem, int position) 
		{
			listItems.add(position, (IconListItem)listItem);
		}
		
		@Override
		public int getCount()
		{
			// Reports no rows after teardown, so a ListView that still holds this adapter draws
			// nothing.
			return isFinished ? 0 : listItems.size();
		}

		public boolean areAllItemsEnabled()
		{
			// False makes the ListView call isEnabled for each row, so only TYPE_ITEM rows can be
			// tapped or selected.
			return false;
		}

		public boolean isEnabled(int position)
		{
			boolean isEnabled = false;
			if(!isFinished)
			{
				IconListItem listItem = listItems.get(position);
				if(listItem!=null)
					isEnabled = listItem.isItem();
			}
			return isEnabled;
		}

		public IconListItem getItem(int position)
		{
			return isFinished ? null : listItems.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		public int getItemViewType(int position)
		{
			int item_type = 0;
			if(!isFinished)
			{
				IconListItem listItem = listItems.get(position);
				if(listItem!=null)
					item_type = listItem.getItemType();
			}
			return item_type;
		}

		public int getViewTypeCount()
		{
			return 4;
		}

		public boolean isEmpty()
		{
			return (listItems == null || listItems.isEmpty());
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(listItems!=null)
			{
				IconListItem listItem = listItems.get(position);
				if(listItem!=null)
				{
					ItemViewHolder holder;
					// ListView passes a recycled view only of the same view type, so a view's
					// holder always matches its row type.
					if(convertView == null)
					{
						holder = new ItemViewHolder();
						switch (listItem.getItemType())
						{
						case IconListItem.TYPE_TITLE:
							convertView = mInflater.inflate(R.layout.group_title, null);
							break;
						case IconListItem.TYPE_ITEM:
							convertView = mInflater.inflate(R.layout.group_icon_item, null);
							holder.icon = (ImageView) convertView.findViewById(R.id.icon);
							holder.edit_check = (CheckBox) convertView.findViewById(R.id.edit_check);
							holder.edit_check.setClickable(false);
							holder.edit_check.setFocusable(false);
							holder.list_add_song = (ImageView) convertView.findViewById(R.id.list_add_song);
							holder.list_add_song.setClickable(false);
							holder.list_add_song.setFocusable(false);
							holder.list_arrow = (ImageView) convertView.findViewById(R.id.list_arrow);
							holder.grabber = (ImageView) convertView.findViewById(R.id.grabber);
							break;
						case IconListItem.TYPE_EMPTY:
							convertView = mInflater.inflate(R.layout.group_empty_item, null);
							break;
						default:
							break;
						}
						// Runs for every type, so each of the three row layouts must contain
						// R.id.name.
						holder.name = (TextView) convertView.findViewById(R.id.name);
						convertView.setTag(holder);
					}
					else										
						holder = (ItemViewHolder) convertView.getTag();

					// Only item rows have icon, checkbox, arrow and grabber widgets, so this guard
					// keeps their null holder fields out of reach.
					if(listItem.isItem())
					{
						// An icon id of -1 clears the image.
						if(listItem.getIconID()!=-1)
							holder.icon.setImageResource(listItem.getIconID());
						else
							holder.icon.setImageBitmap(null);
						// Priority is edit, then add-list, then move, then hidden arrow, then the
						// default arrow. Each branch sets all four widgets because a recycled view
						// keeps its last state.
						if(isEditMode() && listItem.canCheck())			// edit mode and can check
						{
							holder.edit_check.setVisibility(View.VISIBLE);
							holder.edit_check.setChecked(hasInEditCheckList(listItem));
							holder.list_add_song.setVisibility(View.INVISIBLE);
							holder.list_arrow.setVisibility(View.INVISIBLE);
							holder.grabber.setVisibility(View.INVISIBLE);
						}
						else if(isAddListMode() && listItem.canCheck())	// add list mode and can check
						{
							if(hasInEditCheckList(listItem))
								holder.list_add_song.setVisibility(View.VISIBLE);
							else
								holder.list_add_song.setVisibility(View.INVISIBLE);
							holder.grabber.setVisibility(View.INVISIBLE);
							holder.edit_check.setVisibility(View.INVISIBLE);
							holder.list_arrow.setVisibility(View.INVISIBLE);
						}
						else if(isMoveMode && listItem.canCheck())
						{
							holder.grabber.setVisibility(View.VISIBLE);
							holder.list_add_song.setVisibility(View.INVISIBLE);
							holder.edit_check.setVisibility(View.INVISIBLE);
							holder.list_arrow.setVisibility(View.INVISIBLE);
						}
						else if (listItem.isArrowHidden()) {
							holder.edit_check.setVisibility(View.INVISIBLE);
							holder.list_arrow.setVisibility(View.INVISIBLE);
							holder.list_add_song.setVisibility(View.INVISIBLE);
							holder.grabber.setVisibility(View.INVISIBLE);
						} else {
							holder.edit_check.setVisibility(View.INVISIBLE);
							holder.list_add_song.setVisibility(View.INVISIBLE);
							holder.list_arrow.setVisibility(View.VISIBLE);
							holder.grabber.setVisibility(View.INVISIBLE);
						}
					}
					holder.name.setText(listItem.getName());
				}
			}
			return convertView;
		}

		protected void destroy()
		{
			// Drops the inflater on teardown; getView cannot inflate after this.
			mInflater = null;
		}
	}
	
	/**
	 * Channel row built from XML. compareTo sorts by list_type in descending order, so
	 * DARLING_CHANNEL (4) comes before MV_CHANNEL (3), which comes before MUSIC_CHANNEL (2).
	 */
	public static class ChannelListItem extends IconListItem implements Comparable
	{
		private String cate_name;
		private String channel_id;
		public ChannelListItem(NodeList items)
		{
			// Starts as a music channel with the music icon; a channel_type child node can change
			// both.
			super(AbsGroupList.MUSIC_CHANNEL, R.drawable.online_music, IconListItem.TYPE_ITEM);
			Node item;
			for(int i=0; i<items.getLength(); i++)
			{
				item = items.item(i);
				// Each child element's name and text is fed to setValue; unknown names are
				// ignored.
				setValue(item.getNodeName(), XMLUtils.getNodeText(item));
			}
		}
		
		public ChannelListItem(Node item)
		{
			super(AbsGroupList.MV_CHANNEL, R.drawable.online_mv, IconListItem.TYPE_ITEM);
			// The attribute form is read only from an element named ITEM; any other node leaves
			// name and channel id null.
			if(item.getNodeName().equals("ITEM"))
			{
				this.setName(XMLUtils.getNodeAttribute(item, "NAME"));
				this.channel_id = XMLUtils.getNodeAttribute(item, "ID");
				this.cate_name = "MV";
			}
		}
		
		public void setValue(String name, String value)
		{
			// Accepts both lowercase and uppercase tag spellings for the name and the id.
			if(name.equals("channel_name")||name.equals("NAME"))
			{
				this.setName(value);
			}
			else if(name.equals("channel_id")||name.equals("CHID"))
			{
				channel_id = value;
			}
			else if(name.equals("cate_name"))
			{
				cate_name = value;
			}
			else if(name.equals("channel_type"))
			{
				// A value that is not a number makes parseInt throw. Any number other than 2 or 3
				// falls to MUSIC_CHANNEL, keeping the icon already set; for example, "3" gives
				// DARLING_CHANNEL and the bell icon.
				switch(Integer.parseInt(value))
				{
				default:
				case 1:
					this.list_type = AbsGroupList.MUSIC_CHANNEL;
					break;
				case 2:
					this.list_type = AbsGroupList.MV_CHANNEL;
					this.icon_id = R.drawable.online_mv;
					break;
				case 3:
					this.list_type = AbsGroupList.DARLING_CHANNEL;
					this.icon_id = R.drawable.online_bell;
					break;
				}
			}
		}
		
		/**
		 * An overload taking a String, not Object.equals; it compares cate_name and returns false
		 * when cate_name is null.
		 */
		public boolean equals(String cate_name)
		{
			return this.cate_name!=null && this.cate_name.equals(cate_name);
		}
		
		public String getChannelID()
		{
			return channel_id;
		}

		public int compareTo(Object obj)
		{
			// For example, list_type 4 against 2 returns -1, so the first item sorts ahead.
			return this.list_type > ((ChannelListItem)obj).list_type ? -1 : 
				(this.list_type < ((ChannelListItem)obj).list_type ? 1 : 0);
		}
	}

	public static class MVChannelListItem extends IconListItem
	{
		private String channel_id;
		public MVChannelListItem(NodeList items)
		{
			super(AbsGroupList.MV_CHANNEL_LIST, R.drawable.online_mv, IconListItem.TYPE_ITEM);
			Node item;
			for(int i=0; i<items.getLength(); i++)
			{
				item = items.item(i);
				setValue(item.getNodeName(), XMLUtils.getNodeText(item));
			}
		}
		
		/**
		 * Reads only channel_id and channel_name; other tags are ignored.
		 */
		public void setValue(String name, String value)
		{
			if(name.equals("channel_id"))
			{
				channel_id = value;
			}
			else if(name.equals("channel_name"))
			{
				this.setName(value);
			}
		}
		
		public String getChannelID()
		{
			return channel_id;
		}
	}

	private class EditItemTask extends UserTask<Void, Void, Boolean>
	{
		private EditItemTask()
		{
			super(new Void[0]);
		}

		@Override
		protected String getUserTaskID() {
			return "AbsGroupList.EditItemTask";
		}

		public void onPreExecute()
		{
			// Shows the loading text and detaches the adapter, so the list draws nothing while the
			// background thread changes the rows.
			setListEmptyViewText(getString(R.string.data_loading));
			setListAdapter(null);
		}

		public Boolean doInBackground(Void... v)
		{
			// Receives the live check list; it stays unchanged until resetEditMode clears it in
			// onPostExecute.
			return itemRemoveAction(editCheckList);
		}

		public void onPostExecute(Boolean needReloadSongList)
		{
			if(!isFinished)
			{
				// True reloads the rows through the subclass; false only restores the empty
				// message. Both paths then reattach the adapter and leave edit mode.
				if(needReloadSongList)
					initListItems();
				else
					setListEmptyViewText(getListEmptyMsg());
				mAdapter.notifyDataSetChanged();
				setListAdapter(mAdapter);
				getListView().requestFocus();
				resetEditMode();
			}
		}
		
		public void onCancelled()
		{
			// Only the empty message is restored here.
			setListEmptyViewText(getListEmptyMsg());
		}
	}
	
	private class MoveItemTask extends UserTask<Void, Void, Boolean>
	{
		private MoveItemTask()
		{
			super(new Void[0]);
		}

		@Override
		protected String getUserTaskID() {
			return "AbsGroupList.MoveItemTask";
		}

		public void onPreExecute()
		{
			setListEmptyViewText(getString(R.string.data_loading));
			setListAdapter(null);
		}

		public Boolean doInBackground(Void... v)
		{
			// Same flow as EditItemTask, except that it ends move mode instead of edit mode.
			return itemMoveAction();
		}

		public void onPostExecute(Boolean needReloadSongList)
		{
			if(!isFinished)
			{
				if(needReloadSongList)
					initListItems();
				else
					setListEmptyViewText(getListEmptyMsg());
				mAdapter.notifyDataSetChanged();
				setListAdapter(mAdapter);
				getListView().requestFocus();
				isMoveMode = false;
			}
		}
		
		public void onCancelled()
		{
			// A cancelled move reloads the rows to drop any partial reorder and ends move mode.
			initListItems();
			setListEmptyViewText(getListEmptyMsg());
			isMoveMode = false;
		}
	}
}
