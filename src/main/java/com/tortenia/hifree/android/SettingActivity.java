/*
 * Builds a settings screen that shows the login account, the selected member, the version and the
 * login state, all taken from the service, plus a save-history checkbox stored in the
 * "pref_system" preferences. The displayed values refresh in onResume, when the service connects,
 * and on a login-status broadcast. The broadcast receiver and the service binding are held from
 * onStart to onStop. Member-selection results also arrive as broadcasts and open a dialog whose
 * confirmation exits the app. isFinished, set in onDestroy, stops late callbacks from touching the
 * preference fields that onDestroy nulls.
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
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.share.KKDebug;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.DialogUtils;
import com.tortenia.hifree.android.util.UserTask;

public class SettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, ServiceConnection,
		ActivityUtils.Defs {
	/**
	 * These fields are looked up by key in onCreate from R.xml.setting, and onDestroy clears them.
	 */
	private Preference software_version;
	private Preference user_member;
	private Preference user_hn;
	private CheckBoxPreference login_status;
	private CheckBoxPreference save_history;
	private String strVersion;

	private boolean isFinished;

	/**
	 * Both member-selection outcomes end the same way: confirming the dialog exits the
	 * application, and only the message text differs.
	 */
	protected void HandleSelectMemberCompleted() {
		try {
			DialogUtils.showDialog(this, new DialogUtils.KKAlertDialog() {
				@Override
				public void onPBClick() {
					exitApplication();
				}
			}.setTitle(getString(R.string.app_name)).setMsg(getString(R.string.fttxs_reselect_member_ok))
					.setPBName(getString(R.string.confirm)));
		} catch (Exception e) {
		}
	}

	protected void HandleSelectMemberFail() {
		try {
			DialogUtils.showDialog(this, new DialogUtils.KKAlertDialog() {
				@Override
				public void onPBClick() {
					exitApplication();
				}
			}.setTitle(getString(R.string.app_name)).setMsg(getString(R.string.fttxs_reselect_member_fail))
					.setPBName(getString(R.string.confirm)));
		} catch (Exception e) {
		}
	}

	/**
	 * Being static, the task keeps no reference to this activity. It finishes every registered
	 * activity, stops the player and the service, and kills the process last.
	 */
	public static void exitApplication() {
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

	///////////////////////////////////////////////////////////////////////////
	// Implementation of ActivityLifecycle
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.app_name) + " - " + getString(R.string.setting));

		// Must run before the findPreference calls below, since only keys loaded from this XML can
		// be found.
		addPreferencesFromResource(R.xml.setting);

		login_status = (CheckBoxPreference) findPreference("login_status");
		login_status.setOnPreferenceChangeListener(this);

		save_history = (CheckBoxPreference) findPreference("save_history");
		save_history.setSummary(R.string.summary_save_history);
		save_history.setOnPreferenceChangeListener(this);

		user_member = findPreference("user_member");
		user_hn = findPreference("user_hn");
		software_version = findPreference("software_version");
		// The checkbox's initial state comes from "pref_system"/"key_save_history" rather than
		// from the preference's own storage, and it defaults to unchecked when that key is absent.
		SharedPreferences prefs = getSharedPreferences("pref_system", MODE_PRIVATE);
		Boolean bSaveHistory = prefs.getBoolean("key_save_history", false);
		save_history.setChecked(bSaveHistory);

		ActivityUtils.addActivity(this);
	}

	/**
	 * This overload takes a String, so the string-literal lookups in onCreate resolve to it. It
	 * searches the root preference screen.
	 */
	private Preference findPreference(String key) {
		return getPreferenceScreen().findPreference(key);
	}

	/**
	 * Skipped after onDestroy, when the preference fields are null. The checkbox state and its
	 * summary both follow inLoginState.
	 */
	private void refreshLoginInfo() {
		if (!isFinished) {
			user_hn.setSummary(KKServiceUtils.getLoginUid());
			user_member.setSummary(KKServiceUtils.getMemberUid());

			strVersion = KKServiceUtils.getVersionName();

			if (KKServiceUtils.inLoginState()) {
				login_status.setChecked(true);
				login_status.setSummary(R.string.summary_in_login);
			} else {
				login_status.setChecked(false);
				login_status.setSummary(R.string.summary_un_login);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		refreshLoginInfo();
		// Registered in onResume and removed in onPause, so preference changes are only reported
		// while the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		DialogUtils.regDialogReceiver(this);
		// Passing this as the ServiceConnection makes onServiceConnected fill in the
		// service-backed summaries once binding completes.
		KKServiceUtils.bindToService(this, this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("kkbox.login_status_changed");
		filter.addAction("kkbox.select_member_completed");
		filter.addAction("kkbox.select_member_fail");
		registerReceiver(mStatusListener, filter);
	}

	@Override
	public void onStop() {
		DialogUtils.unregDialogReceiver(this);
		KKServiceUtils.unbindFromService(this);
		unregisterReceiver(mStatusListener);

		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The flag is set before the fields are cleared, so guarded callbacks see it before they
		// could reach a null field.
		isFinished = true;
		mStatusListener = null;
		software_version = null;
		user_hn = null;
		login_status = null;
		save_history = null;

		ActivityUtils.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and reports the key as handled. Every other key returns false
		// without going through super.onKeyDown.
		boolean rlt = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			rlt = true;
			break;
		default:
			rlt = false;
		}
		return rlt;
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

	///////////////////////////////////////////////////////////////////////////
	// Implementation of OnPreferenceChangeListener
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (!isFinished) {
			if (preference == login_status) {
			}
		}
		// Returning false leaves the click to default preference handling.
		return false;
	}

	/**
	 * The return value says whether the framework should accept the change. login_status may
	 * change only while not logged in, so a logged-in user cannot uncheck it. save_history writes
	 * the new value to "pref_system" and sets the checkbox itself, then returns false so the
	 * framework does not also store it.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean rlt = false;
		if (!isFinished) {
			if (preference == login_status) {
				if (!KKServiceUtils.inLoginState()) {
					rlt = true;
				}
			} else if (preference == save_history) {
				Boolean bSaveHistory = (Boolean) newValue;

				SharedPreferences prefs = getSharedPreferences("pref_system", MODE_PRIVATE);
				// commit writes synchronously, so the value is on disk before the checkbox
				// updates.
				prefs.edit().putBoolean("key_save_history", bSaveHistory).commit();

				save_history.setChecked(bSaveHistory);
			}
		}
		return rlt;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	///////////////////////////////////////////////////////////////////////////
	// Implementation of ServiceConnection
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		if (!isFinished) {
			refreshLoginInfo();
			// The version name goes in the summary, followed by a fixed credit line on a second
			// line.
			software_version.setSummary(KKServiceUtils.getVersionName() + "\nPowered by KKBOX");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	}

	/**
	 * The task shows its progress dialog while it is being constructed, before execute runs.
	 * Cancelling the dialog cancels the task when isNotFinished reports true.
	 */
	private class ClearCacheTask extends UserTask<Void, Void, Void> {
		private int dialogID;

		public ClearCacheTask() {
			super(new Void[0]);
			try {
				DialogUtils.KKProgressDialog dlg = new DialogUtils.KKProgressDialog() {
					@Override
					public void onCancel() {
						if (ClearCacheTask.this.isNotFinished()) {
							ClearCacheTask.this.cancel(true);
						}
					}
				};
				dlg.setMsg(getString(R.string.cache_clearing));
				// If showDialog throws, dialogID keeps its default of 0 and the failure is only
				// logged.
				dialogID = DialogUtils.showDialog(SettingActivity.this, dlg);
			} catch (Exception e) {
				KKDebug.e("SettingActivity showDialog failed 5");
			}

		}

		@Override
		protected String getUserTaskID() {
			return "ClearCacheTask";
		}

		@Override
		public Void doInBackground(Void... voids) {
			if (!SettingActivity.this.isFinished) {
			}
			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			// Dismisses the saved dialog only while the activity is still alive.
			if (!SettingActivity.this.isFinished) {
				DialogUtils.dismissDialog(dialogID);
			}
		}
	}

	// --- BroadcastReceiver implementation ---
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		// Routes the three actions registered in onStart: a login change only refreshes the shown
		// values, and the two member results open dialogs.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("kkbox.login_status_changed")) {
				refreshLoginInfo();
			} else if (action.equals("kkbox.select_member_completed")) {
				HandleSelectMemberCompleted();
			} else if (action.equals("kkbox.select_member_fail")) {
				HandleSelectMemberFail();
			}
		}
	};
}
