/*
 * Transfer-zone moves component for the grand model that keeps the shared move finding but skips
 * the inherited field update for read-only AscMoves, logging under its own class logger.
 */
package com.talbero.control.business.asc.reader.gm;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.shared.SharedTransferZoneMovesComponent;

import org.apache.log4j.Logger;

public class GrandModelTransferZoneMovesComponent extends SharedTransferZoneMovesComponent {

  
  @Override
  protected void updateMoveFields(ICandidateMove inMove) {
    if(!inMove.isAscMoveReadOnly()) {
      super.updateMoveFields(inMove);
    }
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(GrandModelTransferZoneMovesComponent.class);

}
