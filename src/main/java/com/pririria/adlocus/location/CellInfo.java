package com.pririria.adlocus.location;

/**
 * One serving cell: type 1 is GSM (area code is the LAC), type 4 is CDMA (area code is the network
 * id). -1 marks an unknown value. Two cells are equal when their identity matches, whatever the
 * signal, position or time.
 */
public final class CellInfo
{
  public String imsi;
  private int type = 0;
  private int mcc = -1;
  private int mnc = -1;
  private int cellId = -1;
  private int areaCode = -1;
  private int systemId = -1;
  /**
   * Integer.MAX_VALUE marks a position that is not known.
   */
  private int latitude = Integer.MAX_VALUE;
  private int longitude = Integer.MAX_VALUE;
  private int signalStrength = -1;
  private long time = 0L;

  public final void setType(int type) {
    this.type = type;
  }
  public final void setMcc(int mcc) {
    this.mcc = mcc;
  }
  public final void setMnc(int mnc) {
    this.mnc = mnc;
  }
  public final void setCellId(int cellId) {
    this.cellId = cellId;
  }
  public final int getCellId() {
    return cellId;
  }
  public final void setAreaCode(int areaCode) {
    this.areaCode = areaCode;
  }
  public final int getAreaCode() {
    return areaCode;
  }
  public final void setSystemId(int systemId) {
    this.systemId = systemId;
  }
  public final void setLatitude(int latitude) {
    this.latitude = latitude;
  }
  public final void setLongitude(int longitude) {
    this.longitude = longitude;
  }
  public final void setSignalStrength(int signalStrength) {
    this.signalStrength = signalStrength;
  }
  public final int getSignalStrength() {
    return signalStrength;
  }
  public final void setTime(long time) {
    this.time = time;
  }

  /**
   * This is a field-by-field copy. The imsi String is shared, which is harmless because Strings
   * are immutable.
   */
  public final CellInfo copy() {
    CellInfo cell = new CellInfo();
    cell.imsi = imsi;
    cell.type = type;
    cell.mcc = mcc;
    cell.mnc = mnc;
    cell.cellId = cellId;
    cell.areaCode = areaCode;
    cell.systemId = systemId;
    cell.latitude = latitude;
    cell.longitude = longitude;
    cell.signalStrength = signalStrength;
    cell.time = time;
    return cell;
  }

  /**
   * The cell itself is known: its type, area code and cell id.
   */
  public final boolean isInitialized() {
    return type != 0 && cellId != -1 && areaCode != -1;
  }

  /**
   * The cell and its network (MCC and MNC) are known, so it can be reported.
   */
  public final boolean isComplete() {
    return isInitialized() && mcc != -1 && mnc != -1;
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof CellInfo)) {
      return false;
    }
    CellInfo that = (CellInfo)o;
    // imsi is also left out of equality.
    return type == that.type && mcc == that.mcc && mnc == that.mnc && cellId == that.cellId
      && areaCode == that.areaCode && systemId == that.systemId;
  }

  @Override
  public final int hashCode() {
    // This uses the same six fields as equals; keep the two in step. Overflow simply wraps.
    return ((((type * 31 + mcc) * 31 + mnc) * 31 + cellId) * 31 + areaCode) * 31 + systemId;
  }
}
