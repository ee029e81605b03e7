/*
 * Marks every candidate move in the ACCEPTED state with the IMMINENT time horizon on its ASC move
 * entity. Moves in any other state keep their time horizon.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

/**
 * Sets the ascmoveTimeHorizon field to IMMINENT for "accepted" asc moves.
 */
public class SetImminentAscMoveComponent extends AbstractAscModelReaderComponent {

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    ICandidateMoveCollection candidateMoves = inContext.getCandidateMoves();
    // Each accepted move must already carry an ASC move entity, because a null entity would throw
    // on the setter call below.
    for (ICandidateMove c : candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
      c.getAscMoveEntity().setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
    }
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(SetImminentAscMoveComponent.class);
}
