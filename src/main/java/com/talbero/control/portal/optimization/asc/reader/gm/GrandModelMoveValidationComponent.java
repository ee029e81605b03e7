package com.talbero.control.portal.optimization.asc.reader.gm;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AscMoveValidationComponent;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

/**
 * Runs the base validation with three of its checks turned off, then deletes accepted read-only
 * moves that have no crane.
 */
public class GrandModelMoveValidationComponent extends AscMoveValidationComponent {

  @Override
  protected void findAndBlockMovesWithBadStatus() {
    // todo: check for initiated short and work instruction has step
    // exclude for all encumbered statuses?
  }

  @Override
  protected void findAndBlockMovesWithDisabledAgv() {
    // not checked by the grand model
  }

  @Override
  protected void findAndBlockMovesInMenWorkingZones() {
    // not checked by the grand model
  }

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    // The base validation must finish first, so the extra pass only sees moves that are still
    // ACCEPTED after it.
    super.doRun(inContext);
    findAndIgnoreUnassignedImminentMoves();
  }

  protected void findAndIgnoreUnassignedImminentMoves() {
    // todo: exclude moves managed by a circulating scheduler without a crane assignment?
    for (ICandidateMove m : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
      AscMove moveEntity = m.getAscMoveEntity();
      // A read-only entity is treated here as imminent-managed. Without an assigned crane it is
      // deleted, while writable unassigned moves stay accepted.
      if (moveEntity.isReadOnly() && !moveEntity.isAssigned()) {
        m.setStateDeleted("move is managed by the imminent scheduler but does not have an assigned crane");
        LOGGER.debug("move is managed by the imminent scheduler but does not have an assigned crane: " + m);
      }
    }
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(GrandModelMoveValidationComponent.class);
}
