/*
 * Short-term rehandle finder that turns off the check for rehandles scheduled before a move and
 * logs under its own logger.
 */
package com.talbero.control.business.asc.reader.st;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscRehandleFinderComponent;

import java.util.Collection;

import org.apache.log4j.Logger;

public class ShortTermAscRehandleFinderComponent extends AscRehandleFinderComponent {

  /**
   * Returns false for any existing move and set of moves below it.
   */
  @Override
  protected boolean isRehandleScheduledBeforeMove(ICandidateMove inExistingMove,
    Collection<ICandidateMove> inMovesBelow) {
    //in st module, do not check rehandles scheduled before move
    return false;
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(ShortTermAscRehandleFinderComponent.class);

}
