/*
 * Shared Wi-Fi scanner that turns platform scan results into WifiNetwork arrays for ScanListener
 * objects. Adding the first listener registers ScanResultsReceiver and requests a scan, and
 * removing the last unregisters it. Each listener is stored with a requested interval, which
 * updateScanInterval turns into the period ScanTask and the receiver use to keep a rescan pending
 * on the handler. Scans are requested only when the change-Wi-Fi-state permission is granted;
 * without it, results come only from scans started elsewhere.
 */
package com.pririria.adlocus.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class WifiScanner
{
  private static WifiScanner instance;
  private WifiManager wifiManager = null;
  private String firstBssid;
  private WifiNetwork firstResult;
  /**
   * Maps each listener to its requested interval in ms; -1 means that listener asks for no
   * periodic scan.
   */
  HashMap listeners = new HashMap();

  volatile boolean listening = false;
  long lastScanTime = 0L;
  int interval = 120000;
  /**
   * Bound to the looper of the thread that first calls getInstance, so scan tasks run on that
   * thread.
   */
  Handler handler = new Handler();
  boolean canScan = false;
  boolean scheduled = false;
  Runnable scanTask = new ScanTask(this);

  WifiNetwork[] results;
  private Context context;
  private BroadcastReceiver resultsReceiver = new ScanResultsReceiver(this);

  private WifiScanner(Context context) {
    this.context = context;
    canScan = (this.context.checkCallingOrSelfPermission("android.permission.CHANGE_WIFI_STATE") == PackageManager.PERMISSION_GRANTED);

    wifiManager = ((WifiManager)this.context.getSystemService("wifi"));
  }

  public static WifiScanner getInstance(Context context) {
    if (instance == null) {
      instance = new WifiScanner(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Builds one WifiNetwork per platform result, lowercasing the BSSID and marking the entry whose
   * BSSID equals the connected one. It remembers the first entry in firstBssid (original case) and
   * firstResult, which keep their old values when the list is null or empty.
   */
  final WifiNetwork[] scanNetworks() {
    WifiNetwork[] result = null;

    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    List scanResults = wifiManager.getScanResults();

    if (scanResults != null) {
      ListIterator it = scanResults.listIterator();

      result = new WifiNetwork[scanResults.size()];

      int i = 0;
      boolean first = true;
      while (it.hasNext()) {
        ScanResult scanResult = (ScanResult)it.next();
        WifiNetwork network = new WifiNetwork();
        network.setSsid(scanResult.SSID);
        network.setBssid(scanResult.BSSID.toLowerCase());
        network.setLevel(scanResult.level);
        if (network.getBssid().equals(wifiInfo.getBSSID()))
          network.setConnected(1);
        else {
          network.setConnected(0);
        }
        result[(i++)] = network;
        if (first) {
          firstBssid = scanResult.BSSID;
          firstResult = network;
          first = false;
        }
      }
    }
    return result;
  }

  /**
   * Takes the smallest interval among listeners not set to -1, so 120000 and 30000 give 30000. If
   * there is none, the period falls back to 120000 and scheduled still ends up true, because
   * schedule starts true. The result is floored at 8000 ms.
   */
  private void updateScanInterval() {
    boolean schedule = true;
    int newInterval = Integer.MAX_VALUE;
    boolean newScheduled = false;
    Iterator it = listeners.values().iterator();
    while (it.hasNext()) {
      Integer value = (Integer)it.next();
      if (value.intValue() != -1) {
        newInterval = Math.min(newInterval, value.intValue());
        newScheduled = true;
      }
    }

    if (!newScheduled)
      newInterval = 120000;
    else {
      schedule = newScheduled;
    }
    scheduled = schedule;

    if (newInterval < 8000) {
      newInterval = 8000;
    }
    interval = newInterval;
  }

  /**
   * Registers for results before requesting the scan so that scan's broadcast can be received; the
   * periodic task is posted only when scheduled is true.
   */
  private synchronized void startScanning() {
    if (!listening) {
      listening = true;
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
      context.registerReceiver(resultsReceiver, intentFilter);
      requestScan();

      if (scheduled)
        handler.postDelayed(scanTask, interval);
    }
  }

  private synchronized void stopScanning()
  {
    if (listening) {
      listening = false;
      handler.removeCallbacks(scanTask);
      context.unregisterReceiver(resultsReceiver);
    }
  }

  /**
   * When not listening, asks for a scan but reads results at once; the new scan finishes later, so
   * this can return an older first BSSID, or null if none was ever read.
   */
  public final String getFirstBssid() {
    if (!listening) {
      requestScan();

      scanNetworks();
    }

    return firstBssid;
  }

  public final synchronized void addListener(ScanListener listener) {
    // Every listener is stored with a 120000 ms interval; adding the same listener again only
    // overwrites its entry.
    listeners.put(listener, Integer.valueOf(120000));
    updateScanInterval();
    startScanning();
  }

  public final WifiNetwork getFirstResult()
  {
    if (!listening) {
      requestScan();

      scanNetworks();
    }

    return firstResult;
  }

  /**
   * Recomputes the interval from the remaining listeners; removing the last one stops scanning.
   */
  public final synchronized void removeListener(ScanListener listener) {
    listeners.remove(listener);
    updateScanInterval();

    if (listeners.size() == 0)
      stopScanning();
  }

  public final void requestScan()
  {
    if (canScan)
      wifiManager.startScan();
  }
}
