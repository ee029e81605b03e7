/*
 * Plain holder for one move row; its package-private fields are set directly by code in the same
 * package, and toString prints every field.
 */
package com.talbero.control.portal.optimization.asc.util;

import java.util.Date;

public class ExcelMoveRecord {

  /**
   * There are no accessors and no constructor, so each field starts at its Java default: null, 0
   * or 0.0.
   */
  long _gkey;
  String _containerID;
  Date _serviceTime;
  String _moveKind;
  int _fromBayType;
  int _fromBayIndex;
  int _fromCellIndex;
  int _fromTierIndex;
  int _toBayType;
  int _toBayIndex;
  int _toCellIndex;
  int _toTierIndex;
  String _feasibleAsc;
  double _weightedLateness;
  double _timeToComplete;
  String _moveType;
  String _pow;
  Date _adjustedServiceTime;
  String _assignedAsc;


  @Override
  public String toString() {
    // Lists _adjustedServiceTime first rather than in declaration order, and wraps string fields
    // in single quotes while dates and numbers print bare.
    return "ExcelMoveRecord{" +
            "_adjustedServiceTime=" + _adjustedServiceTime +
            ", _gkey=" + _gkey +
            ", _containerID='" + _containerID + '\'' +
            ", _serviceTime=" + _serviceTime +
            ", _moveKind='" + _moveKind + '\'' +
            ", _fromBayType=" + _fromBayType +
            ", _fromBayIndex=" + _fromBayIndex +
            ", _fromCellIndex=" + _fromCellIndex +
            ", _fromTierIndex=" + _fromTierIndex +
            ", _toBayType=" + _toBayType +
            ", _toBayIndex=" + _toBayIndex +
            ", _toCellIndex=" + _toCellIndex +
            ", _toTierIndex=" + _toTierIndex +
            ", _feasibleAsc='" + _feasibleAsc + '\'' +
            ", _weightedLateness=" + _weightedLateness +
            ", _timeToComplete=" + _timeToComplete +
            ", _moveType='" + _moveType + '\'' +
            ", _pow='" + _pow + '\'' +
            ", _assignedAsc='" + _assignedAsc + '\'' +
            '}';
  }
}
