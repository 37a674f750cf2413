/*
 * Callback that receives a cell snapshot each time CellInfoManager reports a change.
 */
package com.pririria.adlocus.location;

public abstract interface CellListener
{
  public abstract void onCellChanged(CellInfo cell);
}
