/*
 * Android service that creates a MediaService and a KKNetService with itself as their argument,
 * starts both in onCreate and stops both in onDestroy; binding returns a binder whose getService
 * hands out this instance, which also holds the current dialog.
 */
package com.tortenia.hifree.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.tortenia.hifree.android.util.DialogUtils;

public class KKService extends Service{

	// intent action 
	public static final String ACTION_WIDGET_SERVICE = "com.tortenia.hifree.android.ACTION_WIDGET_SERVICE";

	private ServiceBinder mBinder = new ServiceBinder();
	protected MediaService mediaService;
	protected KKNetService networkService;

	private DialogUtils.KKDialog curDialog;

	public class ServiceBinder extends Binder {
		public KKService getService() {
			// Returns the outer instance itself, so a bound client works with the live service.
			return KKService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	public void onCreate() {
		super.onCreate();
		mediaService = new MediaService(this);
		networkService = new KKNetService(this);
		mediaService.onCreate();
		networkService.onCreate();
	}

	public void onDestroy() {
		// Both helpers are stopped before super.onDestroy runs.
		mediaService.onDestroy();
		networkService.onDestroy();
		super.onDestroy();
	}

	public DialogUtils.KKDialog getCurDialog()
	{
		return curDialog;
	}

	public void setCurDialog(DialogUtils.KKDialog dialog)
	{
		curDialog = dialog;	
	}
}
