/*
 * Shows a web login page, captures the HTML of the login result page and returns its body text to
 * the caller as the activity result. onStart sets the login parameters through KKServiceUtils and
 * loads the login URL. When a page whose URL contains "ApiMemberLogin.do?otpw" finishes loading,
 * LoginWebViewClientImpl injects script that passes the page HTML, prefixed by a fresh random
 * token, to MyJavaScriptInterface. The bridge checks the token, then ParseHTMLResult pulls out the
 * body and finishes. Separately, a receiver registered between onResume and onPause turns a
 * "fttxs.chtid_login_completed" broadcast into a confirmation dialog whose button closes the
 * screen.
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

import java.security.SecureRandom;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.DialogUtils;

public class CHTIDLoginActivity extends Activity implements ActivityUtils.Defs {
	private WebView wv;
	final Context         myApp = this;
	public String htmlContent = "";	
	private static final SecureRandom sRandom = new SecureRandom();
	/**
	 * Written in onPageFinished and read and cleared in showHTML, which the WebView may call on a
	 * different thread, so the field is volatile; null means no result page is awaited.
	 */
	private volatile String mResultToken;

	/**
	 * Builds 32 lowercase hex characters from 16 random bytes; masking each byte with 0xff formats
	 * -1 as "ff" rather than a sign-extended value.
	 */
	private static String newResultToken() {
		byte[] bytes = new byte[16];
		sRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private BroadcastReceiver mStatusListener = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		    final String action = intent.getAction();
		    
		    if(action.equals("fttxs.chtid_login_completed")) {
		    	HandleCHTIDLoginCompleted();
		    }

		}
	};

	public void DeviceMemberActivity() {
		
	}
	
	protected void HandleCHTIDLoginCompleted() {
		HandleCompleted(getString(R.string.fttxs_device_member_ok));
	}
	
	/**
	 * The activity finishes only when the dialog's positive button is pressed; any exception while
	 * building or showing the dialog is swallowed and the screen stays open.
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
		
	public void onResume()
	{
		super.onResume();
		IntentFilter f = new IntentFilter();
		f.addAction("fttxs.chtid_login_completed");

		// Registration lasts from onResume to onPause, so a broadcast sent while the activity is
		// paused is not seen; the two calls must stay paired or unregisterReceiver throws
		// IllegalArgumentException.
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
        setContentView(R.layout.chtid_login);
        
        ActivityUtils.addActivity(this);
        
        wv = (WebView) findViewById(R.id.wv_dm);
        wv.getSettings().setJavaScriptEnabled(true);
        // Exposes the bridge to page script under the name "HTMLOUT", the name the script injected
        // in onPageFinished calls.
        wv.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
    }

	
	public void onStart() {
		super.onStart();
		DialogUtils.regDialogReceiver(this);
		KKServiceUtils.bindToService(this);
		
		// Runs on every onStart, so returning to this screen reloads the login page from the
		// start.
		wv.setWebViewClient(new LoginWebViewClientImpl());
    	KKServiceUtils.setCHTIDLoginParam();
    	String strCHTIDLoginUrl = KKServiceUtils.getCHTIDLoginURL();
    	
   		wv.loadUrl(strCHTIDLoginUrl);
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
		DialogUtils.onSaveInstanceState(this);
		
		
		super.onSaveInstanceState(outState);
	}
		
		
	public void onDestroy() {
		ActivityUtils.removeActivity(this);
		super.onDestroy();
	}
	
	private final class LoginWebViewClientImpl extends WebViewClient {
		public void LoginWebViewClientImpl() {
		}
				
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView follow every link and redirect itself, so the whole
			// login flow stays inside this view.
			return false;
		} 
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Once the login result page is loaded, hand its HTML to MyJavaScriptInterface
			if (url.contains("ApiMemberLogin.do?otpw")) {
				// A new token for each result page; the script puts it in front of the page HTML,
				// and showHTML accepts only a call carrying the current token.
				String token = newResultToken();
				mResultToken = token;
				view.loadUrl("javascript:window.HTMLOUT.showHTML('" + token + "' + document.getElementsByTagName('html')[0].innerHTML);");
			}
		}
			
	}
	
	class MyJavaScriptInterface
	{

	    @SuppressWarnings("unused")
	    public void showHTML(String html)
	    {
	        String token = mResultToken;
	        // Calls with a missing or stale token are ignored, and clearing the token means each
	        // injection is parsed at most once.
	        if (token == null || html == null || !html.startsWith(token)) {
	            return;
	        }
	        mResultToken = null;
	        htmlContent = html.substring(token.length());
	        ParseHTMLResult();
	    }

	}
	
	private void ParseHTMLResult() {
		// Needs a literal lowercase "<body>" tag with no attributes at an index above 0; for
		// "<head></head><body>OK\n</body>" nStart is 13 and the extracted text is "OK" once
		// newlines are removed.
		int nStart = htmlContent.indexOf("<body>");
		int nEnd = htmlContent.indexOf("</body>");
		int nResult = RESULT_CANCELED;
		if (nStart > 0 && nEnd > nStart) {
			String strBody = htmlContent.substring(nStart + "<body>".length(), nEnd);
			strBody = strBody.replace("\n", "");
			Intent intent = new Intent();
			intent.putExtra("extra_chtid_result", strBody);
			
			nResult = RESULT_OK;
			this.setResult(nResult, intent);
		} else
			this.setResult(RESULT_CANCELED);
		
		// Finishes on both paths: RESULT_OK with "extra_chtid_result", or RESULT_CANCELED when no
		// body was found.
		finish();
		
	}
	
}
