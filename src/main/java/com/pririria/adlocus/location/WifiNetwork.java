/*
 * Holds one Wi-Fi scan entry and orders entries so the connected network sorts first and the rest
 * go by signal, strongest first.
 */
package com.pririria.adlocus.location;

public final class WifiNetwork
  implements Comparable
{
  private String ssid;
  private String bssid;
  private int level = 0;
  private int connectedFlag;

  public final String getBssid()
  {
    return bssid;
  }
  public final void setConnected(int connect) {
    connectedFlag = connect;
  }
  public final void setSsid(String ssid) {
    this.ssid = ssid;
  }
  public final int getLevel() {
    return level;
  }
  public final void setLevel(int level) {
    this.level = level;
  }
  public final void setBssid(String bssid) {
    this.bssid = bssid;
  }
  @Override
  public final int compareTo(Object another) {
    WifiNetwork that = (WifiNetwork)another;

    if (connectedFlag == 1) {
      return -100000;
    }
    if (that.connectedFlag == 1) {
      return 100000;
    }

    // Levels are compared by absolute dBm, so -40 against -70 gives 40 - 70 = -30 and the -40
    // network sorts first.
    return Math.abs(level) - Math.abs(that.level);
  }
}
