package com.pririria.adlocus.push;

import android.content.Intent;
import android.util.Log;

import com.pririria.adlocus.AdLocusTargeting;
import com.pririria.adlocus.util.ApiConfig;
import com.pririria.adlocus.util.PermissionUtil;

/*package*/ final class PushStartThread extends Thread {
	
	final PushService service;

	PushStartThread(PushService service) {
		this.service = service;
	}

	/**
	 * Stops the service, without a restart on destroy, when INTERNET permission is missing or push
	 * is not needed. Otherwise it applies the config and posts start to the service handler.
	 */
	@Override
	public final void run() {
		if (!PermissionUtil.hasInternetPermission(this.service) ) {
			Log.e("Hi AdLocus SDK", "沒有 "+ "android.permission.INTERNET" + " 權限");
			this.service.restartOnDestroy = false;
			this.service.stopService(new Intent(this.service, PushService.class));
		}
		else if (!AdLocusTargeting.isNeedPush(this.service)) {
			this.service.restartOnDestroy = false;
			this.service.stopService(new Intent(this.service, PushService.class));
		}
		else {
			this.service.applyConfig(
					ApiConfig.load(this.service));
			this.service.restartOnDestroy = true;
			this.service.handler.post(
					new PushStartTask(this));
			super.run();
		}
	}
}
