/*
 * Callback that receives the latest Wi-Fi scan results from WifiScanner; the array may be null.
 */
package com.pririria.adlocus.location;

public abstract interface ScanListener
{
  public abstract void onScanResults(WifiNetwork[] networks);
}
