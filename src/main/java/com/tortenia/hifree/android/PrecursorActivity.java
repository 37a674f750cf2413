package com.tortenia.hifree.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.tortenia.hifree.android.service.KKNetService;
import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.DialogUtils;
import com.tortenia.hifree.android.util.LicenseUtils;

/**
 * Start screen: checks the market licence, signs in with the member service and then the music
 * service, and opens the channel list. MainActivity clears it once shown.
 */
public class PrecursorActivity extends Activity implements ServiceConnection, ActivityUtils.Defs {
	/**
	 * Request code for CHTIDLoginActivity; its answer comes back in onActivityResult.
	 */
	private static final int REQUEST_CHTID_LOGIN = 1;

	/**
	 * Set on the first service connection, so the rebinding in every onStart does not start the
	 * member sign-in again.
	 */
	private boolean hasStartedLogin;
	/**
	 * True only once onCreate has registered the receiver and added the screen, so onDestroy
	 * undoes just what was done.
	 */
	private boolean isStarted;
	/** A member screen was opened: coming back here signs in again with the line's members. */
	private boolean inMemberFlow;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// With the Hami market a task-root start is handed to the market SDK, which forwards back
		// here once the licence is granted.
		if (!LicenseUtils.checkMarketLicense(this) || isFinishing()) {
			// After finish() isFinishing() is true, so onStart binds nothing for a screen that
			// never got its layout.
			finish();
			return;
		}
		setContentView(R.layout.precursor);
		ActivityUtils.addActivity(this);

		// Registered for the whole life of the screen: the member selection result arrives while
		// SelectMemberActivity is in front.
		IntentFilter filter = new IntentFilter();
		filter.addAction(KKNetService.FTTXS_LOGIN_STATUS_CHANGED);
		filter.addAction(KKNetService.DOWNLOAD_SELECT_MEMBER_COMPLETED);
		filter.addAction(KKNetService.LOGIN_STATUS_CHANGED);
		registerReceiver(mStatusListener, filter);
		isStarted = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isFinishing())
			return;
		DialogUtils.regDialogReceiver(this);
		KKServiceUtils.bindToService(this, this);
	}

	@Override
	protected void onStop() {
		// Undone before super, the reverse of onStart.
		DialogUtils.unregDialogReceiver(this);
		KKServiceUtils.unbindFromService(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (isStarted) {
			unregisterReceiver(mStatusListener);
			ActivityUtils.removeActivity(this);
		}
		super.onDestroy();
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

	public void onServiceConnected(ComponentName className, IBinder service) {
		// The first connection, or one after a member screen, starts the member sign-in; other
		// reconnects leave the flow where it stands.
		if (!hasStartedLogin || inMemberFlow) {
			hasStartedLogin = true;
			inMemberFlow = false;
			KKServiceUtils.Fttxslogin();
		}
	}

	public void onServiceDisconnected(ComponentName className) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CHTID_LOGIN) {
			// A cancelled login, or one with no result data, offers retry or cancel.
			if (resultCode == RESULT_OK && data != null)
				KKServiceUtils.Fttxslogin(data.getStringExtra(EXTRA_CHTID_RESULT));
			else
				showFttxsLoginFailure();
		}
	}

	/**
	 * Next sign-in step from the member service's state: no user asks for one, failure offers a
	 * retry, a master account with no chosen member opens member selection, and otherwise the
	 * music service login follows.
	 */
	private void onFttxsLoginChanged() {
		if (KKServiceUtils.noCHTUser()) {
			startActivityForResult(new Intent(this, CHTIDLoginActivity.class), REQUEST_CHTID_LOGIN);
		} else if (!KKServiceUtils.inFttxsLoginState()) {
			showFttxsLoginFailure();
		} else if (KKServiceUtils.MemberStatus() == 1) {
			// A master account has members but none chosen yet.
			inMemberFlow = true;
			startActivity(new Intent(this, SelectMemberActivity.class));
		} else {
			KKServiceUtils.login();
		}
	}

	private void showFttxsLoginFailure() {
		DialogUtils.showDialog(this, new DialogUtils.KKAlertDialog() {
			@Override
			public void onPBClick() {
				KKServiceUtils.Fttxslogin();
			}

			@Override
			public void onNBClick() {
				// Cancel ends the start screen.
				finish();
			}
		}.setTitle(getString(R.string.app_name))
		 .setMsg(getString(R.string.fttxslogin_failure))
		 .setPBName(getString(R.string.retry))
		 .setNBName(getString(R.string.cancel)));
	}

	private void openChannelList() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(EXTRA_LIST_TYPE, AbsGroupList.CHANNEL);
		intent.putExtra(EXTRA_LIST_TITLE, getString(R.string.app_name));
		startActivity(intent);
	}

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (KKNetService.FTTXS_LOGIN_STATUS_CHANGED.equals(action)) {
				onFttxsLoginChanged();
			} else if (KKNetService.DOWNLOAD_SELECT_MEMBER_COMPLETED.equals(action)) {
				// The member service now answers with the chosen member.
				inMemberFlow = false;
				KKServiceUtils.Fttxslogin();
			} else if (KKNetService.LOGIN_STATUS_CHANGED.equals(action) && KKServiceUtils.inLoginState()) {
				openChannelList();
			}
		}
	};
}
