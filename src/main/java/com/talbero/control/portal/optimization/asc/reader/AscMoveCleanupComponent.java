/*
 * Removes stored ASC moves of the main stowage block once their work assignment is no longer
 * incomplete, before the rest of the model is read. The block comes from the context property
 * "MAIN_STOWAGE_BLOCK", so it must be set before this component runs. The deletions are flushed at
 * the end, and any failure is logged rather than passed on.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.model.StackBlock;

import org.apache.log4j.Logger;

/**
 * Deletes the AscMoves of the main stowage block whose work assignment is no longer incomplete.
 */
public class AscMoveCleanupComponent extends AbstractAscModelReaderComponent
{
  //
  // ------------------------ Entry Cover
  //
  /** {@inheritDoc} */
  @Override
  protected void beforeProcess(final IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    // A null here makes deleteCompletedAscMoves fail on getAbnGkey, and doRun only logs that
    // failure.
    _mainStowageBlock = (StackBlock)inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
  }
  
  //
  // ------------------------ Processing
  //
  /** {@inheritDoc}     */
  @Override
  protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
    // Any exception is caught and logged, so a failed cleanup never stops the reader.
    try {
      deleteCompletedAscMoves();
    }
    catch(Exception e) {
      LOGGER.error(prependClassName("while cleaning up existing AscMoves"), e);
    }
  }

  //
  // ------------------------ Internal Fill
  //
  protected void deleteCompletedAscMoves() {
    final IAscMoveManager ascMoveManager = (IAscMoveManager)Roastery.getBean("ascMoveManager");
    
    for(final AscMove move : ascMoveManager.findMoves(_mainStowageBlock.getAbnGkey())) {
      final WorkAssignment wa = move.getAscmoveWorkAssignment();
      // Moves with no work assignment are kept, and so are moves whose assignment is still
      // incomplete.
      if( null != wa && !wa.isWorkAssignmentIncomplete() ) {
        LOGGER.debug("Deleting AscMove " + move);
        ascMoveManager.deleteMove(move);
      }
    }
    // Flushes the deletions to the database now, so that later queries in the same session no
    // longer find them.
    HibernateApi.getInstance().flush();
  }
  

  //
  // ---------------------------------------- Standard Implementation
  //
  @Override
  protected Logger getLogger() { return LOGGER; }
  
  private StackBlock _mainStowageBlock;

  private static final Logger LOGGER = Logger.getLogger(AscMoveCleanupComponent.class);

  
}
