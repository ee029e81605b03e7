/*
 * Demand table indexed by queue and priority level, sized from the counts at construction. Reads
 * and writes use each object's getIndex value directly as the array position, so an index outside
 * the sizes given here throws.
 */
package com.talbero.control.rise.aht.model;

import com.talbero.optimization.rise.CopyAndClone;

import java.util.Arrays;

public class BasicDemandModel implements IDemandModel, CopyAndClone<BasicDemandModel> {

  protected final double[][] _demand;

  public BasicDemandModel (IAhtProblemData inProblemData) {
    this(inProblemData.getQueues().size(), inProblemData.getPriorityLevels().size());
  }

  public BasicDemandModel (int inQueueCount, int inPriorityLevelCount) {
    _demand = new double[inQueueCount][inPriorityLevelCount];
  }


  @Override
  public double getDemand (IExpQueue inQueue, IPriorityLevel inLevel) {
    return _demand[inQueue.getIndex()][inLevel.getIndex()];
  }


  public void incrementDemand (IExpQueue inQueue, IPriorityLevel inLevel) {
    incrementDemand(inQueue, inLevel, 1d);
  }


  public void incrementDemand(IExpQueue inQueue, IPriorityLevel inLevel, double inValue) {
    _demand[inQueue.getIndex()][inLevel.getIndex()] += inValue;
  }


  public void clear () {
    for (double[] arr : _demand)
      Arrays.fill(arr, 0d);
  }


  @Override
  public void copyValueOf (BasicDemandModel inOther) {
    // Copies row by row into this table. The other table must have at least as many rows, and at
    // least as many columns per row, as this one.
    for (int i = 0; i < _demand.length; i++) {
      System.arraycopy(inOther._demand[i], 0, _demand[i], 0, _demand[i].length);
    }
  }


  @Override
  public BasicDemandModel safeClone () {
    int rowCount = _demand.length;
    // A table with no queues has no row to take a column count from, so its clone becomes 0 by 0.
    int colCount = rowCount == 0 ? 0 : _demand[0].length;
    BasicDemandModel copy = new BasicDemandModel(rowCount, colCount);
    copy.copyValueOf(this);
    return copy;
  }


  @Override
  public boolean deepEquals (BasicDemandModel inOther) {
    // Compares cell values, not array references.
    return Arrays.deepEquals(_demand, inOther._demand);
  }
}
