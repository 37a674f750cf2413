/*
 * Opens the current song's rbt_url, read from KKServiceUtils, in a WebView and watches its
 * navigation. A move to "about:blank" closes the screen, and a link ending in ".wav" is handed to
 * another app through ACTION_VIEW before the screen closes. The service is bound in onStart and
 * unbound in onStop, and the page is reloaded on every onStart.
 */
package com.tortenia.hifree.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.util.ActivityUtils;

public class DarlingActivity extends Activity {
	private WebView wv;
	
	public void DarlingActivity() {
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.darling);
        
        ActivityUtils.addActivity(this);
        
        wv = (WebView) findViewById(R.id.wv_darling);
        wv.getSettings().setJavaScriptEnabled(true);
    }
	
	public void onStart() {
		super.onStart();
		KKServiceUtils.bindToService(this);
		String strRbtUrl = KKServiceUtils.getCurSongInfo().rbt_url;
		wv.loadUrl(strRbtUrl);
		wv.setWebViewClient(new WebViewClientImpl());
	}
		
	public void onPause()
	{
		super.onPause();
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
		KKServiceUtils.unbindFromService(this);
		super.onStop();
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
			// compareTo returning 0 means the URL equals "about:blank" exactly.
			if (url.compareTo("about:blank") == 0) {
				finish();
			} else if (url.endsWith(".wav")) {
				Intent intent=new Intent("android.intent.action.VIEW",
							Uri.parse(url));

				// If no installed app handles the URL, startActivity throws
				// ActivityNotFoundException.
				view.getContext().startActivity(intent);

				finish();
			}
			// Returns false on every branch, so the WebView still starts loading the URL itself
			// even after finish().
			return false;
		}
	}

}
