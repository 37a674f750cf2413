/*
 * Bridges telephony callbacks into CellInfoManager. Each event writes into the owner's shared
 * gsmCell or cdmaCell in place and then calls notifyCellChange, which decides whether listeners
 * hear about it. Location events fill the ids, service-state events fill the operator codes, and
 * signal events fill the strength in dBm.
 */
package com.pririria.adlocus.location;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

final class CellStateListener extends PhoneStateListener
{
  final CellInfoManager owner;

  CellStateListener(CellInfoManager owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onCellLocationChanged(CellLocation loc) {
    // Same rule as CellInfoManager.refresh: -1 keeps the old value, other values keep their low 16
    // bits.
    if ((loc instanceof GsmCellLocation)) {
      GsmCellLocation gsmLoc = (GsmCellLocation)loc;

      int lac = gsmLoc.getLac();
      int cellId = gsmLoc.getCid();
      if (lac != -1) {
        owner.gsmCell.setAreaCode(lac & 0xFFFF);
      }
      if (cellId != -1) {
        owner.gsmCell.setCellId(cellId & 0xFFFF);
      }
      owner.notifyCellChange(owner.gsmCell);
    } else if ((loc instanceof CdmaCellLocation)) {
      CdmaCellLocation cdmaLoc = (CdmaCellLocation)loc;

      owner.cdmaCell.setAreaCode(cdmaLoc.getNetworkId());
      owner.cdmaCell.setCellId(cdmaLoc.getBaseStationId());
      owner.cdmaCell.setSystemId(cdmaLoc.getSystemId());
      owner.cdmaCell.setLatitude(cdmaLoc.getBaseStationLatitude());
      owner.cdmaCell.setLongitude(cdmaLoc.getBaseStationLongitude());
      owner.notifyCellChange(owner.cdmaCell);
    }

    super.onCellLocationChanged(loc);
  }

  @Override
  public final void onServiceStateChanged(ServiceState serviceState) {
    // A parse failure stops the update where it happens; e.g. "123" sets the MCC, then fails on
    // the empty MNC, so neither cell is notified.
    try {
      String networkOperator = serviceState.getOperatorNumeric();
      int mcc = Integer.parseInt(networkOperator.substring(0, 3));
      owner.gsmCell.setMcc(mcc);
      owner.cdmaCell.setMcc(mcc);

      int mnc = Integer.parseInt(networkOperator.substring(3));
      owner.gsmCell.setMnc(mnc);
      owner.cdmaCell.setMnc(mnc);

      // Both cells are offered, and notifyCellChange drops whichever one is incomplete.
      owner.notifyCellChange(owner.gsmCell);
      owner.notifyCellChange(owner.cdmaCell);
    }
    catch (Exception ignored) {
    }
    serviceState.getState();
    super.onServiceStateChanged(serviceState);
  }

  @Override
  public final void onSignalStrengthChanged(int asu) {
    // ASU is converted to dBm as 2*asu-113 and floored at -110. For asu 10, that gives -93; for
    // asu 0, -113 becomes -110. Asu 99 means unknown and is ignored.
    int signalDbm = asu * 2 - 113;

    if (signalDbm < -110) {
      signalDbm = -110;
    }
    // Comparing with the stored value skips a notification when the converted level hasn't
    // changed.
    if (asu != 99 && signalDbm != owner.gsmCell.getSignalStrength()) {
      owner.gsmCell.setSignalStrength(signalDbm);
      owner.notifyCellChange(owner.gsmCell);
    }
    super.onSignalStrengthChanged(asu);
  }

  @Override
  public final void onSignalStrengthsChanged(SignalStrength signalStrength)
  {
    // Both values are read, but only the one chosen by isGsm is used.
    int cdmaDbm = signalStrength.getCdmaDbm();
    int gsmDbm = signalStrength.getGsmSignalStrength();

    // The GSM value arrives in ASU and gets the same conversion, unknown (99) aside. The CDMA
    // value is already in dBm and is only floored.
    if (signalStrength.isGsm()) {
      gsmDbm = gsmDbm * 2 - 113;

      if (gsmDbm < -110) {
        gsmDbm = -110;
      }
      // The unknown check uses the raw ASU, because 99 after conversion would be 85.
      if (signalStrength.getGsmSignalStrength() != 99 && gsmDbm != owner.gsmCell.getSignalStrength()) {
        owner.gsmCell.setSignalStrength(gsmDbm);
        owner.notifyCellChange(owner.gsmCell);
      }

    }
    else
    {
      if (cdmaDbm < -110) {
        cdmaDbm = -110;
      }
      if (cdmaDbm != owner.cdmaCell.getSignalStrength()) {
        owner.cdmaCell.setSignalStrength(cdmaDbm);
        owner.notifyCellChange(owner.cdmaCell);
      }
    }

    super.onSignalStrengthsChanged(signalStrength);
  }
}
