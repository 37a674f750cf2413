/*
 * One periodic scan step: requests a Wi-Fi scan and, while the scanner is listening, reposts
 * itself one interval later on the scanner's handler.
 */
package com.pririria.adlocus.location;

final class ScanTask implements Runnable {
	final WifiScanner scanner;
	
	ScanTask(WifiScanner scanner) {
		this.scanner = scanner;
	}
	
	@Override
	public final void run() {
		scanner.requestScan();
		if (scanner.listening) {
			// Removing before posting keeps at most one copy of the task pending.
			scanner.handler.removeCallbacks(scanner.scanTask);
			scanner.handler.postDelayed(scanner.scanTask, scanner.interval);
		}
	}
}
