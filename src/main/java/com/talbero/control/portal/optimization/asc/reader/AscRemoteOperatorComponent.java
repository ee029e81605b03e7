/*
 * Marks accepted ASC candidate moves that need a remote operator at the lift or set end.
 * beforeProcess caches the context's candidate move collection, and doRun then walks its accepted
 * moves. Each move is checked for a String TRANSPORT_ID property and the direction of its ASC move
 * entity. Inbound moves get the REMOTE_OPERATOR_LIFT flag plus a time extension; outbound moves
 * get REMOTE_OPERATOR_SET plus an extension.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscRemoteOperatorComponent
    extends AbstractAscModelReaderComponent {

  // ------------------------------------------------------------------------
  // OVERRIDABLE METHODS
  // ------------------------------------------------------------------------

  @Override
  protected
  void beforeProcess(IAscModelReaderContext inContext) {

    super.beforeProcess(inContext);
    // findAndUpdateMovesRequiringRemoteOperator reads this field, so it must be set before doRun;
    // otherwise the filter call dereferences null.
    _candidateMoves = inContext.getCandidateMoves();

  }

  protected
  @Override
  void doRun(IAscModelReaderContext inContext)
      throws
      BizViolation {

    findAndUpdateMovesRequiringRemoteOperator();

  }

  protected
  @Override
  Logger getLogger() {

    return LOGGER;

  }

  protected
  void findAndUpdateMovesRequiringRemoteOperator() {

    ICandidateMoveCollection candidateMoves = _candidateMoves;

    // Only accepted moves are examined; moves in any other state keep their properties unchanged.
    // The lift and set checks are independent, so one move gets both flags if its entity reports
    // both directions.
    for (ICandidateMove candidateMove : candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
      if (doesMoveRequireRemoteOperatorLift(candidateMove)) {
        candidateMove.setOptionalProperty("REMOTE_OPERATOR_LIFT", true);
        candidateMove.setOptionalProperty("REMOTE_OPERATOR_LIFT_SECONDS", this.getDefaultRemoteLiftExtension());
      }

      if (doesMoveRequireRemoteOperatorSet(candidateMove)) {
        candidateMove.setOptionalProperty("REMOTE_OPERATOR_SET", true);
        candidateMove.setOptionalProperty("REMOTE_OPERATOR_SET_SECONDS", this.getDefaultRemoteSetExtension());
      }
    }

  }

  protected
  boolean doesMoveRequireRemoteOperatorLift(
      @NotNull ICandidateMove inCandidateMove) {

    // A move qualifies only when it has a TRANSPORT_ID property of type String; without one, or
    // with a null ASC move entity, the answer is false.
    if (inCandidateMove.containsOptionalProperty("TRANSPORT_ID", String.class)) {

      AscMove move = inCandidateMove.getAscMoveEntity();
      if (move != null) {

        return move.isInbound();

      }

    }
    return false;
  }

  protected
  boolean doesMoveRequireRemoteOperatorSet(
      @NotNull ICandidateMove inCandidateMove) {

    if (inCandidateMove.containsOptionalProperty("TRANSPORT_ID", String.class)) {

      AscMove move = inCandidateMove.getAscMoveEntity();
      if (move != null) {
        return move.isOutbound();
      }

    }
    return false;

  }


  /**
   * The 60 is stored as a double under the matching *_SECONDS key; subclasses may override this to
   * change the extension per move.
   */
  protected
  double getDefaultRemoteLiftExtension() {

    return 60;

  }

  protected
  double getDefaultRemoteSetExtension() {

    return 60;

  }

  // ------------------------------------------------------------------------
  // DATA MEMBERS
  // ------------------------------------------------------------------------

  private static final Logger LOGGER = Logger.getLogger(AscRemoteOperatorComponent.class);

  private ICandidateMoveCollection _candidateMoves;

}
