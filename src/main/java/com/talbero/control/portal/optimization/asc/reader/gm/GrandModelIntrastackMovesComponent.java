package com.talbero.control.portal.optimization.asc.reader.gm;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;

/**
 * The grand model never schedules intrastack moves. Each one is either accepted unchanged because
 * the imminent scheduler manages it, or marked deleted.
 */
public class GrandModelIntrastackMovesComponent extends AbstractWorkInstructionComponent {

  @Override
  protected String getComponentId() {
    return COMPONENT_ID;
  }

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
      // todo: move this check into the query
      WorkInstruction wi = m.getWorkInstruction();
      final AscMove ascMove = findOrCreateAscMove(wi);
      // Attached before the check, so an accepted move always carries its entity for the
      // components that run later.
      m.setAscMoveEntity(ascMove);
      // moves that are being managed by the imminent scheduler should not be included in
      // the grand model, and they should not be included by the off schedule checker as
      // excluded moves
      if (ascMove.isManagedByImminentDispatchScheduler()) {
        acceptCandidateMove(m);
        continue;
      }
      m.setStateDeleted("intrastack moves are not tracked by the grand model");
    }
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(GrandModelIntrastackMovesComponent.class);

  private static final String COMPONENT_ID = "INTRASTACK_MOVE_COMPONENT_ID";
}
