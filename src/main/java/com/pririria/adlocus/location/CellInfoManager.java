/*
 * Keeps one shared view of the serving GSM or CDMA cell and reports changes to registered
 * CellListener objects. Cell data arrives two ways: refresh() polls TelephonyManager directly, and
 * CellStateListener writes telephony callback values into the shared gsmCell and cdmaCell fields.
 * Both paths end in notifyCellChange, which decides whether anything is reported. Adding a
 * listener starts telephony callbacks if they are not running, and removing the last listener
 * stops them.
 */
package com.pririria.adlocus.location;

import android.content.Context;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.pririria.adlocus.util.ApiConfig;

import java.util.HashSet;
import java.util.Iterator;

public final class CellInfoManager
{
  /**
   * Shared instance created by the first getInstance call; later calls ignore the Context they
   * pass.
   */
  private static CellInfoManager instance;
  private Context appContext;
  /**
   * Working cells edited in place by refresh and CellStateListener; notifyCellChange copies them
   * before storing or delivering, so later edits don't leak into reports.
   */
  CellInfo gsmCell = new CellInfo();
  CellInfo cdmaCell = new CellInfo();
  private HashSet listeners = new HashSet();
  private boolean listening = false;
  /**
   * Time of the last poll, used by refresh to skip polls less than one second apart.
   */
  private long lastUpdate = 0L;
  /**
   * Copy of the last cell sent to listeners: the baseline for change detection, and replayed to
   * each newly added listener.
   */
  private CellInfo lastReported = null;
  private boolean enabled = false;
  PhoneStateListener phoneListener = new CellStateListener(this);
  private volatile PowerManager.WakeLock wakeLock = null;

  private Object lock = new Object();

  private CellInfoManager(Context context)
  {
    this.appContext = context.getApplicationContext();
  }

  public static CellInfoManager getInstance(Context context)
  {
    if (instance == null) {
      instance = new CellInfoManager(context);
    }
    return instance;
  }

  /**
   * Copies first, then drops incomplete cells. A report fires when nothing was reported yet, when
   * the cell differs by equals, or when only the signal moved, e.g. the same cell going from -93
   * to -91 dBm. Each listener receives its own copy.
   */
  synchronized void notifyCellChange(CellInfo cell)
  {
    cell = cell.copy();

    if (!cell.isComplete()) {
      return;
    }
    if ((this.lastReported == null) || (!this.lastReported.equals(cell)) || 
      (this.lastReported.getSignalStrength() != cell.getSignalStrength()))
    {
      releaseWakeLock();

      cell.setTime(System.currentTimeMillis());
      lastReported = cell;
      Iterator it = listeners.iterator();
      while (it.hasNext())
        ((CellListener)it.next()).onCellChanged(cell.copy());
    }
  }

  private void refresh()
  {
    // Throttle: a call within 1000 ms of the previous poll returns at once and leaves all values
    // as they were.
    if (System.currentTimeMillis() - lastUpdate < 1000L) {
      return;
    }
    lastUpdate = System.currentTimeMillis();

    gsmCell.setType(1);
    cdmaCell.setType(4);

    TelephonyManager telephony = (TelephonyManager)appContext.getSystemService("phone");

    if (telephony != null) {
      String networkOperator = telephony.getNetworkOperator();
      if (networkOperator != null)
        try {
          // The operator string is the MCC in its first three digits followed by the MNC, so
          // "12345" gives mcc 123 and mnc 45. A short or non-numeric string throws and is ignored,
          // keeping the earlier values.
          int mcc = Integer.parseInt(networkOperator.substring(0, 3));
          gsmCell.setMcc(mcc);
          cdmaCell.setMcc(mcc);
          int mnc = Integer.parseInt(networkOperator.substring(3));
          gsmCell.setMnc(mnc);
          cdmaCell.setMnc(mnc);
        }
        catch (Exception ignored)
        {
        }
      String imsi = telephony.getSubscriberId();

      // pad or cut the subscriber id to exactly 15 digits
      if (imsi == null)
        imsi = ApiConfig.randomDigits(0, 10, 15);
      else if (imsi.length() != 15) {
        if (imsi.length() > 15) {
          imsi = imsi.substring(0, 15);
        } else {
          // For example, a 13-digit id gets 2 random digits appended to reach 15.
          String rands = ApiConfig.randomDigits(0, 10, 15 - imsi.length());
          imsi = imsi + rands;
        }
      }
      gsmCell.imsi = imsi;
      cdmaCell.imsi = imsi;
      CellLocation cellLocation = telephony.getCellLocation();

      // With no location known both cells get -1 ids, and this poll sends no notification.
      if (cellLocation == null) {
        gsmCell.setCellId(-1);
        gsmCell.setAreaCode(-1);
        cdmaCell.setCellId(-1);
        cdmaCell.setAreaCode(-1);
      } else if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
        if ((cellLocation instanceof GsmCellLocation)) {
          GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;
          int lac = gsmCellLocation.getLac();
          int cellId = gsmCellLocation.getCid();
          // -1 means unknown and keeps the previous value; known values keep only their low 16
          // bits, so 0x12345 becomes 0x2345.
          if (lac != -1) {
            gsmCell.setAreaCode(lac & 0xFFFF);
          }
          if (cellId != -1) {
            gsmCell.setCellId(cellId & 0xFFFF);
          }
          notifyCellChange(gsmCell);
        }
      }
      else if ((telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) && (
        (cellLocation instanceof CdmaCellLocation))) {
        // CDMA stores its network id and base station id in the area code and cell id fields.
        CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cellLocation;

        cdmaCell.setAreaCode(cdmaCellLocation.getNetworkId());
        cdmaCell.setCellId(cdmaCellLocation.getBaseStationId());
        cdmaCell.setSystemId(cdmaCellLocation.getSystemId());
        cdmaCell.setLatitude(cdmaCellLocation.getBaseStationLatitude());
        cdmaCell.setLongitude(cdmaCellLocation.getBaseStationLongitude());

        notifyCellChange(cdmaCell);
      }

    }

    // While callbacks are active the telephony listener is re-registered; the refresh inside
    // startListening returns at once because lastUpdate was just set.
    synchronized (this) {
      if (listening) {
        stopListening();
        startListening();
      }
    }
  }

  /**
   * Uses its own lock object rather than this; called before each report and when listening stops.
   */
  private void releaseWakeLock() { synchronized (lock) {
      if (wakeLock != null) {
        wakeLock.release();
        wakeLock = null;
      }
    }
  }

  /**
   * Polls once before registering so listeners start from a current cell; the mask passed to
   * listen picks which CellStateListener callbacks are delivered.
   */
  private synchronized void startListening() {
    if (!listening) {
      refresh();

      listening = true;
      TelephonyManager telephony = (TelephonyManager)appContext.getSystemService("phone");

      telephony.listen(phoneListener, 275);
    }
  }

  private synchronized void stopListening() {
    if (listening) {
      TelephonyManager telephony = (TelephonyManager)appContext.getSystemService("phone");
      telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
      releaseWakeLock();
      listening = false;
    }
  }

  /**
   * Not synchronized; polls only when callbacks are off, and the poll is still throttled. GSM is
   * preferred over CDMA, and null means neither cell is initialized.
   */
  public final CellInfo getCurrentCell() {
    if (!listening) {
      refresh();
    }

    if (gsmCell.isInitialized()) {
      return gsmCell.copy();
    }
    if (cdmaCell.isInitialized()) {
      return cdmaCell.copy();
    }

    return null;
  }

  /**
   * A new listener at once receives the last reported cell, if there is one, before callbacks
   * start.
   */
  public final synchronized void addListener(CellListener listener) {
    listeners.add(listener);
    if (lastReported != null) {
      listener.onCellChanged(lastReported);
    }
    startListening();
  }

  /**
   * Removing the last listener unregisters telephony callbacks and releases any wake lock.
   */
  public final synchronized void removeListener(CellListener listener) {
    listeners.remove(listener);
    if (listeners.size() == 0)
      stopListening();
  }
}
