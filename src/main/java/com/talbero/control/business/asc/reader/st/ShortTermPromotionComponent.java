/*
 * Marks every candidate move that is in the ACCEPTED state when the component runs as belonging to
 * the IMMINENT time horizon.
 */
package com.talbero.control.business.asc.reader.st;

import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

public class ShortTermPromotionComponent 
    extends AbstractAscModelReaderComponent {
  
  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    // Only accepted moves are touched; candidates in any other state keep their current horizon,
    // and an empty filter result changes nothing.
    for (ICandidateMove m : inContext.getCandidateMoves().filter(CandidateMoveState.ACCEPTED)) {
      m.setTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
    }
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }
  
  private static final Logger LOGGER = Logger.getLogger(ShortTermPromotionComponent.class);

}
