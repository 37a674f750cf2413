/*
 * Receives scan-result broadcasts for WifiScanner. On each one it pushes the next periodic scan
 * back, rebuilds the results and hands them to every listener.
 */
package com.pririria.adlocus.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class ScanResultsReceiver extends BroadcastReceiver {
	final WifiScanner scanner;
	
	ScanResultsReceiver(WifiScanner scanner) {
		this.scanner = scanner;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
			// New results restart the timer, so the next scheduled scan comes a full interval
			// after the latest results.
			if (scanner.listening && scanner.canScan && scanner.scheduled) {
				scanner.handler.removeCallbacks(scanner.scanTask);
				scanner.handler.postDelayed(scanner.scanTask, scanner.interval);
			}
			// Can be null when the platform returns no result list.
			scanner.results = scanner.scanNetworks();
			scanner.lastScanTime = System.currentTimeMillis();

			// A copy, so a listener may remove itself from the scanner while it is called.
			Set sets = new HashSet(scanner.listeners.keySet());
			Iterator it = sets.iterator();
			while (it.hasNext()) {
				ScanListener listener = (ScanListener)it.next();
				listener.onScanResults(scanner.results);
			}
		}
	}
}
