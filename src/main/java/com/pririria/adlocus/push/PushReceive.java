/*
 * Forwards boot, check-event, check-alive and start-service broadcasts to PushService as a
 * started-service intent with the same action. Only the check-event case copies an extra, the
 * minimum timestamp, which becomes -1 when absent.
 */
package com.pririria.adlocus.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceive extends BroadcastReceiver {
	public PushReceive() {
	}

	public @Override
	void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Intent serviceIntent = new Intent(context, PushService.class);
		if (Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			serviceIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
		}
		else if (PushService.ACTION_CHECK_EVENT.equals(action))
		{
			serviceIntent.setAction(PushService.ACTION_CHECK_EVENT);
			serviceIntent.putExtra("CkeckMinTs", intent.getLongExtra("CkeckMinTs", -1));
		}
		else if (PushService.ACTION_CHECK_ALIVE.equals(action))
		{
			serviceIntent.setAction(PushService.ACTION_CHECK_ALIVE);
		}
		else if("com.pririria.location.push.action.START_SERVICE".equals(action))
		{
			serviceIntent.setAction("com.pririria.location.push.action.START_SERVICE");
		}
		// Reached for every broadcast, including unmatched actions, which start the service with
		// an intent that has no action.
		context.startService(serviceIntent);
	}
}
