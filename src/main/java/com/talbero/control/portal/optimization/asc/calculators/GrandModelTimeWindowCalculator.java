/*
 * Supplies a move's time window with no calculation: the ready time is taken straight from the
 * move's start time and the due time from its end time.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class GrandModelTimeWindowCalculator extends AbstractAscCalculator implements ITimeWindowCalculator<IAscMove> {

  @Override
  @NotNull
  public Date getReadyTime(@NotNull IAscMove inMove) {
    return inMove.getStartTime();
  }

  @Override
  @NotNull
  public Date getDueTime(@NotNull IAscMove inMove) {
    return inMove.getEndTime();
  }
}
