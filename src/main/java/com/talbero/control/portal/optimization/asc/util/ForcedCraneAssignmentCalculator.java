/*
 * Limits a distance-based move time calculator to an explicit allow list of worker and unit name
 * pairs; it inherits everything else.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.control.portal.optimization.asc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import org.jetbrains.annotations.NotNull;

/**
 * Simple wrapper for DistanceBasedMoveTimeCalculator which allows for forced assignment of a worker to a specific move.
 */
public class ForcedCraneAssignmentCalculator extends DistanceBasedMoveTimeCalculator {

  @Override
  public boolean isAssignable(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove) {
    // Default deny: for a pair never passed to setAllowedAssignment, get returns null, and
    // Boolean.TRUE.equals(null) is false.
    return Boolean.TRUE.equals(_allowedAssignments.get(inWorker.getNameKey(), inMove.getUnit().getNameKey()));
  }

  public void setAllowedAssignment(String inCraneId, String inContainerId) {
    // Adding the same pair twice just overwrites it, and no method here removes a pair.
    _allowedAssignments.put(inCraneId, inContainerId, Boolean.TRUE);
  }

  private final Table<String, String, Boolean> _allowedAssignments = HashBasedTable.create();
}
