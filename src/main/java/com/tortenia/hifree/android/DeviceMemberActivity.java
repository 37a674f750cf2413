/*
 * Runs a device-member login, add or delete flow in a WebView and reports the outcome in a dialog.
 * The intent extra "extra_select_member_action" picks the flow, defaulting to login, and onStart
 * loads the URL that KKServiceUtils.getDeviceMemberURL returns for it. WebViewClientImpl watches
 * navigated URLs for result markers and sends a matching "kkbox.*" broadcast. mStatusListener,
 * registered only between onResume and onPause, receives that broadcast in this same activity and
 * shows a success or failure dialog whose button finishes the screen.
 */
package com.tortenia.hifree.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.DialogUtils;
import com.tortenia.hifree.android.xml.FttxsLoginInfo;

public class DeviceMemberActivity extends Activity implements ActivityUtils.Defs {
	private WebView wv;
	
	private BroadcastReceiver mStatusListener = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		    final String action = intent.getAction();
		    
		    // Login outcomes reuse the add handlers, so a successful or failed login shows the
		    // same message as adding a member.
		    if(action.equals("kkbox.add_device_member_completed")) {
		    	HandleAddCompleted();
		    } else if(action.equals("kkbox.add_device_member_fail")) {
		    	HandleAddFail();
		    } else if(action.equals("kkbox.login_device_member_completed")) {
		    	HandleAddCompleted();
		    } else if(action.equals("kkbox.login_device_member_fail")) {
		    	HandleAddFail();
		    }  else if(action.equals("kkbox.delete_device_member_completed")) {
		    	HandleDelCompleted();
		    }  else if(action.equals("kkbox.delete_device_member_fail")) {
		    	HandleDelFail();
		    }
		}
	};

	public void DeviceMemberActivity() {
		
	}
	
	protected void HandleAddCompleted() {
		HandleCompleted(getString(R.string.fttxs_device_member_ok));
	}
	
	protected void HandleDelCompleted() {
		HandleCompleted(getString(R.string.fttxs_del_device_member_ok));
	}
	
	/**
	 * The same as HandleFail apart from the message passed in; the screen closes only through the
	 * dialog button, and exceptions from showing the dialog are swallowed.
	 */
	protected void HandleCompleted(String strMsg) {
		try {
			DialogUtils.showDialog(this, new DialogUtils.KKAlertDialog() {
				@Override
				public void onPBClick() {
					finish();
				}
			}.setTitle(getString(R.string.app_name))
			 .setMsg(strMsg)
			 .setPBName(getString(R.string.confirm))
			 );
		} catch (Exception e) {
			
		}
	}
	
	protected void HandleAddFail() {
		HandleFail(getString(R.string.fttxs_device_member_fail));
	}
	
	protected void HandleDelFail() {
		HandleFail(getString(R.string.fttxs_del_device_member_fail));
	}
	
	protected void HandleFail(String strMsg) {
		try {
			DialogUtils.showDialog(this, new DialogUtils.KKAlertDialog() {
				@Override
				public void onPBClick() {
					finish();
				}
			}.setTitle(getString(R.string.app_name))
			 .setMsg(strMsg)
			 .setPBName(getString(R.string.confirm))
			 );
		} catch (Exception e) {
			
		}
	}
	
	public void onResume()
	{
		super.onResume();
		IntentFilter f = new IntentFilter();
		f.addAction("kkbox.login_device_member_completed");
		f.addAction("kkbox.login_device_member_fail");
		f.addAction("kkbox.add_device_member_completed");
		f.addAction("kkbox.add_device_member_fail");
		f.addAction("kkbox.delete_device_member_completed");
		f.addAction("kkbox.delete_device_member_fail");

		// All six actions sent by WebViewClientImpl are listed, so a marker added there must also
		// be added here and in onReceive to reach a dialog.
		registerReceiver(mStatusListener, new IntentFilter(f));
	}
	
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(mStatusListener);	
	}
	    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devicemember);
        
        ActivityUtils.addActivity(this);
        
        wv = (WebView) findViewById(R.id.wv_dm);
        wv.getSettings().setJavaScriptEnabled(true);
    }

	
	public void onStart() {
		super.onStart();
		DialogUtils.regDialogReceiver(this);
		KKServiceUtils.bindToService(this);
		
		wv.setWebViewClient(new WebViewClientImpl());
    	String strDeviceMemberUrl = "";
    	// A missing extra means login; a value matching no case leaves the URL empty, and nothing
    	// is loaded.
    	int nAction = getIntent().getIntExtra("extra_select_member_action", FttxsLoginInfo.DEVICE_MEMBER_ACTION_LOGIN);
    	switch (nAction) {
    	case FttxsLoginInfo.DEVICE_MEMBER_ACTION_LOGIN:
    		strDeviceMemberUrl = KKServiceUtils.getDeviceMemberURL(FttxsLoginInfo.DEVICE_MEMBER_ACTION_LOGIN);
    		break;
    	case FttxsLoginInfo.DEVICE_MEMBER_ACTION_ADD:
    		strDeviceMemberUrl = KKServiceUtils.getDeviceMemberURL(FttxsLoginInfo.DEVICE_MEMBER_ACTION_ADD);
    		break;
    	case FttxsLoginInfo.DEVICE_MEMBER_ACTION_DEL:
    		strDeviceMemberUrl = KKServiceUtils.getDeviceMemberURL(FttxsLoginInfo.DEVICE_MEMBER_ACTION_DEL);
    		break;
    	}

    	
    	// A null or empty URL skips the load and leaves the WebView blank.
    	if (strDeviceMemberUrl != null && !"".equalsIgnoreCase(strDeviceMemberUrl))
   		wv.loadUrl(strDeviceMemberUrl);
	}
		   	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		}
		return ret;
	}
	
	public void onStop() {
		DialogUtils.unregDialogReceiver(this);
		KKServiceUtils.unbindFromService(this);
		super.onStop();
	}
	
	protected Dialog onCreateDialog(int id) {
		return DialogUtils.onCreateDialog(this, id);
	}
		
	protected void onSaveInstanceState(Bundle outState) {
		// The dialog state is saved through DialogUtils before the framework saves the activity
		// state.
		DialogUtils.onSaveInstanceState(this);
		
		
		super.onSaveInstanceState(outState);
	}
		
		
	public void onDestroy() {
		ActivityUtils.removeActivity(this);
		super.onDestroy();
	}
	
	private final class WebViewClientImpl extends WebViewClient {
		public void WebViewClientImpl() {
		}
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Branches are checked in order and only the first match sends a broadcast; for
				// example, a URL containing "memberadd_ok" sends
				// "kkbox.add_device_member_completed", and a URL with no marker sends nothing.
				Intent intWeb = new Intent();
				if (url.contains("memberlogin_ok")) {
					intWeb.setAction("kkbox.login_device_member_completed");
					view.getContext().sendBroadcast(intWeb);
				} else if (url.contains("memberlogin_fail")) {
					intWeb.setAction("kkbox.login_device_member_fail");
					view.getContext().sendBroadcast(intWeb);
				}  else if (url.contains("memberadd_ok")) {
					intWeb.setAction("kkbox.add_device_member_completed");
					view.getContext().sendBroadcast(intWeb);
				} else if (url.contains("memberadd_fail")) {
					intWeb.setAction("kkbox.add_device_member_fail");
					view.getContext().sendBroadcast(intWeb);
				} else if (url.contains("memberdel_ok")) {
					intWeb.setAction("kkbox.delete_device_member_completed");
					view.getContext().sendBroadcast(intWeb);
				} else  if (url.contains("memberdel_fail")) {
					intWeb.setAction("kkbox.delete_device_member_fail");
					view.getContext().sendBroadcast(intWeb);
				}
			
			// Returning false lets the WebView keep loading the result URL after the broadcast has
			// been sent.
			return false;
		}
	}
}
