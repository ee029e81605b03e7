/*
 * Stores worker-to-unit distances in a table keyed by both and answers each dispatch-action lookup
 * by the unit that action touches. Pairs that were never set count as MEDIUM. The named levels run
 * from 0 to 4.
 */
package com.talbero.control.rise.aht.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

public class BasicDistanceProvider implements IDistanceProvider {

  public static final int ZERO = 0;
  public static final int SHORT = 1;
  public static final int MEDIUM = 2;
  public static final int LONG = 3;
  public static final int LONGEST = 4;

  /**
   * Builds a new array on each call, so callers may modify it.
   */
  public static int[] getDistances () {
    return new int[]{ZERO, SHORT, MEDIUM, LONG, LONGEST};
  }


  final Table<IExpWorker, IExpUnit, Integer> _table;

  public BasicDistanceProvider () {
    _table = HashBasedTable.create();
  }

  @Override
  public int getMaxDistance () {
    return LONGEST;
  }

  @Override
  public int getAvgDistance () {
    return MEDIUM;
  }

  @Override
  public int getDistance (IExpWorker inWorker, IDispatchAction inAction) {
    Integer d = _table.get(inWorker, inAction.getRelatedUnit());
    return d == null ? MEDIUM : d;
  }


  public void setDistance (IExpWorker inWorker, IExpMove inMove, int inDistance) {
    // Every unit of the move gets the same distance, so a twin move gets two entries.
    for (IExpUnit u : inMove.getUnits())
      setDistance(inWorker, u, inDistance);
  }


  public void setDistance (IExpWorker inWorker, IExpUnit inUnit, int inDistance) {
    _table.put(inWorker, inUnit, inDistance);
  }
}
