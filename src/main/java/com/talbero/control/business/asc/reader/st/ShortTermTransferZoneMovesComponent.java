/*
 * Tells the shared transfer-zone logic whether a candidate move is handled by a scheduler, using
 * the imminent dispatch scheduler flag of its ASC move entity.
 */
package com.talbero.control.business.asc.reader.st;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.shared.SharedTransferZoneMovesComponent;

import org.apache.log4j.Logger;

public class ShortTermTransferZoneMovesComponent
    extends SharedTransferZoneMovesComponent {

  @Override
  protected boolean isMoveManagedByScheduler(ICandidateMove inMove) {
    if (inMove.hasAscMoveEntity()) {
      AscMove ascMove = inMove.getAscMoveEntity();
      return ascMove.isManagedByImminentDispatchScheduler();
    }
    // A candidate with no ASC move entity is reported as not managed by a scheduler.
    return false;
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(ShortTermTransferZoneMovesComponent.class);

}
