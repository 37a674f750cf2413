/*
 * Lists the member accounts held by the service and lets the user pick one, with a title row above
 * them and a second title row and an add button below them. Tapping a member row hands its
 * MemberInfo to KKServiceUtils.selectMember. The result comes back as a completed or fail
 * broadcast, and mStatusListener turns it into a dialog that either closes this screen or exits
 * the whole application. The add button opens DeviceMemberActivity, in delete mode when the
 * service reports too many members. The receiver and the service binding exist only between
 * onStart and onStop.
 */
package com.tortenia.hifree.android;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.DialogUtils;
import com.tortenia.hifree.android.util.KKArrayList;
import com.tortenia.hifree.android.util.UserTask;
import com.tortenia.hifree.android.xml.FttxsLoginInfo;
import com.tortenia.hifree.android.xml.MemberInfo;

import java.util.ArrayList;

public class SelectMemberActivity extends ListActivity implements ActivityUtils.Defs, View.OnClickListener {
	private MemberListAdapter mAdapter;

	/**
	 * initListData replaces this list wholesale. Its positions are the ListView positions used by
	 * onListItemClick and by every adapter method.
	 */
	private ArrayList<MemberInfo> listItems = new KKArrayList<MemberInfo>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// initUI must run first, because requestWindowFeature has to precede setContentView and
		// the list and its empty view must exist before setListAdapter.
		initUI();
		mAdapter = new MemberListAdapter();
		SetMemberListAdapter();
		// Registering here lets ActivityUtils.finishAllActivitys, called from exitApplication,
		// close this screen too; onDestroy removes it again.
		ActivityUtils.addActivity(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		final IntentFilter filter = new IntentFilter();
		filter.addAction("kkbox.select_member_completed");
		filter.addAction("kkbox.select_member_fail");
		// Result broadcasts are handled only while the activity is started; onStop unregisters the
		// receiver.
		registerReceiver(mStatusListener, filter);
		DialogUtils.regDialogReceiver(this);
		KKServiceUtils.bindToService(this);
	}

	@Override
	public void onStop() {
		DialogUtils.unregDialogReceiver(this);
		unregisterReceiver(mStatusListener);
		KKServiceUtils.unbindFromService(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Once this is set, getCount reports 0 and getItem returns null, so the list stops
		// exposing rows after destruction.
		isFinished = true;
		mStatusListener = null;
		ActivityUtils.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DialogUtils.onSaveInstanceState(this);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return DialogUtils.onCreateDialog(this, id);
	}

	private boolean isFinished;

	/**
	 * Runs on the completed broadcast, and confirming only closes this screen. Any exception while
	 * showing the dialog is swallowed, so the screen then stays open without feedback.
	 */
	protected void HandleCompleted() {
		try {
			DialogUtils.showDialog(this, new DialogUtils.KKAlertDialog() {
				@Override
				public void onPBClick() {
					finish();
				}
			}.setTitle(getString(R.string.app_name)).setMsg(getString(R.string.fttxs_select_member_ok))
					.setPBName(getString(R.string.confirm)));
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on the fail broadcast and uses the service's last error text as the message. Unlike the
	 * success case, confirming exits the whole application.
	 */
	protected void HandleFail() {
		try {
			DialogUtils.showDialog(this, new DialogUtils.KKAlertDialog() {
				@Override
				public void onPBClick() {
					exitApplication();
				}
			}.setTitle(getString(R.string.app_name)).setMsg(KKServiceUtils.getFttxsLastError())
					.setPBName(getString(R.string.confirm)));
		} catch (Exception e) {
		}
	}

	/**
	 * Runs the shutdown in a UserTask in a fixed order: first every registered activity is
	 * finished, then playback and the service are stopped, and last the app's own process is
	 * killed.
	 */
	public void exitApplication() {
		new UserTask<Void, Void, Void>(new Void[0]) {
			@Override
			protected String getUserTaskID() {
				return "exitApplication";
			}

			@Override
			public Void doInBackground(Void... params) {
				ActivityUtils.finishAllActivitys();

				KKServiceUtils.stopPlayer();
				KKServiceUtils.stopService();

				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);
				return null;
			}
		}.execute();
	}

	/**
	 * Dispatches only the two actions registered in onStart; any other action falls through
	 * without effect.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("kkbox.select_member_completed")) {
				HandleCompleted();
			} else if (action.equals("kkbox.select_member_fail")) {
				HandleFail();
			}
		}
	};

	private void initUI() {
		setTitle(getString(R.string.app_name));
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.member_list);

		// android.R.id.empty is the view ListActivity shows instead of the list whenever the
		// adapter's isEmpty returns true.
		TextView emptyView = (TextView) findViewById(android.R.id.empty);
		emptyView.setText(getString(R.string.fttxsmember_list_empty));
	}

	/**
	 * The data is built before notifyDataSetChanged and setListAdapter, so the list's first layout
	 * already sees the full row set.
	 */
	public void SetMemberListAdapter() {
		initListData();
		mAdapter.notifyDataSetChanged();
		setListAdapter(mAdapter);
		setListEmptyViewText(getString(R.string.fttxsmember_list_empty));
	}

	/**
	 * Takes the service's member list and adds three non-member rows to that same list object: a
	 * title at index 0, then a second title and the add button at the end. With two members this
	 * gives title, member, member, title, button, which is five rows. The list therefore always
	 * holds at least three rows.
	 */
	public void initListData() {
		listItems = KKServiceUtils.getMemberList();

		listItems.add(0, new MemberInfo("", getString(R.string.select_member_title_select), MemberInfo.LIST_TYPE_TITLE));
		listItems.add(new MemberInfo("", getString(R.string.select_member_title_no_myid), MemberInfo.LIST_TYPE_TITLE));
		listItems.add(new MemberInfo("", getString(R.string.select_member_button_add), MemberInfo.LIST_TYPE_BUTTON));
	}

	public void setListEmptyViewText(String text) {
		((TextView) getListView().getEmptyView()).setText(text);
	}

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {
		// Position maps straight into listItems; only member rows are passed to selectMember.
		if (listItems.get(position).m_nType == MemberInfo.LIST_TYPE_DATA)
			KKServiceUtils.selectMember(listItems.get(position));
	}

	/**
	 * Chooses the delete flow when isOverMember reports true and the login flow otherwise. Both
	 * flows finish this screen after starting the next one.
	 */
	public void HandleDeviceMember() {
		if (KKServiceUtils.isOverMember()) {
			StartDeviceMemberDelete();
		} else
			StartDeviceMemberLogin();
	}

	public void StartDeviceMemberDelete() {
		Intent intent = new Intent(this, DeviceMemberActivity.class);
		// This extra opens DeviceMemberActivity in delete mode; the login path starts the same
		// activity without any extra.
		intent.putExtra("extra_select_member_action", FttxsLoginInfo.DEVICE_MEMBER_ACTION_DEL);
		startActivity(intent);
		finish();
	}

	public void StartDeviceMemberLogin() {
		Intent intent = new Intent(this, DeviceMemberActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Reads listItems directly and maps each row's m_nType to one of three layouts, keeping an
	 * ItemViewHolder in each row's tag.
	 */
	class MemberListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MemberListAdapter() {
			mInflater = LayoutInflater.from(SelectMemberActivity.this);
		}

		@Override
		public int getCount() {
			return isFinished ? 0 : listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return isFinished ? null : listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Unlike getCount, this ignores isFinished and looks only at listItems.
		 */
		@Override
		public boolean isEmpty() {
			return (listItems == null || listItems.isEmpty());
		}

		@Override
		public int getViewTypeCount() {
			// ListView requires every value returned by getItemViewType to be below this count, so
			// the three LIST_TYPE constants must fall within 0 to 2.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Because the type is reported per position, ListView only passes getView a
			// convertView from a row of the same type, which the recycling branch relies on.
			return listItems.get(position).m_nType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;

			if (listItems != null) {
				MemberInfo listItem = listItems.get(position);
				if (listItem != null) {

					// Views are built only when none is recycled; a recycled view has the same
					// view type, so only its text is set again.
					if (convertView == null) {
						holder = new ItemViewHolder();

						// 0: group title, 1: add button, 2: member entry
						switch (listItem.m_nType) {
						case MemberInfo.LIST_TYPE_TITLE:
							convertView = mInflater.inflate(R.layout.group_title, null);

							// For title rows, m_strMemberUID carries the display text put there by
							// initListData, not a user id.
							holder.userid = ((TextView) convertView.findViewById(R.id.name));
							holder.userid.setText(listItem.m_strMemberUID);
							break;
						case MemberInfo.LIST_TYPE_BUTTON:
							convertView = mInflater.inflate(R.layout.group_button, null);

							holder.btn = (Button) convertView.findViewById(R.id.btn);
							holder.btn.setText(listItem.m_strMemberUID);
							// The listener is attached only when the row is inflated, and a
							// recycled button row keeps it.
							holder.btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									HandleDeviceMember();
								}
							});
							break;
						case MemberInfo.LIST_TYPE_DATA:
							convertView = mInflater.inflate(R.layout.member_item, null);

							// The checkbox is made neither clickable nor focusable so taps reach
							// the list row and trigger onListItemClick.
							holder.edit_check = (CheckBox) convertView.findViewById(R.id.edit_check);
							holder.edit_check.setClickable(false);
							holder.edit_check.setFocusable(false);

							holder.userid = ((TextView) convertView.findViewById(R.id.uid));
							holder.userid.setText(listItem.m_strMemberUID);
							break;
						}

						convertView.setTag(holder);
					} else {
						// Button rows fill only btn, and the other row types fill only userid, so
						// the ternary below picks the field that the inflate branch set.
						holder = (ItemViewHolder) convertView.getTag();
						(listItem.m_nType == MemberInfo.LIST_TYPE_BUTTON ? holder.btn : holder.userid).setText(listItem.m_strMemberUID);
					}
				}
			}
			// If listItems or the item at this position is null, convertView is returned exactly
			// as it was passed in.
			return convertView;
		}

		protected void destroy() {
			mInflater = null;
		}
	}

	/**
	 * Stored in each row's tag. Each row type fills only its own fields: userid for title and
	 * member rows, edit_check for member rows, and btn for the button row.
	 */
	class ItemViewHolder {
		TextView userid;
		ImageView icon;
		CheckBox edit_check;
		Button btn;
	}

	/**
	 * Sends R.id.btn clicks to the same HandleDeviceMember handler as the adapter's button
	 * listener; other ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn:
			HandleDeviceMember();
			break;
		default:
			;
		}
	}
}
