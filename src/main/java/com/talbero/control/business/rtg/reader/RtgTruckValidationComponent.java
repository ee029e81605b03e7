/*
 * Flags trucks that have arrived but cannot serve any of their moves. doRun collects the distinct
 * trucks of included candidates whose truck has arrived and passes each one to checkTruckPosition.
 * When none of that truck's moves is ready for transfer, checkTruckPosition puts one shared user
 * message on all of them and logs a warning.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.util.internationalization.UserMessage;

import org.apache.log4j.Logger;

/**
 * Check that arrived trucks can service at least one move and not stranded.
 */
public class RtgTruckValidationComponent extends AbstractRtgDataProviderComponent {

  private static final Logger LOGGER = Logger.getLogger(RtgTruckValidationComponent.class);

  @Override
  protected void doRun() {
    // The INCLUDED state itself serves as the stream predicate, and distinct() stops a truck
    // carrying several moves from being checked and warned about more than once.
    getCandidateMoves().stream()
        .filter(IRtgCandidateMove.State.INCLUDED)
        .filter(m -> isTruckArrived(m.getTruck()))
        .map(IRtgMoveCommon::getTruck)
        .distinct()
        .forEach(this::checkTruckPosition);
  }

  protected void checkTruckPosition(ITruck inTruck) {
    // noneMatch returns true on an empty move set, so a truck with no moves is flagged too.
    boolean noMovesReadyForTransfer =
        inTruck.getTruckMoves().stream().noneMatch(IRtgMoveCommon::isTruckReadyForTransfer);
    if (noMovesReadyForTransfer) {
      // notify user
      UserMessage message = createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_TRUCK_NOT_READY_FOR_TRANSFER,
          inTruck.getTruckPosition());
      inTruck.getTruckMoves().forEach(m -> m.setUserMessage(message));

      LOGGER.warn("truck is arrived but cannot service any moves: " + inTruck);
    }
  }
}
