/*
 * Marks short-term intrastack candidate moves as included only when they already have an ASC move
 * entity, and records whether that entity was promoted or is already in the imminent horizon.
 */
package com.talbero.control.business.asc.reader.st;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.shared.SharedIntrastackMovesComponent;

import org.apache.log4j.Logger;

public class ShortTermIntrastackMovesComponent
    extends SharedIntrastackMovesComponent {

  @Override
  protected void maybeInclude(ICandidateMove inMove) {
    // Candidates without an entity are not touched and keep their current state.
    if (inMove.hasAscMoveEntity()) {
      if (inMove.getAscMoveEntity().isPromoted()) {
        inMove.setStateIncluded("intrastack move was promoted");
      } else {
        inMove.setStateIncluded("intrastack move already in imminent horizon");
      }
    }
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(ShortTermIntrastackMovesComponent.class);

}
