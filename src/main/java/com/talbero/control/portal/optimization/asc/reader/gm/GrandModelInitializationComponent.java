package com.talbero.control.portal.optimization.asc.reader.gm;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

/**
 * Grand Model: Database initialization.
 * <p/>
 * This component cleans duplicate and expired ASC moves and clears the crane assignment
 * from visible ASC moves that are not read only.
 */
public class GrandModelInitializationComponent extends AbstractAscModelReaderComponent {

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    // Cleaning runs before crane assignments are cleared, so the visible moves are looked up only
    // after duplicates and expired moves have been handled.
    cleanDuplicateAndExpiredMoves();
    clearAssignedMoves();
  }

  protected void cleanDuplicateAndExpiredMoves() {
    final IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
    moveEntityProvider.cleanDuplicateAndExpiredMoves();
  }

  /**
   * Clears the assigned crane from all visible moves that are not read only.
   */
  protected void clearAssignedMoves() {
    final IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();

    for (AscMove move : moveEntityProvider.findVisibleMoves()) {
      // Read-only moves keep their crane assignment; only writable ones are reset, with both
      // arguments null.
      if (!move.isReadOnly()) {
        move.setAssignedCrane(null, null);
      }
    }
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(GrandModelInitializationComponent.class);
}
